package com.pririmex.offlinesurveys.QFramework.retrofit.responses;

import com.pririmex.offlinesurveys.Models.MailingLists;

/**
 * One page of mailing lists (RC or XM) from the v3 API.
 */
public class MailingListResponse<T> {
    /**
     * Gson fills T only when the call declares its concrete type argument.
     */
    public MailingLists<T> result;
}

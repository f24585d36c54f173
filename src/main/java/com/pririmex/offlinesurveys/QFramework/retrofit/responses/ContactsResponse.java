package com.pririmex.offlinesurveys.QFramework.retrofit.responses;

import com.pririmex.offlinesurveys.Models.Contact;
import com.pririmex.offlinesurveys.Models.MailingLists;

/**
 * One page of a mailing list's contacts (RC or XM) from the v3 API.
 */
public class ContactsResponse {
    /**
     * Gson fills this from the JSON key "result"; keep the name.
     */
    public MailingLists<Contact> result;
}

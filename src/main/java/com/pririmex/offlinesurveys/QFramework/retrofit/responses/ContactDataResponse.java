package com.pririmex.offlinesurveys.QFramework.retrofit.responses;

import com.pririmex.offlinesurveys.Models.Contact;

/**
 * One XM contact with its embedded data, from the v3 API.
 */
public class ContactDataResponse {
    /**
     * id and externalDataReference stay null until updateIdAndExtRef.
     */
    public Contact result;
}

package com.pririmex.offlinesurveys.QFramework.retrofit.responses;

import com.pririmex.offlinesurveys.Models.Directories;

/**
 * One page of XM directories from the v3 API.
 */
public class DirectoryResponse {
    /**
     * Filled by Gson from the "result" key; the name must match.
     */
    public Directories result;
}

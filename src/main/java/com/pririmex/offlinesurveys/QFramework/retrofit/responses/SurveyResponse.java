/*
 * Holds one survey from the v3 survey list. It has no setters and no constructor that sets the
 * private fields, so they are filled by reflective deserialization and only read here.
 */
package com.pririmex.offlinesurveys.QFramework.retrofit.responses;

/**
 * One survey of the v3 survey list.
 */
public class SurveyResponse {
    private String id;
    private String name;
    private String ownerId;
    private String creationDate;
    private boolean isActive;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public boolean getIsActive() {
        return isActive;
    }
}

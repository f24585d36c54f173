package com.pririmex.offlinesurveys.Models;

/**
 * A row of a list table that the user can hide (MailingLists, Contacts); hidden is 0 or 1, as
 * the tables' hidden columns hold.
 */
public abstract class BaseDBObject {
    public int hidden;

    /**
     * Identifies the row in its table; Contact gives its id.
     */
    public abstract String getPrimaryKey();
}

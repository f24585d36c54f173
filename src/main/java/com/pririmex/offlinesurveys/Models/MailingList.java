/*
 * Abstract mailing-list record read from a cursor; subclasses read columns 0, 4 and 5 and build
 * their own ContentValues rows.
 */
package com.pririmex.offlinesurveys.Models;

import android.content.ContentValues;
import android.database.Cursor;

public abstract class MailingList extends BaseDBObject {
    public String id;
    public String name;

    public MailingList() { }

    /**
     * Reads the shared cursor columns: 1 id, 2 hidden, 3 name.
     */
    public MailingList(Cursor data) {
        id = data.getString(1);
        hidden = data.getInt(2);
        name = data.getString(3);
    }

    public abstract ContentValues getContentValues(String userEmail);

    public void updateIds(String id) { }

    protected void setId(String id) {
        this.id = id;
    }

    // XM only
    public String getDirectoryId() { return null; }

    @Override
    public String getPrimaryKey() {
        return id;
    }
}

/*
 * Mailing-list variant tied to a directory and carrying creation and modification dates; it writes
 * itself as a row tagged by user email and compares records field by field.
 */
package com.pririmex.offlinesurveys.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.Objects;

public class MailingListXM extends MailingList{
    public String directoryId;
    public String mailingListId;
    public String creationDate;
    public String lastModifiedDate;

    public MailingListXM() {}

    /**
     * Column 0 is the directory id, 4 the creation date and 5 the last-modified date;
     * mailingListId is not read from the cursor.
     */
    public MailingListXM(Cursor data) {
        super(data);
        directoryId = data.getString(0);
        creationDate = data.getString(4);
        lastModifiedDate = data.getString(5);
    }

    /**
     * The keys here are camelCase, unlike the library_id style of the other variant.
     */
    @Override
    public ContentValues getContentValues(String user) {
        Log.d("getContentValues", "XM Content Values");
        ContentValues cv = new ContentValues();
        cv.put("directoryId", directoryId);
        cv.put("id", id);
        cv.put("hidden", hidden);
        cv.put("name", name);
        cv.put("creationDate", creationDate);
        cv.put("lastModifiedDate", lastModifiedDate);
        cv.put("user_email", user);
        return cv;
    }

    /**
     * Replaces the base id with mailingListId and sets the directory id from the argument, so
     * mailingListId must be set before this call or the id becomes null.
     */
    @Override
    public void updateIds(String dirId) {
        super.setId(mailingListId);
        directoryId = dirId;
    }

    @Override
    public String getDirectoryId() { return directoryId; }

    /**
     * Six fields are compared; mailingListId takes no part.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MailingListXM) {
            MailingListXM other = (MailingListXM)o;
            if (this.hidden == other.hidden &&
                Objects.equals(this.id, other.id) &&
                Objects.equals(this.name, other.name) &&
                Objects.equals(this.directoryId, other.directoryId) &&
                Objects.equals(this.creationDate, other.creationDate) &&
                Objects.equals(this.lastModifiedDate, other.lastModifiedDate)) {
                return true;
            }
        }

        return false;
    }
}

/*
 * Mailing-list variant that adds library, category and folder fields, writes them with the base
 * fields as a row tagged by user email, and compares records field by field.
 */
package com.pririmex.offlinesurveys.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.Objects;

public class MailingListRC extends MailingList {
    public String libraryId;
    public String category;
    public String folder;

    public MailingListRC() {}

    /**
     * Column 0 is the library id, 4 the category and 5 the folder; the superclass reads columns 1
     * to 3.
     */
    public MailingListRC(Cursor data) {
        super(data);
        libraryId = data.getString(0);
        category = data.getString(4);
        folder = data.getString(5);
    }

    /**
     * The keys are the column names the row is written under, and user goes into user_email.
     */
    @Override
    public ContentValues getContentValues(String user) {
        Log.d("getContentValues", "RC Content Values");
        ContentValues cv = new ContentValues();
        cv.put("library_id", libraryId);
        cv.put("id", id);
        cv.put("hidden", hidden);
        cv.put("name", name);
        cv.put("category", category);
        cv.put("folder", folder);
        cv.put("user_email", user);
        return cv;
    }

    /**
     * Matches only another instance of this class whose six stored fields are all equal, with null
     * equal to null; user email takes no part.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MailingListRC) {
            MailingListRC other = (MailingListRC)o;
            if (this.hidden == other.hidden &&
                Objects.equals(this.id, other.id) &&
                Objects.equals(this.name, other.name) &&
                Objects.equals(this.libraryId, other.libraryId) &&
                Objects.equals(this.category, other.category) &&
                Objects.equals(this.folder, other.folder)) {
                return true;
            }
        }

        return false;
    }
}

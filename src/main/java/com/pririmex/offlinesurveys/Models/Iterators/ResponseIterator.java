/*
 * Walks the responses cursor from its first row, building one Response per row, and must be closed
 * by the caller. Unlike the other iterators it keeps the Database, because each row's payload
 * column is passed back through the database and CryptionTools.decrypt before being stored in the
 * Response.
 */
package com.pririmex.offlinesurveys.Models.Iterators;

import android.database.Cursor;

import com.pririmex.offlinesurveys.Models.CryptionTools;
import com.pririmex.offlinesurveys.Models.Database;
import com.pririmex.offlinesurveys.Models.Response;
import com.pririmex.offlinesurveys.Models.Utils;

import java.util.NoSuchElementException;

/**
 * Concrete implementation of an iterator for the responsePayload table.
 */
public class ResponseIterator implements CloseableIterator<Response> {

    /**
     * Reference to the cursor forming the underlying data.
     */
    Cursor c;
    /**
     * Held only so next can call getResponsePayload for each row.
     */
    Database db;

    public ResponseIterator(Database database) {
        db = database;
        c = database.getResponseCursor("responseID");
        c.moveToFirst();
    }

    @Override
    public boolean hasNext() {
        return !c.isAfterLast();
    }

    @Override
    public Response next() throws NoSuchElementException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        int indexOfEndDate = c.getColumnIndex("endDate");
        int indexOfIsPartial = c.getColumnIndex("isPartial");
        int indexOfIsPreview = c.getColumnIndex("isPreview");
        int indexOfIsUploaded = c.getColumnIndex("isUploaded");
        int indexOfLatitude = c.getColumnIndex("latitude");
        int indexOfLocalResponseID = c.getColumnIndex("localResponseID");
        int indexOfLongitude = c.getColumnIndex("longitude");
        int indexOfPauseDate = c.getColumnIndex("pauseDate");
        // This blob is decoded to a String with the platform default charset, handed to
        // getResponsePayload, decrypted, and re-encoded with getBytes in that same default
        // charset.
        int indexOfPayload = c.getColumnIndex("payload");
        int indexOfResponseID = c.getColumnIndex("responseID");
        int indexOfResponseName = c.getColumnIndex("responseName");
        int indexOfStartDate = c.getColumnIndex("startDate");
        int indexOfExpireDate = c.getColumnIndex("expireDate");
        int indexOfSurveyId = c.getColumnIndex("surveyID");

        // Arguments are positional; surveyID comes before expireDate here though the lookups list
        // them the other way, so match the Response constructor, not the lookup order. Integer
        // flag columns go through Utils.boolVal and the four date strings through
        // Utils.convertToCal.
        Response response = new Response(
                Utils.convertToCal(c.getString(indexOfEndDate)),
                Utils.boolVal(c.getInt(indexOfIsPartial)),
                Utils.boolVal(c.getInt(indexOfIsPreview)),
                Utils.boolVal(c.getInt(indexOfIsUploaded)),
                c.getFloat(indexOfLatitude),
                c.getString(indexOfLocalResponseID),
                c.getFloat(indexOfLongitude),
                Utils.convertToCal(c.getString(indexOfPauseDate)),
                CryptionTools.decrypt(db.getResponsePayload(new String(c.getBlob(indexOfPayload)))).getBytes(),
                c.getString(indexOfResponseID),
                c.getString(indexOfResponseName),
                Utils.convertToCal(c.getString(indexOfStartDate)),
                c.getString(indexOfSurveyId),
                Utils.convertToCal(c.getString(indexOfExpireDate)));

        c.moveToNext();
        return response;
    }

    @Override
    public void close() {
        c.close();
    }
}

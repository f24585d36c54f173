/*
 * Walks the surveys cursor from its first row, building one Survey per row, and must be closed by
 * the caller to release the cursor. Each next reads nineteen columns by name, passes eighteen to
 * the Survey constructor and sets the remaining definition column separately through setFilepath,
 * then advances.
 */
package com.pririmex.offlinesurveys.Models.Iterators;

import android.database.Cursor;

import com.pririmex.offlinesurveys.Models.Database;
import com.pririmex.offlinesurveys.Models.Survey;
import com.pririmex.offlinesurveys.Models.Utils;

import java.util.NoSuchElementException;

/**
 * Concrete implementation of an iterator for the Surveys table.
 */
public class SurveyIterator implements CloseableIterator<Survey> {

    /**
     * Reference to the cursor forming the underlying data.
     */
    Cursor c;

    public SurveyIterator(Database database) {
        c = database.getSurveyCursor(true, "surveyID");
        c.moveToFirst();
    }

    @Override
    public boolean hasNext() {
        return !c.isAfterLast();
    }

    @Override
    public Survey next() throws NoSuchElementException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Indexes are resolved by name on each call, so only the column names matter, not their
        // order in the cursor.
        int indexOfCompletedUploads = c.getColumnIndex("completedUploads");
        int indexOfFolderID = c.getColumnIndex("folderID");
        int indexOfIsActive = c.getColumnIndex("isActive");
        int indexOfIsDownloaded = c.getColumnIndex("isDownloaded");
        int indexOfIsValid = c.getColumnIndex("isValid");
        int indexOfLastModified = c.getColumnIndex("lastModified");
        int indexOfLastResponse = c.getColumnIndex("lastResponse");
        int indexOfLastRefresh = c.getColumnIndex("lastRefresh");
        int indexOfName = c.getColumnIndex("name");
        int indexOfOwnerID = c.getColumnIndex("owner");
        int indexOfPartialCount = c.getColumnIndex("partialCount");
        int indexOfPendingCount = c.getColumnIndex("pendingCount");
        int indexOfPreviewCount = c.getColumnIndex("previewCount");
        int indexOfSettings = c.getColumnIndex("settings");
        int indexOfSurveyID = c.getColumnIndex("surveyID");
        int indexOfThumbnail = c.getColumnIndex("thumbnailData");
        int indexOfValidationError = c.getColumnIndex("validationError");
        int indexOfDefinition = c.getColumnIndex("definition");
        int indexOfVersionID = c.getColumnIndex("versionID");

        // Arguments are positional and must match the Survey constructor order: four int counters,
        // three boolean flags from int columns via Utils.boolVal, three dates via
        // Utils.convertToCal, and thumbnailData passed as the raw blob bytes.
        Survey survey = new Survey(
                c.getInt(indexOfCompletedUploads),
                c.getString(indexOfFolderID),
                Utils.boolVal(c.getInt(indexOfIsActive)),
                Utils.boolVal(c.getInt(indexOfIsDownloaded)),
                Utils.boolVal(c.getInt(indexOfIsValid)),
                Utils.convertToCal(c.getString(indexOfLastModified)),
                Utils.convertToCal(c.getString(indexOfLastResponse)),
                Utils.convertToCal(c.getString(indexOfLastRefresh)),
                c.getString(indexOfName),
                c.getString(indexOfOwnerID),
                c.getInt(indexOfPartialCount),
                c.getInt(indexOfPendingCount),
                c.getInt(indexOfPreviewCount),
                c.getString(indexOfSettings),
                c.getString(indexOfSurveyID),
                c.getBlob(indexOfThumbnail),
                c.getString(indexOfValidationError),
                c.getString(indexOfVersionID));
        // Set before moveToNext because the cursor must still be on this row when the column is
        // read.
        survey.setFilepath(c.getString(indexOfDefinition));
        // Advancing last means a cursor of N rows gives exactly N surveys; after the Nth,
        // isAfterLast is true and next throws NoSuchElementException.
        c.moveToNext();
        return survey;
    }

    @Override
    public void close() {
        c.close();
    }
}

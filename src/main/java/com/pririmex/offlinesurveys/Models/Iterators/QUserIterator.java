/*
 * Walks the users cursor from its first row, rebuilding one QUser per row from its named columns,
 * and must be closed by the caller to release the cursor. Each next reads the current row before
 * advancing, so a two-row cursor yields row 0, then row 1, after which hasNext turns false.
 */
package com.pririmex.offlinesurveys.Models.Iterators;

import android.database.Cursor;

import com.pririmex.offlinesurveys.Models.Database;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.Models.Utils;

import java.util.NoSuchElementException;

/**
 * Concrete implementation of an iterator for the Users table.
 */
public class QUserIterator implements CloseableIterator<QUser> {

    /**
     * Reference to the cursor forming the underlying data.
     */
    Cursor c;

    public QUserIterator(Database database) {
        c = database.getQUserCursor();
        c.moveToFirst();
    }

    @Override
    public boolean hasNext() {
        return !c.isAfterLast();
    }

    @Override
    public QUser next() throws NoSuchElementException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Column positions are looked up by name on every call rather than cached, so they follow
        // whatever column order the cursor has.
        int indexOfApiToken = c.getColumnIndex("apiToken");
        int indexOfDataCenter = c.getColumnIndex("datacenterURL");
        int indexOfUserID = c.getColumnIndex("userID");
        int indexOfUsername = c.getColumnIndex("username");
        int indexOfType = c.getColumnIndex("contactType");
        int indexOfPin = c.getColumnIndex("pin");
        int indexOfAccessToken = c.getColumnIndex("accessToken");
        int indexOfRefreshToken = c.getColumnIndex("refreshToken");
        int indexOfTokenType = c.getColumnIndex("tokenType");
        int indexOfTokenExpiration = c.getColumnIndex("tokenExpiration");
        int indexOfEnvironment = c.getColumnIndex("environment");
        int indexOfSsoAttributes = c.getColumnIndex("ssoAttributes");

        // Arguments are positional and must keep QUser's constructor order; only tokenExpiration
        // is converted, via Utils.convertToCal, while the rest pass through as raw strings.
        QUser user = new QUser(
                c.getString(indexOfApiToken),
                c.getString(indexOfDataCenter),
                c.getString(indexOfUserID),
                c.getString(indexOfUsername),
                c.getString(indexOfType),
                c.getString(indexOfPin),
                c.getString(indexOfAccessToken),
                c.getString(indexOfRefreshToken),
                c.getString(indexOfTokenType),
                Utils.convertToCal(c.getString(indexOfTokenExpiration)),
                c.getString(indexOfEnvironment),
                c.getString(indexOfSsoAttributes));
        // Advancing only after the user is built is what lets hasNext see the end.
        c.moveToNext();
        return user;
    }

    @Override
    public void close() {
        c.close();
    }
}

/*
 * Walks the mailing-list cursor, building a MailingListRC or MailingListXM per row according to
 * the user's contact type, which is read once at construction; any exception during setup leaves
 * the iterator empty instead of propagating.
 */
package com.pririmex.offlinesurveys.Models.Iterators;

import android.database.Cursor;

import com.pririmex.offlinesurveys.Models.Database;
import com.pririmex.offlinesurveys.Models.MailingList;
import com.pririmex.offlinesurveys.Models.MailingListRC;
import com.pririmex.offlinesurveys.Models.MailingListXM;
import com.pririmex.offlinesurveys.Models.QUser;

import java.util.NoSuchElementException;

/**
 * Concrete implementation of an iterator for the MailingLists table.
 */
public class MailingListIterator implements CloseableIterator<MailingList> {

    /**
     * Reference to the cursor forming the underlying data.
     */
    Cursor c;
    QUser.ContactType userType;
    boolean noSuchTable = false;

    public MailingListIterator(Database database) {
        try {
            c = database.getMailingListCursor();
            c.moveToFirst();
            userType = database.getUser().getContactType();
        } catch (Exception e) {
            // If the failure came after c was assigned, the cursor stays open while hasNext is
            // false, so close still matters.
            noSuchTable = true;
        }
    }

    @Override
    public boolean hasNext() {
        return !(noSuchTable || c.isAfterLast());
    }

    @Override
    public MailingList next() throws NoSuchElementException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        MailingList mailingList = null;
        // For a user type other than RC or XM the row yields null, yet the cursor still advances.
        if (userType == QUser.ContactType.RC)
            mailingList = new MailingListRC(c);
        else if (userType == QUser.ContactType.XM)
            mailingList = new MailingListXM(c);
        c.moveToNext();
        return mailingList;
    }

    @Override
    public void close() {
        // c is null when getMailingListCursor itself threw.
        if (c != null && !c.isClosed())
            c.close();
    }
}

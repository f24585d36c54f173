/*
 * Walks the contact cursor from its first row, building one Contact per row; the caller must call
 * close to release the cursor once done.
 */
package com.pririmex.offlinesurveys.Models.Iterators;

import android.database.Cursor;

import com.pririmex.offlinesurveys.Models.Contact;
import com.pririmex.offlinesurveys.Models.Database;

import java.util.NoSuchElementException;

/**
 * Concrete implementation of an iterator for the Contact table.
 */
public class ContactIterator implements CloseableIterator<Contact> {

    /**
     * Reference to the cursor forming the underlying data.
     */
    Cursor c;

    public ContactIterator(Database database) {
        c = database.getContactCursor();
        // Positions on the first row so hasNext and next need no separate first step; on an empty
        // result hasNext is false at once.
        c.moveToFirst();
    }

    @Override
    public boolean hasNext() {
        return !c.isAfterLast();
    }

    @Override
    public Contact next() throws NoSuchElementException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Contact contact = new Contact(c);
        c.moveToNext();
        return contact;
    }

    @Override
    public void close() {
        c.close();
    }
}

/*
 * Forwards each contact CRUD operation to one call on the shared QApplication.database; the list
 * ID fixed at construction scopes only deleteAll and count.
 */
package com.pririmex.offlinesurveys.Models.CRUD;

import android.database.Cursor;

import com.pririmex.offlinesurveys.Models.BaseDBObject;
import com.pririmex.offlinesurveys.Models.Contact;
import com.pririmex.offlinesurveys.Models.QApplication;

public class ContactCRUD extends SQLCrud<Contact> {
    String listId;

    public ContactCRUD(String listId) {
        super();
        this.listId = listId;
    }

    public Cursor get(String whereClause){
        return QApplication.database.getContactsWithExclusions(whereClause);
    }
    /**
     * Casts to Contact, so any other BaseDBObject throws ClassCastException.
     */
    public void hide(BaseDBObject dbObject){
        QApplication.database.hideContact((Contact) dbObject);
    }
    public void show(BaseDBObject dbObject) {
        QApplication.database.showContact(dbObject.getPrimaryKey());
    }
    public void deleteAll(){
        QApplication.database.deleteContacts(listId);
    }
    /**
     * Stores under the contact's own mailingListId, not listId, so the contact may land in a list
     * this instance doesn't count or delete.
     */
    public void insert(Contact dbObject) {
        QApplication.database.storeContact(dbObject, dbObject.mailingListId);
    }
    public long count(){
        return QApplication.database.countContacts(listId);
    }
}

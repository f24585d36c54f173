/*
 * Forwards each mailing-list CRUD operation to one call on the shared QApplication.database;
 * unlike ContactCRUD it holds no state, so deletes and counts are not scoped to one list.
 */
package com.pririmex.offlinesurveys.Models.CRUD;

import android.database.Cursor;

import com.pririmex.offlinesurveys.Models.BaseDBObject;
import com.pririmex.offlinesurveys.Models.MailingList;
import com.pririmex.offlinesurveys.Models.QApplication;

public class MailingListCrud extends SQLCrud<MailingList> {

    public Cursor get(String whereClause){
        return QApplication.database.getMailingLists();
    }

    public void hide(BaseDBObject dbObject){
        // Only the primary key is sent, so hiding works for any BaseDBObject subtype without a
        // cast.
        QApplication.database.hideMailinglist(dbObject.getPrimaryKey());
    }

    public void show(BaseDBObject dbObject) {
        QApplication.database.showMailingList(dbObject.getPrimaryKey());
    }

    public void deleteAll(){
        QApplication.database.deleteMailingLists();
    }

    public void insert(MailingList dbObject) {
        QApplication.database.storeMailingList(dbObject);
    }

    public long count(){
        return QApplication.database.countMailingLists();
    }

}

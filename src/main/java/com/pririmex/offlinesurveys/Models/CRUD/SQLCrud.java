/*
 * Declares the database operations each table wrapper implements; insert takes the table's own
 * type T, while hide and show accept any BaseDBObject.
 */
package com.pririmex.offlinesurveys.Models.CRUD;

import android.database.Cursor;

import com.pririmex.offlinesurveys.Models.BaseDBObject;

public abstract class SQLCrud<T extends BaseDBObject> {

    public abstract Cursor get(String whereClause);
    public abstract void hide(BaseDBObject dbObject);
    public abstract void show(BaseDBObject dbObject);
    public abstract void deleteAll();
    public abstract void insert(T dbObject);
    public abstract long count();
}

package com.pririmex.offlinesurveys.Models;

import android.database.Cursor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Objects;

/**
 * A row of the Contacts table, filled by Gson from the contacts APIs: RC contacts carry id and
 * externalDataReference, XM contacts carry contactId and extRef until updateIdAndExtRef.
 */
public class Contact extends BaseDBObject {
    /**
     * RC contacts fill id; XM contacts fill contactId until updateIdAndExtRef copies it here.
     */
    public String id;
    public String contactId;
    public String firstName;
    public String lastName;
    public String email;
    public String mailingListId;
    public String externalDataReference;
    public String extRef;
    public JsonObject embeddedData;

    public Contact() { }

    public Contact(Cursor data) {
        // Columns are found by name, so their order in the query does not matter. A column missing
        // from the query makes getColumnIndex give -1.
        id = data.getString(data.getColumnIndex(Database.KEY_ID));
        hidden = data.getInt(data.getColumnIndex(Database.KEY_HIDDEN));
        firstName = data.getString(data.getColumnIndex(Database.KEY_FIRST_NAME));
        lastName = data.getString(data.getColumnIndex(Database.KEY_LAST_NAME));
        email = data.getString(data.getColumnIndex(Database.KEY_EMAIL));
        mailingListId = data.getString(data.getColumnIndex(Database.KEY_MAILING_LIST_ID));
        externalDataReference = data.getString(data.getColumnIndex(Database.KEY_EXTERNAL_DATA_REFERENCE));
        String storedData = data.getString(data.getColumnIndex(Database.KEY_EMBEDDED_DATA));
        if (storedData != null) {
            // The stored text must be a JSON object; getAsJsonObject throws on any other JSON.
            embeddedData = new JsonParser().parse(storedData).getAsJsonObject();
        }
    }

    /** The embedded data as the JSON text stored in the embeddedData column, or null. */
    public String embeddedData() {
        // Compact JSON text. equals and hashCode compare this text, not the JsonObject.
        return embeddedData == null ? null : embeddedData.toString();
    }

    public void setEmbeddedData(JsonObject embeddedData) {
        this.embeddedData = embeddedData;
    }

    /** XM contacts: the id is the contactId and the external reference is extRef. */
    public void updateIdAndExtRef() {
        // Overwrites whatever id and externalDataReference hold, even with null.
        id = contactId;
        externalDataReference = extRef;
    }

    @Override
    public String getPrimaryKey() {
        return id;
    }

    /**
     * Only the stored columns count.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Contact)) {
            return false;
        }
        Contact other = (Contact) o;
        // contactId and extRef are not stored, so they are left out. An XM contact therefore
        // matches its stored row only after updateIdAndExtRef.
        return hidden == other.hidden &&
                Objects.equals(id, other.id) &&
                Objects.equals(firstName, other.firstName) &&
                Objects.equals(lastName, other.lastName) &&
                Objects.equals(email, other.email) &&
                Objects.equals(mailingListId, other.mailingListId) &&
                Objects.equals(externalDataReference, other.externalDataReference) &&
                Objects.equals(embeddedData(), other.embeddedData());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal contacts hash alike.
        return Objects.hash(id, hidden, firstName, lastName, email, mailingListId, externalDataReference, embeddedData());
    }
}

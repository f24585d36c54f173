/*
 * Shows the contacts of one mailing list inside the ListModal screen and supplies its hooks:
 * cursors from QApplication.database filtered by the search view's query, a ContactCRUD built
 * once, one Contact per row and a ContactHolder per row view. A refresh takes one of two paths by
 * the user's contact type: RC fetches directly, while XM first looks up the list's directory id on
 * a new thread. Tapping a visible contact opens SurveyViewModal with the contact as JSON and the
 * survey id. Both ids come from the launching intent's "id" and "SurveyID" extras.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.pririmex.offlinesurveys.Models.BaseDBObject;
import com.pririmex.offlinesurveys.Models.CRUD.ContactCRUD;
import com.pririmex.offlinesurveys.Models.CRUD.SQLCrud;
import com.pririmex.offlinesurveys.Models.Contact;
import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.R;

public class ContactsListModal extends ListModal {

    ContactCRUD crud;
    String listId;
    String surveyID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getListId also reads this extra when listId is still null, so hooks reached before this
        // line still get the id.
        listId = getIntent().getStringExtra("id");
        surveyID = getIntent().getStringExtra("SurveyID");
    }

    @Override
    protected SQLCrud<?> getSQLCrud() {
        // The CRUD is created on first use and keeps the list id that was current at that moment.
        if (crud == null){
            crud = new ContactCRUD(getListId());
        }
        return crud;
    }

    @Override
    protected String getTopBarTitle() {
        return getIntent().getStringExtra("name");
    }

    @Override
    protected Cursor loadCursor() {
        // The query text is passed as typed, so an empty search view passes an empty string.
        return QApplication.database.getContactsForMailingListWithSearch(getListId(), searchView.getQuery().toString());
    }

    @Override
    protected Cursor loadHiddenCursor() {
        return QApplication.database.getHiddenContactsForMailingList(getListId());
    }

    @Override
    public void refreshListFromAPI(View view) {
        refreshContacts(view, null);
    }

    @Override
    protected BaseDBObject getObjectFromCursor(Cursor cursor) {
        return new Contact(cursor);
    }

    @Override
    protected ListHolder getHolder(ViewGroup viewGroup) {
        return new ContactHolder(LayoutInflater.from(this).inflate(R.layout.contact_list_item, viewGroup, false));
    }

    public void refreshContacts(View view, String name) {
        // Calling show only when the dialog is hidden means a repeated refresh does not show it a
        // second time.
        if (!progressDialog.isShowing()) progressDialog.show();
        // If the contact type is neither RC nor XM, neither branch runs and nothing is fetched.
        QUser.ContactType contactType = QApplication.database.getUser().getContactType();
        if (contactType == QUser.ContactType.RC){
            getContactsRC(getListId());
        } else if (contactType == QUser.ContactType.XM){
            // The directory lookup and the XM fetch both run on this new thread, not on the
            // caller's thread.
            new Thread() {
                @Override
                public void run() {
                    String directoryId = getDirectoryId(getListId());
                    if (directoryId != null) {
                        getContactsXM(directoryId, getListId());
                    } else {
                        // With no directory id there is nothing to fetch, so the dialog is
                        // dismissed and the list is left as it was.
                        Log.d("refreshContacts", "Couldn't get directoryId");
                        progressDialog.dismiss();
                    }
                }
            }.start();
        }
    }

    /**
     * Reads the "directoryId" column from the first row; returns null when the cursor is null or
     * empty, and closes the cursor on both paths.
     */
    protected String getDirectoryId(String id) {
        Cursor cursor = QApplication.database.getDirectoryIdOfMailingList(id);
        if (cursor != null && cursor.moveToFirst()) {
            String directoryId = cursor.getString(cursor.getColumnIndex("directoryId"));
            cursor.close();
            return directoryId;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    @Override
    protected void handleError(String errorMessage) {
        Log.e("refreshContacts", errorMessage);
        // The toast is posted with runOnUiThread, so this method can be reached from a non-UI
        // thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ContactsListModal.this, R.string.failed_to_load_contacts, Toast.LENGTH_SHORT).show();
            }
        });

        // finish is called right away rather than after the toast, so the modal closes while the
        // message is still showing.
        finish();
    }

    @Override
    protected void handleNetworkError(String errorMessage) {
        Log.e("refreshContacts", errorMessage);
        progressDialog.dismiss();
        // The dialog cannot be cancelled, so the user has to press OK, which closes the modal.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ContactsListModal.this);
                builder.setMessage(QApplication.context.getString(R.string.contact_modal_network_error))
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                builder.show();
            }
        });
    }

    /**
     * Reads the intent extra on first call and caches it in listId.
     */
    public String getListId() {
        if (listId == null) {
            Intent intent = getIntent();
            listId = intent.getStringExtra("id");
        }
        return listId;
    }

    /**
     * Row view for one contact: full name, an email line, and a show button for hidden contacts.
     */
    public class ContactHolder extends ListHolder {
        TextView email;

        public ContactHolder(View itemView) {
            super(itemView);

            // Binding must come before setTypeface, because email is null until ButterKnife fills
            // it.
            ButterKnife.bind(this, itemView);

            email.setTypeface(QApplication.HVN);
        }

        @Override
        public void bind(BaseDBObject object) {
            final Contact contact = (Contact)object;

            // Missing parts get placeholder strings; for example firstName "Ana" with a null
            // lastName gives "Ana " followed by the no_last text.
            String text = (contact.firstName != null ? contact.firstName : getString(R.string.no_first)) + " ";

            if (contact.lastName != null){
                text += contact.lastName;
            } else{
                text += getString(R.string.no_last);
            }

            name.setText(text);
            email.setText(contact.email != null ? contact.email : getString(R.string.no_email));

            // hidden 1 shows the button and hides the email, hidden 0 does the reverse, and any
            // other value hides both.
            showButton.setVisibility(contact.hidden == 1 ? View.VISIBLE : View.GONE);
            email.setVisibility(contact.hidden == 0 ? View.VISIBLE : View.GONE);

            showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unhides the contact through the CRUD, then reloads so the row redraws;
                    // clicks on contacts that are already shown do nothing.
                    if (contact.hidden == 1) {
                        getSQLCrud().show(contact);
                        loadFromDBOrAPI();
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only visible contacts start a survey; the whole Contact is serialized with
                    // Gson into the "contact" extra.
                    if(contact.hidden == 0) {
                        Intent intent = new Intent(ContactsListModal.this, SurveyViewModal.class);
                        intent.putExtra("contact", new Gson().toJson(contact));
                        intent.putExtra("SurveyID", surveyID);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    protected int getProgressMessageId() {
        return R.string.loading_contacts;
    }
}

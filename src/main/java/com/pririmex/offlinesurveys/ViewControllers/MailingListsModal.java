/*
 * Activity that lists mailing lists on top of ListModal's list, search and hidden-item machinery,
 * and fills the local database from the web service. The top bar button clears the stored lists
 * and restarts the download. refreshMailingList picks a path by the user's contact type. For XM,
 * it fetches directories and then pages through each directory's lists. For RC, it pages through
 * the lists directly. Each page is stored as it arrives, a chain with no next page reloads the
 * list, and a failure ends its chain with a log entry, a dismissed progress dialog and a toast.
 * MailingHolder renders each row with its show/hide toggle and contact count.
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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pririmex.offlinesurveys.Models.BaseDBObject;
import com.pririmex.offlinesurveys.Models.CRUD.MailingListCrud;
import com.pririmex.offlinesurveys.Models.CRUD.SQLCrud;
import com.pririmex.offlinesurveys.Models.Directory;
import com.pririmex.offlinesurveys.Models.MailingList;
import com.pririmex.offlinesurveys.Models.MailingListRC;
import com.pririmex.offlinesurveys.Models.MailingListXM;
import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.Models.Utils;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.DirectoryResponse;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.MailingListResponse;
import com.pririmex.offlinesurveys.R;

import java.net.URISyntaxException;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MailingListsModal extends ListModal {

    /**
     * Read from the "SurveyID" extra in onCreate and forwarded unchanged, possibly null, to
     * ContactsListModal when a row is opened.
     */
    String surveyId;
    /**
     * One instance serves every getSQLCrud call, so the refresh button and the row show/hide
     * buttons act on the same crud.
     */
    MailingListCrud crud = new MailingListCrud();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited edit button becomes a refresh button: it deletes every stored row through
        // the crud, then downloads again starting with no skip token.
        Button edit = (Button) topbar.topbar.findViewById(R.id.edit);
        edit.setText(R.string.refresh);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSQLCrud().deleteAll();
                refreshListFromAPI(null);
            }
        });

        surveyId = getIntent().getStringExtra("SurveyID");
    }

    @Override
    protected SQLCrud<?> getSQLCrud() {
        return crud;
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.title_mailing_lists);
    }

    @Override
    protected Cursor loadCursor() {
        // The current search text filters the visible lists, so the cursor must be reloaded after
        // the query changes.
        return QApplication.database.getMailingListsWithSearch(searchView.getQuery().toString());
    }

    @Override
    protected Cursor loadHiddenCursor() {
        return QApplication.database.getHiddenMailingLists();
    }

    @Override
    public void refreshListFromAPI(View view) {
        refreshMailingList(view, null);
    }

    @Override
    protected BaseDBObject getObjectFromCursor(Cursor cursor) {
        final QUser.ContactType contactType = QApplication.database.getUser().getContactType();
        if (contactType == QUser.ContactType.RC) {
            return new MailingListRC(cursor);
        } else if (contactType == QUser.ContactType.XM) {
            return new MailingListXM(cursor);
        } else {
            Log.w("getObjectFromCursor", "Unknown contact type. Returning null.");
            return null;
        }
    }

    @Override
    protected ListHolder getHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(MailingListsModal.this).inflate(R.layout.mailing_lists_item, parent, false);
        return new MailingHolder(itemView);
    }

    @Override
    protected void handleError(String message) {
        Log.e("MailingLists contacts", message);
        Toast.makeText(MailingListsModal.this, R.string.failed_to_load_contacts, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void handleNetworkError(String message) {
        Log.e("MailingLists contacts", message);
        progressDialog.dismiss();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MailingListsModal.this);

        alertDialogBuilder
                .setMessage(QApplication.context.getString(R.string.contact_modal_network_error))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }


    /**
     * The progress dialog is shown only if it is not already up, so nested or repeated calls do
     * not stack it. An UNKNOWN contact type is resolved once through updateAndGetContactType, and
     * the stored mailing lists are deleted before the new download. The skip token is applied to
     * the first request only: to directories for XM and to lists for RC.
     */
    public void refreshMailingList(View v, String skipToken) {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        QUser user = QApplication.database.getUser();
        QUser.ContactType contactType = user.getContactType();
        if (contactType == QUser.ContactType.UNKNOWN) {
            contactType = user.updateAndGetContactType();
            QApplication.database.deleteMailingLists();
        }

        if (contactType == QUser.ContactType.XM) {
            // Every directory in the response starts its own independent paged chain, and all
            // chains run concurrently.
            getService().getDirectories(skipToken).enqueue(new Callback<DirectoryResponse>() {
                @Override
                public void onResponse(Call<DirectoryResponse> call, Response<DirectoryResponse> response) {
                    if (response.isSuccessful()) {
                        DirectoryResponse dirResponse = response.body();
                        for (Directory directory : dirResponse.result.elements) {
                            getAllMailingListsXM(directory.directoryId, null);
                        }
                        // With no directory no list fetch starts, so nothing else dismisses it.
                        if (dirResponse.result.elements.isEmpty()) {
                            progressDialog.dismiss();
                        }
                    } else {
                        handleMailingListError("XM GET directories response unsuccessful. Status " + response.code());
                    }
                }

                @Override
                public void onFailure(Call<DirectoryResponse> call, Throwable t) {
                    handleMailingListError("XM GET directories error: " + t.getMessage());
                }
            });
        } else if (contactType == QUser.ContactType.RC) {
            getAllMailingListsRC(skipToken);
        } else  {
            progressDialog.dismiss();
            Log.i("refreshMailingList", "Unknown contact type. Account has no mailing lists");
        }
    }

    /**
     * Fetches one page of a directory's lists and stores each list after updateIds ties it to
     * directoryId. It then either recurses with the skip token taken from nextPage or, when
     * nextPage is null, reloads the list. For example, three pages mean three calls with tokens
     * null, t1 and t2, and one reload at the end. With two directories, each chain does its own
     * reload.
     */
    private void getAllMailingListsXM(String directoryId, String skipToken) {
        getService().getMailingListsXM(directoryId, skipToken).enqueue(new Callback<MailingListResponse<MailingListXM>>() {
            @Override
            public void onResponse(Call<MailingListResponse<MailingListXM>> call, Response<MailingListResponse<MailingListXM>> response) {
                // The body is read before the success check; it is only used when the response
                // succeeded.
                MailingListResponse<MailingListXM> mailingListResponse = response.body();
                if (response.isSuccessful()) {

                    for (MailingList ml : mailingListResponse.result.elements) {
                        ml.updateIds(directoryId);
                        QApplication.database.storeMailingList(ml);
                    }

                    if (mailingListResponse.result.nextPage == null) {
                        loadFromDBOrAPI();
                    } else {
                        try {
                            // Pulls the SKIP_TOKEN_NAME query parameter out of the nextPage URL.
                            // If the URL cannot be parsed, the chain stops, while pages stored so
                            // far stay in the database.
                            String nextSkipToken = Utils.parseURLParameter(mailingListResponse.result.nextPage, SKIP_TOKEN_NAME);
                            getAllMailingListsXM(directoryId, nextSkipToken);
                        } catch (URISyntaxException e) {
                            handleMailingListError("XM URISyntaxException: " + e.getInput());
                        }
                    }
                } else {
                    handleMailingListError("XM GET mailing lists response unsuccessful, outside [200...300) range.");
                }
            }

            @Override
            public void onFailure(Call<MailingListResponse<MailingListXM>> call, Throwable t) {
                handleMailingListError("XM GET mailing lists failure: " + t.getMessage());
            }
        });
    }

    /**
     * Same paging pattern as the XM chain, but for the account's lists as a whole, so lists are
     * stored as returned without a directory id.
     */
    private void getAllMailingListsRC(String skipToken) {
        getService().getMailingLists(skipToken).enqueue(new Callback<MailingListResponse<MailingListRC>>() {
            @Override
            public void onResponse(Call<MailingListResponse<MailingListRC>> call, Response<MailingListResponse<MailingListRC>> response) {
                MailingListResponse<MailingListRC> mailingListResponse = response.body();
                if (response.isSuccessful()) {

                    for (MailingList ml : mailingListResponse.result.elements) {
                        QApplication.database.storeMailingList(ml);
                    }

                    if (mailingListResponse.result.nextPage == null) {
                        loadFromDBOrAPI();
                    } else {
                        try {
                            String nextSkipToken = Utils.parseURLParameter(mailingListResponse.result.nextPage, SKIP_TOKEN_NAME);
                            getAllMailingListsRC(nextSkipToken);
                        } catch (URISyntaxException e) {
                            handleMailingListError("RC URISyntaxException: " + e.getInput());
                        }
                    }
                } else {
                    handleMailingListError("RC GET mailing lists response unsuccessful, outside [200...300) range.");
                }
            }

            @Override
            public void onFailure(Call<MailingListResponse<MailingListRC>> call, Throwable t) {
                handleMailingListError("RC GET mailing lists failure: " + t.getMessage());
            }
        });
    }

    /**
     * Common end of every failed list download. Pages already stored are kept, so the list may be
     * partial until the next refresh.
     */
    private void handleMailingListError(String errorMessage) {
        Log.e("MailingListError", errorMessage);
        progressDialog.dismiss();
        Toast.makeText(MailingListsModal.this, R.string.failed_to_load_mailing_lists, Toast.LENGTH_SHORT).show();
    }


    @Override
    protected int getProgressMessageId() {
        return R.string.loading_mailinglists;
    }

    /**
     * Row holder adding a contact count to the parent's name and show/hide button. ButterKnife
     * binds count after the parent constructor has run.
     */
    public class MailingHolder extends ListHolder {
        /*
         * TextView to refresh/count contacts
         */
        @BindView(R.id.count) public TextView count;

        public MailingHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            name.setTypeface(QApplication.HVN);
        }

        @Override
        public void bind(BaseDBObject object) {
            // The cast relies on the object coming from getObjectFromCursor, which only produces
            // MailingList subclasses or null.
            final MailingList mailingList = (MailingList) object;
            name.setText(mailingList.name);
            this.dbObject = mailingList;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening a list is blocked while the top bar is in edit mode and for hidden
                    // lists (hidden == 1).
                    if (!topbar.editing && mailingList.hidden == 0) {
                        Intent intent = new Intent(MailingListsModal.this, ContactsListModal.class);
                        intent.putExtra("id", mailingList.id);
                        intent.putExtra("name", mailingList.name);
                        intent.putExtra("SurveyID", surveyId);
                        startActivity(intent);
                    }
                }
            });

            // The label offers the opposite of the current state. After toggling, the click
            // reloads the list so this row is bound again with the new hidden value.
            showButton.setText(mailingList.hidden == 1 ? R.string.show : R.string.hide);
            showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mailingList.hidden == 1) {
                        getSQLCrud().show(mailingList);
                    } else {
                        getSQLCrud().hide(mailingList);
                    }
                    loadFromDBOrAPI();
                }
            });


            // The contact count is queried from the database on every bind, so it reflects
            // contacts stored since the last reload.
            long numContacts = QApplication.database.countContacts(mailingList.id);
            count.setVisibility(mailingList.hidden == 1 ? View.GONE : View.VISIBLE);
            // With no stored contacts the count shows nothing, and a tap downloads the contacts
            // directly instead of opening the menu.
            if (numContacts == 0) {
                count.setText("");
                count.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refreshContacts(mailingList);
                    }
                });
            } else {
                // Shows the number in the device locale followed by a symbol character. A tap
                // opens a menu titled with the list name.
                count.setText(String.format(Locale.getDefault(), "%d\u2304", numContacts));

                final String[] manageContactsOptions = {
                        getString(R.string.manage_contacts_refresh),
                        getString(R.string.manage_contacts_show),
                        getString(R.string.manage_contacts_hide),
                        getString(R.string.manage_contacts_cancel)
                };

                count.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(MailingListsModal.this).setTitle(mailingList.name).setItems(manageContactsOptions, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Indexes follow the order of manageContactsOptions: 0 refresh, 1
                                // show all, 2 hide all, 3 cancel. Show all and hide all change the
                                // database without reloading this screen.
                                switch (which) {
                                    case 0:
                                        refreshContacts(mailingList);
                                        break;
                                    case 1:
                                        QApplication.database.showAllContacts(mailingList.id);
                                        break;
                                    case 2:
                                        QApplication.database.hideAllContacts(mailingList.id);
                                        break;
                                    case 3:
                                        dialog.cancel();
                                        break;
                                }
                            }
                        }).show();
                    }
                });
            }
        }

        public void refreshContacts(MailingList mailingList) {
            // RC fetches contacts by list id alone. Every other contact type, including an unknown
            // one, takes the XM path, which also needs the list's directory id.
            final QUser.ContactType contactType = QApplication.database.getUser().getContactType();
            if (contactType == QUser.ContactType.RC) {
                getContactsRC(mailingList.id);
            } else {
                getContactsXM(mailingList.getDirectoryId(), mailingList.id);
            }
        }
    }
}

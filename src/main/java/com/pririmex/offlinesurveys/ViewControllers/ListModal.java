/*
 * Base activity for a list of database rows, which it shows from local storage and refills from a
 * remote contacts API through subclass hooks when storage is empty. On resume and on each search
 * text change, it shows a progress dialog and runs loadFromDBOrAPI on a background thread, which
 * opens a visible and a hidden cursor and then either posts showCursors to the main thread or
 * calls refreshListFromAPI. The fetch helpers read contacts page by page, store them in one batch
 * and call loadFromDBOrAPI again. In edit mode, the top bar collects selected rows, and deleting
 * hides them in storage and reloads the list.
 */
package com.pririmex.offlinesurveys.ViewControllers;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.pririmex.offlinesurveys.Models.BaseDBObject;
import com.pririmex.offlinesurveys.Models.CRUD.SQLCrud;
import com.pririmex.offlinesurveys.Models.Contact;
import com.pririmex.offlinesurveys.Models.QApplication;
import com.pririmex.offlinesurveys.Models.QUser;
import com.pririmex.offlinesurveys.Models.Utils;
import com.pririmex.offlinesurveys.QFramework.retrofit.QRetrofitServiceV3;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.ContactDataResponse;
import com.pririmex.offlinesurveys.QFramework.retrofit.responses.ContactsResponse;
import com.pririmex.offlinesurveys.R;
import com.pririmex.offlinesurveys.util.Threading;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;

public abstract class ListModal extends AppCompatActivity {
    private static final String TAG = ListModal.class.getSimpleName();
    /* Purpose of ListModal class:  Abstract class inherited by
     * activities with customized view holders. Preferably, you should
     * not need to edit ListModal, since it is only meant to house
     * all the common functionality between inheriting activities.
     *
     * ListModal represents a list of objects of different types.
     */

    protected RecyclerView recyclerView;
    protected SearchView searchView;

    /**
     * Not cancellable by the user, so it stays up until code dismisses it: after cursors are
     * shown, or in onStop.
     */
    ProgressDialog progressDialog;

    /**
     * Replaced by a fresh instance on each showCursors call; null until the first one runs.
     */
    Adapter adapter;
    EditableTopBarFragment topbar;
    /**
     * Latest cursors from the subclass queries, written on background threads and handed to a new
     * adapter on the main thread; onPause closes them.
     */
    Cursor cursor, hiddenCursor;

    /**
     * Query parameter read from each page's nextPage URL to request the following page.
     */
    protected final String SKIP_TOKEN_NAME = "skipToken";

    /**
     * Rebuilt from the stored user on each resume by loadService, or built lazily by getService.
     */
    private QRetrofitServiceV3 service;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, which is why this call comes
        // first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_list_modal);
        // Fills recyclerView and searchView, which the lines below use.
        ButterKnife.bind(this);

        progressDialog = new ProgressDialog(this, R.style.Theme_AppCompat_Light_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(getString(R.string.downloading));
        progressDialog.setMessage(getString(getProgressMessageId()));
        progressDialog.setCancelable(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling; the list
                // already reloads on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // As in onResume: the dialog is shown here and the loading runs off the main thread.
                progressDialog.show();
                Threading.background(new Runnable() {
                    @Override
                    public void run() {
                        loadFromDBOrAPI();
                    }
                });
                return false;
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The top bar fragment comes from activity_list_modal, and its title comes from the
        // subclass.
        topbar = (EditableTopBarFragment)getSupportFragmentManager().findFragmentById(R.id.topbar);
        topbar.titleText.setText(getTopBarTitle());
        topbar.setListener(new EditableTopBarFragment.OnFragmentInteractionListener() {
            @Override
            public void startedEditing() {
                // Only rows with a bound object that is not hidden show a selector; header holders
                // never appear in holders.
                for (ListHolder holder : adapter.holders) {
                    if (holder.dbObject != null && holder.dbObject.hidden == 0) {
                        holder.editSelector.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void stoppedEditing() {
                for (final ListHolder holder : adapter.holders) {
                    holder.editSelector.setVisibility(View.GONE);
                    holder.editSelector.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);

                }
                // Leaving edit mode resets every selector icon and empties the adapter's
                // selection.
                adapter.selected.clear();
            }

            @Override
            public void deletePressed() {
                Threading.background(new Runnable() {
                    @Override
                    public void run() {
                        deleteItemsAndReloadList();
                    }
                });

            }

            @Override
            public void refreshPressed() {
                // delete all contents from db of corresponding contacts table
                // reload list with fresh retrofit call, off the main thread
                progressDialog.show();
                Threading.background(new Runnable() {
                    @Override
                    public void run() {
                        // The table is cleared before the fetch, so the rebuilt list holds only
                        // what the API returns.
                        getSQLCrud().deleteAll();

                        refreshListFromAPI(null);
                    }
                });
            }

            @Override
            public void backPressed() {
                finish();
            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        progressDialog.show();
        QUser user = QApplication.database.getUser();
        // If user hasn't updated their contactType then we do it here
        if (user.getContactType() == QUser.ContactType.UNKNOWN) {
            QApplication.database.updateUserContactType(user.getUsername(), user.updateAndGetContactType());
        }
        // Rebuilding the service here binds it to the user stored at this moment, before the load
        // that may call the API through it.
        Threading.background(new Runnable() {
            @Override
            public void run() {
                loadService();
                loadFromDBOrAPI();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // make sure when we leave this page the progress dialog is cancelled
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void deleteItemsAndReloadList() {
        LinearLayoutManager manager = (LinearLayoutManager)recyclerView.getLayoutManager();
        // Scroll target after the reload is the first visible position minus the number of rows
        // being hidden. For example, position 7 with 3 selected gives 4, and a negative result
        // becomes 0 below.
        final int pos = manager.findFirstVisibleItemPosition() - adapter.selected.size();

        for (BaseDBObject object : adapter.selected) {
            // Each selected object goes to the table's hide operation, and the cursors are
            // reopened afterwards so the new adapter reflects the change.
            getSQLCrud().hide(object);
        }
        adapter.selected.clear();

        cursor = loadCursor();
        hiddenCursor = loadHiddenCursor();

        // View changes have to run on the main thread, so they are posted there.
        Threading.foreground(new Runnable() {
            @Override
            public void run() {
                showCursors();
                recyclerView.getLayoutManager().scrollToPosition(pos > -1 ? pos : 0);
                progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // If the adapter still holds these cursors, its getItemCount returns 0 for the closed
        // cursor until the next load.
        if (cursor != null) {
            cursor.close();
        }
        if (hiddenCursor != null) {
            hiddenCursor.close();
        }
    }

    /**
     * Shows the current cursors in a new adapter and closes those of the adapter it replaces, unless
     * they are the ones it now shows (two loads posted before the first runs store the same cursors).
     */
    private void showCursors() {
        Adapter replaced = adapter;
        adapter = new Adapter(cursor, hiddenCursor);
        recyclerView.setAdapter(adapter);
        if (replaced != null && replaced.cursor != cursor) {
            replaced.cursor.close();
            replaced.hiddenCursor.close();
        }
    }

    private void loadService() {
        QUser user = QApplication.database.getUser();
        service = new QRetrofitServiceV3(user);
    }

    public QRetrofitServiceV3 getService() {
        // Fallback for callers that run before onResume's background load has built the service.
        if (service == null) loadService();
        return service;
    }


    /**
     * Called on background threads by onResume and the search listener. It falls back to the API
     * when the visible cursor is missing or closed, or when the table count is zero or less.
     */
    public void loadFromDBOrAPI() {
        cursor = loadCursor();
        hiddenCursor = loadHiddenCursor();

        if (cursor == null || cursor.isClosed() || getSQLCrud().count() <= 0) {
            // Both fetch helpers call this method again after storing. An empty first page stops
            // them through handleError before that call, so an empty API result does not loop back
            // here.
            refreshListFromAPI(null);
        } else {
            cursor.moveToFirst();
            Threading.foreground(new Runnable() {
                @Override
                public void run() {
                    showCursors();
                    progressDialog.dismiss();
                }
            });
        }
    }

    /*
     * Get contacts for a Pririmex Mailing List
     */
    public void getContactsRC(String listId) {
        // nextPage starts non-null so the loop runs at least once; a null nextPage from the server
        // ends it.
        String nextPage = "";
        String skipToken = null;
        final ArrayList<Contact> contacts = new ArrayList<>();
        while (nextPage != null) {
            try {
                // execute() blocks until the response arrives, so this method has to run off the
                // main thread.
                Response<ContactsResponse> response = getService().getContacts(listId, skipToken).execute();
                Log.d ("onResponse", "Starting processing a list of contacts");
                if (response.isSuccessful()) {
                    ContactsResponse c = response.body();
                    nextPage = c.result.nextPage;
                    // Only an empty first page counts as an error; an empty later page simply adds
                    // nothing.
                    if (c.result.elements.size() == 0 && skipToken == null) {
                        handleError("No contacts to get.");
                        return;
                    } else {
                        for (Contact contact : c.result.elements) {
                            if(contact.embeddedData != null) {
                                Log.d("", "onResponse: " + new Gson().toJson(contact));
                            }
                            contacts.add(contact);
                        }
                        if (nextPage != null) {
                            try {
                                Log.d ("nextPage result", c.result.nextPage);
                                // The next request's skip token is taken from the nextPage URL's
                                // query.
                                skipToken = Utils.parseURLParameter(c.result.nextPage, SKIP_TOKEN_NAME);
                            } catch (URISyntaxException e) {
                                handleError("RC URISyntaxException " + e.getReason());
                                return;
                            }
                        }
                    }
                } else {
                    handleError("RC GET contacts response unsuccessful. Status " + response.code()
                            + ". Error: " + response.errorBody().toString());
                    return;
                }
            } catch (Throwable t) {
                if (t instanceof IOException) {
                    handleNetworkError("RC GET contacts IOException: " + t.getMessage());
                } else {
                    handleError("RC GET contacts failure: " + t.getMessage());
                }
                return;
            }
        }
        // All pages are stored in one batch after the last page, and then the list is reloaded
        // from storage.
        QApplication.database.storeBatchContacts(contacts, listId);
        loadFromDBOrAPI();
    }

    /*
     * Get contacts for an internal XM directory and specified contact list/mailing list
     */
    public void getContactsXM(String directoryId, String listId) {
        String nextPage = "";
        String skipToken = null;
        // Up to 10 detail requests run at once; the completion service returns them in finishing
        // order.
        ExecutorService executor = Executors.newFixedThreadPool(10);
        CompletionService<String> completionService = new ExecutorCompletionService<>(executor);

        final ArrayList<Contact> contacts = new ArrayList<>();
        while (nextPage != null) {
            try {
                Response<ContactsResponse> response = getService().getContactsXM(directoryId, listId, skipToken).execute();
                Log.d ("onResponse", "Starting processing a list of contacts");
                if (response.isSuccessful()) {
                    ContactsResponse c = response.body();
                    nextPage = c.result.nextPage;
                    if (c.result.elements.size() == 0 && skipToken == null) {
                        handleError("No contacts to get.");
                        return;
                    } else {
                        try {
                            for (Contact contact : c.result.elements) {
                                // Each task updates its Contact object in place through
                                // updateIdAndExtRef and setEmbeddedData.
                                completionService.submit(new GetContactData(contact, directoryId, listId));
                            }
                            // take().get() is called once per submitted task, so the page waits
                            // for every detail request, and get rethrows a task's exception as
                            // ExecutionException.
                            for(int i = 0; i < c.result.elements.size(); ++i) {
                                completionService.take().get();
                            }
                            // Contacts are added in page order only after all tasks finish,
                            // because the tasks modify these same objects.
                            for(int i = 0; i < c.result.elements.size(); ++i) {
                                contacts.add(c.result.elements.get(i));
                            }
                        } catch (InterruptedException ie) {
                            handleError("InterruptedException " + ie.getMessage());
                            return;
                        } catch (ExecutionException ee) {
                            // A task's IOException arrives wrapped, so its cause is checked
                            // instead.
                            if (ee.getCause() instanceof IOException) {
                                handleNetworkError("XM GET contact IOException: " + ee.getMessage());
                            } else {
                                handleError("XM GET contacts failure: " + ee.getMessage());
                            }
                            return;
                        }
                        if (nextPage != null) {
                            try {
                                Log.d ("nextPage result", c.result.nextPage);
                                skipToken = Utils.parseURLParameter(c.result.nextPage, SKIP_TOKEN_NAME);
                            } catch (URISyntaxException e) {
                                handleError("XM URISyntaxException " + e.getReason());
                                return;
                            }
                        }
                    }
                } else {
                    handleError("XM GET contacts response unsuccessful. Status " + response.code()
                            + ". Error: " + response.errorBody());
                    return;
                }
            } catch (Throwable t) {
                if (t instanceof IOException) {
                    handleNetworkError("XM GET contacts IOException: " + t.getMessage());
                } else {
                    handleError("XM GET contacts failure: " + t.getMessage());
                }
                return;
            }
        }
        QApplication.database.storeBatchContacts(contacts, listId);
        // The pool is shut down once every page has been read and stored.
        executor.shutdown();
        loadFromDBOrAPI();
    }

    /**
     * Fetch hook; this class calls it with null, on background threads.
     */
    public abstract void refreshListFromAPI(View view);

    protected abstract Cursor loadCursor();

    protected abstract Cursor loadHiddenCursor();

    /**
     * Builds the object for the cursor's current row; the adapter moves the cursor into position
     * before each call.
     */
    protected abstract BaseDBObject getObjectFromCursor(Cursor cursor);

    protected abstract int getProgressMessageId();

    protected abstract ListHolder getHolder(ViewGroup parent);

    /**
     * Table whose rows this class counts, hides and clears.
     */
    protected abstract SQLCrud<?> getSQLCrud();

    protected abstract String getTopBarTitle();

    /**
     * Both error hooks may be called on background threads, including the detail tasks' pool
     * threads.
     */
    protected abstract void handleNetworkError(String message);
    protected abstract void handleError(String message);


    /**
     * Holder for subclass rows and for the header row. Every view is optional, so a field stays
     * null when its layout lacks the id.
     */
    public abstract class ListHolder extends RecyclerView.ViewHolder {
        @Nullable @BindView(R.id.nameText)  public TextView name;
        @Nullable @BindView(R.id.edit_selector) public ImageView editSelector;
        @Nullable @BindView(R.id.count) public TextView count;
        @Nullable @BindView(R.id.indicator) public TextView indicator;
        @Nullable @BindView(R.id.showButton) public TextView showButton;

        /**
         * Set to the row's object in onBindViewHolder; header holders keep null.
         */
        public BaseDBObject dbObject;
        /**
         * Flipped by the selector's click listener, which uses it to decide whether to add or
         * remove dbObject from the adapter's selection.
         */
        public boolean selected = false;

        public ListHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
            if (name != null) {
                name.setTypeface(QApplication.HVN);
            }
        }

        public abstract void bind(BaseDBObject object);
    }

    /**
     * Positions 0 to n-1 read the visible cursor's n rows, position n is the header, and positions
     * from n+1 read the hidden cursor while showHidden is set. For example, 5 visible and 3 hidden
     * rows give 6 items collapsed and 9 expanded, and position 7 reads hidden row 1.
     */
    public class Adapter extends RecyclerView.Adapter<ListHolder> {

        /**
         * Row holders created by this adapter, excluding header holders; the top bar walks them to
         * show or hide selectors.
         */
        ArrayList<ListHolder> holders = new ArrayList<>();
        /**
         * Objects picked in edit mode; contains and remove depend on BaseDBObject's equals.
         */
        ArrayList<BaseDBObject> selected = new ArrayList<>();
        Cursor cursor, hiddenCursor;
        boolean showHidden = false;

        public Adapter(Cursor cursor, Cursor hiddenCursor) {
            this.cursor = cursor;
            this.hiddenCursor = hiddenCursor;
        }

        @Override
        public ListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The header's view type is its layout id, so that id can be inflated directly; its
            // bind does nothing because onBindViewHolder fills the header.
            if (viewType == R.layout.hidden_list_item_header) {
                return new ListHolder(LayoutInflater.from(ListModal.this).inflate(viewType, parent, false)) {
                    @Override
                    public void bind(BaseDBObject object) {

                    }
                };
            }
            ListHolder holder = getHolder(parent);
            holders.add(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(final ListHolder holder, int position) {
            Cursor toRead = null;
            boolean hidden = false;
            if (position < cursor.getCount()) {
                cursor.moveToPosition(position);
                toRead = cursor;
            } else if (position != cursor.getCount()) {
                // Subtracting one skips the header, so position n+1 maps to hidden row 0.
                hiddenCursor.moveToPosition(position - cursor.getCount() - 1);
                toRead = hiddenCursor;
                hidden = true;
            }

            if (toRead != null) {
                BaseDBObject object = getObjectFromCursor(toRead);
                holder.dbObject = object;
                holder.bind(object);

                // A selector shows only in edit mode and never on hidden rows; its icon reflects
                // whether the object is in selected.
                holder.editSelector.setVisibility(topbar.editing && !hidden ? View.VISIBLE : View.GONE);
                holder.editSelector.setImageResource(selected.contains(object) ?
                        R.drawable.ic_check_circle_black_24dp : R.drawable.ic_radio_button_unchecked_black_24dp);
                holder.editSelector.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.selected = !holder.selected;
                        holder.editSelector.setImageResource(holder.selected ?
                                R.drawable.ic_check_circle_black_24dp : R.drawable.ic_radio_button_unchecked_black_24dp);
                        if (holder.selected) {
                            selected.add(holder.dbObject);
                        } else {
                            selected.remove(holder.dbObject);
                        }
                    }
                });
            }
            else {
                // Shows the hidden row count; a tap flips showHidden, and notifyDataSetChanged
                // makes getItemCount run again with the new value.
                holder.count.setText(String.format(Locale.getDefault(),"%d", hiddenCursor.getCount()));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showHidden = !showHidden;
                        holder.indicator.setText(showHidden ? "-" : "+");
                        notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Every other position keeps the default type, so only the header gets a distinct
            // holder.
            if (position == cursor.getCount()) {
                return R.layout.hidden_list_item_header;
            }
            return super.getItemViewType(position);
        }


        @Override
        public int getItemCount() {
            if (showHidden) {
                // A missing or closed visible cursor yields no items at all, header included;
                // otherwise the extra item is the header.
                return (cursor != null && !cursor.isClosed()) ? cursor.getCount() + hiddenCursor.getCount() + 1 : 0;
            }
            return (cursor != null && !cursor.isClosed()) ? cursor.getCount() + 1 : 0;
        }
    }

    /**
     * Detail request for one contact, run on the XM pool; it fills the shared Contact object and
     * returns its id, which the caller does not use.
     */
    private class GetContactData implements Callable<String> {
        public Contact contact;
        public String directoryId;
        public String listId;

        GetContactData(Contact contact, String directoryId, String listId) {
            this.contact = contact;
            this.directoryId = directoryId;
            this.listId = listId;
        }
        @Override
        public String call() throws Exception {
            Response<ContactDataResponse> contactDataResponse = getService().getContactData(directoryId, listId, contact.contactId).execute();
            if (contactDataResponse.isSuccessful()) {
                contact.updateIdAndExtRef();
                contact.setEmbeddedData(contactDataResponse.body().result.embeddedData);
            } else {
                handleError("XM GET contact " + contact.contactId + " response unsuccessful. Status " + contactDataResponse.code()
                        + ". Error: " + contactDataResponse.errorBody().toString());
            }
            return contact.id;
        }
    }

}

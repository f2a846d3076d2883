/*
 * Shows the document groups passed in as JSON under an Intent extra, lists each group's documents
 * fetched through DocumentService, and downloads the checked or tapped ones. onCreate parses the
 * groups and checks that the JWT held in a static field has not expired, fetching a new one
 * through DocumentToken if it has. It then runs RetrieveDocumentsTask, which fills the header list
 * and the title-keyed child map in the background and hands both to a DocumentsListAdapter on the
 * UI thread. The adapter reports checkbox changes back, so the download menu item is shown only
 * while something is selected. Downloads go through the same token check into
 * DownloadDocumentsTask, which opens the file directly when a single document was requested.
 */
package omd.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import omd.android.communication.DocumentToken;
import omd.android.communication.TokenCallback;
import omd.android.db.DocumentService;
import omd.android.db.tasks.DocumentEntry;
import omd.android.ui.Debouncer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentHub extends Activity implements DocumentsListAdapter.CheckboxStateChangeListener {
    static final String TAG = DocumentHub.class.getName();
    /**
     * Shared by every instance and by the static download path. Both tasks read it when they run,
     * so it is set before they are executed, either already valid or assigned in a token callback.
     */
    private static String jwtToken;
    /**
     * These type names are compared against GroupEntry.name in getTitle to pick the localized
     * header text.
     */
    public static final String DOCUMENT_TYPE_CONFIGURATION = "configurations";
    public static final String DOCUMENT_TYPE_TERRITORY = "territories";
    public static final String DOCUMENT_TYPE_RESOURCE = "resources";
    public static final String DOCUMENT_TYPE_TASK = "tasks";
    public static final String DOCUMENT_TYPE_CUSTOMER = "customers";
    public static final String DOCUMENT_TYPE_PRODUCT = "products";
    public static final String DOCUMENT_TYPE_SERVICE_OBJECT = "serviceObjects";
    public static final String DOCUMENT_TYPE_TASK_LOCATION = "taskLocations";

    private TextView offlineTextView;
    private DocumentsListAdapter documentListAdapter;
    private ExpandableListView documentListView;
    /**
     * Header titles in display order, replaced wholesale on each retrieve; listDataChild is keyed
     * by these same titles.
     */
    private List<String> listDataHeader;
    private HashMap<String, List<DocumentEntry>> listDataChild;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why onCheckboxStateChanged checks it
     * first.
     */
    private MenuItem downloadMenuItem;


    @Override
    public void onCheckboxStateChanged(boolean hasSelectedItems) {
        if (downloadMenuItem != null) {
            downloadMenuItem.setVisible(hasSelectedItems);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater factory = LayoutInflater.from(getBaseContext());
        View contentView = factory.inflate(R.layout.documents_layout, null);
        setContentView(contentView);

        setTitle(getString(R.string.myDocuments));

        offlineTextView = (TextView) findViewById(R.id.offlineMessage);
        documentListView = (ExpandableListView) findViewById(R.id.documentsListView);

        Intent intent = getIntent();

        if (intent != null) {
            // Without this extra nothing is loaded and the list stays empty.
            String groupsJson = intent.getStringExtra("groupsJson");

            if (groupsJson != null) {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic type, so Gson builds
                // GroupEntry values instead of plain maps.
                Type type = new TypeToken<Map<String, GroupEntry>>() {
                }.getType();
                Map<String, GroupEntry> groups = gson.fromJson(groupsJson, type);

                // A still-unexpired token is reused; otherwise a new one is requested before any
                // document call.
                if (isValidToken()) {
                    new RetrieveDocumentsTask(this, groups).execute();
                } else {

                    // Captured here because inside the anonymous callback below, this refers to
                    // the callback, not the activity.
                    DocumentHub activity = this;
                    final var documentToken = new DocumentToken(this, new TokenCallback() {
                        @Override
                        public void onTokenReceived(String token) {
                            jwtToken = token;
                            new RetrieveDocumentsTask(activity, groups).execute();
                        }

                        @Override
                        public void onTokenError(String error) {
                            // A token failure only reveals the offline message; nothing here
                            // retries the request.
                            offlineTextView.setVisibility(View.VISIBLE);
                        }

                    });
                    documentToken.execute();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No item id is given, so onOptionsItemSelected recognises this item by comparing titles.
        downloadMenuItem = menu.add(getResources().getString(R.string.download));
        downloadMenuItem.setIcon(R.drawable.inbox);
        downloadMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Hidden until the adapter reports that at least one entry is checked.
        downloadMenuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Taps for which the debouncer's start() returns false are ignored, yet the method still
        // returns true so the event counts as handled.
        if (Debouncer.getSingleDebouncer().start()) {
            String downloadString = getResources().getString(R.string.download);
            if (downloadString.equals(item.getTitle())) {
                // The item only becomes visible through the adapter's callback, so
                // documentListAdapter has been assigned by the time it can be tapped.
                var selectedItems = documentListAdapter.getSelectedItems();
                downloadDocuments(this, selectedItems);
            }
        }
        return true;
    }

    private static boolean isValidToken() {
        try {
            if (jwtToken != null && !jwtToken.isEmpty()) {
                // A JWT is dot-separated base64 segments and index 1 is the payload; a token
                // without a dot throws here and ends in false.
                String encodedPayload = jwtToken.split("\\.")[1];
                String decodedPayload = new String(Base64.decode(encodedPayload, Base64.DEFAULT));
                final var appPayload = new JSONObject(decodedPayload);
                long now = Calendar.getInstance().getTimeInMillis();
                final var currentLocalTime = new Date(now);

                // "exp" is given in seconds
                long tokenExpiration = appPayload.getLong("exp");
                // Seconds to milliseconds so it compares with the current time, for example an exp
                // of 90 becomes 90000; the token counts as valid only while that instant is
                // strictly after now.
                tokenExpiration *= 1000L;
                final var tokenExpirationLocalTime = new Date(tokenExpiration);
                return tokenExpirationLocalTime.after(currentLocalTime);
            }
        } catch (Exception ignored) {

        }
        // Null, empty, malformed or expired tokens all return false, which makes callers fetch a
        // new token.
        return false;
    }

    /**
     * An inner class, so it can write the activity's list fields and adapter directly.
     */
    private class RetrieveDocumentsTask extends AsyncTask<Void, Void, Boolean> {
        private final Activity activity;
        private final Map<String, GroupEntry> groups;

        public RetrieveDocumentsTask(
                Activity activity, Map<String, GroupEntry> groups) {
            this.activity = activity;
            this.groups = groups;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = true;
            // Fresh collections on every run, filled off the UI thread and read again only in
            // onPostExecute, after doInBackground has finished.
            listDataHeader = new ArrayList<>();
            listDataChild = new HashMap<>();

            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

            Iterator<String> groupsIterator = groups.keySet().iterator();

            while (groupsIterator.hasNext()) {
                String key = groupsIterator.next();

                GroupEntry group = groups.get(key);
                String documentType = group.name;
                // path is what DocumentService receives and what each DocumentEntry stores;
                // getTitle shows externalId instead.
                String externalId = group.path;

                String title = getTitle(group, defaultSharedPreferences);

                // The header is added before fetching, so a group keeps its header even when its
                // request returns nothing.
                listDataHeader.add(title);

                String jsonResponse = DocumentService.getDocumentsList(getBaseContext(), externalId, jwtToken);

                try {
                    // A null or blank response, or one without a "documents" key, gives the group
                    // an empty child list.
                    if (jsonResponse != null && !jsonResponse.trim().isEmpty()) {
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        List<DocumentEntry> documentItems = new ArrayList<>();
                        if (jsonObject.has("documents")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("documents");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject documentJsonObject = jsonArray.getJSONObject(i);
                                // getString throws JSONException when name or lastModified is
                                // missing; the catch below marks the whole run failed, but the
                                // remaining groups are still processed.
                                String documentName = documentJsonObject.getString("name");
                                String lastModified = documentJsonObject.getString("lastModified");
                                documentItems.add(new DocumentEntry(externalId, documentName, documentType, lastModified));
                            }

                        }
                        // Titles are the keys, so two groups that produce the same title share one
                        // entry and the later list replaces the earlier.
                        listDataChild.put(title, documentItems);
                    } else {
                        listDataChild.put(title, new ArrayList<>());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure nothing is bound to the list view and only the error toast appears.
            if (result) {
                documentListAdapter = new DocumentsListAdapter(activity, listDataHeader, listDataChild);
                documentListAdapter.setCheckboxStateChangeListener(DocumentHub.this);
                documentListView.setAdapter(documentListAdapter);

                int numberOfGroups = documentListAdapter.getGroupCount();
                // Every group is expanded so all documents are visible without tapping headers.
                for (int i = 0; i < numberOfGroups; i++) {
                    documentListView.expandGroup(i);
                }
            } else {
                Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds localized type name, a space, then an identifier: for territories and resources the
     * identifier is the "territoryName" or "fullName" preference (empty if unset), otherwise
     * groupEntry.externalId. For example, a tasks group with externalId A1 gives the tasks string
     * followed by " A1".
     */
    private String getTitle(GroupEntry groupEntry, SharedPreferences defaultSharedPreferences) {
        String externalId = groupEntry.externalId;
        String documentType = groupEntry.name;
        String title;

        if (documentType.equals(DOCUMENT_TYPE_CONFIGURATION)) {
            title = getResources().getString(R.string.configurations);
        } else if (documentType.equals(DOCUMENT_TYPE_TERRITORY)) {
            title = getResources().getString(R.string.territories);
            externalId = defaultSharedPreferences.getString("territoryName", "");
        } else if (documentType.equals(DOCUMENT_TYPE_RESOURCE)) {
            title = getResources().getString(R.string.resources);
            externalId = defaultSharedPreferences.getString("fullName", "");
        } else if (documentType.equals(DOCUMENT_TYPE_TASK)) {
            title = getResources().getString(R.string.tasks);
        } else if (documentType.equals(DOCUMENT_TYPE_CUSTOMER)) {
            title = getResources().getString(R.string.customers);
        } else if (documentType.equals(DOCUMENT_TYPE_PRODUCT)) {
            title = getResources().getString(R.string.products);
        } else if (documentType.equals(DOCUMENT_TYPE_SERVICE_OBJECT)) {
            title = getResources().getString(R.string.serviceObject);
        } else if (documentType.equals(DOCUMENT_TYPE_TASK_LOCATION)) {
            title = getResources().getString(R.string.taskLocations);
        } else {
            title = null;
        }

        title = title + " " + externalId;
        return title;
    }

    /**
     * Static and public so the adapter's per-row button can call it too. When a single entry is
     * downloaded, the activity must be a DocumentHub, because onProgressUpdate casts it to open
     * the file.
     */
    public static void downloadDocuments(Activity activity, List<DocumentEntry> selectedItems) {
        if (isValidToken()) {
            new DownloadDocumentsTask(activity, selectedItems).execute();
        } else {

            DocumentToken documentToken = new DocumentToken(activity, new TokenCallback() {
                @Override
                public void onTokenReceived(String token) {
                    jwtToken = token;

                    new DownloadDocumentsTask(activity, selectedItems).execute();
                }

                @Override
                public void onTokenError(String error) {
                    Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
                }
            });

            documentToken.execute();
        }
    }

    /**
     * Static, so it keeps no implicit reference to an enclosing activity, only the one passed in.
     */
    private static class DownloadDocumentsTask extends AsyncTask<Void, Uri, Boolean> {
        private Activity activity;

        private List<DocumentEntry> documentEntries;

        public DownloadDocumentsTask(Activity activity, List<DocumentEntry> documentEntries) {
            this.activity = activity;
            this.documentEntries = documentEntries;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = true;
            // Entries are downloaded in list order; a failing entry is logged and turns the result
            // false, but the loop continues with the rest.
            for (var documentEntry : this.documentEntries) {
                try {
                    String externalId = documentEntry.getPath();
                    String documentName = documentEntry.getName();
                    Uri uri = DocumentService.download(activity, externalId, documentName, jwtToken);

                    // A null URI leaves nothing to open and does not count as a failure.
                    if (uri != null) {
                        publishProgress(uri);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }
            }
            return success;
        }

        @Override
        protected void onProgressUpdate(Uri... params) {
            super.onProgressUpdate(params);

            // Only a one-entry request opens a viewer; larger batches are reported by a toast in
            // onPostExecute.
            if (this.documentEntries.size() == 1 && params.length > 0) {
                Uri uri = params[0];
                if (uri != null) {
                    ((DocumentHub) activity).openFile(uri);
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // An empty request shows the no-items message. A single entry gets no toast here; its
            // outcome is the viewer opened in onProgressUpdate.
            if (this.documentEntries.size() == 0) {
                Toast.makeText(activity, R.string.download_no_items, Toast.LENGTH_LONG).show();
            } else {
                if (this.documentEntries.size() > 1) {
                    if (result) {
                        Toast.makeText(activity, R.string.download_successful, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void openFile(Uri fileURI) {
        try {
            String inputFileMimeType = getContentResolver().getType(fileURI);
            // Falls back to a fixed type when the content resolver cannot report one.
            if (inputFileMimeType == null) {
                inputFileMimeType = "image/png";
            }

            Intent target = new Intent(Intent.ACTION_VIEW);
            target.setDataAndType(fileURI, inputFileMimeType);
            // Lets the app chosen in the chooser read the content URI.
            target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent intent = Intent.createChooser(target, getResources().getString(R.string.openWith));
            // On Android 13 and later this activity is left out of the chooser list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                        new ComponentName[]{new ComponentName("omd.android", DocumentHub.class.getName())});
            }
            startActivity(intent);
        } catch (Exception e) {
            // Any failure here, such as no app being able to view the file, ends in the error
            // toast.
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Built by Gson from the groupsJson extra: name is the document type matched in getTitle, path
     * is the location used for listing, and externalId is shown in the header.
     */
    public static class GroupEntry {
        public String name;
        public String path;
        public String externalId;

        public GroupEntry(String name, String path, String externalId) {
            this.name = name;
            this.path = path;
            this.externalId = externalId;
        }
    }
}

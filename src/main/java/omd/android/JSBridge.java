/*
 * Exposes native app functions to the agenda page running in a WebView: each @JavascriptInterface
 * method either returns data as a JSON string or primitive, or starts an activity, dialog or state
 * change on the hosting MainActivity. Task lists come from SQL built here (open and closed queries
 * over a one-day range), are loaded through TaskDataManager, turned into maps, given state icon
 * and status color keys, and serialized by the hand-written JSON helpers at the end. Tapping a
 * task makes it the current task and can group it with adjacent same-day tasks into a collection
 * before TaskDetailActivity opens. Start-of-day and end-of-day flows store dates, mileage and the
 * personal name in ParameterManager and SharedPreferences and create tracking attachments, either
 * at once or through the separate ...AfterMobileUI methods once a MobileUI activity has been
 * launched. Most methods catch every Exception, log it and return a neutral fallback such as "[]",
 * "{}", "", false or 0.
 */
package omd.android;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import omd.android.communication.CommunicationService;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.ParameterManager;
import omd.android.db.PreferenceDefinitionManager;
import omd.android.db.StatusManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.db.tasks.TaskState;
import omd.android.ui.task.TaskDetailActivity;
import omd.android.util.Common;

/**
 * JavaScript bridge for communication between JavaScript and Android native code
 */
public class JSBridge {

    private static final String TAG = "JSBridge";
    /**
     * Held for the bridge's lifetime and used for database access, resources and preferences. The
     * methods that start activities, show dialogs or post to the UI thread act only when it is a
     * MainActivity, and otherwise just log or return.
     */
    private Context context;

    /**
     * Whatever context is passed decides which UI actions work: only a MainActivity lets the
     * navigation, dialog and toast methods act.
     */
    public JSBridge(Context context) {
        this.context = context;
    }

    /**
     * Returns today's tasks as a JSON array. Unlike getTasksForDate, it matches DATE(t.scheduled)
     * directly, so actualDateTime is ignored and closed or cancelled tasks are not filtered out.
     * Each row is mapped, given icon and color keys and serialized; a row that fails conversion is
     * logged and dropped, while any other failure yields "[]".
     */
    @JavascriptInterface
    public String getTasks() {
        try {
            // Display the task list for the current date (Today)
            Date currentDate = new Date();

                // Format current date as yyyy-MM-dd for database comparison
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // The device-local yyyy-MM-dd string is bound as the only parameter; SQLite's DATE()
            // reduces both sides to the day, so a scheduled value with any time of day still
            // matches.
            String currentDateStr = dateFormat.format(currentDate);

            // Load tasks for the specific date using DATE() for proper date comparison
            String sqlQuery = "select " + TaskDataManager.getFieldNames("t") + " from Task t where DATE(t.scheduled) = DATE(?) order by t.scheduled";
            String[] args = new String[1];
            args[0] = currentDateStr;
            // The fourth boolean flag is off here; in this class only getClosedTasks and
            // onListItemClick pass it as true.
            List<Object> rawTasks = TaskDataManager.loadEntries(context, sqlQuery, args, false, false, false, false, false);

            Log.d(TAG, "Raw tasks count: " + rawTasks.size());

            List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();
            // Non-TaskEntry rows still add an element: rawTaskToMap returns an empty map,
            // addIconInfoToTask skips it, and it serializes as {}.
            for (Object rawTask : rawTasks) {
                try {
                    Map<String, Object> taskMap = rawTaskToMap(rawTask);
                    // Add icon info for visible tasks
                    addIconInfoToTask(taskMap, rawTask);
                    tasks.add(taskMap);
                } catch (Exception e) {
                    Log.e(TAG, "Error processing task", e);
                }
            }
            String result = convertTasksToJson(tasks);
            Log.d(TAG, "Returning tasks JSON: " + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Error getting tasks", e);
            return "[]";
        }
    }

    /**
     * Entry point for a tap on an agenda row. The special id "endOfDay" starts the end-of-day
     * screen; any other value is looked up as a task id, made the current task, and then opened
     * either directly, after a collection prompt, or through its existing collection.
     */
    @JavascriptInterface
    public void onListItemClick(final String id) {
        Log.d(TAG, "Opening task detail for ID: " + id);

        try {
            if ("endOfDay".equals(id)) {
                // Handle end of day click
                handleEndOfDay();
            } else {
                // Navigate to task detail screen
                synchronized (this) {
                    // The lookup and the collection bookkeeping run under this bridge's monitor,
                    // so overlapping calls into this bridge perform their setCurrentTask and
                    // setCollection steps one at a time.
                    String sqlQuery = "select " + TaskDataManager.getFieldNames("t") + " from Task t where t.id = ?";
                    String[] args = new String[1];
                    args[0] = id;
                    List<Object> entries = TaskDataManager.loadEntries(context, sqlQuery, args, false, false, false, true, false);

                    // An id with no row, or a first row that is not a TaskEntry, only logs a
                    // warning; nothing is opened.
                    if (entries.size() > 0 && entries.get(0) instanceof TaskEntry) {
                        final TaskEntry entry = (TaskEntry) entries.get(0);

                        // Set current task
                        TaskDataManager.setCurrentTask(context, entry);

                        // Check if task is part of a collection
                        String collectionId = TaskDataManager.getCollectionId(context, entry);
                        // An empty collection id means the task is not grouped yet. Then the
                        // eligible neighbours before and after it on the same day are gathered
                        // with getCollective, and the openServiceObjectSingleTask flag, read for
                        // the task's process flow, decides whether grouping happens without
                        // asking.
                        if (Common.isEmpty(collectionId)) {
                            boolean openAsCollection = FlowPreferenceManager.getBooleanValue(context,
                                    "openServiceObjectSingleTask", false, entry.getProcessFlow());
                            final List<TaskEntry> before = getCollective(context, entry, false);
                            final List<TaskEntry> after = getCollective(context, entry, true);

                            // The prompt appears only for a task whose mobile state is not closed
                            // and that has at least one eligible neighbour. The dialog has to be
                            // built on the UI thread, hence runOnUiThread; with a non-MainActivity
                            // context nothing happens for this tap.
                            if (!TaskEntry.isClosedState(entry.getMobileState()) &&
                                (before.size() > 0 || after.size() > 0)) {
                                // Show collection dialog
                                final TaskEntry freshEntry = entry; // Make effectively final for inner classes
                                if (context instanceof MainActivity) {
                                    ((MainActivity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showCollectionDialog(freshEntry, before, after);
                                        }
                                    });
                                }
                            } else {
                                // If collection was predefined, then set collection
                                if (openAsCollection) {
                                    // Reached when the task is closed or has no eligible
                                    // neighbours. With the flag set, a collection is created from
                                    // the task plus whatever neighbours were found, and the
                                    // details open as usual.
                                    setCollection(entry, before, after);
                                }
                                showTaskDetails(entry);
                            }
                        } else {
                            // Open collection - get lead task
                            TaskEntry leadEntry = TaskDataManager.getLeadTask(context, collectionId, false);
                            // For a task already in a collection, the collection's lead task
                            // replaces the clicked one as current task, but the detail screen is
                            // still opened with the clicked entry's id. A missing lead leaves the
                            // clicked task current.
                            if (leadEntry != null) {
                                TaskDataManager.setCurrentTask(context, leadEntry);
                            }
                            showTaskDetails(entry);
                        }
                    } else {
                        Log.w(TAG, "Task entry not found for ID: " + id);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onListItemClick for task ID: " + id, e);
        }
    }

    /**
     * Opens TaskDetailActivity with the task id under the "taskId" extra. It is called from the
     * bridge call itself and from the dialog's button handlers; any failure, including a
     * non-MainActivity context, is only logged.
     */
    private void showTaskDetails(TaskEntry entry) {
        try {
            if (context instanceof MainActivity) {
                final MainActivity activity = (MainActivity) context;

                // Start TaskDetailActivity with task ID
                Intent intent = new Intent(context, TaskDetailActivity.class);
                intent.putExtra("taskId", entry.getId());
                activity.startActivity(intent);
                Log.d(TAG, "Started TaskDetailActivity for task: " + entry.getId());
            } else {
                Log.w(TAG, "Context is not MainActivity, cannot start activity");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing task details", e);
        }
    }

    /**
     * Asks whether to open the task as a collection, with a link icon as the dialog's view. Yes
     * groups the task with its neighbours and then opens it; No opens it alone. The neighbour
     * lists are the ones computed at tap time and are not reloaded when a button is pressed. If
     * building or showing the dialog throws, the task opens directly.
     */
    private void showCollectionDialog(final TaskEntry freshEntry, final List<TaskEntry> before, final List<TaskEntry> after) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getResources().getString(R.string.collectionQuestion));
            ImageView image = new ImageView(context);
            image.setImageResource(R.drawable.link);
            builder.setView(image);
            builder.setPositiveButton(context.getResources().getString(R.string.collectionYes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    setCollection(freshEntry, before, after);
                    showTaskDetails(freshEntry);
                }
            });
            builder.setNegativeButton(context.getResources().getString(R.string.collectionNo), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    showTaskDetails(freshEntry);
                }
            });
            builder.show();
        } catch (Exception e) {
            Log.e(TAG, "Error showing collection dialog", e);
            // Fallback to showing details directly
            showTaskDetails(freshEntry);
        }
    }

    /**
     * Groups the clicked task with its neighbours under a newly generated random UUID. The list
     * holds the clicked task first, then the earlier neighbours in walk order (nearest first),
     * then the later ones nearest first; the clicked task is also passed on its own to
     * TaskDataManager.setCollection.
     */
    protected void setCollection(TaskEntry entry, List<TaskEntry> before, List<TaskEntry> after) {
        List<TaskEntry> entries = new ArrayList<TaskEntry>();
        entries.add(entry);
        entries.addAll(before);
        entries.addAll(after);
        TaskDataManager.setCollection(context, UUID.randomUUID().toString(), entry, entries);
    }

    /**
     * Collects the run of adjacent tasks on the same day as entry, walking backwards (after=false)
     * or forwards (after=true) from entry's position in the open-task list for its scheduled date.
     * The result never contains entry itself and is empty when entry's own type is excluded, when
     * entry is not in that list (for example because it is closed), or on any error.
     */
    protected List<TaskEntry> getCollective(Context context, TaskEntry entry, boolean after) {
        List<TaskEntry> result = new ArrayList<TaskEntry>();
        try {
            String collectionCriterionExclude = FlowPreferenceManager.getStringValue(context, "collectionCriterionExclude", null,
                    entry.getProcessFlow(), entry.getConfiguration());
            if (Common.isNotEmpty(collectionCriterionExclude)) {
                // The pattern matches the task type only as a whole item of the comma-separated
                // exclude list. Example: with the list "A,BC,D", type "BC" matches through ",BC,",
                // while "B" does not, because it must be preceded by start or comma and followed
                // by comma or end.
                Pattern pattern = Pattern.compile(String.format("(^|,)%s(,|$)", entry.getTaskType()));
                Matcher matcher = pattern.matcher(collectionCriterionExclude);
                if (matcher.find()) {
                    return result;
                }
            }
            // The same open-task query as the agenda is used, so closed, cancelled or deleted
            // tasks never count as neighbours and positions follow scheduled time order.
            String[] args = JSBridge.getArgsForDate(entry.getScheduled());
            List<Object> entries = TaskDataManager.loadEntries(context, JSBridge.getQueryForDate(), args, false, false, false, false, false);
            // current holds entry's index in that list; -1 means entry was not found.
            int current = -1;
            for (int pos = 0; pos < entries.size(); pos++) {
                if (!(entries.get(pos) instanceof TaskEntry)) {
                    continue;
                }
                TaskEntry e = (TaskEntry) entries.get(pos);
                if (e.getId().equals(entry.getId())) {
                    current = pos;
                    break;
                }
            }
            if (current == -1) {
                return result;
            }
            // The step is +1 for later tasks and -1 for earlier ones. Example: list [T1, T2, T3,
            // T4], entry T3, after=false: T2 is checked first, then T1, and the walk stops when
            // the index reaches -1.
            int i = after ? 1 : -1;
            while (true) {
                current += i;
                // The walk stops at either end of the list, at any non-task row, at a task that
                // already has a collection id, or at the first task that
                // TaskDataManager.isSameCollection rejects, so only an unbroken run next to entry
                // can be collected.
                if (current < 0 || current >= entries.size()) {
                    break;
                }
                if (!(entries.get(current) instanceof TaskEntry)) {
                    break;
                }
                TaskEntry e = (TaskEntry) entries.get(current);
                String collectionId = TaskDataManager.getCollectionId(context, e);
                if (Common.isNotEmpty(collectionId)) {
                    break;
                }
                if (!TaskDataManager.isSameCollection(context, entry, e)) {
                    break;
                }
                // A neighbour whose type is in its own flow's exclude list is skipped but does not
                // end the walk, so tasks beyond it can still be added.
                collectionCriterionExclude = FlowPreferenceManager.getStringValue(context, "collectionCriterionExclude", null,
                        e.getProcessFlow(), e.getConfiguration());
                if (Common.isEmpty(collectionCriterionExclude)) {
                    result.add(e);
                } else {
                    Pattern pattern = Pattern.compile(String.format("(^|,)%s(,|$)", e.getTaskType()));
                    Matcher matcher = pattern.matcher(collectionCriterionExclude);
                    if (!matcher.find()) {
                        result.add(e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting collective tasks", e);
        }
        return result;
    }

    /**
     * Prepares and opens the agenda's native context menu for a long-pressed row. A found task
     * becomes the current task and its scheduled time in milliseconds is handed to MainActivity as
     * the menu's position date; an unknown id uses the current time instead.
     */
    @JavascriptInterface
    public void onListItemLongClick(final String id) {
        try {
            if (context instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) context;

                // Set current task and position for custom menu
                String sqlQuery = "select " + TaskDataManager.getFieldNames("t") + " from Task t where t.id = ?";
                String[] args = new String[1];
                args[0] = id;
                List<Object> entries = TaskDataManager.loadEntries(context, sqlQuery, args, false, false, false, false, false);

                if (entries.size() > 0 && entries.get(0) instanceof TaskEntry) {
                    TaskEntry entry = (TaskEntry) entries.get(0);
                    TaskDataManager.setCurrentTask(context, entry);

                    mainActivity.setCustomMenuPositionDate(entry.getScheduled().getTime());
                } else {
                    mainActivity.setCustomMenuPositionDate(System.currentTimeMillis());
                }

                // Trigger context menu through MainActivity's WebView
                if (mainActivity instanceof MainActivity) {
                    // Registration lasts only around openContextMenu and is undone straight after,
                    // so the WebView is not left registered between long-presses. All three calls
                    // run on the UI thread.
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Get the WebView from MainActivity
                                WebView agendaWebView = mainActivity.getAgendaWebView();
                                if (agendaWebView != null) {
                                    mainActivity.registerForContextMenu(agendaWebView);
                                    mainActivity.openContextMenu(agendaWebView);
                                    mainActivity.unregisterForContextMenu(agendaWebView);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Error opening context menu", e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onListItemLongClick", e);
        }
    }

    /**
     * Starts EndOfDayActivity for a result; it is callable from JavaScript directly and is also
     * used by onListItemClick for the "endOfDay" row. Without a MainActivity it only logs a
     * warning.
     */
    @JavascriptInterface
    public void handleEndOfDay() {
        Log.d(TAG, "Handling end of day");
        try {
            if (context instanceof MainActivity) {
                final MainActivity activity = (MainActivity) context;

                // Check if we're in debug mode
                if (FlowPreferenceManager.getBooleanValue(context, "debug", false)) {
                    startEndOfDayActivity(activity);
                } else {
                    startEndOfDayActivity(activity);
                }
            } else {
                Log.w(TAG, "Context is not MainActivity, cannot start EndOfDayActivity");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling end of day", e);
        }
    }

    // Helper method to start EndOfDayActivity
    private void startEndOfDayActivity(MainActivity activity) {
        try {
            Intent endOfDayIntent = new Intent(context, EndOfDayActivity.class);
            // Started with request code 1001 and without a date extra, unlike openEODForDate,
            // which passes a day and uses its own code.
            activity.startActivityForResult(endOfDayIntent, 1001);
            Log.d(TAG, "Started EndOfDayActivity");
        } catch (Exception e) {
            Log.e(TAG, "Error starting EndOfDayActivity", e);
        }
    }

    /**
     * Returns host, config, username and password from the default shared preferences as one JSON
     * object of string values; missing keys give empty strings, except config, which defaults to
     * "0".
     */
    @JavascriptInterface
    public String getConfiguration() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String host = preferences.getString("host", "");
        String config = preferences.getString("config", "0");
        String username = preferences.getString("username", "");
        String password = preferences.getString("password", "");

        // Create JSON manually
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"host\":\"").append(escapeJsonString(host)).append("\",");
        json.append("\"config\":\"").append(escapeJsonString(config)).append("\",");
        json.append("\"username\":\"").append(escapeJsonString(username)).append("\",");
        json.append("\"password\":\"").append(escapeJsonString(password)).append("\"");
        json.append("}");

        return json.toString();
    }

    /**
     * Reads a flow preference and returns it as a string whatever its declared type. The metadata
     * from PreferenceDefinitionManager picks the reader: booleans come back as "true" or "false",
     * xs:Integer or xs:int (any case) as decimal digits, everything else as the stored string.
     * Blank or null keys and any error yield "".
     */
    @JavascriptInterface
    public String getFlowPreference(String key) {
        try {
            if (key == null || key.trim().isEmpty()) {
                return "";
            }

            // Get preference metadata
            PreferenceDefinitionManager.PreferenceMetadata meta =
                PreferenceDefinitionManager.getPreferenceMetadata(key);

            // If metadata not found, return the plain string value
            if (meta == null) {
                // Keys without a definition are read as plain strings with "" as default.
                return FlowPreferenceManager.getStringValue(context, key, "");
            }

            // Handle different data types
            if (meta.isBoolean) {
                // Boolean type
                boolean defaultValue = "true".equalsIgnoreCase(meta.defaultValue);
                // The default is true only when the metadata default is "true" in any letter case;
                // "yes", "1" or null give false.
                boolean value = FlowPreferenceManager.getBooleanValue(context, key, defaultValue);
                return String.valueOf(value);
            } else if ("xs:Integer".equalsIgnoreCase(meta.datatype) || "xs:int".equalsIgnoreCase(meta.datatype)) {
                // Integer type
                int defaultValue = 0;
                try {
                    // A missing or non-numeric default falls back to 0, since parseInt throws
                    // NumberFormatException for null too. Example: default "15" gives 15; default
                    // "abc" gives 0.
                    defaultValue = Integer.parseInt(meta.defaultValue);
                } catch (NumberFormatException e) {
                    // Use 0 as default
                }
                int value = FlowPreferenceManager.getIntValue(context, key, defaultValue);
                return String.valueOf(value);
            } else {
                // String type (including lists)
                String defaultValue = meta.defaultValue != null ? meta.defaultValue : "";
                // A null metadata default becomes "", and a null result is turned into "" as well,
                // so JavaScript never receives null from this method.
                String configurationValue = FlowPreferenceManager.getStringValue(context, key, defaultValue);
                return configurationValue != null ? configurationValue : "";
            }

        } catch (Exception e) {
            Log.e(TAG, "Error getting flow preference: " + key, e);
            return "";
        }
    }

    /**
     * Acceptance is stored per user name: it counts only when the stored privacyStatementOkUser
     * equals the current username preference exactly, so after a user switch it is asked again. No
     * stored value or any error gives false.
     */
    @JavascriptInterface
    public boolean hasAcceptedPrivacyStatement() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String username = preferences.getString("username", "");

            // Check in database using ParameterManager
            String acceptedForUser = ParameterManager.getStringValue(context, "privacyStatementOkUser", null);
            return (acceptedForUser != null && username.equals(acceptedForUser));
        } catch (Exception e) {
            Log.e(TAG, "Error checking privacy statement acceptance", e);
            return false;
        }
    }

    /**
     * Records the current username as the accepting user, overwriting any earlier one; a missing
     * username is stored as the empty string.
     */
    @JavascriptInterface
    public void acceptPrivacyStatement() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String username = preferences.getString("username", "");

            // Save to database
            ParameterManager.setDBValue(context, "privacyStatementOkUser", username);
            Log.d(TAG, "Privacy statement accepted for user: " + username);
        } catch (Exception e) {
            Log.e(TAG, "Error accepting privacy statement", e);
        }
    }

    /**
     * The URL is looked up for the master configuration; the bundled appInfoPrivacyUrl string
     * serves as default, as replacement for a null result and on any error.
     */
    @JavascriptInterface
    public String getPrivacyStatementUrl() {
        try {
            // Use TaskDataManager to get current configuration
            Integer configuration = TaskDataManager.getMasterConfiguration(context);
            String url = FlowPreferenceManager.getStringValue(context, "privacyStatementUrl",
                    context.getResources().getString(R.string.appInfoPrivacyUrl), configuration);
            return url != null ? url : context.getResources().getString(R.string.appInfoPrivacyUrl);
        } catch (Exception e) {
            Log.e(TAG, "Error getting privacy statement URL", e);
            return context.getResources().getString(R.string.appInfoPrivacyUrl);
        }
    }

    @JavascriptInterface
    public void openExternalUrl(String url) {
        try {
            if (Common.isEmpty(url)) {
                Log.w(TAG, "Cannot open empty URL");
                return;
            }

            // Ensure the URL has a protocol
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://" + url;
                Log.d(TAG, "Added https:// protocol to URL: " + url);
            }

            Log.d(TAG, "Opening external URL: " + url);

            // Make the URL final so it can be used inside the lambda
            final String finalUrl = url;

            // Need to run on UI thread for Intent
            if (context instanceof MainActivity) {
                // The intent is resolved and started on the UI thread through the activity; with
                // any other context nothing is opened.
                final MainActivity activity = (MainActivity) context;
                activity.runOnUiThread(() -> {
                    try {
                        Uri uri = Uri.parse(finalUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                        // Check if there's an app that can handle this intent
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            activity.startActivity(intent);
                            Log.d(TAG, "Successfully opened URL in browser");
                        } else {
                            Log.e(TAG, "No app found to handle URL: " + finalUrl);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error opening external URL: " + finalUrl, e);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in openExternalUrl", e);
        }
    }

    /**
     * Returns the agenda layout settings as JSON: the template text (agendaLayoutXslTemplate, or
     * agendaLayoutTemplate when that is empty), whether one exists, the two display flags and the
     * agendaLayout name, "normal" by default.
     */
    @JavascriptInterface
    public String getAgendaLayoutTemplate() {
        try {
            // Get agenda-specific XSL template, falling back to general template
            String template = FlowPreferenceManager.getStringValue(context, "agendaLayoutXslTemplate", null);
            if (Common.isEmpty(template)) {
                template = FlowPreferenceManager.getStringValue(context, "agendaLayoutTemplate", null);
            }

            // Also get the flags for address and geocode display
            boolean showPositionInTrip = FlowPreferenceManager.getBooleanValue(context, "agendaShowPositionInTrip", false);
            boolean showGeocode = FlowPreferenceManager.getBooleanValue(context, "agendaShowGeocode", false);
            String agendaLayout = FlowPreferenceManager.getStringValue(context, "agendaLayout", "normal");

            // Create JSON manually
            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"template\":\"").append(escapeJsonString(template != null ? template : "")).append("\",");
            // hasTemplate is a bare JSON boolean; a null template is written as "" and reported as
            // false.
            json.append("\"hasTemplate\":").append(!Common.isEmpty(template)).append(",");
            json.append("\"showPositionInTrip\":").append(showPositionInTrip).append(",");
            json.append("\"showGeocode\":").append(showGeocode).append(",");
            json.append("\"agendaLayout\":\"").append(escapeJsonString(agendaLayout)).append("\"");
            json.append("}");

            return json.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error getting agenda layout template", e);
            // The error object still carries template and hasTemplate so the page can take the
            // no-template path, plus the exception message under "error" ("" when the message is
            // null).
            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"template\":\"\",");
            json.append("\"hasTemplate\":false,");
            json.append("\"error\":\"").append(escapeJsonString(e.getMessage())).append("\"");
            json.append("}");
            return json.toString();
        }
    }

    /**
     * Returns the task's text as produced by TaskDataManager.serializeEntry, or "" when the id is
     * unknown or anything fails; the result does not tell these two cases apart.
     */
    @JavascriptInterface
    public String serializeTaskEntry(String taskId) {
        try {
            // Get the task entry
            TaskEntry entry = TaskDataManager.getTaskEntry(context, taskId);
            if (entry != null) {
                // Serialize it using the existing method
                return TaskDataManager.serializeEntry(context, entry);
            } else {
                Log.w(TAG, "Task not found with ID: " + taskId);
                return "";
            }
        } catch (Exception e) {
            Log.e(TAG, "Error serializing task entry", e);
            return "";
        }
    }

    /**
     * Returns the open tasks of one day as a JSON array. The day comes as yyyy-MM-dd and is parsed
     * in the default time zone; a malformed or null string throws inside the try and yields "[]".
     * A task counts for the day of its actualDateTime when set, else for its scheduled day.
     */
    @JavascriptInterface
    public String getTasksForDate(String dateString) {
        try {
            Log.d(TAG, "Getting tasks for date: " + dateString);

            // Parse the date string from yyyy-MM-dd format
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = dateFormat.parse(dateString);


            // Get the proper query for this date (excludes closed tasks)
            String query = getQueryForDate();
            // getArgsForDate supplies the attachment type and the half-open day range in the order
            // the query's three placeholders expect.
            String[] args = getArgsForDate(date);

            // Load tasks for the specific date
            List<Object> rawTasks = TaskDataManager.loadEntries(context, query, args, false, false, false, false, false);

            Log.d(TAG, "Found " + rawTasks.size() + " tasks for date " + dateString);

            List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();
            for (Object rawTask : rawTasks) {
                try {
                    Map<String, Object> taskMap = rawTaskToMap(rawTask);
                    // Add icon info for visible tasks
                    addIconInfoToTask(taskMap, rawTask);
                    tasks.add(taskMap);
                } catch (Exception e) {
                    Log.e(TAG, "Error processing task", e);
                }
            }
            String result = convertTasksToJson(tasks);
            Log.d(TAG, "Returning filtered tasks JSON: " + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Error getting tasks for date", e);
            return "[]";
        }
    }

    /**
     * Same pipeline as getTasksForDate but with the closed-task query, so it lists tasks of the
     * given day whose status is closed or which carry a closing attachment. A bad date string or
     * any load failure gives "[]".
     */
    @JavascriptInterface
    public String getClosedTasks(String dateString) {
        try {
            // Parse the date string from yyyy-MM-dd format
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = dateFormat.parse(dateString);


            // Get the proper query for closed tasks
            String query = getClosedQueryForDate();
            String[] args = getClosedArgsForDate(date);

            // Load closed tasks for the specific date
            List<Object> rawTasks = TaskDataManager.loadEntries(context, query, args, false, false, false, true, false);

            List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();

            Log.d(TAG, "CLOSED TASKS: " + rawTasks);
            for (Object rawTask : rawTasks) {
                try {
                    Map<String, Object> taskMap = rawTaskToMap(rawTask);
                    // Add icon info for visible tasks
                    addIconInfoToTask(taskMap, rawTask);
                    tasks.add(taskMap);
                } catch (Exception e) {
                    Log.e(TAG, "Error processing closed task", e);
                }
            }
            Log.d(TAG, "CLOSED TASKS: " + tasks);
            String result = convertTasksToJson(tasks);
            Log.d(TAG, "Returning filtered closed tasks JSON: " + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Error getting closed tasks for date", e);
            return "[]";
        }
    }

    /**
     * Builds the open-task query. taskDate is the date prefix of actualDateTime, or of scheduled
     * when that prefix is empty or NULL, so a task carried out on another day is listed under that
     * day. Rows join Status and are dropped when the status is closed or a TaskAttachment of the
     * bound type marks the task closed, canceled, deleted, or sent backToPlanner after the task's
     * lastUpdate.
     */
    public static String getQueryForDate() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append("(CASE WHEN(substr(t.actualDateTime, 0, 11) == '' OR substr(t.actualDateTime, 0, 11) IS NULL) ");
        sb.append("THEN (substr(t.scheduled, 0, 11)) ");
        sb.append("ELSE (substr(t.actualDateTime, 0, 11)) ");
        sb.append("END) ");
        sb.append("as taskDate, ");
        sb.append(TaskDataManager.getFieldNames("t"));
        sb.append(" ");
        sb.append("FROM Task t, Status s WHERE t.status = s.id AND ");
        // A backToPlanner attachment hides the task only while its createdOn is later than the
        // task's lastUpdate; once the task is updated after it, the task shows again.
        sb.append("NOT (s.closed = 'true' OR " +
                "EXISTS (SELECT 1 FROM TaskAttachment ta WHERE ta.task = t.id AND ta.attachmentType = ? " +
                " and (ta.subType in ('closed', 'canceled', 'deleted')" +
                "or (ta.subType = 'backToPlanner' and ta.createdOn > t.lastUpdate) ))) AND ");
        // Placeholder order is attachment type, range start, range end, matching the array from
        // getArgsForDate. taskDate is yyyy-MM-dd text, which sorts like the dates themselves, so
        // start <= taskDate < next day selects exactly one day.
        sb.append("? <= taskDate and taskDate < ? ");
        sb.append("ORDER BY t.scheduled");
        return sb.toString();
    }

    /**
     * Returns {attachment type, day, next day} for the date queries. The fixed first value "4"
     * fills the attachmentType placeholder. The day is formatted in the default time zone and the
     * next day comes from Calendar.add, which rolls month and year over, so the last day of a
     * month is paired with the first of the next month.
     */
    public static String[] getArgsForDate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = dateFormat.format(date);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, 1);
        String end = dateFormat.format(c.getTime());
        return new String[]{Integer.toString(4), strDate, end};
    }

    /**
     * Closed counterpart of the open query without a date range; its single placeholder is filled
     * by getClosedArgs. taskDate is still selected but not used for filtering.
     */
    public static String getClosedQuery() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append("(CASE WHEN(substr(t.actualDateTime, 0, 11) == '' OR substr(t.actualDateTime, 0, 11) IS NULL) ");
        sb.append("THEN (substr(t.scheduled, 0, 11)) ");
        sb.append("ELSE (substr(t.actualDateTime, 0, 11)) ");
        sb.append("END) ");
        sb.append("as taskDate, ");
        sb.append(TaskDataManager.getFieldNames("t"));
        sb.append(" ");
        sb.append("FROM Task t, Status s WHERE t.status = s.id AND ");
        sb.append("(s.closed = 'true' OR " +
                "EXISTS (SELECT 1 FROM TaskAttachment ta WHERE ta.task = t.id AND ta.attachmentType = ? " +
                " and (ta.subType in ('closed', 'canceled', 'deleted')" +
                "or (ta.subType = 'backToPlanner' and ta.createdOn > t.lastUpdate) ))) ");
        sb.append("ORDER BY t.scheduled");
        return sb.toString();
    }

    public static String[] getClosedArgs() {
        return new String[]{Integer.toString(4)};
    }

    /**
     * Closed-task query limited to one day: the closing condition of getClosedQuery plus the
     * taskDate range of getQueryForDate. Its three placeholders take the values from
     * getClosedArgsForDate in the same order.
     */
    public static String getClosedQueryForDate() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append("(CASE WHEN(substr(t.actualDateTime, 0, 11) == '' OR substr(t.actualDateTime, 0, 11) IS NULL) ");
        sb.append("THEN (substr(t.scheduled, 0, 11)) ");
        sb.append("ELSE (substr(t.actualDateTime, 0, 11)) ");
        sb.append("END) ");
        sb.append("as taskDate, ");
        sb.append(TaskDataManager.getFieldNames("t"));
        sb.append(" ");
        sb.append("FROM Task t, Status s WHERE t.status = s.id AND ");
        sb.append("(s.closed = 'true' OR " +
                "EXISTS (SELECT 1 FROM TaskAttachment ta WHERE ta.task = t.id AND ta.attachmentType = ? " +
                " and (ta.subType in ('closed', 'canceled', 'deleted')" +
                "or (ta.subType = 'backToPlanner' and ta.createdOn > t.lastUpdate) ))) AND ");
        sb.append("? <= taskDate and taskDate < ? ");
        sb.append("ORDER BY t.scheduled");
        return sb.toString();
    }

    /**
     * Produces the same {type, day, next day} triple as getArgsForDate, for the closed query.
     */
    public static String[] getClosedArgsForDate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = dateFormat.format(date);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, 1);
        String end = dateFormat.format(c.getTime());
        return new String[]{Integer.toString(4), strDate, end};
    }

    /**
     * Counts today's open tasks with the same query and arguments that getTasksForDate uses for
     * today's date string, so the count and that list agree; any failure reports 0.
     */
    @JavascriptInterface
    public int getOpenTaskCount() {
        try {
            // Get today's date for the count
            Date today = new Date();
            String[] args = getArgsForDate(today);
            String query = getQueryForDate();

            List<Object> tasks = TaskDataManager.loadEntries(context, query, args, false, false, false, false, false);

            int count = tasks.size();
            Log.d(TAG, "Open task count for today: " + count);
            return count;
        } catch (Exception e) {
            Log.e(TAG, "Error getting open task count", e);
            return 0;
        }
    }

    /**
     * Same count for a yyyy-MM-dd day; a null or malformed string is caught and reported as 0,
     * which looks the same as a day without tasks.
     */
    @JavascriptInterface
    public int getOpenTaskCountForDate(String dateString) {
        try {
            // Parse the date string in yyyy-MM-dd format
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date targetDate = dateFormat.parse(dateString);

            String[] args = getArgsForDate(targetDate);
            String query = getQueryForDate();

            List<Object> tasks = TaskDataManager.loadEntries(context, query, args, false, false, false, false, false);

            int count = tasks.size();
            Log.d(TAG, "Open task count for " + dateString + ": " + count);
            return count;
        } catch (Exception e) {
            Log.e(TAG, "Error getting open task count for date: " + dateString, e);
            return 0;
        }
    }

    // SOD (Start of Day) methods
    @JavascriptInterface
    public boolean isSOD() {
        // Decides whether the start-of-day screen should be offered. With showStartOfTheDay false
        // it never is; otherwise it is when the stored startOfDayDate falls on another calendar
        // day than now, when it was never stored, or when the debug flag is on.
        try {
            // Check if Start of Day should be shown based on flow preferences
            boolean showStartOfDay = FlowPreferenceManager.getBooleanValue(context, "showStartOfTheDay", true);
            if (!showStartOfDay) {
                return false;
            }

            // Get the stored date when start of day was completed
            Date lastStartOfDayDate = ParameterManager.getDateTimeValue(context, "startOfDayDate", null);

            // Format dates as yyyy-MM-dd for comparison
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // A missing date becomes "", which never equals today's yyyy-MM-dd, so a first run
            // always offers start of day. Example: stored yesterday evening and checked this
            // morning, the two strings differ and the result is true.
            String lastStartOfDayStr = (lastStartOfDayDate == null) ? "" : dateFormat.format(lastStartOfDayDate);
            String todayStr = dateFormat.format(new Date());

            boolean debug = FlowPreferenceManager.getBooleanValue(context, "debug", false);

            Log.d(TAG, "SOD check - sodDay: " + lastStartOfDayStr + ", today: " + todayStr + ", debug: " + debug);

            // Return true if:
            // 1. SOD hasn't been done today, OR
            // 2. We're in debug mode (for testing)
            return !todayStr.equals(lastStartOfDayStr) || debug;
        } catch (Exception e) {
            Log.e(TAG, "Error checking SOD status", e);
            return false;
        }
    }

    @JavascriptInterface
    public String getSODConfiguration() {
        // Returns the start-of-day screen settings as JSON. Each text comes from its template
        // transformed with the shared preferences, and falls back to the plain sodText1 or
        // sodText2 value, or a built-in English text, when the transformed template is empty.
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Build JSON with SOD configuration
            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"askForMileage\":").append(FlowPreferenceManager.getBooleanValue(context, "sodAskForMileage", true));
            json.append(",\"text1\":\"");

            // Get text1 (from template or value)
            String text1 = Common.transform(preferences, FlowPreferenceManager.getStringValue(context, "sodText1Template", null));
            if (Common.isEmpty(text1)) {
                text1 = FlowPreferenceManager.getStringValue(context, "sodText1", "Start of Day Text 1");
            }
            json.append(escapeJsonString(text1));
            json.append("\"");

            json.append(",\"text2\":\"");

            // Get text2 (from template or value)
            String text2 = Common.transform(preferences, FlowPreferenceManager.getStringValue(context, "sodText2Template", null));
            if (Common.isEmpty(text2)) {
                text2 = FlowPreferenceManager.getStringValue(context, "sodText2", "Start of Day Text 2");
            }
            json.append(escapeJsonString(text2));
            json.append("\"");

            // Current mileage is always reported as 0 at start of day
            int currentMileage = 0;
            json.append(",\"currentMileage\":").append(currentMileage);

            json.append(",\"personalName\":\"");
            json.append(escapeJsonString(preferences.getString("personalName", "")));
            json.append("\"");

            // Check if we should use a mobile UI for start of day
            String sodMobileUI = FlowPreferenceManager.getStringValue(context, "sodMobileUI", "");
            json.append(",\"sodMobileUI\":\"");
            json.append(escapeJsonString(sodMobileUI));
            json.append("\"");
            // useMobileUI is true exactly when sodMobileUI is a non-empty string; the page gets
            // both the name and the flag.
            json.append(",\"useMobileUI\":").append(!Common.isEmpty(sodMobileUI));

            // Overnight stay option
            boolean sodShowsOvernightOption = FlowPreferenceManager.getBooleanValue(context, "sodShowsOvernightOption", false);
            json.append(",\"sodShowsOvernightOption\":").append(sodShowsOvernightOption);

            json.append("}");

            String config = json.toString();
            Log.d(TAG, "SOD Configuration: " + config);
            return config;
        } catch (Exception e) {
            Log.e(TAG, "Error getting SOD configuration", e);
            return "{}";
        }
    }

    /**
     * Finishes start of day along three paths. With sodMobileUI configured it saves mileage and
     * name, launches SODMobileUIActivity and returns true, leaving the attachment to
     * createSODAttachmentAfterMobileUI. For an overnight stay it only saves the name and starts
     * location updates. Otherwise it stores mileage, name and startOfDayDate, writes the
     * startOfTheDay attachment and starts location updates.
     */
    @JavascriptInterface
    public boolean completeSOD(int mileage, String personalName, boolean isOvernightStay) {
        try {
            Log.d(TAG, "Completing SOD with mileage: " + mileage + ", personalName: " + personalName + ", isOvernightStay: " + isOvernightStay);

            // Check if we have a mobile UI to show
            String sodMobileUI = FlowPreferenceManager.getStringValue(context, "sodMobileUI", "");

            // If we have a mobile UI, handle it before creating attachment
            if (!Common.isEmpty(sodMobileUI)) {
                // Save mileage to the database
                if (FlowPreferenceManager.getBooleanValue(context, "sodAskForMileage", true)) {
                    // Mileage goes to the START_OF_DAY_MILEAGE parameter only when the flow asks
                    // for it; createSODAttachmentAfterMobileUI later reads it back from there.
                    ParameterManager.setDBValue(context, ParameterManager.START_OF_DAY_MILEAGE,
                            Integer.toString(mileage));
                }

                // A null or whitespace-only name leaves the stored personalName untouched;
                // otherwise it is saved trimmed, with commit, so it is written before the MobileUI
                // activity starts.
                if (personalName != null && !personalName.trim().isEmpty()) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putString("personalName", personalName.trim());
                    editor.commit();
                }

                // Show the mobile UI and return - attachment will be created after success
                showSODMobileUI();
                return true; // Return true to indicate the process started
            }

            // No mobile UI - proceed with attachment creation
            // Handle overnight stay - don't create SOD attachment, just update personal name if provided
            if (isOvernightStay) {
                // In this branch neither startOfDayDate, mileage nor an attachment is written.
                Log.d(TAG, "Overnight stay detected - skipping SOD attachment creation");

                // Still save the personal name if provided
                if (personalName != null && !personalName.trim().isEmpty()) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putString("personalName", personalName.trim());
                    editor.commit();
                }

                if (context instanceof MainActivity) {
                    final MainActivity mainActivity = (MainActivity) context;
                    // Start location updates
                    CommunicationService.startLocationUpdates(context);
                }

                return true; // Successfully handled overnight stay
            }

            // Regular SOD flow - create attachment
            boolean askForMileage = FlowPreferenceManager.getBooleanValue(context, "sodAskForMileage", true);

            // Only save mileage if we're asking for it
            if (askForMileage) {
                ParameterManager.setDBValue(context, ParameterManager.START_OF_DAY_MILEAGE, Integer.toString(mileage));
            }

            // Save personal name to SharedPreferences
            if (personalName != null && !personalName.trim().isEmpty()) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("personalName", personalName.trim());
                editor.commit();
            }

            // Update the start of day date
            SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = timestampFormat.format(new Date());
            // This timestamp is what isSOD compares against; once it is saved, isSOD returns false
            // for the rest of today unless debug is on.
            ParameterManager.setDBValue(context, "startOfDayDate", dateStr);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Create SOD attachment for tracking
            String userName = preferences.getString("username", null);
            // Content is the stored personalName, with the argument used only when the preference
            // is absent; after a non-blank argument was saved just above, both are the same.
            String finalPersonalName = preferences.getString("personalName", personalName);

            ContentValues attachmentValues = new ContentValues();
            // The record is typed by attachmentType 1 and subType startOfTheDay; reference carries
            // the login username, and quantity the mileage as a float, only when mileage is asked
            // for.
            attachmentValues.put("attachmentType", 1);
            attachmentValues.put("subType", "startOfTheDay");
            attachmentValues.put("content", finalPersonalName);
            attachmentValues.put("reference", userName);
            if (askForMileage) {
                attachmentValues.put("quantity", Float.valueOf(mileage));
            }

            // Include MobileUI extra attachments if available
            List<TaskAttachmentEntry> mobileUIAttachments = AttachmentDataManager.getMobileUIAttachment(context, "sodMobileUI");

            // Populate app and device info
            PackageManager packageManager = context.getPackageManager();
            // App and device details are set on the first pending sodMobileUI attachment and its
            // extra is copied into the new attachment. Any Throwable here, such as a missing label
            // resource, is only logged, so the attachment is still created, just without extra.
            try {
                ComponentName comp = new ComponentName(context, JSBridge.class);
                PackageInfo packageInfo = packageManager.getPackageInfo(comp.getPackageName(), 0);
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(comp.getPackageName(), 0);

                if (mobileUIAttachments != null && mobileUIAttachments.size() > 0) {
                    mobileUIAttachments.get(0).setLocalExtraValue(context, "appName",
                        context.getResources().getString(applicationInfo.labelRes));
                    mobileUIAttachments.get(0).setLocalExtraValue(context, "version", packageInfo.versionName);
                    mobileUIAttachments.get(0).setLocalExtraValue(context, "build", Integer.toString(packageInfo.versionCode));
                    mobileUIAttachments.get(0).setLocalExtraValue(context, "device", android.os.Build.DEVICE);
                    mobileUIAttachments.get(0).setLocalExtraValue(context, "model", android.os.Build.MODEL);
                    mobileUIAttachments.get(0).setLocalExtraValue(context, "manufacturer", android.os.Build.MANUFACTURER);
                    mobileUIAttachments.get(0).setLocalExtraValue(context, "product", android.os.Build.PRODUCT);
                    mobileUIAttachments.get(0).setLocalExtraValue(context, "androidRelease", android.os.Build.VERSION.RELEASE);
                    mobileUIAttachments.get(0).setLocalExtraValue(context, "androidSDK", Integer.toString(android.os.Build.VERSION.SDK_INT));
                    mobileUIAttachments.get(0).prePersistOrUpdate();
                    attachmentValues.put("extra", mobileUIAttachments.get(0).getLocalExtra());
                }
            } catch (Throwable ex) {
                Log.w(TAG, Common.getStackTrace(ex));
            }

            try {
                // Creation and the removal of all sodMobileUI attachments share one try: if either
                // throws, the method returns false, while mileage, name and startOfDayDate have
                // already been saved above.
                AttachmentDataManager.createAttachment(context, attachmentValues, true);

                // Remove MobileUI attachment after SOD
                AttachmentDataManager.deleteAttachment(context, "subType = ?",
                    new String[] { "sodMobileUI" });
            } catch (Exception e) {
                Log.e(TAG, "Failed to create SOD attachment", e);
                return false;
            }

            // Location updates and the optional trip summary run only with a MainActivity context;
            // the attachment already exists either way.
            if (context instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) context;
                // Start location updates
                CommunicationService.startLocationUpdates(context);

                // Check if we should show trip summary after SOD
                boolean shouldShowTripSummary = FlowPreferenceManager.getBooleanValue(context, "sodShowTripSummary", false);
                if (shouldShowTripSummary) {
                    mainActivity.showTripSummaryAfterSOD();
                }
            }

            Log.d(TAG, "SOD completed successfully with attachment created");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error completing SOD", e);
            return false;
        }
    }

    /**
     * Launches SODMobileUIActivity for a result with its own request code; completeSOD returns
     * true right after, before that activity has finished.
     */
    private void showSODMobileUI() {
        try {
            if (context instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) context;

                Intent intent = new Intent(context, SODMobileUIActivity.class);
                mainActivity.startActivityForResult(intent, SODMobileUIActivity.SOD_MOBILEUI_CODE);

                Log.d(TAG, "Started SODMobileUIActivity");
            } else {
                Log.w(TAG, "Context is not MainActivity, cannot start SODMobileUIActivity");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error starting SODMobileUIActivity", e);
        }
    }

    /**
     * Second half of the MobileUI start-of-day path: builds the same startOfTheDay attachment from
     * values saved earlier (the personalName preference and the START_OF_DAY_MILEAGE parameter, 0
     * if absent) and removes the sodMobileUI attachments. Any failure outside the device-info
     * block returns false.
     */
    @JavascriptInterface
    public boolean createSODAttachmentAfterMobileUI() {
        try {
            Log.d(TAG, "Creating SOD attachment after MobileUI completion");

            // Get the stored values
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String userName = preferences.getString("username", null);
            String finalPersonalName = preferences.getString("personalName", "");

            // Get mileage if we're asking for it
            boolean askForMileage = FlowPreferenceManager.getBooleanValue(context, "sodAskForMileage", true);
            int mileage = 0;
            if (askForMileage) {
                // Reads back the value completeSOD stored before launching the MobileUI activity;
                // when mileage is not asked for, no quantity is written at all.
                mileage = ParameterManager.getIntValue(context, ParameterManager.START_OF_DAY_MILEAGE, 0);
            }

            // Create SOD attachment for tracking
            ContentValues attachmentValues = new ContentValues();
            attachmentValues.put("attachmentType", 1);
            attachmentValues.put("subType", "startOfTheDay");
            attachmentValues.put("content", finalPersonalName);
            attachmentValues.put("reference", userName);
            if (askForMileage) {
                attachmentValues.put("quantity", Float.valueOf(mileage));
            }

            // Include MobileUI extra attachments if available
            List<TaskAttachmentEntry> mobileUIAttachments = AttachmentDataManager.getMobileUIAttachment(context, "sodMobileUI");
            PackageManager packageManager = context.getPackageManager();
            try {
                ComponentName comp = new ComponentName(context, JSBridge.class);
                PackageInfo packageInfo = packageManager.getPackageInfo(comp.getPackageName(), 0);
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(comp.getPackageName(), 0);

                if (mobileUIAttachments != null && mobileUIAttachments.size() > 0) {
                    mobileUIAttachments.get(0).setLocalExtraValue(context, "appName",
                        context.getResources().getString(applicationInfo.labelRes));
                    mobileUIAttachments.get(0).setLocalExtraValue(context, "version", packageInfo.versionName);
                    mobileUIAttachments.get(0).setLocalExtraValue(context, "build", Integer.toString(packageInfo.versionCode));
                    mobileUIAttachments.get(0).setLocalExtraValue(context, "device", android.os.Build.DEVICE);
                    mobileUIAttachments.get(0).setLocalExtraValue(context, "model", android.os.Build.MODEL);
                    mobileUIAttachments.get(0).setLocalExtraValue(context, "manufacturer", android.os.Build.MANUFACTURER);
                    mobileUIAttachments.get(0).setLocalExtraValue(context, "product", android.os.Build.PRODUCT);
                    mobileUIAttachments.get(0).setLocalExtraValue(context, "androidRelease", android.os.Build.VERSION.RELEASE);
                    mobileUIAttachments.get(0).setLocalExtraValue(context, "androidSDK", Integer.toString(android.os.Build.VERSION.SDK_INT));
                    mobileUIAttachments.get(0).prePersistOrUpdate();
                    attachmentValues.put("extra", mobileUIAttachments.get(0).getLocalExtra());
                }
            } catch (Throwable ex) {
                Log.w(TAG, "Could not add device info to SOD attachment: " + Common.getStackTrace(ex));
            }

            AttachmentDataManager.createAttachment(context, attachmentValues, true);

            // Remove MobileUI attachment after SOD
            AttachmentDataManager.deleteAttachment(context, "subType = ?",
                new String[] { "sodMobileUI" });

            Log.d(TAG, "SOD attachment created successfully after MobileUI");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error creating SOD attachment after MobileUI", e);
            return false;
        }
    }

    /**
     * Stores the trimmed name, or "" for null, with a synchronous commit; returns false only if
     * the preferences call throws.
     */
    @JavascriptInterface
    public boolean updatePersonalName(String personalName) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("personalName", personalName != null ? personalName.trim() : "");
            editor.commit();
            Log.d(TAG, "Updated personal name: " + personalName);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error updating personal name", e);
            return false;
        }
    }

    // EOD (End of Day) methods
    @JavascriptInterface
    public boolean isEOD() {
        // Use today's date
        SimpleDateFormat todayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Overload for callers without a date: today's yyyy-MM-dd string in the default locale is
        // passed to isEOD(String), which then always passes its same-day check.
        String todayDateStr = todayFormat.format(new Date());
        return isEOD(todayDateStr);
    }

    /**
     * Offers end of day only for today: any other day returns false. For today it returns true
     * when the stored endOfDayDate is missing or on another day, or when debug is on. Unparsable
     * input returns false.
     */
    @JavascriptInterface
    public boolean isEOD(String dateString) {
        try {
            // Parse the selected date
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date selectedDate = dateFormat.parse(dateString);
            Date today = new Date();

            // Only show EOD button for today
            if (!isSameDay(selectedDate, today)) {
                Log.d(TAG, "EOD not shown - selected date " + dateString + " is not today");
                return false;
            }

            // Check if we've already done EOD today
            Date lastEndOfDayDate = ParameterManager.getDateTimeValue(context, "endOfDayDate", null);

            // Format dates as yyyy-MM-dd for comparison
            SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Same comparison as in isSOD: the stored timestamp reduced to yyyy-MM-dd against
            // today's string; completeEOD writes this value.
            String lastEndOfDayStr = (lastEndOfDayDate == null) ? "" : dbDateFormat.format(lastEndOfDayDate);
            String todayStr = dbDateFormat.format(today);

            boolean debug = FlowPreferenceManager.getBooleanValue(context, "debug", false);

            Log.d(TAG, "EOD check - selectedDate: " + dateString + ", today: " + todayStr + ", eodDay: " + lastEndOfDayStr + ", debug: " + debug);

            // Return true if:
            // 1. EOD hasn't been done today, OR
            // 2. We're in debug mode (for testing)
            return !todayStr.equals(lastEndOfDayStr) || debug;
        } catch (Exception e) {
            Log.e(TAG, "Error checking isEOD for date: " + dateString, e);
            return false;
        }
    }

    /**
     * Returns the end-of-day screen settings as JSON, built like getSODConfiguration but from the
     * eod keys. Here currentMileage is the value stored under START_OF_DAY_MILEAGE, 0 when none,
     * and there is no overnight option.
     */
    @JavascriptInterface
    public String getEODConfiguration() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Build JSON with EOD configuration
            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"askForMileage\":").append(FlowPreferenceManager.getBooleanValue(context, "eodAskForMileage", true));
            json.append(",\"text1\":\"");

            // Get text1 (from template or value)
            String text1 = Common.transform(preferences, FlowPreferenceManager.getStringValue(context, "eodText1Template", null));
            if (Common.isEmpty(text1)) {
                text1 = FlowPreferenceManager.getStringValue(context, "eodText1", "End of Day Text 1");
            }
            json.append(escapeJsonString(text1));
            json.append("\"");

            json.append(",\"text2\":\"");

            // Get text2 (from template or value)
            String text2 = Common.transform(preferences, FlowPreferenceManager.getStringValue(context, "eodText2Template", null));
            if (Common.isEmpty(text2)) {
                text2 = FlowPreferenceManager.getStringValue(context, "eodText2", "End of Day Text 2");
            }
            json.append(escapeJsonString(text2));
            json.append("\"");

            // Get start of day mileage from ParameterManager
            int startOfDayMileage = ParameterManager.getIntValue(context, ParameterManager.START_OF_DAY_MILEAGE, 0);
            json.append(",\"currentMileage\":").append(startOfDayMileage);

            json.append(",\"personalName\":\"");
            json.append(escapeJsonString(preferences.getString("personalName", "")));
            json.append("\"");

            // Check if we should use a mobile UI for end of day
            String eodMobileUI = FlowPreferenceManager.getStringValue(context, "eodMobileUI", "");
            json.append(",\"eodMobileUI\":\"");
            json.append(escapeJsonString(eodMobileUI));
            json.append("\"");
            json.append(",\"useMobileUI\":").append(!Common.isEmpty(eodMobileUI));

            json.append("}");

            String config = json.toString();
            Log.d(TAG, "EOD Configuration: " + config);
            return config;
        } catch (Exception e) {
            Log.e(TAG, "Error getting EOD configuration", e);
            return "{}";
        }
    }

    /**
     * Finishes end of day for the chosen date. The date is stored first, as millis and as a
     * yyyy-MM-dd HH:mm:ss string, before any branch, so isEOD reports the day as done even if a
     * later step fails or the MobileUI path is taken. Then it either launches EODMobileUIActivity
     * or writes the endOfTheDay attachment directly and stops location updates.
     */
    @JavascriptInterface
    public boolean completeEOD(long selectedDateMillis, int mileage, String personalName) {
        try {
            Date selectedDate = new Date(selectedDateMillis);

            // Store the selected date right away
            ParameterManager.setDBValue(context, "END_OF_DAY_DATE_MILLIS", Long.toString(selectedDateMillis));
            Log.d(TAG, "   Stored END_OF_DAY_DATE_MILLIS: " + selectedDateMillis);

            // Also store the date string for easy access
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = dateFormat.format(selectedDate);
            ParameterManager.setDBValue(context, "endOfDayDate", dateStr);
            Log.d(TAG, "   Stored END_OF_DAY_DATE: " + dateStr);

            // Check if we have a mobile UI to show
            String eodMobileUI = FlowPreferenceManager.getStringValue(context, "eodMobileUI", "");

            // If we have a mobile UI, handle it before creating attachment
            if (!Common.isEmpty(eodMobileUI)) {
                // Save mileage and personal name
                if (FlowPreferenceManager.getBooleanValue(context, "eodAskForMileage", true)) {
                    // End-of-day mileage is written to the same START_OF_DAY_MILEAGE parameter,
                    // replacing the start-of-day reading; createEODAttachmentAfterMobileUI reads
                    // it back from there.
                    ParameterManager.setDBValue(context, ParameterManager.START_OF_DAY_MILEAGE,
                            Integer.toString(mileage));
                }

                if (personalName != null && !personalName.trim().isEmpty()) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putString("personalName", personalName.trim());
                    editor.commit();
                }

                // Show the mobile UI and return - attachment will be created after success
                if (context instanceof MainActivity) {
                    // EODMobileUIActivity is launched for a result with its own request code; the
                    // attachment is not created in this call.
                    MainActivity mainActivity = (MainActivity) context;
                    Intent intent = new Intent(context, EODMobileUIActivity.class);
                    mainActivity.startActivityForResult(intent, EODMobileUIActivity.EOD_MOBILEUI_CODE);
                    Log.d(TAG, "Started EODMobileUIActivity for mobile UI");
                }

                return true; // Return true to indicate the process started
            }

            // No mobile UI - proceed with direct attachment creation
            // Save mileage if required
            boolean askForMileage = FlowPreferenceManager.getBooleanValue(context, "eodAskForMileage", true);

            if (askForMileage) {
                ParameterManager.setDBValue(context, ParameterManager.START_OF_DAY_MILEAGE,
                        Integer.toString(mileage));
            }

            // Save personal name to SharedPreferences
            if (personalName != null && !personalName.trim().isEmpty()) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("personalName", personalName.trim());
                editor.commit();
            }

            // Create EOD attachment for tracking
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String userName = preferences.getString("username", null);
            String savedPersonalName = preferences.getString("personalName", null);

            // Check if in debug mode (personalName starts with @debug)
            if (Common.isNotEmpty(savedPersonalName) && savedPersonalName.startsWith("@debug")) {
                // A personal name starting with "@debug" makes the method report success without
                // creating an attachment or stopping location updates; the mileage and end-of-day
                // dates saved above stay stored.
                Log.d(TAG, "Debug mode detected - not storing mileage");
                return true; // Return success but don't do anything
            }

            // Same shape as the start-of-day record but with subType endOfTheDay; content stays
            // null when no personal name was ever saved.
            ContentValues attachmentValues = new ContentValues();
            attachmentValues.put("attachmentType", 1);
            attachmentValues.put("subType", "endOfTheDay");
            attachmentValues.put("content", savedPersonalName);
            attachmentValues.put("reference", userName);
            if (askForMileage) {
                attachmentValues.put("quantity", Float.valueOf(mileage));
            }

            // Include MobileUI extra attachments if available
            if (AttachmentDataManager.hasMobileUIAttachment(context, "eodMobileUI")) {
                // Only the extra of an existing eodMobileUI attachment is copied; no app or device
                // details are added on this path.
                List<TaskAttachmentEntry> mobileUIAttachments = AttachmentDataManager.getMobileUIAttachment(context, "eodMobileUI");
                if (mobileUIAttachments != null && mobileUIAttachments.size() > 0) {
                    attachmentValues.put("extra", mobileUIAttachments.get(0).getLocalExtra());
                }
            }

            try {
                // selectedDate is passed as the fixed date for the new attachment. If creation or
                // the removal of eodMobileUI attachments throws, false is returned and location
                // updates are not stopped.
                AttachmentDataManager.createFixedCreatedOnAttachment(context, attachmentValues, true, 0, false, selectedDate);

                AttachmentDataManager.deleteAttachment(context, "subType = ?",
                    new String[] { "eodMobileUI" });

            } catch (Exception e) {
                Log.e(TAG, "Failed to create EOD attachment", e);
                return false;
            }

            // Location updates stop only once the attachment exists, just as completeSOD starts
            // them only after its attachment is written.
            CommunicationService.stopLocationUpdates(context);

            Log.d(TAG, "EOD completed successfully for date: " + selectedDate);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error completing EOD", e);
            return false;
        }
    }

    @JavascriptInterface
    public boolean createEODAttachmentAfterMobileUI() {
        try {
            Log.d(TAG, "=== createEODAttachmentAfterMobileUI ===");

            long millis = ParameterManager.getLongValue(context, "END_OF_DAY_DATE_MILLIS", System.currentTimeMillis());
            Date eodDate = new Date(millis);

            Log.d(TAG, "   Retrieved END_OF_DAY_DATE_MILLIS: " + millis);
            Log.d(TAG, "   eodDate from ParameterManager: " + eodDate);
            Log.d(TAG, "   Current date for comparison: " + new Date());

            // Get the stored values
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String userName = preferences.getString("username", null);
            String personalName = preferences.getString("personalName", null);

            // Check if in debug mode (personalName starts with @debug)
            if (Common.isNotEmpty(personalName) && personalName.startsWith("@debug")) {
                Log.d(TAG, "Debug mode detected - not storing EOD mileage");
                return true;
            }

            // Mileage is the START_OF_DAY_MILEAGE parameter, which completeEOD overwrote with the
            // end-of-day reading before launching the MobileUI activity.
            boolean askForMileage = FlowPreferenceManager.getBooleanValue(context, "eodAskForMileage", true);
            int mileage = 0;
            if (askForMileage) {
                mileage = ParameterManager.getIntValue(context, ParameterManager.START_OF_DAY_MILEAGE, 0);
            }

            // Create EOD attachment for tracking
            ContentValues attachmentValues = new ContentValues();
            attachmentValues.put("attachmentType", 1);
            attachmentValues.put("subType", "endOfTheDay");
            attachmentValues.put("content", personalName);
            attachmentValues.put("reference", userName);
            if (askForMileage) {
                attachmentValues.put("quantity", Float.valueOf(mileage));
            }

            // Include MobileUI extra attachments if available
            if (AttachmentDataManager.hasMobileUIAttachment(context, "eodMobileUI")) {
                List<TaskAttachmentEntry> mobileUIAttachments = AttachmentDataManager.getMobileUIAttachment(context, "eodMobileUI");
                if (mobileUIAttachments != null && mobileUIAttachments.size() > 0) {
                    attachmentValues.put("extra", mobileUIAttachments.get(0).getLocalExtra());
                }
            }

            Log.d(TAG, "   Creating EOD attachment with date: " + eodDate);
            AttachmentDataManager.createFixedCreatedOnAttachment(context, attachmentValues, true, 0, false, eodDate);

            AttachmentDataManager.deleteAttachment(context, "subType = ?",
                new String[] { "eodMobileUI" });

            Log.d(TAG, "EOD attachment created successfully after MobileUI with date: " + eodDate);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error creating EOD attachment after MobileUI", e);
            return false;
        }
    }

    /**
     * Looks a status color up by code and returns the stored text with "#" prefixed; an unknown
     * code or any exception returns null, which JavaScript receives as null.
     */
    @JavascriptInterface
    public String getStatusColor(String code) {
        try {
            String colorStr = StatusManager.getColorByCode(context, code);
            if (colorStr != null) {
                // Format as hex color with # prefix for JavaScript
                return "#" + colorStr;
            }
        } catch (Exception e) {
            // Return null if not found
        }
        return null;
    }

    /**
     * Converts the status's integer color to #RRGGBB: the mask drops the alpha byte and %06X pads
     * to six upper-case hex digits. Example: 0xFF3366CC gives "#3366CC", and 0xFF0000FF gives
     * "#0000FF" thanks to the padding.
     */
    @JavascriptInterface
    public String getStatusColorById(int statusId) {
        try {
            Integer color = StatusManager.getColor(context, statusId);
            if (color != null) {
                // Format as hex color with # prefix for JavaScript
                // Convert ARGB to RGB hex format
                return String.format("#%06X", color & 0xFFFFFF);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting status color by ID: " + statusId, e);
        }
        return null;
    }

    /**
     * Returns the icon name for the task's current state, "transparent" when it has no state, or
     * null when the task is unknown or loading fails.
     */
    @JavascriptInterface
    public String getTaskStateIcon(String taskId) {
        try {
            TaskEntry taskEntry = TaskDataManager.getTaskEntry(context, taskId);
            if (taskEntry != null) {
                TaskState state = TaskDataManager.getState(context, taskEntry);
                return getStateIconName(state, taskEntry);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting task state icon for task: " + taskId, e);
        }
        return null;
    }

    /**
     * Maps a task state to an icon name for the page. A paused task shows the icon of the state it
     * had before pausing, looked up with getPrePausedState; paused after onSite therefore shows
     * "door". States not listed, and a null state, give "transparent".
     */
    private String getStateIconName(TaskState state, TaskEntry entry) {
        if (state == null) return "transparent";

        switch (state) {
            case onTheWay:
                return "navigation";
            case onSite:
                return "door";
            case signed:
                return "pen_grey";
            case closed:
                return "exit";
            case canceled:
                return "trafficlight_red";
            case paused:
                return getStateIconName(TaskDataManager.getPrePausedState(context, entry), entry);
            default:
                return "transparent";
        }
    }

    /**
     * True only for a loaded task whose state is paused; unknown ids and errors give false.
     */
    @JavascriptInterface
    public boolean isPauseIconVisible(String taskId) {
        try {
            TaskEntry taskEntry = TaskDataManager.getTaskEntry(context, taskId);
            if (taskEntry != null) {
                TaskState state = TaskDataManager.getState(context, taskEntry);
                return state == TaskState.paused;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking pause icon visibility for task: " + taskId, e);
        }
        return false;
    }

    /**
     * The fixed-appointment icon depends only on the task having a fixed time set.
     */
    @JavascriptInterface
    public boolean isFixedAppointmentIconVisible(String taskId) {
        try {
            TaskEntry taskEntry = TaskDataManager.getTaskEntry(context, taskId);
            if (taskEntry != null) {
                return taskEntry.getFixed() != null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking fixed appointment icon visibility for task: " + taskId, e);
        }
        return false;
    }

    /**
     * Combines the state, icon, pause and fixed flags, status id and status color of one task into
     * a single JSON object. A failing color lookup only sets statusColor to null; an unknown task
     * or any other error returns "{}".
     */
    @JavascriptInterface
    public String getTaskStateInfo(String taskId) {
        try {
            TaskEntry taskEntry = TaskDataManager.getTaskEntry(context, taskId);
            if (taskEntry != null) {
                TaskState state = TaskDataManager.getState(context, taskEntry);
                String iconResource = getStateIconName(state, taskEntry);
                boolean pauseVisible = state == TaskState.paused;
                boolean fixedVisible = taskEntry.getFixed() != null;

                // Get status color
                String statusColor = null;
                try {
                    Integer color = StatusManager.getColor(context, taskEntry.getStatus());
                    if (color != null) {
                        statusColor = String.format("#%06X", color & 0xFFFFFF);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not get status color for task: " + taskId, e);
                }

                // Build JSON manually
                StringBuilder json = new StringBuilder();
                json.append("{");
                json.append("\"taskId\":\"").append(escapeJsonString(taskId)).append("\",");
                json.append("\"state\":\"").append(state != null ? escapeJsonString(state.toString()) : "").append("\",");
                json.append("\"stateIcon\":\"").append(escapeJsonString(iconResource != null ? iconResource : "")).append("\",");
                json.append("\"isPauseVisible\":").append(pauseVisible).append(",");
                json.append("\"isFixedVisible\":").append(fixedVisible).append(",");
                // statusId is written unquoted from getStatus, while state, stateIcon and
                // statusColor are quoted strings.
                json.append("\"statusId\":").append(taskEntry.getStatus()).append(",");
                if (statusColor != null) {
                    json.append("\"statusColor\":\"").append(escapeJsonString(statusColor)).append("\"");
                } else {
                    json.append("\"statusColor\":null");
                }
                json.append("}");

                String result = json.toString();
                Log.d(TAG, "Task state info for " + taskId + ": " + result);
                return result;
            } else {
                Log.w(TAG, "Task not found with ID: " + taskId);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting task state info for task: " + taskId, e);
        }
        return "{}";
    }

    /**
     * Describes the collection a task belongs to. A task without a collection id gets isCollection
     * false, collectionId null and an empty list. Otherwise isCollection is true only when more
     * than one task id comes back: a collection holding one id reports false yet still lists that
     * id and its collectionId.
     */
    @JavascriptInterface
    public String getTaskCollectionInfo(String taskId) {
        try {
            TaskEntry taskEntry = TaskDataManager.getTaskEntry(context, taskId);
            if (taskEntry == null) {
                Log.w(TAG, "Task not found with ID: " + taskId);
                return "{}";
            }

            // Check if task is part of a collection
            String collectionId = TaskDataManager.getCollectionId(context, taskEntry);
            if (Common.isEmpty(collectionId)) {
                // Task is not part of a collection
                return "{\"isCollection\":false,\"collectionId\":null,\"collectionTasks\":[]}";
            }

            // Get all tasks in the collection
            Vector<String> collectionTaskIds = TaskDataManager.getCollectionTaskIds(context, collectionId);
            boolean isCollection = collectionTaskIds != null && collectionTaskIds.size() > 1;

            // Build JSON
            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"isCollection\":").append(isCollection).append(",");
            json.append("\"collectionId\":\"").append(escapeJsonString(collectionId)).append("\",");
            json.append("\"collectionTasks\":[");

            if (collectionTaskIds != null) {
                for (int i = 0; i < collectionTaskIds.size(); i++) {
                    if (i > 0) {
                        json.append(",");
                    }
                    json.append("\"").append(escapeJsonString(collectionTaskIds.get(i))).append("\"");
                }
            }

            json.append("]");
            json.append("}");

            String result = json.toString();
            Log.d(TAG, "Collection info for task " + taskId + ": " + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Error getting task collection info", e);
        }
        return "{}";
    }

    @JavascriptInterface
    public String getCurrentTaskInfo() {
        // Returns the task stored through TaskDataManager.setCurrentTask, as onListItemClick and
        // onListItemLongClick do. Null id, externalId or name become "", a null scheduled time
        // becomes 0, and the status is quoted as text.
        try {
            TaskEntry currentTask = TaskDataManager.getCurrentTask(context);
            if (currentTask == null) {
                return "{}";
            }

            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"id\":\"").append(escapeJsonString(currentTask.getId())).append("\",");
            json.append("\"externalId\":\"").append(escapeJsonString(currentTask.getExternalId())).append("\",");
            json.append("\"name\":\"").append(escapeJsonString(currentTask.getName() != null ? currentTask.getName() : "")).append("\",");
            json.append("\"status\":\"").append(escapeJsonString(String.valueOf(currentTask.getStatus()))).append("\",");
            json.append("\"scheduled\":").append(currentTask.getScheduled() != null ? currentTask.getScheduled().getTime() : 0);
            json.append("}");

            return json.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error getting current task info", e);
        }
        return "{}";
    }

    /**
     * Delegates to TaskDataManager.isCollection; unknown tasks and errors give false.
     */
    @JavascriptInterface
    public boolean isTaskInCollection(String taskId) {
        try {
            TaskEntry taskEntry = TaskDataManager.getTaskEntry(context, taskId);
            if (taskEntry != null) {
                return TaskDataManager.isCollection(context, taskEntry);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking if task is in collection", e);
        }
        return false;
    }

    /**
     * Gives the page the same localized question and button labels the native collection dialog
     * uses; if reading the resources throws, fixed English texts are returned instead.
     */
    @JavascriptInterface
    public String getCollectionStrings() {
        try {
            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"question\":\"").append(escapeJsonString(context.getString(R.string.collectionQuestion))).append("\",");
            json.append("\"yes\":\"").append(escapeJsonString(context.getString(R.string.collectionYes))).append("\",");
            json.append("\"no\":\"").append(escapeJsonString(context.getString(R.string.collectionNo))).append("\"");
            json.append("}");
            return json.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error getting collection strings", e);
            return "{\"question\":\"Do you want to open the collection of visits?\",\"yes\":\"Yes, as a collection\",\"no\":\"No, individually\"}";
        }
    }

    // Helper method to check if two dates are on the same day
    private boolean isSameDay(Date date1, Date date2) {
        // Compares year and day of year in the default time zone; YEAR is checked as well because
        // the same DAY_OF_YEAR recurs every year.
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
               cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Returns username, config ("0" by default), territory and personalName from the default
     * preferences as string values; any failure returns "{}".
     */
    @JavascriptInterface
    public String getProfileData() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Build JSON object manually
            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"username\":\"").append(escapeJsonString(preferences.getString("username", ""))).append("\",");
            json.append("\"config\":\"").append(escapeJsonString(preferences.getString("config", "0"))).append("\",");
            json.append("\"territory\":\"").append(escapeJsonString(preferences.getString("territory", ""))).append("\",");
            json.append("\"personalName\":\"").append(escapeJsonString(preferences.getString("personalName", ""))).append("\"");
            json.append("}");

            return json.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error getting profile data", e);
            return "{}";
        }
    }

    /**
     * Launches PreferencesActivity for a result, with request code 53256, from the UI thread.
     */
    @JavascriptInterface
    public void openSettings() {
        try {
            Log.d(TAG, "Opening settings");
            if (context instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) context;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, PreferencesActivity.class);
                        mainActivity.startActivityForResult(intent, 53256);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error opening settings", e);
        }
    }

    /**
     * Starts TimeSheetActivity from the UI thread; without a MainActivity nothing happens.
     */
    @JavascriptInterface
    public void openTimeSheet() {
        try {
            Log.d(TAG, "Opening time sheet");
            if (context instanceof MainActivity) {
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent timeSheetIntent = new Intent(context, TimeSheetActivity.class);
                        context.startActivity(timeSheetIntent);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error opening time sheet", e);
        }
    }

    /**
     * Runs MainActivity.myDocuments on the UI thread.
     */
    @JavascriptInterface
    public void openMyDocuments() {
        try {
            Log.d(TAG, "Opening my documents");
            if (context instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) context;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainActivity.myDocuments();
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error opening my documents", e);
        }
    }

    /**
     * False unless the showDocumentHub flow flag is set; errors also yield false.
     */
    @JavascriptInterface
    public boolean hasDocumentHub() {
        try {
            return FlowPreferenceManager.getBooleanValue(context, "showDocumentHub", false);
        } catch (Exception e) {
            Log.e(TAG, "Error checking hasDocumentHub", e);
            return false;
        }
    }

    /**
     * Starts AppDetails from the UI thread when the context is a MainActivity.
     */
    @JavascriptInterface
    public void showAppDetails() {
        try {
            Log.d(TAG, "Showing app details");
            if (context instanceof MainActivity) {
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, AppDetails.class);
                        context.startActivity(intent);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing app details", e);
        }
    }

    /**
     * Runs MainActivity.refresh on the UI thread; reloadData below calls MainActivity.reload
     * instead.
     */
    @JavascriptInterface
    public void refreshData() {
        try {
            Log.d(TAG, "Refreshing data");
            if (context instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) context;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Call refresh method on MainActivity
                        mainActivity.refresh();
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error refreshing data", e);
        }
    }

    /**
     * Runs MainActivity.reload on the UI thread; without a MainActivity nothing happens.
     */
    @JavascriptInterface
    public void reloadData() {
        try {
            Log.d(TAG, "Reloading all data");
            if (context instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) context;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Call reload method on MainActivity to reload view and data
                        mainActivity.reload();
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reloading data", e);
        }
    }

    /**
     * Keeps MainActivity.currentTabTag in step with the web tab bar by storing the matching tab
     * string resource id. Only "agenda", "picknpack" and "profile" are recognised; any other name
     * leaves the tag as it was. The switch runs inside the posted Runnable, on the UI thread.
     */
    @JavascriptInterface
    public void onTabChanged(String tabName) {
        try {
            Log.d(TAG, "Tab changed to: " + tabName);
            if (context instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) context;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Update MainActivity's currentTabTag based on tab name
                        switch (tabName) {
                            case "agenda":
                                mainActivity.currentTabTag = R.string.tabAgenda;
                                break;
                            case "picknpack":
                                mainActivity.currentTabTag = R.string.tabPicknPack;
                                break;
                            case "profile":
                                mainActivity.currentTabTag = R.string.tabProfile;
                                break;
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling tab change: " + tabName, e);
        }
    }

    /**
     * Only logs the activation; no native state changes.
     */
    @JavascriptInterface
    public void onPicknPackTabActivated() {
        try {
            Log.d(TAG, "Pick n Pack tab activated");
        } catch (Exception e) {
            Log.e(TAG, "Error handling Pick n Pack tab activation", e);
        }
    }

    /**
     * Toasts have to be created on the UI thread, so the short toast is posted there; with a
     * non-MainActivity context no toast appears.
     */
    @JavascriptInterface
    public void showToast(final String message) {
        try {
            // Need to run on UI thread for Toast
            if (context instanceof MainActivity) {
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing toast", e);
        }
    }

    /**
     * Vibrates for the given number of milliseconds when the device has a vibrator; a missing
     * service or missing hardware has no effect.
     */
    @JavascriptInterface
    public void vibrate(int duration) {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(duration);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error vibrating", e);
        }
    }

    /**
     * Returns the default locale as language-COUNTRY, so "de" with "CH" gives "de-CH", or the bare
     * language when no country is set; "en" on error.
     */
    @JavascriptInterface
    public String getDeviceLanguage() {
        try {
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();

            // Return as language-COUNTRY when a country is set
            if (country != null && !country.isEmpty()) {
                return language + "-" + country.toUpperCase();
            }
            return language;
        } catch (Exception e) {
            Log.e(TAG, "Error getting device language", e);
            return "en";
        }
    }

    /**
     * Formats versionName and versionCode, for example "2.1 (Build 57)"; "--" when the package
     * info cannot be read.
     */
    @JavascriptInterface
    public String getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName + " (Build " + packageInfo.versionCode + ")";
        } catch (Exception e) {
            Log.e(TAG, "Error getting app version", e);
            return "--";
        }
    }

    /**
     * Returns the application label from the package manager, or "--" on failure.
     */
    @JavascriptInterface
    public String getAppName() {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            return pm.getApplicationLabel(ai).toString();
        } catch (Exception e) {
            Log.e(TAG, "Error getting app name", e);
            return "--";
        }
    }

    /**
     * Before launching SendSupportInfoActivity it checks that the local database file
     * omd-mobile.db exists; if not, a long toast is shown and nothing is started. The "text" extra
     * carries the waitSend string resource id, not the text itself.
     */
    @JavascriptInterface
    public void sendSupportInfo() {
        try {
            if (context instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) context;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Check if database exists
                            String databaseName = "omd-mobile.db";
                            File databaseFile = context.getDatabasePath(databaseName);
                            if (!databaseFile.exists()) {
                                Toast.makeText(context, "Error accessing database file", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // Start SendSupportInfoActivity
                            Intent intent = new Intent(context, SendSupportInfoActivity.class);
                            intent.putExtra("text", R.string.waitSend);
                            mainActivity.startActivityForResult(intent, SendSupportInfoActivity.SEND_REQUEST_CODE);
                        } catch (Exception e) {
                            Log.e(TAG, "Error launching support info", e);
                            Toast.makeText(context, "Error sending support info", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error sending support info", e);
        }
    }

    /**
     * Reads the showPicknPackIcon flag, false by default or on error, without logging.
     */
    @JavascriptInterface
    public boolean showPicknPack() {
        try {
            return FlowPreferenceManager.getBooleanValue(context, "showPicknPackIcon", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts InventoryListActivity on the UI thread; a launch failure is logged and also shown as
     * a toast.
     */
    @JavascriptInterface
    public void openInventory() {
        try {
            Log.d(TAG, "Opening Inventory");
            if (context instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) context;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(context, InventoryListActivity.class);
                            mainActivity.startActivity(intent);
                        } catch (Exception e) {
                            Log.e(TAG, "Error launching Inventory activity", e);
                            Toast.makeText(context, "Error opening Inventory", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error opening inventory", e);
        }
    }

    /**
     * Delegates to MainActivity.orderPicking on the UI thread, with a toast if it throws.
     */
    @JavascriptInterface
    public void openOrderPicking() {
        try {
            Log.d(TAG, "Opening Order Picking");
            if (context instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) context;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.orderPicking();
                        } catch (Exception e) {
                            Log.e(TAG, "Error launching Order Picking activity", e);
                            Toast.makeText(context, "Error opening Order Picking", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error opening order picking", e);
        }
    }

    /**
     * Passes the day as epoch milliseconds under the "date" extra to LoadingList.
     */
    @JavascriptInterface
    public void openLoadingList(final long dateInMillis) {
        try {
            Log.d(TAG, "Opening Loading List for date: " + dateInMillis);
            if (context instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) context;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(context, LoadingList.class);
                            intent.putExtra("date", dateInMillis);
                            mainActivity.startActivity(intent);
                        } catch (Exception e) {
                            Log.e(TAG, "Error launching Loading List activity", e);
                            Toast.makeText(context, "Error opening Loading List", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error opening loading list", e);
        }
    }

    /**
     * Turns the milliseconds into a one-day range of yyyy-MM-dd strings, from that day to the
     * next, like the range the task queries use, and passes them as "from" and "to" to
     * TripSummaryListActivity.
     */
    @JavascriptInterface
    public void openTripSummary(final long dateInMillis) {
        try {
            Log.d(TAG, "Opening Trip Summary for date: " + dateInMillis);
            if (context instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) context;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Convert date to yyyy-MM-dd format
                            Date date = new Date(dateInMillis);
                            SimpleDateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd");
                            String from = fromFormat.format(date);

                            // Calculate the date range for trip summary (single day)
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            cal.add(Calendar.DATE, 1); // Add one day for "to" date
                            String to = fromFormat.format(cal.getTime());

                            Intent intent = new Intent(context, TripSummaryListActivity.class);
                            intent.putExtra("from", from);
                            intent.putExtra("to", to);
                            mainActivity.startActivity(intent);
                            Log.d(TAG, "Opened Trip Summary for date range: " + from + " to " + to);
                        } catch (Exception e) {
                            Log.e(TAG, "Error launching Trip Summary activity", e);
                            Toast.makeText(context, "Error opening Trip Summary", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error opening trip summary", e);
        }
    }

    /**
     * Delegates to MainActivity.returnToDeparturePoint on the UI thread, with a toast if it
     * throws.
     */
    @JavascriptInterface
    public void openReturnToDeparture() {
        try {
            Log.d(TAG, "Opening Return to Departure Point");
            if (context instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) context;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.returnToDeparturePoint();
                        } catch (Exception e) {
                            Log.e(TAG, "Error launching Return to Departure Point", e);
                            Toast.makeText(context, "Error opening Return to Departure Point", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error opening return to departure", e);
        }
    }

    /**
     * Runs MainActivity.transportDocument on the UI thread; errors are logged and shown as a
     * toast.
     */
    @JavascriptInterface
    public void openTransportDocument() {
        try {
            if (context instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) context;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.transportDocument();
                        } catch (Exception e) {
                            Log.e(TAG, "Error launching Transport Document", e);
                            Toast.makeText(context, "Error opening Transport Document", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error opening return to departure", e);
        }
    }

    /**
     * A template made only of whitespace counts as absent.
     */
    @JavascriptInterface
    public boolean hasTimeSheetTemplate() {
        try {
            String template = FlowPreferenceManager.getStringValue(context, "timeSheetTemplate", null);
            return template != null && !template.trim().isEmpty();
        } catch (Exception e) {
            Log.e(TAG, "Error checking hasTimeSheetTemplate", e);
            return false;
        }
    }

    /**
     * Converts a TaskEntry object to a Map for JSON serialization
     */
    private Map<String, Object> taskEntryToMap(TaskEntry entry) {
        // Only non-null fields are put, so JavaScript sees a missing key rather than null for
        // absent values, while status is always put. Dates become epoch milliseconds, which
        // JavaScript Date accepts directly.
        Map<String, Object> task = new HashMap<String, Object>();

        // Basic fields
        if (entry.getId() != null) task.put("id", entry.getId());
        if (entry.getExternalId() != null) task.put("externalId", entry.getExternalId());
        if (entry.getTaskGroupId() != null) task.put("taskGroupId", entry.getTaskGroupId());
        if (entry.getName() != null) task.put("name", entry.getName());

        // Date fields - convert to milliseconds for JavaScript
        if (entry.getScheduled() != null) task.put("scheduled", entry.getScheduled().getTime());
        if (entry.getActualDateTime() != null) task.put("actualDateTime", entry.getActualDateTime().getTime());
        if (entry.getEarliest() != null) task.put("earliest", entry.getEarliest().getTime());
        if (entry.getLatest() != null) task.put("latest", entry.getLatest().getTime());
        if (entry.getAssignedDateTime() != null) task.put("assignedDateTime", entry.getAssignedDateTime().getTime());
        if (entry.getFixed() != null) task.put("fixed", entry.getFixed().getTime());
        if (entry.getEstimatedDuration() != null) task.put("estimatedDuration", entry.getEstimatedDuration());

        // Status fields
        task.put("status", entry.getStatus());
        if (entry.getTaskType() != null) task.put("taskType", entry.getTaskType());
        if (entry.getProcessFlow() != null) task.put("processFlow", entry.getProcessFlow());

        // Location fields
        if (entry.getStreet() != null) task.put("street", entry.getStreet());
        if (entry.getCity() != null) task.put("city", entry.getCity());
        if (entry.getPostalCode() != null) task.put("postalCode", entry.getPostalCode());
        if (entry.getCountry() != null) task.put("country", entry.getCountry());

        // Additional fields
        if (entry.getDepartment() != null) task.put("department", entry.getDepartment());
        if (entry.getPhone() != null) task.put("phone", entry.getPhone());
        if (entry.getEmail() != null) task.put("email", entry.getEmail());
        if (entry.getSkill() != null) task.put("skill", entry.getSkill());
        if (entry.getGeocode() != null) task.put("geocode", entry.getGeocode());
        if (entry.getPositionInTrip() != null) task.put("positionInTrip", entry.getPositionInTrip());
        if (entry.getContractType() != null) task.put("contractType", entry.getContractType());

        // Mobile state
        if (entry.getMobileState() != null) task.put("mobileState", entry.getMobileState().toString());

        // Convert transient fields to strings
        try {
            // Remarks and extra are loaded through the context; a failure drops just that key
            // instead of the whole task.
            String remarks = entry.getRemarks(context);
            if (remarks != null) task.put("remarks", remarks);
        } catch (Exception e) {
            // Remarks might not be loaded yet
        }

        try {
            String extra = entry.getExtra(context);
            if (extra != null) task.put("extra", extra);
        } catch (Exception e) {
            // Extra might not be loaded yet
        }

        return task;
    }

    /**
     * Converts raw task object to Map - TaskEntry objects are converted, anything else yields an empty map
     */
    private Map<String, Object> rawTaskToMap(Object rawTask) {
        if (rawTask instanceof TaskEntry) {
            return taskEntryToMap((TaskEntry) rawTask);
        }
        return new HashMap<String, Object>();
    }

    /**
     * Adds icon visibility information to a task map for visible tasks
     */
    private void addIconInfoToTask(Map<String, Object> taskMap, Object rawTask) {
        // Adds taskState, stateIcon, isPauseVisible, isFixedVisible and statusColor to a
        // TaskEntry's map, computed as in getTaskStateInfo; other objects are left untouched. If
        // anything outside the color lookup throws, all five keys are set to neutral defaults.
        try {
            if (rawTask instanceof TaskEntry) {
                TaskEntry taskEntry = (TaskEntry) rawTask;

                // Get state icon info
                TaskState state = TaskDataManager.getState(context, taskEntry);
                String iconResource = getStateIconName(state, taskEntry);
                boolean pauseVisible = state == TaskState.paused;
                boolean fixedVisible = taskEntry.getFixed() != null;

                // Add to task map
                taskMap.put("taskState", state != null ? state.toString() : "");
                taskMap.put("stateIcon", iconResource != null ? iconResource : "transparent");
                taskMap.put("isPauseVisible", pauseVisible);
                taskMap.put("isFixedVisible", fixedVisible);

                // Get and add status color
                try {
                    Integer color = StatusManager.getColor(context, taskEntry.getStatus());
                    if (color != null) {
                        String statusColor = String.format("#%06X", color & 0xFFFFFF);
                        taskMap.put("statusColor", statusColor);
                    } else {
                        // statusColor is put even when null so the key is always present;
                        // convertMapToJson writes it as JSON null.
                        taskMap.put("statusColor", null);
                    }
                } catch (Exception e) {
                    taskMap.put("statusColor", null);
                    Log.w(TAG, "Could not get status color for task: " + taskEntry.getId(), e);
                }

                Log.d(TAG, "Added icon info for task " + taskEntry.getId() + ": state=" + state + ", icon=" + iconResource + ", pauseVisible=" + pauseVisible + ", fixedVisible=" + fixedVisible);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error adding icon info to task", e);
            // Set defaults
            taskMap.put("taskState", "");
            taskMap.put("stateIcon", "transparent");
            taskMap.put("isPauseVisible", false);
            taskMap.put("isFixedVisible", false);
            taskMap.put("statusColor", null);
        }
    }

    /**
     * Helper method to escape JSON strings
     */
    private String escapeJsonString(String input) {
        // Null becomes "", which callers rely on to write "" for missing values. Backslashes are
        // doubled first; doing it later would double the backslashes just added for quotes and
        // control characters. Example: a"b\c becomes a\"b\\c.
        if (input == null) return "";
        return input.replace("\\", "\\\\")
                   .replace("\"", "\\\"")
                   .replace("\b", "\\b")
                   .replace("\f", "\\f")
                   .replace("\n", "\\n")
                   .replace("\r", "\\r")
                   .replace("\t", "\\t");
    }

    /**
     * Converts List<Map<String, Object>> to JSON string
     */
    private String convertTasksToJson(List<Map<String, Object>> tasks) {
        // A null or empty list gives "[]"; otherwise the objects are joined with commas and no
        // whitespace.
        if (tasks == null || tasks.isEmpty()) {
            return "[]";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("[");

        for (int i = 0; i < tasks.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(convertMapToJson(tasks.get(i)));
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Converts a single Map<String, Object> to JSON string
     */
    private String convertMapToJson(Map<String, Object> map) {
        // Keys come out in the map's iteration order, which for the HashMap built here is
        // unspecified, so JavaScript has to read fields by name. A null or empty map gives "{}".
        if (map == null || map.isEmpty()) {
            return "{}";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("{");

        boolean first = true;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (!first) sb.append(",");
            first = false;

            String key = entry.getKey();
            Object value = entry.getValue();

            // Escape the key and start building the entry
            sb.append("\"").append(escapeJsonString(key)).append("\":");

            // Handle different value types
            if (value == null) {
                sb.append("null");
            } else if (value instanceof String) {
                sb.append("\"").append(escapeJsonString((String) value)).append("\"");
            } else if (value instanceof Number) {
                // Numbers and booleans are written with toString, so a Long timestamp stays an
                // integer literal; any other type, such as an enum, is quoted as its toString
                // text.
                sb.append(value.toString());
            } else if (value instanceof Boolean) {
                sb.append(value.toString());
            } else {
                // For other types, convert to string and escape
                sb.append("\"").append(escapeJsonString(value.toString())).append("\"");
            }
        }

        sb.append("}");
        return sb.toString();
    }

    /**
     * Leaves the decision to AttachmentDataManager; an error counts as no confirmation needed.
     */
    @JavascriptInterface
    public boolean needsEODConfirmation() {
        try {
            return AttachmentDataManager.needsEODConfirmation(context);
        } catch (Exception e) {
            Log.e(TAG, "Error checking if EOD confirmation is needed", e);
            return false;
        }
    }

    /**
     * Starts EndOfDayActivity for a specific day: the epoch milliseconds go in the "date" extra
     * and request code 0xD004 is used, unlike the undated start from handleEndOfDay.
     */
    @JavascriptInterface
    public void openEODForDate(long dateMillis) {
        try {
            if (context instanceof MainActivity) {
                final MainActivity activity = (MainActivity) context;

                Intent eodIntent = new Intent(context, EndOfDayActivity.class);

                // Pass the date as long directly
                eodIntent.putExtra("date", dateMillis);

                activity.startActivityForResult(eodIntent, 0xD004);
                Log.d(TAG, "Opened EOD activity for date: " + new Date(dateMillis));
            } else {
                Log.w(TAG, "Context is not MainActivity, cannot start EndOfDayActivity");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error opening EOD for date", e);
        }
    }
}

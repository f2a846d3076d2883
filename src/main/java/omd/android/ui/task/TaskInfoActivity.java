/*
 * Shows the details of the current task, or of one service object task when started with a
 * non-empty service object task id, and keeps that view in step with filters, scans and edits.
 * Loading happens in two stages: showTask starts an asynchronous fetch through taskViewBinder, or
 * reuses the last fetch when the same entry was fetched already. fetchDataDone then binds the data
 * on the main thread and sets up the scan controls. The fields entry, fetchedEntry and clauseArray
 * are shared by every callback. Resetting fetchedEntry to null before showTask is how callers
 * force a fresh fetch. Scanner and service object results come back through onActivityResult, and
 * any request code it does not handle goes to the multi-item editor.
 */
package omd.android.ui.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.transform.Transformer;

import omd.android.MaterialUsageActivity;
import omd.android.R;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.ParameterManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.db.tasks.TaskState;
import omd.android.scan.BarcodeActivity;
import omd.android.ui.AsyncEntryBinder;
import omd.android.ui.AsyncEntryBindingClient;
import omd.android.ui.Debouncer;
import omd.android.ui.ViewBinder;
import omd.android.util.Common;

/**
 * Acts as client for the asynchronous binder, as the task view host and as the client of the
 * multi-item editor, so those helpers call back into the methods below.
 */
public class TaskInfoActivity extends Activity implements AsyncEntryBindingClient<TaskEntry>, TaskViewActivity, MultiItemEditorClient {

    private static final String TAG = TaskInfoActivity.class.getName();

    public static final String SERVICE_OBJECT_TASK_ID = "serviceObjectTaskId";
    public static final String SERVICE_OBJECT_ID = "serviceObjectId";

    /**
     * Task shown by this screen, read from TaskDataManager in onCreate; when it is null the
     * activity finishes at once.
     */
    private TaskEntry entry;
    /**
     * Last entry handed to asyncFetchEntry. While it equals the shown entry, showTask skips the
     * fetch and only rebinds.
     */
    private TaskEntry fetchedEntry;
    /**
     * Created lazily in onResume and reused across resumes, so only one watcher instance is ever
     * attached to the scan field.
     */
    private ScanCodeTextWatcher scanCodeTextWatcher;
    private MultiItemEditor multiItemEditor;
    private WebView detailExtra;

    /**
     * true if a service object task is shown
     */
    private boolean serviceObjectLevel;

    /**
     * the id of the currently selected service object
     */
    private String serviceObjectId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is passed twice, as context and as binding client. The field is declared as
        // AsyncEntryBinder but the editor below needs the concrete TaskViewBinder, hence the cast.
        taskViewBinder = new TaskViewBinder(this, this);
        if (getIntent().getExtras() != null) {
            // Service object level is inferred only from the presence of the task id extra;
            // SERVICE_OBJECT_ID may still be null.
            serviceObjectLevel = Common.isNotEmpty(getIntent().getExtras().getString(SERVICE_OBJECT_TASK_ID, null));
            serviceObjectId = getIntent().getExtras().getString(SERVICE_OBJECT_ID, null);
        }
        multiItemEditor = new MultiItemEditor(this, (TaskViewBinder) taskViewBinder, serviceObjectLevel, this);
        // The bundle is null on a first start; restoreState is called here and again in
        // onRestoreInstanceState.
        multiItemEditor.restoreState(savedInstanceState);
        // Clears the done-status value that the filter radio buttons write. Each level has its own
        // key, so opening one level leaves the other's choice untouched.
        if (serviceObjectLevel) {
            ParameterManager.clearDBValue(this, "serviceObjectFilterDoneStatus");
        } else {
            ParameterManager.clearDBValue(this, "doneStatus");
        }
        LayoutInflater inflater = LayoutInflater.from(TaskInfoActivity.this);
        final View view = inflater.inflate(R.layout.task_info, null);
        // hidden until the task entry is bound
        view.setVisibility(View.INVISIBLE);
        setContentView(view);
        entry = TaskDataManager.getCurrentTask(this);
        if (entry != null) {
            if (serviceObjectLevel) {
                setTitle(getResources().getString(R.string.serviceObject));
            } else {
                setTitle(getResources().getString(R.string.taskDetails));
            }
            Button defaultQuantities = (Button) view.findViewById(R.id.defaultQuantities);
            displayExtra(this);
            if (FlowPreferenceManager.getBooleanValue(this, "allowDefaultQuantities", true)) {
                defaultQuantities.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The shared debouncer drops repeated taps while a previous one is still
                        // being handled.
                        if (Debouncer.getSingleDebouncer().start()) {
                            Common.setVisualResponse(v);
                            try {
                                // At service object level the defaults apply only to this entry,
                                // scoped by serviceObjectId; otherwise they apply to the ids of
                                // all tasks.
                                if (serviceObjectLevel) {
                                    List<String> l = new ArrayList<String>();
                                    l.add(entry.getId());
                                    AttachmentDataManager.defaultQuantities(l, TaskInfoActivity.this, null, true, serviceObjectId);
                                } else {
                                    AttachmentDataManager.defaultQuantities(TaskDataManager.getAllTaskIds(TaskInfoActivity.this), TaskInfoActivity.this, null, false, null);
                                }
                                // Clearing the cached fetch makes showTask reload the quantities
                                // that were just changed, instead of rebinding stale data.
                                fetchedEntry = null;
                                View view = findViewById(R.id.taskInfoView);
                                showTask(view, entry, getExtraClause());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                defaultQuantities.setVisibility(View.GONE);
            }
            // hide the button when it's not plausible to change the quantities
            TaskState state = TaskDataManager.getState(this, entry);
            boolean taskOnSite = TaskState.onSite.equals(state);
            boolean taskSigned = TaskState.signed.equals(state);
            boolean requiresChangedQuantities = FlowPreferenceManager.getBooleanValue(this, "requiresChangedQuantities", false, entry.getProcessFlow());
            boolean allowPrematureSignature = FlowPreferenceManager.getBooleanValue(this, "allowPrematureSignature", false, entry.getProcessFlow());
            // The button stays only when changed quantities are required and the task is on site,
            // or signed with premature signature allowed. Example: required true, state signed,
            // premature signature false gives false inside the negation, so the button is hidden.
            if (!(requiresChangedQuantities && (taskOnSite || (taskSigned && allowPrematureSignature)))) {
                view.findViewById(R.id.defaultQuantities).setVisibility(View.GONE);
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // FilterHelper receives the activity as TaskViewActivity, so it can call showTask and
            // setClauseArray.
            FilterHelper.setupFilter(this, view, entry, this, serviceObjectLevel, serviceObjectId);
        } else {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        multiItemEditor.saveState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        multiItemEditor.restoreState(savedInstanceState);
    }

    /**
     * Finds the WebView once and caches it. Each call then renders the entry's extra data through
     * the detailsExtraTemplate XSL transformer and shows the result as HTML.
     */
    private void displayExtra(Context context) {
        if (this.detailExtra == null) {
            this.detailExtra = (WebView) findViewById(R.id.detailExtra);
        }
        Transformer xsl = AttachmentDataManager.getXSL(context, "detailsExtraTemplate", null);
        String extra = Common.getTransformationResult(entry.getExtra(context), xsl);
        ViewBinder.setHTMLContent(this.detailExtra, extra);
    }


    /**
     * Declared here but assigned first in onCreate, before any other method uses it.
     */
    private AsyncEntryBinder<TaskEntry, Boolean> taskViewBinder;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The editor receives the menu first so it can keep it for its own use in edit mode.
        multiItemEditor.setOptionsMenu(menu);

        final String filterTemplate = FlowPreferenceManager.getStringValue(this, "taskDetailFilterTemplate1", null);

        final boolean itemsPlannedScanFilter = FlowPreferenceManager.getBooleanValue(this, "itemsPlannedScanFilter", false);

        final boolean continuousScanCheck = FlowPreferenceManager.getBooleanValue(this, "continuousScanCheck", true);

        getMenuInflater().inflate(R.menu.filtermenu, menu);
        // The three toggle buttons act as one radio group. Each click unchecks the other two and
        // stores its own done status.
        final ToggleButton radio1 = (ToggleButton) menu.findItem(R.id.filterMenu).getActionView().findViewById(R.id.radio1);
        final ToggleButton radio2 = (ToggleButton) menu.findItem(R.id.filterMenu).getActionView().findViewById(R.id.radio2);
        final ToggleButton radio3 = (ToggleButton) menu.findItem(R.id.filterMenu).getActionView().findViewById(R.id.radio3);
        ImageButton buttonFilter = (ImageButton) menu.findItem(R.id.filterMenu).getActionView().findViewById(R.id.filter_button);
        ImageButton buttonItemsPlannedScanFilter = (ImageButton) menu.findItem(R.id.filterMenu).getActionView().findViewById(R.id.itemsPlannedScan);
        ImageButton buttonEdit = (ImageButton) menu.findItem(R.id.filterMenu).getActionView().findViewById(R.id.edit_button);
        ImageButton buttonCancel = (ImageButton) menu.findItem(R.id.filterMenu).getActionView().findViewById(R.id.cancel_button);

        if (filterTemplate == null) {
            buttonFilter.setVisibility(View.GONE);
        }

        radio1.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radio2.setChecked(false);
                radio3.setChecked(false);
                radio1.setChecked(true);
                Common.setVisualResponse(v);
                // Posting defers the rebind until after the current click has been handled on the
                // main thread.
                new Handler(Looper.getMainLooper()).post( new Runnable() {
                    @Override
                    public void run() {
                        if (serviceObjectLevel) {
                            // The literal string "null" is stored here, while the bind call below
                            // passes a real null done status. radio2 and radio3 store "true" and
                            // "false" and pass true and false.
                            ParameterManager.setDBValue(TaskInfoActivity.this, "serviceObjectFilterDoneStatus", "null");
                        } else {
                            ParameterManager.setDBValue(TaskInfoActivity.this, "doneStatus", "null");
                        }
                        View view = findViewById(R.id.taskInfoView);
                        // Rebinds directly without a new fetch, since only the done-status filter
                        // changed.
                        taskViewBinder.asyncBindEntry(view, entry, false, getExtraClause(), null, serviceObjectLevel, true, serviceObjectId);
                    }
                });
            }
        });

        radio2.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radio1.setChecked(false);
                radio3.setChecked(false);
                radio2.setChecked(true);
                Common.setVisualResponse(v);
                new Handler(Looper.getMainLooper()).post( new Runnable() {
                    @Override
                    public void run() {
                        if (serviceObjectLevel) {
                            ParameterManager.setDBValue(TaskInfoActivity.this, "serviceObjectFilterDoneStatus", "true");
                        } else {
                            ParameterManager.setDBValue(TaskInfoActivity.this, "doneStatus", "true");
                        }
                        View view = findViewById(R.id.taskInfoView);
                        taskViewBinder.asyncBindEntry(view, entry, false, getExtraClause(), true, serviceObjectLevel, true, serviceObjectId);
                    }
                });
            }
        });

        radio3.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radio1.setChecked(false);
                radio2.setChecked(false);
                radio3.setChecked(true);
                Common.setVisualResponse(v);
                new Handler(Looper.getMainLooper()).post( new Runnable() {
                    @Override
                    public void run() {
                        if (serviceObjectLevel) {
                            ParameterManager.setDBValue(TaskInfoActivity.this, "serviceObjectFilterDoneStatus", "false");
                        } else {
                            ParameterManager.setDBValue(TaskInfoActivity.this, "doneStatus", "false");
                        }
                        View view = findViewById(R.id.taskInfoView);
                        taskViewBinder.asyncBindEntry(view, entry, false, getExtraClause(), false, serviceObjectLevel, true, serviceObjectId);
                    }
                });
            }
        });

        buttonFilter.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FilterActivity gets the current clause and level so it can work on the same
                // subset that is shown here.
                Intent intent = new Intent(TaskInfoActivity.this, FilterActivity.class);
                intent.putExtra("isSignature", false);
                intent.putExtra("extraClause", getExtraClause());
                intent.putExtra("serviceObjectLevel", serviceObjectLevel);
                startActivity(intent);
            }
        });

        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiItemEditor.edit(getExtraClause());
            }
        });

        // Visibility is decided only when the menu is built. Edit and cancel appear together, and
        // only in edit mode.
        buttonEdit.setVisibility(multiItemEditor.isEditMode() ? View.VISIBLE : View.GONE);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiItemEditor.leaveEditMode();
            }
        });

        buttonCancel.setVisibility(multiItemEditor.isEditMode() ? View.VISIBLE : View.GONE);

        // The planned-items scan is offered only on the task level, never on a service object.
        if (itemsPlannedScanFilter && !serviceObjectLevel) {
            buttonItemsPlannedScanFilter.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(TaskInfoActivity.this, BarcodeActivity.class);
                    // ITEMS_PLANNED_SCAN_CODE opens a single lookup scan. BARCODE_CONTINUOUS_CHECK starts a continuous check loop, used
                    // only if check items remain for the current task.
                    int myRequestCode = BarcodeActivity.ITEMS_PLANNED_SCAN_CODE;

                    // Switches to the continuous check when the current task still has items
                    // planned for that check; otherwise a single lookup scan is started.
                    if (continuousScanCheck) {
                        TaskEntry currentTask = TaskDataManager.getCurrentTask(TaskInfoActivity.this);
                        List<TaskAttachmentEntry> checkItems = AttachmentDataManager.getContinuousScanCheckItemsPlanned(TaskInfoActivity.this, currentTask);

                        if (checkItems.size() > 0) {
                            myRequestCode = BarcodeActivity.BARCODE_CONTINUOUS_CHECK;
                        }
                    }
                    intent.putExtra("requestCode", myRequestCode);
                    // The same code is sent as an extra and as the request code, so
                    // onActivityResult can tell the two scan modes apart.
                    startActivityForResult(intent, myRequestCode);
                }
            });
        } else {
            buttonItemsPlannedScanFilter.setVisibility(View.GONE);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "in ActivityResult() of " + getClass().getName() + ": requestCode=" + requestCode + " resultCode=" + resultCode);

        if (requestCode == BarcodeActivity.ITEMS_PLANNED_SCAN_CODE) {
            if (resultCode == RESULT_OK) {

                // The scanned value is looked up among task attachments, possibly across several
                // tasks.
                String result = intent.getStringExtra("scanValue");

                List<TaskAttachmentEntry> entries = AttachmentDataManager.getAttachmentByScanCode(this, result);

                TaskEntry currentTask = TaskDataManager.getCurrentTask(this);

                final boolean isServiceObject = FlowPreferenceManager.getBooleanValue(this, "openServiceObject", false);
                final boolean isServiceObjectSingleTask = FlowPreferenceManager.getBooleanValue(this, "openServiceObjectSingleTask", false, currentTask.getProcessFlow());
                final boolean serviceObjectBigLocation = FlowPreferenceManager.getBooleanValue(this, "bigLocation", false, currentTask.getProcessFlow());
                boolean isCollection = TaskDataManager.isCollection(this, currentTask);

                // Goes to a service object when either the service object preference holds for a
                // collection task, or the single-task preference holds without big location. It
                // never does this when already at service object level.
                if (((isServiceObject && isCollection) || (isServiceObjectSingleTask && (!serviceObjectBigLocation))) && !serviceObjectLevel) {
                    // Only the first match is used; its task and reference become the extras that
                    // onCreate of ServiceObjectActivity reads.
                    if (entries.size() >= 1) {
                        Intent intent2 = new Intent(this, ServiceObjectActivity.class);
                        TaskAttachmentEntry entry = entries.get(0);
                        intent2.putExtra(SERVICE_OBJECT_TASK_ID, entry.getTask());
                        intent2.putExtra(SERVICE_OBJECT_ID, entry.getReference());
                        startActivityForResult(intent2, ServiceObjectActivity.SERVICE_OBJECT_REQUEST_CODE);
                        return;
                    } else if (entries.size() == 0) {
                        Toast.makeText(getBaseContext(), R.string.itemsPlannedScanZeroResult,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    // Reuses the returned intent, which still carries scanValue, and adds the
                    // attachment id and caller for the next screen.
                    if (entries.size() == 1) {
                        TaskAttachmentEntry entry = entries.get(0);
                        intent.putExtra("taskAttachmentId", entry.getId());
                        intent.putExtra("callerClass", TaskInfoActivity.class.getName());

                        // An attachment with a process flow goes to a transition dialog or to
                        // ChangeQuantities. One without a flow goes to MaterialUsageActivity.
                        if (Common.isNotEmpty(entry.getProcessFlow())){
                            if (AttachmentDataManager.requiresTransition(this, entry.getProcessFlow())) {
                                AttachmentDataManager.showTransitionDialog(this, entry, TaskInfoActivity.class.getName());
                                return;
                            } else {
                                intent.setClass(this, ChangeQuantities.class);
                                startActivity(intent);
                                return;
                            }
                        } else {
                            intent.setClass(this, MaterialUsageActivity.class);
                            startActivity(intent);
                            return;
                        }

                    } else if (entries.size() > 1) {
                        Toast.makeText(getBaseContext(), R.string.itemsPlannedScanMoreThanOne,
                                Toast.LENGTH_LONG).show();
                        intent.setClass(this, TaskAttachmentListActivity.class);

                        TaskAttachmentEntry entry = entries.get(0);

                        // With either service object preference the list is filtered by the raw
                        // scan code; otherwise by the first match's reference, sub type and
                        // process flow.
                        if (isServiceObject || isServiceObjectSingleTask){
                            intent.putExtra("scanCode", result);
                        } else {
                            intent.putExtra("reference", entry.getReference());
                            intent.putExtra("subType", entry.getSubType());
                            intent.putExtra("processFlow", entry.getProcessFlow());
                        }

                        intent.putExtra("callerClass", TaskAttachmentViewBinder.class.getName());

                        startActivity(intent);
                        return;
                    } else if (entries.size() == 0) {
                        Toast.makeText(getBaseContext(), R.string.itemsPlannedScanZeroResult,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
        } else if (requestCode == ServiceObjectActivity.SERVICE_OBJECT_REQUEST_CODE) {
            // result from ServiceObjectActivity, the lead task becomes the current task
            if (resultCode == RESULT_OK) {
                final Bundle extras = intent.getExtras();
                String leadTaskId = extras.getString("leadTaskId", null);
                if (leadTaskId != null) {
                    // Reloads the lead task by id with a parameterised query and makes it the
                    // current task when the first row is a TaskEntry.
                    List<Object> taskList = TaskDataManager.loadEntries(this, "select " + TaskDataManager.getFieldNames("t") + " from Task t where t.id = ?", new String[]{leadTaskId}, false, false, false, false, false);
                    if (taskList.size() > 0 && (taskList.get(0) instanceof TaskEntry)) {
                        TaskDataManager.setCurrentTask(this, (TaskEntry) taskList.get(0));
                        return;
                    }
                }
            } else if (resultCode == 1) {
                // coming from the service object activity, we have to quit as well
                finish();
                return;
            }
        } else if (requestCode == BarcodeActivity.BARCODE_CONTINUOUS_CHECK) {
            // Each successful scan marks the matched item when it belongs to the current task,
            // then restarts the scanner while check items remain. The loop ends when none remain
            // or when the scanner returns a non-OK result.
            if (resultCode == RESULT_OK) {

                String result = intent.getStringExtra("scanValue");

                TaskEntry currentTask = TaskDataManager.getCurrentTask(this);

                List<TaskAttachmentEntry> entries = AttachmentDataManager.getAttachmentByScanCode(this, result);

                if (entries.size() > 0) {

                    TaskAttachmentEntry entry = entries.get(0);

                    // Only the first match is considered. A match from another task is ignored but
                    // does not end the loop.
                    if (currentTask.getId().equals(entry.getTask())) {

                        AttachmentDataManager.setItemsPlannedDefault(this, entry);

                    }

                    List<TaskAttachmentEntry> checkItems = AttachmentDataManager.getContinuousScanCheckItemsPlanned(this, currentTask);

                    if (checkItems.size() > 0) {

                        Intent newIntent = new Intent(this, BarcodeActivity.class);

                        newIntent.putExtra("requestCode", BarcodeActivity.BARCODE_CONTINUOUS_CHECK);

                        startActivityForResult(newIntent, BarcodeActivity.BARCODE_CONTINUOUS_CHECK);
                    }

                } else {
                    // An unknown code vibrates and reopens the scanner, so the loop continues.
                    Common.vibrate(this);

                    Intent newIntent = new Intent(this, BarcodeActivity.class);

                    newIntent.putExtra("requestCode", BarcodeActivity.BARCODE_CONTINUOUS_CHECK);

                    startActivityForResult(newIntent, BarcodeActivity.BARCODE_CONTINUOUS_CHECK);
                }
            }
            // Request BARCODE_CONTINUOUS_CHECK always returns here, so the editor never sees it. Unrecognised codes
            // are passed to the editor.
            return;
        } else {
            multiItemEditor.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * On every resume the task is reshown and the scan watcher reattached. The extra HTML is
     * refreshed after a delay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final View view = findViewById(R.id.taskInfoView);
        if (view != null) {
            Log.d(TAG, "Reshow");
            // If the editor restores a selection, it takes over the display; otherwise the cached
            // fetch is cleared and the task is reloaded.
            if (!multiItemEditor.restoreSelection()) {
                fetchedEntry = null;
                showTask(view, entry, getExtraClause());
            }

            if (FlowPreferenceManager.getBooleanValue(this, "scanCheckForPackage", true)) {
                if (scanCodeTextWatcher == null) {
                    scanCodeTextWatcher = new ScanCodeTextWatcher(this, new ScanCodeListener() {
                        @Override
                        public void scanCodeAdded(String scanCode) {
                            // Both callbacks reshow without clearing fetchedEntry, so they rebind
                            // cached data instead of fetching again.
                            showTask(view, entry, getExtraClause());
                        }

                        @Override
                        public void scanCodeRemoved(String scanCode) {
                            showTask(view, entry, getExtraClause());
                        }
                    });
                }
            }
            // The scan field is found by tag here, while fetchDataDone finds it by id.
            EditText textField = (EditText) view.findViewWithTag("scanField");
            // Removing before adding keeps the watcher from being registered twice after repeated
            // resumes.
            textField.removeTextChangedListener(scanCodeTextWatcher);
            if (scanCodeTextWatcher != null) {
                textField.addTextChangedListener(scanCodeTextWatcher);
            }
        }
        // Runs the extra-HTML render 300 ms later on the main thread, after the rest of the resume
        // work.
        new Handler(Looper.getMainLooper()).postDelayed( new Runnable() {
            @Override
            public void run() {
                displayExtra(TaskInfoActivity.this);
            }
        }, 300);
    }

    private String[] clauseArray;

    /**
     * Returns "*" when no clauses are set or the stored filter selection is past the end. Example:
     * with two clauses and selection 2 the result is "*"; selection 1 returns the second clause.
     */
    public String getExtraClause() {
        if (clauseArray == null || FilterHelper.getFilterSelection(this) >= clauseArray.length) {
            return "*";
        } else {
            return clauseArray[FilterHelper.getFilterSelection(this)];
        }
    }

    @Override
    public void bindTaskEntryDone(View view) {
        // Pairs with the INVISIBLE set in onCreate, making the layout visible once binding has
        // finished.
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void editDone(boolean myChanges) {
        // Reloads only when the editor reports that this screen's own edits changed data.
        if (myChanges) {
            fetchedEntry = null;
            showTask(findViewById(R.id.taskInfoView), entry, getExtraClause());
        }
    }

    @Override
    public void showTask(final View view, final TaskEntry entry, final String extraClause) {
        if (entry == null) {
            return;
        }
        // Locking keeps the compare-and-set of fetchedEntry consistent if showTask runs from more
        // than one thread.
        synchronized (this) {
            if (entry.equals(this.fetchedEntry)) {
                fetchDataDone(view, entry, extraClause);
            } else {
                this.fetchedEntry = entry;
                // The binder was given this activity as its client in onCreate; the fetched data
                // is later bound through fetchDataDone.
                taskViewBinder.asyncFetchEntry(view, entry, false, extraClause, serviceObjectLevel, serviceObjectId);
            }
        }
    }

    @Override
    public String[] getClauseArray() {
        return clauseArray;
    }

    @Override
    public void setClauseArray(String[] clauseArray) {
        this.clauseArray = clauseArray;
    }

    @Override
    public void fetchDataDone(final View view, final TaskEntry entry, final String extraClause) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // The done status is read again from FilterActivity, so a rebind keeps the filter
                // currently stored for this level.
                taskViewBinder.asyncBindEntry(view, entry, false, extraClause, FilterActivity.getDoneStatus(view.getContext(), serviceObjectLevel), serviceObjectLevel, true, serviceObjectId);

                final ImageButton button = (ImageButton) view.findViewById(R.id.scanButton);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(TaskInfoActivity.this, BarcodeActivity.class);
                            // Started with startActivity, so request code BARCODE_REQUEST_CODE never reaches
                            // onActivityResult here. It only travels as an extra.
                            intent.putExtra("requestCode", BarcodeActivity.BARCODE_REQUEST_CODE);
                            startActivity(intent);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                });

                boolean registrationEnabled = false;
                Vector<String> taskList = new Vector<String>();
                taskList.add(entry.getId());

                try {
                    // Scanning is enabled only when the task has planned package info. Any
                    // exception leaves the flag false, so the scan controls are hidden.
                    registrationEnabled = AttachmentDataManager.hasPlannedPackageInfo(taskList, TaskInfoActivity.this, true);
                } catch (Exception e) {
                }

                TaskState checkState = TaskDataManager.getState(TaskInfoActivity.this, entry);

                // Scan controls are shown only for a task on site with package info. Otherwise
                // both the button and the field are hidden.
                if (registrationEnabled && checkState == TaskState.onSite) {


                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TaskInfoActivity.this);

                    // Defaults to camera when the preference is not set.
                    String barcodeScanner = sharedPreferences.getString("barcodeScanner", "camera");

                    // a keyboard scanner uses the scan field, otherwise the scan button is used
                    if ("keyboard".equals(barcodeScanner)) {
                        // A keyboard scanner types into the scan field, so only the button is
                        // hidden. Any other scanner keeps the button and hides the field.
                        button.setVisibility(View.GONE);
                    } else {
                        final EditText textField = (EditText) view.findViewById(R.id.scanField);
                        textField.setVisibility(View.GONE);
                    }

                } else {
                    button.setVisibility(View.GONE);
                    final EditText textField = (EditText) view.findViewById(R.id.scanField);
                    textField.setVisibility(View.GONE);
                }
            }
        };
        new Handler(Looper.getMainLooper()).post(runnable);
    }

}

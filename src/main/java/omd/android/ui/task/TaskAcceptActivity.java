/*
 * Drives the task acceptance screen. It shows the current task's items and lets the worker filter,
 * bulk-edit, scan and default quantities. It then leads to a customer signature, a mobile-worker
 * ("resource") signature with an optional reason and note, a scanned signature, sign-by-mail, or a
 * direct close when no customer signature is required. onCreate wires the buttons, and every
 * onResume runs buildScreen, which calls showTask. showTask starts asyncFetchEntry, fetchDataDone
 * issues asyncBindEntry on the main thread, and bindTaskEntryDone finally reveals the layout.
 * Child activities report back through onActivityResult, which finishes the screen after a
 * successful signature or close, or re-launches scanners. The members share the current task in
 * entry, the last fetched task in fetchedEntry, the filter clauses and a cached reasons widget.
 */
package omd.android.ui.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.xml.transform.Transformer;

import omd.android.MaterialUsageActivity;
import omd.android.R;
import omd.android.SendSupportInfoActivity;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.ParameterManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.db.tasks.TaskState;
import omd.android.db.widgets.NameDescriptionAdapter;
import omd.android.db.widgets.WidgetDataManager;
import omd.android.db.widgets.WidgetEntry;
import omd.android.scan.BarcodeActivity;
import omd.android.ui.AsyncEntryBinder;
import omd.android.ui.AsyncEntryBindingClient;
import omd.android.ui.AsyncProgress;
import omd.android.ui.AsyncProgressCallback;
import omd.android.ui.Debouncer;
import omd.android.ui.Progress;
import omd.android.ui.ViewBinder;
import omd.android.util.Common;

/**
 * Acts as its own binding client, task view and multi-item editor client, so the binder and the
 * MultiItemEditor report back to this activity through bindTaskEntryDone, editDone and the clause
 * accessors.
 */
public class TaskAcceptActivity extends Activity implements AsyncEntryBindingClient<TaskEntry>, TaskViewActivity, MultiItemEditorClient {
    private static final boolean DO_NOT_SEND_BEFORE_CLOSURE = true;
    private static final String TAG = TaskAcceptActivity.class.getName();
    /**
     * Request code for every SignatureActivity launch whose success should end this screen;
     * onActivityResult answers RESULT_OK on it by finishing with RESULT_OK or by chaining a
     * second, resource signature under the same code.
     */
    public static final int FINISH_BUTTON_REQUEST_CODE = 0xD001;
    /**
     * Intent extra whose mere non-emptiness switches the screen to service-object level; the value
     * itself is not used here, only tested with Common.isNotEmpty.
     */
    public static final String SERVICE_OBJECT_TASK_ID = "serviceObjectTaskId";
    /**
     * Intent extra passed on unchanged to filtering, default quantities and binding calls.
     */
    public static final String SERVICE_OBJECT_ID = "serviceObjectId";
    private AsyncEntryBinder<TaskEntry, Boolean> taskViewBinder;
    /**
     * Last entry handed to asyncFetchEntry; showTask compares against it to decide between a full
     * refetch and a cheap rebind, and callers set it to null to force the refetch.
     */
    private Object fetchedEntry;
    private AsyncProgress defaultProgress = null;
    /**
     * Kept so onStop can dismiss the progress dialog of a running finish operation instead of
     * leaving it attached to a stopped activity.
     */
    private AsyncProgress finishProgress = null;
    /**
     * Filter clauses indexed by FilterHelper's current selection; filled through setClauseArray
     * and read only by getExtraClause, which falls back to "*" while this is null.
     */
    private String[] clauseArray;
    /**
     * Current task captured in onCreate and used by the listeners; buildScreen reads its own fresh
     * copy, and the sign-by-mail result reloads this field before changing the task state.
     */
    private TaskEntry entry;
    /**
     * Decides which stored key holds the done-status filter ("serviceObjectFilterDoneStatus"
     * versus "doneStatus") and whether default quantities cover only this task or all of its
     * related task IDs.
     */
    private boolean serviceObjectLevel;
    private String serviceObjectId;

    /**
     * Cache key for the reasons widget: the widget below is reused only while the base
     * configuration still equals this number; both fields are null after a lookup that found
     * nothing.
     */
    private Integer mobileWorkerSignatureReasonsConfiguration;
    private WidgetEntry mobileWorkerSignatureReasonsWidget;
    private WebView detailExtra;
    private MultiItemEditor multiItemEditor;
    /**
     * Created lazily once in buildScreen and then re-attached to the scan field on every rebuild;
     * both of its callbacks re-run showTask.
     */
    private ScanCodeTextWatcher scanCodeTextWatcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the editor because MultiItemEditor receives this binder cast to
        // TaskViewBinder, so the binder must really be a TaskViewBinder.
        taskViewBinder = new TaskViewBinder(this, this);

        if (getIntent().getExtras() != null) {
            // An extra that is missing or empty, for example serviceObjectTaskId = "", leaves
            // serviceObjectLevel false and the screen works at task level.
            serviceObjectLevel = Common.isNotEmpty(getIntent().getExtras().getString(SERVICE_OBJECT_TASK_ID, null));
            serviceObjectId = getIntent().getExtras().getString(SERVICE_OBJECT_ID);
        }

        multiItemEditor = new MultiItemEditor(this, (TaskViewBinder) taskViewBinder, serviceObjectLevel, this);
        // The same bundle is passed here and in onRestoreInstanceState, so restoreState must cope
        // with both a first start and a recreated activity.
        multiItemEditor.restoreState(savedInstanceState);

        // Clears the stored done-status filter for the active level, the same key the three toggle
        // buttons in the options menu write, so the screen opens without the previous done/undone
        // filter.
        if (serviceObjectLevel) {
            ParameterManager.clearDBValue(this, "serviceObjectFilterDoneStatus");
        } else {
            ParameterManager.clearDBValue(this, "doneStatus");
        }

        final LayoutInflater inflater = LayoutInflater.from(this);
        View myView = inflater.inflate(R.layout.task_accept, null);

        // Hidden until bindTaskEntryDone sets it VISIBLE, so a half-bound item list is never
        // shown.
        myView.setVisibility(View.INVISIBLE);

        setContentView(myView);
        entry = TaskDataManager.getCurrentTask(this);

        // Any exception below is only logged as a warning; setup stops at the failing step and the
        // buttons after it stay without listeners.
        try {
            setTitle(getResources().getString(R.string.accept));

            TextView acceptName = (TextView) findViewById(R.id.acceptName);
            final String name = getIntent().getExtras().getString("name");

            // A supplied name pre-fills the resource name field; the later no-customer-present
            // flow also uses the presence of this name to choose between the field's (possibly
            // edited) text and the personalName preference.
            if (Common.isNotEmpty(name)) {
                acceptName.setText(name);
                // Removing the key listener stops typing into the field when the flow forbids
                // editing the resource name, while the text set above stays.
                if (FlowPreferenceManager.getBooleanValue(getApplicationContext(), "signatureAvoidEditResourceName", false))
                    acceptName.setKeyListener(null);
            }

            // Hands the filter setup the layout, task and this activity as client; getExtraClause
            // later reads the resulting selection back through FilterHelper.
            FilterHelper.setupFilter(this, myView, entry, this, serviceObjectLevel, serviceObjectId);

            // Read once and captured as final by the signature listeners, so a change to this
            // preference takes effect only when the activity is created again.
            final boolean allowPrematureSignature = FlowPreferenceManager.getBooleanValue(this, "allowPrematureSignature", false);
            boolean isCustomerSignatureRequired = TaskDataManager.isCustomerSignatureRequired(this, entry);
            boolean allowDefaultQuantities = FlowPreferenceManager.getBooleanValue(this, "allowDefaultQuantities", true);


            // Hides the "customer signature required" notice for tasks that do not need one;
            // updateButtonStates uses the same test to allow the direct finish button.
            if (!isCustomerSignatureRequired) {
                findViewById(R.id.requiresCustomerSignature).setVisibility(View.GONE);
            }

            final Button setDash = (Button) findViewById(R.id.defaultQuantities);
            if (allowDefaultQuantities)
                setDash.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        // Work starts only when the shared debouncer's start() returns true, which
                        // gates repeated taps on this and the finish button.
                        if (Debouncer.getSingleDebouncer().start()) {
                            Common.setVisualResponse(v);
                            AsyncProgressCallback callback = new AsyncProgressCallback() {
                                @Override
                                public int execute(Progress progress) throws Exception {
                                    // START OF DEFAULT_QUANTITIES
                                    boolean defaultedQuantities;
                                    // At service-object level only this task's ID is defaulted and
                                    // no progress is reported; otherwise every ID from
                                    // getAllTaskIds is defaulted with progress updates.
                                    if (serviceObjectLevel) {
                                        List<String> taskIDs = new ArrayList<>();
                                        taskIDs.add(TaskAcceptActivity.this.entry.getId());
                                        defaultedQuantities = AttachmentDataManager.defaultQuantities(taskIDs, TaskAcceptActivity.this, null, serviceObjectLevel, serviceObjectId);
                                    } else {
                                        defaultedQuantities = AttachmentDataManager.defaultQuantities(TaskDataManager.getAllTaskIds(TaskAcceptActivity.this, entry), TaskAcceptActivity.this, progress, serviceObjectLevel, serviceObjectId);
                                    }
                                    // Encodes success as -1 and failure as 0 for onSuccess;
                                    // execute never returns any other value.
                                    if(defaultedQuantities){
                                        return -1;
                                    }
                                    // END OF DEFAULT_QUANTITIES
                                    return 0;
                                }

                                @Override
                                public void onSuccess(int result) {
                                    // Any result other than -1 means defaulting failed, so the
                                    // explanatory dialog is shown on the UI thread; the screen is
                                    // rebuilt in both cases so changed quantities and button
                                    // states appear.
                                    if(result != -1) {
                                        TaskAcceptActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                    showDefaultQuantitiesFailedDialog();
                                            }
                                        });
                                    }
                                    buildScreen();
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    // An exception thrown by execute ends here with a generic
                                    // error toast, and the screen is not rebuilt.
                                    Toast.makeText(TaskAcceptActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                                }
                            };

                            new AsyncProgress(TaskAcceptActivity.this, callback, v).go();
                        }
                    }
                });
            else
                setDash.setVisibility(View.GONE);

            // Hides the default-quantities button unless the task's process flow requires changed
            // quantities, so the button stays visible only when both this and
            // allowDefaultQuantities are true.
            if(!FlowPreferenceManager.getBooleanValue(this, "requiresChangedQuantities",false,entry.getProcessFlow())){
                findViewById(R.id.defaultQuantities).setVisibility(View.GONE);
            }


            // Direct close for tasks that need no customer signature: quantities of all related
            // tasks are defaulted first and the task is moved to closed only when that succeeded.
            findViewById(R.id.acceptFinish).setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    if (Debouncer.getSingleDebouncer().start()) {
                        Common.setVisualResponse(v);
                        AsyncProgressCallback callback = new AsyncProgressCallback() {
                            @Override
                            public int execute(Progress progress) throws Exception {
                                // START OF DEFAULT_QUANTITIES
                                if(AttachmentDataManager.defaultQuantities(TaskDataManager.getAllTaskIds(TaskAcceptActivity.this, entry),TaskAcceptActivity.this,null, serviceObjectLevel, serviceObjectId)==false){
                                    TaskAcceptActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                        showDefaultQuantitiesFailedDialog();
                    }
                });
                                    return 0;
                                }
                                // END OF DEFAULT_QUANTITIES
                                if(TaskDataManager.changeState(TaskAcceptActivity.this,entry, TaskState.closed, null,null,null)){
                                    return -1;
                                } else {
                                    return 0;
                                }
                            }

                            @Override
                            public void onSuccess(int result) {
                                if(result==-1){
                                    // RESULT_FIRST_USER sets a direct close apart from the
                                    // RESULT_OK returned after a signature, so the caller can tell
                                    // the two endings apart.
                                    setResult(RESULT_FIRST_USER);
                                    finish();
                                } else {
                                    buildScreen();
                                }
                            }

                            @Override
                            public void onFailure(Exception e) {
                                Toast.makeText(TaskAcceptActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                            }
                        };
                        // Stored so onStop can dismiss this progress dialog if the activity stops
                        // while the close is running.
                        finishProgress = new AsyncProgress(TaskAcceptActivity.this, callback, v).go();
                    }
                }
            });

            final Button acceptCustomerSignature = (Button) findViewById(R.id.acceptCustomerSignature);
            acceptCustomerSignature.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // With bigLocation the open-item check is skipped entirely; otherwise open
                    // items block signing unless allowPrematureSignature is set, and the blocked
                    // tap only vibrates.
                    boolean isBigLocation = FlowPreferenceManager.getBooleanValue(TaskAcceptActivity.this, "bigLocation", false, entry.getProcessFlow());
                    boolean itemsOpen = false;
                    if (!isBigLocation) {
                        itemsOpen = AttachmentDataManager.hasOpenItems(TaskAcceptActivity.this);
                    }
                    if (!allowPrematureSignature && itemsOpen) {
                        Common.vibrate(TaskAcceptActivity.this);
                        return;
                    }

                    //Should a dialog be shown to choose a contact as customer signature provider?
                    String signatureProvider =
                            Common.isNotEmpty(entry.getDepartment()) ? entry.getDepartment() : "";
                    // The department field holds contact names separated by ";" or ","; both
                    // become "," and the new-contact tag is appended as the last choice. Example:
                    // "A;B" becomes the items A, B and the tag.
                    if (Common.isNotEmpty(signatureProvider)) {
                        final String newTag = getResources().getString(R.string.newContactTag);
                        signatureProvider = signatureProvider.replace(";", ",");
                        signatureProvider += "," + newTag;
                        final String[] items = signatureProvider.split(",");
                        AlertDialog.Builder dialog = new AlertDialog.Builder(TaskAcceptActivity.this);
                        dialog.setTitle(getResources().getString(R.string.selectContact));
                        dialog.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                String newName = "";
                                newName = items[item];
                                // Picking the new-contact tag sends no "name" extra, so
                                // SignatureActivity starts without a preset signer.
                                if (newTag.equals(newName)) {
                                    newName = null;
                                }
                                Intent myIntent = new Intent(TaskAcceptActivity.this, SignatureActivity.class);
                                myIntent.putExtra("task.name", entry.getName());
                                if (newName != null) {
                                    myIntent.putExtra("name", newName);
                                }
                                myIntent.putExtra("signatureSubType", "signature");
                                startActivityForResult(myIntent, FINISH_BUTTON_REQUEST_CODE);
                            }
                        });
                        AlertDialog alertDialog = dialog.create();
                        alertDialog.show();
                    } else {
                        //Intent starten mit diesen Parametern
                        Intent myIntent = new Intent(TaskAcceptActivity.this, SignatureActivity.class);
                        myIntent.putExtra("task.name", entry.getName());
                        myIntent.putExtra("name", acceptName.getText().toString());
                        myIntent.putExtra("signatureSubType", "signature");
                        startActivityForResult(myIntent, FINISH_BUTTON_REQUEST_CODE);
                    }
                }
            });

            final Button scanSignature = (Button) findViewById(R.id.scanSignature);

            // The XPath runs against the task's extra attributes; only a non-empty result makes
            // the scan-signature button visible, though its listener is attached either way.
            String barcodeExtraAttributeQuery =
                    FlowPreferenceManager.getStringValue(this, "signatureBarcodeReferenceQuery", "string(//Data/@signatureRefBarcode[1])");
            String signatureRefBarcode = TaskDataManager.getExtraAttribute(this, entry, barcodeExtraAttributeQuery);

            if (Common.isEmpty(signatureRefBarcode))
                scanSignature.setVisibility(View.GONE);

            scanSignature.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        boolean isBigLocation = FlowPreferenceManager.getBooleanValue(TaskAcceptActivity.this, "bigLocation", false, entry.getProcessFlow());
                        boolean itemsOpen = false;
                        if (!isBigLocation) {
                            itemsOpen = AttachmentDataManager.hasOpenItems(TaskAcceptActivity.this);
                        }
                        if (!allowPrematureSignature && itemsOpen) {
                            Common.vibrate(TaskAcceptActivity.this);
                            return;
                        }

                        Intent myIntent = new Intent(TaskAcceptActivity.this, ScanSignatureActivity.class);
                        // The scan result comes back under BARCODE_SIGNATURE_CODE, and RESULT_OK
                        // there finishes this screen without setting a result.
                        startActivityForResult(myIntent, BarcodeActivity.BARCODE_SIGNATURE_CODE);

                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                }
            });

            final Button acceptNoCustomerPresent = (Button) findViewById(R.id.acceptNoCustomerPresent);
            // Uses the reasons widget's prompt when the workflow defines one, otherwise the
            // default "no customer present" text.
            acceptNoCustomerPresent.setText(getMobileWorkerSignatureReasonsTitle());

            setNoCustomerPresentListener(entry, acceptName, name, acceptNoCustomerPresent);

            final Button signByMail = (Button) findViewById(R.id.signByMail);
            boolean showSignByMail = FlowPreferenceManager.getBooleanValue(this, "showSignByMail", false);
            // Only ever makes the button visible; when the preference is off the button keeps its
            // layout visibility.
            if (showSignByMail) signByMail.setVisibility(View.VISIBLE);
            signByMail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // With collectCustomerResourceSignature a resource signature is taken first;
                    // its result (SIGNATURE_REQUEST_CODE) then opens the mail picker in
                    // onActivityResult, whatever its result code.
                    if (FlowPreferenceManager.getBooleanValue(TaskAcceptActivity.this, "collectCustomerResourceSignature", false)) {
                        Intent myIntent = new Intent(TaskAcceptActivity.this, SignatureActivity.class);
                        myIntent.putExtra("signatureSubType", "resourceSignature");
                        myIntent.putExtra("signatureSubType", "resourceSignature");
                        myIntent.putExtra("form", false);
                        startActivityForResult(myIntent, MailPickerActivity.SIGNATURE_REQUEST_CODE);
                    } else {
                        // Without the extra signature step the mail picker opens directly; its
                        // RESULT_OK creates the sign-by-mail attachment, marks the task signed and
                        // finishes.
                        Intent myIntent = new Intent(TaskAcceptActivity.this, MailPickerActivity.class);
                        myIntent.putExtra("title", getResources().getString(R.string.customersEmail));
                        myIntent.putExtra("addCustomerRecipient", true);
                        startActivityForResult(myIntent, MailPickerActivity.CUSTOMER_EMAIL_REQUEST_CODE);
                    }
                }
            });

            ImageButton scanButton = (ImageButton) findViewById(R.id.scanButton);
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Started without expecting a result; the barcode screen receives its
                        // request code only as an extra.
                        Intent myIntent = new Intent(TaskAcceptActivity.this, BarcodeActivity.class);
                        myIntent.putExtra("requestCode", BarcodeActivity.BARCODE_REQUEST_CODE);
                        startActivity(myIntent);

                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                }
            });


            // Planned package info for this single task ID decides whether the scan section
            // appears; an exception from the query counts as having none.
            final Vector<String> jobIds = new Vector<>();
            jobIds.add(entry.getId());
            boolean hasPlannedPackageInfo = false;
            try {
                hasPlannedPackageInfo = AttachmentDataManager.hasPlannedPackageInfo(jobIds, this, true);
            } catch (Exception ex) {
            }

            // The section also requires an editable task. With a keyboard-style scanner the camera
            // button is hidden and the text field stays; with any other setting (default "camera")
            // the field is hidden instead.
            if (hasPlannedPackageInfo && TaskDataManager.isEditable(this)) {
                String barcodeScanner = PreferenceManager.getDefaultSharedPreferences(this).getString("barcodeScanner", "camera");
                if ("keyboard".equals(barcodeScanner)) {
                    scanButton.setVisibility(View.GONE);
                } else {
                    EditText scanField = (EditText) myView.findViewById(R.id.scanField);
                    scanField.setVisibility(View.GONE);
                }
            } else {
                LinearLayout scanSection = (LinearLayout) myView.findViewById(R.id.scanSection);
                scanSection.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Logs the full stack trace; the activity stays open with whatever part of the screen
            // was set up before the failure.
            Log.w(TAG, Common.getStackTrace(e));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Lets the editor persist its state so restoreState can bring it back after the activity
        // is recreated.
        multiItemEditor.saveState(savedInstanceState);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        multiItemEditor.restoreState(savedInstanceState);
    }

    /**
     * Explains failed quantity defaulting; OK only closes the dialog, while the support button
     * logs a warning and opens the support-info sender.
     */
    private void showDefaultQuantitiesFailedDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.default_quantities_failed_title)
                .setMessage(R.string.default_quantities_failed_text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing to do.
                    }
                })
                .setNegativeButton(R.string.support_info_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Common.log(TaskAcceptActivity.this,
                                Level.WARNING,
                                TAG,
                                "Sending Support-Info after setting default quantities failed.");
                        Intent sendSupportInfoIntent = new Intent(TaskAcceptActivity.this, SendSupportInfoActivity.class);
                        // The extra carries the string resource id as an int, not the resolved
                        // text.
                        sendSupportInfoIntent.putExtra("text", R.string.waitSend);
                        startActivityForResult(sendSupportInfoIntent, SendSupportInfoActivity.SEND_REQUEST_CODE);
                    }
                })
                .show();
    }

    /**
     * Builds the filter action view. Three toggle buttons act as a radio group for done status
     * (all, done, not done), and the edit and cancel buttons follow the editor mode as it is when
     * the menu is built. The filter button appears only when a detail filter template is
     * configured, and the planned-items scan only outside service-object level.
     */
    public boolean onCreateOptionsMenu(final Menu menu) {
        multiItemEditor.setOptionsMenu(menu);
        String detailFilterTemplate = FlowPreferenceManager.getStringValue(this, "taskDetailFilterTemplate1", null);

        final boolean itemsPlannedScanFilter = FlowPreferenceManager.getBooleanValue(this, "itemsPlannedScanFilter", false);
        final boolean continuousScanCheck = FlowPreferenceManager.getBooleanValue(this, "continuousScanCheck", true);

        getMenuInflater().inflate(R.menu.filtermenu, menu);
        final ToggleButton radio1 = (ToggleButton) menu.findItem(R.id.filterMenu).getActionView().findViewById(R.id.radio1);
        final ToggleButton radio2 = (ToggleButton) menu.findItem(R.id.filterMenu).getActionView().findViewById(R.id.radio2);
        final ToggleButton radio3 = (ToggleButton) menu.findItem(R.id.filterMenu).getActionView().findViewById(R.id.radio3);
        final ImageButton filterButton = (ImageButton) menu.findItem(R.id.filterMenu).getActionView().findViewById(R.id.filter_button);
        ImageButton itemsPlannedScanButton = (ImageButton) menu.findItem(R.id.filterMenu).getActionView().findViewById(R.id.itemsPlannedScan);
        final ImageButton editButton = (ImageButton) menu.findItem(R.id.filterMenu).getActionView().findViewById(R.id.edit_button);
        final ImageButton cancelButton = (ImageButton) menu.findItem(R.id.filterMenu).getActionView().findViewById(R.id.cancel_button);

        if (detailFilterTemplate == null) {
            filterButton.setVisibility(View.GONE);
        }
        radio1.setOnClickListener(new View.OnClickListener() {
                                      public void onClick(View v) {
                                          radio2.setChecked(false);
                                          radio3.setChecked(false);
                                          radio1.setChecked(true);
                                          Common.setVisualResponse(v);
                                          // The database write and rebind are posted as a later
                                          // main-thread message, so they run after this click
                                          // handler returns.
                                          new Handler(Looper.getMainLooper()).post(new Runnable() {
                                              @Override
                                              public void run() {
                                                  if (serviceObjectLevel) {
                                                      // Stores the text "null" for "all", while
                                                      // asyncBindEntry receives a real null as its
                                                      // done-status argument; the other toggles pass true
                                                      // and false the same way.
                                                      ParameterManager.setDBValue(TaskAcceptActivity.this, "serviceObjectFilterDoneStatus", "null");
                                                  } else {
                                                      ParameterManager.setDBValue(TaskAcceptActivity.this, "doneStatus", "null");
                                                  }
                                                  View myView = findViewById(R.id.taskAcceptScrollView);
                                                  // Binds again with the current clause instead of
                                                  // calling showTask, so the item list is filtered
                                                  // without a new fetch.
                                                  taskViewBinder.asyncBindEntry(myView, entry, true, getExtraClause(), null, serviceObjectLevel, false, serviceObjectId);
                                              }
                                          });
                                      }
                                  }
        );
        radio2.setOnClickListener(new View.OnClickListener() {
                                      public void onClick(View v) {
                                          radio1.setChecked(false);
                                          radio3.setChecked(false);
                                          radio2.setChecked(true);
                                          Common.setVisualResponse(v);
                                          new Handler(Looper.getMainLooper()).post(new Runnable() {
                                              @Override
                                              public void run() {

                                                  if (serviceObjectLevel) {
                                                      ParameterManager.setDBValue(TaskAcceptActivity.this, "serviceObjectFilterDoneStatus", "true");
                                                  } else {
                                                      ParameterManager.setDBValue(TaskAcceptActivity.this, "doneStatus", "true");
                                                  }
                                                  View myView = findViewById(R.id.taskAcceptScrollView);
                                                  taskViewBinder.asyncBindEntry(myView, entry, true, getExtraClause(), true, serviceObjectLevel, false, serviceObjectId);
                                              }
                                          });
                                      }
                                  }
        );
        radio3.setOnClickListener(new View.OnClickListener() {
                                      public void onClick(View v) {
                                          radio1.setChecked(false);
                                          radio2.setChecked(false);
                                          radio3.setChecked(true);
                                          Common.setVisualResponse(v);
                                          new Handler(Looper.getMainLooper()).post(new Runnable() {
                                              @Override
                                              public void run() {
                                                  if (serviceObjectLevel) {
                                                      ParameterManager.setDBValue(TaskAcceptActivity.this, "serviceObjectFilterDoneStatus", "false");
                                                  } else {
                                                      ParameterManager.setDBValue(TaskAcceptActivity.this, "doneStatus", "false");
                                                  }
                                                  View myView = findViewById(R.id.taskAcceptScrollView);
                                                  taskViewBinder.asyncBindEntry(myView, entry, true, getExtraClause(), false, serviceObjectLevel, false, serviceObjectId);
                                              }
                                          });
                                      }
                                  }
        );
        filterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sends the current clause and level to the filter screen; the result is picked up
                // on return through onResume and buildScreen.
                Intent myIntent = new Intent(TaskAcceptActivity.this, FilterActivity.class);
                myIntent.putExtra("isSignature", false);
                myIntent.putExtra("extraClause", getExtraClause());
                myIntent.putExtra("serviceObjectLevel", serviceObjectLevel);
                myIntent.putExtra("serviceObjectId", serviceObjectId);
                startActivity(myIntent);
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The bulk edit applies to the items that match the currently selected clause.
                multiItemEditor.edit(getExtraClause());
            }
        });
        // Visibility is fixed when the menu is built, so these buttons show the editor mode at
        // that moment.
        editButton.setVisibility(multiItemEditor.isEditMode() ? View.VISIBLE : View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiItemEditor.leaveEditMode();
            }
        });
        cancelButton.setVisibility(multiItemEditor.isEditMode() ? View.VISIBLE : View.GONE);

        if (itemsPlannedScanFilter && !serviceObjectLevel) {
            itemsPlannedScanButton.setOnClickListener(new View.OnClickListener() {
                                                          public void onClick(View v) {
                                                              Intent myIntent = new Intent(TaskAcceptActivity.this, BarcodeActivity.class);
                                                              int requestCode = BarcodeActivity.ITEMS_PLANNED_SCAN_CODE;

                                                              // With continuous checking enabled and at least one
                                                              // planned item still unchecked for the current task,
                                                              // the scan starts the repeating check loop instead
                                                              // of a single lookup.
                                                              if (continuousScanCheck) {
                                                                  TaskEntry currTask = TaskDataManager.getCurrentTask(TaskAcceptActivity.this);
                                                                  if (AttachmentDataManager.getContinuousScanCheckItemsPlanned(TaskAcceptActivity.this, currTask).size() > 0) {
                                                                      requestCode = BarcodeActivity.BARCODE_CONTINUOUS_CHECK;
                                                                  }
                                                              }

                                                              myIntent.putExtra("requestCode", requestCode);
                                                              startActivityForResult(myIntent, requestCode);
                                                          }
                                                      }
            );
        } else {
            itemsPlannedScanButton.setVisibility(View.GONE);
        }

        return true;
    }

    // set OnClickListener for NoCustomerPresent
    public void setNoCustomerPresentListener(TaskEntry entry, TextView acceptName, String name, Button acceptNoCustomerPresent) {
        // Reads the same preference as onCreate, because this listener setup can also be used with
        // other arguments from outside.
        final boolean allowPrematureSignature = FlowPreferenceManager.getBooleanValue(this, "allowPrematureSignature", false);

        // The collection-level preference removes the button entirely instead of attaching a
        // listener.
        boolean hideNoCustomerPresentButton = TaskDataManager.getBooleanPreferenceForCollection(this, entry, "avoidNoCustomerPresentButton", false, false);
        if (hideNoCustomerPresentButton) {
            acceptNoCustomerPresent.setVisibility(View.GONE);
        } else {
            acceptNoCustomerPresent.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    boolean itemsOpen = false;
                    // A failure in the open-item check is only logged; itemsOpen stays false and
                    // signing may proceed.
                    try {

                        boolean isBigLocation = FlowPreferenceManager.getBooleanValue(TaskAcceptActivity.this, "bigLocation", false, entry.getProcessFlow());
                        if (!isBigLocation) {
                            itemsOpen = AttachmentDataManager.hasOpenItems(TaskAcceptActivity.this);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                    if (!allowPrematureSignature && itemsOpen) {
                        Common.vibrate(TaskAcceptActivity.this);
                        return;
                    }

                    boolean isCustomerSignatureRequired = TaskDataManager.isCustomerSignatureRequired(TaskAcceptActivity.this, entry);
                    boolean onlyResourceSignatureRequired = TaskDataManager.getBooleanPreferenceForCollection(TaskAcceptActivity.this, entry, "avoidNoteWhenSignedByMobileWorker", false, false);

                    // A defined reasons widget makes the reason dialog necessary even when only a
                    // resource signature is wanted.
                    boolean resourceReasonRequired = (getMobileWorkerSignatureReasonsWidget() != null);

                    //If onlyResourceSignatureRequired the WidgetEntry for selecting a resourceSignatureReason will
                    //appear optionally (only if it is defined in the Workflow.
                    if (isCustomerSignatureRequired && (!onlyResourceSignatureRequired || resourceReasonRequired)) {
                        //Show Popup-window to enter a Message
                        AlertDialog.Builder alert = new AlertDialog.Builder(TaskAcceptActivity.this);
                        alert.setTitle(getMobileWorkerSignatureReasonsTitle());

                        LayoutInflater inflater = LayoutInflater.from(TaskAcceptActivity.this);
                        View myView = inflater.inflate(R.layout.note_popup, null);
                        final Spinner reasonsSpinner = (Spinner) myView.findViewById(R.id.reasons);
                        // Hides the spinner when the widget has no options; the OK handler then
                        // treats the reason as null.
                        populateOrHideReasonsSpinner(reasonsSpinner);
                        final EditText noteEditText = (EditText) myView.findViewById(R.id.note);
                        // When only a resource signature is required the note field is hidden, so
                        // an empty spinner leaves nothing to enter and OK just vibrates.
                        if (onlyResourceSignatureRequired) {
                            noteEditText.setVisibility(View.GONE);
                        }
                        alert.setView(myView);
                        alert.setPositiveButton(getResources().getString(R.string.okButton), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The reason is read only from a visible spinner, by asking the
                                // adapter for the value at the selected position.
                                String resourceSignatureReason = reasonsSpinner.getVisibility() == View.VISIBLE
                                        ? ((NameDescriptionAdapter) reasonsSpinner.getAdapter()).getValue(reasonsSpinner.getSelectedItemPosition())
                                        : null;
                                String comment = noteEditText.getText() != null
                                        ? noteEditText.getText().toString()
                                        : null;
                                // At least a note or a reason is needed; with neither, the phone
                                // vibrates and no signature screen opens.
                                if (Common.isNotEmpty(comment) || Common.isNotEmpty(resourceSignatureReason)) {
                                    try {
                                         if (Common.isNotEmpty(comment)){
                                             // A non-empty note is stored as an attachment of type
                                             // 1, subtype "note", on the current task before the
                                             // signature screen starts.
                                             String taskId = TaskDataManager.getCurrentTaskId(TaskAcceptActivity.this);
                                             ContentValues cv = new ContentValues();
                                             cv.put("attachmentType", Integer.valueOf(1));
                                             cv.put("subType", "note");
                                             cv.put("task", taskId);
                                             cv.put("content", comment);
                                             AttachmentDataManager.createAttachment(TaskAcceptActivity.this, cv, true);
                                         }

                                        Intent myIntent = new Intent(TaskAcceptActivity.this, SignatureActivity.class);
                                        myIntent.putExtra("task.name", getMobileWorkerSignatureReasonsTitle());
                                        myIntent.putExtra("resourceSignatureReason", resourceSignatureReason);
                                        // A name supplied in the intent means the resource name
                                        // field's current text is used; otherwise the personalName
                                        // preference is sent, or "" when it is unset.
                                        if (Common.isNotEmpty(name)) {
                                            myIntent.putExtra("resourceName", acceptName.getText().toString());
                                        } else {
                                            String personalName = PreferenceManager.getDefaultSharedPreferences(TaskAcceptActivity.this).getString("personalName", "");
                                            myIntent.putExtra("resourceName", personalName);
                                        }
                                        myIntent.putExtra("signatureSubType", "resourceSignature");
                                        startActivityForResult(myIntent, FINISH_BUTTON_REQUEST_CODE);
                                    } catch (Exception ex) {
                                        // A database failure while saving the note stops the flow
                                        // with an alert, so no signature is taken without its
                                        // note.
                                        Common.alert(TaskAcceptActivity.this, R.string.dbFailure, ex);
                                    }
                                } else {
                                    Common.vibrate(TaskAcceptActivity.this);
                                }
                            }
                        });
                        alert.setNegativeButton(getResources().getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        alert.show();
                    } else {
                        //Intent starten mit diesen Parametern
                        Intent myIntent = new Intent(TaskAcceptActivity.this, SignatureActivity.class);
                        myIntent.putExtra("task.name", getMobileWorkerSignatureReasonsTitle());
                        if (Common.isNotEmpty(name)) {
                            myIntent.putExtra("resourceName", acceptName.getText().toString());
                        } else {
                            String personalName = PreferenceManager.getDefaultSharedPreferences(TaskAcceptActivity.this).getString("personalName", "");
                            myIntent.putExtra("resourceName", personalName);
                        }
                        myIntent.putExtra("signatureSubType", "resourceSignature");
                        startActivityForResult(myIntent, FINISH_BUTTON_REQUEST_CODE);
                    }
                }

                // Loads the widget's options with the text translated for the current language,
                // falling back to the option description when no translation row exists.
                private void populateOrHideReasonsSpinner(Spinner reasonsSpinner) {
                    WidgetEntry widget = getMobileWorkerSignatureReasonsWidget();
                    String widgetId =
                                    widget == null
                                    ? ""
                                    : widget.getId();
                    String[] params = {Common.getLanguage(), widgetId};
                    NameDescriptionAdapter options = new NameDescriptionAdapter(
                            TaskAcceptActivity.this,
                            "select wo.id, wo.value as code, " +
                                    "ifnull(tra.text, wo.description) as description " +
                                    "from WidgetOption wo " +
                                    "left outer join WidgetOptionTranslation tra " +
                                    "on tra.widgetOption = wo.id and tra.locale = ? " +
                                    "where wo.widget = ?",
                            params);
                    if (options.isEmpty()) {
                       reasonsSpinner.setVisibility(View.GONE);
                    } else {
                        reasonsSpinner.setAdapter(options);
                    }
                }
            });
        }
    }

    /**
     * Return the WidgetEntry for selecting the reasons for a resource signatures.
     * Return null if no such widget is defined.
     *
     * @return the WidgetEntry for selecting resourceSignatureReasons
     */
    private WidgetEntry getMobileWorkerSignatureReasonsWidget() {
        // Without a base configuration there is no widget to look up, and the cache stays as it
        // is.
        Integer configuration = TaskDataManager.getBaseConfiguration(this);
        if (configuration == null) {
            return null;
        }
        // Cache hit only when the configuration is unchanged and a widget was found before; a
        // lookup that found nothing is repeated on every call.
        if (configuration.equals(mobileWorkerSignatureReasonsConfiguration)
            && mobileWorkerSignatureReasonsWidget != null) {
            return mobileWorkerSignatureReasonsWidget;
        }

        TaskEntry activeTaskEntry = TaskDataManager.getCurrentTask(this);
        if (activeTaskEntry == null)
            return null;
        String processFlow = activeTaskEntry.getProcessFlow();
        // A null process flow is treated as "".
        processFlow = processFlow == null ? "" : processFlow;
        List<TaskEntry> otherTaskEntries = TaskDataManager.getOtherTaskEntries(this, activeTaskEntry);
        // The active task's flow is kept only when every other task shares it; any difference
        // falls back to "". Example: active "A" with others "A" and "B" gives "".
        if (otherTaskEntries != null) {
            for (TaskEntry otherTaskEntry : otherTaskEntries) {
                if (!processFlow.equals(otherTaskEntry.getProcessFlow())) {
                    processFlow = "";
                    break;
                }
            }
        }
        // Looks up the widget name under the process flow and configuration, with "" as the
        // default.
        String widgetName = FlowPreferenceManager.getStringValue(this, "mobileWorkerSignatureReasons", "", processFlow, configuration);

        // Finds the widget of that name in the MobileUI named "-OMD-" for this configuration; when
        // several rows match, the first is cached.
        List<WidgetEntry> entries = WidgetDataManager.loadWidgetEntries(this,
                "select " + WidgetDataManager.getFieldNames("w") +
                        " from Widget w where w.name= ? and w.mobileUI = " +
                        "(select id from MobileUI mu where mu.name = ? and mu.configuration = ?)",
                new String[]{widgetName, "-OMD-", Integer.toString(configuration)});
        if (entries == null || entries.isEmpty()) {
            mobileWorkerSignatureReasonsConfiguration = null;
            mobileWorkerSignatureReasonsWidget = null;
        } else {
            mobileWorkerSignatureReasonsConfiguration = configuration;
            mobileWorkerSignatureReasonsWidget = entries.get(0);
        }
        return mobileWorkerSignatureReasonsWidget;
    }

    /**
     * Return the title for "No customer present" button or window.
     * In case no reason definition is found in the workflow, the default title is returned.
     *
     * @return the title for "No customer present" button or window
     */
    private String getMobileWorkerSignatureReasonsTitle() {
        WidgetEntry widget = getMobileWorkerSignatureReasonsWidget();
        if (widget == null) {
            return getResources().getString(R.string.noCustomerPresent);
        } else {
            return widget.getPrompt();
        }
    }

    public void showTask(final View myView, final TaskEntry entry, final String extraClause) {
        if (entry != null) {
            synchronized (this) {
                // The same task as the last fetch only needs a rebind; synchronizing on the
                // activity keeps the comparison and the update of fetchedEntry together when calls
                // overlap.
                if (entry.equals(fetchedEntry)) {
                    fetchDataDone(myView, entry, extraClause);
                } else {
                    // Without a binder the activity closes itself and no fetch starts.
                    if (finishWithoutTaskViewBinder()) {
                        return;
                    }

                    // Recorded before the fetch starts, so a second call for this task while the
                    // fetch runs goes the rebind path.
                    fetchedEntry = entry;
                    taskViewBinder.asyncFetchEntry(myView, entry, true, extraClause, serviceObjectLevel, serviceObjectId);
                }
            }
        }
    }

    /**
     * Returns true and posts finish() to the UI thread when the binder is missing, so callers stop
     * before using it.
     */
    private boolean finishWithoutTaskViewBinder() {
        if (taskViewBinder == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Posts the bind to the main looper. The done status comes from FilterActivity.getDoneStatus
     * for the active level, which is where the toggle buttons store their choice.
     */
    public void fetchDataDone(final View myView, final TaskEntry entry, final String extraClause) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (finishWithoutTaskViewBinder()) {
                    return;
                }
                taskViewBinder.asyncBindEntry(myView, entry, true, extraClause, FilterActivity.getDoneStatus(myView.getContext(), serviceObjectLevel), serviceObjectLevel, false, serviceObjectId);
            }
        };

        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Runs after returning from every child screen, such as filter, scanner or signature, so items
     * and buttons reflect their changes.
     */
    protected void onResume() {
        super.onResume();
        buildScreen();
    }

    protected void buildScreen() {
        final View myView = findViewById(R.id.taskAcceptScrollView);
        // Reads the current task afresh instead of using the field, so a lead task switched in
        // onActivityResult is shown.
        final TaskEntry entry = TaskDataManager.getCurrentTask(this);
        if (myView != null) {
            Log.d(TAG, "Reshow");
            // When the editor restores a previous selection, the refetch is skipped; otherwise
            // fetchedEntry is cleared so showTask fetches again.
            if (!multiItemEditor.restoreSelection()) {
                fetchedEntry = null;
                showTask(myView, entry, getExtraClause());
            }
            // Adding or removing a scan code calls showTask with an unchanged fetchedEntry, which
            // rebinds the list without a new fetch.
            if (FlowPreferenceManager.getBooleanValue(this, "scanCheckForPackage", true) && scanCodeTextWatcher == null) {
                scanCodeTextWatcher = new ScanCodeTextWatcher(this, new ScanCodeListener() {
                    @Override
                    public void scanCodeAdded(String scanCode) {
                        showTask(myView, entry, getExtraClause());
                    }

                    @Override
                    public void scanCodeRemoved(String scanCode) {
                        showTask(myView, entry, getExtraClause());
                    }
                });
            }
            EditText scanField = (EditText) myView.findViewWithTag("scanField");
            if (scanField != null) {
                // Removing the watcher before adding it again keeps repeated rebuilds from
                // stacking several copies on the field.
                scanField.removeTextChangedListener(scanCodeTextWatcher);
                // a null watcher would make every text change throw
                if (scanCodeTextWatcher != null) {
                    scanField.addTextChangedListener(scanCodeTextWatcher);
                }
            } else {
                Log.w(TAG, "scanField EditText not found in layout; skipping TextWatcher wiring");
            }
        }
        updateButtonStates(myView, entry);
        // The extra HTML is loaded 300 ms later on the main thread, after the rest of buildScreen
        // has returned.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                displayExtra(TaskAcceptActivity.this);
            }
        }, 300);
    }

    private void updateButtonStates(final View myView, final TaskEntry entry) {
        // Signing is enabled when all rules are confirmed and no item is untouched or unconfirmed,
        // or bigLocation is set; allowPrematureSignature enables it regardless. Example: rules
        // confirmed, one item unconfirmed and bigLocation false leave all four buttons disabled.
        boolean unconfirmedRules = TaskDataManager.hasUnconfirmedRules(this, TaskDataManager.getAllTaskIds(this, entry));
        Log.d(TAG, "UnconfirmedRules=" + unconfirmedRules);

        boolean unconfirmedItem = false;
        try {
            unconfirmedItem = AttachmentDataManager.hasUntouchedItems(TaskDataManager.getAllTaskIds(this, entry), this);
            // Only checks for unconfirmed items when no item is untouched, since either one blocks
            // signing.
            if (!unconfirmedItem) {
                unconfirmedItem = AttachmentDataManager.hasUnconfirmedItems(TaskDataManager.getAllTaskIds(this, entry), this);
            }
        } catch (Exception ex) {
            // A failed item check leaves unconfirmedItem false, so only the rules then decide.
            Log.e(TAG, ex.getMessage());
        }
        boolean active = false;
        final boolean allowPrematureSignature = FlowPreferenceManager.getBooleanValue(this, "allowPrematureSignature", false);
        final boolean isBigLocation = FlowPreferenceManager.getBooleanValue(this, "bigLocation", false, entry.getProcessFlow());

        if (!unconfirmedRules && (!unconfirmedItem || isBigLocation)) {
            active = true;
        }

        //allow premature signature
        if (allowPrematureSignature) {
            active = true;
        }
        ((Button) myView.findViewById(R.id.acceptCustomerSignature)).setEnabled(active);
        ((Button) myView.findViewById(R.id.scanSignature)).setEnabled(active);
        ((Button) myView.findViewById(R.id.acceptNoCustomerPresent)).setEnabled(active);
        ((Button) myView.findViewById(R.id.signByMail)).setEnabled(active);

        // The finish button appears only when no customer signature is required and the task
        // allows finishing; an exception raises a support-info alert and keeps the button hidden.
        boolean finishAllowed = false;
        if (!TaskDataManager.isCustomerSignatureRequired(this, entry)) {
            try {
                finishAllowed = entry.isFinishAllowed(this, false, true);
            } catch (Exception ex) {
                Common.alert(this, R.string.please_send_support_info,
                        new Exception("Exception when displaying TaskAcceptActivity.", ex));
            }
        }
        if (finishAllowed) {
            myView.findViewById(R.id.acceptFinish).setVisibility(View.VISIBLE);
        } else {
            myView.findViewById(R.id.acceptFinish).setVisibility(View.GONE);
        }
    }

    private void displayExtra(Context context) {
        // The WebView is looked up once and cached; a layout without it just skips the extra
        // display.
        if (detailExtra == null)
            detailExtra = (WebView) findViewById(R.id.detailExtra);
        if (detailExtra == null) {
            Log.d(TAG, "detailExtra WebView not present in TaskAccept layout; skipping extra display");
            return;
        }
        try {
            // Applies the "detailsExtraTemplate" XSL to the task's extra XML and shows the
            // resulting HTML; failures are only logged.
            Transformer xsl = AttachmentDataManager.getXSL(context, "detailsExtraTemplate", null);
            final String result = Common.getTransformationResult(entry.getExtra(context), xsl);
            ViewBinder.setHTMLContent(detailExtra, result);
        } catch (Exception ex) {
            Log.w(TAG, "Failed to display extra HTML in TaskAcceptActivity", ex);
        }
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        if (requestCode == FINISH_BUTTON_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // After the customer signature, the returned intent may ask for an extra resource
                // signature; it reuses this request code, so the screen finishes only when that
                // second signature succeeds.
                boolean collectCustomerResourceSignature = intent.getBooleanExtra("collectCustomerResourceSignature", false);
                if (collectCustomerResourceSignature) {
                    Intent myIntent = new Intent(this, SignatureActivity.class);
                    myIntent.putExtra("signatureSubType", "resourceSignature");
                    myIntent.putExtra("form", false);
                    startActivityForResult(myIntent, FINISH_BUTTON_REQUEST_CODE);
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        } else if (requestCode == BarcodeActivity.ITEMS_PLANNED_SCAN_CODE) {
            if (resultCode == RESULT_OK) {
                // Exactly one attachment must match the scan code; zero or several only give a
                // toast.
                String scanValue = intent.getStringExtra("scanValue");
                List<TaskAttachmentEntry> attachments =
                        AttachmentDataManager.getAttachmentByScanCode(this, scanValue);
                if (attachments.size() == 1) {
                    TaskAttachmentEntry itemsPlannedAttachment = attachments.get(0);
                    // The scanner's own intent is reused: the attachment id and caller are added,
                    // and its target class is switched to the editing screen.
                    intent.putExtra("taskAttachmentId", itemsPlannedAttachment.getId());
                    intent.putExtra("callerClass", TaskAcceptActivity.class.getName());

                    String processFlow = itemsPlannedAttachment.getProcessFlow();
                    if (Common.isNotEmpty(processFlow)) {
                        // Attachments with a process flow either open the transition dialog or go
                        // to ChangeQuantities; attachments without one go to
                        // MaterialUsageActivity.
                        if (AttachmentDataManager
                                .requiresTransition(this, itemsPlannedAttachment.getProcessFlow())) {
                            AttachmentDataManager.showTransitionDialog(
                                    this,
                                    itemsPlannedAttachment,
                                    TaskAcceptActivity.class.getName());
                        } else {
                            intent.setClass(this, ChangeQuantities.class);
                            startActivity(intent);
                        }
                    } else {
                        intent.setClass(this, MaterialUsageActivity.class);
                        startActivity(intent);
                    }
                } else if (attachments.size() > 1) {
                    Toast.makeText(getBaseContext(), R.string.itemsPlannedScanMoreThanOne,
                            Toast.LENGTH_LONG).show();
                } else if (attachments.size() == 0) {
                    Toast.makeText(getBaseContext(), R.string.itemsPlannedScanZeroResult,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == ServiceObjectActivity.SERVICE_OBJECT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // A returned lead task ID becomes the current task, and the next buildScreen shows
                // it.
                String taskId = intent.getExtras().getString("leadTaskId", null);

                if (taskId != null) {
                    List<Object> entries = TaskDataManager.loadEntries(this,
                            "select " + TaskDataManager.getFieldNames("t")
                                    + " from Task t where t.id = ?",
                            new String[]{taskId}, false, false, false, false, false);
                    if (entries.size() > 0 && entries.get(0) instanceof TaskEntry) {
                        TaskDataManager.setCurrentTask(this, (TaskEntry) entries.get(0));
                    }
                }
            } else if (resultCode == 1) {
                finish();
            }
        } else if (requestCode == BarcodeActivity.BARCODE_SIGNATURE_CODE) {
            if (resultCode == RESULT_OK) {
                // A successfully scanned signature finishes without setting a result, unlike the
                // drawn signature's RESULT_OK.
                finish();
            }
        } else if (requestCode == BarcodeActivity.BARCODE_CONTINUOUS_CHECK) {
            if (resultCode == RESULT_OK) {
                String barcode = intent.getStringExtra("scanValue");
                TaskEntry currTask = TaskDataManager.getCurrentTask(this);
                List<TaskAttachmentEntry> attachments =
                        AttachmentDataManager.getAttachmentByScanCode(this, barcode);

                // Only an attachment of the current task gets its default quantity; a match from
                // another task is ignored, but the loop still continues.
                if (attachments.size() > 0) {
                    TaskAttachmentEntry attachment = attachments.get(0);
                    if (currTask.getId().equals(attachment.getTask())) {
                        AttachmentDataManager.setItemsPlannedDefault(this, attachment);
                    }

                    // The scanner is re-launched while unchecked planned items remain and also
                    // after a scan without a match; the loop ends when none remain or the scanner
                    // returns anything other than RESULT_OK.
                    if (AttachmentDataManager.getContinuousScanCheckItemsPlanned(this, currTask).size() > 0) {
                        Intent myIntent = new Intent(this, BarcodeActivity.class);
                        myIntent.putExtra("requestCode", BarcodeActivity.BARCODE_CONTINUOUS_CHECK);
                        startActivityForResult(myIntent, BarcodeActivity.BARCODE_CONTINUOUS_CHECK);
                    }
                } else {
                    Common.vibrate(this);
                    Intent myIntent = new Intent(this, BarcodeActivity.class);
                    myIntent.putExtra("requestCode", BarcodeActivity.BARCODE_CONTINUOUS_CHECK);
                    startActivityForResult(myIntent, BarcodeActivity.BARCODE_CONTINUOUS_CHECK);
                }
            }

        }

        // Zusatzebene für CustomerSignature
        if (requestCode == MailPickerActivity.SIGNATURE_REQUEST_CODE) {
            // Opens the customer mail picker whatever the resource signature's result code was.
            Intent customerContact = new Intent(this, MailPickerActivity.class);
            customerContact.putExtra("title", getResources().getString(R.string.customersEmail));
            customerContact.putExtra("addCustomerRecipient", true);
            startActivityForResult(customerContact, MailPickerActivity.CUSTOMER_EMAIL_REQUEST_CODE);
        }
        if (requestCode == MailPickerActivity.CUSTOMER_EMAIL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The chosen addresses become the sign-by-mail attachment; the task is then set to
                // signed and the screen finishes, with the state change's return value ignored.
                ArrayList<String> emails = intent.getStringArrayListExtra("emails");
                createSignByMailAttachment(emails);
                entry = TaskDataManager.getCurrentTask(this);
                TaskDataManager.changeState(this,entry, TaskState.signed,null,null,null);
                finish();
            }


            // Returns for this request code whatever the result was, so the editor never sees it;
            // every other request code, including those handled above, also reaches
            // multiItemEditor.onActivityResult.
            return;
        }
        multiItemEditor.onActivityResult(requestCode, resultCode, intent);
    }

    public void onStop() {
        // Dismisses progress dialogs before the activity stops so they do not stay attached to a
        // window that is no longer shown.
        if (defaultProgress != null) defaultProgress.dismiss();
        if (finishProgress != null) finishProgress.dismiss();
        super.onStop();
    }

    public String[] getClauseArray() {
        return clauseArray;
    }

    public void setClauseArray(String[] clauseArray) {
        this.clauseArray = clauseArray;
    }

    /**
     * The filter selection indexes clauseArray; with no array or an index past its end the clause
     * is "*". Example: two clauses and selection 2 give "*".
     */
    public String getExtraClause() {
        if (this.clauseArray != null && FilterHelper.getFilterSelection(this) < clauseArray.length)
            return clauseArray[FilterHelper.getFilterSelection(this)];
        else
            return "*";
    }

    @Override
    public void bindTaskEntryDone(View myView) {
        // Last step of the binding chain: the layout hidden in onCreate becomes visible.
        myView.setVisibility(View.VISIBLE);
    }

    @Override
    public void editDone(boolean modified) {
        // After a modifying bulk edit the task is fetched again and the signing buttons are
        // recomputed; an unmodified edit changes nothing.
        if (modified) {
            fetchedEntry = null;
            View myView = findViewById(R.id.taskAcceptScrollView);
            showTask(myView, entry, this.getExtraClause());
            updateButtonStates(myView, entry);
        }
    }

    private void createSignByMailAttachment(ArrayList<String> emails) {
        ContentValues cv = new ContentValues();
        // Attachment of type 4, subtype "signByMail", storing the recipients joined by ";" in
        // "format". Example: p and q become "p;q".
        cv.put("attachmentType", Integer.valueOf(4));
        cv.put("subType", "signByMail");
        cv.put("format", String.join(";",emails));
        cv.put("task", entry.getId());
        try {
            AttachmentDataManager.createAttachment(this, cv, false, 0L, true);
        } catch (Exception ex) {
            // A failed insert is only logged and shown as a toast; the caller still marks the task
            // signed and finishes.
            Log.d(TAG, "Could not create signByMail attachment!", ex);
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Runs the end-of-day screen. It shows the day's date, two configurable HTML texts and a six-digit
 * mileage counter prefilled from the stored start-of-day mileage. When the eodMobileUI preference
 * names a mobile UI, it also shows a form of widgets bound to the single eodMobileUI attachment.
 * Widget edits come back through setValue, which revalidates rules and persists the attachment's
 * local extra, and rule results arrive through the setRule setters and setBuzzer. Confirmation,
 * through the agree button or the OK menu item, first goes through RuleActivity when a rule is
 * pending; confirmEOD then stores the mileage and an endOfTheDay attachment, stops location
 * updates and finishes. Scan and camera sub-activities report back through onActivityResult.
 */
package omd.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import omd.android.communication.CommunicationService;
import omd.android.db.DBHelper;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.ParameterManager;
import omd.android.db.material.ProductDataManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.RuleUpdater;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.widgets.ImageCaptureListener;
import omd.android.db.widgets.WidgetDataManager;
import omd.android.db.widgets.WidgetEntry;
import omd.android.db.widgets.WidgetFactory;
import omd.android.scan.BarcodeActivity;
import omd.android.ui.Debouncer;
import omd.android.ui.task.RuleActivity;
import omd.android.ui.widgets.Image;
import omd.android.ui.widgets.MobileUIHelper;
import omd.android.ui.widgets.Slider;
import omd.android.ui.widgets.ValueUpdater;
import omd.android.ui.widgets.Widget;
import omd.android.util.Common;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Acts as its own ValueUpdater, RuleUpdater and ImageCaptureListener, so every widget created here
 * calls back into this activity.
 */
public class EndOfDayActivity extends Activity implements ValueUpdater, RuleUpdater, ImageCaptureListener {

    /**
     * Evaluates to 53252, which fits in 16 bits and so survives the requestCode & 0xFFFF mask in
     * onActivityResult.
     */
    public static final int EOD_REQUEST_CODE = 53 * 1000 + 252;

    static final String TAG = EndOfDayActivity.class.getName();

    TaskAttachmentEntry entry;

    /**
     * Guards against confirming twice: it is set when the OK item is handled and cleared again
     * when confirmation is cancelled, fails or is handed to RuleActivity.
     */
    private boolean finished = false;

    /**
     * Loaded once per instance in onCreate and kept across the onCreate(null) rebuild done by
     * removeScan, so the widget query is not run again.
     */
    List<WidgetEntry> widgetEntries;

    MenuItem menuItem;

    /**
     * -1 means no rule prompt is pending; any other value makes the OK item open RuleActivity
     * instead of confirming.
     */
    int ruleId = -1;
    String rulePrompt;
    String ruleListQuery;
    String ruleName;

    Boolean validated;

    /**
     * The day being closed. It comes from the date intent extra or defaults to now, and is written
     * both as endOfDayDate and as the attachment's creation time.
     */
    private Date date;

    /**
     * The camera target and the Image widget that will receive it. Both are kept in the instance
     * state so a camera result can still be delivered after the screen is recreated.
     */
    private Uri currentPhotoUri;
    private Image currentImageInstance;

    /**
     * Menu icon shown when rule validation reports false; otherwise the icon is cleared to
     * transparent.
     */
    public static final int unconfirmedIcon = R.drawable.led_red;

    public static final int transparent = R.drawable.transparent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.end_of_the_day, null);

        SimpleDateFormat dayOfWeek = new SimpleDateFormat("EEEE");
        DateFormat dateFormatter = SimpleDateFormat.getDateInstance(DateFormat.LONG);
        // -1 marks a missing extra and falls back to the current time, so date is never left null.
        long dateNumber = this.getIntent().getLongExtra("date", -1);

        if (dateNumber != -1) {
            date = new Date(dateNumber);
        } else {
            Calendar c = Calendar.getInstance();
            date = c.getTime();
        }
        // The title is the full weekday name followed by the locale's long date form.
        this.setTitle(dayOfWeek.format(date) + ", " + dateFormatter.format(date));

        TextView resourceId = (TextView) view.findViewById(R.id.resourceId);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        resourceId.setText(preferences.getString("username", ""));

        setContentView(view);

        // Each text prefers the template after substitution from the preferences; when that yields
        // an empty result, the plain eodText preference or a fixed label is used.
        String template = FlowPreferenceManager.getStringValue(this, "eodText1Template", null);
        String transformedTemplate = Common.transform(preferences, template);
        String text1 = Common.isEmpty(transformedTemplate) ? FlowPreferenceManager.getStringValue(this, "eodText1", "End of Day Text 1") : transformedTemplate;

        template = FlowPreferenceManager.getStringValue(this, "eodText2Template", null);
        transformedTemplate = Common.transform(preferences, template);
        String text2 = Common.isEmpty(transformedTemplate) ? FlowPreferenceManager.getStringValue(this, "eodText2", "End of Day Text 2") : transformedTemplate;

        WebView textViewControl = (WebView) view.findViewById(R.id.sodText1);
        // Loaded as HTML with no base URL, so the configured text may carry markup.
        textViewControl.loadDataWithBaseURL(null, text1, "text/html", "utf-8", null);
        textViewControl.setScrollBarStyle(1);

        textViewControl = (WebView) view.findViewById(R.id.sodText2);
        textViewControl.loadDataWithBaseURL(null, text2, "text/html", "utf-8", null);
        textViewControl.setScrollBarStyle(1);

        boolean askForMileage = FlowPreferenceManager.getBooleanValue(this, "eodAskForMileage", true);

        // Hides the mileage rows. The counters below are still filled and still read on confirm,
        // so they then hold the start value unless a saved state changed it.
        if (!askForMileage) {
            View landscapeLayout1 = view.findViewById(R.id.c);

            // Either container may be absent from the inflated layout, hence the null checks.
            if (landscapeLayout1 != null) {
                landscapeLayout1.setVisibility(View.GONE);
            }

            View linearLayout1 = view.findViewById(R.id.linearLayout1);

            if (linearLayout1 != null) {
                linearLayout1.setVisibility(View.GONE);
            }
        }

        // Obtain the current mileage and set it, if available
        int startMileage = ParameterManager.getIntValue(this, ParameterManager.START_OF_DAY_MILEAGE, 0);

        // We check our saved instance state, to provide proper values to our
        // GUI
        if (savedInstanceState != null && savedInstanceState.containsKey("changedMileage")) {
            // Keeps digits the user entered before the screen was recreated instead of reverting
            // to the stored value.
            startMileage = savedInstanceState.getInt("changedMileage");
        }
        int value;

        // Splits the mileage into six decimal digits from the 100000 place down, subtracting each
        // digit's share before the next division; 123456 gives 1, 2, 3, 4, 5, 6.
        value = startMileage / 100000;
        StartOfTheDayListAdapter.prepareMileageCounter(view, R.id.sodMileage100000, value);
        startMileage -= value * 100000;
        value = startMileage / 10000;
        StartOfTheDayListAdapter.prepareMileageCounter(view, R.id.sodMileage10000, value);
        startMileage -= value * 10000;
        value = startMileage / 1000;
        StartOfTheDayListAdapter.prepareMileageCounter(view, R.id.sodMileage1000, value);
        startMileage -= value * 1000;
        value = startMileage / 100;
        StartOfTheDayListAdapter.prepareMileageCounter(view, R.id.sodMileage100, value);
        startMileage -= value * 100;
        value = startMileage / 10;
        StartOfTheDayListAdapter.prepareMileageCounter(view, R.id.sodMileage10, value);
        startMileage -= value * 10;
        value = startMileage;
        StartOfTheDayListAdapter.prepareMileageCounter(view, R.id.sodMileage1, value);

        ImageView imageView = (ImageView) view.findViewById(R.id.sodAgreeButton);
        // The agree button confirms directly. It is hidden further down when a mobile UI is
        // configured, which leaves only the OK menu item.
        imageView.setOnClickListener(getClickListener(view));

        String personalName = preferences.getString("personalName", "");
        TextView textView = (TextView) view.findViewById(R.id.sodPersonalName);

        if (textView != null) {
            if (Common.isNotEmpty(personalName)) {
                textView.setText(personalName);
            }
            // Tapping the name opens the change-name handler even when no name is stored yet.
            textView.setOnClickListener(StartOfTheDayListAdapter.getChangeNameButtonClickListener(view, preferences, personalName, textView));
        }

        LinearLayout mobileUILinearLayout = (LinearLayout) view.findViewById(R.id.eodMobileUILinearLayout);
        String preference = FlowPreferenceManager.getStringValue(this, "eodMobileUI", "");

        // With a mobile UI configured, confirmation goes through the menu, so the agree button and
        // its text are hidden before the form is built.
        if (!Common.isEmpty(preference)) {
            try {
                ImageView sodAgreeButton = (ImageView) view.findViewById(R.id.sodAgreeButton);
                sodAgreeButton.setVisibility(View.GONE);
                TextView sodAgreeText = (TextView) view.findViewById(R.id.sodAgree);
                sodAgreeText.setVisibility(View.GONE);

                List<TaskAttachmentEntry> entries = AttachmentDataManager.getMobileUIAttachment(this, "eodMobileUI");

                // The form is built only when exactly one eodMobileUI attachment exists; with none
                // or several, only the hidden buttons change.
                if (entries != null && entries.size() == 1) {
                    this.entry = entries.get(0);

                    if (widgetEntries == null) {
                        // Widgets come from the named mobile UI within the master configuration,
                        // in sortValue order.
                        String query = "select " + WidgetDataManager.getFieldNames("w") + " from Widget w, MobileUI m where w.mobileUI = m.id and m.name = ? and m.configuration = ? order by w.sortValue";
                        Integer masterConfiguration = TaskDataManager.getMasterConfiguration(this);
                        String[] queryParameters = {preference, Integer.toString(masterConfiguration)};
                        widgetEntries = WidgetDataManager.loadWidgetEntries(this, query, queryParameters);
                    } else {
                        // re-attach this activity as value updater of the existing widgets
                        for (Widget iWidget : omd.android.db.widgets.WidgetDataManager.getWidgets(mobileUILinearLayout)) {
                            iWidget.setValueUpdater(this);
                        }
                    }

                    for (int i = 0; i < widgetEntries.size(); i++) {
                        WidgetEntry widgetEntry = widgetEntries.get(i);
                        // Widgets are created against the attachment entry with this activity as
                        // updater, so each edit reaches setValue.
                        Widget widget = WidgetFactory.createWidget(this, widgetEntry, this.entry, this, true);

                        widget.setEditable(widgetEntry.isEditable());

                        // Only editable sliders can become scan counters; the two checks below
                        // decide whether scanning applies.
                        if (widgetEntry.isEditable() && widget instanceof Slider) {
                            boolean ready = false;

                            // Scanning applies when the process flow requires scans and the
                            // product referenced by the attachment needs one.
                            if (FlowPreferenceManager.getBooleanValue(this, "scanRequired", false, this.entry.getProcessFlow())) {
                                if (ProductDataManager.requiresScan(this, entry.getReference())) {
                                    ready = true;
                                }
                            }
                            // packages remaining with the customer also have to be scanned
                            if (!ready && FlowPreferenceManager.getBooleanValue(this, "scanCheckForPackage", true, this.entry.getProcessFlow())) {
                                if (this.entry.getExtraNodes("//Package[@remainsWithCustomer = \"true\"]").getLength() > 0) {
                                    ready = true;
                                }
                            }
                            if (ready) {
                                final Slider slider = (Slider) widget;
                                slider.setScanCodeImageEnabled(true);
                                // The slider value is the count of local Scan elements named after
                                // this widget, so it reflects scans already stored for the
                                // attachment.
                                slider.setActualValue(this.entry.getLocalElements(this, "//Scan[@name = '" + widget.getName() + "']").getLength());
                                slider.restoreValue();

                                // Captured as a final local so the click listener below can read
                                // it.
                                final int scanCount = widgetEntry.getScanCount();

                                slider.getScanCodeImage().setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(EndOfDayActivity.this, BarcodeActivity.class);
                                        Bundle b = new Bundle();
                                        b.putString("taskAttachmentId", EndOfDayActivity.this.entry.getId());
                                        b.putString("productCode", EndOfDayActivity.this.entry.getReference());
                                        b.putString("widget", slider.getName());
                                        b.putInt("requestCode", BarcodeActivity.BARCODE_REQUEST_CODE);

                                        // The scanCount extra and the toast are added only for
                                        // multi-scan widgets; a count of 0 or 1 sends neither.
                                        if (scanCount > 1) {
                                            b.putInt("scanCount", scanCount);
                                            Toast.makeText(EndOfDayActivity.this, "Scans: " + scanCount, Toast.LENGTH_LONG).show();
                                        }

                                        intent.putExtras(b);

                                        startActivityForResult(intent, BarcodeActivity.BARCODE_REQUEST_CODE);

                                    }

                                });

                                slider.getScanCodeImage().setOnLongClickListener(new View.OnLongClickListener() {

                                    @Override
                                    public boolean onLongClick(View v) {
                                        // A long press lists this widget's stored scans so that
                                        // one can be removed.
                                        showScanCodes(entry, slider.getName());
                                        return true;
                                    }

                                });

                            }

                        }
                        // Widgets are added in entry order. The subUI lookup below reads child i,
                        // which lines up with entry i only while every earlier widget was added
                        // here.
                        if (widget != null && widget instanceof View) {
                            mobileUILinearLayout.addView((View) widget);

                        }
                        // For a read-only subUI widget, the nested widgets are loaded by name and
                        // each one is set non-editable, so the whole subform is read-only.
                        if (widgetEntry.getWidgetType().equals("subUI") && !widgetEntry.isEditable()) {
                            String query = "select " + WidgetDataManager.getFieldNames("w") + " from Widget w, MobileUI m where w.mobileUI = m.id and m.name = ? and m.configuration = ? order by w.sortValue";
                            String[] queryParameters = {widgetEntry.getName(), Integer.toString(TaskDataManager.getMasterConfiguration(this))};
                            Log.w("subUI name", widgetEntry.getName());
                            List<WidgetEntry> subWidgetEntries = omd.android.db.widgets.WidgetDataManager.loadWidgetEntries(getBaseContext(), query, queryParameters);
                            LinearLayout subUI = (LinearLayout) mobileUILinearLayout.getChildAt(i).findViewWithTag("subView");
                            LinearLayout subUIWidgets = (LinearLayout) subUI.getChildAt(0);
                            if (subUI.getChildCount() > 0) {
                                for (WidgetEntry entry : subWidgetEntries) {
                                    WidgetDataManager.getWidget(subUIWidgets, entry.getName()).setEditable(false);
                                }
                            }
                        }

                    }

                    // On first opening the attachment has no local extra, so it is seeded from the
                    // widgets just built and saved; later openings keep the stored extra.
                    if (Common.isEmpty(this.entry.getLocalExtra())) {
                        MobileUIHelper.extractExtraValues(this, mobileUILinearLayout, this.entry);
                        AttachmentDataManager.setLocalExtra(this.entry, this);
                    }
                }
            } catch (Exception e) {
                // Any failure here is only logged, which leaves the screen with whatever widgets
                // were built so far.
                Log.e(TAG, "Exception while processing EOD.", e);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String preference = FlowPreferenceManager.getStringValue(this, "eodMobileUI", "");
        if (!Common.isEmpty(preference)) {
            // The OK item exists only with a mobile UI; without one the menu stays empty and the
            // agree button confirms.
            MenuItem item = menu.add(this.getResources().getString(R.string.okButton));
            item.setIcon(R.drawable.check36);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            // Index 0 is the item just added, since it is the only item this method puts in the
            // menu.
            menuItem = menu.getItem(0);

            try {
                LinearLayout mobileUILinearLayout = (LinearLayout) findViewById(R.id.eodMobileUILinearLayout);

                // Runs the rules once the menu exists so the OK icon reflects the current state,
                // then applies visibility to all widgets.
                Boolean validated = MobileUIHelper.validateRules(this, mobileUILinearLayout, entry);
                setBuzzer(validated);
                MobileUIHelper.checkVisibilityAll(this, mobileUILinearLayout, entry, widgetEntries, menuItem, false);
            } catch (Exception e) {
                Log.w(TAG, Common.getStackTrace(e));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the debouncer and the finished flag must allow the tap, so rapid or repeated taps
        // start at most one confirmation.
        if (Debouncer.getSingleDebouncer().start() && !finished) {
            finished = true;

            if (this.getResources().getString(R.string.okButton).equals(item.getTitle())) {
                // A pending rule is shown first in RuleActivity. Its result arrives in
                // onActivityResult under EOD_REQUEST_CODE, and finished is cleared so OK can be
                // pressed again afterwards.
                if (ruleId != -1) {
                    Intent intent = new Intent(this, RuleActivity.class);

                    intent.putExtra("taskAttachmentId", entry.getId());
                    intent.putExtra("ruleId", ruleId);
                    intent.putExtra("rulePrompt", rulePrompt);
                    intent.putExtra("ruleListQuery", ruleListQuery);
                    intent.putExtra("ruleName", ruleName);

                    startActivityForResult(intent, EOD_REQUEST_CODE);
                    finished = false;
                } else {
                    View view = findViewById(R.id.end_of_day);
                    confirmEOD(view);
                }
            } else {
                // Any other item leaves the flag as it was before the tap.
                finished = false;
            }
        }
        return true;
    }

    /**
     * Returns the agree-button handler. It looks up the end_of_day root at click time and passes
     * that root to confirmEOD.
     */
    protected View.OnClickListener getClickListener(final View view) {

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                View endOfDayView = findViewById(R.id.end_of_day);
                confirmEOD(endOfDayView);
            }

        };
    }

    /**
     * Every call reports RESULT_OK to the caller, including finishing through the default back
     * handling.
     */
    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A camera result may arrive after the system recreated this screen, so the photo target
        // is taken back from the saved state.
        currentPhotoUri = savedInstanceState.getParcelable("currentPhotoUri");
        // The Image is found by its saved name among the widgets that onCreate has already
        // rebuilt.
        currentImageInstance = (Image) MobileUIHelper.findWidget((LinearLayout) findViewById(R.id.eodMobileUILinearLayout), savedInstanceState.getString("currentImage"));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the camera target and only the Image widget's name, since the widget itself is
        // rebuilt and found again by that name.
        savedInstanceState.putParcelable("currentPhotoUri", currentPhotoUri);
        if (currentImageInstance != null)
            savedInstanceState.putString("currentImage", currentImageInstance.getName());
        View view = findViewById(R.id.end_of_day);

        if (view != null) {
            // The current counter digits are saved as one number and read back in onCreate as
            // changedMileage.
            savedInstanceState.putInt("changedMileage", StartOfTheDayListAdapter.getMileage(view));
            super.onSaveInstanceState(savedInstanceState);
        }
    }

    @Override
    public void setValue(LinearLayout elementLayout, String widgetName, String widgetId, String value, boolean checkVisibility, boolean extractExtraValues) throws Exception {
        // Does nothing without an attachment entry, which is the case when no mobile UI form was
        // built.
        if (entry != null) {
            try {
                // Every change reruns the rules first so the OK icon follows the form.
                Boolean validated = MobileUIHelper.validateRules(this, (LinearLayout) findViewById(R.id.eodMobileUILinearLayout), entry);
                setBuzzer(validated);

                LinearLayout mobileUILinearLayout = (LinearLayout) findViewById(R.id.eodMobileUILinearLayout);
                if (extractExtraValues) {
                    MobileUIHelper.extractExtraValues(this, mobileUILinearLayout, entry);
                }

                // Visibility checks can show or hide widgets, and the attachment's local extra is
                // persisted only on this path.
                if (checkVisibility) {
                    MobileUIHelper.checkVisibility(this, mobileUILinearLayout, entry, widgetEntries, true);

                    Log.d(TAG, "setValue: localExtra=" + entry.getLocalExtra());

                    AttachmentDataManager.setLocalExtra(entry, this);
                }
            } catch (Exception e) {
                // Failures are shown to the user as a database error instead of reaching the
                // widget.
                Common.alert(this, R.string.dbFailure, e);
            }
        }
    }

    @Override
    public Widget findWidget(String name) {
        throw new RuntimeException("Method not implemented!");
    }

    /**
     * Lists the attachment's local Scan elements for one widget in a dialog and removes the one
     * tapped; nothing is shown when there are none.
     */
    public void showScanCodes(final TaskAttachmentEntry ta, final String widgetName) {
        /*
         * we handle only the case of using local elements!
         */
        final NodeList list = ta.getLocalElements(this, "//Scan[@name = '" + widgetName + "']");

        if (list != null) {
            if (list.getLength() != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                Element e;
                String[] array = new String[list.getLength()];

                for (int i = 0; i < array.length; i++) {
                    e = (Element) list.item(i);
                    // Each label joins code with code2 to code5 where present, so code=A1 with
                    // code3=B2 gives A1/B2.
                    array[i] = e.getAttribute("code");

                    for (int j = 2; j <= 5; j++) {
                        if (e.hasAttribute("code" + j)) {
                            array[i] += "/" + e.getAttribute("code" + j);
                        }
                    }
                }
                ArrayAdapter<String> adapter = //
                        new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, array);

                ListView listView = new ListView(this);
                listView.setAdapter(adapter);
                builder.setView(listView);

                final Dialog dialog = builder.create();
                dialog.setTitle(R.string.clickToRemove);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    // Note: position can also be -1, in which case nothing
                    // should be done!
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                        if (position >= 0) {
                            try {
                                Element e = (Element) list.item(position);

                                // Removal can fail on the database; the alert reports the failure
                                // and the dialog stays open.
                                removeScan(ta, e);
                                dialog.dismiss();
                            } catch (Exception e) {
                                Common.alert(EndOfDayActivity.this, R.string.dbFailure, e);
                            }
                        }
                    }

                });

                dialog.show();
            }
        }

    }

    /**
     * Removes the scan element using the package amount stored for its code; only a successful
     * removal rebuilds the screen.
     */
    protected void removeScan(TaskAttachmentEntry ta, Element e) throws Exception {
        if (ta.remove(this, e, ta.getPackageAmount(e.getAttribute("code")))) {
            // Passing null means no saved state, so the mileage digits revert to the stored start
            // mileage rather than any unsaved entry.
            onCreate(null); // rebuilds the UI so the slider widget shows the
            // updated scan codes
            LinearLayout mobileUILinearLayout = (LinearLayout) findViewById(R.id.eodMobileUILinearLayout);

            // Rules are rerun against the entry passed in, since its scan count changed.
            Boolean validated = MobileUIHelper.validateRules(this, mobileUILinearLayout, ta);
            setBuzzer(validated);
        }
    }

    /**
     * This executes the end of day work
     */
    private void confirmEOD(final View view) {
        // Compares the stored start mileage with the digits now on screen.
        int startMileage = ParameterManager.getIntValue(this, ParameterManager.START_OF_DAY_MILEAGE, 0);
        final int mileage = StartOfTheDayListAdapter.getMileage(view);
        boolean askForMileage = FlowPreferenceManager.getBooleanValue(this, "eodAskForMileage", true);

        // Example: with a start of 45000, an entry of 45000 or less asks for confirmation. OK
        // stores the value anyway; cancel clears finished so OK can be used again.
        if (askForMileage && startMileage >= mileage) {
            AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());

            alert.setTitle(view.getResources().getString(R.string.mileage));
            alert.setMessage(view.getResources().getString(R.string.mileageCheck));

            alert.setPositiveButton(this.getResources().getString(R.string.okButton), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        storeMileage(mileage);
                        // Location updates stop only after the mileage was stored; a failure skips
                        // both this and finish.
                        CommunicationService.stopLocationUpdates(EndOfDayActivity.this);
                        finish();
                    } catch (Exception e) {
                        finished = false;
                        DBHelper.log(EndOfDayActivity.this, "Storing mileage failed");
                    }
                }
            });

            alert.setNegativeButton(this.getResources().getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finished = false;
                }
            });

            alert.show();
        } else {
            try {
                storeMileage(mileage);
                CommunicationService.stopLocationUpdates(EndOfDayActivity.this);
                finish();
            } catch (Exception e) {
                // The failure is only logged, and finished is cleared so the user can retry.
                finished = false;
                DBHelper.log(this, "Storing mileage failed");
            }
        }
    }

    /**
     * The end mileage replaces the stored start-of-day mileage, so the next start of day prefills
     * from it, and endOfDayDate records the closed day. Both are written before the debug check.
     */
    protected void storeMileage(int mileage) throws Exception {
        ParameterManager.setDBValue(this, ParameterManager.START_OF_DAY_MILEAGE, Integer.toString(mileage));
        ParameterManager.setDBValue(this, "endOfDayDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        String username = preferences.getString("username", null);
        String personalName = preferences.getString("personalName", null);

        // A personal name beginning with @debug skips the attachment, although both parameters
        // above are already written.
        if (Common.isNotEmpty(personalName) && personalName.startsWith("@debug")) {
            Toast.makeText(this, "Hi " + personalName + "! Testing, mmh? Ok, we are not storing the mileage then...", Toast.LENGTH_LONG).show();
        } else {
            ContentValues values = new ContentValues();

            // Builds an endOfTheDay attachment with the personal name as content, the username as
            // reference and the mileage as quantity.
            values.put("attachmentType", 1);
            values.put("subType", "endOfTheDay");
            values.put("content", personalName);
            values.put("reference", username);
            values.put("quantity", (float) mileage);

            // The form's local extra is copied only while an eodMobileUI attachment still exists;
            // that attachment is deleted only after this one was created.
            if (AttachmentDataManager.hasMobileUIAttachment(this, "eodMobileUI")) {
                values.put("extra", entry.getLocalExtra());
            }

            // Created with the day's date as its creation time rather than the moment of saving.
            AttachmentDataManager.createFixedCreatedOnAttachment(this, values, true, 0L, false, this.date);
            AttachmentDataManager.deleteAttachment(this, "subType = ?", new String[]{"eodMobileUI"});
        }
    }

    /**
     * The rule setters are called during rule validation. ruleId steers the OK item in
     * onOptionsItemSelected, and the other values are forwarded to RuleActivity.
     */
    @Override
    public void setRuleId(int ruleId) {
        this.ruleId = ruleId;
    }

    @Override
    public void setRulePrompt(String rulePrompt) {
        this.rulePrompt = rulePrompt;
    }

    @Override
    public void setRuleListQuery(String ruleListQuery) {
        this.ruleListQuery = ruleListQuery;
    }

    @Override
    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "in ActivityResult() of " + this.getClass().getName() + ": requestCode=" + requestCode + " resultCode=" + resultCode);

        // Only the low 16 bits are compared, and EOD_REQUEST_CODE (53252) fits in them.
        int code = requestCode & 0xFFFF;

        switch (code) {
            case EOD_REQUEST_CODE:
                // Returning from RuleActivity reloads the attachment and revalidates.
                setAttachmentListConfirmIcon();
                break;

            case Image.IMAGE_CAPTURE_REQUEST_CODE:

                if (resultCode == android.app.Activity.RESULT_OK) {
                    // currentImageInstance must have been set through setCurrentImageInstance, or
                    // restored from saved state, before this result arrives.
                    currentImageInstance.setImage(currentPhotoUri);
                }
                break;
        }
    }

    /**
     * Re-reads the attachment after RuleActivity, then reruns validation to update the OK icon.
     */
    public void setAttachmentListConfirmIcon() {
        LinearLayout mobileUILinearLayout = (LinearLayout) findViewById(R.id.eodMobileUILinearLayout);

        // Reads the "eodMobileUI" attachment; if there isn't exactly one, the previous entry is
        // kept for validation.
        List<TaskAttachmentEntry> entries = AttachmentDataManager.getMobileUIAttachment(this, "eodMobileUI");

        if (entries != null && entries.size() == 1) {
            entry = entries.get(0);
        }

        Boolean validated = MobileUIHelper.validateRules(this, mobileUILinearLayout, entry);
        setBuzzer(validated);
    }

    @Override
    public void setBuzzer(final Boolean validated) {
        // The icon change is posted through runOnUiThread. False shows the red LED, true or null
        // shows the transparent icon, and nothing changes before the menu exists.
        if (!Common.equalBoolean(validated, this.validated)) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (menuItem != null) {
                        if (Boolean.FALSE.equals(validated)) {
                            menuItem.setIcon(unconfirmedIcon);
                        } else {
                            menuItem.setIcon(transparent);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCaptureImageRequest(Intent cameraIntent, Uri photoUri) {
        // The Uri is remembered before launching so onActivityResult can hand it to the current
        // Image widget.
        currentPhotoUri = photoUri;
        startActivityForResult(cameraIntent, Image.IMAGE_CAPTURE_REQUEST_CODE);
    }



    @Override
    public void setCurrentImageInstance(Image image) {
        currentImageInstance = image;
    }

    /**
     * Returns this activity so setBuzzer can post to its UI thread.
     */
    @Override
    public Activity getActivity() {
        return this;
    }
}

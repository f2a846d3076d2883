/*
 * Renders a material-code row made of a code TextView, a description looked up in the local
 * Product table, and a button that opens MaterialUsageActivity for choosing a material. The
 * WidgetEntry constructor fills the code from the attachment's stored value or from the default,
 * then attaches a text watcher. Each edit refreshes the description at once and restarts a 250 ms
 * timer. When the timer finishes, a non-empty code goes to AsyncSetValue along with whatever
 * valueUpdater and parentLayout hold at that moment, so setValueUpdater and setLinearLayout should
 * run before edits arrive. clearValue resets the code and pushes the new value the same way.
 */
package omd.android.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import omd.android.MaterialUsageActivity;
import omd.android.R;
import omd.android.db.DBHelper;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.widgets.WidgetDataManager;
import omd.android.db.widgets.WidgetEntry;
import android.os.CountDownTimer;
import omd.android.util.Common;

public class Material extends LinearLayout implements Widget {

    String name;
    String widgetId;
    String tag;
    /**
     * Holds the value chosen by retrieveDefault; it is both the initial code when the attachment
     * stores none and the value clearValue resets to.
     */
    String defaultValue; // extra data
    ValueUpdater valueUpdater;
    /**
     * Used for AsyncSetValue and the database lookups; the single-argument constructor leaves it
     * null.
     */
    private Context mContext;
    private LinearLayout parentLayout;
    /**
     * Stored by setRemoveFlag and only read back by isRemovable.
     */
    private boolean remove;
    boolean actualQuantityDiffers = false;
    int actualValue = -1;
    public final static String TAG = Material.class.getName();

    /**
     * Constructor for in-file use
     *
     * @param context
     * @param attributeSet
     */
    public Material(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.material, this);
    }

    /**
     * Constructor for programmatic use
     *
     * @param context
     * @param attributeSet
     * @param defStyle
     */
    public Material(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.material, this);
    }

    /**
     * Constructor for programmatic use
     *
     * @param context
     */
    public Material(Context context) {
        // Only calls the superclass constructor: mContext stays null and R.layout.material is not
        // inflated.
        super(context);
    }

    /**
     * Reads the attachment extra keyed by "default" plus the entry name, for example "defaultPump"
     * for an entry named Pump, and combines it with the entry's own default through Common.isNull.
     * The attachment must not be null.
     */
    protected void retrieveDefault(WidgetEntry entry, TaskAttachmentEntry attachment) {
        String defaultPropertyValue = null;

        defaultPropertyValue = attachment.getExtraValue("default" + entry.getName());
        Log.d(TAG, "Provided default value on Material Widget: " + defaultPropertyValue);
        setDefaultValue(Common.isNull(defaultPropertyValue, entry.getDefaultValue()));
        Log.d(TAG, "Default value on Material Widget: " + getDefaultValue());
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Debounce for code edits: the 50 ms ticks do nothing, and only onFinish acts, 250 ms after
     * the last start. Three keystrokes 100 ms apart cancel and restart it each time, so it fires
     * once, 250 ms after the third.
     */
    CountDownTimer onTextChangeTimer = new CountDownTimer(250, 50) {
        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            // execute AsyncSetValue Task
            try {
                // call set value only when actual value not empty
                if (valueUpdater != null && Common.isNotEmpty(getValue())) {

                    // Passes true, true where clearValue passes false, false; what those flags
                    // mean is defined by AsyncSetValue.
                    AsyncSetValue setValue = new AsyncSetValue(mContext, parentLayout, valueUpdater,
                            getName(), getWidgetId(), getValue(),
                            true, true);
                    setValue.execute();
                }
                Log.w(TAG, "setValue triggered");

            } catch (Exception e) {
                // Exceptions from getValue or AsyncSetValue are logged here so they do not
                // propagate out of the timer callback.
                Log.w(TAG, e);
            }
        }
    };

    /**
     * Constructor for in-file use
     *
     * @param context
     * @param entry
     * @param attachment
     */
    public Material(final Context context, final WidgetEntry entry, final TaskAttachmentEntry attachment) {
        super(context);

        mContext = context;
        setName(entry.getName());
        setWidgetId(entry.getId());
        final LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.material, this);
        final LinearLayout materialLinearLayout = (LinearLayout) findViewById(R.id.materialLinearLayout);
        // An empty entry tag falls back to the entry name; the same string is sent to
        // MaterialUsageActivity as the materialTag extra.
        final String materialTag = Common.isEmpty(entry.getTag()) ? entry.getName() : entry.getTag();
        materialLinearLayout.setTag(materialTag);
        // Child views are found by tag, so R.layout.material must define these exact tags or the
        // later calls on them fail with a NullPointerException.
        final TextView materialPrompt = (TextView) findViewWithTag("materialPrompt");
        final TextView materialDescription = (TextView) findViewWithTag("materialDescription");
        final TextView materialCode = (TextView) findViewWithTag("materialCode");
        final ImageButton materialButton = (ImageButton) findViewWithTag("materialButton");
        // update prompt
        materialPrompt.setText(entry.getPrompt());

        retrieveDefault(entry, attachment);

        // A code already stored locally on the attachment takes precedence over the default value.
        String materialCodeValue = attachment.getLocalExtraValue(entry.getName());
        if (Common.isNotEmpty(materialCodeValue)) {
            materialCode.setText(materialCodeValue);
            materialDescription.setText(getMaterialDescription(context, materialCodeValue));
        } else {
            materialCode.setText(getDefaultValue());
            materialDescription.setText(getMaterialDescription(context, getDefaultValue()));
        }

        // The watcher also fires for programmatic setText calls such as those in clearValue, so
        // those update the description and restart the timer too.
        materialCode.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                materialDescription.setText(getMaterialDescription(context, s.toString()));

                // The field initializer has already created the timer before this constructor body
                // runs; cancel followed by start restarts the full 250 ms window.
                if (onTextChangeTimer != null) {
                    onTextChangeTimer.cancel();
                }
                onTextChangeTimer.start();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        // context must be an Activity, because the click handler casts it before
        // startActivityForResult.
        materialButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                Intent materialUsage = new Intent(context, MaterialUsageActivity.class);

                materialUsage.putExtra("materialWidgetRequestCode", MaterialUsageActivity.MATERIAL_WIDGET_REQUEST_CODE);
                materialUsage.putExtra("screenType", "materialWidgetSelection");
                materialUsage.putExtra("widgetEntryId", entry.getId());
                materialUsage.putExtra("materialTag", materialTag);

                // Only for widgets carrying the spare-parts option: the attachment's reference is
                // passed as the material code.
                if (isSparePartsWidget(context, entry)) {                                     // pass workorder subject (reference) as material code
                    materialUsage.putExtra("materialCode", attachment.getReference());
                }
                ((Activity) context).startActivityForResult(materialUsage,
                        MaterialUsageActivity.MATERIAL_WIDGET_REQUEST_CODE);
            }
        });
    }

    /**
     * Setter method for value updater
     *
     * @param updater
     */
    public void setValueUpdater(ValueUpdater updater) {
        valueUpdater = updater;
    }

    /**
     * Getter method for the widget name
     *
     * @return name of the widget
     */
    public String getName() {
        return name;
    }

    /**
     * Setter method for the widget name
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Getter method for the widget id
     *
     * @return id of the widget
     */
    public String getWidgetId() {
        return widgetId;
    }

    /**
     * Setter method for the widget id
     *
     * @param widgetId
     */
    public void setWidgetId(String widgetId) {
        this.widgetId = widgetId;
    }

    /**
     * Getter method for the widget value
     *
     * @return value of the widget
     */
    public String getValue() {
        // Reads the current text of the tagged code view, so the layout must have been inflated.
        TextView materialCodeView = (TextView) findViewWithTag("materialCode");
        return materialCodeView.getText().toString();
    }

    /**
     * Not supported; always throws
     *
     * @param value
     */
    public void setValue(String value) {
        throw new RuntimeException("Method not implemented!");
    }

    /**
     * Disables the widget if necessary
     *
     * @param editable
     */
    public void setEditable(boolean editable) {
        // Only the selection button is toggled; the code view itself is not changed.
        ImageButton b = (ImageButton) findViewWithTag("materialButton");
        b.setEnabled(editable);
    }

    /**
     * The widget is shown inline
     *
     * @return
     */
    public boolean isInline() {
        return true;
    }

    /**
     * Method for retrieving the list of elements from this widget
     *
     * @return
     */
    public List<String> getAttributeNames() {
        // This widget has no element list: callers get null, and getElementCount reports 0.
        return null;
    }

    /**
     * Method for retrieving the list of attributes of elements from this widget
     *
     * @param element
     * @param attributeName
     * @return
     */
    public String getAttributeValue(int element, String attributeName) {
        return null;
    }

    /**
     * Retrieve the number of elements the widget holds
     *
     * @return
     */
    public int getElementCount() {
        return 0;
    }

    /**
     * Clears the value in case of re-calculation
     */
    public void clearValue() throws Exception {
        // Acts only when the code differs from its reset target, so an unchanged field triggers no
        // update. Example: default P-100, current X: the text becomes P-100 and AsyncSetValue
        // receives P-100. Because setText also fires the watcher, the timer then restarts and
        // pushes the non-empty value again after 250 ms.
        TextView materialCodeView = (TextView) findViewWithTag("materialCode");

        if (getDefaultValue() != null) {
            // set to defaultValue if not empty
            if (!getValue().equals(getDefaultValue())) {
                materialCodeView.setText(getDefaultValue());

                AsyncSetValue setValue = new AsyncSetValue(mContext, parentLayout, valueUpdater,
                        getName(), getWidgetId(), getValue(),
                        false, false);
                setValue.execute();
            }
        } else {
            // With no default the target is the empty string; the timer restarted by this setText
            // skips its push because the value is empty.
            if (!getValue().equals("")) {
                materialCodeView.setText("");

                AsyncSetValue setValue = new AsyncSetValue(mContext, parentLayout, valueUpdater,
                        getName(), getWidgetId(), getValue(),
                        false, false);
                setValue.execute();
            }
        }
    }

    /**
     * Returns the View for this widget
     */
    public View getView() {
        return this;
    }


    /**
     * Sets the LinearLayout for this widget
     *
     * @param mainLayout
     */
    @Override
    public void setLinearLayout(LinearLayout mainLayout) {
        this.parentLayout = mainLayout;
    }

    /**
     * Sets the flag for removal
     *
     * @param remove
     */
    public void setRemoveFlag(boolean remove) {
        this.remove = remove;
    }

    /**
     * Method for checking if this widget should be removed
     *
     * @return
     */
    public boolean isRemovable() {
        return remove;
    }

    /**
     * True when a WidgetOption row for this widget id has the value 'property:spareParts'.
     */
    private boolean isSparePartsWidget(Context context, WidgetEntry widget) {
        return WidgetDataManager.getBooleanWidgetProperty(context,
                "select 1 from WidgetOption wo where wo.widget = ? and wo.value = 'property:spareParts'",
                new String[]{widget.getId()});
    }

    /**
     * Runs a synchronous query on each text change, holding DBHelper.lock. It returns the
     * translation for Common.getLanguage() when one exists, otherwise the product's own
     * description. It returns null when no product has the code or the query throws.
     */
    private String getMaterialDescription(Context context, String materialCode) {
        String retValue = null;
        synchronized (DBHelper.lock) {

            DBHelper dbHelper = null;
            SQLiteDatabase db = null;
            Cursor myCursor = null;
            try {
                dbHelper = DBHelper.getInstance(context);
                db = dbHelper.getReadableDatabase();
                myCursor = db.rawQuery("select ifnull(tra.text, p.description) as description from Product p "
                        + "left outer join ProductTranslation tra on tra.product = p.id and tra.locale = ? "
                        + " where p.code = ?", new String[]{Common.getLanguage(), materialCode});

                if (myCursor.moveToFirst()) {
                    retValue = myCursor.getString(0);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                // The cursor and helper are closed in finally, so this cleanup also runs when the
                // query throws.
                if (myCursor != null) {
                    myCursor.close();
                }
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }

        }
        return retValue;
    }
}

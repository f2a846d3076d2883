/*
 * Shows a list of value/description rows as radio buttons and pushes each new choice through
 * AsyncSetValue to the ValueUpdater. It is built either from XML attributes or from a WidgetEntry
 * and TaskAttachmentEntry, which also supply the default. setAdapter rebuilds the buttons.
 * setSearchable shows the search field and calls setAdapter again on every text change. The chosen
 * value lives in the checked button's tag, and getValue copies it into the value field. The
 * selection listener reads parentLayout and valueUpdater when a choice is made, so set them with
 * setLinearLayout and setValueUpdater before the user interacts.
 */
package omd.android.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import omd.android.R;
import omd.android.db.DBHelper;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.widgets.NameDescriptionAdapter;
import omd.android.db.widgets.WidgetEntry;
import omd.android.util.Common;

public class Radio extends LinearLayout implements Widget, ListWidget {

    public static final String TAG = Radio.class.getCanonicalName();
    private Context mContext;
    private LinearLayout parentLayout;

    String name;
    String value;
    String id;
    String defaultValue;
    ValueUpdater valueUpdater;

    private boolean remove;


    /**
     * No layout is inflated here, so the tag lookups behind getRadioGroup, getPrompt and
     * getSearchable find nothing until one is added.
     */
    public Radio(Context context) {
        super(context);
        this.mContext = context;
    }


    public Radio(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.radio_container, this);
        // The search field stays hidden until setSearchable makes it visible.
        getSearchable().setVisibility(GONE);
        processAttributes(attrs);
    }


    public Radio(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.radio_container, this);
        getSearchable().setVisibility(GONE);
        processAttributes(attrs);
    }

    /**
     * Name, id and default are set before inflation because retrieveDefault needs only the
     * entries, not the views.
     */
    public Radio(Context c, WidgetEntry we, TaskAttachmentEntry tae) {
        super(c);
        this.mContext = c;
        setName(we.getName());
        setWidgetId(we.getId());
        retrieveDefault(we, tae);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.radio_container, this);
        // set the prompt
        ((TextView) findViewWithTag("prompt")).setText(we.getPrompt());
        getSearchable().setVisibility(GONE);
    }


    protected void processAttributes(AttributeSet attrs) {

        if (attrs != null) {
            // retrieve the prompt attribute
            TypedArray a =
                    getContext().obtainStyledAttributes(attrs, R.styleable.ListOfValues, 0, 0);

            String prompt = a.getString(R.styleable.ListOfValues_prompt);

            // set the prompt
            getPrompt().setText(Common.isNull(prompt, "Undefined Prompt"));

            // The TypedArray is released after use, as the framework requires.
            a.recycle();
        }
    }

    /**
     * An extra value keyed "default" plus the widget name takes precedence. For a widget named
     * "color" that key is "defaultcolor". When it is empty, the widget entry's default is
     * evaluated against the task attachment instead.
     */
    protected void retrieveDefault(WidgetEntry we, TaskAttachmentEntry tae) {
        String defaultFromExtraValues = tae.getExtraValue("default" + we.getName());
        Log.d(TAG, "Provided default value on LOV: " + defaultFromExtraValues);
        if (Common.isEmpty(defaultFromExtraValues)) {
            this.setDefaultValue(tae.getEvaluatedStringDefaultValue(mContext, we.getDefaultValue()));
        } else {
            this.setDefaultValue(defaultFromExtraValues);
        }
        Log.d(TAG, "Default value on LOV: " + this.getDefaultValue());
    }

    @Override
    public void setAdapter(NameDescriptionAdapter n, String initialValue) {
        Resources resources = getContext().getResources();
        Resources.Theme theme = getContext().getTheme();

        RadioGroup rg = getRadioGroup();
        // The listener is detached before the rebuild, so clearing, adding and the programmatic
        // check below do not send values. It is attached again at the end.
        rg.setOnCheckedChangeListener(null);
        rg.removeAllViews();
        rg.clearCheck();
        for (int i = 0; i < n.getCount(); i++) {
            RadioButton btn = new RadioButton(getContext());
            btn.setText(n.getDescription(i));
            // The tag carries the stored value that getValue and getValue(group, id) return.
            btn.setTag(n.getValue(i));
            // The adapter id becomes the button's view id, which the group reports as checkedId
            // and getIdentifier returns. A non-numeric id throws NumberFormatException.
            btn.setId(Integer.parseInt(n.getId(i)));
            btn.setButtonTintMode(PorterDuff.Mode.SRC_ATOP);
            btn.setButtonTintList(resources.getColorStateList(R.color.radio_button_color_state_lists, theme));
            rg.addView(btn);
        }
        // An explicit initialValue wins over the default. With initialValue null and default "B"
        // at adapter position 2, the third button is checked. Positions match child indexes
        // because buttons were added in adapter order.
        if (initialValue != null || Common.isNotEmpty(getDefaultValue())) {
            int pos = n.findValuePosition(initialValue != null ? initialValue : getDefaultValue());
            if (pos >= 0) {
                RadioButton rb = (RadioButton) rg.getChildAt(pos);
                rg.check(rb.getId());
            }
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                MobileUIHelper.clearFocusAndHideKeyboard(group);
                // -1 means no button is checked, as after clearCheck, so nothing is sent.
                if (checkedId != -1) {
                    try {
                        new AsyncSetValue(mContext, parentLayout, valueUpdater, getName(), getWidgetId(), getValue(group, checkedId), true, true).execute();
                    } catch (Exception e) {
                        // A failure starting the update is shown to the user as a database-failure
                        // alert instead of propagating.
                        Common.alert(getContext(), R.string.dbFailure, e);
                    }
                }
            }
        });
    }

    public RadioGroup getRadioGroup() {
        return (RadioGroup) findViewWithTag("radiogroup");
    }

    public TextView getPrompt() {
        return (TextView) findViewWithTag("prompt");
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWidgetId(String id) {
        this.id = id;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getWidgetId() {
        return id;
    }

    /**
     * Returns the checked button's view id, which is the adapter id, or -1 when none is checked.
     */
    public int getSelectedItemPosition() {
        return getRadioGroup().getCheckedRadioButtonId();
    }

    /**
     * Refreshes the cached value from the checked button's tag. With nothing checked, the last
     * cached or set value is returned unchanged.
     */
    @Override
    public String getValue() {
        RadioGroup group = getRadioGroup();
        int id = group.getCheckedRadioButtonId();
        if (id != -1) {
            this.setValue(((RadioButton) group.findViewById(id)).getTag()
                    .toString());
        }
        return value;
    }

    /**
     * The id must belong to a button in the group; otherwise findViewById gives null and the cast
     * chain fails.
     */
    public String getValue(RadioGroup group, int id) {
        return ((RadioButton) group.findViewById(id)).getTag()
                .toString();
    }

    /**
     * Yields "-1" when no button is checked.
     */
    public String getIdentifier() {
        return Integer.toString(this.getRadioGroup().getCheckedRadioButtonId());
    }

    @Override
    public void clearValue() {
    }

    @Override
    public void clearFocus(boolean searchable) {
    }

    /**
     * Each child is disabled explicitly, since disabling the RadioGroup alone leaves its buttons
     * clickable.
     */
    @Override
    public void setEditable(boolean editable) {
        RadioGroup group = getRadioGroup();
        group.setEnabled(editable);

        for (int index = 0; index < group.getChildCount(); index++) {
            View view = group.getChildAt(index);
            view.setEnabled(editable);
        }
    }

    @Override
    public void setValueUpdater(ValueUpdater valueUpdater) {
        this.valueUpdater = valueUpdater;
    }

    /**
     * The description is the checked button's visible text, taken from the adapter description.
     */
    public String getDescription() {
        RadioGroup group = getRadioGroup();
        RadioButton checkedButton = (RadioButton) group.findViewById(group.getCheckedRadioButtonId());
        if (checkedButton == null) {
            return null;
        }
        return checkedButton.getText().toString();
    }

    @Override
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * This widget exposes no attributes: a null list here, null values and a zero count below.
     */
    @Override
    public List<String> getAttributeNames() {
        return null;
    }

    @Override
    public String getAttributeValue(int index, String name) {
        return null;
    }

    @Override
    public int getElementCount() {
        return 0;
    }

    /**
     * Runs the query under DBHelper.lock and returns the first column of the first row. It returns
     * null when there are no rows or the query throws. The cursor and helper are closed in finally
     * either way.
     */
    public String getSqlPropertyQuery(Context context, String query, String[] columns) {
        String value = null;
        Cursor dbCursor = null;
        DBHelper dbHelper = null;
        synchronized (DBHelper.lock) {
            try {
                dbHelper = DBHelper.getInstance(context);
                dbCursor = dbHelper.getReadableDatabase().rawQuery(query, columns);
                if (dbCursor.moveToNext()) {
                    value = dbCursor.getString(0);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (dbCursor != null) dbCursor.close();
                if (dbHelper != null) dbHelper.close();
            }
        }
        return value;
    }

    @Override
    public void setSearchable(final String query, final WidgetEntry we, String value, final boolean searchableFillAll) {
        EditText searchable = getSearchable();
        searchable.setVisibility(View.VISIBLE);
        // read the values based on the sql property
        String parameter = searchableFillAll ? "" : "123456789abcdefghijklmnopqrstuvwxyz";
        String[] params = {we.getId(), "%" + parameter + "%", "%" + parameter + "%"};
        NameDescriptionAdapter adapter = new NameDescriptionAdapter(getContext(), query, params);
        setAdapter(adapter, value);
        // Every text change builds a fresh adapter and rebuilds the buttons. The current value is
        // passed so the selection survives when that value is still listed.
        searchable.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                String sValue = s.toString();
                String[] values = {we.getId(), "%" + (!searchableFillAll && Common.isEmpty(sValue) ? "123456789abcdefghijklmnopqrstuvwxyz" : sValue) + "%",
                        "%" + (!searchableFillAll && Common.isEmpty(sValue) ? "123456789abcdefghijklmnopqrstuvwxyz" : sValue) + "%"};
                NameDescriptionAdapter adapter = new NameDescriptionAdapter(getContext(), query, values);
                setAdapter(adapter, getValue());
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
    }

    @Override
    public EditText getSearchable() {
        return (EditText) findViewWithTag("searchable");
    }


    /**
     * Always reports itself as inline, and getView hands back this layout itself.
     */
    @Override
    public boolean isInline() {
        return true;
    }

    @Override
    public View getView() {
        return this;
    }


    @Override
    public void setLinearLayout(LinearLayout layout) {
        this.parentLayout = layout;
    }


    /**
     * The flag is only stored here and returned by isRemovable.
     */
    @Override
    public void setRemoveFlag(boolean remove) {
        this.remove = remove;
    }

    @Override
    public boolean isRemovable() {
        return this.remove;
    }
}

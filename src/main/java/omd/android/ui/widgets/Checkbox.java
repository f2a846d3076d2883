/*
 * Shows a labelled checkbox for a task attachment. It starts checked or unchecked from the
 * attachment's stored local extra value or, when Common.isNotEmpty rejects that, from an evaluated
 * boolean default. Each tap saves the state as "true" or "false" through an AsyncSetValue
 * background task, using the value updater and parent layout that callers supply through
 * setValueUpdater and setLinearLayout. clearValue restores and saves the default the same way.
 */
package omd.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import omd.android.R;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.widgets.WidgetEntry;
import omd.android.util.Common;

public class Checkbox extends LinearLayout implements Widget {

    public static final String TAG = Checkbox.class.getName();
	
	String name;
	String id;
	String defaultValue;

    /**
     * Set only through setRemoveFlag and returned by isRemovable; nothing in this class acts on
     * it.
     */
    private boolean remove;
	
	ValueUpdater valueUpdater;
	
    boolean actualQuantityDiffers = false;

    int actualValue = -1;

    /**
     * Layout handed to every AsyncSetValue; stays null until setLinearLayout is called.
     */
    private LinearLayout parentLayout;

    private Context mContext;
	
	public Checkbox(Context context) {
        super(context);
        mContext = context;
    }
	
	public Checkbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.checkbox, this);
    }
	
	public Checkbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.checkbox, this);
    }
	
	public Checkbox(Context context, WidgetEntry widgetEntry, final TaskAttachmentEntry taskAttachmentEntry) {
		super(context);
        mContext = context;

		setName(widgetEntry.getName());
		setWidgetId(widgetEntry.getId());
		
	    LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.checkbox, this);

		// The inflated layout must tag its views "checkBox" and "checkBoxPrompt", because both are
		// looked up by tag rather than by id.
		final CheckBox checkBoxInput = (CheckBox) findViewWithTag("checkBox");
		TextView checkBoxPrompt = (TextView) findViewWithTag("checkBoxPrompt");
		checkBoxPrompt.setText(widgetEntry.getPrompt());

        retrieveDefault(widgetEntry, taskAttachmentEntry);

        String localExtraValue = taskAttachmentEntry.getLocalExtraValue(widgetEntry.getName());
        if (Common.isNotEmpty(localExtraValue)) {
            // A stored value takes precedence over the default; only the exact string "true"
            // checks the box, so "TRUE" or "1" leave it unchecked.
            checkBoxInput.setChecked("true".equals(localExtraValue));
        } else {
            checkBoxInput.setChecked("true".equals(getDefaultValue()));
        }

		checkBoxInput.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                MobileUIHelper.clearFocusAndHideKeyboard(v);
			    if (valueUpdater != null) {
			        // Clicks save with both trailing flags true, whereas clearValue passes both
			        // false; with no updater set, a tap changes only the view.
			        new AsyncSetValue(mContext, parentLayout, valueUpdater, getName(), getWidgetId(), getValue(),
                            true, true).execute();
			    }
			}
		});
	}
	
	@Override
	public void setLinearLayout(LinearLayout linearLayout) {
		parentLayout = linearLayout;
	}

    protected void retrieveDefault(WidgetEntry wE,
            TaskAttachmentEntry taE) {
        String evaluatedBooleanDefaultValue = TaskAttachmentEntry
                .getEvaluatedBooleanDefaultValue(mContext, wE,
                        taE);
        Log.d(TAG, "Provided default value on Checkbox Widget: "
                + evaluatedBooleanDefaultValue);
        setDefaultValue(evaluatedBooleanDefaultValue);
    }

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setValueUpdater(ValueUpdater valueUpdater) {
		this.valueUpdater = valueUpdater;
	}

	public boolean isInline() {
		return true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWidgetId() {
		return id;
	}

	public void setWidgetId(String id) {
		this.id = id;
	}

	public String getValue() {
		// Reports the live view state as "true" or "false", the same strings the constructor
		// compares against.
		return Boolean.toString(((CheckBox) findViewWithTag("checkBox")).isChecked());
	}
	
	public View getView() {
		return this;
	}

    public void setEditable(boolean editable) {
        CheckBox checkBoxInput = (CheckBox) findViewWithTag("checkBox");
        // A non-clickable CheckBox no longer toggles on tap, so the click listener and its save
        // are skipped as well.
        checkBoxInput.setClickable(editable);
    }

    @Override
    public void clearValue() throws Exception {
        CheckBox checkBoxInput = (CheckBox) findViewWithTag("checkBox");
        // Restores the evaluated default, e.g. a default of "false" unchecks a ticked box, then
        // saves that state with both flags false.
        checkBoxInput.setChecked("true".equals(getDefaultValue()));
        new AsyncSetValue(mContext, parentLayout, valueUpdater,
                getName(), getWidgetId(), getValue(), false, false).execute();
    }

	public List<String> getAttributeNames() {
		return null;
	}

	public String getAttributeValue(int i, String name) {
		return null;
	}

	public int getElementCount() {
		return 0;
	}

    public void setRemoveFlag(boolean remove) {
        this.remove = remove;
    }

    public boolean isRemovable() {
        return remove;
    }

    public void setValue(String value) {
        // Always throws, so the checked state cannot be set through this method; it changes only
        // by tapping or through clearValue.
        throw new RuntimeException("Method not implemented!");

    }
}

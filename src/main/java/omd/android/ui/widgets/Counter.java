/*
 * Shows a numeric value for a task attachment that the user edits in a dialog. Tapping the value
 * opens a numeric, optionally decimal, input, and accepting it writes the text back to the view
 * and saves it through an AsyncSetValue background task. The initial text is the attachment's
 * stored local extra value when present, otherwise a default evaluated according to the widget
 * type. An optional scan button launches CounterScanActivity with the attachment's quantity and
 * current scan count. setValueUpdater and setLinearLayout supply the updater and layout every save
 * uses, and the dialog and setValue skip saving when no updater is set.
 */
package omd.android.ui.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import omd.android.R;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.widgets.WidgetDataManager;
import omd.android.db.widgets.WidgetEntry;
import omd.android.util.Common;

public class Counter extends LinearLayout implements Widget {

    public static final String TAG = Counter.class.getName();

	String name;
	String id;
	String defaultValue;

    boolean editable = true;

    /**
     * Chosen once from WidgetDataManager.isDecimal in the constructor; showDialog uses it to
     * decide whether a decimal point is allowed in the input.
     */
    boolean decimal = false;

    private boolean remove;
	
	ValueUpdater valueUpdater;

    /**
     * Passed to every AsyncSetValue; null until setLinearLayout is called.
     */
    private LinearLayout parentLayout;

    boolean actualQuantityDiffers = false;

    int actualValue = -1;

    private Context mContext;

	public Counter(Context context) {
        super(context);
        mContext = context;
    }
	
	public Counter(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.counter, this);
    }
	
	public Counter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.counter, this);
    }
	
	public Counter(Context context, WidgetEntry widgetEntry, final TaskAttachmentEntry taskAttachmentEntry) {
		super(context);

        mContext = context;

		setName(widgetEntry.getName());
		setWidgetId(widgetEntry.getId());
		
	    LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.counter, this);

		// Views are found by tag; the "counter" view is read as a TextView here but cast to
		// EditText in setEditable, so the layout must supply an EditText under that tag.
		final TextView counter = (TextView) findViewWithTag("counter");
		final TextView prompt = (TextView) findViewWithTag("counterPrompt");
		prompt.setText(widgetEntry.getPrompt());

        retrieveDefault(widgetEntry, taskAttachmentEntry);

        String localExtraValue = taskAttachmentEntry.getLocalExtraValue(widgetEntry.getName());
        // Only null falls back to the default; a stored empty string is shown as empty text.
        if (localExtraValue != null) {
            counter.setText(localExtraValue);
        } else {
            counter.setText(getDefaultValue());
        }

        decimal = WidgetDataManager.isDecimal(widgetEntry);

		counter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
                MobileUIHelper.clearFocusAndHideKeyboard(v);
                showDialog(v);
			}
		});

        boolean scanAvailable;

        scanAvailable = WidgetDataManager.getBooleanWidgetProperty(mContext,
                "select 1 from WidgetOption wo where wo.widget = ? and wo.value = 'scan'", new String[] {widgetEntry.getId()});

        String barcodeScanner = PreferenceManager.getDefaultSharedPreferences(
                mContext).getString("barcodeScanner",
                "camera");

        boolean isKeyboardScannerEnabled = "keyboard".equals(barcodeScanner);

        ImageButton imageButton = (ImageButton) findViewWithTag("scanButton");
        // The button appears only when both hold: a WidgetOption row for this widget has the value
        // 'scan', and the barcodeScanner preference, which is "camera" when unset, is "keyboard".
        if (!scanAvailable || !isKeyboardScannerEnabled) {
            imageButton.setVisibility(GONE);
        } else {
            imageButton.setVisibility(VISIBLE);
            imageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The title stays empty when the context is not an Activity or the Activity
                    // has no title.
                    String taskTitle = "";
                    if (mContext instanceof Activity) {
                        CharSequence charSequence = ((Activity)mContext).getTitle();
                        if (charSequence != null) {
                            taskTitle = charSequence.toString();
                        }
                    }
                    // A failed count lookup is logged, and the activity then starts with a count
                    // of 0.
                    int currentScanCount = 0;
                    try {
                        currentScanCount = taskAttachmentEntry.getCurrentCountFromLocalExtra(mContext, getName());
                    } catch (Exception e) {
                        Log.e("Counter", "Error getting scan codes count", e);
                    }

                    Intent intent = new Intent(mContext, CounterScanActivity.class);
                    intent.putExtra("title", taskTitle);
                    // The quantity is cast to int, so a fractional quantity such as 2.5 would be
                    // sent as maxQuantity 2.
                    intent.putExtra("maxQuantity", (int) taskAttachmentEntry.getQuantity());
                    intent.putExtra("currentValue", String.valueOf(currentScanCount));
                    intent.putExtra("counterName", getName());
                    intent.putExtra("localExtra", taskAttachmentEntry.getLocalExtra());
                    intent.putExtra("productDescription", taskAttachmentEntry.getContent());
                    intent.putExtra("reference", taskAttachmentEntry.getReference());
                    // The remaining extras carry the attachment's data, and the activity is then
                    // started for a result with request code 1001.
                    intent.putExtra("unitOfMeasure", taskAttachmentEntry.getUnitOfMeasure());
                    ((Activity) mContext).startActivityForResult(intent, 1001);
                }
            });
        }
	}

    /**
     * Evaluates the default by widget type. For "integer", an evaluated 5 becomes "5"; for "real"
     * or "float", an evaluated 5 becomes "5.0" via Float.toString. Any other type leaves the
     * default unchanged, which is null unless it was set earlier.
     */
    protected void retrieveDefault(WidgetEntry wE,
            TaskAttachmentEntry taskAttachmentEntry) {

		String widgetType = wE.getWidgetType();
		if ("integer".equals(widgetType)) {
			setDefaultValue(Integer.toString(taskAttachmentEntry
					.getEvaluatedIntegerDefaultValue(wE.getDefaultValue())));
		} else if ("real".equals(widgetType) || "float".equals(widgetType)) {
			setDefaultValue(Float.toString(taskAttachmentEntry
					.getEvaluatedFloatDefaultValue(wE.getDefaultValue())));
		}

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
		// Returns the raw text without parsing, so the value saved is exactly what the dialog or
		// setValue placed in the view.
		return ((TextView) findViewWithTag("counter")).getText().toString();
	}

	public View getView() {
		return this;
	}

    public void setEditable(boolean editable) {
        EditText counter = (EditText) findViewWithTag("counter");
        // Passing false removes the click listener so the dialog no longer opens; passing true
        // does not reattach it.
        if (!editable) {
            counter.setOnClickListener(null);
        }
    }

    @Override
    public void clearValue() throws Exception {
        // Resets the text to the evaluated default and saves it with both flags false, whereas
        // edits pass true.
        TextView text = (TextView) findViewWithTag("counter");
        text.setText(getDefaultValue());
        new AsyncSetValue(mContext, parentLayout, valueUpdater, getName(), getWidgetId(), getValue(), false, false).execute();
    }

    /**
     * Builds a dialog whose message is the prompt text and whose only content is an EditText
     * prefilled with the current value.
     */
    protected void showDialog(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

		final TextView prompt = (TextView) findViewWithTag("counterPrompt");
		final TextView counter = (TextView) findViewWithTag("counter");

		builder.setMessage(prompt.getText());

		final EditText valueText = new EditText(getContext());
        valueText.setText(counter.getText());

        // No signed flag is set, so the field takes digits, plus a decimal point when decimal is
        // true, but no minus sign.
        valueText.setInputType(decimal ? InputType.TYPE_CLASS_NUMBER |  InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER);
        valueText.setSelectAllOnFocus(true);
        Counter.showVirtualKeyboard(getContext(), valueText);

        builder.setView(valueText);

        builder.setPositiveButton(getResources().getString(R.string.okButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The view is updated before the save starts because AsyncSetValue
                        // receives getValue(), which reads the view.
                        String value = valueText.getText().toString();
                        TextView taskWidgetCounter = (TextView) findViewWithTag("counter");
                        taskWidgetCounter.setText(value);

                        try {
                            if (valueUpdater != null) {
                                // Errors while starting the save raise a database-failure alert;
                                // anything thrown by the alert itself is only logged by the outer
                                // catch.
                                try {
                                    new AsyncSetValue(mContext, parentLayout, valueUpdater, getName(), getWidgetId(), getValue(), true,
                                            true).execute();
                                } catch (Exception e) {
                                    Common.alert(getContext(), R.string.dbFailure, e);
                                }
                            }
                        } catch (Exception e) {
                            Log.w(TAG, e);
                        }
                    }
                });

        // Cancel closes the dialog and leaves both the view and the stored value unchanged.
        builder.setNegativeButton(getResources().getString(R.string.cancelButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.show();
	}

    /**
     * Gives the view focus and asks the input method to show the soft keyboard 100 ms later. When
     * the view is not shown, the same steps run on its next attach to a window instead. Does
     * nothing when context is null.
     */
    public static void showVirtualKeyboard(Context context, final View view) {
        if (context != null) {
            final InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // Clearing focus first makes the following requestFocus a fresh focus change even if
            // the view already had focus.
            view.clearFocus();
            if (view.isShown()) {
                view.requestFocus();
                view.postDelayed(new Runnable() {
                    public void run() {
                        imm.showSoftInput(view, 0);
                    }
                }, 100);
            } else {
                try {
                    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

                        @Override
                        public void onViewAttachedToWindow(View v) {
                            view.requestFocus();
                            view.postDelayed(new Runnable() {
                                public void run() {
                                    imm.showSoftInput(view, 0);
                                }
                            }, 100);
                            // The listener removes itself so the keyboard is requested only on the
                            // first attach, and a detach before any attach removes it as well.
                            view.removeOnAttachStateChangeListener(this);
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                            view.removeOnAttachStateChangeListener(this);
                        }
                    });
                } catch (Exception e) {

                }
            }
        }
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

	@Override
	public void setLinearLayout(LinearLayout linearLayout) {
		parentLayout = linearLayout;
	}

    public void setRemoveFlag(boolean remove) {
        this.remove = remove;
    }

    public boolean isRemovable() {
        return remove;
    }

    public void setValue(String value) {
        // Mirrors the dialog's OK path: updates the view, then saves with both flags true only if
        // an updater has been set.
        TextView taskWidgetCounter = (TextView) findViewWithTag("counter");
        taskWidgetCounter.setText(value);

        if (valueUpdater != null) {
            new AsyncSetValue(getContext(), parentLayout, valueUpdater, getName(), getWidgetId(), getValue(), true,
                    true).execute();
        }
    }
}

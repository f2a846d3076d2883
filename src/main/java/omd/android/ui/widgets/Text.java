/*
 * Shows a prompt and a text field whose value comes from the attachment's stored local extra or,
 * failing that, a computed default. Edits are reported to a ValueUpdater through AsyncSetValue
 * tasks that carry the parent element layout given by setLinearLayout. In popup mode, editing goes
 * through a multi-line dialog that reports on OK. Otherwise each keystroke restarts a 250 ms
 * countdown that reports when it finishes, so a burst of typing yields one update. With the
 * personalName option, the default comes from shared preferences instead.
 */
package omd.android.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import omd.android.R;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.widgets.NameDescriptionAdapter;
import omd.android.db.widgets.WidgetEntry;
import android.os.CountDownTimer;
import omd.android.util.Common;

public class Text extends LinearLayout implements Widget {
	
	public static final String TAG = Text.class.getName();
	String widgetId;
	String name;
	String defaultValue;
	private Context mContext;
	ValueUpdater valueUpdater;
	private LinearLayout parentLayout;
	boolean actualQuantityDiffers = false;
	int actualValue = -1;
	boolean editable = true;
	/**
	 * Set from options; routes edits through the dialog instead of the countdown timer.
	 */
	boolean popup = false;
	boolean personalName = false;
	boolean remove = false;

	public Text(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.text, this);
	}

	public Text(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.text, this);
	}

	public Text(Context context) {
		super(context);
		mContext = context;
	}

	public Text(final Context context, final WidgetEntry widgetEntry, final TaskAttachmentEntry taskAttachmentEntry, NameDescriptionAdapter options) {
		super(context);
		mContext = context;
		setName(widgetEntry.getName());
		setWidgetId(widgetEntry.getId());
		LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		inflater.inflate(R.layout.text, this);
		final EditText text = (EditText) findViewWithTag("text");
		((TextView)findViewWithTag("textPrompt")).setText(widgetEntry.getPrompt());
		// The default is computed and the options read before the initial text is chosen, because
		// getDefaultValue depends on personalName.
		retrieveDefault(widgetEntry, taskAttachmentEntry);
		processOptions(options);
		String value = taskAttachmentEntry.getLocalExtraValue(widgetEntry.getName());
		// A non-empty stored value wins; a null or empty one falls back to the default.
		if (value != null && !"".equals(value)) {
			text.setText(value);
		}
		else {
			text.setText(getDefaultValue());
		}
		if (popup) {
			text.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDialog(v);
				}
			});
		}
		else {
			text.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Each change cancels and restarts the timer, so only the last change within
					// 250 ms triggers an update.
					if (onTextChangeTimer != null)
						onTextChangeTimer.cancel();
					onTextChangeTimer.start();
				}
			});
		}
		// In popup mode, gaining focus also opens the dialog, so it is reached both by click and
		// by focus.
		text.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (popup == true && v.getId() == text.getId()) {
					if(hasFocus)
						showDialog(v);
				}
			}
		});
	}
	
	/**
	 * Countdown used to delay updates while typing. onFinish reports the current text only when an
	 * updater is set and Common.isNotEmpty accepts the text, and it logs any failure.
	 */
	CountDownTimer onTextChangeTimer = new CountDownTimer(250, 50) {
		public void onTick(long millisUntilFinished) {
		}
		public void onFinish() {
			try {
				if (Text.this.valueUpdater != null && Common.isNotEmpty(getValue())) {
					try {
						new AsyncSetValue(mContext, parentLayout, Text.this.valueUpdater, getName(), getWidgetId(), getValue(), true, true).execute();
					}
					catch (Exception ex) {
						Common.alert(getContext(), R.string.dbFailure, ex);
					}
				}
				Log.w(TAG, "setValue triggered");
			}
			catch (Exception ex) {
				Log.w(TAG, ex);
			}
		}
	};
	
	/**
	 * A default starting with //Task/, or having //Task/ right after an opening parenthesis, has
	 * the Task step removed and is evaluated by TaskDataManager. For example, "concat(//Task/a)"
	 * becomes "concat(//a)". Any other default is evaluated against the attachment entry, and a
	 * null default leaves defaultValue null.
	 */
	protected void retrieveDefault(WidgetEntry widgetEntry, TaskAttachmentEntry taskAttachmentEntry) {
		String value = null;
		if (widgetEntry.getDefaultValue() != null) {
			String str = widgetEntry.getDefaultValue().trim();
			if (str.matches("(^|.*\\()//Task/.*")) {
				str = str.replaceAll("^//Task/", "//");
				str = str.replaceAll("\\(//Task/", "(//");
				value = TaskDataManager.getEvaluatedStringDefaultValue(mContext, str);
			} 
			else
			value = taskAttachmentEntry.getEvaluatedStringDefaultValue(mContext, widgetEntry.getDefaultValue());
		}
		this.setDefaultValue(value);
	}

	public String getDefaultValue() {
		// With personalName set, the stored preference replaces defaultValue, and an empty string
		// is used when the preference is absent.
		if (personalName) {
			return PreferenceManager.getDefaultSharedPreferences(mContext).getString("personalName", "");
		}
		return defaultValue;
	}
	
	public void setDefaultValue(String value) {
		defaultValue = value;
	}

	public void setValueUpdater(ValueUpdater valueUpdater) {
		this.valueUpdater = valueUpdater;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWidgetId() {
		return widgetId;
	}

	public void setWidgetId(String id) {
		this.widgetId = id;
	}

	@Override
	public String getValue() {
		TextView text=(TextView) findViewWithTag("text");
		return text.getText().toString();
	}

	@Override
	public void setEditable(boolean editable) {
		TextView text=(TextView) findViewWithTag("text");
		text.setEnabled(editable);
	}
	
	/**
	 * Resets the field to the default, or to empty when there is none, and reports the change only
	 * if the text actually differed. These updates skip the visibility check and extra-value
	 * extraction.
	 */
	@Override
	public void clearValue() throws Exception {
		EditText text = (EditText) findViewWithTag("text");
		if (getDefaultValue() != null) {
			if (!getValue().equals(getDefaultValue())) {
				//reset to default value
				text.setText(getDefaultValue());
				new AsyncSetValue(mContext, parentLayout, valueUpdater, getName(), getWidgetId(), getValue(), false, false).execute();
			}
		}
		else {
			if (!getValue().equals("")) {
				text.setText("");
				new AsyncSetValue(mContext, parentLayout, valueUpdater, getName(), getWidgetId(), getValue(), false, false).execute();
			}
		}
	}
	
	/**
	 * Opens a dialog prefilled with the current text under the prompt. OK copies the input into
	 * the field and reports it when an updater is set; Cancel changes nothing.
	 */
	protected void showDialog(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
		TextView textPrompt = (TextView) findViewWithTag("textPrompt");
		TextView text = (TextView) findViewWithTag("text");
		alert.setMessage(textPrompt.getText());
		final EditText input = new EditText(this.getContext());
		input.setText(text.getText());
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		input.setLines(5);
		input.setSelectAllOnFocus(true);
		showVirtualKeyboard(getContext(), input);
		alert.setView(input);
		alert.setPositiveButton(getResources().getString(R.string.okButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				((TextView) findViewWithTag("text")).setText(value);
				try {
					if (Text.this.valueUpdater != null) {
						new AsyncSetValue(mContext, parentLayout, Text.this.valueUpdater, getName(), getWidgetId(), getValue(), true, true).execute();
					}
				}
				catch (Exception ex) {
					Log.w(TAG, ex);
				}
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	/**
	 * If the view is already shown, it is focused and the soft keyboard is requested at once.
	 * Otherwise the request is posted once the view attaches to a window, and the listener removes
	 * itself on attach or detach, so it acts at most once.
	 */
	public static void showVirtualKeyboard(Context context, final View view) {
		if (context == null)
			return;
		final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		view.clearFocus();
		if (view.isShown()) {
			view.requestFocus();
			imm.showSoftInput(view, 0);
		} else {
			try {
				view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
					public void onViewAttachedToWindow(final View v) {
						view.post(new Runnable() {
							public void run() {
								view.requestFocus();
								imm.showSoftInput(view, 0);
							}
						});
						view.removeOnAttachStateChangeListener(this);
					}

					public void onViewDetachedFromWindow(View v) {
						view.removeOnAttachStateChangeListener(this);
					}
				});
			} catch (Throwable thr) {
				// ignore
			}
		}
	}
	
	/**
	 * Reads the popup and personalName options; a missing option leaves its flag false.
	 */
	protected void processOptions(NameDescriptionAdapter options) {
		int indexPopup = options.findValuePosition("popup");
		int indexPersonalName = options.findValuePosition("personalName");
		if (indexPopup >= 0) {
			String val = options.getDescription(indexPopup);
			try {
				popup = Boolean.parseBoolean(val);
			} catch (Exception ex) {
			}
		}
		if (indexPersonalName >= 0) {
			String val = options.getDescription(indexPersonalName);
			try {
				personalName = Boolean.parseBoolean(val);
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void setLinearLayout(LinearLayout parentLayout) {
		this.parentLayout = parentLayout;
	}

	@Override
	public void setRemoveFlag(boolean removeFlag) {
		this.remove = removeFlag;
	}

	@Override
	public boolean isRemovable() {
		return this.remove;
	}

	@Override
	public void setValue(String value) {
		EditText editText = (EditText)findViewById(R.id.EditText1);
		editText.setText(value);
		new AsyncSetValue(mContext, parentLayout, valueUpdater, name, widgetId, value, true, true).execute();
	}

	@Override
	public List<String> getAttributeNames() {
		return null;
	}

	@Override
	public String getAttributeValue(int element, String attributeName) {
		return null;
	}
	
	@Override
	public int getElementCount() {
		return 0;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean isInline() {
		return true;
	}
	
}

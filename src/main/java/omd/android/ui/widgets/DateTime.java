/*
 * Shows a date-time value as text and lets the user change it with a date dialog followed by a
 * time dialog. The first value shown is the attachment's stored value for the widget name if there
 * is one, otherwise the evaluated default. Each picked value is written to the text and saved
 * through AsyncSetValue with the widget's name and id. clearValue writes and saves the default the
 * same way. setValueUpdater and setLinearLayout supply what that save uses; until an updater is
 * set, setValue only changes the text.
 */
package omd.android.ui.widgets;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import omd.android.R;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.widgets.NameDescriptionAdapter;
import omd.android.db.widgets.WidgetEntry;
import omd.android.util.Common;

/**
 * Date and time widget. Its value is "yyyy-MM-dd HH:mm:ss", shown in the view tagged "datetime";
 * a tap picks a date and then a time, and the value is saved through the value updater.
 */
public class DateTime extends LinearLayout implements Widget {

	/**
	 * Locale.US keeps the digits ASCII whatever the device locale, so stored values parse back the
	 * same way.
	 */
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	private final Context mContext;
	private String name;
	private String widgetId;
	private String defaultValue;
	private ValueUpdater valueUpdater;
	private LinearLayout parentLayout;
	/**
	 * This flag is only stored and reported back by isRemovable.
	 */
	private boolean remove;
	private boolean editable = true;

	public DateTime(Context context, WidgetEntry widgetEntry, TaskAttachmentEntry taskAttachmentEntry,
			NameDescriptionAdapter options) {
		super(context);
		mContext = context;
		name = widgetEntry.getName();
		widgetId = widgetEntry.getId();
		LayoutInflater.from(context).inflate(R.layout.datetime, this);
		((TextView) findViewWithTag("datetimePrompt")).setText(widgetEntry.getPrompt());
		defaultValue = taskAttachmentEntry.getEvaluatedDateTimeDefaultValue(context, widgetEntry, format);
		String value = taskAttachmentEntry.getLocalExtraValue(name);
		// A non-empty stored value wins over the default.
		getText().setText(Common.isNotEmpty(value) ? value : Common.isNull(defaultValue, ""));
		getText().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden even when the widget is not editable.
				MobileUIHelper.clearFocusAndHideKeyboard(v);
				if (editable) {
					pickDate();
				}
			}
		});
	}

	private TextView getText() {
		return (TextView) findViewWithTag("datetime");
	}

	private void pickDate() {
		// One calendar carries the date from the first dialog into the time dialog, so both steps
		// change the same value.
		final Calendar calendar = Calendar.getInstance();
		try {
			Date date = format.parse(getValue());
			calendar.setTime(date);
		} catch (Exception e) {
			// no value yet: start at now
		}
		new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
				// Setting the date keeps the hour and minute of the previous value, which then
				// preset the time dialog.
				calendar.set(year, month, dayOfMonth);
				new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
						calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(Calendar.MINUTE, minute);
						// Seconds are zeroed, so picking 9:05 gives a value ending in 09:05:00.
						calendar.set(Calendar.SECOND, 0);
						setValue(format.format(calendar.getTime()));
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
						DateFormat.is24HourFormat(mContext)).show();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	public void setValue(String value) {
		getText().setText(value);
		if (valueUpdater != null) {
			// The text shows the new value at once, and the save runs in the background.
			new AsyncSetValue(mContext, parentLayout, valueUpdater, name, widgetId, value, true, true).execute();
		}
	}

	@Override
	public String getValue() {
		return getText().getText().toString();
	}

	/**
	 * Resets to the default and saves it, as the other widgets do.
	 */
	@Override
	public void clearValue() throws Exception {
		getText().setText(Common.isNull(defaultValue, ""));
		// Unlike setValue, this save passes false for both flags.
		new AsyncSetValue(mContext, parentLayout, valueUpdater, name, widgetId, getValue(), false, false).execute();
	}

	@Override
	public void setEditable(boolean editable) {
		this.editable = editable;
		// Turning editing off both blocks the picker in the click handler and disables the text
		// view.
		getText().setEnabled(editable);
	}

	@Override
	public boolean isInline() {
		return true;
	}

	@Override
	public String getWidgetId() {
		return widgetId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setValueUpdater(ValueUpdater valueUpdater) {
		this.valueUpdater = valueUpdater;
	}

	@Override
	public void setLinearLayout(LinearLayout linearLayout) {
		parentLayout = linearLayout;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public List<String> getAttributeNames() {
		// The widget has a single value with no elements or attributes, so these methods return
		// null and 0.
		return null;
	}

	@Override
	public String getAttributeValue(int element, String attributeName) {
		return null;
	}

	@Override
	public void setRemoveFlag(boolean remove) {
		this.remove = remove;
	}

	@Override
	public boolean isRemovable() {
		return remove;
	}

	@Override
	public int getElementCount() {
		return 0;
	}
}

/*
 * Builds one filter row per configured filter when the screen opens and stores the choices when it
 * pauses. onCreate loads the planned items of all tasks, narrowed by the intent's extras, and runs
 * each filter's XSL template over every item's extra. The distinct trimmed results, in sorted
 * order, fill that filter's spinner. The checkbox is ticked when the stored value is among them.
 * onPause writes the current task id and, for each row, the selected value or "-".
 */
package omd.android.ui.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.xml.transform.Transformer;

import omd.android.R;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.ParameterManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.util.Common;

/**
 * Filters for the planned items of the task screens. Filter n exists while the flow preference
 * taskDetailFilterTemplate&lt;n&gt; names a template; the template turns an item's extra into the
 * value the spinner offers, and filterNameParameter&lt;n&gt; labels the row. Leaving the screen
 * stores filter1, filter2 … ("-" for a filter that is off) for the task view binder.
 */
public class FilterActivity extends Activity {

	/**
	 * These two lists are filled in step, so index i in both belongs to filter i + 1.
	 */
	private final List<CheckBox> checks = new ArrayList<CheckBox>();
	private final List<Spinner> spinners = new ArrayList<Spinner>();

	/**
	 * The done/open choice of the task screens, stored as "null", "true" or "false".
	 */
	public static Boolean getDoneStatus(Context context, boolean serviceObjectLevel) {
		String status = ParameterManager.getStringValue(context, serviceObjectLevel
				? ParameterManager.SERVICE_OBJECT_FILTER_DONE_STATUS : ParameterManager.FILTER_DONE_STATUS, "null");
		// Any stored text other than "null" gives a Boolean: "true" in any letter case gives TRUE,
		// and anything else, including "false", gives FALSE.
		return "null".equals(status) ? null : Boolean.valueOf(status);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_layout);
		Intent intent = getIntent();
		List<TaskAttachmentEntry> items = AttachmentDataManager.getItemsPlanned(this,
				TaskDataManager.getAllTaskIds(this), true, intent.getBooleanExtra("isSignature", false),
				intent.getStringExtra("extraClause"), intent.getBooleanExtra("serviceObjectLevel", false),
				intent.getStringExtra("serviceObjectId"));
		LinearLayout filterView = findViewById(R.id.filterView);
		// Numbering must have no gaps: with templates 1, 2 and 4 only two rows appear, because the
		// loop stops at the first missing number.
		for (int n = 1; FlowPreferenceManager.getStringValue(this, "taskDetailFilterTemplate" + n, null) != null; n++) {
			Transformer xsl = AttachmentDataManager.getXSL(this, "taskDetailFilterTemplate" + n, null);
			TreeSet<String> values = new TreeSet<String>();
			// If the template or the item list is missing, the spinner stays empty, but the row is
			// still shown.
			for (int i = 0; items != null && xsl != null && i < items.size(); i++) {
				String value = Common.getTransformationResult(items.get(i).getExtra(), xsl);
				if (Common.isNotEmpty(value)) {
					// The TreeSet drops duplicates and sorts, so results "B", " A" and "B " give
					// the choices A, B.
					values.add(value.trim());
				}
			}
			List<String> valueList = new ArrayList<String>(values);
			View row = getLayoutInflater().inflate(R.layout.filter_row, filterView, false);
			CheckBox check = row.findViewById(R.id.filter_check);
			check.setText(FlowPreferenceManager.getStringValue(this, "filterNameParameter" + n, ""));
			Spinner spinner = row.findViewById(R.id.filter_spinner);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, valueList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// A stored value that is no longer among the choices, or the "-" default, gives -1:
			// the box stays unticked and the spinner stays on its first choice.
			int stored = valueList.indexOf(ParameterManager.getStringValue(this, "filter" + n, "-"));
			check.setChecked(stored >= 0);
			if (stored >= 0) {
				spinner.setSelection(stored);
			}
			filterView.addView(row);
			checks.add(check);
			spinners.add(spinner);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ParameterManager.setDBValue(this, "filterTaskId", TaskDataManager.getCurrentTaskId(this));
		for (int i = 0; i < checks.size(); i++) {
			// getSelectedItem is null when the spinner has no choices. Such a row, or any unticked
			// row, stores "-".
			Object value = spinners.get(i).getSelectedItem();
			ParameterManager.setDBValue(this, "filter" + (i + 1),
					checks.get(i).isChecked() && value != null ? value.toString() : "-");
		}
	}
}

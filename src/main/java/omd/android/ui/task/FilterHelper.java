package omd.android.ui.task;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.Transformer;

import omd.android.R;
import omd.android.db.ParameterManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.util.Common;

/**
 * Builds the attachment filter spinner of a task screen and keeps the chosen filter index per task
 * or per cluster lead task.
 */
public class FilterHelper {

	/**
	 * Separates the task id from the filter index in the stored "attachmentFilterIndex" value,
	 * e.g. "T42\t3".
	 */
	private static final String PREF_SEPARATOR = "\t";

	public static void setupFilter(Context context, final View screenView, final TaskEntry entry, final TaskViewActivity taskViewActivity, boolean payload, String userLeadTaskId) {
		final Spinner spinner = (Spinner) screenView.findViewById(R.id.taskAttachmentFilterSpinner);
		// Retrieves the XSL transformer for task detail form filter
		Transformer xslFormFilter = AttachmentDataManager.getXSL(context, "taskDetailFilterTemplate", "");

		if (xslFormFilter == null) {
			spinner.setVisibility(View.GONE);
		} else {
			// Insertion-ordered sets filled in step; an entry whose name or clause is already
			// present is skipped, so index i of names matches index i of clauses.
			Set<String> filterNameArray = new LinkedHashSet<>();
			Set<String> filterClauseArray = new LinkedHashSet<>();

			// Index 0 is always the "*" entry, which is also the fallback selection.
			filterNameArray.add("*"); // The all items choice
			filterClauseArray.add("*");

			// Builds the SQL Filter Clause
			List<TaskAttachmentEntry> itemsPlannedListForFilter = AttachmentDataManager.getItemsPlanned(
					context,
					TaskDataManager.getAllTaskIds(context, entry),
                    false,
					false,
					"*", payload, userLeadTaskId);
			if(itemsPlannedListForFilter != null) {
				for (TaskAttachmentEntry tae : itemsPlannedListForFilter) {
					String extra = tae.getExtra();
					// if there's nothing to do, next item
					if (Common.isEmpty(extra)) {
						continue;
					}

					// Gets the form filter entry data through XSL transformation
					String filterEntry = Common.getTransformationResult(extra, xslFormFilter);

					// if there's nothing to do, next item
					if (Common.isEmpty(filterEntry) || !filterEntry.contains("|")) {
						continue;
					}

					// The transformed entry is read as "clause|name"; anything after a second "|"
					// is ignored.
					String[] filterParts = filterEntry.split("\\|", -1);
					if (filterNameArray.contains(filterParts[1]) || filterClauseArray.contains(filterParts[0])) {
						continue;
					}
					filterNameArray.add(filterParts[1]);
					filterClauseArray.add(filterParts[0]);
				}
			}

			String[] filterNames = filterNameArray.toArray(new String[filterNameArray.size()]);
			String[] filterClause = filterClauseArray.toArray(new String[filterClauseArray.size()]);

			// Binds the spinner
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, filterNames);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(spinnerAdapter);
			spinner.setVisibility(View.VISIBLE);

			// if the last selection on the same task has been recorded, retrieve it
			spinner.setSelection(getFilterSelection(context));

			// The listener looks up the clause by spinner position in this array, so it must stay
			// aligned with filterNames.
			taskViewActivity.setClauseArray(filterClause);
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View view, int position, long arg3) {

				if(arg0 == null || view == null) {
					return;
				}

				// A task outside any collection stores its own external id; a clustered task
				// stores the lead task id so every task of the cluster shares one filter.
				if(Common.isEmpty(TaskDataManager.getCollectionId(view.getContext(), entry))) {
					// Keeps a record of the current filter
					ParameterManager.setDBValue(view.getContext(), "attachmentFilterIndex", entry.getExternalId() + PREF_SEPARATOR + Integer.toString(position));
				} else {
					// Keeps a record of the current filter for the first task of the cluster
					ParameterManager.setDBValue(view.getContext(), "attachmentFilterIndex", TaskDataManager.getLeadTaskId(view.getContext(), TaskDataManager.getCollectionId(view.getContext(), entry)) + PREF_SEPARATOR + Integer.toString(position));
				}

				taskViewActivity.showTask(screenView, entry, taskViewActivity.getClauseArray()[position]);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				// Nothing to do.
			}
		});
	}

	/**
	 * Returns the recorded filter index when it was stored for the current task or its cluster
	 * lead, else 0 (all items).
	 */
	public static int getFilterSelection(Context context) {
		String recordedId = ParameterManager.getStringValue(context, "attachmentFilterIndex", "");

		if (Common.isNotEmpty(recordedId)) {
			String taskId = recordedId.split(PREF_SEPARATOR)[0];
			// A stored value without the separator would throw here; setupFilter always writes
			// both parts.
			int recordedFilterIndex = Integer.parseInt(recordedId.split(PREF_SEPARATOR)[1]);
			TaskEntry currentTask = TaskDataManager.getCurrentTask(context);
			String collectionIdClause = TaskDataManager.getCollectionId(context, currentTask);

			if (Common.isEmpty(collectionIdClause)) {
				// if the selection is made on a standalone task and
				// the recorded filter index id is equal to the current task
				if (taskId.equals(currentTask.getExternalId())) {
					return recordedFilterIndex;
				}
			} else if (taskId.equals(//if the selection is made on a cluster and the recorded filter index id is equal to the leading task
					TaskDataManager.getLeadTask(
							context, collectionIdClause, true
					).getExternalId())) {
				return recordedFilterIndex;
			}
		}

		return 0;
	}
}

/*
 * Shows the attachments of the tasks returned by getAllTaskIds as a list and routes a tap on a row
 * to the matching viewer, editor or deletion. Each onResume rebuilds an SQL query from the intent
 * extras (scan code, sub type and the aggregation extras) and hands it to a
 * TaskAttachmentListAdapter. An empty result closes the activity at once. Taps go through
 * onItemClick, which opens stored documents, service objects or material editors, or deletes a
 * material row when the DELETE extra is "true". When started from the task detail fragment or from
 * itself, long-pressing a material row offers deletion and then relaunches this list.
 */
package omd.android.ui.task;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import omd.android.MaterialUsageActivity;
import omd.android.R;
import omd.android.db.ParameterManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskAttachmentListAdapter;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.db.tasks.TaskState;
import omd.android.util.Common;

/**
 * Registers itself as the item click listener in displayList, so onItemClick serves every list
 * built there.
 */
public class TaskAttachmentListActivity extends ListActivity implements AdapterView.OnItemClickListener {

	/**
	 * If set, planned items are opened in the service object view.
	 */
	boolean serviceObject = false;

	/**
	 * SUB_TYPE "material" or "itemsPlanned" switches displayList to the aggregated query, the
	 * task_attachment_item_row layout and ordering by reference; any other value or none gives the
	 * default list.
	 */
	public static final String SUB_TYPE = "subType";

	/**
	 * CONTENT, REFERENCE, PROCESS_FLOW and LOCAL_EXTRA are read only for those two sub types and
	 * passed to the aggregation clause; REFERENCE also restricts deletion in onItemClick.
	 */
	public static final String CONTENT = "content";

	public static final String REFERENCE = "reference";

	public static final String PROCESS_FLOW = "processFlow";

	public static final String LOCAL_EXTRA = "localExtra";

	public static final String SERVICE_OBJECT = "serviceObject";

	/**
	 * Matched against the whole content string and case-sensitively, so "a.pdf" matches but
	 * "a.PDF" does not and gets ".pdf" appended in guessBestFileName.
	 */
	private static final String PATTERN_PDF_EXTENSION = ".*\\.pdf";

	/**
	 * Compared with the lower-cased format, so "Application/PDF" still counts as a PDF type.
	 */
	private static final String PATTERN_PDF_MIME_TYPES =
			"(application/pdf|application/x-pdf|application/x-bzpdf|application/x-gzpdf)";

	/** Name of the class that started this activity. */
	public static final String CALLER_CLASS = "callerClass";

	/**
	 * If you add this extra to the intent of this activity with the value "true", the
	 * activity will delete the selected attachment instead of opening it.
	 */
	public static final String DELETE = "delete";

	/**
	 * Only attachments whose extra contains this code will be shown.
	 */
	public static final String SCAN_CODE = "scanCode";

	/**
	 * Set from the CALLER_CLASS extra; when it equals the class name of TaskDetailFragment or of
	 * this activity, long-press deletion is enabled and material rows open their editors.
	 */
	String callerClass;
	private static final String TAG = TaskAttachmentListActivity.class.getName();

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras are read once here but consulted on every displayList call and every tap.
		callerClass = getIntent().getStringExtra(CALLER_CLASS);
		serviceObject = getIntent().getBooleanExtra(SERVICE_OBJECT, false);
	}

	/**
	 * Runs on every onResume, so the list reflects changes made in the activities it starts.
	 * Parameters collect in selectionParamsList in the order of the ? placeholders: the task ids
	 * first, then those of the chosen filter.
	 */
	protected void displayList() {
		ListView list = getListView();
		list.setOnItemClickListener(this);
		List<String> taskIds = TaskDataManager.getAllTaskIds(this);
		String queryString = "select " + AttachmentDataManager.getFieldNames("ta")
				+ " from TaskAttachment ta where (" + AttachmentDataManager.getTaskIdClause(taskIds, "ta") + ")";
		List<String> selectionParamsList = new ArrayList<String>(taskIds);
		Log.d(TAG, "Opening task attachments for task " + TaskDataManager.getCurrentTask(this).getId());
		String subType = getIntent().getStringExtra(SUB_TYPE);
		String scanCode = getIntent().getStringExtra(SCAN_CODE);

		// A scan code overrides any sub type filter, though the ordering and layout below still
		// follow the sub type. Example: scan code A12 becomes the parameter %A12%, matching any
		// extra that contains A12 anywhere.
		if (Common.isNotEmpty(scanCode)) {
			queryString += "and ta.extra like ?";
			selectionParamsList.add("%" + scanCode + "%");
		} else if ((subType != null) && (subType.equals("material") || subType.equals("itemsPlanned"))) {
			// Planned and material rows are limited to attachment type 6 and narrowed further by
			// the aggregation clause, which is handed the parameter list built so far.
			queryString += " and ta.attachmentType = 6 ";
			String processFlow = getIntent().getStringExtra(PROCESS_FLOW);
			String reference = getIntent().getStringExtra(REFERENCE);
			String content = getIntent().getStringExtra(CONTENT);
			String localExtra = getIntent().getStringExtra(LOCAL_EXTRA);
			queryString += AttachmentDataManager.getAggregationWhereClause(null, list.getContext(), subType, reference, content, processFlow, localExtra, selectionParamsList);
		} else {
			// Exclude signature attachments (type 4, sub type signed) and delivered items.
			queryString += " and not (ta.attachmentType = ? and ta.subType = ?) and (ta.subType <> ?)";
			// Three values for the three placeholders just added, in the same order: the type, the
			// signed state name and itemsDelivered.
			selectionParamsList.add(Integer.toString(4));
			selectionParamsList.add(TaskState.signed.toString());
			selectionParamsList.add("itemsDelivered");
		}
		// Planned and material lists group by reference, then localExtra; all other lists show the
		// newest rows first.
		if ( (subType != null) && (subType.equals("material") || subType.equals("itemsPlanned"))) {
			queryString += " order by  ta.reference, ta.localExtra";
		} else {
			queryString += " order by ta.createdOn desc, ta.content asc";
		}
		// The adapter runs the query with the collected parameters; the row layout follows the
		// same sub type test as the filter.
		final TaskAttachmentListAdapter taskAttachmentListAdapter = new TaskAttachmentListAdapter(getBaseContext(),
				queryString,
				selectionParamsList.toArray(new String[selectionParamsList.size()]),
				(subType != null) && (subType.equals("material") || subType.equals("itemsPlanned"))
						? R.layout.task_attachment_item_row : R.layout.attachment_row);
		setListAdapter(taskAttachmentListAdapter);

		// With nothing to show the activity closes rather than displaying an empty list; this also
		// happens when the list reloads after its last row was deleted.
		if (taskAttachmentListAdapter.getCount() == 0) {
			finish();
			return;
		}
		if ((!Common.isEmpty(callerClass)) &&
				(callerClass.equals(TaskDetailFragment.class.getName()) ||
						callerClass.equals(TaskAttachmentListActivity.class.getName()))) {
			// Only material rows react, and only while the current task is not signed; returning
			// true consumes the long press in every case, so no tap is delivered along with it.
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				/* (non-Javadoc)
				 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
				 */
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View view, int position,
						long id) {
					final TaskAttachmentEntry taskAttachmentEntry = (TaskAttachmentEntry) taskAttachmentListAdapter.getItem(position);
					if (taskAttachmentEntry.getSubType().equals("material")) {
						TaskEntry task = TaskDataManager.getCurrentTask(TaskAttachmentListActivity.this);
						if ( task.getMobileState() != TaskState.signed) {
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(TaskAttachmentListActivity.this);
							alertDialog.setTitle(R.string.confirm);
							alertDialog.setIcon(R.drawable.delete);
							alertDialog.setMessage(R.string.deleteMaterial);
							alertDialog.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int which) {
											// Builds the arguments as all task ids followed by the
											// attachment id, matching the task id clause plus the
											// trailing id placeholder; for example, two task ids
											// give a three-element array.
											List<String> taskIds = TaskDataManager.getAllTaskIds(view.getContext());
											String[] selectionParams = new String[taskIds.size() + 1];
											String whereClause = AttachmentDataManager.getTaskIdClause(taskIds, null) + " and id = ?";
											String[] newSelectionParams = new String[taskIds.size() + 1];
											for (int i = 0; i < taskIds.size(); i++) {
												newSelectionParams[i] = taskIds.get(i);
											}
											newSelectionParams[taskIds.size()] = taskAttachmentEntry.getId();
											selectionParams = newSelectionParams;
											// A failed delete is only printed; the list is
											// relaunched either way.
											try {
												//delete the attachment
												AttachmentDataManager.deleteAttachment(view.getContext(), whereClause, selectionParams);
											} catch (Exception e) {
												e.printStackTrace();
											}

											// Reopens this list with CALLER_CLASS set to TAG,
											// which equals this class's name, so the long-press
											// handler is registered again; no other extras are
											// passed, so the reopened list takes the default
											// filter branch.
											Intent intent = new Intent(TaskAttachmentListActivity.this, TaskAttachmentListActivity.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											intent.putExtra(CALLER_CLASS, TaskAttachmentListActivity.TAG);
											startActivity(intent);
										}
									});
							alertDialog.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int which) {
											dialog.cancel();
										}
									});
							alertDialog.show();
						}
					}
					return true;
				}
			});
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		displayList();
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Log.d(TAG, "position = " + position);
		Object listItem = this.getListAdapter().getItem(position);
		if (listItem instanceof TaskAttachmentEntry) {
			TaskAttachmentEntry taskAttachmentEntry = (TaskAttachmentEntry) listItem;
			// Because && binds tighter than ||, this ignores taps on rows with no screen type and
			// sub type materialRequest, or on rows whose screen type is additionalRepair or
			// materialRequest.
			if ( ((Common.isEmpty(taskAttachmentEntry.getScreenType()))
					&& (taskAttachmentEntry.getSubType().equals("materialRequest")))
					||
					(! Common.isEmpty(taskAttachmentEntry.getScreenType())) &&
					(taskAttachmentEntry.getScreenType().equals("additionalRepair")||
							taskAttachmentEntry.getScreenType().equals("materialRequest")) ){
				//do nothing
			} else {
				// Type 5 rows are documents, opened either from a URI held in extra or from binary
				// content stored in the row.
				if (5 == taskAttachmentEntry.getAttachmentType()) {
					if (Common.isNotEmpty(taskAttachmentEntry.getExtra())) {
						Log.d(TAG, "Opening " + taskAttachmentEntry.getExtra());
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(taskAttachmentEntry.getExtra()));
						if (Common.isNotEmpty(taskAttachmentEntry.getFormat())) {
							i.setType(taskAttachmentEntry.getFormat());
						}
						// If no installed app handles the intent, an error sound plays and a toast
						// reports the unsupported MIME type.
						try {
							startActivity(i);
						} catch (ActivityNotFoundException e) {
							Common.playSound(getApplicationContext(), "error");
							Toast toast = Toast.makeText(getApplicationContext(), R.string.unsupportedMIMEType, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Log.d(TAG, "Opening content of type " + taskAttachmentEntry.getFormat());
						Intent i = new Intent(Intent.ACTION_VIEW, null);
						FileOutputStream fileOutputStream;
						try {
							// The name is built from content, id and format, so the same
							// attachment always maps to the same file name.
							String bestFileName = guessBestFileName(taskAttachmentEntry);

							// if the last document stored in the external files directory
							// differs from the newly created one, delete
							// the last one (if exists)
							cleanupDocuments(bestFileName);

							// The file goes to the app-specific external files directory and is
							// exposed through a FileProvider whose authority is the package name,
							// with read permission granted to the viewer; any exception, from
							// writing or from the provider, is only logged and nothing opens.
							File fileLoc = new File(getExternalFilesDir(null), bestFileName);
							fileOutputStream = new FileOutputStream(fileLoc);
							fileOutputStream.write(taskAttachmentEntry.getBinaryContent());
							fileOutputStream.close();

							Uri uriToFile = FileProvider.getUriForFile(this, getApplicationContext().getPackageName(), fileLoc);
							i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							i.setDataAndType(uriToFile, taskAttachmentEntry.getFormat());
							startActivity(i);
						} catch (Exception e) {
							Log.e(TAG, Common.getStackTrace(e));
						}
					}
				} else {
					// Planned items open the service object view when the SERVICE_OBJECT extra was
					// true, passing the task and reference; otherwise they open the quantity
					// editor for this attachment.
					if ("itemsPlanned".equals(taskAttachmentEntry.getSubType())) {
						if (serviceObject) {
							Intent intent = new Intent(this, ServiceObjectActivity.class);
							intent.putExtra("serviceObjectTaskId", taskAttachmentEntry.getTask());
							intent.putExtra("serviceObjectId", taskAttachmentEntry.getReference());
							startActivityForResult(intent, ServiceObjectActivity.SERVICE_OBJECT_REQUEST_CODE);
						} else {
							Intent intent = new Intent(this, ChangeQuantities.class);
							intent.putExtra("taskAttachmentId", taskAttachmentEntry.getId());
							startActivity(intent);
						}
					} else if (("material".equals(taskAttachmentEntry.getSubType()) ||
							"materialRequest".equals(taskAttachmentEntry.getSubType()))
							&& (TaskDetailFragment.class.getName().equals(callerClass) || TaskAttachmentListActivity.class.getName().equals(callerClass))) {
						// Reached only for material or materialRequest rows opened from the detail
						// fragment or this list. A process flow marks an additional repair, edited
						// in ChangeQuantities; otherwise MaterialUsageActivity opens.
						Intent materialIntent = new Intent();
						materialIntent.putExtra("taskAttachmentId", taskAttachmentEntry.getId());
						if (Common.isNotEmpty(taskAttachmentEntry.getProcessFlow())) {
							materialIntent.setClass(this, ChangeQuantities.class);
							materialIntent.putExtra("additionalRepair", true);
						} else {
							materialIntent.setClass(this, MaterialUsageActivity.class);
						}
						startActivity(materialIntent);
					} else {
						// Other sub types opened from those two callers ignore the tap; every case
						// below comes from some other caller.
						if (!("material".equals(taskAttachmentEntry.getSubType())
								|| "materialRequest".equals(taskAttachmentEntry.getSubType()))
								&& (TaskDetailFragment.class.getName().equals(callerClass) || TaskAttachmentListActivity.class.getName().equals(callerClass))) {
							// Do nothing
						} else {
							// With DELETE set to "true", a tap deletes the row instead, limited to
							// type 6 material rows whose reference equals the REFERENCE extra.
							// With three task ids the argument array has five entries: ids at 0 to
							// 2, the reference at 3, the attachment id at 4.
							if ("true".equals(getIntent().getStringExtra(DELETE))) {
								List<String> taskIds = TaskDataManager.getAllTaskIds(this);
								String whereClause = "(" + AttachmentDataManager.getTaskIdClause(taskIds, null) + ")" +
										" and attachmentType = 6 and subType = 'material'" +
										" and reference = ?" + " and id = ?";
								String[] selectionArgs = new String[taskIds.size() + 2];
								for (int i = 0; i < taskIds.size(); i++) {
									selectionArgs[i] = taskIds.get(i);
								}
								selectionArgs[taskIds.size()] = getIntent().getStringExtra(REFERENCE);
								selectionArgs[taskIds.size() + 1] = taskAttachmentEntry.getId();
								try {
									AttachmentDataManager.deleteAttachment(this, whereClause, selectionArgs);
								} catch (Exception e) {
									Common.alert(this, R.string.error, e);
								}
								// Finishes whether or not the deletion succeeded.
								finish();
							} else {
								// Same editor choice as the caller branch above, keyed on whether
								// the process flow is empty.
								Intent materialIntent = new Intent();
								if (Common.isEmpty(taskAttachmentEntry.getProcessFlow())) {
									materialIntent.setClass(this, MaterialUsageActivity.class);
									materialIntent.putExtra("taskAttachmentId", taskAttachmentEntry.getId());
								} else {
									materialIntent.setClass(this, ChangeQuantities.class);
									materialIntent.putExtra("taskAttachmentId", taskAttachmentEntry.getId());
									materialIntent.putExtra("additionalRepair", true);
								}
								startActivity(materialIntent);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * If a file with the passed {@code fileName} exists, it will be deleted.<br>
	 * Additionally, if another file has been stored as the 'last document' in
	 * the params db, this one will also be deleted if it exists.<br>
	 * Finally, {@code fileName} will be stored as the new 'last document' in the
	 * params db, unless it already is.
	 *
	 * @param fileName
	 *            the fileName to delete before creating a new one
	 */
	private void cleanupDocuments(String fileName) {
		File olderLoc =  new File(getExternalFilesDir(null), fileName);
		if(olderLoc.exists()) {
			olderLoc.delete();
		}

		// Example: stored last document "a-OMD-1", new name "b-OMD-2": both files are deleted if
		// present and "b-OMD-2" is recorded. Opening "b-OMD-2" again deletes only that file and
		// leaves the record as it is.
		String lastDocument = ParameterManager.getStringValue(this, "lastDocumentStored", null);
		if (Common.isNotEmpty(lastDocument) && !lastDocument.equals(fileName)) {
			File lastDocLoc =  new File(getExternalFilesDir(null), lastDocument);
			if(lastDocLoc.exists()) {
				lastDocLoc.delete();
			}
		}
		// The write is skipped when the name is already stored; an absent stored value never
		// equals a name, so it gets replaced.
		if(!fileName.equals(lastDocument)) {
			ParameterManager.setDBValue(this, "lastDocumentStored", fileName);
		}
	}

	/**
	 * Creates the file name for a document from its content, id and format.
	 *
	 * @param taskAttachmentEntry
	 *            The Attachment Entry
	 * @return the guessed fileName
	 */
	private String guessBestFileName(TaskAttachmentEntry taskAttachmentEntry) {

		String id = taskAttachmentEntry.getId();
		String content = taskAttachmentEntry.getContent();
		String mimeType = taskAttachmentEntry.getFormat();

		// Example: content "report", id "17", format "application/pdf" gives "report-OMD-17.pdf";
		// content "report.pdf" gives "report.pdf-OMD-17", because the extension check looks at
		// content, not at the built name.
		StringBuilder builder = new StringBuilder();
		builder.append(content);
		builder.append("-OMD-");
		builder.append(id);

		// check if this is a pdf file, fix missing pdf extension in file name
		if (Common.isNotEmpty(mimeType)
				&& (mimeType.toLowerCase().matches(PATTERN_PDF_MIME_TYPES) && (!content.matches(PATTERN_PDF_EXTENSION)))) {
			builder.append(".pdf");
		}

		return builder.toString();
	}
}

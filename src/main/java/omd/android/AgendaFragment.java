package omd.android;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import omd.android.communication.CommunicationProvider;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.ParameterManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.CombinedTaskListAdapter;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.db.tasks.TaskListAdapter;
import omd.android.events.RefreshEvent;
import omd.android.events.RefreshListener;
import omd.android.ui.task.FinishListener;
import omd.android.ui.task.TaskDetailActivity;
import omd.android.ui.task.TaskDetailFragment;
import omd.android.ui.widgets.AgendaHeader;
import omd.android.util.Common;

public class AgendaFragment extends Fragment implements FinishListener, RefreshListener, AgendaHeader.DateSelectorListener {




	TaskListAdapter taskListAdapter;
	private ListView listView;

	private boolean isStartOfDayMode = false;

	private AgendaHeader agendaHeader;
	private CommunicationProvider communicationProvider;


	// Swipe gesture detection fields
	private GestureDetector gestureDetector;

	// Swipe gesture configuration
	private static final int MIN_SWIPE_DISTANCE = 120;
	private static final int MAX_OFF_PATH = 250;
	private static final int THRESHOLD_VELOCITY = 200;

	public static final String TAG = "omd.android.AgendaFragment";
	public static final int TASK_DETAIL_REQUEST_CODE = 53250;
	private static final String DELIMITER_FORMAT = "(^|,)%s(,|$)";
	public static final int NOTIFICATION_PUSH_CLIENT_UNCERTIFIED_DEVICE = 4;


	public AgendaFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the main layout
		View view = inflater.inflate(R.layout.fragment_agenda, container, false);

		// Initialize list view
		this.listView = view.findViewById(R.id.agenda_list_view);

		// Initialize agenda header
		agendaHeader = new AgendaHeader(getActivity(), this);

		// Add the header to the layout
		View headerView = agendaHeader.inflateView(inflater, container);
		if (headerView != null && view instanceof ViewGroup) {
			((ViewGroup) view).addView(headerView, 0);
		}

		// Initialize the header (now context is available)
		agendaHeader.initialize(savedInstanceState);

		// Set up swipe gesture detection
		setupSwipeGestureDetection(view);

		return view;
	}

	public ListView getListView() {
		return this.listView;
	}

	public ListAdapter getListAdapter() {
		return this.listView != null ? this.listView.getAdapter() : null;
	}




	@Override
	public Context getContext() {
		return super.getContext();
	}


	@Override
	public void onResume() {
		super.onResume();

		// Refresh data when fragment becomes visible again
		onRefresh();

		// Forward to header
		if (agendaHeader != null) {
			agendaHeader.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Forward to header
		if (agendaHeader != null) {
			agendaHeader.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clean up resources
		if (agendaHeader != null) {
			agendaHeader.onDestroy();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		// Forward to header
		if (agendaHeader != null) {
			agendaHeader.onLowMemory();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView.setBackgroundResource(R.color.backgroundColor);
		listView.setTextFilterEnabled(true);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setDividerHeight(0);


		listView.setOnScrollListener(new AgendaOnScrollListener());

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (getActivity() instanceof MainActivity) {
					Object item;
					// The adapter is swapped under this same lock when a day is loaded, so the
					// item is read while holding it.
					synchronized (this) {
						item = taskListAdapter.getItem(position);
					}
					// Reset first so a long press on a non task row never keeps the date of an
					// earlier task.
					customMenuPositionDate = -1;
					if (item instanceof TaskEntry) {
						TaskEntry taskEntry = (TaskEntry) item;
						TaskDataManager.setCurrentTask(getContext(), taskEntry);

						customMenuPositionDate = taskEntry.getScheduled().getTime();
					} else {
						customMenuPositionDate = agendaHeader != null ?
							agendaHeader.getCurrentDate().getTime() : System.currentTimeMillis();
					}
					// The list is registered only while the menu opens so an ordinary long press
					// elsewhere does not show it.
					registerForContextMenu(listView);
					((MainActivity) getActivity()).openContextMenu(listView);
					unregisterForContextMenu(listView);
					return true;
				}
				return false;
			}
		});


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				onListItemClick((ListView) parent, v, position, id);

			}

		});



		setDualPane();
		Log.d(TAG, "dualPane = " + dualPane);
		// With two panes the detail area is filled at once with the current task, if any.
		if (dualPane) {
			showDetails(null);
		}


		// Initialize the header components
		updateDateDisplay();

		// Load the agenda unless start of day mode is active
		if (!isStartOfDayMode) {
			refreshCurrentDay();
		}
	}

	long customMenuPositionDate = -1;

	public long getCustomMenuPositionDate() {
		return customMenuPositionDate;
	}

	public void setCustomMenuPositionDate(long customMenuPositionDate) {
		this.customMenuPositionDate = customMenuPositionDate;
	}




	/**
	 * When an item in the list is selected, set the selection (for highlighting)
	 * and open the appropriate details view (fragment on tablet device or
	 * activity on phone device)
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		Common.setVisualResponse(v);

		// Items are not opened while start of day is shown for today
		if(isStartOfDayMode && isSameDay(agendaHeader.getCurrentDate(), new Date())){
			return;
		}
		TextView taskView = v.findViewById(R.id.taskViewId);
		if(taskView != null){
			TaskEntry taskEntry;
			synchronized (this) {
				taskEntry = (TaskEntry) taskListAdapter.getItem(position);

				// The selection is stored before the task is reloaded so the scroll position can
				// be restored even if the reload finds nothing.
				putSelectedTask(taskEntry.getId());

				String queryString = "select " + TaskDataManager.getFieldNames("t") + " from Task t where t.id = ?";
				String[] args = new String[] {
						 taskEntry.getId()
				};

				boolean showClosed = false;

				// Closed tasks are reloaded including closed entries, otherwise the query would
				// not return them and nothing would open.
				if (TaskEntry.isClosedState(taskEntry.getMobileState())) {
					showClosed = true;
				}

				List<Object> taskEntries = TaskDataManager.loadEntries(getActivity(), queryString, args, false, showClosed, false, false, false);
				if (taskEntries.size() > 0 && taskEntries.get(0) instanceof TaskEntry) {
					taskEntry = (TaskEntry) taskEntries.get(0);

					TaskDataManager.setCurrentTask(getContext(), taskEntry);

					String collectionId = TaskDataManager.getCollectionId(getActivity(), taskEntry);
					if (Common.isEmpty(collectionId)) {
						boolean openSingleTask = FlowPreferenceManager.getBooleanValue(getActivity(), "openServiceObjectSingleTask", false, taskEntry.getProcessFlow());
						final List<TaskEntry> previousSelection = getCollective(position, false);
						final List<TaskEntry> nextSelection = getCollective(position, true);
						// Grouping adjacent tasks is only offered for open tasks with at least one
						// neighbour that could join.
						if (!openSingleTask && !showClosed && (previousSelection.size() > 0 || nextSelection.size() > 0)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(getResources().getString(R.string.collectionQuestion));

							ImageView imageView = new ImageView(getContext());
							imageView.setImageResource(R.drawable.link);
							builder.setView(imageView);

							final TaskEntry taskAnchor = taskEntry;
							builder.setPositiveButton(getResources().getString(R.string.collectionYes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									setCollection(taskAnchor, previousSelection, nextSelection);
									showDetails(v);
								}
							});

							builder.setNegativeButton(getResources().getString(R.string.collectionNo), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showDetails(v);
								}
							});

							builder.show();

						} else {
							// With openServiceObjectSingleTask set, the neighbours are grouped
							// without asking.
							if (openSingleTask) {
								synchronized (this) {
									setCollection(taskEntry, previousSelection, nextSelection);
								}
							}
							showDetails(v);
						}
					} else {
						// A task already in a collection opens through its lead task when one
						// exists.
						TaskEntry leadTaskEntry = TaskDataManager.getLeadTask(getActivity(), collectionId, false);
						if (leadTaskEntry != null) {
							// use collection leader
							TaskDataManager.setCurrentTask(getContext(), leadTaskEntry);
						}
						showDetails(v);
					}
				}
			}
		} else if (listView.getAdapter().getItemViewType(position) == 3) {
			// this is the end of day button -- unless debug mode or there is an avoidable uncompleted task...
			if ( !FlowPreferenceManager.getBooleanValue(getActivity(), "debug", false) && listView.getAdapter().getCount() > 1) {
				Common.vibrate(getActivity());
			} else {
				Intent eodIntent = new Intent(getActivity(), EndOfDayActivity.class);
				getActivity().startActivityForResult(eodIntent, 53252);
			}
		}
	}

	/**
	 * The clicked task goes first and leads the new collection; each collection gets a fresh
	 * random id.
	 */
	protected void setCollection(TaskEntry taskEntry, List<TaskEntry> previousSelection, List<TaskEntry> nextSelection) {
		List<TaskEntry> newCollection = new ArrayList<>();
		newCollection.add(taskEntry);
		newCollection.addAll(previousSelection);
		newCollection.addAll(nextSelection);
		TaskDataManager.setCollection(getActivity(), UUID.randomUUID().toString(), taskEntry, newCollection);
	}

	boolean dualPane;

	void showDetails(View v) {
		// Nothing to show without a current task or while start of day is shown for today
		if (TaskDataManager.getCurrentTask(getContext()) == null || (isStartOfDayMode && isSameDay(agendaHeader.getCurrentDate(), new Date()))) {
			return;
		}
		// In dual pane the detail fragment replaces the pane; on a single pane the detail activity
		// starts with TASK_DETAIL_REQUEST_CODE for its result.
		if (dualPane) {
			TaskDetailFragment details = TaskDetailFragment.newInstance(this);

			// Execute a transaction, replacing any existing fragment
			// with this one inside the frame.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.details, details);
			ft.commit();

		} else {
			// Otherwise launch the task detail activity
			Intent intent = new Intent();
			intent.setClass(getActivity(), TaskDetailActivity.class);
			getActivity().startActivityForResult(intent, TASK_DETAIL_REQUEST_CODE);
		}
	}

	void hideDetails() {
		try {
			FragmentManager fm = getFragmentManager();
			TaskDetailFragment taskDetailFragment = (TaskDetailFragment) fm.findFragmentById(R.id.details);
			if (taskDetailFragment != null && taskDetailFragment.isVisible()) {
				// make it invisible by removing it
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(taskDetailFragment);
				ft.commit();
			}
		} catch (Exception e) {
			Log.d(TAG, Common.getStackTrace(e));
		}
	}


	public void populateList(Integer viewId) {
		// 0 requests the start of day view

		if(viewId != null && viewId.intValue() == 0){
			// Validate that current date is today
			Date currentDate = agendaHeader.getCurrentDate();
			boolean isToday = isSameDay(currentDate, new Date());

			if(isToday){
				isStartOfDayMode = true;
				// Load Start of Day mobileUI with special adapter
				listView.setAdapter(new StartOfTheDayListAdapter(this));

				// Adjust weight of listView
				if (listView != null && listView.getLayoutParams() != null) {
					ViewGroup.LayoutParams lp = listView.getLayoutParams();
					if (lp instanceof LinearLayout.LayoutParams) {
						LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
						// Height 0 with weight 1 makes the list fill the space left by the header
						// in a LinearLayout.
						llp.height = 0;
						llp.weight = 1;
						listView.setLayoutParams(llp);
					} else {
						lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
						listView.setLayoutParams(lp);
					}
					listView.requestLayout();
				}

				// Check and notify about uncertified device
				checkUncertifiedDevice();
				return;
			} else {
				// Not today, continue with normal display
				Log.d(TAG, "Start of Day requested but not displaying today - showing normal agenda instead");
			}
		}

		// Default case: show normal agenda
		updateDateDisplay();
		refreshCurrentDay();
	}

	private Map<String, String> selectedTasks = new HashMap<String, String>();

	/**
	 * A null id is stored as an empty string. The database is written only when the value changes,
	 * since scrolling calls this for every scroll event.
	 */
	private void putSelectedTask(String taskId) {
		if (taskId == null) {
			taskId = "";
		}
		String selectedTaskKey = getSelectedTaskParamKey();
		if (!taskId.equals(selectedTasks.get(selectedTaskKey))) {
			selectedTasks.put(selectedTaskKey, taskId);
			ParameterManager.setDBValue(getContext(), selectedTaskKey, taskId);
		}
	}

	public String getSelectedTaskParamKey() {
		// One selection per displayed day, keyed by the header date in yyyy-MM-dd.
		return "selectedTaskOnTabDate_" + new SimpleDateFormat("yyyy-MM-dd").format(agendaHeader.getCurrentDate());
	}

	/**
	 * End of day is offered only for today, and only when it has not already been done today;
	 * debug mode always allows it.
	 */
	protected boolean isEOD() {
		// Only check EOD if this is today's date
		if (isSameDay(agendaHeader.getCurrentDate(), new Date())) {
			Date endOfDayDate = ParameterManager.getDateTimeValue(getActivity(), "endOfDayDate", null);
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String endOfDayDateString = (endOfDayDate == null) ? "" : dateFormat.format(endOfDayDate);
			String nowDateSting =  dateFormat.format(new Date());
			boolean debug = FlowPreferenceManager.getBooleanValue(getActivity(), "debug", false);
			return (!nowDateSting.equals(endOfDayDateString) || debug);
		}
		return false;
	}

	public void populateListForDate(Date date) {
		try {
			String basicQueryString = getQueryForDate(date);
			String mobileUIQueryString = getMobileUIQueryForDate(getContext(), date);
			// Master configuration is used in the mobile UI query -- no need to define a selection

			String[] basicQueryArgsString = getArgsForDate(date);

			String closedTasksBasicQueryString = getClosedQuery();
			String[] closedTasksBasicQueryArgsString = getClosedArgsForDate(date);

			// The adapter field and the list adapter are swapped together under the lock that the
			// click handlers use.
			synchronized (this) {
				// Errors while building the adapter are logged and the previous list stays shown.
				boolean eod = isEOD();
				CombinedTaskListAdapter adapter = new CombinedTaskListAdapter(getContext(), basicQueryString,
					mobileUIQueryString,
					basicQueryArgsString,
					closedTasksBasicQueryString,
					closedTasksBasicQueryArgsString,
					eod);
				taskListAdapter = adapter;
				listView.setAdapter(adapter);

				// Adjust listView height
				if (listView != null && listView.getLayoutParams() != null) {
					ViewGroup.LayoutParams lp = listView.getLayoutParams();
					if (lp instanceof LinearLayout.LayoutParams) {
						LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
						llp.height = 0;
						llp.weight = 1;
						listView.setLayoutParams(llp);
					} else {
						lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
						listView.setLayoutParams(lp);
					}
					listView.requestLayout();
				}

				// Update date display and map markers when list changes
				if (agendaHeader != null) {
					agendaHeader.updateDisplay();
				}
				updateMapMarkers();
			}
		} catch (Exception e) {
			Log.d(TAG, Common.getStackTrace(e));
		}
	}

	public static String getQueryForDate(Date date) {
		// taskDate in WHERE is the date portion of the multiDate column denoted by the 'actualDateTime' column (if any)
		// it sort of resembles the scheduled column except that multiple dates are scheduled within the same day
		String basicQueryString = "SELECT " +
			// split multiDay in single day actualDateTime
			"(CASE WHEN(substr(t.actualDateTime, 0, 11) == '' OR substr(t.actualDateTime, 0, 11) IS NULL)" +
			" THEN (substr(t.scheduled, 0, 11))" +
			" ELSE (substr(t.actualDateTime, 0, 11))" +
			" END) as taskDate, " + TaskDataManager.getFieldNames("t") +
			" FROM Task t, Status s WHERE t.status = s.id AND ";

		// A task counts as closed when its status is closed or it has a closing attachment of the
		// bound type; a backToPlanner attachment only closes it if created after the task's last
		// update. The same condition, negated, selects the open tasks here.
		basicQueryString += "NOT (s.closed = 'true' OR EXISTS (SELECT 1 FROM TaskAttachment ta WHERE ta.task = t.id AND ta.attachmentType = ? " +
			" and (ta.subType in ('closed', 'canceled', 'deleted')" +
			"or (ta.subType = 'backToPlanner' and ta.createdOn > t.lastUpdate) ))) AND " +
			"? <= taskDate and taskDate < ? " +
			"ORDER BY t.scheduled";

		return basicQueryString;
	}

	public static String getMobileUIQueryForDate(Context appContext, Date date) {
		// open planned mobile UI forms of the master configuration
		return "select ta.id as formId, ta.extra as extra, t.id as taskId, m.id as MobileUIId, m.name as mobileUIName," +
			" t.name as customerName, t.province as province, t.postalCode as postalCode, t.city as city," +
			" t.street as street, t.country as country, t.externalId as externalId" +
			" FROM TaskAttachment ta JOIN Task t ON ta.task = t.id JOIN MobileUI m ON ta.reference = m.name" +
			" WHERE (ta.subType = 'itemsPlanned' AND m.form = 'true' and m.configuration = " +
			TaskDataManager.getMasterConfiguration(appContext) + " and ta.confirmed <> 1) ORDER BY ta.id";
	}

	public static String[] getArgsForDate(Date date) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = dateFormat.format(date);

		// Calculate next day
		Calendar nextDayCal = Calendar.getInstance();
		nextDayCal.setTime(date);
		// Adding one calendar day handles month and year ends, e.g. 2023-12-31 becomes 2024-01-01.
		nextDayCal.add(Calendar.DATE, 1);
		String nextDayString = dateFormat.format(nextDayCal.getTime());

		// Three arguments in the order the query binds them: the attachment type for the closed
		// check, then the start day and the following day, both as yyyy-MM-dd.
		return new String[]{ Integer.toString(4), dateString, nextDayString };
	}

	public static String[] getClosedArgsForDate(Date date) {
		// The closed query binds only the attachment type and has no date range, so the date is
		// not used here.
		return new String[]{ Integer.toString(4) };
	}

	/**
	 * Compares calendar year and day of year in the default time zone, ignoring the time.
	 */
	private boolean isSameDay(Date date1, Date date2) {
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.setTime(date1);
		cal2.setTime(date2);
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
			   cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Dual pane only when the activity layout has a visible details container.
	 */
	protected void setDualPane() {
		View details = getActivity().findViewById(R.id.details);
		dualPane = details != null && details.getVisibility() == View.VISIBLE;
	}

	public static String getClosedQuery() {
		String closedTasksBasicQueryString = "SELECT " +
			// split multiDay in single day actualDateTime
			"(CASE WHEN(substr(t.actualDateTime, 0, 11) == '' OR substr(t.actualDateTime, 0, 11) IS NULL)" +
			" THEN (substr(t.scheduled, 0, 11))" +
			" ELSE (substr(t.actualDateTime, 0, 11))" +
			" END) as taskDate, " + TaskDataManager.getFieldNames("t") +
			" FROM Task t, Status s WHERE t.status = s.id AND ";

		closedTasksBasicQueryString += "(s.closed = 'true' OR EXISTS (SELECT 1 FROM TaskAttachment ta WHERE ta.task = t.id AND ta.attachmentType = ? " +
			// closed state was not backed up here by local state
			" and (ta.subType in ('closed', 'canceled', 'deleted')" +
			// or there is the new local backToPlanner attachment newer than the last refresh
			"or (ta.subType = 'backToPlanner' and ta.createdOn > t.lastUpdate) ))) " +
			"ORDER BY t.scheduled";
		return closedTasksBasicQueryString;
	}

	public static String getMobileUIQuery(Context appContext, Integer viewId) {
		Integer configuration = TaskDataManager.getMasterConfiguration(appContext);

		String queryString = null;
		if (viewId == R.string.today) {
			// open planned mobile UI forms of the master configuration
			queryString = "select ta.id as formId, ta.extra as extra, t.id as taskId, m.id as MobileUIId, m.name as mobileUIName," +
				  " t.name as customerName, t.province as province, t.postalCode as postalCode, t.city as city," +
				  " t.street as street, t.country as country, t.externalId as externalId" +
			" FROM TaskAttachment ta JOIN Task t ON ta.task = t.id JOIN MobileUI m ON ta.reference = m.name" +
			" WHERE (ta.subType = 'itemsPlanned' AND m.form = 'true' and m.configuration = " + configuration + " and ta.confirmed <> 1) ORDER BY ta.id";
		}
		return queryString;
	}

	/**
	 * Forward the location permission result to the header
	 */
	public void handleLocationPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		if (agendaHeader != null) {
			agendaHeader.handleLocationPermissionResult(requestCode, permissions, grantResults);
		}
	}

	public void onRefresh() {
		Log.d(TAG, "onRefresh()");
		refreshDetails();
		// Refreshing while start of day is shown would replace its adapter.
		if (!isStartOfDayMode) {
			refreshCurrentDay();
		}
	}

	public void onRefresh(MainActivity ma) {
		Log.d(TAG, "onRefresh(MainActivity)");
		refreshDetails();
		if (!isStartOfDayMode) {
			refreshCurrentDay();
		}
		triggerCommunicationRefresh();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Handle location permission result in header
		if (agendaHeader != null) {
			agendaHeader.handleLocationPermissionResult(requestCode, permissions, grantResults);
		}
	}

	protected void refreshDetails() {
		FragmentManager fm = getFragmentManager();
		TaskDetailFragment taskDetailFragment = (TaskDetailFragment) fm.findFragmentById(R.id.details);
		if (taskDetailFragment != null) {
			// We need to keep the changes visible (icons might not be available anymore).
			taskDetailFragment.refreshIcons();
		}
	}

	@Override
	public void finish(Fragment fragment) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.remove(fragment).commit();
		// The list is reloaded only when the task just left is closed, as it then moves out of the
		// open list.
		if (TaskDataManager.getCurrentTask(getContext()) != null && TaskEntry.isClosedState(TaskDataManager.getCurrentTask(getContext()).getMobileState())) {
			hideDetails();
			populateList(null); // refresh
		}
	}

	@Override
	public void stateChanged(Fragment fragment) {
		Log.d(TAG, "stateChanged() received");
		populateList(null);
	}

	protected List<TaskEntry> getCollective(int position, boolean after) {
		TaskEntry anchor = (TaskEntry) listView.getAdapter().getItem(position);
		List<TaskEntry> collectiveList = new ArrayList<>();
		String excludePattern = FlowPreferenceManager.getStringValue(getContext(), "collectionCriterionExclude", null, anchor.getProcessFlow(), Integer.valueOf(anchor.getConfiguration()));
		// The anchor's own task type is checked against the comma separated exclude list first;
		// DELIMITER_FORMAT matches only whole entries, so type "A" matches in "B,A,C" but not in
		// "AB". An excluded anchor always yields an empty list.
		if (!Common.isNotEmpty(excludePattern) || !Pattern.compile(String.format(DELIMITER_FORMAT, anchor.getTaskType())).matcher(excludePattern).find()) {
			int delta = after ? 1 : -1;
			int scan = position + delta;
			// Scans outward from the anchor one row at a time in the chosen direction and stops at
			// the first row that is not a task, already belongs to a collection, or is not in the
			// same collection as the anchor, so only adjacent rows are gathered.
			while(scan >= 0 && scan < listView.getAdapter().getCount()) {
				Object nextObject = listView.getAdapter().getItem(scan);
				if (nextObject instanceof TaskEntry) {
					TaskEntry next = (TaskEntry) nextObject;
					if (!Common.isNotEmpty(TaskDataManager.getCollectionId(getContext(), next)) &&
						TaskDataManager.isSameCollection(getContext(), anchor, next)) {
						excludePattern = FlowPreferenceManager.getStringValue(getContext(), "collectionCriterionExclude", null, next.getProcessFlow(), Integer.valueOf(next.getConfiguration()));
						// A neighbour whose type is excluded is skipped without ending the scan,
						// so the tasks on either side of it can still join.
						if (!Common.isEmpty(excludePattern) && Pattern.compile(String.format(DELIMITER_FORMAT, next.getTaskType())).matcher(excludePattern).find()) {
							scan += delta;
						} else {
							collectiveList.add(next);
							scan += delta;
						}
					} else {
						return collectiveList;
					}
				} else {
					return collectiveList;
				}
			}
		}
		return collectiveList;
	}

	int mileage;

	/**
	 * Store mileage and inactivate start of day mobileUI
	 */
	public void storeMileage() {
		ParameterManager.setDBValue(getActivity(), ParameterManager.START_OF_DAY_MILEAGE, Integer.toString(mileage));
		SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String startOfDayDateString = dbDateFormat.format(new Date());
		ParameterManager.setDBValue(getActivity(), "startOfDayDate", startOfDayDateString);

		// create attachment of start of the day mobileUI
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String username = prefs.getString("username", null);
		String personalName = prefs.getString("personalName", null);
		// Personal names starting with @debug skip the database writes so the start of day can be
		// repeated.
		if (Common.isNotEmpty(personalName) && personalName.startsWith("@debug")) {
			Toast.makeText(getActivity(), "Hi " + personalName + "! Testing, mmh? Ok, we are not storing the mileage then...", Toast.LENGTH_LONG).show();
			// Do not fill the database so that we can test the same setting again
			return;
		}

		ContentValues values = new ContentValues();
		values.put("attachmentType", Integer.valueOf(1));
		values.put("subType", "startOfTheDay");
		values.put("content", personalName);
		values.put("reference", username);
		values.put("quantity", Float.valueOf(mileage));

		List<TaskAttachmentEntry> startOfTheDayUI = AttachmentDataManager.getMobileUIAttachment(getActivity(), "sodMobileUI");

		PackageManager packageManager = getActivity().getPackageManager();
		try {
			ComponentName componentName = new ComponentName(getActivity(), AgendaFragment.class);
			PackageInfo packageInfo = packageManager.getPackageInfo(componentName.getPackageName(), 0);
			ApplicationInfo appInfo = packageManager.getApplicationInfo(componentName.getPackageName(), 0);
			// Device and app details go into the extra of the first sodMobileUI attachment; an
			// empty list or missing package info throws and is logged, and the attachment is still
			// created without extra.
			startOfTheDayUI.get(0)
				.setLocalExtraValue(getActivity(), "appName", getResources().getString(appInfo.labelRes));
			startOfTheDayUI.get(0)
				.setLocalExtraValue(getActivity(), "version", packageInfo.versionName);
			startOfTheDayUI.get(0)
				.setLocalExtraValue(getActivity(), "build", Integer.toString(packageInfo.versionCode));
			startOfTheDayUI.get(0)
				.setLocalExtraValue(getActivity(), "device", Build.DEVICE);
			startOfTheDayUI.get(0)
				.setLocalExtraValue(getActivity(), "model", Build.MODEL);
			startOfTheDayUI.get(0)
				.setLocalExtraValue(getActivity(), "manufacturer", Build.MANUFACTURER);
			startOfTheDayUI.get(0)
				.setLocalExtraValue(getActivity(), "product", Build.PRODUCT);
			startOfTheDayUI.get(0)
				.setLocalExtraValue(getActivity(), "androidRelease", Build.VERSION.RELEASE);
			startOfTheDayUI.get(0)
				.setLocalExtraValue(getActivity(), "androidSDK", Integer.toString(Build.VERSION.SDK_INT));
			startOfTheDayUI.get(0)
				.prePersistOrUpdate();
			values.put("extra", startOfTheDayUI.get(0).getLocalExtra());
		} catch (Throwable t) {
			// just continue if error occurs
			Log.w(TAG, Common.getStackTrace(t));
		}
		try {
			// The new attachment is created before the old sodMobileUI entry is deleted, and the
			// list is reloaded only if both succeed.
			AttachmentDataManager.createAttachment(getActivity(), values, true);
			// delete old mobileUI
			AttachmentDataManager.deleteAttachment(getActivity(), "subType = ?", new String[]{"sodMobileUI"});
			// populate list
			isStartOfDayMode = false;
			refreshCurrentDay();
		} catch (Exception e) {
			Common.alert(getActivity(), R.string.dbFailure, e);
		}
	}

	public int getMileage() {
		return mileage;
	}

	public void setMileage(int mileage) {
		this.mileage = mileage;
	}

	/**
	 * Check if the current device is in the list of certified devices and notify if not.
	 */
	public void checkUncertifiedDevice() {
		// Get the list of certified devices from preferences
		String certifiedDevices = FlowPreferenceManager.getStringValue(getActivity(), "certifiedDevices", "");

		// An empty certifiedDevices setting turns the check off. Models are compared exactly
		// against each comma separated entry, spaces included.
		if (Common.isNotEmpty(certifiedDevices)) {
			String currentModel = android.os.Build.MODEL;

			// Split the certified devices by comma and check if current model is in list
			List<String> certifiedDeviceList = Arrays.asList(certifiedDevices.split(","));

			if (!certifiedDeviceList.contains(currentModel)) {
				// Device not in certified list, send notification
				notifyUncertifiedDevice();
			}
		}
	}

	/**
	 * Send a push notification to inform that this device is not in the certified devices list.
	 */
	private void notifyUncertifiedDevice() {
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

		String title = getActivity().getResources().getString(R.string.uncertifiedDeviceTitle);
		String message = getActivity().getResources().getString(R.string.uncertifiedDevice);
		Notification.Builder notificationBuilder = new Notification.Builder(getActivity())
				.setContentTitle(title)
				.setSmallIcon(R.drawable.warning)
				.setOnlyAlertOnce(false)
				.setDefaults(Notification.DEFAULT_ALL)
				.setStyle(new Notification.BigTextStyle().bigText(message))
				.setAutoCancel(true)
				.setPriority(Notification.PRIORITY_HIGH)
				.setOnlyAlertOnce(true);

		NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id means repeated checks replace the same notification instead of adding new
		// ones.
		nm.notify(NOTIFICATION_PUSH_CLIENT_UNCERTIFIED_DEVICE, notificationBuilder.build());
	}

	// AgendaHeader related methods

	/**
	 * Update the date display - delegates to AgendaHeader
	 */
	private void updateDateDisplay() {
		if (agendaHeader != null) {
			agendaHeader.updateDateDisplay();
		}
	}


	/**
	 * Reload the list for the date currently shown in the header
	 */
	private void refreshCurrentDay() {
		Date currentDate = agendaHeader.getCurrentDate();
		populateListForDate(currentDate);
	}

	/**
	 * Trigger a manual communication refresh
	 */
	public void triggerCommunicationRefresh() {
		try {
			if (communicationProvider != null) {
				Log.d(TAG, "Triggering manual communication refresh");
				communicationProvider.startRefresh(true);
			}
		} catch (Exception e) {
			Log.w(TAG, "Failed to trigger communication refresh", e);
		}
	}

	// DateSelectorListener implementation

	@Override
	public void onDateChanged(Date newDate) {
		// Date has already been updated in the DateSelector
		// Now refresh the data for the new date
		refreshCurrentDay();
	}

	@Override
	public void requestLocationPermissions() {
		if (getActivity() != null) {
			ActivityCompat.requestPermissions(getActivity(),
				new String[]{
					android.Manifest.permission.ACCESS_FINE_LOCATION,
					android.Manifest.permission.ACCESS_COARSE_LOCATION
				},
				5);
		}
	}

	@Override
	public void onTaskSelected(TaskEntry task) {
	}

	// RefreshListener methods
	@Override
	public void refreshed(RefreshEvent event) {
		Log.d(TAG, "Refresh completed");
	}

	@Override
	public void failed() {
		Log.w(TAG, "Refresh failed");
	}

	private void updateMapMarkers() {
	}

	private void getLastKnownLocation() {
	}

	private void stopLocationUpdates() {
	}



	/**
	 * Set up swipe gesture detection for day navigation
	 */
	private void setupSwipeGestureDetection(View rootView) {
		gestureDetector = new GestureDetector(getActivity(), new SwipeGestureListener());

		// Apply swipe detection to the root view and all its children
		setupGlobalTouchInterceptor(rootView);
	}

	/**
	 * Set up a touch listener on the root view that feeds the gesture detector
	 */
	private void setupGlobalTouchInterceptor(View rootView) {
		if (rootView instanceof ViewGroup) {
			ViewGroup container = (ViewGroup) rootView;

			container.setOnTouchListener(new View.OnTouchListener() {
				private boolean isSwipeInProgress = false;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Let the gesture detector process the event first
					boolean gestureHandled = gestureDetector.onTouchEvent(event);

					// Each touch starts with ACTION_DOWN; it is passed on whatever the detector
					// returns so child views still get their events.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Reset swipe tracking on ACTION_DOWN
						isSwipeInProgress = false;
						return gestureHandled;
					}

					// If gesture is being handled as a swipe, consume the event
					if (gestureHandled) {
						isSwipeInProgress = true;
						return true;
					}

					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						// Reset tracking on these events
						isSwipeInProgress = false;
					}

					return gestureHandled;
				}
			});

			// Also apply to specific child views that might consume touches
			applySwipeToChildViews(container);
		}
	}

	/**
	 * Apply swipe detection to specific child views that might consume touches
	 */
	private void applySwipeToChildViews(ViewGroup container) {
		// Create a generic touch handler for child views
		View.OnTouchListener swipeTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Let gesture detector try first
				boolean gestureHandled = gestureDetector.onTouchEvent(event);

				if (view instanceof ListView) {
					return gestureHandled;
				}

				return gestureHandled;
			}
		};

		// Apply to ListView
		if (listView != null) {
			listView.setOnTouchListener(swipeTouchListener);
		}


		// Apply to other interactive child views
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);

			// Skip map views and apply to other views
			if (!child.getClass().getSimpleName().contains("MapView")) {
				if (!(child instanceof ListView)) {
					// ListView already handled above
					child.setOnTouchListener(swipeTouchListener);
				}

				// Apply to the first children of the first child view groups
				if (child instanceof ViewGroup && i < 5) {
					ViewGroup childGroup = (ViewGroup) child;
					for (int j = 0; j < Math.min(childGroup.getChildCount(), 3); j++) {
						View grandChild = childGroup.getChildAt(j);
						if (!grandChild.getClass().getSimpleName().contains("MapView")) {
							grandChild.setOnTouchListener(swipeTouchListener);
						}
					}
				}
			}
		}
	}

	/**
	 * Gesture listener for detecting swipe gestures
	 */
	private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				Log.d(TAG, "Swipe gesture detected - deltaX: " + (e2.getX() - e1.getX()) +
					", deltaY: " + (e2.getY() - e1.getY()) + ", velocityX: " + velocityX);

				// Check if the swipe was primarily horizontal (not too much vertical movement)
				if (Math.abs(e1.getY() - e2.getY()) > MAX_OFF_PATH) {
					Log.d(TAG, "Swipe rejected - too much vertical movement");
					return false;
				}

				// Right to left swipe - Next day
				if (e1.getX() - e2.getX() > MIN_SWIPE_DISTANCE && Math.abs(velocityX) > THRESHOLD_VELOCITY) {
					Log.d(TAG, "Right to left swipe detected - navigating to next day");
					navigateToNextDay();
					return true;
				}
				// Left to right swipe - Previous day
				else if (e2.getX() - e1.getX() > MIN_SWIPE_DISTANCE && Math.abs(velocityX) > THRESHOLD_VELOCITY) {
					Log.d(TAG, "Left to right swipe detected - navigating to previous day");
					navigateToPreviousDay();
					return true;
				} else {
					Log.d(TAG, "Swipe not recognized - distance or velocity too small");
				}
			} catch (Exception e) {
				Log.e(TAG, "Error in swipe gesture detection", e);
			}
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Must return true for other gestures to be detected
			return true;
		}
	}

	/**
	 * Navigate to the next day - delegates to AgendaHeader
	 */
	private void navigateToNextDay() {
		if (agendaHeader != null) {
			agendaHeader.navigateToNextDay();
		}
	}

	/**
	 * Navigate to the previous day - delegates to AgendaHeader
	 */
	private void navigateToPreviousDay() {
		if (agendaHeader != null) {
			agendaHeader.navigateToPreviousDay();
		}
	}

	class AgendaOnScrollListener implements AbsListView.OnScrollListener {


		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			if (visibleItemCount > 0 && totalItemCount > 0) {
				// get the current item at the top
				// we need to find the global index of the top visible taskEntry
				// sometimes it is hidden
				// because the firstVisibleItem is greater or we scrolled a bit down
				View topView = view.getChildAt(0);
				if (topView != null) {
					int[] locationTopView = new int[2];
					topView.getLocationOnScreen(locationTopView);
					// subtract y location of top element from absListView base y location
					// if returned value is negative, add 1 to firstVisibleItem
					int[] locationListView = new int[2];
					view.getLocationOnScreen(locationListView);
					// A negative offset means the top child is partly scrolled above the list, so
					// the first task after it is taken as the one the user is looking at. If no
					// task row follows, nothing is stored.
					if (locationTopView[1] - locationListView[1] < 0 && firstVisibleItem + 1 < totalItemCount) {
						// go for the next if possible
						for (int i = firstVisibleItem + 1; i < totalItemCount; i++) {
							Object object = listView.getAdapter().getItem(i);
							if (object instanceof TaskEntry) {
								TaskEntry taskEntry = (TaskEntry) object;
								String taskId = taskEntry.getId();
								putSelectedTask(taskId);
								break;
							}
						}
					} else {
						// start with the first visible item
						for (int i = firstVisibleItem; i < totalItemCount; i++) {
							Object object = listView.getAdapter().getItem(i);
							if (object instanceof TaskEntry) {
								TaskEntry taskEntry = (TaskEntry) object;
								String taskId = taskEntry.getId();
								putSelectedTask(taskId);
								break;
							}
						}
					}
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}
	}
}

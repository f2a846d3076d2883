/*
 * Runs the detail screen of the current task: a grid of workflow buttons built by TaskGridAdapter,
 * a header with a countdown to the scheduled time and the task duration, the remarks, and an
 * expandable list of further fields. The adapter calls back into the TaskWorkflowAdapter methods
 * here. Most of them open another activity, while go, onSite and close drive state changes. Those
 * changes pass through checkStatusChange, which may warn about other active or on-the-way tasks,
 * and then through changeState, which writes via TaskDataManager, rebuilds the grid and notifies
 * the FinishListener. onSite and close first wait for a fresh location capture, and the destroyed
 * flag stops late callbacks from touching a torn-down fragment.
 */
package omd.android.ui.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;

import omd.UniqueKeyGenerator;
import omd.android.AttachmentTotalsActivity;
import omd.android.BreakTypeActivity;
import omd.android.DocumentHub;
import omd.android.EndOfDayActivity;
import omd.android.FollowOnListActivity;
import omd.android.InventoryListActivity;
import omd.android.MaterialUsageActivity;
import omd.android.Note;
import omd.android.ProductListActivity;
import omd.android.R;
import omd.android.ReasonForDisruptionListActivity;
import omd.android.UsageRequestActivity;
import omd.android.db.DBHelper;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.GeocodeDeviationReason;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.db.tasks.TaskGridAdapter;
import omd.android.db.tasks.TaskState;
import omd.android.db.widgets.MobileUIEntry;
import omd.android.db.widgets.NameDescriptionAdapter;
import omd.android.db.widgets.WidgetDataManager;
import omd.android.db.widgets.WidgetEntry;
import omd.android.location.LocationUpdateManager;
import omd.android.location.RelocateTaskManager;
import omd.android.print.Print;
import omd.android.scan.BarcodeActivity;
import omd.android.scan.RfidScanActivity;
import omd.android.ui.AsyncProgress;
import omd.android.ui.AsyncProgressCallback;
import android.os.CountDownTimer;
import omd.android.ui.Debouncer;
import omd.android.ui.Progress;
import omd.android.ui.ServiceObjectCallback;
import omd.android.ui.ServiceObjectTask;
import omd.android.util.Common;
import omd.mobile.map.Geocode;

/**
 * A fragment for task details. Shows a grid with the workflow buttons, the task's remarks and
 * an expandable list with further details.
 * Use {@link #newInstance(FinishListener)} to obtain new instances of this fragment, or use {@link #TaskDetailFragment(TaskEntry, String)}
 * to show the task at the level of a service object.
 */
public class TaskDetailFragment extends Fragment implements TaskWorkflowAdapter {
	
	private final static String TAG = TaskDetailFragment.class.getName();
	/**
	 * Delay before the location indicator appears. A capture that reports back within 250 ms never
	 * shows the indicator.
	 */
	private static final long LOCATION_CAPTURE_PROGRESS_DELAY_MS = 250L;
	/**
	 * Edge length of the indicator in density-independent pixels. createLocationCaptureIndicator
	 * converts it per screen, and the HTML image tag uses the same 48.
	 */
	private static final int LOCATION_CAPTURE_LOGO_SIZE_DP = 48;

	/**
	 * Task shown on this screen. It is replaced by TaskDataManager's current task on load, refresh
	 * and resume, by the next task in close, and by setEntry from outside.
	 */
	private TaskEntry entry;
	/**
	 * Set only by the service-object constructor. It is passed to child screens and used to find a
	 * single material attachment in canShowSingleAttachment.
	 */
	private String serviceObjectId;
	/**
	 * Receives stateChanged and finish. It stays null when the default constructor is used without
	 * setFinishListener, and then both notifications are skipped.
	 */
	private FinishListener finishListener;
	private GridView gridView;
	/**
	 * Rebuilt on every refresh by setAdapter and cleared in onDestroy.
	 */
	private TaskGridAdapter taskGridAdapter;
	/**
	 * Created in close. onStop dismisses it so its progress UI does not outlive the screen.
	 */
	private AsyncProgress closedProgress = null;
	/**
	 * True only through the two-argument constructor. It selects the grid mode in onResume and
	 * adds the service-object extras in signature, camera, info and noService.
	 */
	private boolean serviceObjectLevel = false;
	private RelocateTaskManager relocateTaskManager = null;
	/**
	 * Written in onDestroy under the instance lock. setAdapter and the location-capture callbacks
	 * check it to skip work after teardown.
	 */
	private boolean destroyed = false;
	/** this handler allows to run a task in the UI thread from this one */
	Handler refreshHandler = new Handler();
	
	/**
	 * Holds category ids indexed by the selected item id of the note-category spinner in
	 * fillNoteSubCategoriesSpinner.
	 */
	private String[] idNoteCategoryArray;

	/**
	 * No-argument constructor for the task-level screen. newInstance uses it and then attaches the
	 * listener.
	 */
	public TaskDetailFragment() {

	}

	/**
	 * Creates a fragment at service object level, see {@link #setEntry(TaskEntry)}
	 * @param entry the task
	 * @param serviceObjectId the service object
	 */
	public TaskDetailFragment(TaskEntry entry, String serviceObjectId) {
		super();
		// The entry passed here is kept until onResume, which replaces it with TaskDataManager's
		// current task through refreshServiceObjectIcons.
		this.serviceObjectLevel = true;
		this.serviceObjectId = serviceObjectId;
		this.entry = entry;
	}

	@Override
	public Context getContext() {
		return super.getContext();
	}

	public void setFinishListener(FinishListener finishListener) {
		this.finishListener = finishListener;
	}

	public void refreshIcons() {
		// Rereads the current task and rebuilds the grid in task mode. It returns without touching
		// the grid when there is no current task or the task has no mobile state yet.
		Log.d(TAG, "Refreshing icons");
		/*
		 * reload entry
		 */
		entry = TaskDataManager.getCurrentTask(getContext());
		if (entry == null || entry.getMobileState() == null) {
			return;
		}
		setAdapter(gridView, false);
		gridView.invalidate();
	}
	
	public void refreshServiceObjectIcons() {
		// Works like refreshIcons but builds the grid in service-object mode. The entry is still
		// the task-level current task from TaskDataManager.
		Log.d(TAG, "Refreshing icons");
		/*
		 * reload entry
		 */
		entry = TaskDataManager.getCurrentTask(getContext());
		if (entry == null || entry.getMobileState() == null) {
			return;
		}
		setAdapter(gridView, true);
		gridView.invalidate();
	}

	public static TaskDetailFragment newInstance(FinishListener finishListener) {
		// Factory for the task-level screen. The listener gets the stateChanged and finish
		// callbacks of this fragment.
		TaskDetailFragment fragment = new TaskDetailFragment();
		fragment.setFinishListener(finishListener);
		return fragment;
	}
	
	public String getShownTaskId() {
		// Returns the id that TaskDataManager holds as current. After setEntry it can differ from
		// entry's id.
		return TaskDataManager.getCurrentTaskId(getContext());
	}

	// inflate the layout
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Fills the header, countdown, duration, remarks and detail list from entry. Without a
		// container or a current task it returns null and nothing else is filled.
		View ret = inflater.inflate(R.layout.task_detail, null);

		gridView = (GridView) ret.findViewById(R.id.taskDetailGrid);
		/*
		 * make number of columns adjust to screen
		 */
		gridView.setNumColumns(GridView.AUTO_FIT);

		if (container == null)
			return null;

		// When loadTaskData finds no current task, the fragment shows no view.
		if (!loadTaskData()) {
			return null;
		}

		TextView externalId = (TextView) ret
				.findViewById(R.id.taskDetailExternalId);
		/*
		 * For collective service object nesting, we don't show the SO-level external id.
		 */
		if (isServiceObjectCollection()) {
			externalId.setText("");
		} else {
			externalId.setText(entry.getExternalId());
		}

		TextView accountNumberAndName = (TextView) ret
				.findViewById(R.id.taskDetailName);
		accountNumberAndName.setText(entry.getAccountNumberAndName());

		// Formatting in UTC turns a millisecond span into a clock reading. For example, 3,725,000
		// ms remaining prints as 01:02:05, with no local offset added.
		DateFormat df = new SimpleDateFormat("HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		final TextView chronometer = (TextView) ret
				.findViewById(R.id.taskDetailChronometer);
		if (FlowPreferenceManager.getBooleanValue(getActivity()
				.getBaseContext(), "showCountdown", true)) {
			// The scheduled time is shifted back by the raw offset of the default time zone before
			// now is subtracted. If that shifted time is 90 minutes ahead, leftFor is 5,400,000 ms
			// and the timer ticks once per second down from 01:30:00.
			long now = System.currentTimeMillis();
			TimeZone tzone = TimeZone.getDefault();
			final long leftFor =
					entry.getScheduled().getTime() - tzone.getRawOffset() - now;

			CountDownTimer timer;
			// The countdown runs only for spans above zero and below 24 hours. Past or further-off
			// schedules leave the field blank, because the HH:mm:ss pattern would wrap after a
			// full day.
			if (leftFor > 0 && leftFor < (24 * 60 * 60 * 1000)) {
				timer =
						new CountDownTimer(leftFor, 1000) {

							@Override
							public void onFinish() {
								chronometer.setText("");
							}

							@Override
							public void onTick(long millisUntilFinished) {
								// keep only the HH:MM:SS part of the formatted time
								String formatted = df.format(new Date(millisUntilFinished)).substring(0, 8);
								chronometer.setText(formatted);
							}
						};

				timer.start();
			} else {
				chronometer.setText("");
			}
		} else {
			chronometer.setVisibility(View.GONE);
		}
		
		Button estimatedDuration = (Button) ret
				.findViewById(R.id.taskDetailEstimatedDuration);
		
		if (FlowPreferenceManager.getBooleanValue(getActivity().getBaseContext(),"showEstimatedDuration", true)) {
		
			// Closed tasks show the actual minutes and the signed gap to the estimate. Actual 47.5
			// and estimate 45 give a diff of Math.round(2.5) = 3 and the text 47.5 min +3. Actual
			// 42 gives 42 min -3, where the formatter supplies the minus.
			if (TaskEntry.isClosedState(entry.getMobileState())) {
				// show actual duration and difference from estimated
				float actualDuration = entry.getActualDuration(getActivity());
				int diff = Math.round(actualDuration - entry.getEstimatedDuration());
				
				// format to 1 decimal if needed
				DecimalFormat format = new DecimalFormat();
				// Allows zero to one fraction digits. 47.0 prints as 47, and 47.25 prints as 47.2
				// under the formatter's default half-even rounding.
				format.setMinimumFractionDigits(0);
				format.setMaximumFractionDigits(1);
				
				estimatedDuration.setText(format.format(actualDuration) + " min "
						+ (diff >= 0 ? "+" : "") + format.format(diff));
			}
			else {
				// just show the estimated duration
				estimatedDuration.setText(entry.getEstimatedDuration() + " min");
			}
			
		} else {
			estimatedDuration.setVisibility(View.GONE);
		}	
		

		/*
		 * Support for MobileFilter. We now need to remove any earlier setting as their is only one
		 * set.
		 */
		TaskDataManager.clearFilterParameters(getActivity().getBaseContext());

		String remarks = entry.getRemarks(getActivity().getBaseContext());
		// With empty remarks neither the toast nor the text is set, and the remarks field keeps
		// its layout default.
		if (Common.isNotEmpty(remarks)) {
			remarksToast(remarks);

			TextView remarksField = (TextView) ret
					.findViewById(R.id.taskDetailRemarks);
			remarksField.setText(entry.getRemarks(getActivity()
					.getBaseContext()));
		}
		
		
		
		ExpandableListView extraFields = (ExpandableListView) ret
				.findViewById(R.id.taskDetailExpandableList);
		// The adapter is built from the base context alone, and entry is not passed to it.
		extraFields.setAdapter(new TaskDetailExpandableListAdapter(
				getActivity().getBaseContext()));
		
		return ret;
	}

	/**
	 * 
	 * @return whether the TaskDetail represents an SO-level active collection
	 */
	private boolean isServiceObjectCollection() {
		// True for the task-level screen of a task that opens at service-object level. The
		// service-object screen itself never counts as a collection.
		return !this.serviceObjectLevel && isOpenServiceObject(getContext());
	}

	/**
	 * 
	 * @param context
	 * @return whether the current task allows task-level open SO level
	 */
	private boolean isOpenServiceObject(Context context) {
		// The general flag needs the current task to be a collection, while the single-task flag
		// is read for the task's process flow and suffices alone. For example, openServiceObject
		// on with no collection and the single-task flag off gives false.
		boolean flowSetting = FlowPreferenceManager.getBooleanValue(context, "openServiceObject", false);
		boolean openSingleFlowSetting = FlowPreferenceManager.getBooleanValue(context, "openServiceObjectSingleTask", false, entry.getProcessFlow());
		boolean collection = TaskDataManager.isCollection(getContext());
		return ((flowSetting && collection) || openSingleFlowSetting);
	}

	/**
	 * fetches the current task from the data manager to trigger an update
	 * @return whether there is a current task.
	 */
	protected boolean loadTaskData() {

		// Returns false when there is no current task, which makes onCreateView return null.
		// TaskDataManager.getState is called with the loaded task before onCreateView reads its
		// state.
		entry = TaskDataManager.getCurrentTask(getContext());
		if (entry != null) {
			TaskDataManager.getState(getActivity(), entry);
			return true;
		} else {
			return false;
		}
	}

	protected void remarksToast(String remarks) {
		// The value long or short picks the toast length. Any other value shows nothing for
		// planned or on-the-way tasks.
		String setting =
				FlowPreferenceManager.getStringValue(getActivity(),
						"remarksToast",
						"short");

		// Rereads the current task instead of using entry. A task without mobile state always gets
		// a long toast, whatever the setting.
		TaskState state =
				TaskDataManager.getCurrentTask(getContext()).getMobileState();
		if (state != null) {
			// Tasks in any other state get no toast at all.
			if (state.equals(TaskState.planned)
					|| state.equals(TaskState.onTheWay)) {
				// show as notification only planned or on the way
				if ("long".equals(setting)) {
					Toast.makeText(getActivity().getBaseContext(), remarks,
							Toast.LENGTH_LONG).show();
				} else if ("short".equals(setting)) {
					Toast.makeText(getActivity().getBaseContext(), remarks,
							Toast.LENGTH_SHORT).show();
				}
			}

		} else {
			Toast.makeText(getActivity().getBaseContext(), remarks,
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Set the grid view's adapter
	 * @param gridView the {@link GridView}
	 * @param serviceObjectMode iff showing buttons at SO level
	 */
	protected void setAdapter(GridView gridView, boolean serviceObjectMode) {
		// Skips the rebuild after onDestroy and while detached, when there is no context, so
		// refreshes posted late do nothing.
		if (isDestroyed()) {
			return;
		}
		Context ctx = getContext();
		if (ctx != null) {
			// Loads the current task only when none is held, so an entry set by setEntry or the
			// constructor is kept.
			if (entry == null) {
				entry = TaskDataManager.getCurrentTask(ctx);
			}
			if (entry != null) {
				// A new adapter is created each time, so the buttons are recomputed from the
				// current entry and mode.
				taskGridAdapter = new TaskGridAdapter(ctx, this, entry, serviceObjectMode);
				gridView.setAdapter(taskGridAdapter);
			}
		}
	}

	private boolean isDestroyed() {
		// Reads the flag under the same instance lock that setDestroyed takes.
		synchronized (this) {
			return destroyed;
		}
	}

	protected String getNavigationQuery(Address address) {

		// Coordinates take precedence when both are present: latitude 48.1 and longitude 11.5 give
		// 48.1, 11.5, and the text fields are ignored. Otherwise the street line, locality and
		// country name are joined with commas. A null address gives an empty string.
		if (address == null) {
			return "";
		}

		StringBuffer place = new StringBuffer();
		if (address.hasLatitude() && address.hasLongitude()) {
			return place.append(address.getLatitude())
					.append(", ").append(address.getLongitude()).toString();
		}
		if (Common.isNotEmpty(address.getAddressLine(0))) {
			place.append(address.getAddressLine(0));
		}

		if (Common.isNotEmpty(address.getLocality())) {
			place.append(", ");
			place.append(address.getLocality());
		}

		if (Common.isNotEmpty(address.getCountryName())) {
			place.append(", ");
			place.append(address.getCountryName());
		}

		return place.toString();

	}

	protected String getAddressString(Address address, boolean withGeocode) {
		if (address == null) {
			return "";
		}

		// Joins the parts with spaces, as in Main St 1 12345 Springfield. The country is added
		// only when withGeocode is true. Coordinates in parentheses, formatted by Geocode, are
		// added whenever both are present.
		StringBuffer ret = new StringBuffer();
		if (Common.isNotEmpty(address.getAddressLine(0))) {
			ret.append(address.getAddressLine(0));
		}

		if (Common.isNotEmpty(address.getPostalCode())) {
			ret.append(" ");
			ret.append(address.getPostalCode());
		}

		if (Common.isNotEmpty(address.getLocality())) {
			ret.append(" ");
			ret.append(address.getLocality());
		}

		if (withGeocode && Common.isNotEmpty(address.getCountryName())) {
			ret.append(" ");
			ret.append(address.getCountryName());
		}

		if (address.hasLatitude() && address.hasLongitude()) {
			Geocode geocode = new Geocode(0, 0, address.getLatitude(),
					address.getLongitude());
			ret.append(" (");
			ret.append(geocode.getLatString());
			ret.append(", ");
			ret.append(geocode.getLongString());
			ret.append(")");
		}

		return ret.toString();

	}

	@Override
	public void navigateTo(View view) {

		// Does nothing when the task has no address. The navigation intent is tried first. If no
		// app handles it, ActivityNotFoundException leads to a web maps URL that uses the same
		// query as the destination.
		if (entry.getAddress(view.getContext()) == null) {
			return;
		}

		try {
			String uri = "google.navigation:q="
					+ getNavigationQuery(entry.getAddress(view.getContext()));
			Log.d(TAG, "Navigating to "
					+ entry.getAddress(view.getContext()).toString());
			startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri
					.parse(uri)));
		} catch (ActivityNotFoundException e) {
			/*
			 * Navigation not installed,
			 */
			String uri = "http://maps.google.com/maps?daddr="
					+ getNavigationQuery(entry.getAddress(view.getContext()));
			startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri
					.parse(uri)));
		}

	}

	/**
	 * Side effects: this method inserts the call attachment for the selected call on the context device.
	 * @see DBHelper#log(Context, String) for error handling
	 */
	@Override
	public void call(View view) {
		// Records a call attachment (type 1, subtype call) for the current task and opens the
		// dialer. Without a phone number the dialer still opens, but with no tel: data and with
		// null content. Any exception from the outer block is only logged.
		try {
			Intent intent =
					new Intent(android.content.Intent.ACTION_DIAL, null);
			ContentValues ins = new ContentValues();
			ins.put("attachmentType", 1);
			ins.put("subType", "call");
			ins.put("task", TaskDataManager.getCurrentTaskId(getContext()));
			if (entry.getAddress(view.getContext()) != null
					&& !Common.isEmpty(entry
							.getAddress(view.getContext()).getPhone())) {
				// Semicolons become commas, so either character separates several numbers.
				final String calledNumber = entry.getAddress(view.getContext()).getPhone().replace(";", ",") ;
				
				if(calledNumber.contains(",")){
					
					// Display labels for the chooser. For example, <Office>123;<Home>456 shows as
					// Office: 123 and Home: 456.
					final String[] multiCalledNumber = calledNumber.replaceAll("<","").replaceAll(">",": ").split(",");
					// Raw entries are kept unchanged. The chosen one is stored as content, and for
					// the tel: URI its angle-bracket label is removed, so <Office>123 dials 123.
					final String[] multiDataNumber = calledNumber.split(",");
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
					
					builder.setTitle(
							this.getResources().getString(R.string.selectPhoneNumber));
					
					builder.setItems(multiCalledNumber, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The 'which' argument contains the index position of 	the selected item	
								intent.setData(Uri.parse(
										"tel:" + multiDataNumber[which].replaceAll("<.*>","")));	
								ins.put("content", multiDataNumber[which]);
								// A failed attachment write is only logged here, and the dialer
								// still starts.
								try {
									AttachmentDataManager.createAttachment(TaskDetailFragment.this.getActivity(), ins, true);
								} catch (Exception ex) {
									/*
									 * ABORT EXCEPTION, hopefully rare, as such
									 * no alert. assert via logging.
									 */
									DBHelper.log(TaskDetailFragment.this.getActivity() , Common.getStackTrace(ex));
								}		
								startActivity(intent);
							
						}
					});
					AlertDialog alert = builder.create();		
					alert.show();
				}
				else {
							
					// A single number is written before the dialer starts. If the write throws,
					// the outer catch takes over and the dialer does not open.
					ins.put("content", entry.getAddress(view.getContext()).getPhone());
					intent.setData(Uri.parse(
							"tel:" + entry.getAddress(view.getContext()).getPhone().replaceAll("<.*>","")));
					AttachmentDataManager.createAttachment(this.getActivity(), ins, true);
					startActivity(intent);
				}
					
			}
			else {
				// No number: the attachment is stored with null content.
				ins.put("content", (String) null);
				AttachmentDataManager.createAttachment(this.getActivity(), ins, true);
				startActivity(intent);
			}
			
		} catch (Exception e) {
			Log.e(TAG, "Failed to invoke call", e);
		}
	}

	/**
	 * opens the MobileUICarousel if forms to accept are configured, otherwise
	 * directly opens single signature 
	 * @param view
	 */
	@Override
	public void signature(View view) {
		String formIds = FlowPreferenceManager.getStringValue(getActivity(),"formsToAccept", null);
				// A non-empty formsToAccept value sends its raw id string to the carousel. An
				// empty or missing value leads to the plain signature screen. The view argument is
				// never read, which lets changeState call signature(null).
				if(Common.isNotEmpty(formIds)){
				
						Intent in = new Intent(getActivity(), MobileUICarousel.class);
						in.putExtra("formsToAccept",formIds);
				
						// CAROUSEL_REQUEST_CODE is the request code the hosting activity receives. Changing it
						// breaks the result routing there.
						this.getActivity().startActivityForResult(in, MobileUICarousel.CAROUSEL_REQUEST_CODE);	
					
					}
				else{ 
		
					startSignature();
					}
			}

	/**
	 * Starts the signature activity.
	 */

	public void startSignature(){
		// Started from the activity, so the result arrives in the hosting activity under 53249 and
		// not in this fragment.
		Intent in = new Intent(getActivity(), TaskAcceptActivity.class);
		in.putExtra("task.name.", entry.getName());
		// At service-object level the signature screen also receives the task id and the service
		// object id.
		if (this.serviceObjectLevel) {
			in.putExtra("serviceObjectTaskId", entry.getId());
			in.putExtra("serviceObjectId", this.serviceObjectId);
		}
		this.getActivity().startActivityForResult(in, 53249);
	}
	
	/**
	 * Opens the camera activity
	 * @param view
	 */
	@Override
	public void camera(View view) {

		Intent in = new Intent(getActivity(), CameraActivity.class);
		// Only at service-object level does the camera screen get the task and service-object ids.
		// Otherwise it gets no extras.
		if (this.serviceObjectLevel) {
			in.putExtra("serviceObjectTaskId", entry.getId());
			in.putExtra("serviceObjectId", this.serviceObjectId);
		}
		startActivity(in);
	}

	/**
	 * opens the activity to scan a barcode. If we have a defined barcode object category, then we will ask for the category
	 * 
	 * @see BarcodeActivity
	 * @param view
	 */
	@Override
	public void barcode(View view) {
		
		// Do we have a category 'BarcodeScanCategory'?
    	if (WidgetDataManager.internalOMDWidgetExists(getContext(), "BarcodeScanCategory")) {

    		// Looks up the internal widget BarcodeScanCategory in the -OMD- mobile UI of the base
    		// configuration. Only the first matching widget is used.
    		String[] params = { "BarcodeScanCategory", "-OMD-", 
    				Integer.toString(TaskDataManager.getBaseConfiguration(getContext()).intValue()) };
    		
			String widgetEntryQuery =
					"select * from Widget w where w.name= ? and w.mobileUI = (select id from MobileUI mu where mu.name = ? and mu.configuration = ?)";
			
		    List<WidgetEntry> entries =
					WidgetDataManager.loadWidgetEntries(getContext(), widgetEntryQuery, params);

		    WidgetEntry widget = null;
		    if (entries != null && entries.size() != 0) {
		    	widget = entries.get(0);
		    }
			      			
			if (widget != null) {
		    	// The language is inlined into the SQL, while the widget id is bound as a
		    	// parameter. Options without a translation fall back to their description.
		    	String query =
		    			"select wo.id, wo.value as code, ifnull(tra.text, wo.description) as description from WidgetOption wo " +
		    			"left outer join WidgetOptionTranslation tra on tra.widgetOption = wo.id and tra.locale = '" + Common.getLanguage() + "' " +
		    			"where wo.widget = ?";
		        
		    	String[] args = { widget.getId() };
		    	NameDescriptionAdapter adapter = new NameDescriptionAdapter(getContext(), query, args, android.R.layout.simple_spinner_dropdown_item);			    	
		    	// only if we have values
		    	if (adapter.getCount() > 0) {
	   	        	// Tapping an option starts the scanner with the option's value and the main
	   	        	// request code, then cancels the dialog. An exception while starting shows a
	   	        	// database alert instead.
	   	        	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	   	    		builder.setTitle(R.string.scanCategory);
	   	    		builder.setMessage(R.string.scanCategoryPrompt);
		    		final ListView listView = new ListView(getContext());
		    		listView.setAdapter(adapter);
		    		builder.setView(listView);
	   	    		final AlertDialog alertDialog = builder.create();
	      	    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      	    	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    			
      	    	        	try {
      	    	        		Intent intent = new Intent(getContext(), BarcodeActivity.class);
      	    	        		intent.putExtra("BarcodeScanCategoryValue", adapter.getValue(position));
      	    	        		intent.putExtra("requestCode", BarcodeActivity.BARCODE_REQUEST_MAIN_CODE);
      	    	        		startActivity(intent);
          	    	        	alertDialog.cancel();
      	    	        	} catch (Exception ex) {
      	    	        		Common.alert(getContext(), R.string.dbFailure, ex);
      	    	        	}
       	    	        }
      	    			});
              	    alertDialog.show();
      	    	// else if the barcode list was empty, then simply fall back to the no category case 
		    	} else {
					// Each of the three fallbacks, for an empty option list, no widget row or no
					// category widget, starts the scanner without a category.
					Intent intent = new Intent(getActivity(), BarcodeActivity.class);
					intent.putExtra("requestCode", BarcodeActivity.BARCODE_REQUEST_MAIN_CODE);
					startActivity(intent);
		    	}
		    } else {
				Intent intent = new Intent(getActivity(), BarcodeActivity.class);
				intent.putExtra("requestCode", BarcodeActivity.BARCODE_REQUEST_MAIN_CODE);
				startActivity(intent);
		    }
	    } else {
			Intent intent = new Intent(getActivity(), BarcodeActivity.class);
			intent.putExtra("requestCode", BarcodeActivity.BARCODE_REQUEST_MAIN_CODE);
			startActivity(intent);
	    }
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.task, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu actions run only when the shared debouncer's start() returns true. The item is
		// reported as handled either way.
		if (Debouncer.getSingleDebouncer().start()) {
			
			int itemId = item.getItemId();
			if (itemId == R.id.attachments) {
				showAttachments();
			} else if (itemId == R.id.material) {
				materialList();
			} else if (itemId == R.id.inventory) {
				inventoryList();
			}
		}
		return true;
	}

	/**
	 * Opens the attachment list of the task.
	 */
	public void showAttachments() {
		// callerClass carries this fragment's class name to the attachment list.
		Intent intent = new Intent(getActivity(), TaskAttachmentListActivity.class);
		intent.putExtra("callerClass", TAG);
		startActivity(intent);	
	}

	@Override
	public boolean canShowSingleAttachment(View view) {
		// Returns true only when it has opened a screen, which needs exactly one type 6 attachment
		// of this task that references the service object. Zero or several such attachments, no
		// service object id or no entry give false, and info then shows its normal screen.
		if (this.entry == null) {
			Common.log(view.getContext(), Level.WARNING, TAG, "Can't show single attachment when task entry is not defined.");
			return false;
		}
		if (Common.isEmpty(serviceObjectId)) {
			return false;
		}
		String query = "select " + AttachmentDataManager.getFieldNames("ta") + " from TaskAttachment ta where task = ?"
				+ " and attachmentType = 6 and reference = ?";
		String[] args = {entry.getId(), serviceObjectId};
		List<TaskAttachmentEntry> taskAttachmentEntries = AttachmentDataManager.loadEntries(view.getContext(), query, args);
		if (taskAttachmentEntries != null && taskAttachmentEntries.size() == 1) {
			TaskAttachmentEntry taskAttachmentEntry = taskAttachmentEntries.get(0);
			// find associated material usage or product
			// If the corresponding flow requires a transition, show the transition dialog.
			
			String processFlow = taskAttachmentEntry.getProcessFlow();
			
			// An attachment with a process flow opens its transition dialog or the quantities
			// form. One without a process flow opens material usage.
			if (Common.isNotEmpty(processFlow)) {
				if (AttachmentDataManager.requiresTransition(getActivity(), processFlow)) {
					AttachmentDataManager.showTransitionDialog(getActivity(), taskAttachmentEntry, TaskDetailActivity.class.getName());
				} else {
					Intent intent = new Intent(getActivity(), ChangeQuantities.class);	
					intent.putExtra("taskAttachmentId", taskAttachmentEntry.getId());
					intent.putExtra("callerClass", getClass().getName());
					view.getContext().startActivity(intent);
					}
			} else {
				Intent intent = new Intent(getActivity(), MaterialUsageActivity.class);
				intent.putExtra("taskAttachmentId", taskAttachmentEntry.getId());
				intent.putExtra("callerClass", getClass().getName());
				view.getContext().startActivity(intent);	
			}
			return true;
		} else {
			return false;
		}
		
	}

	@Override
	public void info(View view) {
		Intent in;
		if (this.serviceObjectLevel) {
			// have a single material attachment?
			if (FlowPreferenceManager.getBooleanValue(view.getContext(), "bigLocation", false, entry.getProcessFlow())) {
				if (canShowSingleAttachment(view)) {
					return;
				}
			}
			in = new Intent(getActivity(), TaskInfoActivity.class);
			in.putExtra("serviceObjectTaskId", entry.getId());
			in.putExtra("serviceObjectId", this.serviceObjectId);
		} else {
			in = new Intent(getActivity(), TaskInfoActivity.class);
		}
		startActivity(in);
	}

	@Override
	public void onSite(View view) {
		// Dialog that confirms arrival and takes the mileage. Its rebook fields are filled by
		// revokeOnTheWayTasks or copied from geocodeRunnable before run. They are copied into
		// finals so the button handlers see the values from when the dialog opened.
		final AttributeRunnable confirmRunnable =
				new AttributeRunnable() {

					@Override
					public void run() {
						
						final boolean rebookMilage = this.rebookMilage;
						final String rebookedMilage = this.milage;
						final Date startDate = this.startDate;
						
						AlertDialog.Builder builder =
								new AlertDialog.Builder(getActivity());

						builder.setTitle(getResources().getString(
								R.string.onSite));
						// The message shows the task address without the country.
						builder.setMessage(getAddressString(
								entry.getAddress(view.getContext()), false));
						
						boolean alwaysAskForMilage = FlowPreferenceManager.getBooleanValue(getActivity().getBaseContext(), "alwaysAskForMilage", true);
						
						final EditText input = new EditText(getActivity());
						input.setInputType(InputType.TYPE_CLASS_NUMBER);
						input.setHint(getResources().getString(
								R.string.mileage));
						
						builder.setView(input);
						
						// A hidden input is never filled in, so the mileage becomes an empty
						// string or the rebooked value.
						if (rebookMilage || !alwaysAskForMilage) {
							// disable if we have rebooked milage or asking for milage is deactivated in settings
							input.setVisibility(View.GONE);
						}
						
						builder.setPositiveButton(
								getResources().getString(
										R.string.okButton),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {

										// Empty input gives an empty string rather than null. A
										// rebooked mileage always replaces what was typed.
										String milage = (input.getText() != null) ?
												input.getText().toString() : null;
										
										if (rebookMilage) {
											milage = rebookedMilage;
										}

										boolean showBrief =
											FlowPreferenceManager.getBooleanValue(TaskDetailFragment.this.getActivity(),
													"showBriefingOnSite",
													false);

										TaskEntry currentTask =
											TaskDataManager.getCurrentTask(TaskDetailFragment.this.getActivity());

										// The briefing is shown only when enabled and the task has
										// extra text. It then confirms the state change itself and
										// returns under request code BRIEFING_REQUEST_CODE.
										if (showBrief
												&& !Common.isEmpty(currentTask
														.getExtra(TaskDetailFragment.this
																.getActivity()))) {
											Intent in =
													new Intent(
															TaskDetailFragment.this
																	.getActivity(),
															BriefingActivity.class);
											in.putExtra("confirmation", true);
											in.putExtra("saveMilage", milage);
										// The rebook date is passed as epoch milliseconds and left
										// out when there is none.
										if (startDate != null)
											in.putExtra("rebookDate", startDate
												.getTime());
											TaskDetailFragment.this
													.getActivity()
													.startActivityForResult(
															in,
															BriefingActivity.BRIEFING_REQUEST_CODE);
										} else {
											// Without a briefing the state changes to on site with
											// a grid refresh. changeState may then also open the
											// signature screen.
											changeState(TaskState.onSite,
													milage,
													true, startDate, null);

										}

									}
								});
						builder.setNegativeButton(getResources().getString(
								R.string.cancelButton),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
									}
								});

						builder.show();						
					
					}

				};
	// Warns that the device is too far from the task or that a position is missing, and lets the
	// user carry on into the arrival dialog. deviation must be set before checkStatusChange runs
	// it.
	final AttributeGeoRunnable geocodeRunnable =  new AttributeGeoRunnable() {
		
		@Override
		public void run() {
			AlertDialog.Builder builder =
					new AlertDialog.Builder(getActivity());

			builder.setTitle(getResources().getString(
					R.string.deviation_alert));
			
			String msg = "";
			// deviation holds a reason name or a distance. Anything that matches none of the three
			// reason names is treated as a distance, such as 350, and formatted into
			// deviation_too_far.
			if (GeocodeDeviationReason.deviation_no_geocode.toString().equals(deviation)) {
				// no device geocode present
				msg = getResources().getString(R.string.deviation_no_geocode);				
			} else if (GeocodeDeviationReason.deviation_no_task_geocode.toString().equals(deviation)) {
				msg = getResources().getString(R.string.deviation_no_task_geocode);				
			} else if (GeocodeDeviationReason.deviation_unknown_reason.toString().equals(deviation)) {
				msg = getResources().getString(R.string.error);				
			} else {
				
				msg = String.format(getResources().getString(R.string.deviation_too_far), deviation);
			}
			
			
			builder.setMessage(msg );
			
			
			builder.setPositiveButton(
					getResources().getString(
							R.string.okButton),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {

							// Passes this runnable's rebook values on, so mileage reverted by
							// revokeOnTheWayTasks still reaches the arrival dialog.
							confirmRunnable.rebookMilage = rebookMilage;
							confirmRunnable.milage = milage;
							confirmRunnable.startDate = startDate;
							confirmRunnable.run();
						}
					});
			builder.setNegativeButton(getResources().getString(
					R.string.cancelButton),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
						}
					});

			builder.show();											
		}
	};
		// Runs after captureLocationNow reports back. With onSiteGeocodeDeviation set, a distance
		// beyond that limit or a missing position goes through the warning dialog, and otherwise
		// the arrival dialog follows directly. Both paths pass through checkStatusChange.
		runAfterLocationCapture(view, new Runnable() {
			@Override
			public void run() {
				String pref = FlowPreferenceManager.getStringValue(getActivity().getBaseContext(), "onSiteGeocodeDeviation", null);
				if (Common.isNotEmpty(pref)) {
					String deviationString = getGeocodeDeviation(getActivity().getBaseContext(), entry, pref);
					if (!GeocodeDeviationReason.no_deviation.toString().equals(deviationString)) {
						geocodeRunnable.deviation = getGeocodeDeviation(getActivity().getBaseContext(), entry, pref);
						checkStatusChange(entry, TaskState.onSite, geocodeRunnable, view);	
						return;
					}
				}
				checkStatusChange(entry, TaskState.onSite, confirmRunnable, view);
			}
		});
	}

	private void runAfterLocationCapture(View view, Runnable onLocationCaptured) {
		// When the fragment is detached or destroyed, nothing runs, not even the capture.
		if (getActivity() == null || destroyed) {
			Log.w(TAG, "Skipping location capture because fragment is no longer active");
			return;
		}

		// One-element arrays let the lambdas share mutable state: the popup handle and whether the
		// capture has reported back.
		final PopupWindow[] progressWindow = new PopupWindow[1];
		final boolean[] locationCaptured = new boolean[] {false};
		// The indicator appears only if the capture is still running after 250 ms and the activity
		// is alive and not finishing. A capture that ends sooner sets the flag first, and no popup
		// is made.
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			Activity currentActivity = getActivity();
			if (!locationCaptured[0] && currentActivity != null && !destroyed && !currentActivity.isFinishing()) {
				progressWindow[0] = createLocationCaptureIndicator(currentActivity);
			}
		}, LOCATION_CAPTURE_PROGRESS_DELAY_MS);

		LocationUpdateManager.getInstance(view.getContext()).captureLocationNow(captureResult -> {
			Activity activity = getActivity();
			locationCaptured[0] = true;
			// After teardown the popup is dismissed and the follow-up action is dropped.
			if (activity == null || destroyed) {
				dismissLocationCaptureIndicator(progressWindow[0]);
				Log.w(TAG, "Skipping post-location action because fragment is no longer active");
				return;
			}
			// Dismissal and the action run on the UI thread. The destroyed check is repeated there
			// because the fragment can be torn down between posting and running.
			activity.runOnUiThread(() -> {
				dismissLocationCaptureIndicator(progressWindow[0]);
				if (getActivity() != null && !destroyed) {
					onLocationCaptured.run();
				} else {
					Log.w(TAG, "Skipping post-location action because fragment was destroyed before callback completion");
				}
			});
		});
	}

	private PopupWindow createLocationCaptureIndicator(Activity activity) {
		View anchor = activity.findViewById(android.R.id.content);
		// Without a content view nothing is shown, and the null return is accepted by
		// dismissLocationCaptureIndicator.
		if (anchor == null) {
			return null;
		}

		// Converts the size to pixels for this screen. At density 2.0, 48 dp becomes 96 px.
		int sizePx = Math.round(LOCATION_CAPTURE_LOGO_SIZE_DP * activity.getResources().getDisplayMetrics().density);
		WebView webView = new WebView(activity);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		String html = "<html><body style='margin:0;padding:0;background:transparent;display:flex;"
				+ "align-items:center;justify-content:center;'>"
				+ "<img src='omd_logo.gif' width='48' height='48'/>"
				+ "</body></html>";
		// The base URL makes the relative image name resolve against the app's raw resources.
		webView.loadDataWithBaseURL("file:///android_res/raw/", html, "text/html", "UTF-8", null);

		// The popup is not focusable and not touchable, so it does not take input from the screen
		// below.
		PopupWindow popupWindow = new PopupWindow(webView, sizePx, sizePx, false);
		popupWindow.setTouchable(false);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setClippingEnabled(false);
		popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
		return popupWindow;
	}

	private void dismissLocationCaptureIndicator(PopupWindow popupWindow) {
		// Null means the indicator was never shown. A failed dismissal is logged and not rethrown.
		if (popupWindow == null) {
			return;
		}
		try {
			popupWindow.dismiss();
		} catch (Exception dismissException) {
			Log.w(TAG, "Failed to dismiss location capture indicator", dismissException);
		}
	}
	
	/**
	 * Runs the runnable, asking for confirmation first if other tasks are active or on the way,
	 * or if the task goes on site without having been on the way.
	 * @param task
	 * @param newState
	 * @param runnable
	 * @param view
	 */
	public void checkStatusChange(TaskEntry task, TaskState newState,
			Runnable runnable, View view) {

		List<TaskState> states = new Vector<TaskState>();
		// task has not jet status
		if (task.getMobileState() == null) {
			// A task without a state skips every check, and the action runs on the UI thread.
			getActivity().runOnUiThread(runnable);
			return;
		}
		// only changes to on site or on the way are checked
		if (!newState.equals(TaskState.onSite) && !newState.equals(TaskState.onTheWay)) {
			getActivity().runOnUiThread(runnable);
			return;
		}

		String confirmMessage = "";
		String positiveButtonText = "";
		String neutralButtonText = "";
		DialogInterface.OnClickListener pos = null;
		DialogInterface.OnClickListener neutral = null;
		DialogInterface.OnClickListener neg = null;
		
		// By default the continue button only runs the action. The on-the-way case replaces it
		// below.
		pos =
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						runnable.run();
						
					}
				};

		positiveButtonText = getResources().getString(R.string.continueButton);
		
		
		// define status to verify
		states.add(TaskState.signed);
		states.add(TaskState.onSite);
		states.add(TaskState.onTheWay);

		// Counts other tasks, excluding this one, in the signed, on-site and on-the-way states.
		Map<TaskState, Integer> counts =
				TaskDataManager.countOthersMobileStates(getActivity(), states,
						task.getId());

		// count signed and onSite
		int actives = 0;
		// A state missing from the map unboxes null and throws NullPointerException. The catch
		// leaves that count unchanged, so it counts as zero. For example, signed 1, onSite missing
		// and onTheWay 2 give actives 1 and onTheWay 2.
		try {
			actives = counts.get(TaskState.signed);
		} catch (NullPointerException e) {
		}
		try {
			actives += counts.get(TaskState.onSite);
		} catch (NullPointerException e) {
		}

		int onTheWay = 0;
		try {
			onTheWay = counts.get(TaskState.onTheWay);
		} catch (NullPointerException e) {
		}
		
		// choose message
		if (actives > 0) {
			confirmMessage =
					getResources().getString(
							R.string.otherActiveTasks,
							actives);			
		} else if (onTheWay > 0) {
			confirmMessage =
					getResources().getString(
							R.string.otherOWTasks,
							onTheWay);
			positiveButtonText = getResources().getString(R.string.yes);
			neutralButtonText= getResources().getString(R.string.no);
			
			// set revoke handler
			pos =
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							revokeOnTheWayTasks(runnable);
							runnable.run();
						}
					};
			
			neutral =
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							runnable.run();
						}
					};
		} else if (newState.equals(TaskState.onSite)
				&& !task.getMobileState().equals(TaskState.onTheWay)) {
			confirmMessage =
					getResources().getString(R.string.noTravel);
		} else {
			// With no other active or on-the-way task and a normal transition, the action runs
			// without a dialog.
			getActivity().runOnUiThread(runnable);
			return;
		}

		if(confirmMessage != null)
			showConfirm(confirmMessage, positiveButtonText,neutralButtonText, pos, neg, neutral,view);

	}
	
	/**
	 * Retrieves the geocode deviation of the device from the task.
	 * @param context
	 * @param task
	 * @param maxDistance
	 * @return no_deviation, deviation_no_geocode, deviation_no_task_geocode, deviation_unknown_reason or the distance if too far away
	 */
	public String getGeocodeDeviation(Context context, TaskEntry task, String maxDistance) {
		try {
			// Returns a distance only when it exceeds the limit. For example, a limit of 200 and a
			// distance of 350 give 350, while 150 gives no_deviation.
			if (Common.isNotEmpty(task.getGeocode())) {
				// parse task geocode
				Geocode taskGeocode = new Geocode(task.getGeocode());
				
				Geocode geocode = LocationUpdateManager.getGeocode(context);
				if (geocode != null) {
					int distance = Common.getGreatCircleDistance(taskGeocode, geocode);
					// parse max distance from preferences 
					int max = Integer.parseInt(maxDistance);
					if (distance > max) {
						return Integer.toString(distance);
					} else {
						return GeocodeDeviationReason.no_deviation.toString();
					}
				} else {
					// no geocode, what to do?
					return GeocodeDeviationReason.deviation_no_geocode.toString();
				}
			} else {
				// do we want to do something if task has no geocode??
				return GeocodeDeviationReason.deviation_no_task_geocode.toString();				
			}
		} catch (Exception e) {
			// Any exception, including an unparsable task geocode or limit, falls through to the
			// unknown-reason result.
			Log.d(TAG, "Error retrieving deviation" + e.getCause());
		}
		// if any unknown error, return deviation
		return GeocodeDeviationReason.deviation_unknown_reason.toString();
	}
	
	private void showConfirm(String message, String positiveButtonText, String neutralButtonText,
			DialogInterface.OnClickListener pos, DialogInterface.OnClickListener neg, DialogInterface.OnClickListener neutral,
			View view) {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(getActivity());

		// Cancel has a null listener here, so it only closes the dialog.
		builder.setTitle(getResources().getString(R.string.warning));
		
		builder.setMessage(message);
		
		ImageView img = new ImageView(getActivity().getBaseContext());
		img.setImageResource(R.drawable.warning);
		
		builder.setView(img);

		builder.setPositiveButton(positiveButtonText, pos);
		builder.setNegativeButton(getResources().getString(
				R.string.cancelButton), neg);
		// The neutral button only exists in the on-the-way case. neutralButtonText labels it, and the
		// positive button there also revokes the other tasks.
		if(neutral != null)
			builder.setNeutralButton(neutralButtonText,neutral);
		builder.show();
		
	}

	public boolean changeState(TaskState newState, String milage,
			boolean refresh, Date startdate, Progress progress) {

		// TaskDataManager does the state change. The follow-up steps below run only when it
		// reports success.
		boolean stateChanged =
				TaskDataManager.changeState(getActivity(), entry,
						newState, milage, startdate, progress);

		if (stateChanged) {
			if (refresh) {
				/*
				 * Changing the state impacts the adapter, as it can e.g.
				 * enable and disable buttons, so the adapter is rebuilt.
				 */
				refreshHandler.post(new Runnable() {
					public void run() {
						// The grid is rebuilt in task mode even for a service-object fragment, and
						// the listener is told afterwards. Posting through refreshHandler runs
						// this on the thread that created the fragment, whichever thread calls
						// changeState.
						TaskDetailFragment.this.setAdapter(gridView, false);
						fireStateChanged(newState);
					}
				});
			}
			// Closing prints every task only when printWhenFinish is set for the flow and a
			// printer other than none is chosen.
			if (newState.equals(TaskState.closed)) {
				boolean printWhenFinish =
						FlowPreferenceManager.getBooleanValue(getActivity(),
								"printWhenFinish", false, entry.getProcessFlow());
				if (printWhenFinish) {
					SharedPreferences pref =
							PreferenceManager
									.getDefaultSharedPreferences(getActivity());

					// only print if a printer has been selected
					if (!"none".equals(pref.getString("printer", "none"))) {
						print(getActivity());
					}
				}
			} else if (newState.equals(TaskState.onSite)
					&& FlowPreferenceManager.getBooleanValue(getActivity(),
							"openSignatureAfterOnSite", false, entry.getProcessFlow())) {
				signature(null);
			}
		}
		return stateChanged;
	}
	
	/**
	 * sets other on the way tasks to planned and passes the largest recorded milage on for rebooking
	 * @param runnable gets the milage and start date to rebook if it is an {@link AttributeRunnable}
	 * @return always true
	 */
	public boolean revokeOnTheWayTasks(Runnable runnable) {
		
		// Each other on-the-way task gets an onTheWayRevoked attachment (type 4), is set back to
		// planned, and pending attachments are sent. A failure for one task shows an alert, and
		// the loop goes on with the next task.
		Vector<TaskEntry> revoked = TaskDataManager.loadOtherMobileStates(getActivity(), TaskState.onTheWay, entry.getId());
		Vector<String> taskIds = new Vector<String>();

		// for all others
		for (TaskEntry otherTask : revoked) {
			Log.d(TAG, "Revoking OW status for task, extId: "+otherTask.getExternalId());
			taskIds.add(otherTask.getId());
			// change state
			try {
				ContentValues ins = new ContentValues();
				ins.put("attachmentType", 4);
				ins.put("subType",TaskState.onTheWayRevoked.toString());
				ins.put("task", otherTask.getId());

				AttachmentDataManager.createAttachmentWait(getActivity(), new Date(), ins);
				otherTask.setMobileState(TaskState.planned, true);
				AttachmentDataManager.sendAttachments(getActivity());
			} catch (Exception e) {
				Common.alert(getActivity(), R.string.dbFailure, e);
			}
		}
		// Only an AttributeRunnable receives the rebook values. Other runnables pass through
		// unchanged.
		if (runnable instanceof AttributeRunnable) {
			// find milage of revoked attachments 
			long milage = 0;
			Date startDate = null;
			try {
				// Bound parameters in the order of the task ids, matching the clause built by
				// getTaskIdClause.
				String[] params = new String[taskIds.size()];
				for (int i = 0; i < taskIds.size(); i++) {
					params[i] = taskIds.get(i);
				}
				String query =
						"select " + AttachmentDataManager.getFieldNames("ta")
								+ " from TaskAttachment ta where ("
								+ AttachmentDataManager.getTaskIdClause(taskIds, "ta")
								+ ") and ta.attachmentType = 4 and ta.subType = '" + TaskState.onTheWay.toString() + "'";
				List<TaskAttachmentEntry> entries = AttachmentDataManager.loadEntries(getActivity(), query,
						params);
				// find largest milage
				for (TaskAttachmentEntry taskAttachmentEntry : entries) {
					if (!Common.isEmpty(taskAttachmentEntry.getContent())) {
						long curMilage = Long.parseLong(taskAttachmentEntry.getContent());
						if (curMilage > milage) {
							milage = curMilage;
						}						
					}
					if (taskAttachmentEntry.getCreatedOn() != null) {
						startDate = taskAttachmentEntry.getCreatedOn();						
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "Error retrieving milage from attachment" + e.getCause());
			}
			AttributeRunnable ar = (AttributeRunnable) runnable;
			// rebookMilage is set even when nothing was found, and the action then books mileage 0
			// with a null start date.
			ar.rebookMilage = true;
			// set milage
			ar.milage = String.valueOf(milage);
			ar.startDate = startDate;
		}

		return true;
	}
	

	 
	/**
	 * Fires to the associated {@link FinishListener}.
	 */
	protected void fireStateChanged(TaskState state) {
		Log.d(TAG, "Fireing stateChanged() to "+state.name());
		// With no listener the change is only logged.
		if (finishListener != null) {
			finishListener.stateChanged(TaskDetailFragment.this);
		}
	}

	@Override
	public void material(View view) {
		Intent in = new Intent(getActivity(), MaterialUsageActivity.class);
		startActivity(in);
	}

	public void materialList() {
		Intent in = new Intent(getActivity(), ProductListActivity.class);
		startActivity(in);
	}

	public void inventoryList() {
		Intent in = new Intent(getActivity(), InventoryListActivity.class);
		startActivity(in);
	}

	/**
	 * Closes the task after capturing the location, optionally asking for confirmation first.
	 * The {@link TaskDetailFragment#closedProgress} runs {@link #changeState(TaskState, String, boolean, Date, Progress)} with state
	 * {@link TaskState#closed}.
	 * @param view arbitrary view
	 */
	@Override
	public void close(final View view) {
		// Closing waits for the location capture. It then either asks first (askWhenClosing, true
		// by default) or starts the progress at once.
		runAfterLocationCapture(view, new Runnable() {
			@Override
			public void run() {
				// store last task as it can be overwritten by initialize
				final TaskEntry closedTask = TaskDataManager.getCurrentTask(getContext());

				final boolean confirm =
						FlowPreferenceManager.getBooleanValue(view.getContext(),
								"askWhenClosing", true);

				AsyncProgressCallback callback =
						new AsyncProgressCallback() {

							public int execute(Progress progress)
									throws Exception {
								// Returns -1 when the close succeeded and 0 otherwise. The state
								// change asks for a grid refresh and has no mileage or date.
								if (changeState(TaskState.closed, null,
										true, null, progress)) {
									// success
									return -1;
								} else {
									// failed
									return 0;
								}
							}

							public void onSuccess(int result) {
								boolean confirmGo =
										FlowPreferenceManager.getBooleanValue(TaskDetailFragment.this.getActivity(),
												"taskConfirmGo",
												true);

								boolean goOnClose =
										FlowPreferenceManager.getBooleanValue(TaskDetailFragment.this.getActivity(),
												"goOnClose",
												false);
	
								boolean openEODAfterLastClosure =
										FlowPreferenceManager.getBooleanValue(TaskDetailFragment.this.getActivity(),
												"openEODAfterLastClosure",
												false);
								
								// Follow-up actions apply only when the task shown was scheduled
								// today. With none of today's tasks left open, the end-of-day
								// prompt is offered. With tasks left and goOnClose allowed, the
								// next task becomes entry and go runs with nextTask true.
								if (Common.sameDay(entry.getScheduled(), new Date())) {
									if (!TaskDataManager.hasTodayOpenedTasks(getActivity())) {
										if (openEODAfterLastClosure){
											// The dialog cannot be cancelled, and both answers
											// finish the screen. Yes also opens end of day in the
											// activity under 53252.
											new AlertDialog.Builder(getActivity()).setTitle(R.string.openEODTitle).setMessage(R.string.openEOD).
											setCancelable(false).
											setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													finish();
												}
											}).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													finish();
													Intent intent = new Intent(getActivity(), EndOfDayActivity.class);
													getActivity().startActivityForResult(intent, 53252);
												}
											}).
											create().show();
										}
									} else if (goOnClose && TaskDataManager.allowGoOnClose(getActivity())) {
										// here we use the calling view
										// (probably the land-scape buttons)
										entry = TaskDataManager.getNextTask(getActivity());
										go(getView(), true);
									}
								}

								// finish is skipped when the go dialog's OK button will finish
								// (goOnClose with taskConfirmGo) or when the end-of-day check
								// applies. Without taskConfirmGo, go changes state without a
								// dialog and never finishes, so finish happens here.
								if (Common.sameDay(closedTask.getScheduled(), new Date())
										&& ((goOnClose && confirmGo) || 
												(openEODAfterLastClosure && TaskDataManager.isCurrentDayEmpty(getActivity()))))
										{
									//finish activity happened with the GO and this needs to be disabled on autostart or EOD open
								} else {
									finish();
								}
							}

							public void onFailure(Exception ex) {
								Toast.makeText(getContext(),
										R.string.error, Toast.LENGTH_SHORT)
										.show();
							}

						};

				// The progress is tied to this fragment's view and kept so onStop can dismiss it.
				closedProgress =
						new AsyncProgress(getContext(), callback, getView());

				if (confirm) {
					AlertDialog.Builder builder =
							new AlertDialog.Builder(getActivity());

					builder.setTitle(getResources().getString(
							R.string.closing));
					builder.setMessage(getResources().getString(
							R.string.closingAreYouSure));
					// Only an OK button is offered. Leaving the dialog any other way does not
					// close the task.
					builder.setPositiveButton(
							getResources().getString(
									R.string.okButton),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {

									TaskDetailFragment.this.closedProgress.go();
								}
							});

					builder.show();
				} else {
					closedProgress.go();
				}
			}
		});
	}

	/**
	 * opens the documents view
	 * @param view ignored
	 */
	@Override
	public void documents(View view) {
		showAttachments();
	}

	/**
	 * Opens the alarm view. Warns the user.
	 * @param view ignored
	 */
	@Override
	public void alarm(View view) {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(getActivity());

		builder.setTitle(getResources().getString(R.string.alarm));
		builder.setMessage(getResources().getString(
				R.string.alarmAreYouSure));
		builder.setPositiveButton(
				getResources().getString(R.string.alarm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// Confirming only writes an alarm attachment (type 1) for the current
						// task. A failure shows a database alert.
						ContentValues ins = new ContentValues();
						ins.put("attachmentType", 1);
						ins.put("subType","alarm");
						ins.put("task", TaskDataManager.getCurrentTaskId(getContext()));
						
						try {
							AttachmentDataManager.createAttachment(getActivity(), ins, true);
						} catch (Exception e) {
							Common.alert(getActivity(), R.string.dbFailure, e);
							return;
						}
					}
				});
		builder.setNegativeButton(getResources().getString(
				R.string.cancelButton),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
					}
				});
		builder.show();

	}
	
	@Override
	public void finish() {
		// Without a listener nothing happens, and the hosting screen stays open.
		if (finishListener != null) {
			finishListener.finish(this);
		}
	}
	
	/**
	 * Show the {@link Print}
	 * @param context the context
	 */
		@Override
		public void print(Context context) {
			// Builds parallel arrays over all tasks from TaskDataManager, so taskid[j] belongs to
			// xml[j]. For example, two tasks give two ids and their two report XML strings.
			List<String> taskid = TaskDataManager.getAllTaskIds(context);
			
			String[] stringTids = new String[taskid.size()];
			String[] xml = new String[taskid.size()];
			
			for (int j=0;j < taskid.size(); j++){
				stringTids[j]=taskid.get(j);
				xml[j]=TaskDataManager.getReportXML(getActivity(),taskid.get(j));
			}
			
			
			Intent intent = new Intent(context, Print.class);
			Bundle bundle = new Bundle();
			bundle.putStringArray("taskid", stringTids);
			bundle.putStringArray("xml", xml);
			intent.putExtras(bundle);
			startActivity(intent);

		}

		/**
		 * If the system is configured to ask before going, this shows a dialog asking for the milage,
		 * then the state of the task is set to on the way {@link TaskState#onTheWay}.
		 * @param view the view for navigation
		 * @param nextTask whether to finish after confirming the dialog.
		 */
		@Override
		public void go(final View view, boolean nextTask) {
			// Asks for mileage and sets the task on the way. Its rebook fields come from
			// revokeOnTheWayTasks when other on-the-way tasks were revoked first.
			final AttributeRunnable confirmRunnable =
					new AttributeRunnable() {

						@Override
						public void run() {
							boolean askBefore =
									FlowPreferenceManager.getBooleanValue(TaskDetailFragment.this.getActivity(),
											"taskConfirmGo",
											true);

							final boolean rebookMilage = this.rebookMilage;
							final String rebookedMilage = this.milage;
							final Date startDate = this.startDate;
							
							// With taskConfirmGo off, no dialog appears, and the task goes on the
							// way with no mileage and no rebook date.
							if (askBefore) {
								AlertDialog.Builder builder =
										new AlertDialog.Builder(getActivity());
								
								builder.setTitle(getResources()
										.getString(R.string.go));

								LayoutInflater inflater =
										LayoutInflater.from(getActivity()
												.getBaseContext());
								View inflated =
										inflater.inflate(R.layout.go_popup, null);

								TextView msg =
										(TextView) inflated
												.findViewById(R.id.goMessage);

								msg.setText(getAddressString(
										entry.getAddress(view.getContext()), false));

								final EditText input =
										(EditText) inflated
												.findViewById(R.id.goMilage);
								
								boolean alwaysAskForMilage = FlowPreferenceManager.getBooleanValue(getActivity().getBaseContext(), "alwaysAskForMilage", true);
								
								// The mileage field is hidden when a rebooked value exists or
								// alwaysAskForMilage is off.
								if (rebookMilage || !alwaysAskForMilage) {
									// disable if we have rebooked milage
									Log.d(TAG, "hide milage");
									input.setVisibility(View.GONE);
								}

								builder.setView(inflated);

								// The navigate button sets the on-the-way state and starts
								// navigation at once. Unlike OK, it never finishes the screen.
								ImageView navButton =
										(ImageView) inflated
												.findViewById(R.id.goNavigateButton);
								navButton
										.setOnClickListener(
										new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												String milage =
													(input.getText() != null) ?
													input.getText().toString() : null;
												
												if (rebookMilage) {
													milage = rebookedMilage;
												}
												
												changeState(TaskState.onTheWay, milage,
													true, startDate, null);
												navigateTo(v);
										}});

								builder.setPositiveButton(
										getResources().getString(
												R.string.okButton),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												String milage =
														(input.getText() != null) ?
														input.getText().toString() : null;
												
												if (rebookMilage) {
													milage = rebookedMilage;
												}
												
												changeState(TaskState.onTheWay, milage,
														true, startDate, null);

												// nextTask is true when close has moved to the next
												// task. The screen then finishes after OK.
												if (nextTask) {
													finish();
												}
											}
										});
								
								builder.show();

							} else {
								changeState(TaskState.onTheWay, null,
										true, null, null);
							}

						}

					};
					
					// Without an entry the button does nothing.
					if (entry != null)
						checkStatusChange(entry, TaskState.onTheWay, confirmRunnable, view);
					

		}
	
	/**
	 * opens the note 
	 * @see Note 
	 * @param view the view
	 */
	@Override
	public void note(View view) {
		Intent intent = new Intent(view.getContext(),Note.class);
		Bundle b = new Bundle();	
		// The note screen gets TaskDataManager's current task id, not entry's id.
		b.putString("taskid", getShownTaskId());
		intent.putExtras(b); 
		startActivity(intent);
	}
	
	/**
	 * Displays the task in the map, using the Task's address and leaving its name for the unstructured query
	 * @param view the view
	 */
	@Override
	public void map(View view) {
		// Builds a geo URI labelled with the task name. For example, the name Shop (North) at
		// 48.1, 11.5 gives geo:0,0?&q=48.1, 11.5 (Shop+North). Parentheses are removed from the
		// name because the label itself sits in parentheses. Without a name the query is just
		// geo:0,0?.
		String place = getNavigationQuery(entry.getAddress(view.getContext()));
		String query = "geo:0,0?";
		if (Common.isNotEmpty(entry.getName())) {
			query += "&q="+ place + " (" + URLEncoder.encode(entry.getName().replaceAll("\\(", "").replaceAll("\\)", "")) + ")";
		}
 		Log.d(TAG, query);
 		startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri
				.parse(query)));
	}

	
	@Override
	public void onDestroy() {
		// Clears the grid adapter and sets the destroyed flag before the platform teardown, so
		// posted refreshes and location callbacks that arrive later do nothing.
		if (taskGridAdapter != null) {
			taskGridAdapter.clear();
		}
		setDestroyed(true);
		super.onDestroy();
	}

	private void setDestroyed(boolean destroyed) {
		synchronized (this) {
			this.destroyed = destroyed;
		}
	}
	
	@Override
	public void noService(View view) {
		Intent in = new Intent(getActivity(), ReasonForDisruptionListActivity.class);
		// The disruption list gets the service-object flag and id. Its result returns to the
		// activity under DISRUPT_REQUEST_CODE.
		in.putExtra("serviceObjectLevel", serviceObjectLevel);
		in.putExtra("serviceObjectId", this.serviceObjectId);
		getActivity().startActivityForResult(in,ReasonForDisruptionListActivity.DISRUPT_REQUEST_CODE);	
		
	}
	
	@Override
	public void followOn(View view) {
		Intent in = new Intent(getActivity(), FollowOnListActivity.class);
		getActivity().startActivityForResult(in,FollowOnListActivity.FOLLOWON_REQUEST_CODE);	
		
	}
	
	protected void fillNoteSubCategoriesSpinner(Spinner spinnerNoteCategory, Spinner spinnerNoteSubcategory){
		
		// Hidden first. It is shown again only when the chosen category has subcategories.
		spinnerNoteSubcategory.setVisibility(View.GONE);	
		
		// Opening, querying and closing the database all happen under the shared DBHelper lock.
		synchronized (DBHelper.lock) {
			ArrayAdapter<String> dataAdapter;
			DBHelper dbh = null;
			SQLiteDatabase db = null;
			Cursor c = null; 

			try {
				
				dbh = DBHelper.getInstance(getActivity());
				db = dbh.getReadableDatabase();

				// The selected item id of the category spinner, as a long, is turned into an int
				// index into idNoteCategoryArray to find the category id.
				c = db.rawQuery(
						"select id as _id, name from  NoteSubCategory where noteCategory = ?",
						new String[] { idNoteCategoryArray[Integer.parseInt( Long.toString(spinnerNoteCategory.getSelectedItemId()))]});
					
				if (c.getCount() > 0) {
					String[] names = new String[c.getCount()];

					// iterate to load types
					if (c.moveToFirst()) {
						for (int i = 0; i < c.getCount(); i++) {
							names[i] = c.getString(1);
							c.moveToNext();							
						}
					}
					

				dataAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_expandable_list_item_1, names);
				
				spinnerNoteSubcategory.setAdapter(dataAdapter);
				spinnerNoteSubcategory.setVisibility(View.VISIBLE);	
				}
			}
			catch (NumberFormatException e1) {
				Log.e(TAG, e1.getMessage());
			} finally {
				// Closes the cursor, then the database, then the helper, whether or not the query
				// succeeded.
				if (c != null)
					c.close();
				if(db!=null)
					db.close();
				if (dbh != null)
					dbh.close();
				}			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resuming always redraws the grid in the mode this fragment was built for.
		if (entry == null) {
			entry = TaskDataManager.getCurrentTask(getContext());
		}
		if (this.serviceObjectLevel) {
			refreshServiceObjectIcons();
		} else {
			refreshIcons();			
		}
	}
	
	@Override
	public void spareParts(View view) {
		Intent in = new Intent(getActivity(), MaterialUsageActivity.class);
		Bundle params = new Bundle();
		// The same material screen serves several purposes, and screenType picks spareParts here.
		params.putString("screenType", "spareParts");
		in.putExtras(params);
		startActivity(in);
		
	}
	
	@Override
	public void materialRequest(View view) {
		Intent in = new Intent(getActivity(), MaterialUsageActivity.class);
		Bundle params = new Bundle();
		params.putString("screenType", "materialRequest");
		in.putExtras(params);
		startActivity(in);
	}
	
	@Override
	public void additionalRepair(View view) {
		final Intent in = new Intent(getActivity(), MaterialUsageActivity.class);
		final Bundle params = new Bundle();
		params.putString("screenType", "additionalRepair");
		// Offers the current task's type and its configured transitions as mobile UIs of the base
		// configuration, translated where possible.
		TaskEntry currentTask = TaskDataManager.getCurrentTask(getContext());
		String taskType = currentTask.getTaskType();
		
		String query = "select distinct mui.id, mui.name, ifnull(mt.text, mui.description) from MobileUI mui "
				+ "left outer join MobileUITranslation mt on mt.mobileUI = mui.id and mt.locale = ? "
				+ "where (mui.name = ? or mui.name in (select ttt.transition from TaskTypeTransition ttt "
				+ "where ttt.name = ? )) and mui.configuration = ?";
		// Parameter order follows the placeholders: locale, task type twice, then configuration.
		String[] args = { Common.getLanguage(), taskType, taskType, Integer.toString(TaskDataManager.getBaseConfiguration(getActivity()).intValue()) };
		final NameDescriptionAdapter taskTypeSpinnerArrayAdapter =
				new NameDescriptionAdapter(getActivity(), query, args,
						android.R.layout.simple_spinner_dropdown_item);
		
		// We should always have at least 1 transition
		int count = taskTypeSpinnerArrayAdapter.getCount();
		// No match shows a database alert. A single match opens the screen directly. Two or more
		// matches let the user pick from a list.
		if (count == 0) {
			Common.alert(getActivity(), R.string.dbFailure, new Exception("No taskType"));
			return;
		} else if (count == 1) {
			params.putString("taskType", taskTypeSpinnerArrayAdapter.getValue(0));
			in.putExtras(params);
			startActivity(in);
			return;
		}
		
		// build alertdialog with transition types
		AlertDialog.Builder builder =
				new AlertDialog.Builder(getActivity());
		
		builder.setTitle(R.string.selectTaskType);
		builder.setIcon(R.drawable.cubes_blue_add);
		builder.setMessage(R.string.pleaseSelectTaskType);
		final ListView listView =
				new ListView(getActivity().getBaseContext());
		listView.setAdapter(taskTypeSpinnerArrayAdapter);
		builder.setView(listView);
		final AlertDialog alertDialog = builder.create();
		listView
				.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						
						String transition =
								taskTypeSpinnerArrayAdapter
										.getValue(position);
			
						// The chosen value is added to the shared params and sent with the intent.
						// The dialog is then cancelled.
						params.putString("taskType", transition);
						in.putExtras(params);
						startActivity(in);
						alertDialog.cancel();
						
					}
				});
		alertDialog.show();		
	}
	
	@Override
	public void openForm(View view, String id) {
		// Opens the quantities form for an existing task attachment id, with this class's name as
		// callerClass.
		Intent intent = new Intent(getActivity(), ChangeQuantities.class);	
		Bundle b = new Bundle();
		b.putString("taskAttachmentId", id);
		b.putString("callerClass", TAG);
		intent.putExtras(b); 
		startActivity(intent);
	}
	
	@Override
	public void onStop() {
		// Dismisses the close progress when the screen stops, so it does not outlive the fragment.
		if (closedProgress != null) {
			closedProgress.dismiss();
		}
		super.onStop();
	}

	@Override
	public void openOrAskAboutExistingForm(final View view, final String taskId, final MobileUIEntry entry) {
		String id = null;
		final Context context = view.getContext();
		final String name = entry.getName();
		// Looks up earlier attachments of this task that were created from the same mobile UI
		// name.
		List<TaskAttachmentEntry> taskAttachmentEntries = AttachmentDataManager.loadEntries(context,
				"select " + AttachmentDataManager.getFieldNames("ta") + " from TaskAttachment ta where ta.task = ? and ta.processFlow = ?",
				new String[] {taskId, name});
		try {
			// With existing items and allowMultipleUnlinkedItems set, the user chooses: yes
			// creates and opens a new item, and no opens nothing. Without that setting the first
			// existing item opens, and with none a new one is created.
			if (taskAttachmentEntries.size() > 0) {
				 if (FlowPreferenceManager.getBooleanValue(context, "allowMultipleUnlinkedItems", false, name)) {
					 WidgetDataManager.getMobileUIDescription(context, name);
					 String message = context.getResources().getString(R.string.askForNewUnlinkedItem);
					 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					 builder.setMessage(
					 			message);
					 builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int whichButton) {
					            	try {
										String id = AttachmentDataManager.createNewItemsPlanned(context, taskId, entry);
										openForm(view, id);
									} catch (Exception ex) {
										Common.alert(context, R.string.error, ex);
									}
					            }
					        });
					 builder.setNegativeButton(android.R.string.no, null);
					 
					 builder.show();
				 } else {
					 id = taskAttachmentEntries.get(0).getId();
				 }
			} else {
				 id = AttachmentDataManager.createNewItemsPlanned(context, taskId, entry);
			}
			// id stays null in the asking branch, where only the yes button opens a form.
			if (id != null) {
				openForm(view, id);
			}
		} catch (Exception ex) {
			// Failures while creating or opening are only logged, unlike the alert in the dialog
			// path.
			Log.w(TAG, ex);
		}
	}

	@Override
	public void usageRequest(View view) {
		startActivity(new Intent(getActivity(), UsageRequestActivity.class));
	}
	
	@Override
	public void pause(View view) {
		// The break type screen returns its result to the activity under BREAK_TYPE_REQUEST_CODE.
		Intent intent = new Intent(getActivity(), BreakTypeActivity.class);
		getActivity().startActivityForResult(intent, BreakTypeActivity.BREAK_TYPE_REQUEST_CODE);
	}
	
	@Override
	public void play(View view) {
		
		// The state before the pause is read before the play attachment is written, and the task
		// then returns to that state.
		TaskState afterPausedState = TaskDataManager.getPrePausedState(view.getContext(),TaskDataManager.getCurrentTask(getContext()));
		
		ContentValues ins = new ContentValues();
		ins.put("attachmentType", 4);
		ins.put("subType","play");
		ins.put("task", TaskDataManager.getCurrentTaskId(getContext()));
		
		try {
			// A failed play attachment shows an alert, but the state is still restored and the
			// grid refreshed.
			AttachmentDataManager.createAttachment(view.getContext(), ins, true);
		} catch (Exception e) {
			Common.alert(getActivity(), R.string.dbFailure, e);
		}
		
		
		TaskDataManager.getCurrentTask(getContext()).setMobileState(afterPausedState, true);
		refreshIcons();	
		
	}

	@Override
	public void scanRFID(final View view) {
		
		// Do we have a category 'RFIDScanCategory'?
    	if (WidgetDataManager.internalOMDWidgetExists(getContext(), "RFIDScanCategory")) {

    		// Works like barcode for RFIDScanCategory. The scanner gets the chosen option value,
    		// with no request code, and the dialog is dismissed after tapping.
    		String[] params = { "RFIDScanCategory", "-OMD-", 
    				Integer.toString(TaskDataManager.getBaseConfiguration(getContext()).intValue()) };
    		
			String widgetEntryQuery =
					"select * from Widget w where w.name= ? and w.mobileUI = (select id from MobileUI mu where mu.name = ? and mu.configuration = ?)";
			
		    List<WidgetEntry> entries =
					WidgetDataManager.loadWidgetEntries(getContext(), widgetEntryQuery, params);

		    WidgetEntry widget = null;
		    if (entries != null && entries.size() != 0) {
		    	widget = entries.get(0);
		    }
			      			
			if (widget != null) {
		    	String query =
		    			"select wo.id, wo.value as code, ifnull(tra.text, wo.description) as description from WidgetOption wo " +
		    			"left outer join WidgetOptionTranslation tra on tra.widgetOption = wo.id and tra.locale = '" + Common.getLanguage() + "' " +
		    			"where wo.widget = ?";
		        
		    	String[] args = { widget.getId() };
		    	final NameDescriptionAdapter adapter = new NameDescriptionAdapter(getContext(), query, args, android.R.layout.simple_spinner_dropdown_item);			    	
		    	// only if we have values
		    	if (adapter.getCount() > 0) {
	   	        	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	   	    		builder.setTitle(R.string.scanCategory);
	   	    		builder.setMessage(R.string.scanCategoryPrompt);
		    		final ListView listView = new ListView(getContext());
		    		listView.setAdapter(adapter);
		    		builder.setView(listView);
	   	    		final AlertDialog alertDialog = builder.create();
	      	    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      	    	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    			
      	    	        	try {
      	    	        		Intent intent = new Intent(getContext(), RfidScanActivity.class);
      	    	        		intent.putExtra("RFIDScanCategoryValue", adapter.getValue(position));
      	    	        		startActivity(intent);
      	    	        		alertDialog.dismiss();
      	    	        	} catch (Exception ex) {
      	    	        		Common.alert(getContext(), R.string.dbFailure, ex);
      	    	        	}
       	    	        }
      	    			});
      	    		alertDialog.show();
		    	} else {
				// With no options, no widget row or no category widget, the RFID scanner starts
				// without a category.
				Intent intent = new Intent(getContext(), RfidScanActivity.class);
				startActivity(intent);
		    	}
		    } else {
			Intent intent = new Intent(getContext(), RfidScanActivity.class);
			startActivity(intent);
	    }
	    } else {
			Intent intent = new Intent(getContext(), RfidScanActivity.class);
			startActivity(intent);
	    }
		
	}

	@Override
	public void briefing(View view) {
		Intent in = new Intent(getActivity(), BriefingActivity.class);
		Bundle params = new Bundle();
		// confirmation false opens the briefing for reading only. The on-site path sets it to
		// true.
		params.putBoolean("confirmation", false);
		in.putExtras(params);
		startActivity(in);
	}
	
	@Override
	public void relocate(View view) {
		getRelocateTaskManager().showRelocationUI(getActivity());
	}

	private RelocateTaskManager getRelocateTaskManager() {
		// Created on first use and reused for later relocations.
		if (relocateTaskManager == null) {
			relocateTaskManager = new RelocateTaskManager();
		}
		return relocateTaskManager;
	}

	@Override
	public void totals(View view) {
		// show totals of task
		startActivity(new Intent(getActivity(), AttachmentTotalsActivity.class));
	}

	@Override
	public void documentHub(View view) {
		Intent intent = new Intent(getActivity(), DocumentHub.class);
		
		
		// A local task shadows the field. The hub gets groups for the current task, its customer
		// and the task location, plus the service object once that is known.
		TaskEntry entry = TaskDataManager.getCurrentTask(getContext());
		Map<String, DocumentHub.GroupEntry> groups = new HashMap<>();
		// add task context for the shown task.
		groups.put("tasks", new DocumentHub.GroupEntry(
				"tasks",
				"tasks/" + entry.getExternalId(),
				entry.getExternalId()
		));
		// add customer and task location if the task has a customer
		if (entry.getAccountNumber() != null) {
			groups.put("customers",
					new DocumentHub.GroupEntry(
							"customers",
							 "customers/" +entry.getAccountNumber(),
							entry.getAccountNumber()));
			// The location key is generated from street, postal code, city and country, so the
			// same address under one customer gives the same path.
			String taskLocationContext =
					UniqueKeyGenerator.generateKey(new String[] {entry.getStreet(),
							entry.getPostalCode(), entry.getCity(),entry.getCountry()})	;
			String taskLocationPath = "customers/" + entry.getAccountNumber() + "/taskLocations/" + taskLocationContext;

			// The label joins the non-null parts. For example, street Main St 1, no postal code
			// and city Springfield give Main St 1 Springfield.
			String addrLabel = entry.getStreet() !=null? entry.getStreet() : "";
			addrLabel += entry.getPostalCode() != null ? " " + entry.getPostalCode() : "";
			addrLabel += entry.getCity() != null ? " " + entry.getCity() : "";
			addrLabel = addrLabel.trim();
			groups.put("taskLocations",
					new DocumentHub.GroupEntry("taskLocations", taskLocationPath, addrLabel));

		}

		PreferenceManager.getDefaultSharedPreferences(getContext());
		
		// The hub opens only when the asynchronous service-object lookup returns. An empty result
		// leaves out the serviceObjects group.
		new ServiceObjectTask(getContext(), new ServiceObjectCallback() {
			@Override
			public void onResult(String s) {
			if(!Common.isEmpty(s)){
					groups.put("serviceObjects", new DocumentHub.GroupEntry("serviceObjects", "serviceObjects/" + s, s));
				
			}
				// Gson serializes the map keyed by group name, and the hub receives it as
				// groupsJson.
				String json = new Gson().toJson(groups);
	
				intent.putExtra("groupsJson", json);
				startActivity(intent);
			}
		}).execute(new String[] {entry.getId()});

	}

	public void setEntry(TaskEntry entry) {
		
		// Replaces the shown task. refresh and resume may later overwrite it with
		// TaskDataManager's current task.
		this.entry = entry;
	}

	public TaskEntry getEntry() {
		return this.entry ;
	}

}

package omd.android.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import omd.android.R;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.scan.uhf.UHFScanAdapter;
import omd.android.scan.uhf.UHFScanAdapterFactory;
import omd.android.ui.AsyncProgress;
import omd.android.ui.AsyncProgressCallback;
import omd.android.ui.Debouncer;
import omd.android.ui.Progress;
import omd.android.util.Common;

/**
 * This activity provides the UI for scanning tags.
 */
public class ScanActivity extends Activity implements ScanAdapterEventHandler {
	public static final String SCAN_CATEGORY_VALUE = "RFIDScanCategoryValue";

	private static final String TAG = ScanActivity.class.getName();
	private static final boolean DO_NOT_SEND_BEFORE_CLOSURE = true;
	private static final String MULTIPLE_SCAN_CODE_SEPARATOR_DEFAULT = ",";

	private UHFScanAdapter scanAdapter = null;
	private long scanDuration;
	private String scanCategoryValue;

	Button startScan;
	Button scanAgain;
	ListView scannedIdListView;
	ScanListAdapter adapter;
	Toast toastMessage;
	TextView scanCategory;
	ActionMode actionMode;

	Set<String> totalIdSet = null;
	Set<String> scannedIdSet = null;
	String taskId = "";
	private boolean scanning = false;
	private boolean finished = false;

	/*
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.RFID));
		setContentView(R.layout.scan);

		scannedIdListView = (ListView) findViewById(R.id.RFIDScanIdListView);
		startScan = (Button) findViewById(R.id.RFIDScan);
		scanAgain = (Button) findViewById(R.id.RFIDScanAgain);
		scanCategory = (TextView) findViewById(R.id.RFIDScanCategory);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			scanCategoryValue = bundle.getString(SCAN_CATEGORY_VALUE, "");
		}
		scanCategory.setVisibility(View.GONE);

		try {
			taskId = TaskDataManager.getCurrentTaskId(this);
		} catch (Exception e) {
			/*
			 * Not treated as critical. Just note trace in log.
			 */
			Log.w(TAG, Common.getStackTrace(e));
		}

		scannedIdSet = new HashSet<String>();
		List<TaskAttachmentEntry> scanAttachmentList = AttachmentDataManager.getCategorizedScanAttachment(
				getApplicationContext(), "scancode", taskId, scanCategoryValue);
		// With no stored attachment the list stays hidden and adapter stays null until the first
		// successful scan creates one.
		if(scanAttachmentList.size()>0){
			 totalIdSet = new HashSet<String>();
			 // The stored content is split on commas; a code that itself contains a comma would
			 // split into two entries. Only the first matching attachment is read.
			 totalIdSet.addAll(Arrays.asList(scanAttachmentList.get(0).getContent().split(",")));
			 ArrayList<String> scanCodeList = new ArrayList<String>(totalIdSet);

			 adapter = new ScanListAdapter(ScanActivity.this, R.layout.scan_item, scanCodeList, true );
		} else {
			totalIdSet = null;
			scannedIdListView.setVisibility(View.GONE);
		}

		// adapter may still be null here when no attachment exists for this category.
		scannedIdListView.setAdapter(adapter);
		scannedIdListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		scannedIdListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				if (item.getItemId() == R.id.selectAll) {
					int childCount = scannedIdListView.getAdapter().getCount();
					// Clearing the adapter's own selection first keeps it in step, because each
					// setItemChecked call below toggles it again through
					// onItemCheckedStateChanged.
					adapter.removeSelection();
					for (int i = 0; i < childCount; i++) {
						scannedIdListView.setItemChecked(i, true);
					}
					mode.setTitle("" + childCount + "  " + getResources().getString(R.string.selected));
					return true;
				}
				else if(item.getItemId() == R.id.delete){
					AlertDialog.Builder confirm = new AlertDialog.Builder(ScanActivity.this);
					confirm.setMessage(getResources().getString(R.string.confirm_deletion));
					confirm.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					});

					confirm.setPositiveButton(android.R.string.yes,	new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The selection is read when the user confirms, not when the dialog
							// opens, so it reflects the latest checked state.
							final SparseBooleanArray selected = adapter.getSelectedIds();
							deleteScanCodes (selected);
							// Finishing the action mode calls onDestroyActionMode, which clears
							// the adapter selection; the later clear() acts on the array already
							// handed to deleteScanCodes.
							mode.finish();
							selected.clear();
						}
					});
					final AlertDialog alert = confirm.create();
					alert.setIcon(R.drawable.warning);
					alert.setTitle(getResources().getString(R.string.confirm));
					alert.show();
					return true;
				}
				return false;
			}
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(R.menu.multiple_delete_menu, menu);
				actionMode = mode;
				return true;
			}
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				actionMode = null;
				adapter.removeSelection();
			}
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				mode.setTitle("" + scannedIdListView.getCheckedItemCount() + "  Selected");
				// The adapter tracks selection by toggling, so it must receive exactly one call
				// per checked-state change to stay in step with the ListView.
				adapter.toggleSelection(position);
			}
			@Override
			public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {	return false; }
		});
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Throws NumberFormatException if the stored preference is not an integer string; the
		// default is 3000 milliseconds.
		scanDuration =  Integer.parseInt(sharedPrefs.getString("scanDuration", "3000"));
		// Both buttons stay disabled until onScanDeviceReady reports the device is prepared.
		startScan.setClickable(false);
		scanAgain.setClickable(false);
		scanAgain.setVisibility(View.GONE);

		startScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScanning(v);
			}
		});

		scanAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScanning(v);
			}
		});
	}

	/*
	 * @see android.app.Activity#onStart()
	 */

	@Override
	protected void onStart() {
		super.onStart();
		try {
			 // The adapter is created only once; onScanAdapterDestroyed resets it to null so a
			 // later onStart can recreate it.
			 if (scanAdapter == null) {
			    	Log.d(TAG, "Creating ScanAdapter instance.");
					scanAdapter = UHFScanAdapterFactory.getScanAdapter(this);
					Log.d(TAG, String.format("Preparing scan device: %s", scanAdapter.toString()));
					scanAdapter.prepareDevice(true);
			  }
		  } catch (ScanAdapterException e) {
			  onScanAdapterException(e);
			  // Without a prepared device the screen is closed rather than left with unusable scan
			  // buttons.
			  finish();
		  }
	}

	/**
	 * Create options menu.
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Intent intent = getIntent();
		String taskAttachmentId = intent.getStringExtra("taskAttachmentId");
		// When opened for an existing attachment, no OK action is offered, so addRFIDScanCodes
		// cannot be reached from the menu.
		if (Common.isNotEmpty(taskAttachmentId)) {
			return true;
		}
				
		MenuItem item = menu.add(getResources().getString(R.string.okButton));
		item.setIcon(R.drawable.check36);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	/*
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		if (Debouncer.getSingleDebouncer().start() && !finished){
			// Set before saving so a second tap during the save is ignored; it is reset to false
			// if the save fails or another item was chosen, allowing a retry.
			finished = true;
			if(getResources().getString(R.string.okButton).equals(item.getTitle().toString()))
				finished = addRFIDScanCodes();
			else
				finished = false;
		}
		return true;
	}

	/**
	 * Delegate onResume() to scan adapter instance.
	 * <p>
	 * Resume operations in onResume(), which runs every time the activity comes to the
	 * foreground and when it is first created.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (scanAdapter != null) {
			scanAdapter.onResume();
		}
	}

	/**
	 * Delegate onPause() to scan adapter instance.
	 * <p>
	 * Release system resources, such as broadcast receivers, handles to sensors (like
	 * GPS) or any resources that may affect battery life when your activity is
	 * paused and the user does not need them.
	 * <p>
	 * Pausing and immediately resuming an activity can result in a poor user
	 * experience. So don't release resources during pause unless you're certain
	 * you have relatively heavy resources you should release while the activity is
	 * paused.
	 */
	@Override
	protected void onPause() {
		if (scanAdapter != null) {
			scanAdapter.onPause();
		}
		super.onPause();
	}

	/**
	 * Delegate onStop() to scan adapter instance.
	 * <p>
	 * Perform relatively CPU-intensive shutdown operations in onStop() to make
	 * sure other operations can take place. For example, you might want to write
	 * information to a database. Just make sure such operations complete quickly.
	 */
	@Override
	protected void onStop() {
		if (scanAdapter != null) {
			scanAdapter.onStop();
		}
		super.onStop();
	}

	/**
	 * Delegate onDestroy() to scan adapter instance.
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		if (scanAdapter != null) {
			scanAdapter.onDestroy();
		}
		super.onDestroy();
	}

	/*
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if ((scanAdapter != null)
				&& ((requestCode & 0xFFFF) == scanAdapter.getDeviceSelectRequestCode())) {
			try {
				scanAdapter.onActivityResult(resultCode, intent);
			} catch (ScanAdapterException e) {
				onScanAdapterException(e);
			}
		}
	}

	/*
	 * @see omd.android.scan.ScanAdapterEventHandler#onScanDeviceReady()
	 */
	@Override
	public void onScanDeviceReady() {
		Log.d(TAG, "Received onScanDeviceReady()");
		startScan.setClickable(true);
		scanAgain.setClickable(true);
	}

	@Override
	public void onScanComplete(Set<String> set) {
		Log.d(TAG, "Received onScanComplete()");
		synchronized (this) {
			// Cleared under the same lock startScanning uses, so a new scan may begin once this
			// result arrives.
			scanning = false;
		}
		if(totalIdSet == null )
			totalIdSet = new HashSet<String>();

		if(scannedIdSet == null )
			scannedIdSet = new HashSet<String>();

		if (set != null && set.size() > 0) {
			// If every scanned code is already listed, nothing is looked up or stored; only a
			// notice is shown.
			if (!totalIdSet.containsAll(set)) {

				// add only those RFID scan codes that are not present in other category of scan codes
				Set<String> newScanCodes = AttachmentDataManager.getNewScanCodesTotal(this, "scancode", taskId, MULTIPLE_SCAN_CODE_SEPARATOR_DEFAULT, set);
				if ( newScanCodes.size() > 0 ) {

		            // update the ListView with the scanned items
					totalIdSet.addAll(newScanCodes);
					// scannedIdSet holds only codes gained in this session; its emptiness decides
					// whether leaving asks for confirmation and whether OK saves.
					scannedIdSet.addAll(newScanCodes);
					ArrayList<String> scanCodeList = new ArrayList<String>(totalIdSet);
					// A new adapter is built each time, so any active selection mode is ended
					// below to avoid stale positions.
					adapter = new ScanListAdapter(ScanActivity.this, R.layout.scan_item, scanCodeList, true );
					scannedIdListView.setAdapter(adapter);
					scannedIdListView.setVisibility(View.VISIBLE);
					if(actionMode!=null)
						actionMode.finish();
					// Fewer new codes than scanned means some belonged to other categories and
					// were filtered out.
					if ( newScanCodes.size() < set.size() )
						Common.createToast(this, toastMessage, getResources().getString(R.string.scans_some_otherCategories), Toast.LENGTH_LONG);
					else
						Common.createToast(this, toastMessage,  getResources().getString(R.string.RFID_added), Toast.LENGTH_SHORT);
				} else {
					Common.createToast(this, toastMessage,  getResources().getString(R.string.scans_all_otherCategories), Toast.LENGTH_LONG);
				}
			} else {
				Common.createToast(this, toastMessage,  getResources().getString(R.string.scans_alreadyPresent), Toast.LENGTH_SHORT);
			}
		} else {
			Common.createToast(this, toastMessage,  getResources().getString(R.string.RFID_notFound), Toast.LENGTH_LONG);
		}
		scanAgain.setVisibility(View.VISIBLE);
		startScan.setVisibility(View.GONE);
		scanAgain.setClickable(true);
		startScan.setClickable(true);
	}

	@Override
	public void onScanAdapterException(Exception e) {
		String msg = String.format("%s (%s)", e.getMessage(), e.getClass().getSimpleName());
		Toast.makeText(ScanActivity.this, msg, Toast.LENGTH_LONG).show();
		Log.e(TAG, msg, e);
	}

	@Override
	public void onScanDevicePrepareCancelled() {
		startScan.setClickable(false);
		scanAgain.setClickable(false);
		String msg = getResources().getString(R.string.scan_prepare_cancelled);
		Toast.makeText(ScanActivity.this, msg, Toast.LENGTH_LONG).show();
		Log.w(TAG, msg);
	}

	/**
	 * The indicator runs on its own task for scanDuration and is separate from the real scan,
	 * which may finish earlier or later.
	 */
	private void startProgress(View button) {
		AsyncProgressCallback callback = new AsyncProgressCallback() {
			/**
			 * Update the progress indicator for the duration of the scan.
			 */
			@Override
			public int execute(Progress indicator) throws Exception {
				updateProgress(indicator, scanDuration);
				return -1;
			}

			/**
			 * Some exception occurred while updating the progress. Show a generic
			 * error message on the device screen.
			 */
			@Override
			public void onFailure(Exception exception) {
				Toast.makeText(ScanActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int count) {
			}
		};

		// create the Activity indicator instance, then start it...
		AsyncProgress indicator = new AsyncProgress(this, callback, button);
		indicator.go();
	}

	/**
	 * Update progress of activity indicator.
	 * 
	 * @param indicator Activity indicator
	 * @param scanDuration Duration of scan
	 * @throws InterruptedException if interrupted while sleeping
	 */
	private void updateProgress(Progress indicator, long scanDuration) throws InterruptedException {
		// For the default 3000 ms, delta is 30 ms, giving roughly 100 steps. Durations under 100
		// ms give a delta of 0 and a busy loop.
		long delta = scanDuration / 100L;  // 1% of the scan duration

		long now = System.currentTimeMillis();
		long stop = now + scanDuration;

		indicator.setProgress(0);

		// Repeatedly advance the indicator until the scan duration has elapsed...
		while (now < stop) {
			Thread.sleep(delta);  // Update in 1% increments...
			indicator.setProgress(indicator.getProgress() + 1);
			now = System.currentTimeMillis();
		}
		// Elapsed time rather than step count ends the loop, so progress is forced to 100 in case
		// sleeps overran.
		indicator.setProgress(100);  // finish...
	}

	/**
	 * Start the scanning operation and display the Activity indicator 
	 * progress for the duration of the scan.
	 * 
	 * @param view View the progress indicator is attached to
	 */
	private void startScanning(View view) {
		Log.i(TAG, "startScanning");
		synchronized (this) {
			// Guards against a second scan from a button and the hardware trigger at once; the
			// flag is cleared only in onScanComplete.
			if (scanning) {
				Log.w(TAG, "aborting new scan - another scan process is already running"); 
				return;
			} else {
				scanning = true;
			}
		}
		startScan.setClickable(false);
		scanAgain.setClickable(false);

		// displays activity indicator for the duration of the ID scan
		startProgress(view);

		// start the scan operation in parallel
		Log.d(TAG, "calling scanAdapter.startIdScan(long)");
		scanAdapter.startIdScan(scanDuration);
	}


	private void deleteScanCodes ( SparseBooleanArray selected) {

		// Iterates backwards so removing items from the adapter does not shift the positions of
		// selections not yet handled.
		for (int i = selected.size() - 1; i >= 0; i--) {
		    if (selected.valueAt(i)) {
		        String selectedItem = adapter.getItem(selected.keyAt(i));
		        adapter.remove(selectedItem);
		        totalIdSet.remove(selectedItem);
		        scannedIdSet.remove(selectedItem);
		    }
		}

		List<TaskAttachmentEntry> scanAttachmentList = AttachmentDataManager.getCategorizedScanAttachment(
				getApplicationContext(), "scancode", taskId, scanCategoryValue);
		// Deletions are written only when an attachment already exists; codes never saved need no
		// update.
		if(scanAttachmentList.size()>0){
			if(totalIdSet.size() > 0) {
				List<String> codeList = new ArrayList<String> (totalIdSet);
				Collections.sort(codeList);
				// Codes are sorted so stored content has a stable order independent of HashSet
				// iteration.
				ScanHelper.updateScanAttachment(this, codeList, scanAttachmentList.get(0), MULTIPLE_SCAN_CODE_SEPARATOR_DEFAULT);
			}
			else
				ScanHelper.removeScanAttachment(this, scanAttachmentList.get(0));
		}
	}

	private boolean addRFIDScanCodes(){
		// With nothing newly scanned the activity just closes and stores nothing.
		if (scannedIdSet !=null && scannedIdSet.size() > 0) {

			// Check if there is an existing attachment for this scan category
			List<TaskAttachmentEntry> scanAttachmentList = AttachmentDataManager.getCategorizedScanAttachment(
					getApplicationContext(), "scancode", taskId, scanCategoryValue);

			if(scanAttachmentList.size()>0){
				List<String> scanCodeList = new ArrayList<String>(totalIdSet);
				Collections.sort(scanCodeList);
				// Writes the full list, including codes loaded from the attachment, not only newly
				// scanned ones.
				ScanHelper.updateScanAttachment(this, scanCodeList, scanAttachmentList.get(0), MULTIPLE_SCAN_CODE_SEPARATOR_DEFAULT);
			} else {
				if(totalIdSet.size() > 0) {
					ArrayList<String> scanCodeList = new ArrayList<String>(totalIdSet);
					Collections.sort(scanCodeList);
					String content = ScanHelper.createContent(scanCodeList, MULTIPLE_SCAN_CODE_SEPARATOR_DEFAULT);

					try {
						ContentValues attachmentDetails = new ContentValues();
						attachmentDetails.put("attachmentType", 1);
						attachmentDetails.put("subType", "scancode");
						attachmentDetails.put("task", taskId);
						attachmentDetails.put("content", content);
						attachmentDetails.put("size", totalIdSet.size());
						attachmentDetails.put("externalId", UUID.randomUUID().toString());
						attachmentDetails.put("reference", scanCategoryValue);

						AttachmentDataManager.createAttachment(this, attachmentDetails, false, 0, true);
					} catch (Exception e) {
						Common.alert(this, R.string.dbFailure, e);
						// Returning false resets the finished flag so the user can press OK again.
						return false;
					}
				}
			}
			Toast.makeText(ScanActivity.this, getResources().getString(R.string.RFID_added), Toast.LENGTH_LONG).show();
		}
		// Reached on success and when nothing was scanned; returning true keeps further OK taps
		// ignored.
		finish();
		return true;
	}

	/**
	 * When received scan trigger event (e.g., trigger button pull on bundled
	 * scanner) from one of the scan adapters, simulate user activity on the 
	 * Start button to start the scan operation.
	 * 
	 * @see omd.android.scan.ScanAdapterEventHandler#onScanTrigger()
	 */
	@Override
	public void onScanTrigger() {
		Log.i(TAG, "received onScanTrigger()");
		// Uses the Start button as the progress anchor even when Scan Again is the visible button.
		startScanning(ScanActivity.this.findViewById(R.id.RFIDScan));
	}

	@Override
	public void onScanPaused() {
	}

	@Override
	public String getScanProfilePreference() {
		// The stored profile preference holds the name of another preference key, whose value is
		// then returned, empty if unset.
		String defaultProfileName = FlowPreferenceManager.getStringValue(scanAdapter.getActivity(), "scanProfileName", scanAdapter.getScanProfileName());
        return FlowPreferenceManager.getStringValue(scanAdapter.getActivity(), defaultProfileName, "");
	}

	@Override
	public void onBackPressed() {
		// Only newly scanned codes trigger the warning; deleting loaded codes has already been
		// written.
		if ( scannedIdSet == null || scannedIdSet.size() <= 0 ) {
			super.onBackPressed();
		} else {
			new AlertDialog.Builder(this)
				.setTitle(R.string.warning)
		        .setMessage(R.string.RFID_leaving)
		        .setIcon(R.drawable.warning)
		        .setNegativeButton(android.R.string.no, null)
		        .setPositiveButton(android.R.string.yes,  new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface arg0, int arg1) {
		                ScanActivity.super.onBackPressed();
		            }
		        }).create().show();
		}
	}

	/*
	 * @see omd.android.scan.ScanAdapterEventHandler#onScanAdapterDestroyed()
	 */
	@Override
	public void onScanAdapterDestroyed() {
		scanAdapter =  null;
	}
}

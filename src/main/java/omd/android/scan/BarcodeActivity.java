/*
 * Lets the user collect barcodes for the current task from the device's integrated imager, the
 * camera scanner activity or manual entry, and stores them as task attachments. The request code
 * in the launching intent picks the mode. BARCODE_REQUEST_MAIN_CODE shows an editable list of
 * codes kept together under one scan category. Signature and items-planned codes hand a single
 * scanned value back to the caller, and other codes run one scan through package, reference and
 * product lookups. Imager scans go through a BarcodeAdapter whose callbacks (onScanComplete,
 * onScanDeviceReady and the others) land here, while camera and manual results arrive in
 * onActivityResult. These paths share the scanning flag, the lazily built ScanListAdapter and the
 * scanCode/scanFormat fields.
 */
package omd.android.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import omd.android.R;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.material.ProductDataManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.db.tasks.TaskState;
import omd.android.db.widgets.WidgetDataManager;
import omd.android.db.widgets.WidgetEntry;
import omd.android.scan.barcode.BarcodeAdapter;
import omd.android.scan.barcode.BarcodeAdapterFactory;
import omd.android.scan.barcode.IdTronicBarcodeScanAdapter;
import omd.android.ui.Debouncer;
import omd.android.ui.task.BarcodeDialogActivity;
import omd.android.ui.task.ChangeQuantities;
import omd.android.util.Common;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * @see ScanAdapterEventHandler
 */
public class BarcodeActivity extends Activity implements ScanAdapterEventHandler {
	/**
	 * Request codes arrive in the "requestCode" extra read by getRequestCode() or are passed to
	 * startActivityForResult. Comparing against them selects the behaviour of every step below.
	 */
	public static final int BARCODE_REQUEST_CODE = 57345;
	public static final int BARCODE_TEXT_REQUEST_CODE = 49153;
	public static final int BARCODE_SIGNATURE_CODE = 49154;
	public static final int ITEMS_PLANNED_SCAN_CODE = 53251;
	public static final int BARCODE_CONTINUOUS_CHECK = 53252;
	public static final int MOBILEUI_REQUEST_CODE = 53256;
	public static final int BARCODE_REQUEST_MAIN_CODE = 57347;
	/**
	 * Intent extra key for the scan category. getScanCategoryValue() reads it, and it selects
	 * which stored multi-barcode attachment the list is loaded from and written back to.
	 */
	public static final String BARCODE_CATEGORY_VALUE = "BarcodeScanCategoryValue";
	/**
	 * Result extra key under which a single scanned value, or an empty string for a cancelled
	 * imager scan, is returned to the caller.
	 */
	public static final String SCAN_VALUE = "scanValue";
	static final String TAG = BarcodeActivity.class.getName();
	
	/**
	 * Preference keys and values for the scan timeout and the scanner type. The duration default
	 * is a string because getScanDuration() parses it with Integer.parseInt.
	 */
	private static final String BARCODE_SCAN_DURATION = "barcodeScanDuration";
	private static final String SCANNER_TYPE = "barcodeScanner";
	private static final String BARCODE_SCAN_DURATION_DEFAULT = "3000";
	private static final String SCANNER_TYPE_IMAGER = "Scanner";
	private static final String SCANNER_TYPE_CAMERA = "camera";
	
	private ListView scanListView;
	private Button startScan, scanAgain, scanManually;
	/**
	 * Set by onOptionsItemSelected while the OK action runs, and left true only when
	 * processMultipleScanCodes() succeeds, so a failed attempt can be retried but a successful one
	 * is not repeated.
	 */
	private boolean finished;
	/**
	 * Passed to every Common.createToast call in this class.
	 */
	private Toast toastMessage;
	/**
	 * Last result delivered by the camera activity. scanCode stays null until such a result
	 * arrives, which the end of onActivityResult and processMultipleScanCodes() both test.
	 */
	private String scanCode, scanFormat;
	/**
	 * Timeout in milliseconds handed to scanAdapter.startIdScan(); read from preferences in
	 * onCreate only for imager or camera scanner types.
	 */
	private long scanDuration;
	private TextView scanCategory;
	/**
	 * Created in setScannerTypeDefault() or onStart(); set back to null by
	 * onScanAdapterDestroyed() so the next onStart() builds a fresh one.
	 */
	private BarcodeAdapter scanAdapter = null;
	/**
	 * True from startScanning() until onScanComplete(). It blocks overlapping scans, makes back
	 * pause the scan, and keeps the volume key from starting another scan.
	 */
	private boolean scanning = false;
	/**
	 * Built only through getScanListAdapter(), which also seeds it from the database.
	 */
	private ScanListAdapter scanListAdapter;
	/**
	 * The active multi-select action mode, or null. Kept so addUniqueNewCodes can end it after new
	 * rows are added.
	 */
	private ActionMode actionMode;
	public static final String KEY_SCANCODE = TaskAttachmentEntry.Defaults.scanCode.name();
	public static final String KEY_PREFIX = TaskAttachmentEntry.Defaults.prefix.name();
	/**
	 * Separator used to join and split the codes held in one barcode attachment's content.
	 */
	static final String MULTIPLE_BARCODE_SEPARATOR_DEFAULT = ",";

	private static final boolean DO_NOT_SEND_BEFORE_CLOSURE = true;

	/**
	 * Three start-up paths. For imager or camera in main mode it builds the list screen. For a
	 * camera in any other mode it opens the camera scanner at once. For any other scanner type it
	 * shows the manual-entry dialog. In imager mode outside main, scanning is started later by
	 * onStart.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first because it may rewrite the scanner-type preference to the imager, and
		// getScannerType() below must see that value.
		setScannerTypeDefault();
		int requestCode = getRequestCode();
		if (SCANNER_TYPE_IMAGER.equals(getScannerType())||SCANNER_TYPE_CAMERA.equals(getScannerType())) {
			scanDuration = getScanDuration();
			if (requestCode == BARCODE_REQUEST_MAIN_CODE) {
				setTitle(getResources().getString(R.string.barcode));
				setContentView(R.layout.barcode);

				scanListView = (ListView) findViewById(R.id.barCodeScanIdListView);
				Log.d(TAG, "onCreate(): scannedIdListView=" + scanListView);
				startScan = (Button) findViewById(R.id.barCodeScan);
				scanAgain = (Button) findViewById(R.id.barCodeScanAgain);
				scanManually = (Button) findViewById(R.id.barCodeManualScan);
				scanCategory = (TextView) findViewById(R.id.barCodeScanCategory);
				scanCategory.setVisibility(View.GONE);

				TaskDataManager.getCurrentTaskId(this);
				// getScanListAdapter() also loads the codes already stored for this task and
				// category, so the list opens with them.
				scanListView.setAdapter(getScanListAdapter());
				Log.d(TAG, "onCreate(): scannedIdListView.getAdapter()=" + scanListView.getAdapter());

				// Modal multiple choice shows an action mode with select-all and delete once a row
				// is long-pressed.
				scanListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
				scanListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

					@Override
					public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
						int itemId = item.getItemId();
						if (itemId == R.id.selectAll) {
							// The adapter's own selection is cleared before every row is
							// re-checked, because each reported check goes through
							// onItemCheckedStateChanged, which toggles that selection.
							int nbrCodes = scanListView.getAdapter().getCount();
							getScanListAdapter().removeSelection();
							for (int i = 0; i < nbrCodes; i++) {
								scanListView.setItemChecked(i, true);
							}
							mode.setTitle(nbrCodes + "  " + getResources().getString(R.string.selected));
							return true;
						} else if (itemId == R.id.delete) {
							AlertDialog.Builder builder = new AlertDialog.Builder(BarcodeActivity.this);
							builder.setMessage(getResources().getString(R.string.confirm_deletion));
							builder.setNegativeButton(android.R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									});
							builder.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// The adapter's selected ids mirror the list's checked
											// rows. deleteScanCodes removes them from the list and
											// the database before the mode is closed.
											SparseBooleanArray selected = BarcodeActivity.this
													.getScanListAdapter().getSelectedIds();
											deleteScanCodes(selected);
											mode.finish();
											selected.clear();
										}
									});
							AlertDialog alert = builder.create();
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
						// Ending the mode, by deletion, back or addUniqueNewCodes, clears the
						// adapter selection so stale positions are not reused.
						getScanListAdapter().removeSelection();
					}

					@Override
					public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
							boolean checked) {
						mode.setTitle(scanListView.getCheckedItemCount() + "  Selected");
						// Keeps the adapter's SparseBooleanArray in step with the list's checked
						// rows. getSelectedIds() later reads it for deletion.
						getScanListAdapter().toggleSelection(position);
					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						// Returning false tells the framework the menu was not changed.
						return false;
					}
				});
				// "Scan again" stays hidden until the first result arrives. The result handlers
				// then swap it in place of the start button.
				scanAgain.setClickable(false);
				scanAgain.setVisibility(View.GONE);
				// With the imager the scan runs in place through scanAdapter. With the camera,
				// BarcodeScannerActivity reports back to onActivityResult under the main request
				// code.
				startScan.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (SCANNER_TYPE_IMAGER.equals(getScannerType())) {
							//start scan using imager
							startScanning(v);
						} else {
							//start scan using camera
							Intent intent = new Intent(BarcodeActivity.this, BarcodeScannerActivity.class);
							startActivityForResult(intent, requestCode);
						}
					}
				});
				scanAgain.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (SCANNER_TYPE_IMAGER.equals(getScannerType())) {
							//start scan using imager
							startScanning(v);
						} else {
							//start scan using camera
							Intent intent = new Intent(BarcodeActivity.this, BarcodeScannerActivity.class);
							startActivityForResult(intent, requestCode);
						}
					}
				});
				// The dialog gets the main request code in its extras and returns it under "code",
				// which onActivityResult uses to route the entered text into the list.
				scanManually.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent myIntent = new Intent(BarcodeActivity.this, BarcodeDialogActivity.class);
						myIntent.putExtra("requestCode", requestCode);
						startActivityForResult(myIntent, BarcodeDialogActivity.BARCODE_DIALOG_REQUEST_CODE);
					}
				});
			} else {
				// In non-main modes the camera is launched directly. An imager in these modes does
				// nothing here, because onStart prepares the device and starts the scan itself.
				if (SCANNER_TYPE_CAMERA.equals(getScannerType())) {
					Intent intent = new Intent(this, BarcodeScannerActivity.class);
					// Start scanning barcode with camera
					startActivityForResult(intent, requestCode);
				}
			}
		} else {
			//Show alert dialog to inputCode/pasteCode
			showBarcodeDialog(requestCode);
		}
	}

	/**
	 * Returns scan category value of this activity from which a single barcode scan activity is launched.
	 * @return scan category value
	 */
	private String getScanCategoryValue() {
		// Empty string when the launching intent carries no category, so the uncategorised barcode
		// attachment is used. getExtras() is assumed non-null here.
		return getIntent().getExtras().getString(BARCODE_CATEGORY_VALUE, "");
	}

	/**
	 * Lazily creates the adapter and fills it once from the first barcode attachment of the
	 * current task and category. Content "A1,B2" yields the rows A1 and B2. The inner
	 * getScanListAdapter() call does not recurse further because the field is already assigned.
	 */
	private ScanListAdapter getScanListAdapter() {
		if (scanListAdapter==null) {
			scanListAdapter = new ScanListAdapter(this, R.layout.scan_item, new ArrayList<String>(), true);
			List<TaskAttachmentEntry> bcEntries = AttachmentDataManager.getCategorizedScanAttachment(getApplicationContext(), "barcode", TaskDataManager.getCurrentTaskId(this), getScanCategoryValue());
			if (bcEntries.size()>0) {
				String scanCodes[] = bcEntries.get(0).getContent().split(MULTIPLE_BARCODE_SEPARATOR_DEFAULT);
				getScanListAdapter().addAll(Arrays.asList(scanCodes));
			}
		}
		return scanListAdapter;
	}

	/**
	 * Returns duration after which scan is cancelled if not aborted before
	 * @return scan duration in milliseconds
	 */
	private long getScanDuration() {
		// The preference is stored as text. A value that is not an integer makes parseInt throw.
		SharedPreferences mainPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(mainPreferences.getString(BARCODE_SCAN_DURATION, BARCODE_SCAN_DURATION_DEFAULT));
	}

	/**
	 * Returns selected scanner type 
	 * @return device (integrated barcode imager|camera)
	 */
	private String getScannerType() {
		SharedPreferences mainPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to the camera when no scanner type has been chosen.
		return mainPreferences.getString(SCANNER_TYPE, SCANNER_TYPE_CAMERA);
	}

	/**
	 * Only when the scan-adapter preference is still the default entry does this probe for a
	 * barcode adapter. If that adapter is the IdTronic imager, the scanner type is switched to the
	 * imager and the user is told. A ScanAdapterException leaves scanAdapter null and the
	 * preference untouched.
	 */
	private void setScannerTypeDefault() {
		SharedPreferences mainPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String defaultScanAdapter = getResources().getString(R.string.RFID_detect_tag);
		String selectedScanAdapter = mainPreferences.getString(ScanAdapterFactory.PREF_SCAN_ADAPTER, defaultScanAdapter);
		if (defaultScanAdapter.equals(selectedScanAdapter)) {
			if (scanAdapter==null) {
				Log.d(TAG, "setScannerTypeDefault(): creating ScanAdapter instance");
				try {
					scanAdapter = BarcodeAdapterFactory.getBarcodeAdapter(this);
					if (scanAdapter instanceof IdTronicBarcodeScanAdapter) {
						Log.d(TAG, "setScannerTypeDefault(): setting integrated imager as default barcode scanner");
						//use the integrated barcode imager as default
						mainPreferences.edit().putString(SCANNER_TYPE, SCANNER_TYPE_IMAGER).commit();
						Toast.makeText(this, getResources().getString(R.string.scan_internal_module_selected), Toast.LENGTH_SHORT).show();
					}
				} catch (ScanAdapterException ex) {
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only the imager needs preparing. In main mode the buttons stay disabled until
		// onScanDeviceReady() enables them.
		if (SCANNER_TYPE_IMAGER.equals(getScannerType())) {
			if (getRequestCode()==BARCODE_REQUEST_MAIN_CODE) {
				scanManually.setEnabled(false);
				startScan.setEnabled(false);
				scanAgain.setEnabled(false);
			}
			try {
				if (scanAdapter==null) {
					Log.d(TAG, "Creating ScanAdapter instance.");
					scanAdapter = BarcodeAdapterFactory.getBarcodeAdapter(this);
				}
				// prepareDevice runs 500 ms later on the main thread's looper. For signature,
				// items-planned and continuous-check modes the scan then starts without a button
				// press. Any preparation failure is reported and ends the activity.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							scanAdapter.prepareDevice(true);
							int requestCode = getRequestCode();
							if (requestCode == BarcodeActivity.BARCODE_SIGNATURE_CODE
									|| requestCode == BarcodeActivity.ITEMS_PLANNED_SCAN_CODE
									|| requestCode == BarcodeActivity.BARCODE_CONTINUOUS_CHECK) {
								//shortcut - launch scan immediately.
								//Return result back from previous activity.
								BarcodeActivity.this.startScanning(null);
							}
						} catch (ScanAdapterException ex) {
							onScanAdapterException(ex);
							finish();
						}
					}
				}, 500);
			} catch (ScanAdapterException ex) {
				onScanAdapterException(ex);
				finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single OK item is recognised in onOptionsItemSelected by its title text, not by an
		// id.
		MenuItem item = menu.add(getResources().getString(R.string.okButton));
		item.setIcon(R.drawable.check36);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The debouncer and the finished flag together stop a double tap from storing the list
		// twice. finished is set before processing and then replaced by the real outcome.
		if (Debouncer.getSingleDebouncer().start() && !finished) {
			finished = true;
			if (getResources().getString(R.string.okButton).equals(item.getTitle().toString())) {
				finished = processMultipleScanCodes();
			} else {
				finished = false;
			}
		}
		return true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(TAG, "in ActivityResult() of " + getClass().getName() + ": requestCode=" + requestCode + " resultCode="
				+ resultCode);
		// Results for the adapter's own device-selection request are passed to it and handled
		// nowhere else.
		if (scanAdapter != null && requestCode == scanAdapter.getDeviceSelectRequestCode()) {
			try {
				scanAdapter.onActivityResult(resultCode, intent);
			} catch (ScanAdapterException ex) {
				onScanAdapterException(ex);
			}
			return;
		}
		String productCode = null;
		boolean advance = false;
		// BARCODE_DIALOG_REQUEST_CODE is the request code for the manual-entry dialog. The dialog sends back the
		// original request code under "code", and that code replaces requestCode for the steps
		// below.
		if (requestCode == BarcodeDialogActivity.BARCODE_DIALOG_REQUEST_CODE) {
			// Only a successful dialog result carrying both "code" and "scanCode" is processed.
			// Every other case sets requestCode to 0, so the closing block leaves the activity
			// open.
			if (intent != null && resultCode == Activity.RESULT_OK) {
				if (intent.getExtras().containsKey("code") && intent.getExtras().containsKey("scanCode")) {
					requestCode = intent.getExtras().getInt("code");
					String code = intent.getExtras().getString("scanCode");
					if (!Common.isEmpty(code)) {
						if (requestCode == BARCODE_REQUEST_MAIN_CODE) {
							// split code to manage multiple barcodes when inserted manually 
							Set<String> newCodesSet = new HashSet<String>(Arrays.asList(code.split("[\\r\\n]+")));
							// With a scanning device the entered codes join the list like scans.
							// With any other scanner type, new codes are appended and the list is
							// processed at once, and the activity closes if that succeeds.
							if (SCANNER_TYPE_CAMERA.equals(getScannerType())||SCANNER_TYPE_IMAGER.equals(getScannerType())) {
								//check if new code is not yet in list, otherwise give a warning message
								//then add each unique new code to list
								addUniqueNewCodes(newCodesSet);
								//we consume the result of this intent
								scanAgain.setVisibility(View.VISIBLE);
								startScan.setVisibility(View.GONE);
								scanAgain.setClickable(true);
								startScan.setClickable(false);
							} else {
								//add new codes not yet in list, then process list of codes
								List<String> currentList = getScanListAdapter().getScanCodes();
								synchronized (currentList) {
									List<String> newCodes = new ArrayList<String>();
									for (String cd:newCodesSet) {
										if (cd!=null && !currentList.contains(cd)) {
											newCodes.add(cd);
										}
									}
									if (newCodes.size()>0) {
										getScanListAdapter().addAll(newCodes);
									}
								}
								if (processMultipleScanCodes()) {
									finish();
								}
							}
						} else if (intent.getExtras().containsKey("productCode")) {
							// A code entered against a known product code is matched to planned
							// items directly, with "selected" passed as the scan format.
							productCode = intent.getExtras().getString("productCode");
							advance = processProductCode(code, "selected", TaskDataManager.getAllTaskIds(this), productCode);
						}
					}
				} else {
					requestCode = 0;

				}

			} else {
				requestCode = 0;
			}

		} else if (requestCode == MOBILEUI_REQUEST_CODE) {

			// Returning from ChangeQuantities clears the barcode text field. requestCode 0 keeps
			// the activity from finishing below.
			TextView barcodeText = ((TextView) findViewById(R.id.barcodeText));
			barcodeText.setText("");
			requestCode = 0;

		} else if (intent != null && resultCode == Activity.RESULT_OK) {
			// A successful camera result without a code ends the single-value modes as cancelled.
			// Other modes stay open.
			if (!intent.getExtras().containsKey("scanCode")) {

				Log.d(TAG, "No scanCode available");

				//return result canceled as a new scan result is expected but none was given
				if (requestCode == ITEMS_PLANNED_SCAN_CODE
						|| requestCode == BARCODE_CONTINUOUS_CHECK
						|| requestCode == BARCODE_SIGNATURE_CODE) {
					setResult(RESULT_CANCELED);
					finish();
				}

			} else {

				scanCode = intent.getExtras().getString("scanCode");
				scanFormat = intent.getExtras().getString("formatName");
				// Single-value modes return the scanned text to the caller under SCAN_VALUE and
				// close.
				if (requestCode == ITEMS_PLANNED_SCAN_CODE
						|| requestCode == BARCODE_CONTINUOUS_CHECK
						|| requestCode == BARCODE_SIGNATURE_CODE) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra(SCAN_VALUE, scanCode);
					setResult(RESULT_OK, returnIntent);
					finish();
				} else if (requestCode == BARCODE_REQUEST_MAIN_CODE) {
					if (scanCode != null) {
						List<String> currentList = getScanListAdapter().getScanCodes();
						synchronized (currentList) {
							// A code enters the list only if it is not already listed, not already
							// delivered under another category (when scanBarcodeToItemsDelivered
							// is on), and not stored in another category's barcode attachment.
							// Each rejection shows its own toast.
							if (!currentList.contains(scanCode)) {
								// we look for scans present in other categories
								boolean ok = true;
								if (FlowPreferenceManager.getBooleanValue(this, "scanBarcodeToItemsDelivered", false)) {
									String currCat = AttachmentDataManager.getProcessFlowByLocalExtraWithScanCode(
											this, TaskDataManager.getAllTaskIds(this), scanCode);
									if (Common.isNotEmpty(currCat)) {
										// barcode already exists in current keep with other category
										Common.createToast(
												this,
												toastMessage,
												String.format(
														getResources().getString(
																R.string.scans_alreadyPresentInCategory),
														currCat), Toast.LENGTH_SHORT);
										ok = false;
									}
								}
								if (ok) {
									// if no category problem we make sure the barcode is not present in a different prefix
									if (AttachmentDataManager.isNewScanCode(this, "barcode",
											TaskDataManager.getCurrentTaskId(this), MULTIPLE_BARCODE_SEPARATOR_DEFAULT,
											scanCode)) {
										getScanListAdapter().add(scanCode);
									} else {
										Common.createToast(this, toastMessage,
												getResources().getString(R.string.scan_otherCategories),
												Toast.LENGTH_LONG);
									}
								}
							} else {
								Common.createToast(this, toastMessage,
										getResources().getString(R.string.scan_alreadyPresent),
										Toast.LENGTH_SHORT);
							}
						}
					}
					scanAgain.setVisibility(View.VISIBLE);
					startScan.setVisibility(View.GONE);
					scanAgain.setClickable(true);
					startScan.setClickable(false);
					//note: no return to workflow
					//we consume the result of this workflow intent, start another scan to allow
					//more consecutive barcode scans if wanted
					Intent intentBarcode = new Intent(this, BarcodeScannerActivity.class);
					startActivityForResult(intentBarcode, requestCode);
				} else {
					// Any other request code runs the single-scan lookup chain. The activity
					// closes below only on the manual-dialog path, because this branch sets
					// requestCode to 0.
					advance = processScanCode(scanCode, scanFormat);
				}
			}
			requestCode = 0;
		} else {
			requestCode = 0;
		}

		// Only paths that leave requestCode non-zero reach this, and then the activity finishes
		// with RESULT_OK. Paths that show their own dialog return false and keep it open.
		if ((advance||scanCode==null) && requestCode!=BARCODE_REQUEST_MAIN_CODE && requestCode!=0) {

			// Example: the dialog returns code BARCODE_REQUEST_CODE and processProductCode yields
			// true, so the activity finishes with RESULT_OK. If no camera result ever set the
			// scanCode field, an empty manual entry also finishes here.
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	/**
	 * Add new codes not yet present in code list if not yet a planned item with this barcode in another category.
	 * @param newCodesSet set of new codes to partially add
	 */
	private void addUniqueNewCodes(Set<String> newCodesSet) {
		// Filters in three stages. If every code is already listed, one toast is shown. Otherwise
		// each code is dropped when it is listed or, with scanBarcodeToItemsDelivered, found in a
		// delivered category. The survivors then go through getNewScanCodesTotal, which leaves out
		// codes stored in other categories' attachments.
		List<String> currentCodes = getScanListAdapter().getScanCodes();
		synchronized (currentCodes) {
			Log.d(TAG, "addUniqueNewCodes(): scanCodes=" + currentCodes.toString());
			Log.d(TAG, "addUniqueNewCodes(): allNewCodes=" + newCodesSet.toString());
			if (!currentCodes.containsAll(newCodesSet)) {
				Set<String> uniqueNewCodes = new HashSet<String>();
				List<String> taskIds = null;
				String catToItemsD = null;
				boolean scanBarcodeToItemsDelivered = FlowPreferenceManager.getBooleanValue(this,
						"scanBarcodeToItemsDelivered", false);
				if (scanBarcodeToItemsDelivered) {
					taskIds = TaskDataManager.getAllTaskIds(this);
				}
				for (String s:newCodesSet) {
					if (scanBarcodeToItemsDelivered) {
						catToItemsD = AttachmentDataManager.getProcessFlowByLocalExtraWithScanCode(this, taskIds, s);
					}
					//check if staged code is already present in current categories of scan activity
					//or still stored in database (for other categories and scan activities)
					if (currentCodes.contains(s) || Common.isNotEmpty(catToItemsD)) {
						Log.d(TAG, "addUniqueNewCodes(): already present code=" + s);
						//generate warning message; code will not be added, still in scan list or db
						String toastMsg = getResources().getString(R.string.scan_alreadyPresent);
						Log.d(TAG, "addUniqueNewCodes(): toast: " + toastMsg);
						Common.createToast(this, toastMessage, toastMsg, Toast.LENGTH_LONG);
					} else {
						Log.d(TAG, "addUniqueNewCodes(): adding to uniqueNewCodes: code=" + s);
						uniqueNewCodes.add(s);
					}
				}
				Log.d(TAG, "addUniqueNewCodes(): uniqueNewCodes=" + uniqueNewCodes.toString());
				if (uniqueNewCodes.size() > 0) {
					Set<String> tempNewCodes = AttachmentDataManager.getNewScanCodesTotal(this, "barcode",
							TaskDataManager.getCurrentTaskId(this), MULTIPLE_BARCODE_SEPARATOR_DEFAULT, uniqueNewCodes);
					Log.d(TAG, "addUniqueNewCodes(): total uniqueNewCodes=" + tempNewCodes.toString());
					// Example: input {A, B, C} with A already listed and B stored elsewhere leaves
					// {C}. C gets its own toast, and because 1 differs from 3 the "some in other
					// categories" toast also appears.
					if (tempNewCodes.size() == 0 && newCodesSet.size()>0) {
						String toastMsg = getResources().getString(R.string.scans_all_otherCategories);
						Log.d(TAG, "addUniqueNewCodes(): toast: " + toastMsg);
						Common.createToast(this, toastMessage, toastMsg, Toast.LENGTH_LONG);
					} else {
						for (String s : tempNewCodes) {
							Log.d(TAG, "addUniqueNewCodes(): adding code=" + s);
							String toastMsg = getResources().getString(R.string.scanCodeAdded, s);
							Log.d(TAG, "addUniqueNewCodes(): toast: " + toastMsg);
							Common.createToast(this, toastMessage, toastMsg, Toast.LENGTH_SHORT);
						}
						if (tempNewCodes.size()!=newCodesSet.size()) {
							String toastMsg = getResources().getString(R.string.scans_some_otherCategories);
							Log.d(TAG, "addUniqueNewCodes(): toast: " + toastMsg);
							Common.createToast(this, toastMessage, toastMsg, Toast.LENGTH_LONG);
						}
						Log.d(TAG, "addUniqueNewCodes(): adding all uniqueNewCodes=" + tempNewCodes.toString());
						getScanListAdapter().addAll(tempNewCodes);
						// Ending the action mode also clears the adapter selection through
						// onDestroyActionMode, since rows were just added.
						if (actionMode!=null) {
							actionMode.finish();
						}
					}
				}
			} else {
				String toastMsg = getResources().getString(R.string.scans_alreadyPresent);
				Log.d(TAG, "addUniqueNewCodes(): toast: " + toastMsg);
				Common.createToast(this, toastMessage, toastMsg, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Shows barcode dialog for manual input of barcode
	 * @param requestCode currently requestCode within the barcode scanner activity
	 */
	protected void showBarcodeDialog(int requestCode) {
		// The dialog returns under BARCODE_DIALOG_REQUEST_CODE and carries requestCode back as
		// "code".
		Intent intent = new Intent(this, BarcodeDialogActivity.class);
		intent.putExtra("requestCode", requestCode);
		startActivityForResult(intent, BarcodeDialogActivity.BARCODE_DIALOG_REQUEST_CODE);
	}

	/**
	 * Chains further scans by relaunching this activity with all current extras, plus this code as
	 * "code"+scanCount and a count one lower. Starting at 3 stores code3, then code2, and the
	 * instance at count 1 processes its own scan. scanCodeForProcessFlow then appends code2 to
	 * code5 with "/".
	 */
	protected void startAnotherScan(String scanCode, String scanFormat, int scanCount) {
		Intent intent = new Intent(this, BarcodeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putAll(getIntent().getExtras());
		bundle.putString("code"+scanCount, scanCode);
		bundle.putInt("scanCount", scanCount-1);
		intent.putExtras(bundle);
		Common.createToast(this, toastMessage, "Scans: "+(scanCount-1), Toast.LENGTH_SHORT);
		startActivityForResult(intent, BarcodeActivity.BARCODE_REQUEST_CODE);
	}

	/**
	 * Opens quantity editing for the first matching reference. With the camera it is started
	 * without a result and true lets the caller advance. Otherwise it waits for
	 * MOBILEUI_REQUEST_CODE and returns false.
	 */
	protected boolean processReference(List<String> references) {
		Intent intent = new Intent(this, ChangeQuantities.class);
		intent.putExtra("taskAttachmentId", references.get(0));
		intent.putExtra("callerClass", TAG);
		if (SCANNER_TYPE_CAMERA.equals(getScannerType())) {
			startActivity(intent);
			return true;
		} else {
			startActivityForResult(intent, MOBILEUI_REQUEST_CODE);
		}
		return false;
	}

	/**
	 * Main mode returns true at once, because the list is stored later by
	 * processMultipleScanCodes. A signed task stores the raw barcode. Otherwise, in order: chained
	 * scans when scanCount > 1, the package check, the single-reference check, and finally a
	 * product-code lookup on part of the scan.
	 */
	protected boolean processScanCode(final String scanCode, final String scanFormat) {
		boolean advance;
		if (getRequestCode() == BarcodeActivity.BARCODE_REQUEST_MAIN_CODE) {
			return true;
		}
		final TaskEntry task = TaskDataManager.getCurrentTask(this);
		if (TaskDataManager.isCurrentState(this, task, TaskState.signed)) {
			return storeAsScancode(scanCode, scanFormat, task);
		} else {
			int scanCount = getIntent().getIntExtra("scanCount", 1);
			if (scanCount>1) {
				startAnotherScan(scanCode, scanFormat, scanCount);
				return false;
			}
			List<String> taskIds = TaskDataManager.getAllTaskIds(this);
			List<String> references = AttachmentDataManager.getPackageItemsPlanned(this, taskIds, scanCode);
			// The package check runs by default when planned package items reference the code. If
			// it throws, control falls through to the reference and product checks.
			if (FlowPreferenceManager.getBooleanValue(this, "scanCheckForPackage", true) && references != null
					&& references.size() > 0) {
				try {
					advance = AttachmentDataManager.checkForPackage(this, scanCode, scanFormat, references);
					if (advance) {
						setResult(Activity.RESULT_OK);
					}
					return advance;
				} catch (Exception e) {
				}
			}
			if (FlowPreferenceManager.getBooleanValue(this, "scanCheckReference", false)) {
				references = AttachmentDataManager.getByReference(this, taskIds, "itemsPlanned", scanCode);
				if (references != null && references.size() == 1) {
					return processReference(references);
				}
			}
			// The product code is taken from the scan at the configured start and length, by
			// default 0 and 5.
			int startIndex = FlowPreferenceManager.getIntValue(this, "scanProductCodeStart", 0);
			int stopIndex = FlowPreferenceManager.getIntValue(this, "scanProductCodeLength", 5);
			String productCode = ProductDataManager.getProductCodeByScanCode(this, scanCode, startIndex, stopIndex);
			advance = processProductCode(scanCode, scanFormat, taskIds, productCode);
		}
		return advance;
	}

	/**
	 * Only the first listed code goes through processScanCode, with a format only when the list
	 * holds one code and a camera scan set scanFormat. A false result cancels and closes.
	 * Otherwise the storage path depends on task editability with scanBarcodeToItemsDelivered,
	 * then on the signed state. An empty list returns true and stores nothing.
	 */
	protected boolean processMultipleScanCodes() {
		List<String> scanCodes = getScanListAdapter().getScanCodes();
		synchronized (scanCodes) {
			String scanValue = null;
			if (scanCodes.size() > 0) {
				scanValue = scanCodes.get(0);
				String scanFormat = null;
				if (scanCode!=null && scanCodes.size()<=1) {
					scanFormat = this.scanFormat;
				}
				boolean advance = processScanCode(scanValue, scanFormat);
				if (!advance) {
					setResult(Activity.RESULT_CANCELED);
					finish();
					return false;
				}
				if (TaskDataManager.isEditable(this)&&FlowPreferenceManager.getBooleanValue(this, "scanBarcodeToItemsDelivered", false)) {
					return storeAsItemsPlannedOrScancode(scanFormat);
				}  else {
					TaskEntry task = TaskDataManager.getCurrentTask(this);
					if (TaskDataManager.isCurrentState(this, task, TaskState.signed)) {
						return storeAsMultipleScanCode(scanFormat);
					} else {
						return storeAsMultipleMaterialOrScancode(scanFormat, TaskDataManager.getAllTaskIds(this));
				}
			}
			}
		}
		return true;
	}

	/**
	 * Finds planned items either by the taskAttachmentId extra or by reference equal to
	 * productCode. Several matches take the first in main mode and ask the user otherwise. In main
	 * mode the code is removed from the list once it is routed to a planned item. With no product
	 * code or no match, verifyScancode decides.
	 */
	protected boolean processProductCode(String scanCode, String scanFormat, final List<String> taskIds,
			final String productCode) {
		TaskAttachmentEntry tae = null;
		int requestCode = getRequestCode();
		if (getIntent().hasExtra("productCode")) {
			Common.equalString(getIntent().getStringExtra("productCode"), productCode);
		}
		if (Common.isNotEmpty(productCode)) {
			String taskAttachmentId = null;
			List<TaskAttachmentEntry> tas = null;
			if (getIntent().hasExtra("taskAttachmentId")) {
				taskAttachmentId = getIntent().getStringExtra("taskAttachmentId");
			}
			if (Common.isEmpty(taskAttachmentId)) {
				String query = "select " + AttachmentDataManager.getFieldNames("ta") + " from TaskAttachment ta where ("
						+ AttachmentDataManager.getTaskIdClause(taskIds, "ta")
						+ ") and ta.subType = 'itemsPlanned' and ta.reference = ?";
				// One parameter per task id for the placeholders of getTaskIdClause, then
				// productCode last for the reference placeholder, matching the order in the query.
				String[] params = new String[taskIds.size() + 1];
				for (int i = 0; i < taskIds.size(); i++) {
					params[i] = taskIds.get(i);
				}
				params[taskIds.size()] = productCode;
				tas = AttachmentDataManager.loadEntries(this, query, params);
			} else {
				tas = AttachmentDataManager.loadEntries(this, "select "
						+ AttachmentDataManager.getFieldNames("ta") + " from TaskAttachment ta where id = ?",
						new String[] { taskAttachmentId });
			}

			if (tas != null && tas.size() > 0) {
				tae = tas.get(0);
				if (tas.size() > 1) {
					if (requestCode == BARCODE_REQUEST_MAIN_CODE) {
						getScanListAdapter().remove(scanCode);
						return scanCodeForProcessFlow(scanCode, scanFormat, tas.get(0));
					}
					return askForProcessFlow(scanCode, scanFormat, tas);
				}
				if (requestCode == BARCODE_REQUEST_MAIN_CODE) {
					getScanListAdapter().remove(scanCode);
				}
				return scanCodeForProcessFlow(scanCode, scanFormat, tas.get(0));
			}
		}
		return verifyScancode(scanCode, scanFormat, taskIds, requestCode);
	}

	/**
	 * When any planned product in these tasks requires scanning, the user must confirm the code.
	 * Otherwise it is stored as material or plain barcode. Main mode returns true and leaves
	 * storage to the list.
	 */
	protected boolean verifyScancode(final String scanCode, final String scanFormat, final List<String> taskIds,
			int requestCode) {
		// The task clause holds one placeholder per task id, matching the params array.
		String query = "select " + AttachmentDataManager.getFieldNames("ta")
				+ " from TaskAttachment ta, Product p where (" + AttachmentDataManager.getTaskIdClause(taskIds, "ta")
				+ ") and ta.subType = 'itemsPlanned' and ta.reference = p.code and scanRequired = 'true'";
		String[] params = new String[taskIds.size()];
		for (int i = 0; i < taskIds.size(); i++) {
			params[i] = taskIds.get(i);
		}
		List<TaskAttachmentEntry> tas = AttachmentDataManager.loadEntries(this, query, params);

		if (requestCode == BARCODE_REQUEST_MAIN_CODE) {
			return true;
		} else if (tas != null && tas.size() > 0) {
			return letUserVerifyScancode(scanCode, scanFormat, taskIds);
		}
		return storeAsMaterialOrScancode(scanCode, scanFormat, taskIds);
	}

	/**
	 * A code already held in any of a Scan element's five code attributes triggers a removal
	 * prompt instead of adding. Otherwise the code, joined with any chained code2 to code5 extras,
	 * goes to the editable slider widget of the planned item's process flow.
	 */
	protected boolean scanCodeForProcessFlow(final String scanCode, final String scanFormat, final TaskAttachmentEntry ta) {
		String codeLiteral = xpathLiteral(scanCode);
		NodeList nl = ta.getLocalElements(this, "//" + "Scan[@code = " + codeLiteral + " or @code2 = " + codeLiteral
				+ " or @code3 = " + codeLiteral + " or @code4 = " + codeLiteral + " or @code5 = " + codeLiteral + "]");
		final NodeList nodes = nl;
		if (nodes != null && nodes.getLength() > 0) {
			return askForRemoval(scanCode, ta, nodes);
		}
		String code = scanCode;
		for (int i = 2; i <= 5; i++) {
			if (getIntent().getStringExtra("code" + i) != null) {
				code += "/" + getIntent().getStringExtra("code" + i);
			}
		}
		final String storeCode = code;
		final List<WidgetEntry> widgetEntries = WidgetDataManager
				.loadWidgetEntries(
						this,
						"select "
								+ WidgetDataManager.getFieldNames("w")
								+ " from Widget w, MobileUI m where w.mobileUI = m.id and m.name = ? and m.configuration = ? and w.widgetType = 'slider' and not (w.editable = 'false') order by w.sortValue",
						new String[] { ta.getProcessFlow(), Integer.toString(TaskDataManager.getBaseConfiguration(this)) });
		// With exactly one slider it is used directly. A "widget" extra chooses by name and gives
		// false when none matches. Otherwise a picker is shown and false returned, and the pick
		// itself stores, sets RESULT_OK and finishes. With no sliders and no extra, the picker
		// list is empty.
		if (widgetEntries.size() == 1) {
			AttachmentDataManager.addScanElements(this, storeCode, scanFormat, ta, widgetEntries.get(0));
			return true;
		} else if (getIntent().getStringExtra("widget") != null) {
			String w = getIntent().getStringExtra("widget");
			for (WidgetEntry entry : widgetEntries) {
				if (entry.getName().equals(w)) {
					AttachmentDataManager.addScanElements(this, storeCode, scanFormat, ta, entry);
					return true;
				}
			}
			return false;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String[] options = new String[widgetEntries.size()];
			int i = 0;
			for (WidgetEntry entry : widgetEntries) {
				options[i++] = Common.isEmpty(entry.getPrompt()) ? entry.getName() : entry.getPrompt();
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
					android.R.id.text1, options);
			ListView lv = new ListView(this);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					WidgetEntry entry = widgetEntries.get(pos);
					AttachmentDataManager.addScanElements(BarcodeActivity.this, storeCode, scanFormat, ta, entry);
					setResult(Activity.RESULT_OK);
					finish();
				}
			});
			builder.setView(lv);
			AlertDialog alert = builder.create();
			alert.show();
			return false;
		}
	}
	
	/**
	 * Builds an XPath string literal for any text. "ab" gives 'ab', O'Neil gives "O'Neil", and a
	 * value holding both quote kinds becomes concat('a', "'", 'b"c'). The -1 split keeps a
	 * trailing empty part, and null is treated as empty.
	 */
	private static String xpathLiteral(String value) {
		if (value == null) {
			value = "";
		}
		if (value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		if (value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		StringBuilder sb = new StringBuilder("concat(");
		String[] parts = value.split("'", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(", \"'\", ");
			}
			sb.append('\'').append(parts[i]).append('\'');
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * Shows a yes/no prompt and returns false so the caller stays open. On yes, the first matching
	 * Scan element is removed, and the activity finishes with RESULT_OK only if the removal
	 * succeeds.
	 */
	protected boolean askForRemoval(final String scanCode, final TaskAttachmentEntry ta, final NodeList nodes) {
		String mobileUIDescription = WidgetDataManager.getMobileUIDescription(this, ta.getProcessFlow());
		String message = getResources().getString(R.string.askRemoveScanCode, new Object[] {scanCode,mobileUIDescription});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.yes,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Element element = (Element)nodes.item(0);
					if (ta.remove(BarcodeActivity.this, element, 1)) {
						setResult(Activity.RESULT_OK);
						finish();
					}
				}
			});
		builder.setNegativeButton(android.R.string.no, null);
		builder.show();
		return false;
	}

	/**
	 * Returns false at once. The dialog decides the outcome: yes stores and finishes with OK or
	 * CANCELED depending on storage, and no finishes as cancelled.
	 */
	protected boolean letUserVerifyScancode(final String scanCode, final String scanFormat, final List<String> taskIds) {
		String message = getResources().getString(R.string.verifyScanCode, scanCode);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (storeAsMaterialOrScancode(scanCode, scanFormat, taskIds)) {
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		builder.show();
		return false;
	}

	/**
	 * Lists each candidate planned item by its process-flow description. A pick finishes here only
	 * when scanCodeForProcessFlow returns true. If that call opens its own dialog, that dialog
	 * finishes the activity.
	 */
	protected boolean askForProcessFlow(final String scanCode, final String scanFormat,
			final List<TaskAttachmentEntry> taskAttachments) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] options = new String[taskAttachments.size()];
		for (int i = 0; i < options.length; i++) {
			TaskAttachmentEntry ta = taskAttachments.get(i);
			options[i] = WidgetDataManager.getMobileUIDescription(this, ta.getProcessFlow());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				android.R.id.text1, options);
		ListView lv = new ListView(this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				TaskAttachmentEntry ta = taskAttachments.get(pos);
				if (scanCodeForProcessFlow(scanCode, scanFormat, ta)) {
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
		});
		builder.setView(lv);
		AlertDialog alert = builder.create();
		alert.show();
		return false;
	}

	/**
	 * Placeholders are built to match the task count, so three tasks give "?, ?, ?", with each
	 * task id bound in the same order.
	 */
	protected ListView createProductList(List<TaskEntry> tasks) {
		List valuesList = new ArrayList();
		String[] taskIds = new String[tasks.size()];
		String placeHolders = "";
		for (int i = 0; i < tasks.size(); i++) {
			placeHolders += (i == 0 ? "?" : ", ?");
			taskIds[i] = tasks.get(i).getId();
		}
		String whereClause = "p.code in (select ta.reference from TaskAttachment ta where ta.task in ("
				+ placeHolders + ") and ta.subType in ('itemsPlanned', 'material'))";
		ProductDataManager.getItemList(this, valuesList, whereClause, taskIds);
		SimpleAdapter pa = new SimpleAdapter(this, valuesList, R.layout.product_row, new String[] {
				"description", "scanCode", "price" }, new int[] { R.id.productDescription, R.id.productScanCode,
				R.id.productPrice });
		ListView lv = new ListView(this);
		lv.setAdapter(pa);
		return lv;
	}

	/**
	 * A known product is stored as a material attachment holding the product id. Any other code
	 * becomes a barcode attachment with its format. It is always attached to the first task id, so
	 * taskIds must not be empty.
	 */
	protected boolean storeAsMaterialOrScancode(String scanCode, String scanFormat, List<String> taskIds) {
		Integer productId = ProductDataManager.getProductByScanCode(this, scanCode);
		final ContentValues values;
		values = new ContentValues();
		values.put("task", taskIds.get(0));
		if (productId != null) {
			values.put("attachmentType", 1);
			values.put("subType", "material");
			values.put("content", productId.toString());
			values.put("format", "1");
		} else {
			values.put("attachmentType", 1);
			values.put("subType", "barcode");
			values.put("content", scanCode);
			values.put("format", scanFormat);
		}
		return store(scanCode, values);
	}

	/**
	 * Groups listed codes by prefix and product. The prefix is the slice from startIndex to
	 * stopIndex, or to the end when stopIndex is 0, or the scan category when barcodes need not
	 * match the reference. With start 0 and stop 3, "ABC123" gives prefix "ABC", and a code
	 * shorter than the end index throws.
	 */
	protected boolean storeAsItemsPlannedOrScancode(final String scanFormat) {
		boolean updateList = false;
		int startIndex = FlowPreferenceManager.getIntValue(this, "scanProductCodeStart", 0);
		int stopIndex = FlowPreferenceManager.getIntValue(this, "scanProductCodeLength", 0);
		boolean isEqualToReference = FlowPreferenceManager.getBooleanValue(this, "scanBarcodeMatchesReference", true);
		List<String> scanCodes = getScanListAdapter().getScanCodes();
		synchronized (scanCodes) {
			Map<String, List<String>> prefixesMap = new HashMap<String, List<String>>();
			Map<String, ContentValues> prodByCat = new HashMap<String, ContentValues>();
			Map<String, ContentValues> prodByScanCode = new HashMap<String, ContentValues>();
			String scanCategoryValue = getScanCategoryValue();
			// first we extract all items planned
			for (String scanCode : scanCodes) {
				int endIndex = stopIndex;
				if (endIndex == 0) {
					endIndex = scanCode.length();
				}
				String prefix;
				if (isEqualToReference) {
					prefix = scanCode.substring(startIndex,endIndex);
				} else {
					prefix = scanCategoryValue;
				}
				// The product lookup takes a length, so the end index is converted: start 2 and
				// stop 5 give length 3.
				ContentValues product = ProductDataManager.getProductValuesByScanCodePortion(this, scanCode, startIndex, endIndex - startIndex);
				if (product != null) {
					// When several codes share a prefix, the product of the last one wins for that
					// prefix, while every code is kept in the prefix's list.
					prodByCat.put(prefix, product);
					prodByScanCode.put(scanCode,product);
					List<String> codes =  prefixesMap.get(prefix);
					if (codes == null) {
						codes = new ArrayList<String>(); 
						prefixesMap.put(prefix,codes);
					}
					codes.add(scanCode);
				}
			}
			// now, if we have items planned to create or update, we update the database
			if (storeMultipleItemsPlanned(prodByCat, prefixesMap, prodByScanCode)) {
				if (!prefixesMap.isEmpty() && FlowPreferenceManager.getBooleanValue(this, "scanBarcodeDeleteMatched", true)) {
					for (List<String> scanCodesToDelete : prefixesMap.values()) {
						try {
							scanCodes.removeAll(scanCodesToDelete);
						} catch ( UnsupportedOperationException e ) {}
						updateList=true;
					}
				}
				if (updateList) getScanListAdapter().notifyDataSetChanged();
			}
		}
		// remaining scan codes are stored as a multiple scan code attachment
		return storeAsMultipleScanCode(scanFormat,true);

	} 
	/**
	 * Store all items Planned in list in prodByCat
	 * 
	 * @param prodByCat product values by prefix
	 * @param prefixes scan codes by prefix
	 * @param prodByScanCode product values by scan code
	 * @return true if all planned items have been entered correctly in the database.
	 */
	private boolean storeMultipleItemsPlanned(final Map<String, ContentValues> prodByCat,
			final Map<String, List<String>> prefixes, 
			final Map<String, ContentValues> prodByScanCode) {
		
		// For each prefix this reuses the first planned item found for the prefix and category, or
		// creates one on the first task. It then rebuilds its localExtra from the prefix's codes
		// and product values. The first failure logs and returns false, leaving earlier prefixes
		// already written. Empty or null maps return true.
		TaskAttachmentEntry entry;
		// our parameters shouldn't be null or empty
		if (prodByCat != null && !prodByCat.isEmpty() && prefixes != null && !prefixes.isEmpty()) {
			boolean isEqualToReference = FlowPreferenceManager.getBooleanValue(this, "scanBarcodeMatchesReference", true);
			List<String> taskIds = TaskDataManager.getAllTaskIds(this);
			String scanCategoryValue = getScanCategoryValue();
			for (String prefix : prodByCat.keySet()) {
				entry = null;
				ContentValues currentProduct = prodByCat.get(prefix);
				String reference = currentProduct.getAsString(ProductDataManager.KEY_PRODUCT_CODE);
				// Look for item based on this prefix
				List<TaskAttachmentEntry> entries = AttachmentDataManager.getItemsPlannedByReferenceAndProcessFlow(
						this, taskIds, prefix, scanCategoryValue,!isEqualToReference);
				String taskId = null;
				if (entries == null || entries.isEmpty()) {
					taskId = taskIds.get(0);
				} else {
					entry = entries.get(0);
					taskId = entry.getTask();
				}
				ContentValues pi = new ContentValues();
				pi.put("task", taskId);
				pi.put("attachmentType", Integer.valueOf(6));
				pi.put("subType", "itemsPlanned");
				pi.put("format", currentProduct.getAsString(ProductDataManager.KEY_PRODUCT_CATEGORY));
				pi.put("processFlow", scanCategoryValue);
				pi.put("reference", prefix);
				// The product description is copied only when the prefix is exactly the product
				// code. For a partial prefix the content stays empty.
				pi.put("content", prefix.equals(reference) ? currentProduct.getAsString(ProductDataManager.KEY_PRODUCT_DESCRIPTION) : "");
				try {
					if (entry == null) entry = AttachmentDataManager.loadEntry(this, AttachmentDataManager.createAttachment(this, pi, false, 0, true));
					if (entry == null)
						throw new IllegalStateException(String.format(
								"Unable to create or retrieve an itemsPlanned for prefix=%s, scanCategory=%s.",prefix,scanCategoryValue));
					ContentValues localExtraValues = new ContentValues();
					localExtraValues.putAll(currentProduct);
					localExtraValues.put(KEY_PREFIX, prefix);
					String localExtra = entry.updateItemsPlannedScanCodeExtra(this, prefixes.get(prefix), localExtraValues, prodByScanCode);
					if (Common.isEmpty(localExtra))
						throw new IllegalStateException(String.format(
								"Unable to build localExtra of itemsPlanned for prefix=%s, scanCategory=%s.",prefix,scanCategoryValue));
					pi.put("localExtra", localExtra);
					AttachmentDataManager.updateAttachment(this, entry.getId(), pi);
				} catch (Exception e) {
					Log.e(TAG, "Exception occured while storing itemsPlanned for barcode.", e);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The iterator's remove() lets product codes leave the list during the loop. Each becomes its
	 * own material attachment, and the first storage failure returns false with later codes
	 * unprocessed. Any codes left over are saved together as one barcode attachment.
	 */
	protected boolean storeAsMultipleMaterialOrScancode(String scanFormat, List<String> taskIds) {
		List<String> scanCodes = getScanListAdapter().getScanCodes();
		boolean updateList = false;
		synchronized (scanCodes) {
			Integer productId = null;
			for (Iterator<String> codes = scanCodes.iterator(); codes.hasNext();) {
				String scanCode = codes.next();
				productId = ProductDataManager.getProductByScanCode(this, scanCode);
				if (productId != null) {
					codes.remove();
					final ContentValues values;
					values = new ContentValues();
					values.put("task", taskIds.get(0));
					values.put("attachmentType", 1);
					values.put("subType", "material");
					values.put("content", productId.toString());
					values.put("format", "1");
					if (!store(scanCode, values))
						return false;
					updateList = true;
				}
			}
			if (updateList)
				getScanListAdapter().notifyDataSetChanged();
		}
		if (scanCodes.size() > 0) {
			return storeAsMultipleScanCode(scanFormat);
		}
		return true;
	}

	/**
	 * Stores one plain barcode attachment on the given task, with the toast and error handling of
	 * store().
	 */
	protected boolean storeAsScancode(String scanCode, String scanFormat, TaskEntry task) {
		final ContentValues values;
		values = new ContentValues();
		values.put("task", task.getId());
		values.put("attachmentType", 1);
		values.put("subType", "barcode");
		values.put("content", scanCode);
		values.put("format", scanFormat);
		return store(scanCode, values);
	}

	protected boolean storeAsMultipleScanCode(String scanFormat) {
		return storeAsMultipleScanCode(scanFormat,false);
	}

	/**
	 * With codes present, the category's barcode attachment is updated, or created holding the
	 * joined codes, their count and the category as reference. The activity then finishes and
	 * returns true. An empty list either deletes the attachment and finishes (deleteIfNoCodes) or
	 * warns, vibrates and returns false without finishing.
	 */
	protected boolean storeAsMultipleScanCode(String scanFormat, boolean deleteIfNoCodes) {
		List<String> scanCodes = getScanListAdapter().getScanCodes();
		synchronized (scanCodes) {
			String scanCategoryValue = getScanCategoryValue();
			List<TaskAttachmentEntry> bcEntries = AttachmentDataManager.getCategorizedScanAttachment(getApplicationContext(), "barcode", TaskDataManager.getCurrentTaskId(this), scanCategoryValue);
			if (scanCodes.size()>0) {
				if (bcEntries.size()>0) {
					ScanHelper.updateScanAttachment(this, scanCodes, bcEntries.get(0), MULTIPLE_BARCODE_SEPARATOR_DEFAULT);
				} else if (scanCodes.size()>0) {
					final ContentValues values;
					String scanAll = ScanHelper.createContent(scanCodes, MULTIPLE_BARCODE_SEPARATOR_DEFAULT);
					try {
						values = new ContentValues();
						values.put("task", TaskDataManager.getCurrentTaskId(this));
						values.put("attachmentType", 1);
						values.put("subType", "barcode");
						values.put("content", scanAll);
						values.put("size",scanCodes.size());
						if (scanFormat!=null) values.put("format", scanFormat);
						values.put("reference", scanCategoryValue);
						AttachmentDataManager.createAttachment(this, values, false, 0, true);
					} catch (Exception ex) {
						Common.alert(this, R.string.dbFailure, ex);
						return false;
					}
				}
				Common.createToast(this, toastMessage, getResources().getString(R.string.RFID_added),
						Toast.LENGTH_SHORT);
				finish();
				return true;
			}
			else if (deleteIfNoCodes) {
				if (bcEntries.size()>0) {
					ScanHelper.removeScanAttachment(this, bcEntries.get(0));
				}
				finish();
				return true;
			}
			else {
				Common.createToast(this, toastMessage, getResources().getString(R.string.RFID_notFound),
						Toast.LENGTH_SHORT);
				Common.vibrate(this);
				return false;
			}
		}
	}

	/**
	 * Creates the attachment and toasts the code. A database exception shows an alert and yields
	 * false.
	 */
	protected boolean store(String code, ContentValues values) {
		try {
			AttachmentDataManager.createAttachment(this, values, false, 0, true);
			Common.createToast(this, toastMessage, code, Toast.LENGTH_SHORT);
			return true;
		} catch (Exception ex) {
			Common.alert(this, R.string.dbFailure, ex);
		}
		return false;
	}

	/**
	 * Defaults to BARCODE_REQUEST_CODE when the extra is absent. The intent must carry extras, or
	 * getExtras() is null.
	 */
	protected int getRequestCode() {
		Intent intent = getIntent();
		if (intent.getExtras().containsKey("requestCode")) {
			return intent.getExtras().getInt("requestCode");
		}
		return BARCODE_REQUEST_CODE;
	}
	
	/**
	 * While a scan runs, back only pauses it. In main mode with unsaved rows it asks first, and
	 * the confirm button calls the superclass directly to avoid asking again.
	 */
	public void onBackPressed() {
		if (scanning) {
			scanAdapter.pauseScanning();
		} else {
			if(getRequestCode() == BARCODE_REQUEST_MAIN_CODE) {
				if(getScanListAdapter().getScanCodes().size()>0) {
					new AlertDialog.Builder(this)
					.setTitle(R.string.warning)
					.setMessage(R.string.RFID_leaving)
					.setIcon(R.drawable.warning)
					.setNegativeButton(android.R.string.no,null)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							BarcodeActivity.super.onBackPressed();
						}
					}).create().show();            	
				} else {
					super.onBackPressed();
				}
			}
			else {
				super.onBackPressed();
			}
		}
	}
	
	/**
	 * The check-and-set under the lock lets only one scan start, whether from a button, a volume
	 * key or onScanTrigger. The flag is cleared only by onScanComplete.
	 */
	private void startScanning(View view) {
		Log.i(TAG, "startScanning");
		synchronized (this) {
			if (scanning) {
				Log.w(TAG, "aborting new scan - another scan process is already running");
				return;
			}
			scanning = true;
		}
		
		// In main mode all three buttons are hidden and made unclickable until onScanComplete
		// restores them.
		if (getRequestCode()==BARCODE_REQUEST_MAIN_CODE) {
			startScan.setClickable(false);
			scanAgain.setClickable(false);
			scanManually.setClickable(false);

			startScan.setVisibility(View.INVISIBLE);
			scanAgain.setVisibility(View.INVISIBLE);
			scanManually.setVisibility(View.INVISIBLE);
		}
		
		// delegate scan triggering
		Log.d(TAG, "calling scanAdapter.startIdScan(long)");
		// Runs for at most scanDuration milliseconds. The adapter reports back through
		// onScanComplete.
		scanAdapter.startIdScan(scanDuration);
	}

	public void onScanTrigger() {
		Log.i(TAG, "received onScanTrigger()");
		startScanning(findViewById(R.id.barCodeScan));
	}

	/**
	 * Synchronized on the activity, like the guard in startScanning, so the flag reset cannot
	 * interleave with a new start.
	 */
	public synchronized void onScanComplete(Set<String> idSet) {
		scanning = false; // delegate scan complete note

		int requestCode = getRequestCode();
		if (idSet != null) {
			// sanitize scanned IDs
			Set<String> saniIdSet = new HashSet<String>();
			for (String id : idSet) {
				// Line breaks are stripped and blank results dropped, so "12\r\n" becomes "12" and
				// "\n" is ignored.
				String saniId = id.replaceAll("(\\n|\\r)", "");
				if (Common.isNotEmpty(saniId)) {
					saniIdSet.add(saniId);
				}
			}
			
			// Single-value modes return one code. The set is a HashSet, so with several codes the
			// one returned follows its iteration order. An empty set returns cancelled. Other
			// modes, continuous check included, add the codes to the list.
			if (requestCode == BARCODE_SIGNATURE_CODE
					|| requestCode == ITEMS_PLANNED_SCAN_CODE) {
				if (saniIdSet.isEmpty()) {
					// shortcut - return result for empty scan
					setResult(RESULT_CANCELED);
					finish();
				} else {
					// shortcut - return first ID of result set
					Intent returnIntent = new Intent();
					returnIntent.putExtra(SCAN_VALUE, saniIdSet.iterator().next());
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			} else {
				Log.d(TAG, "onScanComplete(): this=" + toString());
				//check if new code is not yet in list, otherwise give a warning message
				//then add each unique new code to list
				addUniqueNewCodes(saniIdSet);
			}
		} else if (requestCode == BARCODE_SIGNATURE_CODE
				|| requestCode == ITEMS_PLANNED_SCAN_CODE) {
			// shortcut - return empty result for canceled scan
			Intent returnIntent = new Intent();
			returnIntent.putExtra(SCAN_VALUE, "");
			setResult(RESULT_OK, returnIntent);
			finish();
		}
		// The main screen always gets its buttons back, whether or not codes arrived.
		if (requestCode == BARCODE_REQUEST_MAIN_CODE) {
			scanAgain.setVisibility(View.VISIBLE);
			startScan.setVisibility(View.GONE);
			scanManually.setVisibility(View.VISIBLE);
			// return buttons to clickable after scan
			scanAgain.setClickable(true);
			startScan.setClickable(true);
			scanManually.setClickable(true);
		}
	}

	/**
	 * Reports the message with the exception's class name as a toast and in the log. It does not
	 * close the activity, so callers finish it where needed.
	 */
	public void onScanAdapterException(Exception ex) {
		String toastMsg = String.format("%s (%s)", ex.getMessage(),
				ex.getClass().getSimpleName());
		Common.createToast(this, toastMessage, toastMsg, Toast.LENGTH_SHORT);
		Log.e(TAG, toastMsg, ex);
	}

	/**
	 * Called once the imager is prepared. It re-enables the buttons that onStart disabled.
	 */
	public void onScanDeviceReady() {
		if (getRequestCode() == BARCODE_REQUEST_MAIN_CODE) {
			startScan.setEnabled(true);
			scanAgain.setEnabled(true);
			scanManually.setEnabled(true);
			// return buttons to clickable after scan
			startScan.setClickable(true);
			scanAgain.setClickable(true);
			scanManually.setClickable(true);
		}
		String toastMsg = getResources().getString(R.string.scanDevice_ready);
		Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The scan buttons become unclickable. Manual entry stays available.
	 */
	public void onScanDevicePrepareCancelled() {
		startScan.setClickable(false);
		scanAgain.setClickable(false);
		String toastMsg = getResources().getString(R.string.scan_prepare_cancelled);
		Common.createToast(this, toastMessage, toastMsg, Toast.LENGTH_SHORT);
		Log.w(TAG, toastMsg);
	}

	/**
	 * Lifecycle events are forwarded so the adapter can release or pause the device. In onDestroy
	 * this happens before the superclass call.
	 */
	protected void onPause() {
		super.onPause();
		if (scanAdapter!=null) scanAdapter.onPause();
	}

	protected void onStop() {
		super.onStop();
		if (scanAdapter!=null) scanAdapter.onStop();
	}

	protected void onDestroy() {
		Log.d(TAG, "onDestroy(): this=" + toString());
		if (scanAdapter!=null) scanAdapter.onDestroy();
		super.onDestroy();
	}

	/**
	 * With the imager, releasing volume-up starts a scan when none is running. onKeyDown swallows
	 * the press so the volume does not change.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && !scanning && SCANNER_TYPE_IMAGER.equals(getScannerType())) {
			startScanning(findViewById(R.id.barCodeScan));
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && !scanning) {
			if (SCANNER_TYPE_IMAGER.equals(getScannerType())) {
				// disable default device behavior when scanning from imager
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The adapter reports its own teardown. Clearing the reference makes onStart create a new one.
	 */
	public void onScanAdapterDestroyed() {
		scanAdapter = null;
	}

	@Override
	public String getScanProfilePreference() {
		// No scan profile preference is offered by this handler.
		return null;
	}

	/**
	 * Called when back pauses a running scan, to tell the user to wait.
	 */
	public void onScanPaused() {
		String toastMsg = getResources().getString(R.string.scan_wait);
		Common.createToast(this, toastMessage, toastMsg, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Selected positions are visited from the highest index down, so removing a row never shifts a
	 * selected row still to be handled. With {1, 3}, row 3 goes first and row 1 is still at
	 * position 1. The stored attachment is then rewritten, or deleted when the list is empty.
	 */
	private void deleteScanCodes(SparseBooleanArray selected) {
		for (int i = (selected.size() - 1); i >= 0; i--) {
			if (selected.valueAt(i)) {
				String selcode = getScanListAdapter().getItem(selected.keyAt(i));
				getScanListAdapter().remove(selcode);
			}
		}
		List<TaskAttachmentEntry> bcEntries = AttachmentDataManager.getCategorizedScanAttachment(getApplicationContext(), "barcode", TaskDataManager.getCurrentTaskId(this), getScanCategoryValue());
		if (bcEntries.size()>0) {
			List<String> scanCodes = getScanListAdapter().getScanCodes();
			synchronized (scanCodes) {
				if (scanCodes.size() > 0) {
					ScanHelper.updateScanAttachment(this, scanCodes, bcEntries.get(0), MULTIPLE_BARCODE_SEPARATOR_DEFAULT);
				} else {
					ScanHelper.removeScanAttachment(this, bcEntries.get(0));
				}
			}
		}
	}
	
}

package omd.android.ui.task;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import omd.android.R;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.db.tasks.TaskState;
import omd.android.scan.BarcodeActivity;
import omd.android.ui.AsyncProgress;
import omd.android.ui.AsyncProgressCallback;
import omd.android.ui.Debouncer;
import omd.android.ui.Progress;
import omd.android.util.Common;

/**
 * Activity that allows to set code obtained by scanning Barcode attached to some device<br>
 * or any item in similar context, and store that code as an Attachment to the Task <br>
 * associated with that activity.
 * Barcode is provided by attribute of the &lt;Data&gt; element<br>
 * Default query is configurable via preference: signatureBarcodeReferenceQuery<br>
 * default: "string(//Data/@signatureRefBarcode[1])"<br>
 * <br>
 * Location may be also entered by the user:<br>
 * Location query is configurable via preference: signatureBarcodeLocationQuery<br>
 * default: "string(//Data/@signatureBarcodeLocation[1])"<br>
 * Location is not mandatory. Its absence does not prevent the code from being stored.<br>
 * The attachment has subType: scanCodeSignature.<br>
 * Whether a new reference barcode may be scanned is defined by<br>
 * Attribute: newRefBarcodeRequired="true" or "false" (either present or not)<br>
 * in //Data element, query configurable via preference: signatureBarcodeNewRequiredQuery<br>
 * <br>
 * The scanned code is also stored on the other Tasks of the Collection,<br>
 * and the signed state is stored on the lead Task of the Collection.
 */
public class ScanSignatureActivity extends Activity {
	
	private static final boolean DO_NOT_SEND_BEFORE_CLOSURE = true;
	
	/** query of the reference barcode */
	public static final String SIGNATURE_BARCODE_REFERENCE_QUERY = "string(//Data/@signatureRefBarcode[1])";
	/** optional place where barcode was served */
	public static final String SIGNATURE_BARCODE_LOCATION_QUERY	= "string(//Data/@signatureBarcodeLocation[1])";
	/** when 'true' then a new barcode may be scanned instead of the reference one */
	public static final String SIGNATURE_BARCODE_NEW_CODE_QUERY = "string(//Data/@newRefBarcodeRequired[1])";
	
	TaskEntry entry;
	
	String scanReferenceCode;
	String signatureBarcodeLocation;
	boolean newRefBarcode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The current task must be resolved before any query below, since every Data attribute is
		// read from it.
		entry = TaskDataManager.getCurrentTask(this);
		
		setContentView(R.layout.scansignature);
		TextView tv;
		//Reference
		tv = (TextView) findViewById(R.id.scanCodeReference);
		scanReferenceCode = FlowPreferenceManager.getStringValue(this, "signatureBarcodeReferenceQuery", SIGNATURE_BARCODE_REFERENCE_QUERY);
		// The preference holds an XPath query, not the code; this line swaps it for the value it
		// selects from the task's Data.
		scanReferenceCode = TaskDataManager.getExtraAttribute(this, entry, scanReferenceCode);
		tv.setText(scanReferenceCode);
		EditText et;
		//Location:
		et = (EditText) findViewById(R.id.scanLocation);
		
		signatureBarcodeLocation = FlowPreferenceManager.getStringValue(this, "signatureBarcodeLocationQuery", SIGNATURE_BARCODE_LOCATION_QUERY);
		signatureBarcodeLocation = TaskDataManager.getExtraAttribute(this, entry, signatureBarcodeLocation);
		et.setText(signatureBarcodeLocation);
		String newBarcode;
		
		newBarcode = FlowPreferenceManager.getStringValue(this, "signatureBarcodeNewRequiredQuery", SIGNATURE_BARCODE_NEW_CODE_QUERY); 
		newBarcode = TaskDataManager.getExtraAttribute(this, entry, newBarcode);
		// Only an explicit "true" lets the user scan a new code and edit the location; absent,
		// empty or any other text keeps the reference code mandatory and the location read-only.
		if (Common.isNotEmpty(newBarcode)) {
			newRefBarcode = Boolean.valueOf(newBarcode);
			if (!newRefBarcode) //null or empty or false means default = barcode is referenced
				et.setEnabled(false);
		} else
			et.setEnabled(false);

		//Scan button:
		Button scanButton = (Button) findViewById(R.id.signatureScanButton);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent scanIntent = new Intent(ScanSignatureActivity.this, omd.android.scan.BarcodeActivity.class);
				// The same request code is checked in onActivityResult; both must change together.
				scanIntent.putExtra("requestCode", BarcodeActivity.BARCODE_SIGNATURE_CODE);
				startActivityForResult(scanIntent, BarcodeActivity.BARCODE_SIGNATURE_CODE);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mi = menu.add(getResources().getString(R.string.okButton));
        mi.setIcon(R.drawable.check36);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
	}

	/**
	 * The lock is static, so it is shared by all instances, while the flag it guards belongs to
	 * each instance.
	 */
	static private final Object FINISHED_LOCK = new Object();
	private boolean finished = false;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		synchronized (FINISHED_LOCK) {
			// The debouncer and the finished flag together keep a double tap from storing the
			// signature twice; every path that does not reach the store resets the flag so OK can
			// be pressed again.
			if ((Debouncer.getSingleDebouncer().start()) && (!finished)) {
				finished = true;
				if (getResources().getString(R.string.okButton).equals(item.getTitle().toString())) {
					View v = findViewById(android.R.id.content);
					TextView tv = findViewById(R.id.obtainedScanCode);
					EditText et;
					et = findViewById(R.id.scanLocation);
					String scanLocation = "";
					if (et.getText() != null)
						scanLocation = et.getText().toString();
					String scanCode;
					// The code comes from the shown scan result, not from the reference, so OK
					// does nothing useful until a scan was accepted.
					if ((tv.getText() != null) && Common.isNotEmpty(tv.getText().toString())) { 
						scanCode = tv.getText().toString();
						asyncStoreScanSignature(v, scanCode, scanLocation);
						//REST will be done in Callbacks
					} else {
						Toast.makeText(ScanSignatureActivity.this, getResources().getString(R.string.RFID_notFound), Toast.LENGTH_LONG).show();
						Common.vibrate(this);
						finished = false;
					}
				} else 
					finished = false;
			}

			return true;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == BarcodeActivity.BARCODE_SIGNATURE_CODE) {
			if (resultCode == RESULT_OK) {
				String code = data.getStringExtra("scanValue");
				if (Common.isNotEmpty(code)) {
					// With newRefBarcode any non-empty scan is accepted; otherwise it must equal
					// the reference exactly, and an empty reference never matches.
					if ((newRefBarcode) || (isValidBarcode(code, scanReferenceCode))) {
						LinearLayout lay = findViewById(R.id.obtainScanCodeLayout);
						lay.setVisibility(View.VISIBLE);
						((TextView)findViewById(R.id.obtainedScanCode)).setText(code);
					} else if (!newRefBarcode){
						Toast.makeText(ScanSignatureActivity.this, getResources().getString(R.string.scansNotMatching), Toast.LENGTH_LONG).show();
						Common.vibrate(this);
					}
				} else {
					Toast.makeText(ScanSignatureActivity.this, getResources().getString(R.string.RFID_notFound), Toast.LENGTH_LONG).show();
					Common.vibrate(this);
				}
			} else {
				Toast.makeText(ScanSignatureActivity.this, getResources().getString(R.string.scanStopped), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private boolean isValidBarcode(String scannedBarcode, String expectedBarcode) {
		return (Common.isNotEmpty(scannedBarcode)) && (Common.isNotEmpty(expectedBarcode)) && (expectedBarcode.equals(scannedBarcode));
	}


	/**
	 * 
	 * @param v   - shall be content, not the top-level element passed by getView()
	 * @param scanCode
	 * @param scanLocation 
	 */
	public void asyncStoreScanSignature(View v, final String scanCode, final String scanLocation) {
		AsyncProgressCallback cb = new AsyncProgressCallback() {
			@Override
			public int execute(Progress p) {
				// storeScanSignature returns false after a database failure, so the activity stays
				// open.
				if (storeScanSignature(p, scanCode, scanLocation)) 
					return Activity.RESULT_OK;
				return Activity.RESULT_CANCELED;
			}
			@Override
			public void onSuccess(int result) {
				if (result == Activity.RESULT_OK)
					finish();
			}
			@Override
			public void onFailure(Exception e) {
				Toast.makeText(ScanSignatureActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		};
		new AsyncProgress(this, cb, v).go();
	}

	
	/**
	 * Performs saving of the scan signature.
	 * Resets flag to not finished if method failed
	 * @param p progress to be updated
	 * @param scanCode
	 * @param scanLocation
	 * @return
	 */
	public Boolean storeScanSignature(Progress p, String scanCode, String scanLocation) {
		try {
			
			p.setProgress(1);
			
			ContentValues values = new ContentValues();
			//attachment associated with the current task
			values.put("attachmentType", Integer.valueOf(1));
			values.put("subType", "scanCodeSignature");
			values.put("task", entry.getId());
			values.put("content", scanCode);
			values.put("reference", scanLocation);
			// "format" records whether the code could differ from the reference.
			values.put("format", (newRefBarcode ? "true" : "false"));
			AttachmentDataManager.createAttachment(this, values, false);
			
			p.setProgress(5);
			List<TaskEntry> entries = TaskDataManager.getOtherTaskEntries(this, entry);
			float currentPercent = 10;
			p.setProgress((int)currentPercent);
			float mult;
			if (entries != null) {
				int size = entries.size();
				if (size > 0) {
					// The copies share 85 percent of the bar, from 10 towards 95; with 4 other
					// tasks each adds 21.25.
					mult = 85.0F / size;
					for (TaskEntry te : entries) {
						values.put("task", te.getId());
						// The same values are reused for each copy, so any "id" left from a
						// previous insert is dropped to get a new row.
						values.remove("id");
						AttachmentDataManager.createAttachment(this, values, false);
						currentPercent += mult;
						p.setProgress((int)currentPercent);
					}
				}
			}

			String leadTaskId = entry.getId();
			// When no other task list is returned the signed state goes to the current task
			// itself.
			if (entries != null) {
				String collectionId = TaskDataManager.getCollectionId(this, entry);
				p.setProgress(97);
				if (Common.isNotEmpty(collectionId)) {
					leadTaskId = TaskDataManager.getLeadTaskId(this, collectionId);
					p.setProgress(98);
					if (!entry.getId().equals(leadTaskId)) {
						//nothing is done when the current task is not the lead task
					}
				}
			}

			p.setProgress(100);

			//first save the signed state attachment
			values = new ContentValues();
			values.put("attachmentType", Integer.valueOf(4));
			values.put("subType", TaskState.signed.toString());
			values.put("task", leadTaskId);
			// The signed state is stored before the mobile state is set, as the comments below
			// state.
			AttachmentDataManager.createAttachment(this, values, false, 0L, true);

			//then set MobileState
			entry.setMobileState(TaskState.signed, true);

			p.setProgress(100);

			this.setResult(RESULT_OK);
		} catch (Exception e) {
			// Resetting the flag lets the user press OK again after the failure.
			synchronized (FINISHED_LOCK) {
				finished = false;
			}
			Common.alert(this, R.string.dbFailure, e);
			return false;
		}

		return true;
	}

	
	@Override
	public void onBackPressed() {
		this.setResult(RESULT_CANCELED);
		this.finish();
		// finish is called before the default handling so the cancel result is set first.
		super.onBackPressed();
	}

}

/*
 * Shows the end-of-day form: reads the form name from the flow preferences, loads its widget
 * definitions for the master configuration and builds them into one vertical layout bound to the
 * single "eodMobileUI" attachment. Widget edits come back through setValue, which re-runs the
 * rules, stores the widget values in the attachment's local extra and updates the OK item's icon
 * through setBuzzer. Editable sliders for scanned products open a barcode screen; its result, like
 * a rule screen's result, arrives in onActivityResult and revalidates the rules. Image widgets
 * start the camera through onCaptureImageRequest, and the pending photo target survives the screen
 * being recreated through the saved instance state.
 */
package omd.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import omd.android.db.FlowPreferenceManager;
import omd.android.db.material.ProductDataManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.RuleUpdater;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.widgets.ImageCaptureListener;
import omd.android.db.widgets.WidgetDataManager;
import omd.android.db.widgets.WidgetEntry;
import omd.android.db.widgets.WidgetFactory;
import omd.android.scan.BarcodeActivity;
import omd.android.ui.Debouncer;
import omd.android.ui.task.RuleActivity;
import omd.android.ui.widgets.Image;
import omd.android.ui.widgets.MobileUIHelper;
import omd.android.ui.widgets.Slider;
import omd.android.ui.widgets.ValueUpdater;
import omd.android.ui.widgets.Widget;
import omd.android.util.Common;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EODMobileUIActivity extends Activity implements ValueUpdater, RuleUpdater, ImageCaptureListener{

	/**
	 * Request code for the barcode and rule screens; 0xE001 fits in 16 bits, so it still matches
	 * after onActivityResult masks the code.
	 */
	public static final int EOD_MOBILEUI_CODE = 0xE001;
	static final String TAG = EODMobileUIActivity.class.getName();
	/**
	 * Icon for the OK item when validation returns FALSE; transparent is used for TRUE or null.
	 */
	public static final int unconfirmedIcon = R.drawable.led_red;
	public static final int transparent = R.drawable.transparent;
	/**
	 * Widget definitions, loaded once; when removeScan calls onCreate again they are reused
	 * instead of queried again.
	 */
	List<WidgetEntry> widgetEntries;
	TaskAttachmentEntry entry;

	/**
	 * Rule data set through the RuleUpdater setters; -1 means no rule is pending, so OK ends the
	 * screen instead of opening RuleActivity.
	 */
	int ruleId = -1;
	String rulePrompt;
	String ruleListQuery;
	String ruleName;
	MenuItem menuItem;
	/**
	 * Last result passed to setBuzzer, kept so the icon is only changed when the result differs.
	 */
	Boolean validated;

	/**
	 * Set while the OK press is handled, so a second press cannot start a second finish or rule
	 * screen.
	 */
	private boolean finished = false;

	String callerClass;
	private Uri currentPhotoUri;
	private Image currentImageInstance;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		System.gc();
		// A camera result may arrive after the system recreated this screen, so the photo target
		// is taken back from the saved state.
		currentPhotoUri = savedInstanceState.getParcelable("currentPhotoUri");
		// Finds the image widget by the name saved in onSaveInstanceState, so the camera result
		// can still be shown on the right widget.
		currentImageInstance = (Image) MobileUIHelper.findWidget((LinearLayout) findViewById(R.id.eodMobileUILinearLayout), savedInstanceState.getString("currentImage"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("currentPhotoUri", currentPhotoUri);
		// Only the widget name is saved, since the widget itself is rebuilt with the layout.
		if (currentImageInstance != null)
			outState.putString("currentImage", currentImageInstance.getName());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.eod_mobileui);
		LinearLayout layout = (LinearLayout)findViewById(R.id.eodMobileUILinearLayout);

		// With no form name set, the layout stays empty and no attachment is loaded.
		String name = FlowPreferenceManager.getStringValue(this, "eodMobileUI", "");
		if (Common.isEmpty(name)) {
			return;
		}
		try {
			List<TaskAttachmentEntry> entries = AttachmentDataManager.getMobileUIAttachment(this, "eodMobileUI");
			// Needs exactly one end-of-day attachment; with none or several, no widgets are built.
			if (entries == null || entries.size() != 1) {
				return;
			}
			entry = entries.get(0);

			//if widgetEntries is not null we have been here before
			//don't reload from db and set the ValueUpdater
			if (widgetEntries == null) {
				// The two query parameters are the form name and the master configuration id, and
				// the rows come back in sortValue order, which is the order the widgets are added.
				widgetEntries = WidgetDataManager.loadWidgetEntries(
					this,
					"select " + WidgetDataManager.getFieldNames("w") + " from Widget w, MobileUI m " +
					" where w.mobileUI = m.id and m.name = ? and m.configuration = ? order by sortValue",
					new String[] { name, Integer.toString(TaskDataManager.getMasterConfiguration(this)) });
			} else {
				List<Widget> widgets = WidgetDataManager.getWidgets(layout);
				for (Widget widget : widgets) {
					widget.setValueUpdater(this);
				}
			}

			for (int i = 0, size = widgetEntries.size(); i < size; i++) {
				WidgetEntry entry = widgetEntries.get(i);
				Widget element = WidgetFactory.createWidget(this, entry, this.entry, this, true);
				element.setEditable(entry.isEditable());
				
				if (entry.isEditable() && element instanceof Slider) {
					final Slider slider = (Slider)element;
					boolean requiresScan = false;
					// A scan is required when the flow enables scanRequired and the product itself
					// requires a scan; otherwise the package check below may still require one.
					requiresScan = FlowPreferenceManager.getBooleanValue(this, "scanRequired", false, this.entry.getProcessFlow()) && ProductDataManager.requiresScan(this, this.entry.getReference());
					if (!requiresScan) {
						boolean checkForPackage = FlowPreferenceManager.getBooleanValue(this, "scanCheckForPackage", true, this.entry.getProcessFlow());
						if (checkForPackage) {
							// Also requires a scan when the attachment has any Package element
							// with remainsWithCustomer="true".
							requiresScan = this.entry.getExtraNodes("//Package[@remainsWithCustomer = \"true\"]").getLength() > 0;
						}
					}
					if (requiresScan) {
						slider.setScanCodeImageEnabled(true);
						// The slider starts at the number of Scan elements already stored for this
						// widget, so earlier scans are counted again after a rebuild.
						NodeList nodes = this.entry.getLocalElements(this, "//Scan[@name = '" + element.getName() + "']");
						slider.setActualValue(nodes.getLength());
						slider.restoreValue();
						// Scan count from the widget definition; it is only passed on, and shown
						// in a toast, when it is above 1.
						final int scanCount = entry.getScanCount();
						slider.getScanCodeImage().setOnClickListener(new View.OnClickListener() {
	
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(EODMobileUIActivity.this, BarcodeActivity.class);
								Bundle extras = new Bundle();
								extras.putString("taskAttachmentId", EODMobileUIActivity.this.entry.getId());
								extras.putString("productCode", EODMobileUIActivity.this.entry.getReference());
								extras.putString("widget", slider.getName());
								extras.putInt("requestCode", EOD_MOBILEUI_CODE);
								if (scanCount > 1) {
									extras.putInt("scanCount", scanCount);
									Toast.makeText(EODMobileUIActivity.this, "Scans: " + scanCount, Toast.LENGTH_LONG).show();
								}
								intent.putExtras(extras);
								startActivityForResult(intent, EOD_MOBILEUI_CODE);
							}
						});
						slider.getScanCodeImage().setOnLongClickListener(new View.OnLongClickListener() {
	
							@Override
							public boolean onLongClick(View v) {
								// A long press lists the stored scans so one can be removed.
								showScanCodes(EODMobileUIActivity.this.entry, slider.getName());
								return true;
							}
						});
					}
				}	
				
				// Only widgets that are views are added, so the child index below matches i only
				// while each entry has added a view.
				if (element != null && element instanceof View) {
					layout.addView((View)element);
				}
				
				// A read-only sub-form loads its own widget definitions and turns every widget of
				// it read-only inside the reused sub view.
				if (entry.getWidgetType().equals("subUI") && !entry.isEditable()) {
					String subUIName = entry.getName();
					String sql = "select " + WidgetDataManager.getFieldNames("w") + " from Widget w, MobileUI m" +
					" where w.mobileUI = m.id and m.name = ? and m.configuration = ? order by w.sortValue";
					String[] params = new String[] { subUIName, Integer.toString(TaskDataManager.getMasterConfiguration(this)) };
					Log.w("subUI name", entry.getName());
					List<WidgetEntry> subUIEntry = WidgetDataManager.loadWidgetEntries(this, sql, params); 
					
					// Looks up the child at index i, which is the view just added for this entry,
					// and its view tagged "subView".
					LinearLayout reUsedSubView = (LinearLayout)layout.getChildAt(i).findViewWithTag("subView");
					LinearLayout subViewMainLayout = (LinearLayout)reUsedSubView.getChildAt(0);
					if (reUsedSubView.getChildCount() > 0) {
						
						for (WidgetEntry e: subUIEntry) {
							Widget w = WidgetDataManager.getWidget(subViewMainLayout, e.getName());
							w.setEditable(false);
						}
					}
				}
			}
			// On the first visit the current widget values are written to the local extra and
			// saved, so later edits start from a stored state.
			if (Common.isEmpty(this.entry.getLocalExtra())) {
				MobileUIHelper.extractExtraValues(this, layout, this.entry);
				AttachmentDataManager.setLocalExtra(this.entry, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuItem menuItem = menu.add(getResources().getString(R.string.okButton));
		menuItem.setIcon(R.drawable.check36);
		
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// The menu is empty before the add above, so item 0 is the OK item; it is kept for
		// setBuzzer.
		this.menuItem = menu.getItem(0);
	    try {
	    	LinearLayout layout = (LinearLayout)findViewById(R.id.eodMobileUILinearLayout);
			// Validation runs here because setBuzzer ignores calls made before the menu existed.
			setBuzzer(MobileUIHelper.validateRules(this, layout, entry));
			MobileUIHelper.checkVisibilityAll(this, layout, entry, widgetEntries, this.menuItem, false);
		} catch (Exception e) {
			Log.w(TAG, Common.getStackTrace(e));
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Goes on only when the shared debouncer's start returns true, which filters repeated
		// taps.
		if (Debouncer.getSingleDebouncer().start()) {
			if (!finished) {
				finished = true;
				String okName = this.getResources().getString(R.string.okButton);
				// The item is matched by its title against the OK string; any other item clears
				// the finished flag again.
				if (okName.equals(item.getTitle())) {
			    	if (this.ruleId != -1) {
			    		Intent intent = new Intent(this, RuleActivity.class);
			    		intent.putExtra("taskAttachmentId", entry.getId());
			    		intent.putExtra("ruleId", ruleId);
			    		intent.putExtra("rulePrompt", rulePrompt);
			    		intent.putExtra("ruleListQuery", ruleListQuery);
			    		intent.putExtra("ruleName", ruleName);
						startActivityForResult(intent, EOD_MOBILEUI_CODE);
						// Cleared so OK can be pressed again after returning from the rule screen.
						finished = false;
			    	} else {
			    		setResult(RESULT_OK, new Intent());
		        		finish();
			    	}
		    	} else {
		    		finished = false;
		    	}
			}
		}
		return true;
	}

	@Override
	public void setRuleId(int ruleId) {
		// Stored for the next OK press.
		this.ruleId = ruleId;
	}

	@Override
	public void setRulePrompt(String rulePrompt) {
		this.rulePrompt = rulePrompt;
	}

	@Override
	public void setRuleListQuery(String ruleListQuery) {
		this.ruleListQuery = ruleListQuery;
	}

	@Override
	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}


	/**
	 * Re-validates the rules and stores the current widget values as extra values.
	 * If checkDependantVisibility is set, the visibility of dependant widgets is updated
	 * and the local extra is saved.
	 */
	@Override
	public void setValue(LinearLayout parentLayout, String widgetName, String widgetId,
			String value, boolean fromGUI, boolean checkDependantVisibility) throws Exception {

		if (entry != null) {
			try {
		    	LinearLayout layout = (LinearLayout)findViewById(R.id.eodMobileUILinearLayout);
				// Runs the rules on the whole layout for every value change, whatever widget
				// changed.
				setBuzzer(MobileUIHelper.validateRules(this, layout, entry));				
				
				LinearLayout layoutMain = (LinearLayout)findViewById(R.id.eodMobileUILinearLayout);
				MobileUIHelper.extractExtraValues(this, layoutMain, entry);
				if (checkDependantVisibility) {
					MobileUIHelper.checkVisibility(this, layoutMain, entry, widgetEntries, true);
				
					Log.d(TAG, "setValue: localExtra=" + entry.getLocalExtra());
				
					AttachmentDataManager.setLocalExtra(entry, this);
				}
			} 
				catch (Exception e) {
					// Failures are shown to the user as a database alert instead of being thrown
					// to the widget.
					Common.alert(this, R.string.dbFailure, e);
				}
		}
	}

	@Override
	public Widget findWidget(String name) {
		throw new RuntimeException("Method not implemented!");
	}

	public void showScanCodes(final TaskAttachmentEntry entry, String widgetName) {
		final NodeList list = entry.getLocalElements(this, "//Scan[@name = '" + widgetName + "']");
		if (list == null || list.getLength() == 0) {
			return;
		}
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		int length = list.getLength();
		// Each entry is the code attribute followed by any of code2 to code5 that exist, joined by
		// "/"; a scan with code="A" and code3="C" shows as "A/C".
		String[] scanCodes = new String[length];
		for (int i = 0; i < length; i++) {
			Element scanElement = (Element)list.item(i);
			scanCodes[i] = scanElement.getAttribute("code");
			for (int j = 2; j <= 5; j++) {
				if (scanElement.hasAttribute("code" + j)) {
					scanCodes[i] += "/" + scanElement.getAttribute("code" + j);
				}
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
			this,
			android.R.layout.simple_list_item_1,
			android.R.id.text1,
			scanCodes
		);
		ListView view = new ListView(this);
		view.setAdapter(adapter);
		alertBuilder.setView(view);
		
		final Dialog dialog = alertBuilder.create();
		dialog.setTitle(R.string.clickToRemove);
		
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position indexes the same node list the labels came from, so the
				// matching Scan element is removed.
				if (position >= 0) {
					try {
						Element element = (Element)list.item(position);
						removeScan(entry, element);
						dialog.dismiss();
					} catch (Exception e) {
						Common.alert(EODMobileUIActivity.this, R.string.dbFailure, e);
					}
				}
			}
		});

		dialog.show();		
	}

	protected void removeScan(TaskAttachmentEntry entry, Element element) throws Exception {
		String code = element.getAttribute("code");
		// The amount for the scanned code is read from the attachment and passed to remove.
		int amount = entry.getPackageAmount(code);
		if (entry.remove(this, element, amount)) {
			// refresh the layout to show the actual count
			onCreate(null);
	    	LinearLayout layout = (LinearLayout)findViewById(R.id.eodMobileUILinearLayout);
			setBuzzer(MobileUIHelper.validateRules(this, layout, entry));
		} 		
	}	
	@Override
	public void setBuzzer(final Boolean validated) {
		if (menuItem != null && !Common.equalBoolean(validated, this.validated)) {
			this.validated = validated;
			// menuItem is set in onCreateOptionsMenu; a change that arrives before the menu exists
			// is skipped and picked up when the menu is created.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Only an explicit FALSE shows the red icon; TRUE and null clear it.
					if (Boolean.FALSE.equals(validated)) {
						menuItem.setIcon(unconfirmedIcon);
					} else {
						menuItem.setIcon(transparent);
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "in ActivityResult() of " + getClass().getName() + ": requestCode=" + requestCode
				+ " resultCode="+resultCode);
		// Keeps the low 16 bits, so a code such as 0x1E001 still matches 0xE001 (the bits above 16
		// are used by the framework for fragment requests).
		int lowerBits = requestCode & 0xFFFF;
		switch (lowerBits) {
		case EOD_MOBILEUI_CODE:
			// Returning from the barcode or rule screen reloads the attachment and refreshes the
			// OK icon.
			setAttachmentListConfirmIcon();
			break;
		case Image.IMAGE_CAPTURE_REQUEST_CODE:
			if (resultCode ==RESULT_OK) {
				// Uses the image widget and photo target stored before the camera was started or
				// restored from the saved state.
				this.currentImageInstance.setImage(this.currentPhotoUri);
			}
			break;
		}
	}

	public void setAttachmentListConfirmIcon() {
		LinearLayout layout = (LinearLayout)findViewById(R.id.eodMobileUILinearLayout);
		List<TaskAttachmentEntry> entries = AttachmentDataManager.getMobileUIAttachment(this, "eodMobileUI");
		// Keeps the previous attachment when the reload does not return exactly one.
		if (entries != null && entries.size() == 1) {
			entry = entries.get(0);
		}
		setBuzzer(MobileUIHelper.validateRules(this, layout, entry));
	}

	@Override
	public void onCaptureImageRequest(Intent intent, Uri currentPhotoUri_) {
		// Stored before the camera starts so the result handler and onSaveInstanceState can use
		// it.
		this.currentPhotoUri = currentPhotoUri_;
		startActivityForResult(intent, Image.IMAGE_CAPTURE_REQUEST_CODE);
	}

	@Override
	public void setCurrentImageInstance(Image currentImageInstance) {
		this.currentImageInstance = currentImageInstance;
	}

	@Override
	public Activity getActivity() {
		// Returns this screen; setBuzzer uses it to run the icon change on the UI thread.
		return this;
	}


}

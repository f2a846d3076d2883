/*
 * Builds a data-entry screen from widget definitions stored for the mobile UI named by the
 * "sodMobileUI" preference, and binds it to the single attachment of that name. onCreate loads the
 * widget entries, creates each widget, wires scan sliders to the barcode screen and appends the
 * widgets to one LinearLayout. Widgets report edits through setValue, which re-runs rule
 * validation, copies widget values into the entry's local extra and saves it. setBuzzer shows the
 * validation result as the icon of the OK menu item. The OK item either opens RuleActivity or
 * finishes with RESULT_OK, and results from child screens come back through onActivityResult.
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

public class SODMobileUIActivity extends Activity implements ValueUpdater, RuleUpdater, ImageCaptureListener{	
	/**
	 * Request code for both the barcode screen and RuleActivity; onActivityResult handles either
	 * result by reloading the attachment and re-validating.
	 */
	public static final int SOD_MOBILEUI_CODE = 0xe000;

	static final String TAG = SODMobileUIActivity.class.getName();
	
	// buzz
	public static final int unconfirmedIcon = R.drawable.led_red;
	/**
	 * Icon shown on the OK item when validation did not return FALSE.
	 */
	public static final int transparent = R.drawable.transparent;
	
	/**
	 * Attachment being edited; set in onCreate only when exactly one "sodMobileUI" attachment
	 * exists, and reloaded in setAttachmentListConfirmIcon.
	 */
	TaskAttachmentEntry entry;
	/**
	 * Widget definitions ordered by sortValue; kept across onCreate calls so a rebuild reuses them
	 * instead of querying again.
	 */
	List<WidgetEntry> widgetEntries;
	
	String callerClass;
	
	/**
	 * -1 means no rule is pending, so OK finishes the screen instead of opening RuleActivity.
	 */
	int ruleId = -1;
	String rulePrompt;
	String ruleListQuery;
	String ruleName;
	
	/**
	 * Last validation result shown on the OK item; setBuzzer compares against it so the icon
	 * changes only when the result changes.
	 */
	Boolean validated;
	/**
	 * The OK item, kept so setBuzzer can change its icon; null until onCreateOptionsMenu runs, and
	 * setBuzzer does nothing while it is null.
	 */
	MenuItem menuItem;
        
        /**
         * Set on the first accepted OK tap so the screen is not finished twice; reset when the tap
         * does not end the screen.
         */
        private boolean finished = false;
	
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		System.gc();
		// A camera result may arrive after the system recreated this screen, so the photo target
		// is taken back from the saved state.
		currentPhotoUri = bundle.getParcelable("currentPhotoUri");
		// The image widget's name saved in onSaveInstanceState is looked up again in the rebuilt
		// layout, so the camera result goes to the widget instance that exists now.
		currentImageInstance = (Image) MobileUIHelper.findWidget((LinearLayout) findViewById(R.id.sodMobileUILinearLayout), bundle.getString("currentImage"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("currentPhotoUri", currentPhotoUri);
		// Only the image widget's name is stored, because the widget itself cannot go into a
		// Bundle.
		if (currentImageInstance != null)
			outState.putString("currentImage", currentImageInstance.getName());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sod_mobileui);
        LinearLayout layout = (LinearLayout) findViewById(R.id.sodMobileUILinearLayout);
        // An empty preference value leaves the layout empty and entry null, and setValue then does
        // nothing.
        String mobileUIName = FlowPreferenceManager.getStringValue(this, "sodMobileUI", "");
        if (!Common.isEmpty(mobileUIName)) {
        	try {
				List<TaskAttachmentEntry> entries = AttachmentDataManager.getMobileUIAttachment(this, "sodMobileUI");
				// Zero or several matching attachments both leave entry unset and no widgets are
				// built.
				if (entries != null && entries.size() == 1) {
					entry = entries.get(0);
				
					// The query selects the widgets of the named mobile UI for the master
					// configuration, for example the name from the preference and configuration 3
					// as the two bound arguments.
					if (widgetEntries == null) 
						widgetEntries = WidgetDataManager.loadWidgetEntries(this, 
							"select " + WidgetDataManager.getFieldNames("w") + 
							" from Widget w, MobileUI m where w.mobileUI = m.id and m.name = ? and m.configuration = ? order by sortValue", 
							new String[] {mobileUIName, Integer.toString(TaskDataManager.getMasterConfiguration(this))});
	
					else {
						// Reached when onCreate runs again from removeScan; the widgets already in
						// the layout get this activity as their value updater before new ones are
						// created.
						for (Widget widget: WidgetDataManager.getWidgets(layout))
							widget.setValueUpdater(this);
					}
					
					for (int i = 0; i < widgetEntries.size(); i++) {
						WidgetEntry widgetEntry = widgetEntries.get(i);
						// The final flag and the two this arguments make the widget report changes
						// to this activity and send image capture requests here.
						final Widget widget = WidgetFactory.createWidget(this, widgetEntry, entry, this, true);
						widget.setEditable(widgetEntry.isEditable());
						
						// Only editable sliders can become scan sliders, which count scans instead
						// of taking a typed value.
						if (widgetEntry.isEditable() && widget instanceof Slider) {
							boolean isScanSlider = false;
							// decides whether this slider gets the scan image
							
							if (FlowPreferenceManager.getBooleanValue(this, "scanRequired", false, entry.getProcessFlow()) 
									&& ProductDataManager.requiresScan(this, entry.getReference()))
								isScanSlider = true;
							// With the default true, a slider also becomes a scan slider when the
							// entry has any Package node with remainsWithCustomer="true", even if
							// no scan is required for the product.
							if (!isScanSlider && FlowPreferenceManager.getBooleanValue(this, "scanCheckForPackage", true, entry.getProcessFlow()))
								isScanSlider = entry.getExtraNodes("//Package[@remainsWithCustomer = \"true\"]").getLength() > 0;
							
							if (isScanSlider) {
								final Slider slider = (Slider) widget;
								slider.setScanCodeImageEnabled(true);
								// The slider value is the number of Scan elements stored for this
								// widget name, so two stored scans show as 2.
								slider.setActualValue(entry.getLocalElements(this, "//Scan[@name = '" + widget.getName() + "']").getLength());
								slider.restoreValue();
							
								final int scanCount = widgetEntry.getScanCount();
								slider.getScanCodeImage().setOnClickListener(new View.OnClickListener() {
									public void onClick(View view) {
										Intent intent = new Intent(SODMobileUIActivity.this, BarcodeActivity.class);
										Bundle b = new Bundle();
										b.putString("taskAttachmentId", entry.getId());
										b.putString("productCode", entry.getReference());
										b.putString("widget", slider.getName());
										// SOD_MOBILEUI_CODE (0xe000) is used as the request code,
										// so a result from the barcode screen goes through the
										// SOD_MOBILEUI_CODE branch in onActivityResult.
										b.putInt("requestCode", SOD_MOBILEUI_CODE);
										// A scan count of 1 or less is not passed on and shows no
										// toast, leaving BarcodeActivity with its own default.
										if (scanCount > 1) {
											b.putInt("scanCount", scanCount);
											Toast.makeText(getActivity(), "Scans: " + (scanCount), Toast.LENGTH_LONG).show();
										}
										intent.putExtras(b);
										startActivityForResult(intent, SOD_MOBILEUI_CODE);
									}
								});
								
								// A long press lists the stored scan codes so one can be removed;
								// returning true stops a normal click from firing as well.
								slider.getScanCodeImage().setOnLongClickListener(new View.OnLongClickListener() {
									public boolean onLongClick(View view) {
										showScanCodes(entry, slider.getName());
										return true;
									}
								});
							}
						}	
						
						if (widget != null && widget instanceof View)
							layout.addView((View) widget);
							
						// A read-only subUI widget loads the widgets of the mobile UI named after
						// it and makes each of them read-only inside its sub view.
						if ( widgetEntry.getWidgetType().equals("subUI") && !widgetEntry.isEditable() ){
							String widgetQuery = "select " + WidgetDataManager.getFieldNames("w") + 
									" from Widget w, MobileUI m where w.mobileUI = m.id and m.name = ? and m.configuration = ? order by w.sortValue";	
								String widgetArgs[] = new String[]{
									widgetEntry.getName(), 
									Integer.toString(TaskDataManager.getMasterConfiguration(this))};
							Log.w("subUI name", widgetEntry.getName());
							List<WidgetEntry> subWidgets = WidgetDataManager.loadWidgetEntries(this, widgetQuery, widgetArgs);
							// Assumes every earlier entry added exactly one child view, so index i
							// is the view just added for this entry.
							View view = layout.getChildAt(i); //Fetch latest added View
							LinearLayout subView = (LinearLayout)view.findViewWithTag("subView");;
							LinearLayout subViewFrameLayout = (LinearLayout)subView.getChildAt(0);
							// Each sub widget is looked up by name in the first child of the
							// tagged "subView" layout.
							if (subView.getChildCount()>0){
								for (WidgetEntry wEntry : subWidgets){
									WidgetDataManager.getWidget(subViewFrameLayout, wEntry.getName()).setEditable(false);
								}
							}
							
						}
						
					}		
					// On the first visit the widgets' initial values are written into the entry's
					// local extra and saved, so later visits start from stored values.
					if (Common.isEmpty(entry.getLocalExtra())){
						MobileUIHelper.extractExtraValues(this, layout, entry);
						AttachmentDataManager.setLocalExtra(entry, this);
					}
				}
			} 
        	catch (Exception e) { 
				// Any failure while building is only printed, leaving the screen with the widgets
				// added so far.
				e.printStackTrace();
			} 
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The OK item is matched later by its title in onOptionsItemSelected, not by an item id.
		MenuItem item = menu.add(getResources().getString(R.string.okButton));
		item.setIcon(R.drawable.check36);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// The menu starts empty here, so the first item is the OK item just added.
		menuItem = menu.getItem(0);
		
		try {
			LinearLayout layout = (LinearLayout) findViewById(R.id.sodMobileUILinearLayout);
			// Validation runs once the menu item exists, because setBuzzer ignores results while
			// menuItem is null.
			setBuzzer(MobileUIHelper.validateRules(this, layout, entry));
			MobileUIHelper.checkVisibilityAll(this, layout, entry, widgetEntries, menuItem, false);
		} catch (Exception e) {
			Log.w(TAG, Common.getStackTrace(e));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
                // The debouncer drops taps arriving too soon after an earlier accepted one.
                if (Debouncer.getSingleDebouncer().start()) {
                        if (!finished) {
                                finished = true;
                                if (getResources().getString(R.string.okButton).equals(item.getTitle())) {
                                        // A rule set through setRuleId is shown in RuleActivity
                                        // first; finished is cleared so OK can be used again after
                                        // returning.
                                        if (ruleId != -1) {
                                                Intent intent = new Intent(this, RuleActivity.class);
                                                intent.putExtra("taskAttachmentId", entry.getId());
                                                intent.putExtra("ruleId", ruleId);
                                                intent.putExtra("rulePrompt", rulePrompt);
                                                intent.putExtra("ruleListQuery", ruleListQuery);
                                                intent.putExtra("ruleName", ruleName);
                                                startActivityForResult(intent, SODMobileUIActivity.SOD_MOBILEUI_CODE);
                                                finished = false;
                                        }

                                        else {
                                                // done with data entry. finish this activity and return to the caller.
                                                setResult(RESULT_OK, new Intent());
                                                finish();
                                        }
                                }
                                else 
                                        finished = false;
                        }
                }
		return true;
	}

	/**
	 * The four setters store the rule that RuleActivity shows when OK is tapped.
	 */
	public void setRuleId(int rid) {
		ruleId = rid;
	}
	public void setRulePrompt(String rp) {
		rulePrompt = rp;
	}
	public void setRuleListQuery(String rlq) {
		ruleListQuery = rlq;
	}
	public void setRuleName (String rname) {
		ruleName = rname;
	}
	
	/**
	 * Called by widgets when a value changes; only the activity-wide layout and entry are used,
	 * and the value is read back from the widgets.
	 */
	public void setValue(LinearLayout elementLayout, String widgetName, String widgetId, String value, boolean checkVisibility, boolean extractExtraValues) throws Exception {
		if (entry != null) {
			try {
				// Validation runs before extraction, so the OK icon reflects the widget state at
				// the time of the change.
				setBuzzer(MobileUIHelper.validateRules(this, (LinearLayout) findViewById(R.id.sodMobileUILinearLayout), entry));

				LinearLayout layout = (LinearLayout) findViewById(R.id.sodMobileUILinearLayout);
				MobileUIHelper.extractExtraValues(this, layout, entry);
				// The local extra is only saved when visibility is rechecked; otherwise the
				// extracted values stay in memory on the entry.
				if (checkVisibility) {
					MobileUIHelper.checkVisibility(this, layout, entry, widgetEntries, true);
					Log.d(TAG, "setValue: localExtra=" + entry.getLocalExtra());
					AttachmentDataManager.setLocalExtra(entry, this);
				}
			} catch (Exception ie) {
				Common.alert(this, R.string.dbFailure, ie);
			}
		}
	}
	
	public Widget findWidget(String name) {
		throw new RuntimeException("Method not implemented!");
	}

	/**
	 * Lists every stored Scan for the slider name and removes the one the user taps.
	 */
	public void showScanCodes(final TaskAttachmentEntry entry, final String slider) {
		final NodeList list = entry.getLocalElements(this, "//Scan[@name = '" + slider + "']");
		
		// With no scans stored no dialog is shown.
		if (list == null || list.getLength() == 0)
			return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		int len = list.getLength();
		final String[] items = new String[len];
		for (int i = 0; i < len; i++) {
			Element element = (Element) list.item(i);
			items[i] = element.getAttribute("code");
			// Extra codes code2 to code5 are appended when present, so code "A" with code3 "C"
			// shows as "A/C".
			for (int j = 2; j < 6; j++) {
				if (element.hasAttribute("code" + j))
					items[i] += "/" + element.getAttribute("code" + j);
			}
		}
		
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, items);  
		ListView listView = new ListView(this);
		listView.setAdapter(modeAdapter);
		builder.setView(listView);

		
		final Dialog dialog = builder.create();
		dialog.setTitle(R.string.clickToRemove); 
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// A negative position has no matching Scan node and is ignored.
				if (position < 0)
					return;
				
				try {
					Element element = (Element) list.item(position);
					removeScan(entry, element);
					dialog.dismiss();
				} catch (Exception ie) {
					Common.alert(SODMobileUIActivity.this, R.string.dbFailure, ie);
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Removes one scan from the entry, counting it as the package amount recorded for its code.
	 */
	protected void removeScan(TaskAttachmentEntry entry, Element element) throws Exception {
		String code = element.getAttribute("code");
		int packageCode = entry.getPackageAmount(code);
		if (entry.remove(this, element, packageCode)) {
			// Calling onCreate(null) rebuilds the screen so scan sliders show the new counts; the
			// loaded widget entries are reused.
			onCreate(null);
                        setBuzzer(MobileUIHelper.validateRules(this, (LinearLayout) findViewById(R.id.sodMobileUILinearLayout), entry));
                }
	}
	
	/**
	 * Shows a red LED on the OK item when validation returned FALSE and a transparent icon for
	 * TRUE or null.
	 */
	public void setBuzzer(final Boolean result) {
		if (menuItem != null && !Common.equalBoolean(result, validated)) {
			validated = result;
			// The icon is changed on the UI thread, so setBuzzer can be called from any thread.
			getActivity().runOnUiThread(new Runnable() { 
				public void run() {
					if (Boolean.FALSE.equals(result))
						menuItem.setIcon(unconfirmedIcon);
					else
						menuItem.setIcon(transparent);
				}
			});
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(TAG, "in ActivityResult() of " + getClass().getName() + ": requestCode=" + requestCode + " resultCode=" + resultCode);
		// Masking keeps the low 16 bits, so a request code carrying higher bits still matches
		// 0xe000.
		switch (requestCode & 0xffff) {
		case SOD_MOBILEUI_CODE: 
			setAttachmentListConfirmIcon();
			break;
	    // IMAGE_CAPTURE_REQUEST_CODE is the camera request code used in onCaptureImageRequest. The captured URI is
	    // handed to the image widget that asked for it.
	    case Image.IMAGE_CAPTURE_REQUEST_CODE:
	    	// A cancelled capture leaves the image widget unchanged.
	    	if (resultCode == Activity.RESULT_OK)
	    		currentImageInstance.setImage(currentPhotoUri);
			break;
		}
	}

	/**
	 * Reloads the attachment from the database, since the barcode or rule screen may have changed
	 * it, then re-validates the layout.
	 */
	public void setAttachmentListConfirmIcon() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.sodMobileUILinearLayout);
		List<TaskAttachmentEntry> entries = AttachmentDataManager.getMobileUIAttachment(this, "sodMobileUI");
		if (entries != null && entries.size() == 1) 
			entry = entries.get(0);
		setBuzzer(MobileUIHelper.validateRules(this, layout, entry));
	}
	
	private Uri currentPhotoUri;
	private Image currentImageInstance;
	
	@Override
	public void onCaptureImageRequest(Intent cameraIntent, Uri imgUri) {
		// The URI is stored before launching the camera so onActivityResult, or a restored
		// instance, knows where the photo was written.
		this.currentPhotoUri = imgUri;
		startActivityForResult(cameraIntent, Image.IMAGE_CAPTURE_REQUEST_CODE);
	}

	@Override
	public void setCurrentImageInstance(Image image) {
		currentImageInstance = image;
	}

	@Override
	public Activity getActivity() {
		return this;
	}
}

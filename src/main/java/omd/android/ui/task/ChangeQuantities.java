/*
 * Shows one task attachment, loaded by the "taskAttachmentId" extra, as a header, an XSL-rendered
 * HTML block and a list of widgets built from the Widget and MobileUI tables, and lets the user
 * edit values, scan codes, capture images and confirm forms. Widgets report changes through
 * setValue, which revalidates the rules, copies widget values into the attachment's local extra
 * and persists it. The validation result drives the icon of the OK menu item through setBuzzer.
 * Child screens for counter scans, slider scans, materials, rules and the camera report back
 * through onActivityResult, which dispatches on the low 16 bits of the request code. In carousel
 * mode the Back and Next menu items close the screen with a result that names the pressed button.
 */
package omd.android.ui.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Transformer;

import omd.android.MainActivity;
import omd.android.MaterialUsageActivity;
import omd.android.R;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.material.ProductDataManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.RuleUpdater;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.db.tasks.TaskState;
import omd.android.db.widgets.ImageCaptureListener;
import omd.android.db.widgets.WidgetDataManager;
import omd.android.db.widgets.WidgetEntry;
import omd.android.db.widgets.WidgetFactory;
import omd.android.scan.BarcodeActivity;
import omd.android.ui.Debouncer;
import omd.android.ui.ViewBinder;
import omd.android.ui.widgets.Counter;
import omd.android.ui.widgets.Image;
import omd.android.ui.widgets.MobileUIHelper;
import omd.android.ui.widgets.Slider;
import omd.android.ui.widgets.ValueUpdater;
import omd.android.ui.widgets.Widget;
import omd.android.util.Common;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements the widget, rule and image-capture callback interfaces, so widgets can push values,
 * rule data and camera requests back to this screen.
 */
public class ChangeQuantities extends Activity implements ValueUpdater, RuleUpdater, ImageCaptureListener {
	
	static final String TAG = ChangeQuantities.class.getName();
	
	/**
	 * Written into the "buttonPressed" extra of the result that onOptionsItemSelected returns in
	 * carousel mode.
	 */
	public static final String CAROUSEL_BUTTON_BACK = "back";
	public static final String CAROUSEL_BUTTON_NEXT = "next";
	
	/**
	 * 0xe000 is 57344, one below the slider scan code BARCODE_REQUEST_CODE 57345, so the two request codes must stay
	 * distinct if either is changed.
	 */
	public static final int RULE_REQUEST_CODE = 0xe000;
	
	/**
	 * setBuzzer picks one of these three: green for a true validation, red for false, transparent
	 * for null.
	 */
	public static final int confirmedIcon = R.drawable.led_green;
	public static final int unconfirmedIcon = R.drawable.led_red;
	public static final int transparent = R.drawable.transparent;
	
	/**
	 * Fully qualified name of the launching class; confirmForm and onBackPressed compare it as a
	 * plain string.
	 */
	private String callerClass;
	private TaskAttachmentEntry entry;
	private List<WidgetEntry> widgetEntries;
	/**
	 * Last validation state, which has three values; it starts null, so the first true or false
	 * passed to setBuzzer changes the icon.
	 */
	private Boolean validated;
	/**
	 * Stays null until onCreateOptionsMenu runs, so an earlier setBuzzer call only records the
	 * state and leaves the icon unset.
	 */
	private MenuItem menuItem;
	private WebView extraWebView;
	private Uri currentPhotoUri;
	private Image currentImageInstance;
	/**
	 * -1 means no rule is pending, and then the OK item does nothing when tapped.
	 */
	private int ruleId = -1;
	private String rulePrompt;
	private String ruleListQuery;
	private String ruleName;
	/**
	 * Taken from the "carousel" extra; -1 means not in a carousel, 0 shows only Next, and any
	 * larger value shows both Back and Next.
	 */
	private int carouselItem = -1;
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) { 
		
		System.gc();
		// A camera result may arrive after the system recreated this screen, so the photo target
		// is taken back from the saved state.
		currentPhotoUri = savedInstanceState.getParcelable("currentPhotoUri");
		// onCreate has already run createView and filled cqWidgetList, so the pending image widget
		// can be found again by its saved name.
		currentImageInstance = (Image) findWidget(savedInstanceState.getString("currentImage"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("currentPhotoUri", currentPhotoUri);
		// The name is saved only while an image capture is pending.
		if (currentImageInstance != null)
			outState.putString("currentImage", currentImageInstance.getName());
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		createView();
	}
 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		String okButtonText = getResources()
				.getString(R.string.okButton);
		MenuItem item = menu.add(okButtonText);
		item.setIcon(R.drawable.transparent);
	    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	    
	    boolean saveableForm = false;
	    
	    // The OK item added above is item 0 of a fresh menu, and setBuzzer later changes its icon.
	    menuItem = menu.getItem(0);
		
		try {
			// A saveable form is a form attachment whose confirmed flag is not 1.
			saveableForm = AttachmentDataManager.isForm(entry.getId(), this) && entry.getConfirmed() != 1;

			if (TaskDataManager.isEditable(this) || saveableForm) {
				LinearLayout topLayout = (LinearLayout) ChangeQuantities.this
						.findViewById(R.id.cqWidgetList);
				// Rules are validated only when the screen is editable; otherwise the OK icon
				// stays transparent.
				setBuzzer(MobileUIHelper.validateRules(this, topLayout, entry));
				MobileUIHelper.checkVisibilityAll(this, topLayout, entry,
						widgetEntries, menuItem, false);
			}
		} catch (Exception e) {
			// entry is null when createView did not find exactly one attachment; the exception is
			// only logged and the menu is still built.
			Log.w(TAG, Common.getStackTrace(e));
		}
		
		if (carouselItem != -1) {
			if (carouselItem > 0) {
				String backButtonText = getResources()
						.getString(R.string.backButton);
				MenuItem item2 = menu.add(backButtonText);
				item2.setIcon(R.drawable.arrow_left_yellow);
			    item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			String nextButtonText = getResources()
					.getString(R.string.nextButton);
			MenuItem item2 = menu.add(nextButtonText);
			item2.setIcon(R.drawable.arrow_right_green);
		    item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Taps that come too fast are ignored while the debouncer refuses to start.
		if (Debouncer.getSingleDebouncer().start()) {
			String okButtonText = getResources().getString(R.string.okButton), 
					backButtonText = getResources().getString(R.string.backButton),
					nextButtonText = getResources().getString(R.string.nextButton);
					
			// The items have no ids, so the selected item is identified by comparing its title
			// with the string resources.
			if (okButtonText.equals(item.getTitle())) {
				// OK acts only after setRuleId has set a rule; RuleActivity returns with
				// RULE_REQUEST_CODE.
				if (ruleId != -1) {
					Intent showRule = new Intent(this, RuleActivity.class);
					showRule.putExtra("taskAttachmentId",
							getIntent().getStringExtra("taskAttachmentId"));
					showRule.putExtra("ruleId", ruleId);
					showRule.putExtra("rulePrompt", rulePrompt);
					showRule.putExtra("ruleListQuery", ruleListQuery);
					showRule.putExtra("ruleName", ruleName);
					startActivityForResult(
							showRule,
							RULE_REQUEST_CODE);
				}
			}
			else {
				// Any title other than OK closes the screen with RESULT_OK; a title that is
				// neither Back nor Next gives an intent with no "buttonPressed" extra.
				Intent intent = new Intent();
				if (backButtonText.equals(item.getTitle())) {
					intent.putExtra("buttonPressed", CAROUSEL_BUTTON_BACK);
				}
				else if (nextButtonText.equals(item.getTitle())) {
					intent.putExtra("buttonPressed", CAROUSEL_BUTTON_NEXT);
				}
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
		return true;
	}
	
	@Override
	public void setValue(LinearLayout elementLayout, String widgetName, String widgetId, String value, boolean checkVisibility, boolean extractExtraValues) {
		
		if (entry != null) {
			TaskEntry task = TaskDataManager.getTaskEntry(getActivity(), entry.getTask());
			
			if (task != null) {
				TaskState ts = task.getMobileState();
				// No edits are applied while the task's mobile state is onTheWay.
				if (TaskState.onTheWay.equals(ts)) return;
			}
			 
			try {
				
				LinearLayout topLayout = (LinearLayout) ChangeQuantities.this
						.findViewById(R.id.cqWidgetList);
				
				// Every value change revalidates all rules, so the OK icon follows the current
				// input.
				setBuzzer(MobileUIHelper.validateRules(ChangeQuantities.this, topLayout,
						entry));
				
				if (extractExtraValues) {
				
					// Copies the current widget values into the attachment's local extra.
					MobileUIHelper.extractExtraValues(ChangeQuantities.this, topLayout,
							entry);
				}
				
				// When checkVisibility is set, every widget in the same mobile UI as the widget widgetId
				// names is reloaded so visibility can be re-evaluated, and the local extra is
				// then persisted.
				if (checkVisibility) {

					// The subquery finds the mobile UI of the changed widget, and all widgets of
					// that UI are loaded.
					String sql = "select "
							+ WidgetDataManager.getFieldNames("w")
							+ " from Widget w where w.mobileUI like (select mobileUI from Widget where id = ?)";
					
					// This local list hides the field of the same name, so the field widgetEntries
					// is left unchanged.
					List<WidgetEntry> widgetEntries = WidgetDataManager
							.loadWidgetEntries(ChangeQuantities.this, sql, new String[]{widgetId});
					
					MobileUIHelper.checkVisibility(this, elementLayout, entry, widgetEntries, true);
					
					Log.d(TAG, "setValue: localExtra=" + entry.getLocalExtra());
					AttachmentDataManager.setLocalExtra(entry, this);
				}
			} catch (Exception e) {
				// A failure shows a database alert and leaves the widgets as they are.
				Common.alert(ChangeQuantities.this, R.string.dbFailure, e);
			}
		}
	}
	
	@Override
	public Widget findWidget(String name) {
		return MobileUIHelper.findWidget((LinearLayout) this.findViewById(R.id.cqWidgetList), name);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d(TAG, "in ActivityResult() of " 
				+ this.getClass().getName() 
				+ ": requestCode=" 
				+ requestCode 
				+ " resultCode=" 
				+ resultCode);
		
		// Only the low 16 bits are compared, because some request codes arrive with higher bits
		// set. Every code used here (1001, BARCODE_REQUEST_CODE 57345, MATERIAL_WIDGET_REQUEST_CODE
		// 57353, RULE_REQUEST_CODE 0xe000 = 57344, IMAGE_CAPTURE_REQUEST_CODE 61456) fits in 16
		// bits, so masking never changes them.
		int actualRequestCode = requestCode & 0xffff;  // lower 16 bits give the actual request code


		// scan for a counter
		if (actualRequestCode == 1001) {
			// A counter scan result is applied only when it succeeded and carries data.
			if (resultCode == RESULT_OK && data != null) {
				// Get the scanned codes and counter name from the result
				String[] scannedCodes = data.getStringArrayExtra("scannedCodes");
				String counterName = data.getStringExtra("counterName");
				
				if (scannedCodes != null && counterName != null) {
					try {
						// Update the attachment's local extra with new scan values
						entry.replaceScannedCodesInLocalExtra(this, counterName, scannedCodes);
						
						// Calculate the total count from all scans for this counter
						int totalCount = entry.getCurrentCountFromLocalExtra(this, counterName);
						
						// Update the counter widget with the new total
						LinearLayout topLayout = (LinearLayout) findViewById(R.id.cqWidgetList);
						if (topLayout != null) {
							// Search through all child views to find the Counter
							for (int i = 0; i < topLayout.getChildCount(); i++) {
								View child = topLayout.getChildAt(i);
								if (child instanceof Counter) {
									Counter counter = (Counter) child;
									if (counterName.equals(counter.getName())) {
										// Update the counter value with the total count
										counter.setValue(String.valueOf(totalCount));
										Log.d(TAG, "Counter updated with total count: " + totalCount);
										break;
									}
								}
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "Error updating counter with scanned codes", e);
						Common.alert(this, R.string.dbFailure, e);
					}
				}
			}
		}
		// scan for a slider
		else if (actualRequestCode == BarcodeActivity.BARCODE_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// The whole screen is rebuilt, so the slider's value is counted again from the
				// stored Scan elements.
				createView();
			}
		}
		// scan for a product
		else if (actualRequestCode == MaterialUsageActivity.MATERIAL_WIDGET_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				String code = data.getStringExtra("materialCode");
				String elementName = data.getStringExtra("materialTag");
				
				LinearLayout topLayout = (LinearLayout) ChangeQuantities.this
						.findViewById(R.id.cqWidgetList);
				// The material widget's layout is found by a tag equal to the returned
				// materialTag.
				LinearLayout materialLayout = (LinearLayout) topLayout.findViewWithTag(elementName);
				TextView tv = (TextView) materialLayout.findViewById(R.id.materialCodeText);
				tv.setText(code);
			}
		}
		else if (actualRequestCode == RULE_REQUEST_CODE) {
			// Runs whatever the result code is: the attachment is reloaded and the rules are
			// validated again.
			setAttachmentListConfirmIcon();
		}
		// image capture
		else if (actualRequestCode == Image.IMAGE_CAPTURE_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// The photo goes to the Image widget that asked for it, whether it was stored by
				// setCurrentImageInstance or restored from the saved state.
				currentImageInstance.setImage(currentPhotoUri);
			}
		}
		
	}
	
	public void createView() {

		// Setting the content view replaces every earlier widget view, so each call starts with an
		// empty cqWidgetList.
		this.setContentView(R.layout.change_quantities);
		
		String taskAttachmentId = getIntent().getStringExtra(
				"taskAttachmentId");
		callerClass = getIntent().getStringExtra(
				"callerClass");
		carouselItem = getIntent().getIntExtra("carousel", -1);
		
		List<TaskAttachmentEntry> attachmentEntries = AttachmentDataManager.loadEntries(this, "select "
				+ AttachmentDataManager.getFieldNames("ta")
				+ " from TaskAttachment ta where ta.id = ?", new String[]{taskAttachmentId});
		
		final Button confirmButton = (Button) findViewById(R.id.attachmentConfirmButton);
		
		// With any other row count, entry is not set and no widgets are built, but the confirm
		// listener is still attached.
		if (attachmentEntries != null && attachmentEntries.size() == 1) {	
			
			entry = attachmentEntries.get(0);
			
			if (!AttachmentDataManager.isForm(taskAttachmentId, this)) {
				confirmButton.setVisibility(View.GONE);
			}
			
			String title = WidgetDataManager.getMobileUIDescription(this, entry.getProcessFlow());
			
			// The mobile UI description of the process flow becomes the title; an empty one falls
			// back to the default title.
			setTitle(Common.isEmpty(title) ? getResources().getString(R.string.changeQuantities) : title);
			
			try {
				TextView itemDescription = (TextView) findViewById(R.id.cqProductDescription);
				TextView reference = (TextView) findViewById(R.id.cqReference);
				TextView size = (TextView) findViewById(R.id.cqSize);
				
				displayExtra();
				
				ViewBinder.setTextOrMakeInvisible(itemDescription, entry.getContent());
				String itemCode = entry.getReference();
				// The unit is appended to the reference when it is present, e.g. reference "A100"
				// and unit "pcs" give "A100 pcs".
				ViewBinder.setTextOrMakeInvisible(reference, Common.isNotEmpty(entry.getUnitOfMeasure()) ? itemCode + " " + entry.getUnitOfMeasure() : itemCode);
				ViewBinder.setTextOrMakeInvisible(size, entry.getSize());
				
				// Widget definitions are loaded once per activity instance; later rebuilds reuse
				// the list and only rebind the value updater.
				if (widgetEntries == null) {
					
					String sql = "select "
							+ WidgetDataManager.getFieldNames("w")
							+ " from Widget w, MobileUI m where w.mobileUI = m.id and m.name = ? and m.configuration = ?"
							+ " order by w.sortValue";
					
					String defaultAttachmentProcessFlow = FlowPreferenceManager.getStringValue(this, "defaultAttachmentProcessFlow", "");
					
					Log.d(TAG, "defaultAttachmentProcessFlow = " + defaultAttachmentProcessFlow + " entry.processFlow " + entry.getProcessFlow());
					
					widgetEntries = WidgetDataManager
							.loadWidgetEntries(
									this,
									sql,
									new String[] {
									        (!Common.isEmpty(entry.getProcessFlow()) ? entry.getProcessFlow() : defaultAttachmentProcessFlow),
											Integer.toString(TaskDataManager
													.getBaseConfiguration(this)) });
				}
				else {
					List<Widget> widgets = WidgetDataManager.getWidgets((LinearLayout) findViewById(R.id.cqWidgetList));
					for (Widget w : widgets) {
						w.setValueUpdater(this);
					}
				}
				
				final LinearLayout rootLayout = (LinearLayout) findViewById(R.id.cqWidgetList);
				View v;
				
				// Non-form attachments are editable when the task allows editing; a saveable form
				// is editable even when the task does not allow it.
				boolean saveableForm = AttachmentDataManager.isForm(entry.getId(), this) && entry.getConfirmed() != 1,
						editable = TaskDataManager.isEditable(this) || saveableForm;
				
				// An already confirmed form, or any non-form, gets a disabled button labelled as
				// confirmed.
				if (!saveableForm) {
					confirmButton.setEnabled(false);
					confirmButton.setText(getResources().getString(R.string.confirmed));
				}
				
				for (int i = 0; i < widgetEntries.size(); i++) {

					final WidgetEntry w = widgetEntries.get(i);
	
					final Widget widget = WidgetFactory.createWidget(this, w, entry, this, false);
					
					boolean isEditable = false;
					
					if (AttachmentDataManager.isForm(entry.getId(), getBaseContext())) {
						// For forms, the widget's own editable flag is ignored and only
						// saveableForm decides.
						isEditable = saveableForm;
					}
					else {
						isEditable = (w.isEditable() && editable);
						
						// With the project configuration, quantities can only be edited
						// as long as the material has not been delivered.
						if (isEditable && FlowPreferenceManager.isProjectConfiguration(this) && 
								AttachmentDataManager.hasItemsDelivered(this, entry)) {
							
							isEditable = false;
						}
					}
					
					if (isEditable && widget instanceof Slider) {
						boolean requiresScanning = false;
						
						// scanRequired is a per-flow setting that is off by default; when it is
						// on, the product's own setting decides.
						if (FlowPreferenceManager.getBooleanValue(this,	
								"scanRequired", false, entry.getProcessFlow())) {
							requiresScanning = ProductDataManager.requiresScan(this, entry
									.getReference());
						}
						
						// The package check is on by default: any Package element marked
						// remainsWithCustomer forces scanning.
						if (!requiresScanning
								&& FlowPreferenceManager.getBooleanValue(this,
										"scanCheckForPackage", true, entry.getProcessFlow())) {

							NodeList nl = entry.getExtraNodes("//Package[@remainsWithCustomer = \"true\"]");
							requiresScanning = nl.getLength() > 0;
						}
						
						if (requiresScanning) {

							((Slider) widget).setActualValue(entry.getLocalElements(ChangeQuantities.this, "//Scan[@name = '" + widget.getName() + "']").getLength());
							((Slider) widget).setListeners(null, null, true);
							((Slider) widget).setScanCodeImageEnabled(true);

							final Slider slider = (Slider) widget;
							// The scan count is copied into a final local so the click listener
							// can use it.
							final int scanCount = w.getScanCount();
							
							((Slider) widget).getScanCodeImage()
									.setOnClickListener(
											new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													Intent intent = new Intent(ChangeQuantities.this,													
															BarcodeActivity.class);
													Bundle bundle = new Bundle();
													bundle.putString(
															"taskAttachmentId",
															entry.getId());
													bundle.putString(
															"productCode",
															entry.getReference());
													bundle.putString(
															"widget",
															slider.getName());
													bundle.putInt(
															"requestCode",
															BarcodeActivity.BARCODE_REQUEST_CODE);

													// A scan count above 1 is passed to the scanner and
													// announced in a toast.
													if (scanCount > 1) {
														bundle.putInt(
																"scanCount",
																scanCount);
														Toast.makeText(ChangeQuantities.this, "Scans: " + scanCount, Toast.LENGTH_LONG).show();
													}
														
													intent.putExtras(bundle);

													startActivityForResult(
															intent,
															BarcodeActivity.BARCODE_REQUEST_CODE);
												}
											});

							((Slider) widget).getScanCodeImage().setOnLongClickListener(
									new View.OnLongClickListener() {

										@Override
										public boolean onLongClick(View v) {
											// A long press lists the stored scans so that one can
											// be removed.
											showScanCodes(entry, slider.getName());
											return true;
										}
										
									});
									
							// A slider that needs scanning is locked against manual input, so its
							// value changes only through scans.
							isEditable = false;
						}		
					}
					
					widget.setEditable(isEditable);
					
					if (widget != null && widget instanceof View) {
						v = (View) widget;
						
						// The widget keeps a reference to the root layout and is appended in
						// sortValue order.
						widget.setLinearLayout(rootLayout);
						rootLayout.addView(v);
					}
					
					// A subUI widget that is not editable also locks every widget of the nested
					// mobile UI named by the widget.
					if (w.getWidgetType().equals("subUI")) {
						if (!isEditable) {
							String sql = "select "
									+ WidgetDataManager.getFieldNames("w")
									+ " from Widget w, MobileUI m where w.mobileUI = m.id and m.name = ? and m.configuration = ?"
									+ " order by w.sortValue";
						
							String[] arguments = new String[] { w.getName(),Integer.toString(TaskDataManager.getBaseConfiguration(getBaseContext())) };
							Log.w("subUI name",w.getName());
							List<WidgetEntry> widgetEntries = WidgetDataManager.loadWidgetEntries(getBaseContext(),	sql, arguments);
							// This relies on child i of the root layout being the view of widget
							// entry i, which holds while each entry adds exactly one view in
							// order.
							View v2 = rootLayout.getChildAt(i);
							LinearLayout parentUI =(LinearLayout) v2.findViewWithTag("subView");
							// sub ui main layout
							LinearLayout childParentUI = (LinearLayout)parentUI.getChildAt(0);
							// if it has any children
							if(parentUI.getChildCount() > 0){
								for (WidgetEntry widgetEntry : widgetEntries) {
									Widget widgetsub = WidgetDataManager.getWidget(childParentUI, widgetEntry.getName());
									// setting to be noneditable.
									widgetsub.setEditable(false);
								}
							}
							
						}
					}
				}
				
				// On the first editable display with an empty local extra, the extra is seeded
				// from the widgets' initial values and stored.
				if (editable && Common.isEmpty(entry.getLocalExtra())) {
					MobileUIHelper.extractExtraValues(this, rootLayout,	entry);
					AttachmentDataManager.setLocalExtra(entry, this);
				}
				
			} catch (Throwable e) {
				// Any error, including a Throwable, is only logged, and the widgets built so far
				// stay on screen.
				Log.w(TAG, Common.getStackTrace(e));
			}
		}
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    			confirmForm();
            }
        });
	}
	
	protected void onResume() {
			
		super.onResume();
	
		// display the extra content after a short delay
		final Handler handler = new Handler(Looper.getMainLooper());
		// The extra HTML is rendered again 300 ms after each resume, once entry has been loaded.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (entry != null)
					displayExtra();
			}
		}, 300L);
	}
	
	private void displayExtra() {
		
		if (extraWebView == null)
			extraWebView = (WebView) findViewById(R.id.cqExtra);
		
		String language = Common.getLanguage();
		
		// The current language is written into the extra document before the transformation, so
		// the template can depend on it.
		entry.setExtraValue("language", language);
		Transformer transformer = AttachmentDataManager.getXSL(this, "itemsPlannedExtraTemplate", null);
		String content = Common.getTransformationResult(entry.getExtraFromDoc(), transformer);
		ViewBinder.setHTMLContent(extraWebView, content);
		
	}
	
	public void setAttachmentListConfirmIcon() {

		String sql = "select "
				+ AttachmentDataManager.getFieldNames("ta")
				+ " from TaskAttachment ta where ta.id = ?";

		// The attachment row is reloaded by id and replaces entry, so validation sees the stored
		// data rather than the copy held in memory.
		List<TaskAttachmentEntry> attachmentEntries = AttachmentDataManager.loadEntries(this, sql, new String[] { entry.getId() });
		
		if (attachmentEntries != null && attachmentEntries.size() == 1) {	
			
			entry = attachmentEntries.get(0);
			LinearLayout topLayout = (LinearLayout) ChangeQuantities.this
					.findViewById(R.id.cqWidgetList);
			setBuzzer(MobileUIHelper.validateRules(this, topLayout, entry));
		}
	}
	
	public void showScanCodes(TaskAttachmentEntry taskAttachmentEntry, String widgetName) {
		
		NodeList codes = taskAttachmentEntry.getLocalElements(this,
				"//Scan[@name = '" + widgetName + "']");
		
		if (codes != null && codes.getLength() != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			int nrOfElements = codes.getLength();
			String[] strings = new String[nrOfElements];
			
			for (int i = 0; i < nrOfElements; i++) {
				Element element = (org.w3c.dom.Element) codes.item(i);
				// Several codes scanned at once are joined with "/", e.g. code "A" and code3 "C"
				// give "A/C".
				strings[i] = element.getAttribute("code");
				
				// several codes could have been scanned at once
				for (int j = 2; j <= 5; j++) {
					if (element.hasAttribute("code" + j)) {
						strings[i] = strings[i] + "/" + element.getAttribute("code" + j);
					}
				}
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, android.R.id.text1,
					strings);
			final ListView listView = new ListView(this);
			listView.setAdapter(adapter);
			
			builder.setView(listView);
			
			final Dialog dialog = builder.create();

			dialog.setTitle(R.string.clickToRemove);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (position >= 0) {
						try {
							Element element = (org.w3c.dom.Element) codes.item(position);
							// The dialog closes only when the removal succeeds; on an exception an
							// alert is shown and the list stays open.
							removeScan(taskAttachmentEntry, element);
							dialog.dismiss();
						} catch (Exception e) {
							Common.alert(ChangeQuantities.this, R.string.dbFailure, e);
						}
					}
				}
			});

			
			dialog.show();
		}
	}
	
	protected void removeScan(TaskAttachmentEntry taskAttachmentEntry, Element element) throws Exception {
		
		// The stored package amount for the scanned code is passed with the element, and the
		// screen is rebuilt only when the removal reports success.
		if (taskAttachmentEntry.remove(this, element, taskAttachmentEntry.getPackageAmount(element.getAttribute("code")))) {
			// onCreate reruns createView, so the slider counts are refreshed from the remaining
			// Scan elements.
			onCreate(null);
			LinearLayout topLayout = (LinearLayout) ChangeQuantities.this
					.findViewById(R.id.cqWidgetList);
			setBuzzer(MobileUIHelper.validateRules(this, topLayout, taskAttachmentEntry));
		}
	}

	public void confirmForm() {
		
		// When a signature is required, confirmation moves to SignatureActivity, which receives
		// the form flag and callerClass, and this screen finishes.
		if (AttachmentDataManager.formRequiresSignature(entry.getId(), getBaseContext())) {
			Intent intent = new Intent(this, SignatureActivity.class);
			intent.putExtra("taskAttachmentId", entry.getId());
			intent.putExtra("formName", entry.getContent());
			intent.putExtra("form", true);
			intent.putExtra("callerClass", callerClass);
			
			finish();
			startActivity(intent);
		} 
		else {
			((Button) findViewById(R.id.attachmentConfirmButton)).setVisibility(View.GONE);

			// The screen finishes only when the delivered items were created; otherwise it stays
			// open with the confirm button hidden.
			boolean itemDeliverResult = AttachmentDataManager.createItemsDeliveredForForm(this, entry);
			
			// Forms opened from FormViewBinder return to the main screen after confirmation.
			if (!Common.isEmpty(callerClass) 
					&& callerClass.equals("omd.android.ui.task.FormViewBinder")) {
				startActivity(new Intent(this, MainActivity.class));
			}
			if (itemDeliverResult)
				finish();
		}

	}
	
	@Override
	public void onBackPressed() {
		
		// In carousel mode the back key does nothing, and the menu's Back and Next items close the
		// screen instead.
		if (carouselItem == -1) {
			if (!Common.isEmpty(callerClass)) {
				
				if (callerClass.equals("omd.android.ui.task.FormViewBinder")) {
					startActivity(new Intent(this, MainActivity.class));
				}
				else if (callerClass.equals("omd.android.ui.task.TaskAttachmentViewBinder")) {
					// The caller TaskAttachmentViewBinder gets RESULT_OK together with the
					// original intent.
					setResult(Activity.RESULT_OK, getIntent());
				}
			}
			System.gc();
			
			finish();
		}
	}
	
	private ArrayList<LinearLayout> findAllNestedSubUIs(
			ArrayList<LinearLayout> list, LinearLayout ll) {
		
		int k = ll.getChildCount();
		for (int j = 0; j < k; j++) {
			View child = ll.getChildAt(j);

			if (child instanceof LinearLayout) {
				LinearLayout lchild = (LinearLayout) child;
				if (lchild.getTag() != null) {
					if (lchild.getTag().toString().equals("subView")
							|| lchild.getTag().toString()
									.startsWith("elementLayout")) {
						list.add(lchild);
					}
				}
				findAllNestedSubUIs(list, lchild);
			}
		}
		return list;
	}

	@Override
	public void setRuleId(int ruleId) {
		
		// The rule id, prompt, list query and name are stored here and passed to RuleActivity when
		// OK is tapped.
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
	
	@Override
	public void setBuzzer(final Boolean validated) {
		
		// The icon is touched only when the state changes, e.g. true followed by true does
		// nothing, and the update is posted to the UI thread.
		if (!Common.equalBoolean(validated, this.validated)) {
			
			this.validated = validated;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (menuItem != null) {
						if (Boolean.TRUE.equals(validated)) {
							menuItem.setIcon(confirmedIcon);
						}
						else if (Boolean.FALSE.equals(validated)) {
							menuItem.setIcon(unconfirmedIcon);
						}
						else {
							menuItem.setIcon(transparent);
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onCaptureImageRequest(Intent intent, Uri newPhotoUri) {
		
		// The target URI is stored before the camera starts, so onActivityResult can hand it to
		// the image widget.
		currentPhotoUri = newPhotoUri;
		// IMAGE_CAPTURE_REQUEST_CODE is the request code that onActivityResult treats as an image capture.
		startActivityForResult(intent, Image.IMAGE_CAPTURE_REQUEST_CODE);
	}
	
	@Override
	public void setCurrentImageInstance(Image image) {
		
		this.currentImageInstance = image;
	}
	
	@Override
	public Activity getActivity() {
		
		return this;
	}
	
}

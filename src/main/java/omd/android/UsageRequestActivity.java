/*
 * Lets a user pick products for the current task, set a quantity and a reason, and collect them as
 * pending material usage or material request entries. These are written to the TaskAttachment
 * store only when the OK menu action runs. onCreate wires the views: a category list drives the
 * product list through fillProductLOV, the search box rebuilds that list across all categories,
 * and picking a product resets the slider and the stock display. The usage and request buttons
 * append entries to addedMaterialEntries and redraw them with bindMaterial, and a long press
 * removes one. When opened with a taskAttachmentId extra, the screen instead edits that one stored
 * entry, and slider and reason changes reach the database directly through setValue.
 */
package omd.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.xml.transform.Transformer;

import omd.android.db.FlowPreferenceManager;
import omd.android.db.material.ProductDataManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.widgets.NameDescriptionAdapter;
import omd.android.db.widgets.WidgetDataManager;
import omd.android.db.widgets.WidgetEntry;
import omd.android.db.widgets.WidgetFactory;
import omd.android.ui.Debouncer;
import omd.android.ui.task.ResourceMaterialListActivity;
import omd.android.ui.task.TaskAttachmentViewBinder;
import omd.android.ui.widgets.ListOfValues;
import omd.android.ui.widgets.Slider;
import omd.android.ui.widgets.ValueUpdater;
import omd.android.ui.widgets.Widget;
import omd.android.util.Common;

/**
 * Acts as ValueUpdater for the slider and the reason list, so their edits arrive in setValue.
 */
public class UsageRequestActivity extends Activity implements
		ValueUpdater {
	static final String TAG = UsageRequestActivity.class.getName();

	/**
	 * Id of the task the new entries belong to; it stays null if the lookup in onCreate throws.
	 */
	String taskId;
	boolean actualQuantityDiffers = false;
	int defaultValue = 10;
	int actualValue = 0;
	/**
	 * Stock of the selected product, reloaded on product selection only when
	 * checkStockAndAvailability is on. Otherwise it keeps 0, so the request button never warns.
	 */
	int inStockValue = 0;
	final Spinner materialSpinner = null;
	final SeekBar cqBar = null;
	/**
	 * Chooses the branch taken in getCategoryArgs, fillProductLOV and useSlider. With
	 * 'usageRequest' the slider is shown, no extra product condition applies and products already
	 * used on the task are not filtered out.
	 */
	String screenType = "usageRequest";
	String taskType = null;

	/**
	 * Entries created on this screen but not yet stored. addProduct persists them and
	 * onBackPressed asks before they are discarded. Each carries a random externalId that the
	 * long-press delete uses to find it.
	 */
	Vector<TaskAttachmentEntry> addedMaterialEntries = new Vector<TaskAttachmentEntry> ();

	/**
	 * Set while addProduct runs and kept true after a successful save, so a second OK tap cannot
	 * store the entries twice.
	 */
	private boolean finished = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.usageRequest));
		ListOfValues productCategoryLOV;
		ListOfValues productLOV;
		ListOfValues reasonLOV;
		Slider slider;
		TextView materialUsageProductText;
		TextView materialUsageProductCodeAndUnit;
		EditText searchText;
		Button usageButton;
		Button requestButton;
		List<TaskAttachmentEntry> materialEntries;
		final LinearLayout resourceMainLayout;
		final TextView requestMaterialResourceText;
		final Button requestMaterialResourceRequest;
		final Button requestMaterialResourceRemove;

		// A failed task lookup is only logged; taskId then stays null and new entries get a null
		// task.
		try {
			taskId = TaskDataManager.getCurrentTaskId(this);
		} catch (final Exception e) {
			Log.w(TAG, Common.getStackTrace(e));
		}

		// The layout must be set before any findViewById below and before prepareSlider, because
		// createSliderListener looks up views itself.
		setContentView(R.layout.usage_request);

		final String taskAttachmentId = getIntent().getStringExtra("taskAttachmentId");

		productCategoryLOV = (ListOfValues) findViewById(R.id.usageRequestCategoryLOV);
		productLOV = (ListOfValues) findViewById(R.id.usageRequestLOV);
		reasonLOV = (ListOfValues) findViewById(R.id.reasonLOV);
		slider = (Slider) findViewById(R.id.materialUsageSlider);
		materialUsageProductText = (TextView) findViewById(R.id.materialUsageProductText);
		materialUsageProductCodeAndUnit = (TextView) findViewById(R.id.materialUsageProductCodeAndUnit);
		searchText = (EditText) findViewById(R.id.searchText);
		usageButton = (Button) findViewById(R.id.usageButton);
		requestButton = (Button) findViewById(R.id.requestButton);

		resourceMainLayout = (LinearLayout) findViewById(R.id.requestMaterialResourceMain);
		requestMaterialResourceText = (TextView) findViewById(R.id.requestMaterialResourceText);
		requestMaterialResourceRequest = (Button) findViewById(R.id.requestMaterialResourceRequest);
		requestMaterialResourceRemove = (Button) findViewById(R.id.requestMaterialResourceRemove);

		// Both buttons start disabled; the quantity watcher from createSliderListener enables them
		// once the quantity is non-zero.
		usageButton.setEnabled(false);
		requestButton.setEnabled(false);

		prepareSlider(slider, screenType);
		// Applies min step and precision for whatever value the product list holds before any
		// selection; createproductLOVListener repeats this after each pick.
		resetSlider(slider, screenType, productLOV.getValue());

		TaskAttachmentEntry taskAttachmentEntry = null;
		if (Common.isNotEmpty(taskAttachmentId)) {
			// We have already touched this one, so display appropriate for edit
			Log.d(TAG, "Re-entering material screen");
			// Edit mode requires exactly one stored row with this id. With any other count the add
			// layout stays visible, but the category list is never filled.
			materialEntries = AttachmentDataManager.loadEntries(this, "select * from TaskAttachment where id = ?", new String[] {taskAttachmentId});
			if (materialEntries != null && materialEntries.size() == 1) {
				taskAttachmentEntry = materialEntries.get(0);
				// Default and actual both take the stored quantity so the slider opens on it. The
				// product selection controls are hidden because the entry's product is shown as
				// fixed text instead.
				slider.setDefaultValue(taskAttachmentEntry.getQuantity());
				slider.setActualValue(taskAttachmentEntry.getQuantity());
				Log.d(TAG, "Restore value " + taskAttachmentEntry.getQuantity());
				slider.setListeners(null, null, true);
				productCategoryLOV.setVisibility(View.GONE);
				productLOV.setVisibility(View.GONE);
				searchText.setVisibility(View.GONE);
				materialUsageProductText.setText(taskAttachmentEntry.getContent());
				materialUsageProductCodeAndUnit.setText(taskAttachmentEntry.getReference() + " " + taskAttachmentEntry.getUnitOfMeasure());
			}
		} else {
			materialUsageProductText.setVisibility(View.GONE);
			materialUsageProductCodeAndUnit.setVisibility(View.GONE);

			// Prepare category LOV
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// The category query and its arguments both depend on screenType; with 'usageRequest',
			// getCategoryArgs returns the base configuration twice.
			final List<String> taskIds = TaskDataManager.getAllTaskIds(this);
			final String query = ProductDataManager.getCategoryQuery(sp, screenType, taskIds);
			final String[] params = getCategoryArgs(sp, screenType, taskType, TaskDataManager.getAllTaskIds(this));
			productCategoryLOV.setAdapter(new NameDescriptionAdapter(this, query, params), null);
			// Every category pick rebuilds the product list limited to that category.
			productCategoryLOV.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
					fillProductLOV(productCategoryLOV, productLOV, false);
				}
				@Override
				public void onNothingSelected(final AdapterView<?> arg0) {
					// Do nothing
				}
			});
		}

		// Reason list comes from the AdditionalService widget
		final List<WidgetEntry> widgetEntryList = WidgetDataManager.loadWidgetEntries(this, "select * from Widget w where w.name = ? and w.mobileUI = (select id from MobileUI mu where mu.name = ? and mu.configuration = ?)", 
				new String[] {"AdditionalService", "-OMD-", Integer.toString(TaskDataManager.getBaseConfiguration(this))});
		// Only the first matching widget is used. Without one, the reason list is left
		// unconfigured and never reports to setValue.
		WidgetEntry widgetEntry = null;
		if (widgetEntryList != null && widgetEntryList.size() != 0) {
			widgetEntry = widgetEntryList.get(0);
		}

		if (widgetEntry != null) {
			reasonLOV.setName("reason");
			// In edit mode the stored entry's extra is passed along as the current reason.
			WidgetFactory.setListProperties(this, widgetEntry, reasonLOV, taskAttachmentEntry == null ? null : taskAttachmentEntry.getExtra());
			reasonLOV.setValueUpdater(this);
		}

		// Add allow request of resource for material (in preferences => allowResourceMaterialRequest )
		if (FlowPreferenceManager.getBooleanValue(this, "allowResourceMaterialRequest", false) && !"materialRequest".equals(screenType)) {
			// The resource picker opens only once a product is chosen; otherwise the device
			// vibrates. The chosen resource comes back through onActivityResult.
			requestMaterialResourceRequest.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					if (Common.isNotEmpty(productLOV.getValue())) { 
						final Intent intent = new Intent(UsageRequestActivity.this, ResourceMaterialListActivity.class);
						intent.putExtra("productId", productLOV.getValue());
						intent.putExtra("productDescription", productLOV.getDescription());
						startActivityForResult(intent, RESOURCE_MATERIAL_REQUEST_CODE);
					} else {
						Common.vibrate(UsageRequestActivity.this);
					}
				}
			});		
			// Clearing the resource text also disables remove until a new resource is picked.
			requestMaterialResourceRemove.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					requestMaterialResourceText.setText("");
					requestMaterialResourceRemove.setEnabled(false);
				}
			});	
			requestMaterialResourceRemove.setEnabled(false);
		} else {
			// With the preference off, or on the material request screen, the whole resource
			// section is hidden.
			resourceMainLayout.setVisibility(View.GONE);
		}

		// A task that is not editable locks quantity and reason; the product lists and the buttons
		// are not locked here.
		if (!TaskDataManager.isEditable(this)) {
			slider.setEditable(false);
			reasonLOV.setEditable(false);
		}

		// Any search text disables the category list and searches all categories, and clearing the
		// text returns to the selected category. Each change rebuilds the product adapter.
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				if (s.length() > 0) {
					productCategoryLOV.setEditable(false);
					fillProductLOV(productCategoryLOV, productLOV, true);
				} else {
					productCategoryLOV.setEditable(true);
					fillProductLOV(productCategoryLOV, productLOV, false);
				}
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

			@Override
			public void afterTextChanged(final Editable s) {}
		});

		// Button listeners read their preferences now, at creation. bindMaterial finds the pending
		// list empty at this point and leaves the layout untouched.
		setButtonListener();
		bindMaterial();
	}

	/**
	 * Builds the category query arguments for each screen type. For a type not listed, the array
	 * is the base configuration followed by every task id: configuration 4 and tasks [a, b] give
	 * {"4", "a", "b"}.
	 */
	protected String[] getCategoryArgs(final SharedPreferences sp, final String screenType2, final String taskType2, final List<String> allTaskIds) {
		Integer baseConfiguration = TaskDataManager.getBaseConfiguration(this);

		if ("salesByService".equals(screenType2)) {
			return new String[] {Integer.toString(baseConfiguration), Integer.toString(baseConfiguration)};
		} else if ("additionalRepair".equals(screenType2)) {
			return new String[] {Integer.toString(baseConfiguration), taskType2, Integer.toString(baseConfiguration)};
		} else if ("materialRequest".equals(screenType2)) {
			return new String[] {Integer.toString(baseConfiguration), Integer.toString(baseConfiguration)};
		} else if ("usageRequest".equals(screenType2)) {
			return new String[] {Integer.toString(baseConfiguration), Integer.toString(baseConfiguration)};
		} else {
			String[] allTaskIdsArray = new String[allTaskIds.size() + 1];
			allTaskIdsArray[0] = Integer.toString(baseConfiguration);
		
			for (int i = 0; i < allTaskIds.size(); i++) {
				allTaskIdsArray[i + 1] = allTaskIds.get(i);
			}
			return allTaskIdsArray;	
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// In edit mode there is no OK action, since changes were already written by setValue.
		if (Common.isNotEmpty(getIntent().getStringExtra("taskAttachmentId"))) {
			return true; // Nothing that we want to do
		}
		final MenuItem menuItem = menu.add(getResources().getString(R.string.okButton));
		menuItem.setIcon(R.drawable.check36);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The debouncer drops rapid repeated taps. finished is set before addProduct runs so a
		// save cannot start twice, and it is cleared again if the save fails or an item with
		// another title is chosen.
		if (Debouncer.getSingleDebouncer().start()) {
			if (!this.finished) {
				this.finished = true;
				if (getResources().getString(R.string.okButton).equals(item.getTitle().toString())) {
					this.finished = addProduct();
				} else {
					this.finished = false;
				}
			}
	  	}

		return true;
	}

	@Override
	public void onBackPressed() {
			// Leaving with unsaved entries asks for confirmation; answering no keeps the screen
			// open with the entries intact.
			if (addedMaterialEntries.size() > 0) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.warning).setTitle(R.string.warning).setMessage(R.string.exitWithoutSaving)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						finish();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
					}
				});
				final AlertDialog alertDialog = builder.create();
				alertDialog.show();
			} else {
				finish();
			}
	}

	/**
	 * Writes each pending entry as a TaskAttachment row, then closes the screen and returns true.
	 * Optional columns are put only when non-empty. On any exception an alert is shown and false
	 * is returned; rows created before the failure stay stored, and the entries remain in the
	 * list.
	 */
	public boolean addProduct() {
		try {
			ContentValues values;
			for (TaskAttachmentEntry taskAttachmentEntry : addedMaterialEntries) {
				values = new ContentValues();
				values.put("attachmentType", taskAttachmentEntry.getAttachmentType());
				values.put("subType", taskAttachmentEntry.getSubType());
				if (Common.isNotEmpty(taskAttachmentEntry.getScreenType())) {
					values.put("screenType", taskAttachmentEntry.getScreenType());
				}
				values.put("task", taskAttachmentEntry.getTask());
				values.put("content", taskAttachmentEntry.getContent());
				values.put("reference", taskAttachmentEntry.getReference());
				if (Common.isNotEmpty(taskAttachmentEntry.getUnitOfMeasure())) {
					values.put("unitOfMeasure", taskAttachmentEntry.getUnitOfMeasure());
				}
				if (Common.isNotEmpty(taskAttachmentEntry.getExtra())) {
					values.put("extra", taskAttachmentEntry.getExtra());
				}
				// Float.toString never returns empty text, so quantity is put for every entry,
				// including a quantity of 0.
				if (Common.isNotEmpty(Float.toString(taskAttachmentEntry.getQuantity()))) {
					values.put("quantity", taskAttachmentEntry.getQuantity());
				}
				// The entry's committed value is changed and prePersistOrUpdate runs before
				// localExtra is read, so the stored text reflects those two calls.
				if (Common.isNotEmpty(taskAttachmentEntry.getLocalExtra())) {
					taskAttachmentEntry.setLocalExtraValue(this, "committed", null);
					taskAttachmentEntry.prePersistOrUpdate();
					values.put("localExtra", taskAttachmentEntry.getLocalExtra());
				}
				if (Common.isNotEmpty(taskAttachmentEntry.getProcessFlow())) {
					values.put("processFlow", taskAttachmentEntry.getProcessFlow());
				}
				if (Common.isNotEmpty(taskAttachmentEntry.getFormat())) {
					values.put("format", taskAttachmentEntry.getFormat());
				}

				// Entries from addRequest (screen type 'materialRequest') pass true as the first
				// flag and false as the last. Usage entries pass the reverse.
				AttachmentDataManager.createAttachment(getApplicationContext(), values, "materialRequest".equals(taskAttachmentEntry.getScreenType()),
						0, !"materialRequest".equals(taskAttachmentEntry.getScreenType()));
			}

			final String message = getResources().getString(R.string.allMaterials);
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

			finish();
			return true;
		} catch (final Exception e) {
			Common.alert(this, R.string.dbFailure, e);
			return false;
		}
	}

	/**
	 * Builds the product query for the selected category, or for all categories when searchAll is
	 * set, and installs it as the product list adapter. The language code goes directly into the
	 * join, so a translated description is used in place of Product.description when one exists.
	 */
	public void fillProductLOV(final ListOfValues productCategoryLOV, final ListOfValues productLOV, final boolean searchAll) {
		String query = "SELECT p.id, p.code, ifnull(tra.text, p.description) as description, imageUrl FROM Product p " +
				"left outer join ProductTranslation tra on tra.product = p.id and tra.locale = '" + Common.getLanguage() + "' " +
				"WHERE ";

		// Placeholders here are the task and, in edit mode, the entry id to exclude. This filter
		// is added only for screen types other than 'materialRequest' and 'usageRequest'.
		final String alreadyUsedQuery = "select 1 from TaskAttachment ta where ta.task = ? and ta.subType = 'material' and ta.reference = p.code";
		final String editAlreadyUsedQuery = "select 1 from TaskAttachment ta where ta.task = ? and ta.subType = 'material' and ta.reference = p.code and ta.id <> ?";

		// The spinner is hidden while its adapter is replaced and shown again once the new one is
		// set.
		productLOV.getSpinner().setVisibility(View.GONE);

		String condition = "";
		final String taskAttachmentId = getIntent().getStringExtra("taskAttachmentId");

		// Extra product condition per screen type. A type not listed limits products to spare
		// parts of products already planned or used on any task, with one placeholder per task id:
		// three ids give '?, ?, ?'.
		if ("salesByService".equals(screenType)) {
			condition = " and p.salesByService = 'true'";
		} else if ("additionalRepair".equals(screenType)) {
			condition = " and exists (select 1 from ProductTaskType ptt where ptt.product = p.id and ptt.taskType = ?)";
		} else if ("materialRequest".equals(screenType)) {
			condition = "";
		} else if ("usageRequest".equals(screenType)) {
			condition = "";
		} else {
			condition = "";
			String where = "";
			final List<String> taskIds = TaskDataManager.getAllTaskIds(this);
			for (int i = 0; i < taskIds.size(); i++) {
				if (i == 0) {
					where += "?";
				} else {
					where += ", ?";
				}
			}
			condition = " and exists (select 1 from SparePart sp where sp.part = p.id and sp.product in (select p2.id from Product p2, TaskAttachment ta where ta.subType in ('itemsPlanned', 'material') and ta.task in (" + where + ") and ta.reference = p2.code))";
		}

		// By default the scan code settings take a five-character slice starting at position 0 of
		// the search text.
		boolean filterSelectedMaterial = FlowPreferenceManager.getBooleanValue(this, "filterSelectedMaterial", true);
		int scanProductCodeStart = FlowPreferenceManager.getIntValue(this, "scanProductCodeStart", 0);
		int scanProductCodeLen = FlowPreferenceManager.getIntValue(this, "scanProductCodeLength", 5);

		// Extra condition in case of search
		final String searchText = ((EditText) findViewById(R.id.searchText)).getText().toString();
		String searchCondition = "";
		if (Common.isNotEmpty(searchText)) {
			// Quotes are doubled so the text stays inside the SQL literals
			final String escapedSearchText = searchText.replace("'", "''");
			// Search text that is long enough also matches the scan code slice. With the defaults,
			// 'ABC123456' compares 'ABC12' with p.scanCode. Shorter text skips the slice, so
			// substring never reads past the end.
			if (searchText.length() >= scanProductCodeStart + scanProductCodeLen) {
				searchCondition = " and (" +
						"ifnull(tra.text, p.description) like '%" + escapedSearchText + "%' or " +
						"p.code like '%" + escapedSearchText + "%' or " +
						"p.scanCode = '" + searchText.substring(scanProductCodeStart, scanProductCodeStart + scanProductCodeLen).replace("'", "''") + "' or " +
						"p.scanCode = '" + escapedSearchText + "' " +
						")";
			} else {
				searchCondition = " and (ifnull(tra.text, p.description) like '%" + escapedSearchText + "%' or p.code like '%" + escapedSearchText + "%' or p.scanCode = '" + escapedSearchText + "' )";
			}
		}

		String tmpQuery;
		// With searchAll the category test becomes '1' = ?, which getProductLOVArgs satisfies with
		// the argument "1", so every category matches.
		if (searchAll) {
			tmpQuery = query + "'1' = ? " ;
		} else {
			tmpQuery = query + "category = ? " ;
		}

		if (filterSelectedMaterial
				&& !"materialRequest".equals(screenType)
				&& !"usageRequest".equals(screenType)) {
			tmpQuery += (Common.isEmpty(taskAttachmentId) ? ("and not exists (" + alreadyUsedQuery + ") ") : ("and not exists (" + editAlreadyUsedQuery + ") "));
		}

		// The parts are joined in this order: base filter, already-used filter, screen condition,
		// search condition, then sorting by description and code.
		tmpQuery += condition + searchCondition + " order by description, code";
		final String[] productArguments = getProductLOVArgs(productCategoryLOV, taskAttachmentId, filterSelectedMaterial, searchAll);
		productLOV.setAdapter(new NameDescriptionAdapter(this, tmpQuery, productArguments), null);
		productLOV.getSpinner().setVisibility(View.VISIBLE);

		// The selection listener is attached again to the spinner after each new adapter.
		createproductLOVListener(productLOV);
	}

	private void createSliderListener() {
		final TextView quantityView = (TextView) findViewById(R.id.sliderQuantity);

		final Button usageButton = (Button) findViewById(R.id.usageButton);
		final Button requestButton = (Button) findViewById(R.id.requestButton);

		// Watches the quantity text the slider shows: zero disables both buttons, and any other
		// value enables both. The text must parse as a float, or parseFloat throws
		// NumberFormatException inside the watcher.
		quantityView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(final Editable s) {
				final float quantity = Float.parseFloat(s.toString());
				if (quantity == 0) {
					usageButton.setEnabled(false);
					requestButton.setEnabled(false);
				} else {
					if (quantity <= inStockValue) {
						usageButton.setEnabled(true);
						requestButton.setEnabled(true);
					} else {
						usageButton.setEnabled(true);
						requestButton.setEnabled(true);
					}
				}
			}

			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}
		});

	}

	private void createproductLOVListener(final ListOfValues productLOV) {
		// Preferences are read on each call, that is, each time the product list is rebuilt.
		final boolean checkStockAndAvailability = FlowPreferenceManager.getBooleanValue(this, "checkStockAndAvailability", false);
		final boolean allowResourceMaterialRequest = FlowPreferenceManager.getBooleanValue(this, "allowResourceMaterialRequest", false);

		productLOV.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
				final Slider slider = (Slider) findViewById(R.id.materialUsageSlider); 
				final TextView requestResourceText = (TextView) findViewById(R.id.requestMaterialResourceText); 
				final Button requestResourceRemove = (Button) findViewById(R.id.requestMaterialResourceRemove); 

				// Reloads stock for the picked product and shows text such as '3 <inStock> -
				// <available>', only the available text, or nothing when stock is not above 0 and
				// the product is not available.
				if (checkStockAndAvailability) {
					final TextView inStockAvailable = (TextView) findViewById(R.id.inStockAvailableMaterialUsage);

					slider.reset();
					inStockValue = ProductDataManager.getInStockValue(UsageRequestActivity.this, productLOV.getIdentifier());

					String inStockAvailableVal = null;
					if (inStockValue > 0) {
						inStockAvailableVal = inStockValue + " " + getResources().getString(R.string.inStock);
					} 
					if (ProductDataManager.getAvailableValue(UsageRequestActivity.this, productLOV.getIdentifier())) {
						if (inStockAvailableVal == null) {
							inStockAvailableVal = getResources().getString(R.string.available);
						} else {
							inStockAvailableVal += " - " + getResources().getString(R.string.available);
						}
					}
					inStockAvailable.setText(inStockAvailableVal);
				}

				// A resource chosen for the previous product no longer applies, so it is cleared
				// and remove is disabled.
				if (allowResourceMaterialRequest) {
					requestResourceText.setText("");
					requestResourceRemove.setEnabled(false);
				}

				// Min step and precision follow the newly picked product.
				resetSlider(slider, screenType, productLOV.getValue());
			}

			@Override
			public void onNothingSelected(final AdapterView<?> arg0) {}
		});
	}

	/**
	 * Returns the category id, followed by the edited entry's id in edit mode. With searchAll the
	 * first slot becomes "1" to satisfy '1' = ?, so the category id is dropped.
	 */
	protected String[] getProductLOVArgs(final ListOfValues productCategoryLOV, final String taskAttachmentId, final boolean filterSelectedMaterial, final boolean searchAll) {
		String[] productArguments;
		if (Common.isEmpty(taskAttachmentId)) {
			productArguments = new String[] {productCategoryLOV.getIdentifier()};
		} else {
			productArguments = new String[] {productCategoryLOV.getIdentifier(), taskAttachmentId};
		}
		// When searching all products the first argument matches '1' = ?
		if (searchAll) {
			productArguments[0] = "1";
		}
		return productArguments;
	}

	// ValueUpdater
	@Override
	public void setValue(final LinearLayout elementLayout, final String widgetName, final String widgetId, final String value, final boolean checkVisibility, final boolean extractExtraValues) throws Exception {
		// In add mode nothing is written here; addUsage and addRequest read the slider and the
		// reason when they create the entry.
		final String taskAttachmentId = getIntent().getStringExtra("taskAttachmentId");
		if (Common.isEmpty(taskAttachmentId)) {
			return;
		}
		Log.d(TAG, "setting " + widgetName + " " + value);

		// Edit mode writes each change straight to the stored row. The reason goes to extra. The
		// quantity goes to both quantity and a new localExtra holding only Q1: value 2.5 gives
		// <Data Q1="2.5"/>.
		if ("reason".equals(widgetName)) {
			final ContentValues values = new ContentValues();
			values.put("extra", value);
			AttachmentDataManager.updateAttachment(this.getApplicationContext(), taskAttachmentId, values);
		} else if ("quantity".equals(widgetName)) {
			final ContentValues values = new ContentValues();
			values.put("quantity", value);
			values.put("localExtra", "<Data Q1=\"" + value + "\"/>");
			AttachmentDataManager.updateAttachment(this.getApplicationContext(), taskAttachmentId, values);
		}
	}

	@Override
	public Widget findWidget(final String name) {
		throw new RuntimeException("Method not implemented!");
	}

	protected void prepareSlider(final Slider slider, final String screenType) {
		// The slider gets the name 'quantity' so setValue can tell its updates from the reason
		// list's. The quantity watcher is attached here too. For 'additionalRepair' the slider is
		// hidden and no watcher is added.
		if (useSlider(screenType)) {
			slider.setVersus(false);
			slider.setName("quantity");
			slider.setValueUpdater(this);
			slider.setCollapsable(false);
			createSliderListener();
		} else {
			slider.setVisibility(View.GONE);
		}
	}

	protected boolean useSlider(final String screenType) {
		// Every screen type except 'additionalRepair' uses the slider. Without it, an entry gets
		// quantity 1 only when checkZeroMaterial is on.
		return ! "additionalRepair".equals(screenType);
	}

	protected void resetSlider(final Slider slider, final String screenType, final String productId) {
		if (useSlider(screenType)) {
			// Min step and precision come from the product record, and the slider is then reset.
			slider.setMinStep(ProductDataManager.getMinStep(UsageRequestActivity.this, productId));
			slider.setPrecision(ProductDataManager.getPrecision(UsageRequestActivity.this, productId));
			slider.setPlusButtons();
			slider.reset();
		}
	}

	///////////////////////////////////////////////
	// Material
	///////////////////////////////////////////////

	public void bindMaterial() {
		// Empty current
		final LinearLayout materialLinearLayout = (LinearLayout) findViewById(R.id.materialLinearLayout);
		// Rebuilds one row per pending entry when there is at least one. With none it leaves the
		// layout as it is, which is why the long-press delete removes its row by itself.
		if (materialLinearLayout != null) {
			final TaskAttachmentViewBinder taskAttachmentViewBinder = new TaskAttachmentViewBinder();
			final LayoutInflater inflater = LayoutInflater.from(getBaseContext());

			if (addedMaterialEntries.size() > 0) {
				materialLinearLayout.removeAllViews();

				// Inline stylesheet passed to getXSL under the name
				// itemsPlannedLocalExtraTemplate. It outputs the planned attribute of a root Data
				// element as text, and the resulting transformer is handed to the row binder.
				final String stylesheet = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
						"<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n" +
						"<xsl:output method=\"text\" omit-xml-declaration=\"yes\" indent=\"no\"/>\n" +
						"\t<xsl:template match=\"/Data\"><xsl:value-of select=\"@planned\"/></xsl:template>\n" +
						"</xsl:stylesheet>\n";
				final Transformer transformer = AttachmentDataManager.getXSL(getBaseContext(), "itemsPlannedLocalExtraTemplate", stylesheet);

				int index = 0;
				for (TaskAttachmentEntry taskAttachmentEntry : addedMaterialEntries) {
					final View materialRow = inflater.inflate(R.layout.task_attachment_item_row, null);
					// Each row is tagged with its position in addedMaterialEntries at the time it
					// is built.
					materialRow.setTag(Integer.valueOf(index));
					taskAttachmentViewBinder.bindTaskAttachment(materialRow, taskAttachmentEntry, false, transformer, false, false, null, false, false);
					setLongListener(materialRow, taskAttachmentEntry);
					materialLinearLayout.addView(materialRow);
					index++;
				}
			}
		}
	}

	public void setLongListener(final View materialRow, final TaskAttachmentEntry taskAttachmentEntry) {
		// The entry's externalId is captured so that a confirmed delete can find the entry in the
		// list later.
		final String externalId = taskAttachmentEntry.getExternalId();

		materialRow.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle(R.string.confirm);
				builder.setIcon(R.drawable.delete);
				builder.setMessage(R.string.deleteMaterial);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						// Remove entry from list
						final Iterator<TaskAttachmentEntry> itr = addedMaterialEntries.iterator();
						// == compares references, so only an entry holding the same id object
						// matches; the loop stops at the first match.
						while (itr.hasNext()) {
							final TaskAttachmentEntry entry = itr.next();
							if (entry.getExternalId() == externalId) {
								itr.remove();
								break;
							}
						}

						// Remove from view
						final ViewGroup listViewGroup = (ViewGroup) materialRow.getParent();
						// v is the long-pressed row itself. It is removed from its parent without
						// rebuilding the other rows.
						listViewGroup.removeView(v);
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
				builder.show();
				return true;
			}
		});
	}

	public void setButtonListener() {
		final Button usageButton = (Button) findViewById(R.id.usageButton);
		final Button requestButton = (Button) findViewById(R.id.requestButton);
		final TextView requestResourceText = (TextView) findViewById(R.id.requestMaterialResourceText); 
		final ListOfValues productLOV = (ListOfValues) findViewById(R.id.usageRequestLOV);
		final Slider slider = (Slider) findViewById(R.id.materialUsageSlider);
		final ListOfValues reasonLOV = (ListOfValues) findViewById(R.id.reasonLOV);

		final boolean checkStockAndAvailability = FlowPreferenceManager.getBooleanValue(this, "checkStockAndAvailability", false);
		final boolean allowResourceMaterialRequest = FlowPreferenceManager.getBooleanValue(this, "allowResourceMaterialRequest", false);
		// Evaluated once, when the listeners are attached. A resource chosen afterwards does not
		// change this value.
		final boolean resourceMaterialRequest = allowResourceMaterialRequest && Common.isNotEmpty(requestResourceText.getText().toString());

		usageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final float quantity = Float.parseFloat(((TextView) findViewById(R.id.sliderQuantity)).getText().toString());
				// With stock checking on, a quantity above stock asks for confirmation before
				// adding the usage, unless a resource request applies. For example, stock 2 and
				// quantity 3 shows the warning.
				if (checkStockAndAvailability && inStockValue < quantity && !resourceMaterialRequest) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
					builder.setIcon(R.drawable.warning).setTitle(R.string.warning).setMessage(R.string.materialNotInStock)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							addUsage();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
						}
					});
					final AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else {
					addUsage();
				}
			}
		});
		requestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Any stock on hand makes the user confirm a request, and the message shows the
				// stock count. With checkStockAndAvailability off, stock stays 0 and no dialog
				// appears.
				if (inStockValue > 0) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
					builder.setIcon(R.drawable.warning).setTitle(R.string.warning).setMessage(String.format(getResources().getString(R.string.materialInStock), Integer.toString(inStockValue)))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							addRequest();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
						}
					});
					final AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else {
					addRequest();
				}

			}
		});
	}

	/**
	 * Creates a pending usage entry for the selected product and adds it to the list; nothing is
	 * stored until addProduct. Without a selected product the device vibrates and nothing is
	 * added.
	 */
	public void addUsage() {
		final boolean allowResourceMaterialRequest = FlowPreferenceManager.getBooleanValue(this, "allowResourceMaterialRequest", false);
		final ListOfValues productLOV = (ListOfValues) findViewById(R.id.usageRequestLOV);
		final Slider slider = (Slider) findViewById(R.id.materialUsageSlider);
		final ListOfValues reasonLOV = (ListOfValues) findViewById(R.id.reasonLOV);
		final TextView requestResourceText = (TextView) findViewById(R.id.requestMaterialResourceText); 
		if (productLOV.getSelectedItemPosition() == -1) {
			Common.vibrate(getBaseContext());
			return;
		}

		final boolean checkZeroMaterial = FlowPreferenceManager.getBooleanValue(this, "checkZeroMaterial", false);

		// Create entry
		final TaskAttachmentEntry taskAttachmentEntry = new TaskAttachmentEntry();
		// The random externalId is what a long press uses to find this entry again.
		taskAttachmentEntry.setExternalId(UUID.randomUUID().toString());
		taskAttachmentEntry.setAttachmentType(6);
		taskAttachmentEntry.setSubType("material");
		// Usage entries get subType 'material' and screen type 'salesByService', so addProduct
		// passes false and true to createAttachment for them.
		taskAttachmentEntry.setScreenType("salesByService");
		taskAttachmentEntry.setTask(taskId);
		taskAttachmentEntry.setContent(Common.isNull(productLOV.getDescription(), productLOV.getValue()));
		taskAttachmentEntry.setReference(productLOV.getValue());

		// Need unit
		final String unit = ProductDataManager.getUnitOfMeasure(this, productLOV.getValue());
		if (Common.isNotEmpty(unit)) {
			taskAttachmentEntry.setUnitOfMeasure(unit);
		}

		if (reasonLOV.getValue() != null) {
			taskAttachmentEntry.setExtra(reasonLOV.getValue());
		}
		// With the slider, the quantity text is stored unchanged in Q1: '2.5' gives <Data
		// committed="false" Q1="2.5"/>. Without the slider, quantity is set to 1 only when
		// checkZeroMaterial is on.
		if (useSlider(screenType)) {
			final String quantity = ((TextView) findViewById(R.id.sliderQuantity)).getText().toString();
			taskAttachmentEntry.setQuantity(Float.parseFloat(quantity));
			taskAttachmentEntry.setLocalExtra("<Data committed=\"false\" Q1=\"" + quantity + "\"/>");
		} else {
			if (checkZeroMaterial) {
				taskAttachmentEntry.setQuantity(1);
				taskAttachmentEntry.setLocalExtra("<Data committed=\"false\" Q1=\"1\"/>");
			}
			taskAttachmentEntry.setProcessFlow(taskType);
		}

		// Save the info about request
		if (allowResourceMaterialRequest && Common.isNotEmpty(requestResourceText.getText().toString())) {
			taskAttachmentEntry.setFormat(requestResourceText.getText().toString()); // Reuse format to store resource information
		}

		addedMaterialEntries.add(taskAttachmentEntry);

		final String message = String.format(getResources().getString(R.string.materialAdded), productLOV.getDescription());
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

		// The slider returns to its starting state and the list is redrawn, now including the new
		// row.
		slider.reset();
		bindMaterial();
	}

	/**
	 * Works like addUsage, but the entry gets 'materialRequest' as both subType and screen type
	 * and carries no resource. addProduct then passes true and false to createAttachment.
	 */
	public void addRequest() {
		final ListOfValues productLOV = (ListOfValues) findViewById(R.id.usageRequestLOV);
		final Slider slider = (Slider) findViewById(R.id.materialUsageSlider);
		final ListOfValues reasonLOV = (ListOfValues) findViewById(R.id.reasonLOV);
		if (productLOV.getSelectedItemPosition() == -1) {
			Common.vibrate(getBaseContext());
			return;
		}

		final boolean checkZeroMaterial = FlowPreferenceManager.getBooleanValue(this, "checkZeroMaterial", false);

		// Create entry
		final TaskAttachmentEntry taskAttachmentEntry = new TaskAttachmentEntry();
		taskAttachmentEntry.setExternalId(UUID.randomUUID().toString());
		taskAttachmentEntry.setAttachmentType(6);
		taskAttachmentEntry.setSubType("materialRequest");
		taskAttachmentEntry.setScreenType("materialRequest");
		taskAttachmentEntry.setTask(taskId);
		taskAttachmentEntry.setContent(Common.isNull(productLOV.getDescription(), productLOV.getValue()));
		taskAttachmentEntry.setReference(productLOV.getValue());

		// Need unit
		final String unit = ProductDataManager.getUnitOfMeasure(this, productLOV.getValue());
		if (Common.isNotEmpty(unit)) {
			taskAttachmentEntry.setUnitOfMeasure(unit);
		}

		if (reasonLOV.getValue() != null) {
			taskAttachmentEntry.setExtra(reasonLOV.getValue());
		}
		if (useSlider(screenType)) {
			final String quantity = ((TextView) findViewById(R.id.sliderQuantity)).getText().toString();
			taskAttachmentEntry.setQuantity(Float.parseFloat(quantity));
			taskAttachmentEntry.setLocalExtra("<Data committed=\"false\" Q1=\"" + quantity + "\"/>");
		} else { 
			if (checkZeroMaterial) {
				taskAttachmentEntry.setQuantity(1);
				taskAttachmentEntry.setLocalExtra("<Data committed=\"false\" Q1=\"1\"/>");
			}
			taskAttachmentEntry.setProcessFlow(taskType);
		}

		addedMaterialEntries.add(taskAttachmentEntry);

		final String message = String.format(getResources().getString(R.string.materialAdded), productLOV.getDescription());
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

		slider.reset();
		bindMaterial();
	}

	/**
	 * Request code that onActivityResult matches for the resource picker started from onCreate.
	 */
	public static final int RESOURCE_MATERIAL_REQUEST_CODE = 53255;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only a RESULT_OK carrying a non-empty selectedResourceForProduct extra fills the
		// resource text and enables remove. Any other result leaves an earlier choice as it was.
		if (requestCode == RESOURCE_MATERIAL_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				final String resource = data.getStringExtra("selectedResourceForProduct");
				if (Common.isNotEmpty(resource)) {
					final TextView requestResourceText = (TextView) findViewById(R.id.requestMaterialResourceText); 
					final Button requestResourceRemove = (Button) findViewById(R.id.requestMaterialResourceRemove); 
					requestResourceText.setText(resource);
					requestResourceRemove.setEnabled(true);
				}
			}
		}
	}
}

/*
 * Lets the user choose a product, through a category list, a product list and an optional text
 * search, together with a quantity, and then stores the choice as a material attachment of the
 * current task or returns the product code to a calling screen. The "screenType" extra decides the
 * title, the SQL used for categories and products, the order of the bind arguments and whether a
 * quantity slider is shown. onCreate fills the category list; a category selection or a pause in
 * search typing calls fillProductLOV, and a product selection resets the slider's step and
 * precision. The OK menu item checks the quantity and stock before addProduct writes the
 * attachment, while a screen re-entered with "taskAttachmentId" writes reason and quantity changes
 * straight to that attachment through setValue.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import omd.android.db.FlowPreferenceManager;
import omd.android.db.material.ProductDataManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.widgets.NameDescriptionAdapter;
import omd.android.db.widgets.WidgetDataManager;
import omd.android.db.widgets.WidgetEntry;
import omd.android.db.widgets.WidgetFactory;
import android.os.CountDownTimer;
import omd.android.ui.Debouncer;
import omd.android.ui.task.ChangeQuantities;
import omd.android.ui.task.ResourceMaterialListActivity;
import omd.android.ui.widgets.ListOfValues;
import omd.android.ui.widgets.Slider;
import omd.android.ui.widgets.ValueUpdater;
import omd.android.ui.widgets.Widget;
import omd.android.util.Common;

/**
 * Implements ValueUpdater so that the quantity slider and the reason list report their changes
 * back through setValue.
 */
public class MaterialUsageActivity extends Activity implements ValueUpdater {
	
	/**
	 * Used as the log tag and also passed to ChangeQuantities as the "callerClass" extra.
	 */
	static final String TAG = MaterialUsageActivity.class.getName();
	
	// Identifier for the request code when adding a material through the resource material request process
	public static final int RESOURCE_MATERIAL_REQUEST_CODE=0xD007;
	/**
	 * When the intent carries this value as "materialWidgetRequestCode", the screen only picks a
	 * product: no quantity, reason or stock is shown, and OK returns the code to the caller.
	 */
	public static final int MATERIAL_WIDGET_REQUEST_CODE = 0xE009;
	
	boolean actualQuantityDiffers = false;
    /**
     * Set to true when OK processing starts and reset to false on every path that leaves the
     * screen open, so a second OK tap cannot add the same product twice.
     */
    private boolean finished = false;
	
	int defaultValue = 10;
	int actualValue = 0;
	/**
	 * Refreshed from the product data on each OK tap and compared with the parsed quantity.
	 */
	int inStockValue = 0;
	final Spinner materialSpinner = null;
	final SeekBar cqBar = null;
	/**
	 * Written by the search text watcher and read when the debounce timer fires to choose between
	 * category mode and search mode.
	 */
	boolean empty_text=true;
	/**
	 * Default used when the intent has no "screenType" extra; any value not matched below takes
	 * the spare-part branches.
	 */
	String screenType = "salesByService";
	/**
	 * Only set for "additionalRepair"; it is bound into the category query and stored as
	 * "processFlow" on attachments that have no slider.
	 */
	String taskType = null;
	
	/**
	 * Stays null if the lookup throws; the failure is only logged, and the attachment is then
	 * written with that null task.
	 */
	String taskId;
	String materialWidgetCode;
	String materialWidgetTag;
	/**
	 * Read from the intent with 0 as the default, so 0 means the screen was not opened for a
	 * material widget.
	 */
	int materialWidgetRequestCode;	

    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The screen type must be known before the title is set, because getTitle depends on it.
        if (this.getIntent().getStringExtra("screenType") != null) {
        	this.screenType = this.getIntent().getStringExtra("screenType");
        }
        setTitle(getTitle(screenType));
        
		// The task type comes from the extra when present, otherwise from the current task; if it
		// is empty a database failure alert is shown but setup continues.
		if ("additionalRepair".equals(screenType)) {
			
			if (this.getIntent().getStringExtra("taskType") != null) {
				this.taskType = this.getIntent().getStringExtra("taskType");
			} else {
				this.taskType = TaskDataManager.getCurrentTask(this).getTaskType();
				if (Common.isEmpty(this.taskType)) {
					Common.alert(MaterialUsageActivity.this, R.string.dbFailure, new Exception("No taskType"));
				}
				
			}
		}
		
		try {
			taskId = TaskDataManager.getCurrentTaskId(this);
		} catch (Exception e) {
			Log.w(TAG, Common.getStackTrace(e));
		}
        
        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.material_usage);
		
        String taskAttachmentId = this.getIntent().getStringExtra("taskAttachmentId");
        
        ListOfValues categoryLOV = (ListOfValues)findViewById(R.id.productCategoryLOV);
		ListOfValues productLOV = (ListOfValues)findViewById(R.id.productLOV);        
		ListOfValues reasonLOV = (ListOfValues)findViewById(R.id.reasonLOV);        

		Slider materialUsageSlider = (Slider)findViewById(R.id.materialUsageSlider);
		TextView productText = (TextView)findViewById(R.id.materialUsageProductText);
		TextView productCodeAndUnitText = (TextView)findViewById(R.id.materialUsageProductCodeAndUnit);
		EditText searchText = (EditText)findViewById(R.id.searchText);
		final TextView inStockAndAvailableTextView =(TextView)findViewById(R.id.inStockAvailableMaterialUsage);
		
		final LinearLayout requestMaterialResourceMain = (LinearLayout)findViewById(R.id.requestMaterialResourceMain);
		final TextView requestMaterialResourceText = (TextView) findViewById(R.id.requestMaterialResourceText);
		Button requestMaterialResourceRequest = (Button)findViewById(R.id.requestMaterialResourceRequest);
		final Button requestMaterialResourceRemove = (Button)findViewById(R.id.requestMaterialResourceRemove);
		materialWidgetRequestCode = this.getIntent().getIntExtra("materialWidgetRequestCode", 0);
		materialWidgetTag = this.getIntent().getStringExtra("materialTag");
		materialWidgetCode = this.getIntent().getStringExtra("materialCode");
		
		// In widget mode the slider is hidden and never prepared, so addProduct is not reached; OK
		// only returns the chosen code.
		if (materialWidgetRequestCode != 0 && materialWidgetRequestCode == MATERIAL_WIDGET_REQUEST_CODE) {
			materialUsageSlider.setVisibility(View.GONE);
			reasonLOV.setVisibility(View.GONE);
			inStockAndAvailableTextView.setVisibility(View.GONE);
		} else {
	        prepareSlider(materialUsageSlider, screenType);
	        // Reads the minimum step and precision for whatever product the list reports at this
	        // point.
	        resetSlider(materialUsageSlider, screenType, productLOV.getValue());
		}
		               
		TaskAttachmentEntry existingTaskAttachment = null;

		// Re-entry shows the stored product as plain text instead of the lists; no category
		// adapter is set in this branch.
		if (Common.isNotEmpty(taskAttachmentId)) {
			Log.d(TAG, "Re-entering material screen");
			
			List<TaskAttachmentEntry> entries = AttachmentDataManager.loadEntries(this, "select * from TaskAttachment where id = ?", new String[] {taskAttachmentId});
			
			// Only exactly one matching row restores values; zero rows or several rows leave the
			// views as they are.
			if (entries != null &&  entries.size() == 1) {
				
				existingTaskAttachment = entries.get(0);
				
				// Setting both the default and the actual value to the stored quantity makes
				// restoreValue show the saved amount instead of the slider's default.
				materialUsageSlider.setDefaultValue(existingTaskAttachment.getQuantity());
				materialUsageSlider.setActualValue(existingTaskAttachment.getQuantity());
				Log.d(TAG, "Restore value " + existingTaskAttachment.getQuantity());
				materialUsageSlider.restoreValue();
				
				categoryLOV.setVisibility(View.GONE);
				productLOV.setVisibility(View.GONE);
				
				searchText.setVisibility(View.GONE);
				
				productText.setText(existingTaskAttachment.getContent());
				productCodeAndUnitText.setText(existingTaskAttachment.getReference() + " " + existingTaskAttachment.getUnitOfMeasure());		
			}
		} else {
			// For a new entry the fixed product texts are hidden and the category list decides
			// what can be chosen.
			productText.setVisibility(View.GONE);			
			productCodeAndUnitText.setVisibility(View.GONE);
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

			NameDescriptionAdapter componentCategoryListAdapter = null;

			// The bind arguments come from getCategoryArgs, which must supply the same number and
			// order of values as the placeholders in the query from ProductDataManager.
			if (materialWidgetCode == null) {
				List<String> taskIds = TaskDataManager.getAllTaskIds(this);
				
				String query = ProductDataManager.getCategoryQuery(preferences, this.screenType, taskIds);
				
				String[] args = getCategoryArgs(preferences, screenType, taskType, TaskDataManager.getAllTaskIds(this));
				
				componentCategoryListAdapter = new NameDescriptionAdapter(this, query, args);
			} else {
				// With a material code the category list holds just the product with that code in
				// the base configuration; its identifier later becomes the "sp.product" argument
				// of the spare-part query in fillProductLOV.
				String query = "select p.id, p.code, ifnull(tra.text, p.description) as description from Product p left outer join ProductTranslation tra on tra.product = p.id and tra.locale = '" + Common.getLanguage()+ "'"
				+ " where configuration = ? and p.code = ?";
				
				String[] args = new String[] {Integer.toString(TaskDataManager.getBaseConfiguration(this)), materialWidgetCode};
				
				componentCategoryListAdapter = new NameDescriptionAdapter(this, query, args);
			}
			
			categoryLOV.setAdapter(componentCategoryListAdapter, null);

			// Every category selection rebuilds the product list in category mode, that is with
			// search set to false.
			categoryLOV.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
					fillProductLOV(categoryLOV, productLOV, false);
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}

		Common.getLanguage();
		
		// Reason list and resource request apply only when the screen was not opened for a
		// material widget.
		if (materialWidgetRequestCode == 0) {
			// Falls back to "AdditionalService" when the screen-specific internal widget is
			// missing; for example "spareParts" without a "SpareParts" widget uses
			// "AdditionalService".
			String widgetName = "AdditionalService";
			
			if ("additionalRepair".equals(screenType)) {
				if (WidgetDataManager.internalOMDWidgetExists(this, "AdditionalRepair")) {
					widgetName = "AdditionalRepair";
				}
			} else if ("spareParts".equals(screenType)) {
				if (WidgetDataManager.internalOMDWidgetExists(this, "SpareParts")) {
					widgetName = "SpareParts";
				}
			} else if ("materialRequest".equals(screenType)) {
				if (WidgetDataManager.internalOMDWidgetExists(this, "MaterialRequest")) {
					widgetName = "MaterialRequest";
				}
			}
			
			// Finds the widget with that name in the "-OMD-" mobile UI of the base configuration;
			// only the first row returned is used.
			String query = "select * from Widget w " +
			"where w.name= ? and w.mobileUI = (select id from MobileUI mu where mu.name = ? and mu.configuration = ?)";
			
			String[] args = new String[] {widgetName, "-OMD-", Integer.toString(TaskDataManager.getBaseConfiguration(this))};
			
			List<WidgetEntry> widgets = WidgetDataManager.loadWidgetEntries(this, query, args);
			
			WidgetEntry actualWidget = null;
			
			if ( widgets != null && widgets.size() != 0 ) {
				actualWidget = widgets.get(0);
			}
			
			if (actualWidget != null) {
				reasonLOV.setName("reason");
				// On re-entry the stored "extra" of the attachment is passed as the reason's
				// starting value.
				WidgetFactory.setListProperties(this, actualWidget, reasonLOV, (existingTaskAttachment != null) ? existingTaskAttachment.getExtra() : null);
				reasonLOV.setValueUpdater(this);
			}

			// The resource request row is shown only when the preference is on and the screen is
			// not a material request; otherwise it is hidden.
			if (FlowPreferenceManager.getBooleanValue(this, "allowResourceMaterialRequest", false) && !"materialRequest".equals(screenType)) {
				requestMaterialResourceRequest.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent newIntent = new Intent(MaterialUsageActivity.this,ResourceMaterialListActivity.class);
						// The resource picker receives the current product's id and description;
						// its answer arrives in onActivityResult.
						newIntent.putExtra("productId",productLOV.getValue());
						newIntent.putExtra("productDescription",productLOV.getDescription());
						startActivityForResult(newIntent,RESOURCE_MATERIAL_REQUEST_CODE);
					}
				});
				requestMaterialResourceRemove.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Clearing the text means productRequested is false at OK time and
						// addProduct stores no "format".
						requestMaterialResourceText.setText("");
						requestMaterialResourceRemove.setEnabled(false);
					}
				});
				// Remove starts disabled and is enabled only once onActivityResult delivers a
				// non-empty resource.
				requestMaterialResourceRemove.setEnabled(false);
			} else {
				requestMaterialResourceMain.setVisibility(View.GONE);
			}
		} else {
			requestMaterialResourceMain.setVisibility(View.GONE);
		}

		// On a task that cannot be edited, only the slider and the reason list are locked; the
		// lists and the search box stay usable.
		if (!TaskDataManager.isEditable(this)) {
			materialUsageSlider.setEditable(false);
			reasonLOV.setEditable(false);
		}
		// Search is wired on both new entry and re-entry; on re-entry the search box is hidden.
		wireSearchText(searchText, categoryLOV, productLOV);
    }

    protected void wireSearchText(EditText searchText, final ListOfValues categoryLOV, final ListOfValues productLOV) {
		// Acts as a 250 ms debounce: each edit cancels and restarts the countdown, so
		// fillProductLOV runs once typing has paused for 250 ms; the ticks do nothing.
		final CountDownTimer onTextChangeTimer = new CountDownTimer(250, 50) {

			@Override
			public void onTick(long millisUntilFinished) {
			}
			
			@Override
			public void onFinish() {
				// Empty text returns to category mode; any text switches to search mode, where the
				// category placeholder is bound to "1".
				if (empty_text) {
					fillProductLOV(categoryLOV, productLOV, false);
				} else {
					fillProductLOV(categoryLOV, productLOV, true);
				}
			}
		};
		
    	searchText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Search ignores the category, so the category list is locked while any search
				// text is present.
				if (s.length() > 0) {
					categoryLOV.setEditable(false);
					empty_text = false;
				} else {
					categoryLOV.setEditable(true);						
					empty_text = true;
				}
				if (onTextChangeTimer != null) {
					// Cancelling before start restarts the full 250 ms after each edit.
					onTextChangeTimer.cancel();
				}
				onTextChangeTimer.start();
			}
		});
	}
    
    /**
     * Builds the bind arguments for the category query by screen type. "additionalRepair" gets
     * configuration, task type, configuration; every type not matched gets the configuration
     * followed by each task id, for example configuration 3 and tasks A and B give ["3", "A",
     * "B"].
     */
    protected String[] getCategoryArgs(SharedPreferences preferences, String screenType, String taskType, List<String> taskIds) {
    	String[] args;
    	
		Integer configuration = TaskDataManager.getBaseConfiguration(this.getBaseContext());
		
		if ("salesByService".equals(screenType)) {
			args = new String[] {Integer.toString(configuration), Integer.toString(configuration)};
		} else if ("additionalRepair".equals(screenType)) {
			args = new String[] {Integer.toString(configuration), taskType, Integer.toString(configuration)};
		} else if ("materialRequest".equals(screenType) || "materialWidgetSelection".equals(screenType)) {
			args = new String[] {Integer.toString(configuration), Integer.toString(configuration)};
		} else {
			args = new String[1+taskIds.size()];
			args[0] = Integer.toString(configuration);
			for (int i = 0; i < taskIds.size(); i++) {
				args[i+1] = taskIds.get(i);
			}
		}
		
		return args;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      // Menu items are told apart later by their titles, not by ids.
      String taskAttachmentId = this.getIntent().getStringExtra("taskAttachmentId");

      // The document item is added before the OK check so that it also appears on re-entry.
      if (FlowPreferenceManager.getBooleanValue(this, "showDocumentHub", false)) {
	      MenuItem documentHubItem = menu.add(getResources().getString(R.string.document));
	      documentHubItem.setIcon(R.drawable.copy);
	      documentHubItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	  }
    
      // If we have a task attachment id, only return the document hub icon
      if (Common.isNotEmpty(taskAttachmentId)) {
          // On re-entry there is no OK item, because setValue already saves reason and quantity
          // changes as they happen.
          return true;
      }

      MenuItem addItem = menu.add(getResources().getString(R.string.okButton));
      addItem.setIcon(R.drawable.check36);
      addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

      return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
  	  // The shared debouncer rejects taps that come too soon after the previous one; returning
  	  // true consumes them.
  	  if (!Debouncer.getSingleDebouncer().start()) {
  		  return true;
  	  }
  	  	
      if (getResources().getString(R.string.document).equals(item.getTitle().toString())) {
			Intent pendingFlowIntent = new Intent(this, DocumentHub.class);
			
			ListOfValues productLOV = (ListOfValues)findViewById(R.id.productLOV);
			String productId = productLOV.getValue();
			
			// Pass the selected product as the only group
			HashMap<String, DocumentHub.GroupEntry> groups = new HashMap<String, DocumentHub.GroupEntry>();
			// Only one group, "products", is sent, pointing at the selected product; the map is
			// serialized with Gson into the "groupsJson" extra.
			groups.put("products", new DocumentHub.GroupEntry("products", "products/" + productId, productId));
								
			pendingFlowIntent.putExtra("groupsJson", new com.google.gson.Gson().toJson(groups));	
			
			startActivity(pendingFlowIntent);
			
			return true;
      } else if (!finished){
          // From here every branch that keeps the screen open sets finished back to false.
          finished = true;
          if (getResources().getString(R.string.okButton).equals(item.getTitle().toString())) {
              boolean checkStockAndAvailability = FlowPreferenceManager.getBooleanValue(this, "checkStockAndAvailability", false);
              boolean allowResourceMaterialRequest = FlowPreferenceManager.getBooleanValue(this, "allowResourceMaterialRequest", false);

              ListOfValues productLOV = (ListOfValues)findViewById(R.id.productLOV);
              TextView requestMaterialResourceText = (TextView) findViewById(R.id.requestMaterialResourceText);
              int productPosition = productLOV.getSelectedItemPosition();
              inStockValue = ProductDataManager.getInStockValue(this, productLOV.getIdentifier());
              // A resource chosen for the product counts as covering a stock shortfall.
              boolean productRequested = allowResourceMaterialRequest && Common.isNotEmpty(requestMaterialResourceText.getText().toString());
              TextView quantityLabel = (TextView)findViewById(R.id.sliderQuantity);
              // The quantity is parsed from the displayed label using the default locale; for
              // example "1,5" on a German device gives 1.5, and text that cannot be parsed logs a
              // warning and leaves 0.
              Number number = 0;
              String toParse = quantityLabel.getText().toString();
              try {
                  number = DecimalFormat.getInstance().parse(toParse);
              } catch (ParseException ex) {
                  Common.log(quantityLabel.getContext(), Level.WARNING, TAG, String.format("%s is not a valid Number.", toParse), ex);
              }
              float quantity = number.floatValue();

              // Widget selection returns the product code and the caller's tag with RESULT_OK;
              // without a request code nothing happens and OK can be tapped again.
              if ("materialWidgetSelection".equals(screenType)) {
            	  if (materialWidgetRequestCode != 0) {
	            	  Intent intent = new Intent();
	            	  intent.putExtra("materialCode", productLOV.getValue());
	            	  intent.putExtra("materialTag", materialWidgetTag);
	                  setResult(RESULT_OK, intent);
	                  this.finish();
            	  } else {
            		  finished = false;
            	  }
              } else if ("additionalRepair".equals(screenType) || quantity > 0) {
                  // Adds at once when stock checks are off, when no product is selected
                  // (addProduct then vibrates and returns false), when stock strictly exceeds the
                  // quantity, or when a resource was requested; for example stock 5 and quantity 5
                  // opens the warning dialog.
                  if (!checkStockAndAvailability || productPosition == -1 || inStockValue > quantity || productRequested) {
                      finished = addProduct();
                  } else {
                      // Yes adds the product despite the stock warning; No keeps the screen open
                      // for another try.
                      android.app.AlertDialog.Builder b = new AlertDialog.Builder(this);
                      b.setIcon(R.drawable.warning).setTitle(R.string.warning);
                      b.setMessage(R.string.materialNotInStock)
                          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int which) {
                                  finished = addProduct();
                              }
                          })
                          .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int which) {
                                  finished = false;
                              }
                          });
                      AlertDialog dialog = b.create();
                      dialog.show();
                  }
              } else {
                  // A zero quantity is rejected with a vibration only.
                  Common.vibrate(this);
                  finished = false;
              }
          } else {
              finished = false;
          }
      }
      return true;
  }

    /**
     * Returns true only after the attachment is created and the screen finishes; validation
     * failures return false, and exceptions show a database failure alert and return false. The
     * caller stores the result in finished.
     */
    public boolean addProduct() {
    	try {
			ListOfValues productLOV = (ListOfValues)findViewById(R.id.productLOV);
			Slider materialUsageSlider = (Slider)findViewById(R.id.materialUsageSlider);
			ListOfValues reasonLOV = (ListOfValues)findViewById(R.id.reasonLOV);
			
			TextView requestMaterialResourceText = (TextView) findViewById(R.id.requestMaterialResourceText);

			if (productLOV.getSelectedItemPosition() == -1) {
    			Common.vibrate(MaterialUsageActivity.this);
    			return false;
			}

            boolean checkZeroMaterial = FlowPreferenceManager.getBooleanValue(this, "checkZeroMaterial", false);
    		// With checkZeroMaterial, a zero slider position is refused on every screen except
    		// "additionalRepair", which has no slider.
    		if (materialUsageSlider.getProgress() == 0 && checkZeroMaterial && !"additionalRepair".equals(screenType)) {
                String message = getResources().getString(R.string.materialQuantityGreaterThanZero);
                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                toast.show();
    			return false;
    		}

			ContentValues taskAttachment = new ContentValues();
			// The subType "material" is also what fillProductLOV checks when it hides products
			// already added to the task.
			taskAttachment.put("attachmentType", 6);
			if ("materialRequest".equals(screenType)) {
				taskAttachment.put("subType", "materialRequest");
			} else {
				taskAttachment.put("subType", "material");
			}
			if (Common.isNotEmpty(screenType)) {
				taskAttachment.put("screenType", screenType);
			}
			taskAttachment.put("task", taskId);
			taskAttachment.put("content", Common.isNull(productLOV.getDescription(), productLOV.getValue()));
			taskAttachment.put("reference", productLOV.getValue());
			
			String unitOfMeasure = ProductDataManager.getUnitOfMeasure(MaterialUsageActivity.this, productLOV.getValue());
	
			if (Common.isNotEmpty(unitOfMeasure)) {
				taskAttachment.put("unitOfMeasure", unitOfMeasure);
			}    	
			if (reasonLOV.getValue() != null) {
				taskAttachment.put("extra", reasonLOV.getValue());
			}
			
			// The locale-formatted label is rewritten in English format with exactly the slider's
			// precision; for example "2,5" with precision 2 becomes "2.50". If parsing fails the
			// raw label text is stored, and localExtra wraps the same value in a Data Q1 element.
			if (useSlider(screenType)) {
		        TextView quantityLabel = (TextView)findViewById(R.id.sliderQuantity);
		        String toParse = quantityLabel.getText().toString();
				try {
				      Number number = DecimalFormat.getInstance().parse(toParse);
				      DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.ENGLISH);
				      int precision = materialUsageSlider.getPrecision();
				      df.setMaximumFractionDigits(precision);
				      df.setMinimumFractionDigits(precision);
				      toParse = df.format(number);
				} catch (ParseException ex) {
				    Common.log(quantityLabel.getContext(), Level.SEVERE, TAG, String.format("%s is not a valid Number.", toParse), ex);
				}
				taskAttachment.put("quantity", toParse);
				String localExtra = "<Data Q1=\"" + toParse + "\"/>";
				taskAttachment.put("localExtra", localExtra);
			} else {
				// Without a slider a quantity of 1 is stored only when checkZeroMaterial is on,
				// and the task type goes into "processFlow".
				if (checkZeroMaterial) {
					taskAttachment.put("quantity", "1");
					String localExtra = "<Data Q1=\"1\"/>";
					taskAttachment.put("localExtra", localExtra);
				}
				taskAttachment.put("processFlow", taskType);
			}
			
			// The chosen resource travels with the attachment in the "format" column.
			if(FlowPreferenceManager.getBooleanValue(this, "allowResourceMaterialRequest", false)) {
				if (!"materialRequest".equals(screenType)) {
					if (Common.isNotEmpty(requestMaterialResourceText.getText().toString())) {
						taskAttachment.put("format", requestMaterialResourceText.getText().toString());
					}
				}

			}

			// The first boolean is true only for material requests and the last only for other
			// screens.
			AttachmentDataManager.createAttachment(this.getApplicationContext(), taskAttachment, "materialRequest".equals(screenType), 0, !"materialRequest".equals(screenType));
			
			String productDescription = productLOV.getDescription();
			Log.w(TAG, productDescription + " added");         
			
			String message = String.format(this.getResources().getString(R.string.materialAdded), productDescription);
			Toast toast = Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_SHORT);
			toast.show();
			
			// For screens without a slider, quantities are edited next in ChangeQuantities, which
			// gets the "id" entry of the same ContentValues as its taskAttachmentId.
			this.finish();
			if (!useSlider(screenType)) {
				Intent intent = new Intent(this, ChangeQuantities.class);
	            Bundle extras = new Bundle();
	            extras.putString("taskAttachmentId",taskAttachment.getAsString("id"));
	            extras.putString("callerClass",TAG);
	            extras.putBoolean("additionalRepair",true);
	            intent.putExtras(extras);
	            startActivity(intent);
			}
			
			return true;
		} catch (Exception e) {
			Common.alert(MaterialUsageActivity.this, R.string.dbFailure, e);
		}
		return false;
    }

    /**
     * Rebuilds the product list from the screen type, the search text and the filterSelected
     * preference, binding arguments from getProductLOVArgs; the spinner stays hidden while the
     * adapter is replaced.
     */
    public void fillProductLOV(final ListOfValues categoryLOV, final ListOfValues productLOV, boolean search) {
		productLOV.getSpinner().setVisibility(View.GONE);
		
		String query = null;
		String[] args = null;
		
		// Per-widget mode lists only spare parts of the product held by the category list.
		boolean retrieveMaterialsPerWidget = "materialWidgetSelection".equals(screenType) && materialWidgetCode != null;
		
		String innerClause = null;
		String taskAttachmentId = this.getIntent().getStringExtra("taskAttachmentId");
		// On re-entry the attachment being edited is left out of the already-added check, so its
		// own product is not hidden.
		if (Common.isNotEmpty(taskAttachmentId)) {
			innerClause = "select 1 from TaskAttachment ta where ta.task = ? and ta.subType = 'material' and ta.reference = p.code and ta.id <> ?";
		} else {
			innerClause = "select 1 from TaskAttachment ta where ta.task = ? and ta.subType = 'material' and ta.reference = p.code";
		}				
		
		// Each clause adds placeholders whose values getProductLOVArgs supplies in the same order
		// after the prefix and inner clause.
		String clause = "";
		if ("salesByService".equals(screenType)) {
			clause = " and p.salesByService = 'true' and p.configuration = ?";
		}
		else if ("additionalRepair".equals(screenType)) {
			// Products linked to the task type of the current task
			clause = " and exists (select 1 from ProductTaskType ptt where ptt.product = p.id and ptt.taskType = ? and p.configuration = ?)";
		}
		else if ("materialRequest".equals(screenType)) {
			clause = " and p.configuration = ?";
		}
		else if ("materialWidgetSelection".equals(screenType)) {
			if (retrieveMaterialsPerWidget) {
				// No leading "and", because in per-widget mode this clause directly follows
				// "where".
				clause = " exists (select 1 from SparePart sp where sp.part = p.id and sp.product = ? and p.configuration = ?)";
			} else {
				clause = " and p.configuration = ?";
			}
		}
		else {
			// No need to filter on a SalesByService or additionalRepair screenType (it's a spare part/additional service)
			String placeholders = "";

			// One placeholder per task ID
			List<String> taskIds = TaskDataManager.getAllTaskIds(this);
			
			// One placeholder per task id; for example three ids give "?, ?, ?".
			for (int i = 0; i < taskIds.size(); i++) {
				if (i == 0) {
					placeholders += "?";
				} else {
					placeholders += ", ?";
				}
			}
			clause = " and exists (select 1 from SparePart sp where sp.part = p.id and sp.product in (select p2.id from Product p2, TaskAttachment ta where ta.subType in ('itemsPlanned', 'material') and ta.task in (" + placeholders + ") and ta.reference = p2.code))";
		}
		
		EditText searchText = (EditText)findViewById(R.id.searchText);
		String filterText = searchText.getText().toString();
		
		String searchClause = "";
		if (Common.isNotEmpty(filterText)) {
			// With the defaults 0 and 5, scanned text such as "ABCDE123" also matches a scanCode
			// of "ABCDE"; shorter text is matched only as a whole.
			int scanProductCodeStart = FlowPreferenceManager.getIntValue(this, "scanProductCodeStart", 0);
			int scanProductCodeLength = FlowPreferenceManager.getIntValue(this, "scanProductCodeLength", 5);
			// Quotes are doubled so the text stays inside the SQL literals
			String escapedText = filterText.replace("'", "''");
			
			if (filterText.length() >= scanProductCodeStart+scanProductCodeLength) {
				searchClause = " and (ifnull(tra.text, p.description) like '%" + escapedText + "%' or p.code like '%" + escapedText + "%' or p.scanCode = '" + filterText.substring(scanProductCodeStart, scanProductCodeStart+scanProductCodeLength).replace("'", "''") +
				"' or p.scanCode = '" + escapedText + "' )";
			} else {
				searchClause = " and (ifnull(tra.text, p.description) like '%" + escapedText + "%' or p.code like '%" + escapedText + "%' or p.scanCode = '" + escapedText +
				"' )";
			}
		}

		String language = Common.getLanguage();

		// Per-widget mode binds only the category's identifier and the base configuration.
		if (retrieveMaterialsPerWidget) {
			query = "select p.id, p.code, ifnull(tra.text, p.description) as description, imageUrl from Product p left outer join ProductTranslation tra on tra.product = p.id and tra.locale = '" + language+ "' where "
			+ clause + searchClause+ " order by description, code";
			
			args = new String[] {categoryLOV.getIdentifier(), Integer.toString(TaskDataManager.getBaseConfiguration(this))};
		} else {
			String prefix = "";
			
			// In search mode the prefix "'1' = ?" with a first argument of "1" is always true, so
			// products from every category qualify.
			if (search) {
				prefix = "'1' = ?";
			} else {
				prefix = "category = ?";
			}
			
			// Defaults to true; it hides products already attached as material to the current
			// task, except on material request and widget selection screens.
			boolean filterSelected = FlowPreferenceManager.getBooleanValue(this, "filterSelectedMaterial", true);
			if (filterSelected && !"materialRequest".equals(screenType) && !"materialWidgetSelection".equals(screenType)) {
				query = "select p.id, p.code, ifnull(tra.text, p.description) as description, imageUrl from Product p left outer join ProductTranslation tra on tra.product = p.id and tra.locale = '" + language+ "' where "
				+ prefix + " and not exists (" + innerClause + ") "+clause+searchClause+" order by description, code";
			} else {
				query = "select p.id, p.code, ifnull(tra.text, p.description) as description, imageUrl from Product p left outer join ProductTranslation tra on tra.product = p.id and tra.locale = '" + language+ "' where "
				+ prefix + clause+searchClause+" order by description, code";
			}
			
			args = getProductLOVArgs(categoryLOV, taskAttachmentId, TaskDataManager.getBaseConfiguration(this), filterSelected, search);			
		}
		
		if (Common.isNotEmpty(filterText)) {
			// Search results are capped at 50 rows.
			query += " limit 50";
		}
				
		NameDescriptionAdapter productListAdapter = new NameDescriptionAdapter(this, query, args);

		productLOV.setAdapter(productListAdapter, null);
		// Each product selection resets the slider's step and precision for that product.
		productLOV.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				resetSlider((Slider)findViewById(R.id.materialUsageSlider), screenType, productLOV.getValue());
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		productLOV.getSpinner().setVisibility(View.VISIBLE);

		if (retrieveMaterialsPerWidget) {
			// In per-widget mode the single-entry category list is hidden once the products are
			// shown.
			categoryLOV.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns bind arguments in placeholder order: the category (or "1" in search mode), then for
	 * filtered lists the current task id and on re-entry the attachment id, then the clause
	 * values. For example a new filtered "salesByService" entry gives [category, current task,
	 * configuration].
	 */
	protected String[] getProductLOVArgs(ListOfValues categoryLOV, String taskAttachmentId, Integer configuration, boolean filterSelected, boolean search) {
		String[] args;
		if (Common.isEmpty(taskAttachmentId)) {
			if ("materialRequest".equals(screenType) || "materialWidgetSelection".equals(screenType)) {
				args = new String[] {categoryLOV.getIdentifier(), Integer.toString(configuration)};
			} else if ("salesByService".equals(screenType)) {
				if (filterSelected) {
					args = new String[] {categoryLOV.getIdentifier(), TaskDataManager.getCurrentTaskId(this), Integer.toString(configuration)};
				}
				else {
					args = new String[] {categoryLOV.getIdentifier(), Integer.toString(configuration)};
				}
			}
			else if ("additionalRepair".equals(screenType)) {
				if (filterSelected) {
					// The task type comes before the configuration, matching the order of the
					// placeholders in the additionalRepair clause.
					args = new String[] {categoryLOV.getIdentifier(), TaskDataManager.getCurrentTaskId(this), TaskDataManager.getCurrentTask(this).getTaskType(), Integer.toString(configuration)};
				} 
				else {
					args = new String[] {categoryLOV.getIdentifier(), TaskDataManager.getCurrentTask(this).getTaskType(), Integer.toString(configuration)};
				}
			}
			else {
				// The spare-parts clause takes one task id per placeholder and no configuration.
				List<String> taskIds = TaskDataManager.getAllTaskIds(this);
				if (filterSelected) {
					// Insertions at index 0 put the category first, then the current task id for
					// the inner clause, then every task id for the spare-part placeholders.
					taskIds.add(0, TaskDataManager.getCurrentTaskId(this));
				}
				taskIds.add(0, categoryLOV.getIdentifier());
				args = taskIds.toArray(new String[0]);
			}
		} else {
			if ("materialRequest".equals(screenType) || "materialWidgetSelection".equals(screenType)) {
				args = new String[] {categoryLOV.getIdentifier(), taskAttachmentId, Integer.toString(configuration)};
			} else if ("salesByService".equals(screenType)) {
				if (filterSelected) {
					// On re-entry the attachment id follows the current task id, matching the
					// "ta.id <> ?" in the inner clause.
					args = new String[] {categoryLOV.getIdentifier(), TaskDataManager.getCurrentTaskId(this), taskAttachmentId, Integer.toString(configuration)};
				}
				else {
					args = new String[] {categoryLOV.getIdentifier(), taskAttachmentId, Integer.toString(configuration)};
				}
			}
			else if ("additionalRepair".equals(screenType)) {
				if (filterSelected) {
					args = new String[] {categoryLOV.getIdentifier(), TaskDataManager.getCurrentTaskId(this), taskAttachmentId, TaskDataManager.getCurrentTask(this).getTaskType(), Integer.toString(configuration)};
				}
				else {
					args = new String[] {categoryLOV.getIdentifier(), taskAttachmentId, TaskDataManager.getCurrentTask(this).getTaskType(), Integer.toString(configuration)};
				}
			}
			else {
				if (filterSelected) {
					args = new String[] {categoryLOV.getIdentifier(), TaskDataManager.getCurrentTaskId(this), taskAttachmentId, Integer.toString(configuration)};
				} else {
					args = new String[] {categoryLOV.getIdentifier(), taskAttachmentId, Integer.toString(configuration)};
				}
			}
		}
		
		if (search) {
			// Search mode overrides only the first argument, keeping the count and order of the
			// rest.
			args[0] = "1";
		}
		return args;
	}

	/**
	 * Only on re-entry are reason and quantity changes written at once to the stored attachment;
	 * for a new entry they are ignored here and read when OK is tapped. The quantity is stored
	 * exactly as received, wrapped in the same Data Q1 element.
	 */
	@Override
	public void setValue(LinearLayout elementLayout, String widgetName, String widgetId, String value, boolean checkVisibility, boolean extractExtraValues)
			throws Exception {
		
		String id = this.getIntent().getStringExtra("taskAttachmentId");
		// Material screen is re-entered
		if (!Common.isEmpty(id)) {
			Log.d(TAG, "setting " + widgetName + " " + value);

			if ("reason".equals(widgetName)) {
				ContentValues attachment = new ContentValues();
				attachment.put("extra", value);
				AttachmentDataManager.updateAttachment(getApplicationContext(), id, attachment);			
			}
			else if ("quantity".equals(widgetName)) {
				ContentValues attachment = new ContentValues();
				attachment.put("quantity", value);
				String localExtra = "<Data Q1=\"" + value + "\"/>";
				attachment.put("localExtra", localExtra);				
				AttachmentDataManager.updateAttachment(getApplicationContext(), id, attachment);					
			}
		}
	}

	@Override
	public Widget findWidget(String name) {
		throw new RuntimeException("Method not implemented!");
	}
	
	/**
	 * "salesByService" and any screen type not matched here get the material usage title.
	 */
	protected String getTitle(String screenType) {
		if ("spareParts".equals(screenType)) {
			return getResources().getString(R.string.spareParts);
		}
		else if ("additionalRepair".equals(screenType)) {
			return getResources().getString(R.string.additionalRepair);
		} 
		else if ("materialRequest".equals(screenType)) 
		{
			return getResources().getString(R.string.materialRequest);
		}
		else if ("materialWidgetSelection".equals(screenType)) 
		{
			return getResources().getString(R.string.selectMaterial);
		}
		else {
			return getResources().getString(R.string.materialUsage);
		}
	}

	protected void prepareSlider(Slider materialUsageSlider, String screenType) {
		if (useSlider(screenType)) {
			materialUsageSlider.setVersus(false);
			// The name "quantity" routes the slider's changes to the quantity branch of setValue.
			materialUsageSlider.setName("quantity");
			materialUsageSlider.setValueUpdater(this);
			materialUsageSlider.setCollapsable(false);
		} else {
			// Screens without a slider never show it, so their quantities come from addProduct or
			// ChangeQuantities instead.
			materialUsageSlider.setVisibility(View.GONE);
		}
	}

	protected void resetSlider(Slider materialUsageSlider, String screenType, String productId) {
		if (useSlider(screenType)) {		
			// Step and precision are looked up for the given product before the plus buttons and
			// the value are reset.
			materialUsageSlider.setMinStep(ProductDataManager.getMinStep(this, productId));
			materialUsageSlider.setPrecision(ProductDataManager.getPrecision(this, productId));
			materialUsageSlider.setPlusButtons();
			materialUsageSlider.reset();
		}
	}

	protected boolean useSlider(String screenType) {
		// Only "additionalRepair" and "materialWidgetSelection" work without a quantity slider.
		return !"additionalRepair".equals(screenType) && !"materialWidgetSelection".equals(screenType);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// react on available data only when the result is RESULT_OK for our request code
		if(requestCode==RESOURCE_MATERIAL_REQUEST_CODE && resultCode==RESULT_OK) {
			// retrieve the data
			Bundle extras=resultIntent.getExtras();
			// Only a non-empty resource fills the text and enables Remove; other results leave the
			// row unchanged.
			if(extras!=null) {
				String selectedResourceForProduct=extras.getString("selectedResourceForProduct");
				if(Common.isNotEmpty(selectedResourceForProduct)) {
					TextView requestMaterialResourceText = (TextView) findViewById(R.id.requestMaterialResourceText);
					Button requestMaterialResourceRemove = (Button) findViewById(R.id.requestMaterialResourceRemove);
					requestMaterialResourceText.setText(selectedResourceForProduct);
					requestMaterialResourceRemove.setEnabled(true);
				}
			}
		}
	}	
}

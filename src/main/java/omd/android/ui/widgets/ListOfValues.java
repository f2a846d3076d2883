/*
 * A dropdown form widget built on Spinner, filled from a NameDescriptionAdapter. Selection changes
 * are pushed through AsyncSetValue with the widget's name, id and selected value. An optional
 * search box, made visible by setSearchable, rebuilds the adapter from a query on every edit.
 * setAdapter must run before getValue, getIdentifier or getDescription, because each of them casts
 * the spinner's adapter to NameDescriptionAdapter. The initial selection comes from a client value
 * if one is given, otherwise from a default found in the attachment's extras or the widget
 * definition.
 */
package omd.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

import omd.android.R;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.widgets.NameDescriptionAdapter;
import omd.android.db.widgets.WidgetEntry;
import omd.android.util.Common;

/**
 * The LOV we are using the Spinner control available in the base Android SDK.
 */


public class ListOfValues  extends LinearLayout implements Widget, ListWidget {
	public static final String 		TAG = ListOfValues.class.getName();
	/**
	 * While true, the next onItemSelected callback is swallowed instead of being pushed. It flips
	 * to false after that one callback and nothing shown here sets it back.
	 */
	boolean 						firstTime = true;
	private Context 				mContext;
	private boolean 				remove;
	String 							id;
	private LinearLayout parentLayout;
	String name;
	ValueUpdater valueUpdater;
	String defaultValue;
	/**
	 * When set, each selection also clears focus and hides the soft keyboard.
	 */
	private boolean clearFocus = false;
	
	
	public ListOfValues(Context context) {
		super(context);
		this.mContext = context;
	}
	
	/**
	 * Layout-inflated constructors hide the search box and take the prompt text from XML
	 * attributes.
	 */
	public ListOfValues(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		LayoutInflater.from(context).inflate(R.layout.spinner, this);
		((EditText)findViewWithTag("searchable")).setVisibility(View.GONE); 
		processAttributes(attrs);
	}
	
	public ListOfValues(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		this.mContext = context;
		LayoutInflater.from(context).inflate(R.layout.spinner, this);
		((EditText)findViewWithTag("searchable")).setVisibility(View.GONE); 
		processAttributes(attrs);
	}
	
	
	/**
	 * The default is resolved before inflation because only the attachment entry is needed.
	 * setAdapter reads it later to choose the initial selection.
	 */
	public ListOfValues(Context context, WidgetEntry widgetEntry, TaskAttachmentEntry tae, boolean firstTime, boolean clearFocus){
		super(context);
		this.mContext = context;
		this.firstTime = firstTime;
		this.clearFocus(clearFocus);
		
		this.setName(widgetEntry.getName());
		this.setWidgetId(widgetEntry.getId());
		retrieveDefault(widgetEntry, tae);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.spinner, this);
		
		((TextView)findViewWithTag("prompt")).setText(widgetEntry.getPrompt());
		
		
		((EditText)findViewWithTag("searchable")).setVisibility(View.GONE); // Set Gone initially
	}
	
	
	protected void processAttributes(AttributeSet attrs) {
		if (attrs != null) {
		  TypedArray a = getContext().obtainStyledAttributes(
		          attrs,
		          R.styleable.ListOfValues,
		          0, 0
		  );

		  // Uses "Undefined Prompt" when the attribute is absent. The TypedArray is recycled
		  // afterwards, as the Android API requires.
		  String prompt = Common.isNull(a.getString(R.styleable.ListOfValues_prompt), "Undefined Prompt");
		  this.getPrompt().setText(prompt);
		  a.recycle();
		}
	}
	
	protected void retrieveDefault(WidgetEntry we, TaskAttachmentEntry tae) {

		// A per-attachment override is checked first, under the key "default" plus the widget
		// name, e.g. name "status" gives "defaultstatus". Only if that is empty is the widget
		// definition's default evaluated.
		String defaultValue = tae.getExtraValue("default" + we.getName());
		Log.d(TAG, "Provided default value on LOV: " + defaultValue);
		if (Common.isEmpty(defaultValue)) {
			defaultValue = tae.getEvaluatedStringDefaultValue(this.mContext, we.getDefaultValue());
		}
		setDefaultValue(defaultValue);
		Log.d(TAG, "Default value on LOV: " + this.getDefaultValue());
	}

	
	public SpinnerAdapter getAdapter(){
		Spinner spinner = getSpinner();
		return spinner.getAdapter();
	}
	
	@Override
	public void setAdapter(NameDescriptionAdapter nameDescriptionAdapter, final String clientVal){
		final ListOfValues lov = this;
		final Spinner spinner = this.getSpinner();
		spinner.setAdapter(nameDescriptionAdapter);
		// A non-null clientVal wins even when empty. If the value is not in the adapter,
		// findValuePosition is negative and the spinner keeps its own initial position.
		if (null != clientVal || Common.isNotEmpty(this.getDefaultValue())) {
			String value = clientVal == null ? this.getDefaultValue() : clientVal;
			int selPos = nameDescriptionAdapter.findValuePosition(value);
			if (selPos >= 0) {
				spinner.setSelection(selPos);
			}
		}
		// A new listener replaces the old one on each call, but firstTime lives on the widget.
		// After the first swallowed callback, selections that follow a later re-filter are pushed.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				
				if(lov.clearFocus){
					MobileUIHelper.clearFocusAndHideKeyboard(parent);
				}
				if(!lov.firstTime)
				{
					if (null != lov.valueUpdater){
						try{
							
							// Runs only when a ValueUpdater has been set. Any failure starting the
							// update is shown as a database-failure alert.
							new AsyncSetValue(mContext, parentLayout, lov.valueUpdater, lov.getName(), lov.getWidgetId(), lov.getValue(), true, true).execute();
						}catch(Exception e){
							Common.alert(lov.getContext(), R.string.dbFailure, e);
						}
					}
				}else{
					lov.firstTime = false;
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}//KEEP EMPTY!!
		});
		
	}

	public Spinner getSpinner(){
		return (Spinner)findViewWithTag("spinner");
	}
	
	public EditText getSearchable(){
		return (EditText)findViewWithTag("searchable");
	}
	
	public TextView getPrompt(){
		return (TextView)findViewWithTag("prompt");
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWidgetId() {
		return this.id;
	}
	
	public void setWidgetId(String id){
		this.id = id;
	}
	
	
	
	public String getName() {
		return name;
	}

	public int getSelectedItemPosition(){
		return getSpinner().getSelectedItemPosition();
	}

	@Override
	public String getValue() {
		// Returns null when nothing is selected, otherwise the value at the selected position in
		// the adapter.
		int selPos = getSelectedItemPosition();
		
		if (selPos == AdapterView.INVALID_POSITION) return null;
		
		return ((NameDescriptionAdapter)getSpinner().getAdapter()).getValue(selPos);
		
	}

	@Override
	public void setValue(String widgetValue) {
		throw new RuntimeException("Method not implemented!");
		
	}

	@Override
	public void clearValue() {}

	@Override
	public void setEditable(boolean editable) {
		this.getSpinner().setEnabled(editable);
	}

	@Override
	public void setValueUpdater(ValueUpdater valueUpdater) {
		this.valueUpdater = valueUpdater;
	}

	@Override
	public List<String> getAttributeNames() {
		return null;
	}

	@Override
	public String getAttributeValue(int i, String s) {
		return null;
	}
	
	public String getIdentifier(){
		Spinner spinner = this.getSpinner();
		int selPos = spinner.getSelectedItemPosition();
		if (selPos == AdapterView.INVALID_POSITION) return null;
		// Like getValue, but returns the adapter's id for the selected row.
		return ((NameDescriptionAdapter)spinner.getAdapter()).getId(selPos);
	}

	@Override
	public boolean isInline() {
		return true;
	}

	@Override
	public int getElementCount() {
		return 0;
	}

	@Override
	public boolean isRemovable() {
		// Unlike Image, reports the flag set by setRemoveFlag.
		return remove;
	}

	@Override
	public View getView() {
		return this;
	}

	
	public String getDescription() {
		int selPos = getSelectedItemPosition();
		
		if (selPos == AdapterView.INVALID_POSITION) return null;
		
		return ((NameDescriptionAdapter)getSpinner().getAdapter()).getDescription(selPos);
	}

	public void setLinearLayout(LinearLayout ll) {
		this.parentLayout = ll;
	}


	@Override
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public String getDefaultValue() {
		return this.defaultValue;
	}

	@Override
	public void setSearchable(String sqlQuery, WidgetEntry we, String clientVal, boolean fillall) {
		final EditText editable = getSearchable(); 
		editable.setVisibility(View.VISIBLE);
		final String query = sqlQuery;
		final WidgetEntry widgetEntry = we; 
		final String value = clientVal;
		final boolean searchableFillAll = fillall; 
		String filter = "";
		if (!searchableFillAll) filter = "123456789abcdefghijklmnopqrstuvwxyz";
		NameDescriptionAdapter nameDescriptionAdapter = new NameDescriptionAdapter(getContext(), 
																					query,
																					new String[]{
																						widgetEntry.getId(),
																						"%" + filter + "%",
																						"%" + filter + "%"
																					});
		
		setAdapter(nameDescriptionAdapter, value);
		
		// Each edit rebuilds the adapter with the typed text, e.g. "ab" gives arguments [id,
		// "%ab%", "%ab%"]. The text is reset to the placeholder when it is emptied and fillall is
		// false. The original clientVal is reselected every time.
		editable.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String filter = s.toString();
				if (!searchableFillAll && Common.isEmpty(filter)) 
					filter = "123456789abcdefghijklmnopqrstuvwxyz";
				NameDescriptionAdapter nameDescriptionAdapter = new NameDescriptionAdapter(getContext(), 
																							query,
																							new String[]{
																								widgetEntry.getId(),
																								"%" + filter + "%",
																								"%" + filter + "%"
																							});
				setAdapter(nameDescriptionAdapter, value);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
		});
		// Setting the text fires afterTextChanged, so a non-empty client value also becomes the
		// first filter. Select-all-on-focus lets the first keystroke replace it.
		if (!Common.isEmpty(value)){
			editable.setText(value);
			editable.setSelectAllOnFocus(true);
		}
	}

	@Override
	public void clearFocus(boolean clear) {
		this.clearFocus = clear;
	}

	@Override
	public void setRemoveFlag(boolean flag) {
		this.remove = flag;
		
	}
	
}

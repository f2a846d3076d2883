/*
 * Provides a form widget that shows a numeric quantity as a seek bar with a text label and
 * +1/+10/+100 step buttons. The seek bar's progress counts steps of minStep, and the displayed
 * value is progress times minStep. Most constructors read the versus, collapsible and max options
 * first, then inflate R.layout.slider and call setListeners. setListeners runs restoreValue to
 * place the bar and wires the click and seek listeners. Each user change is formatted by
 * setQuantity. When a ValueUpdater is set, the change is saved through AsyncSetValue with
 * getValue(), which parses the label text back.
 */
package omd.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.List;
import java.util.logging.Level;

import omd.android.R;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.widgets.NameDescriptionAdapter;
import omd.android.db.widgets.WidgetEntry;
import omd.android.ui.ViewBinder;
import omd.android.util.Common;

public class Slider extends LinearLayout implements Widget  {

	public static final String TAG = Slider.class.getCanonicalName();
	/**
	 * setQuantity writes this between the actual and planned values, and getValue splits on it to
	 * keep only the actual part; it holds no regex metacharacters, so String.split matches it
	 * literally.
	 */
	public static final String VERSUS = " / ";
	
	String name;
	String widgetId;
	String prompt;
	float defaultValue;
	/**
	 * While this is false, a listener on the actual bar copies its progress into the partner bar;
	 * it turns true once the two quantities have diverged.
	 */
	boolean actualQuantityDiffers = false;
	/**
	 * -1 means no value is known yet, and restoreValue then substitutes defaultValue.
	 */
	float actualValue = -1;
	boolean versus = true;
	boolean collapsible = true;
	/**
	 * -1 means unlimited; any other value becomes the seek bar max in setListeners and caps the
	 * step buttons through getMaxIncrease.
	 */
	int max = -1;
	boolean editable = true;
	boolean collapsed = true;
	private float minStep = 1;
	/**
	 * Number of fraction digits used both when formatting the label and when parsing it back in
	 * getValue.
	 */
	private int precision = 0;
	private Context mContext;
	/**
	 * Set when restoreValue copied the default in, so that a later restoreValue does not mistake
	 * that copy for a stored differing value; setActualValue clears it.
	 */
	private boolean defaultRestored = false;
	
	private LinearLayout parentLayout;
	private boolean remove;
	
	
	/**
	 * No options adapter is read here, so versus, collapsible and max keep their field defaults.
	 */
	public Slider( Context context, AttributeSet attrs) {
		super(context,attrs);
		this.mContext=context;
		LayoutInflater.from(context).inflate(R.layout.slider, this);
		this.setListeners(null,null,true);
	}
	
	public Slider( Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		this.mContext=context;
		LayoutInflater.from(context).inflate(R.layout.slider, this);
		this.setListeners(null,null,true);
	}

	/**
	 * Only stores the context; no layout is inflated, so the view lookups used by other methods
	 * have nothing to find yet.
	 */
	public Slider( Context context) {
		super(context);
		this.mContext=context;
	}
	
	/**
	 * An empty extraValue leaves actualValue at -1, so restoreValue falls back to the default; a
	 * non-numeric extraValue makes Float.parseFloat throw.
	 */
	public Slider( Context context,  String name,  String prompt,  int defaultQuantity,  String extraValue,
             NameDescriptionAdapter optionsAdapter) {
		super(context);
		this.mContext=context;
		this.name = name;
		this.prompt = prompt;
		this.defaultValue = defaultQuantity;
		this.actualValue = !Common.isEmpty(extraValue) ? Float.parseFloat(extraValue) : -1;
		Log.d(TAG,"extraValue=" + actualValue);
		processOptions(optionsAdapter);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.slider, this);
		((TextView) findViewById(R.id.sliderPrompt)).setText(prompt);
		this.setListeners(null,null,true);
		setCollapsed(true);
	}
	
	public Slider(Context context, WidgetEntry widgetEntry, TaskAttachmentEntry taDB, NameDescriptionAdapter optionsAdapter) {
		super(context);
		this.mContext = context;
		this.name = widgetEntry.getName();
		this.widgetId = widgetEntry.getId();
		this.prompt = widgetEntry.getPrompt();
		// The default comes from the evaluated widget default. A stored extra value that is not
		// a number makes parseFloat throw.
		this.defaultValue =  taDB.getEvaluatedIntegerDefaultValue(widgetEntry.getDefaultValue());
		String extraStr = taDB.getLocalExtraValue(widgetEntry.getName());
		// With no stored value, a task carrying package info starts at 0 instead of the default,
		// because only -1 triggers the default in restoreValue.
		if(Common.isEmpty(extraStr)){
			actualValue = (taDB.containsPackageInfo())? 0f: -1;
		}
		else {
			actualValue= Float.parseFloat(extraStr);
		}

		Log.d(TAG,"extraValue=" + actualValue);
		processOptions(optionsAdapter);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.slider, this);
		((TextView) findViewById(R.id.sliderPrompt)).setText(this.prompt);
		this.setListeners(null,null,true);
		setCollapsed(true);
	}
	
	
	
	public void setValueUpdater(ValueUpdater valueUpdater) {
		this.valueUpdater = valueUpdater;
	}

	/**
	 * When null, changes are only displayed and never saved.
	 */
	ValueUpdater valueUpdater;

	public String getName() {
		return this.name;
	}

	public void setName( String name) {
		this.name = name;
	}

	/** Sets the seek bar and the quantity text from the actual or default value **/
	public void restoreValue() {
		SeekBar seekBar = (SeekBar) findViewWithTag("seekBar");
		// Example: actual -1 and default 5 give actual 5 with defaultRestored true, so a second
		// call leaves actualQuantityDiffers false; a stored 7 instead sets actualQuantityDiffers
		// to true.
		if(actualValue == -1){
			actualValue = defaultValue;
			defaultRestored = true;
		} else if(!defaultRestored){
			actualQuantityDiffers = true;
		}

		Log.d(TAG,"Setting progress " + actualValue);
		// Progress counts steps of minStep, so with minStep 0.01 a value of 3.5 becomes
		// progress 350. The fraction past that is truncated, not rounded.
		int progress = (int) (this.actualValue / this.minStep);
		seekBar.setProgress(0);
		// The max equals the restored progress, so the bar starts full, and the plus buttons raise
		// the max beyond it (value 0 gives max 0).
		seekBar.setMax(progress);
		seekBar.setProgress(progress);
		
		TextView quantityView = (TextView) findViewById(R.id.sliderQuantity);
		setQuantity(quantityView,this.defaultValue, this.actualValue);
	}
	
	public float getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue( float defaultValue) {
		this.defaultValue = defaultValue;
	}

	public float getActualValue() {
		return actualValue;
	}

	public void setActualValue( float actualValue) {
		this.actualValue = actualValue;
		this.defaultRestored = false;
	}

	public String getPrompt() {
		return prompt;
	}
	
	public void setPrompt(String prompt){
		this.prompt=prompt;
	}

	/**
	 * The other view and bar belong to a paired slider, and finalActual marks this slider as the
	 * actual-quantity one; the constructors pass null, null, true. Each call replaces the
	 * listeners and reruns restoreValue.
	 */
	public void setListeners(final TextView finalOtherQuantityView, final SeekBar finalOtherSeekBar,
                             final boolean finalActual) {
		final SeekBar finalSeekBar = (SeekBar)findViewWithTag("seekBar");
		final TextView finalQuantityView = (TextView)findViewById(R.id.sliderQuantity);
		finalSeekBar.setOnSeekBarChangeListener(null); //Disable listener, otherwise it will notify us when we set progress
		restoreValue();
		
		
		Log.d(TAG, "Progress set to " + this.actualValue);
		
		// Captured once, so a later setDefaultValue is not seen by these listeners until
		// setListeners runs again.
		final float finalPlannedQuantity = this.defaultValue;
			findViewById(R.id.sliderTopBar).setOnClickListener(new OnClickListener(){

				public void onClick(View arg0) {
					if(isEditable() && isCollapsable())
						setCollapsed(!collapsed);
				}

			});


		// The configured max replaces the max that restoreValue set; ProgressBar clamps the
		// current progress to the new max.
		if(max!=-1){
			finalSeekBar.setMax(max);
		}

		finalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				MobileUIHelper.clearFocusAndHideKeyboard(seekBar);
				// The shown quantity is progress times minStep, so with minStep 0.5 a progress of
				// 7 shows as 3.5. This is the same scale restoreValue uses.
				float quantity = progress * minStep;
				Log.d(TAG,"onProgressChanged(" + getName() + ") actual=" + finalActual + " progress="+ progress + " fromUser=" + fromUser);
				// When not editable, the label is left unchanged and nothing is saved, although
				// the keyboard has already been hidden.
				if(isEditable()==false)
					return;
				if(finalActual){
					// The partner bar follows this one only until the quantities diverge, but this
					// slider's own label is updated in both cases.
					if(finalOtherSeekBar != null){
						if(finalActual && !actualQuantityDiffers){
							finalOtherSeekBar.setProgress(progress);
							if(finalOtherQuantityView!=null)
								setQuantity(finalOtherQuantityView,finalPlannedQuantity,quantity);
						}
						setQuantity(finalQuantityView,finalPlannedQuantity,quantity);
					} else{
						setQuantity(finalQuantityView,finalPlannedQuantity,quantity);
					}
				} else {
					
					setQuantity(finalQuantityView,finalPlannedQuantity,quantity);
				}
				
				// On a planned bar, any progress that differs from the partner's marks the
				// quantities as diverged.
				if(finalActual==false && progress != finalOtherSeekBar.getProgress()){
					actualQuantityDiffers = true;
				}
				// getValue reads the label that setQuantity has just written, so the label update
				// must come before this step. The catch handles only exceptions thrown while
				// creating or starting the task.
				if(valueUpdater != null){
				try {
					(new AsyncSetValue(mContext, parentLayout, valueUpdater, getName(), getWidgetId(), 
							               getValue(), true, true)).execute();
				} catch (Exception e) {
					Common.alert(Slider.this.getContext(), R.string.dbFailure,e);
				}
				}
			}

			public void onStartTrackingTouch(SeekBar arg0) {
			}

			public void onStopTrackingTouch(SeekBar arg0) {
			}
			
		});
		Button plus1 = (Button)findViewById(R.id.sliderPlus1);
		Button plus10 = (Button)findViewById(R.id.sliderPlus10);
		Button plus100 = (Button)findViewById(R.id.sliderPlus100);
		plus1.setOnClickListener(new OnClickListener(){

			public void onClick(View view) {
				if(isEditable()==false)
					return;
				// getMaxIncrease caps the step against max. With max 100 and progress 95, +1 gives
				// 96. When there is no max, the bar's own max is raised to fit, and a smaller
				// partner bar is widened to match and then nudged by resetProgress.
				int newProgress = finalSeekBar.getProgress()  + getMaxIncrease(1);
				if(newProgress > finalSeekBar.getMax()){
					finalSeekBar.setMax(newProgress);
					if(finalOtherSeekBar!=null && finalOtherSeekBar.getMax() < finalSeekBar.getMax()){
						Log.d(TAG,"Extending other bar to max value " + finalSeekBar.getMax() );
						finalOtherSeekBar.setMax(finalSeekBar.getMax());
						resetProgress(finalOtherSeekBar);
					}
				}
				finalSeekBar.setProgress(newProgress);
								
			}
			
		});
		plus10.setOnClickListener(new OnClickListener(){

			public void onClick(View view) {
				if(isEditable()==false)
					return;
				// Same as +1 but ten steps; with max 100 and progress 95 only 5 are added,
				// reaching 100.
				int newProgress = finalSeekBar.getProgress()  + getMaxIncrease(10);
				if(newProgress > finalSeekBar.getMax()){
					finalSeekBar.setMax(newProgress);
					if(finalOtherSeekBar!=null && finalOtherSeekBar.getMax() < finalSeekBar.getMax()){
						Log.d(TAG,"Extending other bar to max value " + finalSeekBar.getMax() );
						finalOtherSeekBar.setMax(finalSeekBar.getMax());
						resetProgress(finalOtherSeekBar);
					}
				}
				finalSeekBar.setProgress(newProgress);
								
			}
			
		});
		plus100.setOnClickListener(new OnClickListener(){

			public void onClick(View view) {
				if(isEditable()==false)
					return;
				// Same as +1 but a hundred steps, again capped by getMaxIncrease when max is set.
				int newProgress = finalSeekBar.getProgress() + getMaxIncrease(100);
				if(newProgress > finalSeekBar.getMax()){
					finalSeekBar.setMax(newProgress);
					if(finalOtherSeekBar!=null && finalOtherSeekBar.getMax() < finalSeekBar.getMax()){
						Log.d(TAG,"Extending other bar to max value " + finalSeekBar.getMax() );
						finalOtherSeekBar.setMax(finalSeekBar.getMax());
						resetProgress(finalOtherSeekBar);
					}
				}
				finalSeekBar.setProgress(newProgress);
								
			}
			
		});
		
		// The scan-code image is hidden every time the listeners are set up.
		this.setScanCodeImageEnabled(false);
	}
	protected void setQuantity(TextView quantityView, float plannedQuantity,float quantity) {
        // Example with precision 2 in an English locale: a quantity of 3.5 against a plan of 5
        // shows "3.50 / 5.00", while a quantity of 5 or -1 shows only "5.00".
        DecimalFormat myFormatter = new DecimalFormat();
        myFormatter.setMaximumFractionDigits(this.precision);
        myFormatter.setMinimumFractionDigits(this.precision);
        String text;
        if(this.versus){
            if(quantity==plannedQuantity ||quantity==-1){
                text=myFormatter.format(plannedQuantity);
            }else{
                text=myFormatter.format(quantity)+VERSUS+myFormatter.format(plannedQuantity);
            }
            ViewBinder.setTextOrMakeInvisible(quantityView,text);
        }else {
            // With versus off, the plan is ignored and the quantity is shown alone.
            ViewBinder.setTextOrMakeInvisible(quantityView,myFormatter.format(quantity));
        }
	}
public boolean isVersus() {
		return versus;
	}

	public void setVersus(boolean versus) {
		this.versus = versus;
	}

	protected void resetProgress(SeekBar seekBar) {
		// Dropping the progress to 0 and back forces the bar to register a change, so listeners
		// and drawing see the same value again; a progress of 0 causes no change.
		int seekBarProgress = seekBar.getProgress();
		seekBar.setProgress(0);
		seekBar.setProgress(seekBarProgress);
	}

	/** Returns the value of the views actual value.
	* If it is compound "1 / 2" only "1" will be returned
	* if it is normal "10" the whole value it will be returned
	**/
	public String getValue() {
		TextView quantityView = ((TextView)findViewById(R.id.sliderQuantity));
		String value= quantityView.getText().toString();
		// Empty text counts as 0. DecimalFormat.parse returns a Long for whole numbers, so "3.00"
		// yields "3" and "1,234.50" yields "1234.5". If parsing fails, the raw first part is
		// logged and returned.
		if(Common.isEmpty(value))
			value="0";
		String[] values =  value.split(VERSUS);
		try {
			DecimalFormat f = new DecimalFormat();
			f.setMinimumFractionDigits(this.precision);
			f.setMaximumFractionDigits(this.precision);
            return f.parse(values[0]).toString();
		} catch (ParseException e) {
			Common.log(quantityView.getContext(), Level.WARNING, TAG, String.format("Value %s is not a valid Number.",values[0]), e);
		}
		return values[0];
	}
	public void setValue( String objectValue) {
		throw new RuntimeException("Method not implemented!");
	}

	
	public int getProgress(){
		return ((SeekBar)findViewWithTag("seekBar")).getProgress();
	}

	public void setCollapsable(boolean collapsable) {
		this.collapsible=collapsable;
		
	}
	public boolean isCollapsable(){
		return collapsible;
	}

	public boolean isEditable() {
		return this.editable;
	}

	public boolean isCollapsed() {
		return this.collapsed;
	}

	/**
	 * Expanded shows the bottom bar and the close arrow; collapsed hides the bottom bar and shows
	 * the open arrow.
	 */
	public void setCollapsed(boolean collapsed) { 
		View sliderBottom = findViewById(R.id.sliderBottomBar);
		View sliderOpen = findViewById(R.id.sliderNavigateOpen);
		View sliderClose = findViewById(R.id.sliderNavigateClose);
		if(collapsed){
			sliderBottom.setVisibility(View.GONE);
			sliderOpen.setVisibility(View.VISIBLE);
			sliderClose.setVisibility(View.GONE);
		}
		else{
			sliderBottom.setVisibility(View.VISIBLE);
			sliderOpen.setVisibility(View.GONE);
			sliderClose.setVisibility(View.VISIBLE);
		}
		this.collapsed = collapsed;
	}

	/**
	 * When editable, both arrows are made visible whatever the collapsed state, until setCollapsed
	 * runs again; the seek bar and button bar are enabled or hidden to match.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		View sliderOpen = findViewById(R.id.sliderNavigateOpen);
		View sliderClose = findViewById(R.id.sliderNavigateClose);
		sliderOpen.setVisibility(editable? View.VISIBLE: View.GONE);
		sliderClose.setVisibility(editable? View.VISIBLE:View.GONE);
		SeekBar seekbar =((SeekBar)this.findViewWithTag("seekBar"));
		seekbar.setEnabled(editable);
		LinearLayout sliderButtons = (LinearLayout)this.findViewById(R.id.sliderButtonBar);
		if(editable){
			sliderButtons.setVisibility(View.VISIBLE);
		} else{
			sliderButtons.setVisibility(View.GONE);
		}
	}
	
	public ImageView getScanCodeImage(){
		return (ImageView)this.findViewById(R.id.sliderScanCode);
	}
	
	public void setScanCodeImageEnabled(boolean enabled){
		ImageView scanCodeImage = (ImageView)findViewById(R.id.sliderScanCode);
		if(enabled){
			scanCodeImage.setVisibility(View.VISIBLE);
		}
		else{
			scanCodeImage.setVisibility(View.GONE);
		}
		
	}
	protected void processOptions( NameDescriptionAdapter adapter) {
		// Options are looked up by name and missing ones keep the field defaults.
		// Boolean.parseBoolean never throws and gives false for anything but "true", ignoring
		// case. A non-numeric max is caught by the catch and the old max is kept.
		int valuePos = adapter.findValuePosition("versus");
		if(valuePos>=0){
			String versus=adapter.getDescription(valuePos);
			try{
				this.versus = Boolean.parseBoolean(versus);
			}
			catch(Exception e){
				Log.w(TAG, "versus parameter not readable");
			}
		}
		valuePos = adapter.findValuePosition("collapsible");
		if(valuePos>=0){
			String collapsible=adapter.getDescription(valuePos);
			try{
				this.collapsible = Boolean.parseBoolean(collapsible);
			}
			catch(Exception e){
				Log.w(TAG, "collapsible parameter not readable");
			}
		}
		valuePos = adapter.findValuePosition("max");
		if(valuePos>=0){
			String max=adapter.getDescription(valuePos);
			try{
				this.max = Integer.parseInt(max);
			}
			catch(Exception e){
				Log.w(TAG, "max parameter not readable");
			}
		}
		
	}

	/**
	 * Example with max 100 and progress 95: a request of 10 returns 5, and any request at progress
	 * 100 or more returns 0.
	 */
	protected int getMaxIncrease(int i) {
		if (this.max != -1){
			SeekBar seekBar = (SeekBar) findViewWithTag("seekBar");
			int progress = seekBar.getProgress();
			if (this.max>progress){
				if (this.max-progress<i){
					i=this.max-progress;
				}
			}else{
				i=0;
			}
		}
		return i;
	}
	
	/**
	 * The max drops to 0, which clamps the progress to 0, and the label reads "0"; actualValue and
	 * defaultValue are not changed.
	 */
	public void reset(){
		SeekBar seekBar = (SeekBar)findViewWithTag("seekBar");
		final TextView finalQuantityView = (TextView)findViewById(R.id.sliderQuantity);
		seekBar.setMax(0);				
		finalQuantityView.setText("0");
	}
	
	public void setLinearLayout(LinearLayout parentLayout) {
			this.parentLayout = parentLayout;
	}
	
	public String getWidgetId(){
		return widgetId;
	}
	
	public void setRemoveFlag(boolean _remove){
		this.remove=_remove;
	}
	
	public boolean isRemovable(){
		return this.remove;
	}
	
	/**
	 * set the minimum change step to the progress bar
	 * 
	 * @param step
	 */
	public void setMinStep(float step) {
		// Step is kept within 0 to 10; for example, 12 becomes 10 and -1 becomes 0.
		if (step>10) {
			this.minStep=10;
		} else if(step<0){
			this.minStep=0;
		} else {
			this.minStep=step;
		}
	}
	
	/**
	 * get the precision of the progress bar
	 * 
	 * @return the number of decimals used for the progress bar
	 */
	public int getPrecision() {
		return precision;
	}

	/**
	 * set the precision of the progress bar
	 * 
	 * @param prec the number of decimals, limited to 0..4
	 */
	public void setPrecision(int prec) {
		// Precision is kept within 0 to 4 digits.
		if (prec>4) {
			this.precision=4;
		} else if (prec<0) {
			this.precision=0;
		} else {
			this.precision=prec;
		}
	}


	/**
	 * The buttons add 1, 10 and 100 progress steps, so the labels show those step counts times
	 * minStep. With minStep 0.5 and precision 1, they read "+ 0.5", "+ 5.0" and "+ 50.0".
	 */
	public void setPlusButtons(){
		((Button)findViewById(R.id.sliderPlus1)).setText("+ "+String.format("%."+this.precision+"f", this.minStep));
		((Button)findViewById(R.id.sliderPlus10)).setText("+ "+String.format("%."+this.precision+"f", this.minStep*10));
		((Button)findViewById(R.id.sliderPlus100)).setText("+ "+String.format("%."+this.precision+"f", this.minStep*100));
	}
	
	/**
	 * These Widget methods carry no attributes: clearValue does nothing, the attribute calls
	 * return null, the count is 0, the widget reports inline, and the view is the slider itself.
	 */
	@Override
	public void clearValue() {

	}
	
	@Override
	public List<String> getAttributeNames() {

		return null;
	}
	@Override
	public String getAttributeValue(int i, String attribute) {
		return null;

	}
	
	@Override
	public int getElementCount() {
		return 0;
	}
	@Override
	public boolean isInline() {
		return true;
	}

	@Override
	public View getView() {
		return this;
	}

}

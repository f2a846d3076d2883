/*
 * A form widget that takes a photo with the device camera, shows it as a preview and stores it as
 * a Base64 JPEG string. The add button builds a capture intent aimed at a FileProvider URI and
 * hands it to the hosting context, which must implement ImageCaptureListener. That context later
 * passes the captured URI back through setImage. setImage, and clearValue when the remove button
 * is pressed, send the widget's name, id and current value to AsyncSetValue along with the parent
 * layout and ValueUpdater. The preview ImageView is the only store of the value, so getValue
 * re-encodes whatever it currently shows.
 */
package omd.android.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import omd.android.R;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.widgets.ImageCaptureListener;
import omd.android.db.widgets.WidgetEntry;
import omd.android.util.Common;

public class Image extends LinearLayout implements Widget {
	public static final String 		TAG 								= Image.class.getName();
	/**
	 * JPEG quality on a 0–100 scale. It is used both when a captured photo is stored and whenever
	 * getValue re-encodes the preview.
	 */
	public static final int 		BITMAP_COMPRESSION_QUALITY 			= 50;
	public static final int 		IMAGE_CAPTURE_REQUEST_CODE 			= 0xf010;
	/**
	 * A fixed file name in the app's external files directory, so each capture writes over the
	 * previous temporary picture.
	 */
	public static final String 		OMD_WIDGET_PICTURE_NAME				= "Temporary-OMD-Widget-Picture.jpg";
	
	private ImageCaptureListener 	listener;
	private Context 				mContext;
	private LinearLayout 			parentLayout;
	private boolean 				remove;
	String id;
	String 							name;
	ValueUpdater 					valueUpdater;
	String 							defaultValue;
	
	
	public Image(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public Image(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		LayoutInflater.from(context).inflate(R.layout.image, this);
	}
	
	
	public Image(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		LayoutInflater.from(context).inflate(R.layout.image, this);
    }
	
	/**
	 * Builds the widget from its definition, restores any saved image from the attachment's local
	 * extras, and wires both buttons.
	 */
	public Image(final Context context, WidgetEntry widgetEntry, TaskAttachmentEntry tae){
		super(context);
		this.mContext = context;
		
		this.setName(widgetEntry.getName());
		this.setWidgetId(widgetEntry.getId());
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.image, this);


		
		LinearLayout ll = (LinearLayout)findViewById(R.id.imageLinearLayout);
		// Falls back to the widget name when no tag is defined, so the layout is always tagged
		// with something.
		String tag = Common.isEmpty(widgetEntry.getTag()) ? widgetEntry.getName() : widgetEntry.getTag();
		ll.setTag(tag);
		
		TextView tv = (TextView)findViewWithTag("imagePrompt");
		tv.setText(widgetEntry.getPrompt());
		
		retrieveDefault(widgetEntry, tae);
		
		Button addImageButton = (Button)findViewWithTag("addImageButton");
		Button removeImageButton = (Button)findViewWithTag("removeImageButton");
		
		String value = tae.getLocalExtraValue(widgetEntry.getName());
		
		// Only non-null, non-empty saved values are decoded; otherwise the preview starts empty.
		if (null != value && !"".equals(value))
			this.setValue(value);
		
		
		addImageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				startCameraIntent();
			}
		});
		
		removeImageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				removeImage();
			}
		});
		
		this.getView();
		Log.w("view", "cio");
	}
	
	/**
	 * Does nothing when no installed app can handle ACTION_IMAGE_CAPTURE, because resolveActivity
	 * then returns null. Any exception is logged, not thrown.
	 */
	private void startCameraIntent() {
		try{
			if (this.mContext instanceof ImageCaptureListener){
				// Registers this instance as the current image widget on the context, so the
				// context knows which widget the later result belongs to.
				this.listener = (ImageCaptureListener)this.mContext;
				((ImageCaptureListener)this.mContext).setCurrentImageInstance(this);
			}
			
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (cameraIntent.resolveActivity(mContext.getPackageManager()) != null) {
			    Uri photoURI = null;
			    File photoFile = new File(mContext.getExternalFilesDir(null),OMD_WIDGET_PICTURE_NAME);
		    	// The FileProvider authority is the application package name, so the manifest's
		    	// provider must declare that same authority.
		    	photoURI = FileProvider.getUriForFile(mContext,
		                mContext.getApplicationContext().getPackageName(),
		                photoFile);
			    
			 // Grant read permission on the photo URI to the camera app
			    cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				// The listener launches the intent, not this view, and it gets the output URI so
				// it can read the photo back afterwards.
				listener.onCaptureImageRequest(cameraIntent, photoURI);
			}
			
		}catch(Exception e){
			Log.e(TAG, Common.getStackTrace(e));
		}
		
	}

	private void removeImage() {
		try{
			
			this.clearValue();
			
			
		}catch(Exception e){
			Log.e(TAG, Common.getStackTrace(e));
		}
	}

	/**
	 * Decodes the captured image, shows it, then pushes it as JPEG at quality 50 in Base64. A
	 * missing file is only printed, leaving the preview and the value unchanged.
	 */
	public void setImage(Uri imageReference) {
		ImageView imageView = ((ImageView)findViewWithTag("imagePreview"));
		try {
			final Bitmap bmp = BitmapFactory.decodeStream(mContext.getContentResolver().openInputStream(imageReference));
			
			imageView.setImageBitmap(bmp);
			
			new AsyncSetValue(this.mContext, this.parentLayout, this.valueUpdater, this.getName(), this.getWidgetId(), convertToBase64(bmp, BITMAP_COMPRESSION_QUALITY), true, true).execute();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Base64.DEFAULT breaks the output into lines, and setValue decodes with the same flag, so
	 * stored strings round-trip.
	 */
	private String convertToBase64(Bitmap bmp, int quality) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		byte[] byteArray = stream.toByteArray();
		return Base64.encodeToString(byteArray, Base64.DEFAULT);
	}

	@Override
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getWidgetId() {
		return this.id;
	}

	public void setWidgetId(String id) {
		this.id = id;
	}

	@Override
	public String getValue() {
		// The cast assumes the preview drawable is always a BitmapDrawable, which holds as long as
		// it is set only through setImageBitmap.
		ImageView iv = ((ImageView)findViewWithTag("imagePreview"));
		BitmapDrawable bitmapD = (BitmapDrawable)iv.getDrawable();
		if (null != bitmapD){
			Bitmap bmp = bitmapD.getBitmap();
			if (null == bmp) return null;
			
			return convertToBase64(bmp, BITMAP_COMPRESSION_QUALITY);
		}else{
			return null;
		}
		
	}

	@Override
	public void setValue(String base64Img) {
		ImageView iv = ((ImageView)findViewWithTag("imagePreview"));
		byte[] decodedString = Base64.decode(base64Img, Base64.DEFAULT);
		iv.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));		
	}

	@Override
	public void setEditable(boolean editable) {
		Button addImageButton = (Button)findViewWithTag("addImageButton");
		Button removeImageButton = (Button)findViewWithTag("removeImageButton");
		addImageButton.setEnabled(editable);
		removeImageButton.setEnabled(editable);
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

	@Override
	public void clearValue() throws Exception {
		((ImageView)findViewWithTag("imagePreview")).setImageDrawable(null);
		new AsyncSetValue(this.mContext, this.parentLayout, this.valueUpdater, this.getName(), this.getWidgetId(), this.getValue(), true, true).execute();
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
		// Always false, whatever setRemoveFlag stored.
		return false;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setLinearLayout(LinearLayout ll) {
		this.parentLayout = ll;
	}

	@Override
	public void setRemoveFlag(boolean flag) {
		this.remove = flag;
	}
	
	/**
	 * Evaluates the widget's default expression against this attachment and only stores the
	 * result; the preview is not changed.
	 */
	protected void retrieveDefault(WidgetEntry we, TaskAttachmentEntry tae) {

		String defaultValue = tae.getEvaluatedStringDefaultValue(this.mContext, we.getDefaultValue());

		setDefaultValue(defaultValue);
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
}

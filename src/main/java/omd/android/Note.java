package omd.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import omd.android.db.DBHelper;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskDataManager;
import omd.android.util.Common;
import omd.android.util.ImageUtils;

/**
 * A note for the task given as extra "taskid": text, a category and sub-category, and (with the
 * allowNotePictures flow preference) pictures. OK saves it as a note attachment (type 1, sub type
 * "note"), with the category in reference and the sub-category in format; each picture becomes
 * an image attachment of the task.
 */
public class Note extends Activity {

	static final String TAG = Note.class.getName();
	private static final int CAMERA_REQUEST_CODE = 0xD001;
	private static final int GALLERY_REQUEST_CODE = 0xD002;
	private static final String PICTURE_NAME = "Temporary-OMD-Note-Picture.jpg";

	private String taskId;
	private EditText note;
	private Spinner category;
	private Spinner subCategory;
	private LinearLayout gallery;
	private final List<String[]> categories = new ArrayList<String[]>();
	private final List<String[]> subCategories = new ArrayList<String[]>();
	private final List<Bitmap> pictures = new ArrayList<Bitmap>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_with_category);
		taskId = getIntent().getStringExtra("taskid");
		note = findViewById(R.id.note);
		category = findViewById(R.id.noteCategory);
		subCategory = findViewById(R.id.noteSubCategory);
		gallery = findViewById(R.id.imageGallery);
		fill(category, categories, "select id, name from NoteCategory where configuration = ? order by name",
				String.valueOf(TaskDataManager.getBaseConfiguration(this)));
		category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				fill(subCategory, subCategories, "select id, name from NoteSubCategory where noteCategory = ? order by name",
						categories.get(position)[0]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		if (categories.isEmpty()) {
			subCategory.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads id and name rows into the list and the names into the spinner, which is hidden when
	 * there are none.
	 */
	private void fill(Spinner spinner, List<String[]> rows, String query, String argument) {
		rows.clear();
		List<String> names = new ArrayList<String>();
		synchronized (DBHelper.lock) {
			DBHelper helper = null;
			Cursor c = null;
			try {
				helper = DBHelper.getInstance(this);
				c = helper.getReadableDatabase().rawQuery(query, new String[] { argument });
				while (c.moveToNext()) {
					rows.add(new String[] { c.getString(0), c.getString(1) });
					names.add(c.getString(1));
				}
			} finally {
				if (c != null) c.close();
				if (helper != null) helper.close();
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (FlowPreferenceManager.getBooleanValue(this, FlowPreferenceManager.ALLOW_NOTE_PICTURES, false)) {
			menu.add(Menu.NONE, CAMERA_REQUEST_CODE, Menu.NONE, R.string.note_camera);
			menu.add(Menu.NONE, GALLERY_REQUEST_CODE, Menu.NONE, R.string.note_gallery);
		}
		menu.add(Menu.NONE, R.string.okButton, Menu.NONE, R.string.okButton).setIcon(R.drawable.check36)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == CAMERA_REQUEST_CODE) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					FileProvider.getUriForFile(this, getPackageName(), getPictureFile()));
			intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(intent, CAMERA_REQUEST_CODE);
		} else if (item.getItemId() == GALLERY_REQUEST_CODE) {
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), GALLERY_REQUEST_CODE);
		} else if (item.getItemId() == R.string.okButton) {
			save();
		}
		return true;
	}

	private File getPictureFile() {
		return new File(getExternalFilesDir(null), PICTURE_NAME);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}
		try {
			if ((requestCode & 0xffff) == CAMERA_REQUEST_CODE) {
				addPicture(ImageUtils.getBitmap(this, getPictureFile()));
			} else if ((requestCode & 0xffff) == GALLERY_REQUEST_CODE && data != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = FlowPreferenceManager.getIntValue(this, "imageSample", 8);
				addPicture(BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()), null, options));
			}
		} catch (Exception e) {
			Toast.makeText(this, R.string.failed_to_store_image, Toast.LENGTH_SHORT).show();
			Log.w(TAG, e);
		}
	}

	/**
	 * Shows the picture in the gallery; tapping it offers to remove it again.
	 */
	private void addPicture(final Bitmap picture) {
		pictures.add(picture);
		final ImageView imageView = new ImageView(this);
		imageView.setImageBitmap(picture);
		imageView.setAdjustViewBounds(true);
		int size = (int) (96 * getResources().getDisplayMetrics().density);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(Note.this).setMessage(R.string.removeImage)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								pictures.remove(picture);
								gallery.removeView(imageView);
							}
						}).setNegativeButton(R.string.no, null).show();
			}
		});
		gallery.addView(imageView);
	}

	void save() {
		String text = note.getText().toString().trim();
		if (text.isEmpty() && !FlowPreferenceManager.getBooleanValue(this, FlowPreferenceManager.ALLOW_EMPTY_NOTE, false)) {
			Toast.makeText(this, R.string.emptyNote, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("task", taskId);
			values.put("attachmentType", 1);
			values.put("subType", "note");
			values.put("content", text);
			if (!categories.isEmpty()) {
				values.put("reference", categories.get(category.getSelectedItemPosition())[1]);
			}
			if (!categories.isEmpty() && !subCategories.isEmpty()) {
				values.put("format", subCategories.get(subCategory.getSelectedItemPosition())[1]);
			}
			AttachmentDataManager.createAttachment(this, values, true);
			int quality = Math.max(FlowPreferenceManager.getIntValue(this, "compressQualityImage", 100), 10);
			for (Bitmap picture : pictures) {
				AttachmentDataManager.createImageAttachment(this, taskId, "image", picture, null, true, quality, null);
			}
			setResult(RESULT_OK);
			finish();
		} catch (Exception e) {
			Common.alert(this, R.string.dbFailure, e);
		}
	}
}

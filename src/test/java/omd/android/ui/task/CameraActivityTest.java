package omd.android.ui.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.time.Duration;

import omd.android.AgendaScreen;
import omd.android.R;
import omd.android.ShowRun;
import omd.android.db.tasks.TaskAttachmentEntry;

/** A picture taken from the task detail, as the camera app hands it back, on the stand-in's sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CameraActivityTest {

	@After
	public void tearDown() {
		ShowRun.stop();
	}

	@Test
	public void theCameraPictureIsStoredAndListedWithTheTasksAttachments() throws Exception {
		// the task is on site since 09:05, so its grid offers Camera
		Activity detail = AgendaScreen.open(AgendaScreen.launch("<TaskAttachment id=\"1\" version=\"1\" task=\"1001\" attachmentType=\"4\" "
				+ "subType=\"onSite\" createdOn=\"${today} 09:05:00\"/>"), "1001");

		// a camera app to answer the capture intent
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		shadowOf(detail.getPackageManager()).addActivityIfNotPresent(camera);
		// An implicit intent only resolves to activities that declare CATEGORY_DEFAULT.
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(detail.getPackageManager()).addIntentFilterForActivity(camera, capture);
		// The CAMERA permission is granted before CameraActivity starts.
		shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.CAMERA);

		CameraActivity cameraActivity = Robolectric.buildActivity(CameraActivity.class, AgendaScreen.tap(detail, "Camera")).setup().get();
		Intent asked = shadowOf(cameraActivity).getNextStartedActivityForResult().intent;
		// 400 px wide; reduced by a sample size of 8, that is 50 px.
		Bitmap picture = Bitmap.createBitmap(400, 240, Bitmap.Config.ARGB_8888);
		// The picture is written where EXTRA_OUTPUT points, as a camera app does.
		try (OutputStream out = cameraActivity.getContentResolver().openOutputStream((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result intent is null, so the picture is found only at EXTRA_OUTPUT.
		shadowOf(cameraActivity).receiveResult(asked, Activity.RESULT_OK, null);

		// Lets the picture be stored before the attachment list is opened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(detail).clickMenuItem(R.id.attachments);
		// The list activity is the one the attachments menu item started.
		TaskAttachmentListActivity list = Robolectric.buildActivity(TaskAttachmentListActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		// beside the on-site event, the picture
		assertEquals(2, list.getListAdapter().getCount());
		// the list is newest first, and the on-site event is at 09:05 of the day the test runs
		TaskAttachmentEntry stored = (TaskAttachmentEntry) list.getListAdapter().getItem(0);
		// Takes whichever of the two entries is not the on-site event, type 4.
		if (stored.getAttachmentType() == 4) stored = (TaskAttachmentEntry) list.getListAdapter().getItem(1);
		assertEquals(3, stored.getAttachmentType());
		assertEquals("image", stored.getSubType());
		assertEquals("1001", stored.getTask());
		assertEquals("JPEG", stored.getFormat());
		// decoded at the default sample size of 8
		assertEquals(50, BitmapFactory.decodeByteArray(stored.getBinaryContent(), 0, stored.getBinaryContent().length).getWidth());
	}
}

package omd.android.ui.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.nio.file.Path;
import java.time.Duration;

import omd.android.AgendaScreen;
import omd.android.MainActivity;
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
		ActivityController<MainActivity> controller = ShowRun.launch(MainActivity.class, Path.of("stubs/data"));
		controller.get().findViewById(R.id.sodAgreeButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the start of the day done, the agenda is created anew
		ShowRun.await(() -> ShowRun.texts(controller.get().getWindow().getDecorView()).contains("Boiler service"));
		TaskDetailActivity detail = AgendaScreen.open(controller.get(), "1001");

		// a camera app to answer the capture intent
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		shadowOf(detail.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(detail.getPackageManager()).addIntentFilterForActivity(camera, capture);
		shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.CAMERA);

		// a planned task's grid has no Camera button (it comes on site): the test starts CameraActivity with the intent the button builds
		CameraActivity cameraActivity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		Intent asked = shadowOf(cameraActivity).getNextStartedActivityForResult().intent;
		Bitmap picture = Bitmap.createBitmap(400, 240, Bitmap.Config.ARGB_8888);
		try (OutputStream out = cameraActivity.getContentResolver().openOutputStream((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(cameraActivity).receiveResult(asked, Activity.RESULT_OK, null);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(detail).clickMenuItem(R.id.attachments);
		TaskAttachmentListActivity list = Robolectric.buildActivity(TaskAttachmentListActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		TaskAttachmentEntry stored = (TaskAttachmentEntry) list.getListAdapter().getItem(0);
		assertEquals(3, stored.getAttachmentType());
		assertEquals("image", stored.getSubType());
		assertEquals("1001", stored.getTask());
		assertEquals("JPEG", stored.getFormat());
		// decoded at the default sample size of 8
		assertEquals(50, BitmapFactory.decodeByteArray(stored.getBinaryContent(), 0, stored.getBinaryContent().length).getWidth());
	}
}

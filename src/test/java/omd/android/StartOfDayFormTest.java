/*
 * Robolectric test that a photo taken for the start-of-day form is stored even when the form
 * activity is recreated during capture. The stub data is written to a temporary directory with an
 * sodMobileUI preference pointing at a MobileUI that holds one image widget. The test starts the
 * day and builds the form from the intent the main activity started. A fake camera lets the
 * capture intent resolve, and the test writes a JPEG to the requested output URI. The result goes
 * to the recreated instance, and the test waits for the attachment to name the widget.
 */
package omd.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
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
import java.nio.file.Files;
import java.nio.file.Path;

import omd.android.db.tasks.AttachmentDataManager;

/** The start-of-day form (FlowPreference sodMobileUI) that the start of the day hands over to. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartOfDayFormTest {

	@After
	public void tearDown() {
		ShowRun.stop();
	}

	@Test
	public void aPhotoTakenWhileTheFormWasRecreatedIsStored() throws Exception {
		// A temporary copy is used so the stub file in the repository is never changed.
		Path data = Files.createTempDirectory("sod");
		Files.writeString(data.resolve("MobileData.xml"), Files.readString(Path.of("stubs/data/MobileData.xml")).replace("</MobileData>",
				AgendaScreen.preferences("sodMobileUI", "vanCheck") + "<MobileUI id=\"2\" version=\"1\" configuration=\"1\" name=\"vanCheck\"/>"
				+ "<Widget id=\"9\" version=\"1\" mobileUI=\"2\" name=\"vanPhoto\" prompt=\"Van\" widgetType=\"image\" sortValue=\"1\" editable=\"true\" visible=\"true\"/></MobileData>"));
		ActivityController<MainActivity> main = ShowRun.launch(MainActivity.class, data);
		main.get().findViewById(R.id.sodAgreeButton).performClick();
		// Confirms the dialog that the agree button opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ActivityController<SODMobileUIActivity> form = Robolectric.buildActivity(SODMobileUIActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();

		// The fake camera activity is registered so that an activity exists for the capture
		// intent.
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		shadowOf(form.get().getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		// Implicit intents only match filters that declare CATEGORY_DEFAULT, so without it the
		// capture intent would find no activity.
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(form.get().getPackageManager()).addIntentFilterForActivity(camera, capture);
		// The camera permission is granted in advance, so the click leads straight to the capture
		// request checked below.
		shadowOf(form.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
		form.get().findViewById(R.id.sodMobileUILinearLayout).findViewWithTag("addImageButton").performClick();
		// The recorded request carries the URI the form expects the photo to be written to, under
		// EXTRA_OUTPUT.
		Intent asked = shadowOf(form.get()).getNextStartedActivityForResult().intent;
		try (OutputStream out = form.get().getContentResolver().openOutputStream((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			// Writes a 40 by 24 pixel JPEG at quality 90 to that URI, doing the camera's part.
			Bitmap.createBitmap(40, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}

		// the system recreates the form while the camera app is in front
		form.recreate();
		// After recreate, form.get() returns the new instance, not the one that sent the request.
		Activity recreated = form.get();
		// The result data is null because the photo is already at the output URI.
		shadowOf(recreated).receiveResult(asked, Activity.RESULT_OK, null);
		// Polls until the first mobile-UI attachment of sodMobileUI records a value for vanPhoto.
		ShowRun.await(() -> String.valueOf(AttachmentDataManager.getMobileUIAttachment(recreated, "sodMobileUI").get(0).getLocalExtra()).contains("vanPhoto="));
	}
}

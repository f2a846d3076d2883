/*
 * Checks the app details screen under Robolectric. MainActivity is launched on the sample data,
 * and its appDetails menu item starts AppDetails, which must show the version and a last
 * synchronization time. Its Send button, once confirmed, starts SendSupportInfoActivity. That
 * activity's result is fed back to AppDetails, which must toast "Finished". Some file under
 * ShowRun.served's uploads directory must then name the support zip and the build.
 */
package omd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** AppDetails opened from MainActivity's menu, and its Send button's support upload to the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppDetailsTest {

	@After
	public void tearDown() {
		// Each test launches through ShowRun, so each one ends with ShowRun.stop.
		ShowRun.stop();
	}

	@Test
	public void showsVersionAndLastSynchronizationAndSendsTheSupportInfo() throws Exception {
		MainActivity main = ShowRun.launch(MainActivity.class, Path.of("stubs/data")).get();
		shadowOf(main).clickMenuItem(R.id.appDetails);
		AppDetails details = Robolectric.buildActivity(AppDetails.class, shadowOf(main).getNextStartedActivity()).setup().get();
		String texts = ShowRun.texts(details.getWindow().getDecorView());
		// (?s) lets .* span line breaks. The version line must be exactly "1.0 (Build 1)", and the
		// line after "Last synchronization" must begin with a time such as 9:05 or 14:30.
		assertTrue(texts, texts.matches("(?s).*\n1\\.0 \\(Build 1\\)\n.*\nLast synchronization\n\\d\\d?:\\d\\d.*"));

		details.findViewById(R.id.sendSupportInfo).performClick();
		// The Send button asks first, and only the positive answer goes on. Idling the main looper
		// runs the queued work before the started activity is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult send = shadowOf(details).getNextStartedActivityForResult();
		SendSupportInfoActivity sending = Robolectric.buildActivity(SendSupportInfoActivity.class, send.intent).setup().get();
		// Waits until the sending activity is finishing; only then is its result code read.
		ShowRun.await(sending::isFinishing);
		// Robolectric does not deliver the result by itself, so it is handed to AppDetails here,
		// which turns it into the toast checked next.
		shadowOf(details).receiveResult(send.intent, shadowOf(sending).getResultCode(), null);
		assertEquals("Finished", ShadowToast.getTextOfLatestToast());
		// the stand-in keeps each upload's content; the support zip's names the database and the build
		boolean kept = false;
		try (Stream<Path> files = Files.walk(ShowRun.served.resolve("uploads"))) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String upload = Files.readString(file);
				// The |= keeps kept true once any file matches, whatever order Files.walk yields
				// the files in.
				kept |= upload.contains("content=\"omd-mobile.zip\"") && upload.contains("extra=\"Build 1\"");
			}
		}
		assertTrue(kept);
	}
}

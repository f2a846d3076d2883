/*
 * Checks a change of user started from the settings. MainActivity runs on a temporary copy of the
 * sample data, beside a second file, MobileData-tech02.xml, in which tech02 replaces tech01 and
 * task 1001 becomes 2001. A first change is answered No and must leave the stored settings and
 * task 1001 as they were. A second change is answered Yes and must end with task 2001 present and
 * task 1001 gone.
 */
package omd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import omd.android.db.tasks.TaskDataManager;

/** A user change in the settings opened from MainActivity's menu, answered in ChangeUserActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChangeUserTest {

	/**
	 * The application context through which the settings and the task data are read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		ShowRun.stop();
	}

	@Test
	public void noKeepsTheUserAndTheDataYesWipesAndDownloadsTheNewUsers() throws Exception {
		// the stand-in serves tech02 a task 2001 instead of 1001
		Path data = Files.createTempDirectory("users");
		String sample = Files.readString(Path.of("stubs/data/MobileData.xml"));
		Files.writeString(data.resolve("MobileData.xml"), sample);
		// The replacements are plain text: every tech01 becomes tech02, and only the Task element
		// with id 1001 is renamed, so the two users' data differ in that one task.
		Files.writeString(data.resolve("MobileData-tech02.xml"), sample.replace("tech01", "tech02").replace("<Task id=\"1001\"", "<Task id=\"2001\""));
		MainActivity main = ShowRun.launch(MainActivity.class, data).get();
		// an open attachment makes ChangeUserActivity ask
		shadowOf(main).clickMenuItem(R.id.returnToDeparturePoint);
		// Confirming this question and idling the looper finishes the step before the settings are
		// opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Password, config and host are changed along with the username, so the No answer must
		// undo all four.
		changeUser(main, AlertDialog.BUTTON_NEGATIVE, "password", "other", "config", "2", "host", "127.0.0.2");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		// Joining the four values into one string makes a failure show every mismatch at once; the
		// expected values are the ones in place before the change.
		assertEquals("tech01 secret 1 127.0.0.1", settings.getString("username", null) + " " + settings.getString("password", null)
				+ " " + settings.getString("config", null) + " " + settings.getString("host", null));
		assertNotNull(TaskDataManager.getTaskEntry(app, "1001"));

		changeUser(main, AlertDialog.BUTTON_POSITIVE);
		// Waits until task 2001 appears, so the check that task 1001 is gone runs on the new
		// user's data.
		ShowRun.await(() -> TaskDataManager.getTaskEntry(app, "2001") != null);
		assertNull(TaskDataManager.getTaskEntry(app, "1001"));
	}

	/** Settings from the menu, the username set to tech02 and the others given (name, value, …), back, and the answer to the question. */
	private void changeUser(MainActivity main, int answer, String... others) {
		shadowOf(main).clickMenuItem(R.id.settings);
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((EditTextPreference) settings.findPreference("username")).setText("tech02");
		// others must hold name, value pairs, which is why the loop steps by two.
		for (int i = 0; i < others.length; i += 2) {
			((EditTextPreference) settings.findPreference(others[i])).setText(others[i + 1]);
		}
		settings.onBackPressed();
		// Leaving the settings starts ChangeUserActivity. It is built from the started intent, and
		// its setup shows the question answered next.
		Robolectric.buildActivity(ChangeUserActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
		// answer is a dialog button constant, BUTTON_POSITIVE or BUTTON_NEGATIVE.
		ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

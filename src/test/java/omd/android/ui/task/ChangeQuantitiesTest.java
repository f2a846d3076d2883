/*
 * Robolectric test of the checklist form (ChangeQuantities) on task 1001. It checks that the
 * form's values persist and that its rule stays confirmed once handled. The stub data is patched
 * so the checklist may be opened from the detail and the rule lists the tooHotCheck MobileUI. The
 * test starts the day, puts the task on site, enters a temperature of 95 and picks a result, then
 * confirms the rule in RuleActivity. Each step waits until the attachment's stored localExtra
 * shows the new value. The form is then reopened; it must show the stored values and finish
 * without starting the rule again.
 */
package omd.android.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import omd.android.AgendaScreen;
import omd.android.MainActivity;
import omd.android.R;
import omd.android.ShowRun;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskDataManager;
import omd.android.ui.widgets.ListOfValues;

/** The "Service checklist" form of stubs/data (rule tooHot: temperature > 80), opened from the task detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChangeQuantitiesTest {

	@After
	public void tearDown() {
		ShowRun.stop();
	}

	@Test
	public void reopenedFormShowsItsValuesAndKeepsTheRuleConfirmed() throws Exception {
		// the checklist gets its button in the task detail; the rule lists a widget of a type that
		// can't be built, then a checkbox
		Path data = Files.createTempDirectory("form");
		// The first replace adds standaloneAllowed to the form, the second attaches the listQuery
		// to the rule whose condition ends in 80, and the third adds the two-widget MobileUI.
		Files.writeString(data.resolve("MobileData.xml"), Files.readString(Path.of("stubs/data/MobileData.xml"))
				.replace("form=\"true\"", "form=\"true\" standaloneAllowed=\"true\"")
				.replace("&gt; 80\"", "&gt; 80\" listQuery=\"tooHotCheck\"")
				.replace("</MobileData>", "<MobileUI id=\"2\" version=\"1\" configuration=\"1\" name=\"tooHotCheck\"/>"
						+ "<Widget id=\"9\" version=\"1\" mobileUI=\"2\" name=\"gauge\" widgetType=\"gauge\" sortValue=\"1\" editable=\"true\" visible=\"true\"/>"
						+ "<Widget id=\"10\" version=\"1\" mobileUI=\"2\" name=\"bled\" prompt=\"Radiators bled\" widgetType=\"boolean\" sortValue=\"2\" editable=\"true\" visible=\"true\"/></MobileData>"));
		ActivityController<MainActivity> main = ShowRun.launch(MainActivity.class, data);
		main.get().findViewById(R.id.sodAgreeButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until the agenda shows the task before opening its detail.
		ShowRun.await(() -> ShowRun.texts(main.get().getWindow().getDecorView()).contains("Boiler service"));
		Activity detail = AgendaScreen.open(main.get(), "1001");

		AgendaScreen.tap(detail, "On site");
		// on site asks about the other task on the way and for the mileage: OK to each
		ShowRun.await(() -> {
			AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
			if (asked != null && asked.isShowing()) {
				asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			return TaskDataManager.isEditable(detail);
		});
		ChangeQuantities form = openForm(detail);
		// The attachment id is what stored uses to read the saved values.
		String id = form.getIntent().getStringExtra("taskAttachmentId");
		// The counter view opens a dialog with an EditText for the value.
		form.findWidget("temperature").getView().findViewWithTag("counter").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("95");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A value of 95 exceeds the rule's limit of 80, so OK will later start the rule screen.
		ShowRun.await(() -> stored(id).contains("temperature=\"95\""));
		// a plain option widget lists its two options, by description: Follow-up needed, Works
		ListOfValues result = (ListOfValues) form.findWidget("result");
		assertEquals(2, result.getAdapter().getCount());
		// Index 1 is the second option, Works, which is stored as "ok".
		result.getSpinner().setSelection(1);
		ShowRun.await(() -> stored(id).contains("result=\"ok\""));

		AgendaScreen.menu(form, "OK");
		// Because the temperature breaks the rule, OK starts RuleActivity instead of closing the
		// form.
		Intent rule = shadowOf(form).getNextStartedActivity();
		Activity ruleActivity = Robolectric.buildActivity(RuleActivity.class, rule).setup().get();
		assertTrue(ShowRun.texts(ruleActivity.getWindow().getDecorView()).contains("Temperature above 80 degrees"));
		// The checkbox belongs to the bled widget, since the gauge widget is not built.
		ruleActivity.findViewById(R.id.ruleWidgetList).findViewWithTag("checkBox").performClick();
		ShowRun.await(() -> stored(id).contains("bled=\"true\""));
		ruleActivity.onBackPressed();
		// The result is delivered to the form by hand, after the rule screen has been closed.
		shadowOf(form).receiveResult(rule, Activity.RESULT_OK, null);
		form.onBackPressed();

		ChangeQuantities reopened = openForm(detail);
		assertEquals("95", reopened.findWidget("temperature").getValue());
		assertEquals("ok", reopened.findWidget("result").getValue());
		AgendaScreen.menu(reopened, "OK");
		// With the rule already confirmed, OK starts no further activity.
		assertNull(shadowOf(reopened).getNextStartedActivity());
		assertTrue(stored(id).contains("tooHot=\"confirmed\""));
	}

	/**
	 * Builds a fresh form from the intent that tapping the checklist button on the detail returns.
	 */
	private static ChangeQuantities openForm(Activity detail) {
		return Robolectric.buildActivity(ChangeQuantities.class, AgendaScreen.tap(detail, "Service checklist")).setup().visible().get();
	}

	/**
	 * Reads the localExtra column of the TaskAttachment row with this id; get(0) needs that row to
	 * exist.
	 */
	private static String stored(String id) {
		return AttachmentDataManager.loadEntries(RuntimeEnvironment.getApplication(), "select localExtra from TaskAttachment where id = ?", new String[] {id}).get(0).getLocalExtra();
	}
}

package omd.android.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import omd.android.MainActivity;
import omd.android.R;
import omd.android.ShowRun;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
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
		// the checklist gets its button in the task detail
		Path data = Files.createTempDirectory("form");
		Files.writeString(data.resolve("MobileData.xml"), Files.readString(Path.of("stubs/data/MobileData.xml"))
				.replace("form=\"true\"", "form=\"true\" standaloneAllowed=\"true\""));
		ActivityController<MainActivity> main = ShowRun.launch(MainActivity.class, data);
		main.get().findViewById(R.id.sodAgreeButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShowRun.await(() -> ShowRun.texts(main.get().getWindow().getDecorView()).contains("Boiler service"));
		ListView agenda = main.get().findViewById(R.id.agenda_list_view);
		int row = 0;
		while (!(agenda.getItemAtPosition(row) instanceof TaskEntry && "Boiler service".equals(((TaskEntry) agenda.getItemAtPosition(row)).getName()))) row++;
		agenda.performItemClick(agenda.getAdapter().getView(row, null, agenda), row, row);
		Activity detail = Robolectric.buildActivity(TaskDetailActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().visible().get();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		tap(detail, "On site");
		// on site asks about the other task on the way and for the mileage: OK to each
		ShowRun.await(() -> {
			AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
			if (asked != null && asked.isShowing()) {
				asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			return TaskDataManager.isEditable(detail);
		});
		ChangeQuantities form = openForm(detail);
		String id = form.getIntent().getStringExtra("taskAttachmentId");
		form.findWidget("temperature").getView().findViewWithTag("counter").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("95");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShowRun.await(() -> stored(id).contains("temperature=\"95\""));
		// a plain option widget lists its two options, by description: Follow-up needed, Works
		ListOfValues result = (ListOfValues) form.findWidget("result");
		assertEquals(2, result.getAdapter().getCount());
		result.getSpinner().setSelection(1);
		ShowRun.await(() -> stored(id).contains("result=\"ok\""));

		ok(form);
		Intent rule = shadowOf(form).getNextStartedActivity();
		Activity ruleActivity = Robolectric.buildActivity(RuleActivity.class, rule).setup().get();
		assertTrue(ShowRun.texts(ruleActivity.getWindow().getDecorView()).contains("Temperature above 80 degrees"));
		ruleActivity.onBackPressed();
		shadowOf(form).receiveResult(rule, Activity.RESULT_OK, null);
		form.onBackPressed();

		ChangeQuantities reopened = openForm(detail);
		assertEquals("95", reopened.findWidget("temperature").getValue());
		assertEquals("ok", reopened.findWidget("result").getValue());
		ok(reopened);
		assertNull(shadowOf(reopened).getNextStartedActivity());
		assertTrue(stored(id).contains("tooHot=\"confirmed\""));
	}

	/** Taps the task detail's button with the label, built as its grid builds it (the grid lays out only the rows on screen). */
	private static void tap(Activity detail, String label) {
		GridView grid = detail.findViewById(R.id.taskDetailGrid);
		for (int i = 0; i < grid.getCount(); i++) {
			TextView button = (TextView) grid.getAdapter().getView(i, null, grid);
			if (label.contentEquals(button.getText())) button.performClick();
		}
	}

	private static ChangeQuantities openForm(Activity detail) {
		tap(detail, "Service checklist");
		return Robolectric.buildActivity(ChangeQuantities.class, shadowOf(detail).getNextStartedActivity()).setup().visible().get();
	}

	/** Taps OK in the form's options menu, which Robolectric does not build: the test builds it as the framework does. */
	private static void ok(ChangeQuantities form) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Menu menu = new RoboMenu(form);
		form.onCreateOptionsMenu(menu);
		form.onOptionsItemSelected(menu.getItem(0));
	}

	private static String stored(String id) {
		return AttachmentDataManager.loadEntries(RuntimeEnvironment.getApplication(), "select localExtra from TaskAttachment where id = ?", new String[] {id}).get(0).getLocalExtra();
	}
}

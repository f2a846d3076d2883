/*
 * Presses each state button of two tasks opened from the agenda and checks the events stored for
 * them. Task 1001 goes on the way with a mileage, comes on site, pauses with a chosen break type
 * and plays again. Task 1002 is cancelled with a reason picked from a list. Dialogs are confirmed
 * through their positive buttons. Activities started for a result are built from the detail's next
 * started intent, and their result is fed back by hand. At the end all type 4 attachment rows, in
 * id order, must match the pressed sequence.
 */
package omd.android.ui.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import omd.android.AgendaScreen;
import omd.android.BreakTypeActivity;
import omd.android.MainActivity;
import omd.android.R;
import omd.android.ReasonForDisruptionListActivity;
import omd.android.ShowRun;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;

/** The state buttons of the task detail, opened from the agenda, on the stand-in's tasks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TaskWorkflowTest {

	@After
	public void tearDown() {
		ShowRun.stop();
	}

	@Test
	public void stateButtonsStoreTheirEvents() throws Exception {
		// Pausing is allowed only through this preference, so without it there would be no Task
		// pause button.
		MainActivity main = AgendaScreen.launch(AgendaScreen.preferences("allowPausingTask", "true")
				+ "<BreakType id=\"1\" version=\"1\" configuration=\"1\" name=\"fuel\" description=\"Fuel stop\"/>"
				+ "<BreakType id=\"2\" version=\"1\" configuration=\"1\" name=\"lunch\" description=\"Lunch\"/>"
				// translated only into German: the English device lists it under its description
				+ "<BreakTypeTranslation id=\"1\" version=\"1\" breakType=\"2\" locale=\"de\" text=\"Mittagspause\"/>"
				+ "<ReasonForDisruption id=\"1\" version=\"1\" configuration=\"1\" value=\"absent\" name=\"Customer absent\"/>");

		Activity detail = AgendaScreen.open(main, "1001");
		AgendaScreen.tap(detail, "Go");
		// The mileage typed into the Go dialog becomes the content of the onTheWay event.
		AlertDialog go = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) go.findViewById(R.id.goMilage)).setText("4711");
		go.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AgendaScreen.tap(detail, "On site");
		// The on-site confirmation appears later, so the test waits until a dialog other than the
		// Go dialog is the latest.
		ShowRun.await(() -> ShadowAlertDialog.getLatestAlertDialog() != go);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AgendaScreen.tap(detail, "Task pause");
		ShadowActivity.IntentForResult pause = shadowOf(detail).getNextStartedActivityForResult();
		BreakTypeActivity breakType = Robolectric.buildActivity(BreakTypeActivity.class, pause.intent).setup().visible().get();
		Spinner breakTypes = breakType.findViewById(R.id.breakTypeSpinner);
		// Both break types are offered; entry 1 is lunch, shown by its description because it has
		// no English translation.
		assertEquals(2, breakTypes.getCount());
		breakTypes.setSelection(1);
		AgendaScreen.menu(breakType, "OK");
		// Only the result code is passed back; the pause event still records lunch as its
		// reference, so the choice reaches it without a data intent.
		shadowOf(detail).receiveResult(pause.intent, shadowOf(breakType).getResultCode(), null);
		AgendaScreen.tap(detail, "Task play");

		Activity other = AgendaScreen.open(main, "1002");
		AgendaScreen.tap(other, "No service");
		ReasonForDisruptionListActivity reasons = Robolectric.buildActivity(ReasonForDisruptionListActivity.class,
				shadowOf(other).getNextStartedActivityForResult().intent).setup().get();
		ListView list = reasons.getListView();
		// Clicks the first reason, which opens a confirmation dialog.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the confirmation finish before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();

		String events = "";
		for (TaskAttachmentEntry event : AttachmentDataManager.loadEntries(main,
				"select * from TaskAttachment where attachmentType = 4 order by id", null)) {
			events += event.getTask() + " " + event.getSubType() + " " + event.getContent() + " " + event.getReference() + "\n";
		}
		// The cancel event stores an empty content, not null, and the reason value absent as its
		// reference, while the pause event refers to the break type by its name.
		assertEquals("1001 onTheWay 4711 null\n1001 onSite null null\n1001 pause null lunch\n1001 play null null\n"
				+ "1002 canceled  absent\n", events);
	}
}

package omd.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Path;

/** MainActivity on the stand-in's sample data (stubs/data) and the broker, as the start command runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainActivityTest {

	@After
	public void tearDown() {
		ShowRun.stop();
	}

	@Test
	public void showsTodaysTasksOnceTheDayIsStarted() throws Exception {
		// launch copies stubs/data, so this run leaves the folder in the repository untouched.
		ActivityController<MainActivity> controller = ShowRun.launch(MainActivity.class, Path.of("stubs/data"));
		// the sample does not set showPicknPackIcon
		assertEquals(View.GONE, controller.get().findViewById(R.id.picknpackTab).getVisibility());
		// The tasks appear only after the day is agreed to and the confirmation dialog's positive
		// button is pressed.
		controller.get().findViewById(R.id.sodAgreeButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// (?s) lets .* cross line breaks; the pattern also requires Boiler service to be shown
		// before Pump repair.
		ShowRun.await(() -> ShowRun.texts(controller.get().getWindow().getDecorView()).matches("(?s).*Boiler service.*Pump repair.*"));
	}

	@Test
	public void endOfDayRowOpensEndOfDay() throws Exception {
		// debug lets the row open with tasks still open, among them 1001, paused by an event from the
		// back end that does not name the state it was paused in
		MainActivity main = AgendaScreen.launch(AgendaScreen.preferences("debug", "true")
				+ "<TaskAttachment id=\"1\" version=\"1\" task=\"1001\" attachmentType=\"4\" subType=\"pause\" createdOn=\"${today} 08:30:00\"/>");
		ListView agenda = main.findViewById(R.id.agenda_list_view);
		int row = 0;
		while (row < agenda.getCount() && !(agenda.getItemAtPosition(row) instanceof EndOfDayEntry)) row++;
		agenda.performItemClick(agenda.getAdapter().getView(row, null, agenda), row, row);
		assertEquals(EndOfDayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}

package omd.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import omd.android.db.tasks.TaskEntry;
import omd.android.ui.task.TaskDetailActivity;

/** Test helper: the agenda of today's tasks and the task detail it opens, on the sample data. */
public final class AgendaScreen {

	private AgendaScreen() {
	}

	/**
	 * Launches MainActivity (ShowRun.launch) on stubs/data with the given elements added to its
	 * MobileData and the start of the day off; the reload then shows the agenda.
	 */
	public static ActivityController<MainActivity> launch(String elements) throws Exception {
		Path data = Files.createTempDirectory("agenda");
		Files.writeString(data.resolve("MobileData.xml"), Files.readString(Path.of("stubs/data/MobileData.xml")).replace("</MobileData>",
				"<FlowPreference id=\"90\" version=\"1\" configuration=\"1\" name=\"showStartOfTheDay\" value=\"false\"/>"
				+ elements + "</MobileData>"));
		ActivityController<MainActivity> controller = ShowRun.launch(MainActivity.class, data);
		shadowOf(controller.get()).clickMenuItem(R.id.reload);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The agenda row of the task. */
	public static int row(ListView agenda, String taskId) {
		int row = 0;
		while (!(agenda.getItemAtPosition(row) instanceof TaskEntry && ((TaskEntry) agenda.getItemAtPosition(row)).getId().equals(taskId))) row++;
		return row;
	}

	/** Taps the task's agenda row and starts the detail screen with the intent the agenda builds. */
	public static Activity open(MainActivity main, String taskId) {
		ListView agenda = main.findViewById(R.id.agenda_list_view);
		int row = row(agenda, taskId);
		agenda.performItemClick(agenda.getAdapter().getView(row, null, agenda), row, row);
		return Robolectric.buildActivity(TaskDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
	}

	/** Taps the detail grid's button labelled so, a second after the last tap (the shared Debouncer). */
	public static void tap(Activity detail, String label) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		GridView grid = detail.findViewById(R.id.taskDetailGrid);
		int i = 0;
		while (!label.equals(((Button) grid.getAdapter().getView(i, null, grid)).getText().toString())) i++;
		grid.getAdapter().getView(i, null, grid).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

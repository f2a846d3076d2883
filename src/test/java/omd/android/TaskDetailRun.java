package omd.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import omd.android.db.tasks.TaskEntry;
import omd.android.ui.task.TaskDetailActivity;

/** Test helper: a task's detail opened from its agenda row, as a user opens it, and its icons tapped. */
public final class TaskDetailRun {

	private TaskDetailRun() {
	}

	/** A data folder whose MobileData is the sample's with these flow preferences (name, value, …) and no start of the day. */
	public static Path data(String... preferences) throws IOException {
		String added = "<FlowPreference id=\"90\" version=\"1\" configuration=\"1\" name=\"showStartOfTheDay\" value=\"false\"/>";
		for (int i = 0; i < preferences.length; i += 2) {
			added += "<FlowPreference id=\"" + (91 + i) + "\" version=\"1\" configuration=\"1\" name=\"" + preferences[i]
					+ "\" value=\"" + preferences[i + 1].replace("<", "&lt;").replace(">", "&gt;") + "\"/>";
		}
		Path data = Files.createTempDirectory("detail");
		Files.writeString(data.resolve("MobileData.xml"),
				Files.readString(Path.of("stubs/data/MobileData.xml")).replace("<Status id=\"1\"", added + "<Status id=\"1\""));
		return data;
	}

	/** Reloads the agenda (without the start of the day it then lists the tasks), taps the task's row and starts the detail it asks for. */
	public static TaskDetailActivity open(ActivityController<MainActivity> main, String taskId) {
		shadowOf(main.get()).clickMenuItem(R.id.reload);
		shadowOf(Looper.getMainLooper()).idle();
		ListView agenda = main.get().findViewById(R.id.agenda_list_view);
		int row = 0;
		while (row < agenda.getCount() && !(agenda.getItemAtPosition(row) instanceof TaskEntry
				&& taskId.equals(((TaskEntry) agenda.getItemAtPosition(row)).getId()))) row++;
		agenda.performItemClick(agenda.getAdapter().getView(row, null, agenda), row, row);
		return Robolectric.buildActivity(TaskDetailActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
	}

	/** Taps the detail's icon with this label, a second after the last tap (the shared Debouncer reads SystemClock). */
	public static void tap(TaskDetailActivity detail, int label) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		GridView grid = detail.findViewById(R.id.taskDetailGrid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Button icon = (Button) grid.getAdapter().getView(i, null, grid);
			if (icon.getText().toString().equals(detail.getString(label))) icon.performClick();
		}
	}
}

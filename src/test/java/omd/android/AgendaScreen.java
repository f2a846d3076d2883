package omd.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.UnaryOperator;

import omd.android.db.tasks.TaskEntry;
import omd.android.ui.task.TaskDetailActivity;

/** Test helper: the agenda of today's tasks, the task detail it opens and the screens' options menus, on the sample data. */
public final class AgendaScreen {

	private AgendaScreen() {
	}

	/**
	 * Launches MainActivity (ShowRun.launch) on stubs/data with edit applied to its MobileData and
	 * the start of the day off; the reload then shows the agenda (in the activity it creates anew).
	 */
	public static MainActivity launch(UnaryOperator<String> edit) throws Exception {
		// A temporary copy is used so the edit never changes stubs/data.
		Path data = Files.createTempDirectory("agenda");
		Files.writeString(data.resolve("MobileData.xml"), edit.apply(Files.readString(Path.of("stubs/data/MobileData.xml"))).replace("</MobileData>",
				"<FlowPreference id=\"90\" version=\"1\" configuration=\"1\" name=\"showStartOfTheDay\" value=\"false\"/></MobileData>"));
		ActivityController<MainActivity> controller = ShowRun.launch(MainActivity.class, data);
		// The reload creates the activity anew, so the controller's current activity is returned,
		// not the one that was launched.
		shadowOf(controller.get()).clickMenuItem(R.id.reload);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** Launches as above with the given elements added to the MobileData. */
	public static MainActivity launch(String elements) throws Exception {
		return launch(data -> data.replace("</MobileData>", elements + "</MobileData>"));
	}

	/** The FlowPreference elements of these names and values (name, value, …), the values escaped. */
	public static String preferences(String... preferences) {
		String elements = "";
		for (int i = 0; i < preferences.length; i += 2) {
			// Ids start at 91 and step by 2 (91, 93, …), so they do not clash with id 90 above.
			// Arguments come in name and value pairs. Only "<" and ">" are escaped, so values must
			// not contain quotes or "&".
			elements += "<FlowPreference id=\"" + (91 + i) + "\" version=\"1\" configuration=\"1\" name=\"" + preferences[i]
					+ "\" value=\"" + preferences[i + 1].replace("<", "&lt;").replace(">", "&gt;") + "\"/>";
		}
		return elements;
	}

	/** The agenda row of the task. */
	public static int row(ListView agenda, String taskId) {
		int row = 0;
		while (!(agenda.getItemAtPosition(row) instanceof TaskEntry && ((TaskEntry) agenda.getItemAtPosition(row)).getId().equals(taskId))) row++;
		return row;
	}

	/** Taps the task's agenda row and starts the detail screen with the intent the agenda builds. */
	public static TaskDetailActivity open(MainActivity main, String taskId) {
		ListView agenda = main.findViewById(R.id.agenda_list_view);
		int row = row(agenda, taskId);
		// The row view is built from the adapter, because the list may not have laid out that row.
		agenda.performItemClick(agenda.getAdapter().getView(row, null, agenda), row, row);
		return Robolectric.buildActivity(TaskDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
	}

	/**
	 * Taps the detail grid's button labelled so (built as the grid builds it: the grid lays out only
	 * the rows on screen), a second after the last tap (the shared Debouncer); returns the Intent the tap started.
	 */
	public static Intent tap(Activity detail, String label) {
		// One second has to pass since the last tap, or the shared Debouncer drops this one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		GridView grid = detail.findViewById(R.id.taskDetailGrid);
		int i = 0;
		while (!label.equals(((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString())) i++;
		grid.getAdapter().getView(i, null, grid).performClick();
		// Running the main looper lets the tap's posted work start its activity before the intent
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(detail).getNextStartedActivity();
	}

	/**
	 * Selects the activity's options menu item of that title, a second after the last tap; Robolectric
	 * does not build the options menu, so this builds it as the framework does.
	 */
	public static void menu(Activity activity, String title) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		int i = 0;
		while (!title.equals(menu.getItem(i).getTitle().toString())) i++;
		activity.onOptionsItemSelected(menu.getItem(i));
		shadowOf(Looper.getMainLooper()).idle();
	}
}

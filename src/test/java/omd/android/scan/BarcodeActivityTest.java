package omd.android.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import omd.android.MainActivity;
import omd.android.R;
import omd.android.ShowRun;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskEntry;
import omd.android.ui.task.BarcodeDialogActivity;
import omd.android.ui.task.TaskDetailActivity;

/** The barcodes job: BarcodeActivity as the task grid starts it, on the stand-in's sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class BarcodeActivityTest {

	@After
	public void tearDown() {
		ShowRun.stop();
	}

	/**
	 * Pump repair's task grid once the technician is on site: its agenda row (without the start of
	 * the day), then the grid's "On site"; edit changes the sample's MobileData first.
	 */
	public static GridView onSiteGrid(UnaryOperator<String> edit) throws Exception {
		Path data = Files.createTempDirectory("onsite");
		Files.writeString(data.resolve("MobileData.xml"), edit.apply(Files.readString(Path.of("stubs/data/MobileData.xml")).replace("<Status id=\"1\"",
				"<FlowPreference id=\"90\" version=\"1\" configuration=\"1\" name=\"showStartOfTheDay\" value=\"false\"/><Status id=\"1\"")));
		ActivityController<MainActivity> main = ShowRun.launch(MainActivity.class, data);
		shadowOf(main.get()).clickMenuItem(R.id.reload);
		shadowOf(Looper.getMainLooper()).idle();
		ListView agenda = main.get().findViewById(R.id.agenda_list_view);
		int row = 0;
		while (!(agenda.getItemAtPosition(row) instanceof TaskEntry && "Pump repair".equals(((TaskEntry) agenda.getItemAtPosition(row)).getName()))) row++;
		agenda.performItemClick(agenda.getAdapter().getView(row, null, agenda), row, row);
		TaskDetailActivity task = Robolectric.buildActivity(TaskDetailActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().visible().get();
		GridView grid = task.findViewById(R.id.taskDetailGrid);
		tap(grid, "On site");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return grid;
	}

	/** Taps the grid's button of that label, a second after the last tap; returns the Intent the tap started. */
	public static Intent tap(GridView grid, String label) {
		next(null);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView button = (TextView) grid.getAdapter().getView(i, null, grid);
			if (label.equals(button.getText().toString())) button.performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((Activity) grid.getContext()).getNextStartedActivity();
	}

	/** Lets a second pass, so that the shared debouncer takes the next tap; passes the value on. */
	public static <T> T next(T value) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return value;
	}

	/** Taps the activity's options menu item of that title, a second after the last tap. */
	public static void menu(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(next(activity));
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) activity.onOptionsItemSelected(menu.getItem(i));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Content and quantity of Pump repair's rows of that subType. */
	public static List<String> rows(Context context, String subType) {
		List<String> rows = new ArrayList<String>();
		for (TaskAttachmentEntry row : AttachmentDataManager.loadEntries(context,
				"select * from TaskAttachment where task = 1002 and subType = ? order by id", new String[] { subType })) {
			rows.add(row.getContent() + " " + row.getQuantity());
		}
		return rows;
	}

	@Test
	public void okStoresTheProductCodeAsMaterialAndTheOtherCodeInTheBarcodeRow() throws Exception {
		GridView grid = onSiteGrid(UnaryOperator.identity());
		BarcodeActivity barcodes = Robolectric.buildActivity(BarcodeActivity.class, tap(grid, "Barcode")).setup().visible().get();
		barcodes.findViewById(R.id.barCodeManualScan).performClick();
		ShadowActivity.IntentForResult typing = shadowOf(barcodes).getNextStartedActivityForResult();
		BarcodeDialogActivity dialog = Robolectric.buildActivity(BarcodeDialogActivity.class, typing.intent).setup().visible().get();
		// 11 shares the gasket's hash bucket, so the gasket's code comes last in the list
		((EditText) dialog.findViewById(R.id.barcodeText)).setText("11\n4006381333931");
		menu(dialog, "OK");
		shadowOf(barcodes).receiveResult(typing.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

		menu(barcodes, "OK");
		assertEquals("[1 0.0]", rows(barcodes, "material").toString());
		assertEquals("[11 0.0]", rows(barcodes, "barcode").toString());
		assertTrue(barcodes.isFinishing());
	}
}

package omd.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import omd.android.db.tasks.TaskEntry;

/** The day's loading list, opened from the agenda's context menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LoadingListTest {

	@After
	public void tearDown() {
		ShowRun.stop();
	}

	@Test
	public void loadingListSumsTheDaysPlannedItemsPerProduct() throws Exception {
		Path data = Files.createTempDirectory("loading");
		Files.writeString(data.resolve("MobileData.xml"), Files.readString(Path.of("stubs/data/MobileData.xml")).replace("</MobileData>",
				"<FlowPreference id=\"90\" version=\"1\" configuration=\"1\" name=\"showStartOfTheDay\" value=\"false\"/>"
				+ item(1, 1001, "Gasket", "P-100", 2) + item(2, 1002, "Gasket", "P-100", 4) + item(3, 1003, "Gasket", "P-100", 3)
				+ item(4, 1002, "Pressure valve", "P-200", 1) + "</MobileData>"));
		ActivityController<MainActivity> controller = ShowRun.launch(MainActivity.class, data);
		shadowOf(controller.get()).clickMenuItem(R.id.reload);
		shadowOf(Looper.getMainLooper()).idle();
		ListView agenda = controller.get().findViewById(R.id.agenda_list_view);
		int row = 0;
		while (!(agenda.getItemAtPosition(row) instanceof TaskEntry)) row++;
		agenda.getOnItemLongClickListener().onItemLongClick(agenda, agenda.getAdapter().getView(row, null, agenda), row, row);
		MenuItem loadingList = (MenuItem) ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(1);
		controller.get().onContextItemSelected(loadingList);

		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		ListView list = Robolectric.buildActivity(LoadingList.class, started).setup().get().getListView();
		String rows = "";
		for (int i = 1; i < list.getCount(); i++) {
			Map<?, ?> item = (Map<?, ?>) list.getItemAtPosition(i);
			rows += item.get("Content") + " " + item.get("Quantity") + "\n";
		}
		assertEquals("Gasket 9\nPressure valve 1\n", rows);
	}

	private static String item(int id, int task, String content, String reference, int quantity) {
		return "<TaskAttachment id=\"" + id + "\" version=\"1\" task=\"" + task + "\" attachmentType=\"6\" subType=\"itemsPlanned\" content=\""
				+ content + "\" reference=\"" + reference + "\" quantity=\"" + quantity + "\"/>";
	}
}

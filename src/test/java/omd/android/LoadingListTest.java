/*
 * Builds an agenda from four planned-item attachments spread over tasks 1001, 1002 and 1003, and
 * opens the loading list from task 1001's long-press context menu. It then checks that the list
 * shows one row per product with the summed quantity. Product rows are read from position 1
 * onward.
 */
package omd.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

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
		MainActivity main = AgendaScreen.launch(item(1, 1001, "Gasket", "P-100", 2) + item(2, 1002, "Gasket", "P-100", 4)
				+ item(3, 1003, "Gasket", "P-100", 3) + item(4, 1002, "Pressure valve", "P-200", 1));
		ListView agenda = main.findViewById(R.id.agenda_list_view);
		int row = AgendaScreen.row(agenda, "1001");
		// Calls the long-click listener directly with a freshly built row view, which shows the
		// context menu as an alert dialog.
		agenda.getOnItemLongClickListener().onItemLongClick(agenda, agenda.getAdapter().getView(row, null, agenda), row, row);
		// The item at position 1 of the dialog's list is the one this test selects as the loading
		// list.
		MenuItem loadingList = (MenuItem) ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(1);
		main.onContextItemSelected(loadingList);

		ListView list = Robolectric.buildActivity(LoadingList.class, shadowOf(main).getNextStartedActivity()).setup().get().getListView();
		String rows = "";
		// Position 0 is skipped, so only the rows from 1 on are compared.
		for (int i = 1; i < list.getCount(); i++) {
			Map<?, ?> item = (Map<?, ?>) list.getItemAtPosition(i);
			rows += item.get("Content") + " " + item.get("Quantity") + "\n";
		}
		// Gasket has 2 + 4 + 3 = 9 from tasks 1001, 1002 and 1003, and Pressure valve has 1, which
		// shows the sum is not limited to the task long-pressed.
		assertEquals("Gasket 9\nPressure valve 1\n", rows);
	}

	/**
	 * Returns one TaskAttachment element of type 6, subType itemsPlanned. The caller concatenates
	 * these elements and passes them to AgendaScreen.launch as extra data.
	 */
	private static String item(int id, int task, String content, String reference, int quantity) {
		return "<TaskAttachment id=\"" + id + "\" version=\"1\" task=\"" + task + "\" attachmentType=\"6\" subType=\"itemsPlanned\" content=\""
				+ content + "\" reference=\"" + reference + "\" quantity=\"" + quantity + "\"/>";
	}
}

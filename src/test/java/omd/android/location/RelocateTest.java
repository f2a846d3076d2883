package omd.android.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import omd.android.AgendaScreen;
import omd.android.ShowRun;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskDataManager;
import omd.android.ui.task.TaskDetailActivity;
import omd.mobile.map.Geocode;

/** Relocating a task from its detail; the map can't run here, so the test answers for it as LocationActivity does on confirm. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RelocateTest {

	@After
	public void tearDown() {
		ShowRun.stop();
	}

	@Test
	public void aNewPositionMovesTheTaskOnceAndTheSameOneIsRefused() throws Exception {
		// The preference showRelocateIcon makes the detail of task 1001 offer "Location".
		TaskDetailActivity detail = AgendaScreen.open(AgendaScreen.launch(AgendaScreen.preferences("showRelocateIcon", "true")), "1001");
		// These are the same coordinates as the target below, so both rounds hand back one
		// position.
		String moved = new Geocode(0, 0, 52.5, 13.41, 4L).toString();
		// Round one moves the task; round two returns the identical position and must be refused.
		for (int confirm = 0; confirm < 2; confirm++) {
			AgendaScreen.tap(detail, "Location");
			ShadowActivity.IntentForResult map = shadowOf(detail).getNextStartedActivityForResult();
			// what LocationActivity returns on confirm: the camera target with its geocode, and the locations the map showed
			Location target = new Location(LocationActivity.LOCATION_PROVIDER);
			target.setLatitude(52.5);
			target.setLongitude(13.41);
			Bundle extras = new Bundle();
			extras.putString(LocationActivity.LOCATION_GEOCODE, moved);
			target.setExtras(extras);
			// OTHER_LOCATIONS goes back just as the request carried it.
			shadowOf(detail).receiveResult(map.intent, Activity.RESULT_OK, new Intent().putExtra(LocationActivity.LOCATION, target)
					.putExtra(LocationActivity.OTHER_LOCATIONS, map.intent.getParcelableArrayListExtra(LocationActivity.OTHER_LOCATIONS)));
		}
		assertEquals("Same position", ShadowToast.getTextOfLatestToast());
		assertEquals(moved, TaskDataManager.getTaskEntry(detail, "1001").getGeocode());
		// Exactly one relocate attachment means the refused round wrote nothing.
		assertEquals(1, AttachmentDataManager.loadEntries(detail,
				"select * from TaskAttachment where task = 1001 and attachmentType = 1 and subType = 'relocate'", null).size());
		// a geocode of x/y only has no coordinates to print
		assertEquals("12_34_0_0 0", new Geocode(12, 34).toString());
	}
}

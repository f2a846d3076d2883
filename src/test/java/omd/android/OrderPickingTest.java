/*
 * Launches MainActivity on the sample data, grants both location permissions and sets a last known
 * fix at 52.52, 13.4 for every provider, then opens order picking from the menu. It checks that
 * the one listed candidate shows distance, id and name. Clicking it starts
 * OrderPickingPlanActivity for a result. Choosing Order there must finish it with RESULT_OK and
 * leave a /task/plan request carrying taskId=T-2001 in the server's requests.log.
 */
package omd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Path;

/** Order picking from the main menu against the stand-in's candidates.json and task plan. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class OrderPickingTest {

	@After
	public void tearDown() {
		ShowRun.stop();
	}

	@Test
	public void aListedOrderIsPlannedWithItsId() throws Exception {
		MainActivity main = ShowRun.launch(MainActivity.class, Path.of("stubs/data")).get();
		// the candidates are asked for near the last known fix
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = main.getSystemService(LocationManager.class);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(52.52);
		fix.setLongitude(13.4);
		// Every provider gets the same fix, so the distance does not depend on which provider the
		// activity reads.
		for (String provider : locations.getAllProviders()) shadowOf(locations).setLastKnownLocation(provider, fix);

		shadowOf(main).clickMenuItem(R.id.orderPicking);
		OrderPickingActivity picking = Robolectric.buildActivity(OrderPickingActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().visible().get();
		RecyclerView list = picking.findViewById(R.id.orderPickingList);
		ShowRun.await(() -> list.getChildCount() > 0);
		// texts gives each shown TextView on its own line, here the single row's distance, order
		// id and name.
		assertEquals("2.4 km\nT-2001\nHeater check\n", ShowRun.texts(list));

		list.getChildAt(0).performClick();
		// The click starts the plan activity for a result, so it is taken from the for-result
		// queue rather than getNextStartedActivity.
		ShadowActivity.IntentForResult plan = shadowOf(picking).getNextStartedActivityForResult();
		OrderPickingPlanActivity planning = Robolectric.buildActivity(OrderPickingPlanActivity.class, plan.intent).setup().get();
		// its Order item, from the options menu the activity builds
		AgendaScreen.menu(planning, "Order");
		ShowRun.await(planning::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(planning).getResultCode());
		// The & after T-2001 in the pattern means a longer id such as T-20010 would not match.
		assertTrue(Files.readString(ShowRun.served.resolve("requests.log")).matches("(?s).*/task/plan\\?[^\\n]*taskId=T-2001&.*"));
	}
}

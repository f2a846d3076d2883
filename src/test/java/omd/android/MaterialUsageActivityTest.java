/*
 * Robolectric test of MaterialUsageActivity reached from a task screen. It patches the stub data,
 * opens the activity through a grid button, picks a product and raises its quantity. After each OK
 * it checks the task's material rows. The open helper builds the activity from the intent the
 * button tap returns, idles the main looper, selects the product by its adapter description and
 * idles again.
 */
package omd.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import omd.android.db.widgets.NameDescriptionAdapter;
import omd.android.scan.BarcodeActivityTest;
import omd.android.ui.widgets.ListOfValues;

/** The material job: MaterialUsageActivity as the task grid's "Material usage" starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MaterialUsageActivityTest {

	/**
	 * JUnit calls ShowRun.stop after each test, whether the test passed or failed.
	 */
	@After
	public void tearDown() {
		ShowRun.stop();
	}

	/** Opens the grid's button (Material usage, Spare parts) and picks the product. */
	private static MaterialUsageActivity open(Activity task, String button, String product) {
		// The intent comes from tapping the button on the given task activity; setup and then
		// visible bring the activity to the resumed, shown state.
		MaterialUsageActivity usage = Robolectric.buildActivity(MaterialUsageActivity.class, AgendaScreen.tap(task, button))
				.setup().visible().get();
		// Work posted to the main looper during setup runs here, before the product spinner is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Spinner products = ((ListOfValues) usage.findViewById(R.id.productLOV)).getSpinner();
		// Every entry is checked, so if several descriptions match, the last one stays selected;
		// with no match the selection is left as it was.
		for (int i = 0; i < products.getCount(); i++) {
			if (product.equals(((NameDescriptionAdapter) products.getAdapter()).getDescription(i))) products.setSelection(i);
		}
		// Runs the callbacks the new selection posted before the activity is handed back.
		shadowOf(Looper.getMainLooper()).idle();
		return usage;
	}

	@Test
	public void eachProductAddedWithAQuantityIsAMaterialRow() throws Exception {
		// the gasket is used in steps of 0.5 with one decimal, the valve in whole pieces; both are in
		// stock, so no warning; the seal is a spare part of the valve
		Activity task = BarcodeActivityTest.onSite(data -> data.replace("scanRequired=", "salesByService=\"true\" scanRequired=")
				.replace("scanCode=", "minStep=\"0.5\" precision=\"1\" scanCode=")
				.replace("</MobileData>", AgendaScreen.preferences("checkStockAndAvailability", "true", "showSparePartsIcon", "true")
						+ "<Product id=\"3\" version=\"1\" configuration=\"1\" category=\"1\" unit=\"1\" code=\"P-300\" description=\"Valve seal\"/>"
						+ "<SparePart id=\"1\" version=\"1\" product=\"2\" part=\"3\"/><InventoryItem id=\"3\" version=\"1\" product=\"3\" quantity=\"5\"/></MobileData>"));
		MaterialUsageActivity usage = open(task, "Material usage", "Boiler gasket");
		AgendaScreen.menu(usage, "OK");
		// OK with no quantity entered adds no row.
		assertEquals("[]", BarcodeActivityTest.rows(usage, "material").toString());
		// Three steps of 0.5 give 1.5, shown with one decimal.
		usage.findViewById(R.id.sliderPlus1).performClick();
		usage.findViewById(R.id.sliderPlus1).performClick();
		usage.findViewById(R.id.sliderPlus1).performClick();
		AgendaScreen.menu(usage, "OK");
		usage = open(task, "Material usage", "3 bar valve");
		// One whole-piece step gives 1.0.
		usage.findViewById(R.id.sliderPlus1).performClick();
		AgendaScreen.menu(usage, "OK");
		assertEquals("[Boiler gasket 1.5, 3 bar valve 1.0]", BarcodeActivityTest.rows(usage, "material").toString());
		// The seal is reached through the spare-parts button, and its row is added after the two
		// existing ones.
		usage = open(task, "Spare parts", "Valve seal");
		usage.findViewById(R.id.sliderPlus1).performClick();
		AgendaScreen.menu(usage, "OK");
		assertEquals("[Boiler gasket 1.5, 3 bar valve 1.0, Valve seal 1.0]", BarcodeActivityTest.rows(usage, "material").toString());
	}
}

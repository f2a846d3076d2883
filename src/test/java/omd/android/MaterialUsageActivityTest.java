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

	@After
	public void tearDown() {
		ShowRun.stop();
	}

	/** Opens "Material usage" from the grid and picks the product. */
	private static MaterialUsageActivity open(Activity task, String product) {
		// tap gives the intent the task grid sends for the "Material usage" entry.
		MaterialUsageActivity usage = Robolectric.buildActivity(MaterialUsageActivity.class, AgendaScreen.tap(task, "Material usage"))
				.setup().visible().get();
		// The product spinner is filled through the looper, so it is drained before the spinner is
		// searched.
		shadowOf(Looper.getMainLooper()).idle();
		Spinner products = ((ListOfValues) usage.findViewById(R.id.productLOV)).getSpinner();
		for (int i = 0; i < products.getCount(); i++) {
			// The match is on the description. With no match the selection stays as it was; with
			// several, the last one wins.
			if (product.equals(((NameDescriptionAdapter) products.getAdapter()).getDescription(i))) products.setSelection(i);
		}
		// Lets the selection listener run before the caller clicks anything.
		shadowOf(Looper.getMainLooper()).idle();
		return usage;
	}

	@Test
	public void eachProductAddedWithAQuantityIsAMaterialRow() throws Exception {
		// the gasket is used in steps of 0.5 with one decimal, the valve in whole pieces
		Activity task = BarcodeActivityTest.onSite(data -> data.replace("scanRequired=", "salesByService=\"true\" scanRequired=")
				.replace("scanCode=", "minStep=\"0.5\" precision=\"1\" scanCode="));
		MaterialUsageActivity usage = open(task, "Boiler gasket");
		AgendaScreen.menu(usage, "OK");
		// OK with a quantity still at zero must add no material row.
		assertEquals("[]", BarcodeActivityTest.rows(usage, "material").toString());
		// Three steps of 0.5 give the 1.5 expected for the gasket below.
		usage.findViewById(R.id.sliderPlus1).performClick();
		usage.findViewById(R.id.sliderPlus1).performClick();
		usage.findViewById(R.id.sliderPlus1).performClick();
		AgendaScreen.menu(usage, "OK");
		// Reopened, because the first OK closed the activity with the gasket row saved.
		usage = open(task, "3 bar valve");
		usage.findViewById(R.id.sliderPlus1).performClick();
		AgendaScreen.menu(usage, "OK");
		assertEquals("[Boiler gasket 1.5, 3 bar valve 1.0]", BarcodeActivityTest.rows(usage, "material").toString());
	}
}

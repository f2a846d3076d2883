/*
 * Prints a closed task's report to a Bluetooth printer and checks the bytes sent. Two section
 * templates print one Task attribute each, and the settings give a printer model and a device
 * name. The Print activity is built from the intent that the detail's "Print service report"
 * button starts. Robolectric supplies an enabled adapter, granted scan and connect permissions and
 * a device found by broadcast under the configured name. The test waits for the socket, reads what
 * was written and expects RESULT_OK.
 */
package omd.android.print;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import omd.android.AgendaScreen;
import omd.android.MainActivity;
import omd.android.ShowRun;
import omd.android.ui.task.TaskDetailActivity;

/** The service report of a closed task, printed from its detail to the Bluetooth printer named in the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PrintTest {

	@After
	public void tearDown() {
		ShowRun.stop();
	}

	/**
	 * Builds a text-output stylesheet that prints the given /Data/Task attribute in brackets, e.g.
	 * "[T-1003]" for externalId.
	 */
	private static String template(String attribute) {
		return "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/>"
				+ "<xsl:template match='/'>[<xsl:value-of select='/Data/Task/@" + attribute + "'/>]</xsl:template></xsl:stylesheet>";
	}

	@Test
	public void theReportOfAClosedTaskGoesToTheNamedPrinter() throws Exception {
		MainActivity main = AgendaScreen.launch(AgendaScreen.preferences("printSection1Template", template("externalId"),
				"printSection2Template", template("name")));
		// Stored before the detail opens; printerName must equal the name the found device
		// reports.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("printer", "datamax4te").putString("printerName", "DPR-1").commit();
		TaskDetailActivity detail = AgendaScreen.open(main, "1003");
		Intent printing = AgendaScreen.tap(detail, "Print service report");

		shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Print print = Robolectric.buildActivity(Print.class, printing).setup().get();
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(printer).setName("DPR-1");
		// The ACTION_FOUND broadcast carries the device named "DPR-1", matching the printerName
		// setting.
		print.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
		ShowRun.await(() -> print.bluetoothSocket != null);
		// The two bracketed section lines come first, then two more line feeds.
		assertEquals("[T-1003]\n[Meter reading]\n\n\n", new String(shadowOf(print.bluetoothSocket).getOutputStreamSink().readAllBytes()));
		// Waits until Print finishes before reading its result code.
		ShowRun.await(print::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(print).getResultCode());
	}
}

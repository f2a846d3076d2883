package omd.android.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import omd.android.AgendaScreen;
import omd.android.R;
import omd.android.ShowRun;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.ui.task.BarcodeDialogActivity;

/** The barcodes job: BarcodeActivity as the task grid starts it, on the stand-in's sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class BarcodeActivityTest {

	@After
	public void tearDown() {
		ShowRun.stop();
	}

	/**
	 * Pump repair's task detail once the technician is on site: its agenda row (without the start of
	 * the day), then the grid's "On site"; edit changes the sample's MobileData first.
	 */
	public static Activity onSite(UnaryOperator<String> edit) throws Exception {
		// The edit is applied to the sample MobileData before launch; task 1002 opens from its
		// agenda row.
		Activity task = AgendaScreen.open(AgendaScreen.launch(edit), "1002");
		AgendaScreen.tap(task, "On site");
		// Confirms the "On site" question.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the confirmation posted to the main looper before the detail is handed back.
		shadowOf(Looper.getMainLooper()).idle();
		return task;
	}

	/** Content and quantity of Pump repair's rows of that subType. */
	public static List<String> rows(Context context, String subType) {
		// Each row reads as "content quantity", for example "11 0.0", so the lists compare as
		// strings.
		List<String> rows = new ArrayList<String>();
		for (TaskAttachmentEntry row : AttachmentDataManager.loadEntries(context,
				"select * from TaskAttachment where task = 1002 and subType = ? order by id", new String[] { subType })) {
			rows.add(row.getContent() + " " + row.getQuantity());
		}
		return rows;
	}

	@Test
	public void okStoresTheProductCodeAsMaterialAndTheOtherCodeInTheBarcodeRow() throws Exception {
		// The identity edit leaves the sample data unchanged; "Barcode" is tapped on the grid of
		// the on-site task.
		BarcodeActivity barcodes = Robolectric.buildActivity(BarcodeActivity.class, AgendaScreen.tap(onSite(UnaryOperator.identity()), "Barcode"))
				.setup().visible().get();
		barcodes.findViewById(R.id.barCodeManualScan).performClick();
		ShadowActivity.IntentForResult typing = shadowOf(barcodes).getNextStartedActivityForResult();
		BarcodeDialogActivity dialog = Robolectric.buildActivity(BarcodeDialogActivity.class, typing.intent).setup().visible().get();
		// 11 shares the gasket's hash bucket, so the gasket's code comes last in the list
		((EditText) dialog.findViewById(R.id.barcodeText)).setText("11\n4006381333931");
		AgendaScreen.menu(dialog, "OK");
		// The dialog's result code and intent come back as the result of the manual-scan request.
		shadowOf(barcodes).receiveResult(typing.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

		AgendaScreen.menu(barcodes, "OK");
		// Exactly one material row and one barcode row, both with quantity 0.0; the barcode row
		// holds the "11".
		assertEquals("[1 0.0]", rows(barcodes, "material").toString());
		assertEquals("[11 0.0]", rows(barcodes, "barcode").toString());
		assertTrue(barcodes.isFinishing());
	}
}

/*
 * Drives the customer signature flow end to end on an agenda seeded with task 1001 already on
 * site. From the task detail, Signature starts TaskAcceptActivity, and its customer signature
 * button starts SignatureActivity, each for a result. Each activity is built by hand from the
 * intent its caller started, and the signature result is passed back by hand. A typed name alone
 * leaves continue disabled; a drawn stroke enables it. The test then checks that two rows were
 * stored, a JPEG image of the signature and a signed event, both carrying the name.
 */
package omd.android.ui.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

import omd.android.AgendaScreen;
import omd.android.MainActivity;
import omd.android.R;
import omd.android.ShowRun;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;

/** Accepting a task on site: the customer signs on the pad with a name. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TaskAcceptTest {

	@After
	public void tearDown() {
		// Stops the run ShowRun keeps across a test, so the next test starts fresh.
		ShowRun.stop();
	}

	@Test
	public void drawnSignatureWithANameSignsTheTask() throws Exception {
		// the task is on site since 09:05
		MainActivity main = AgendaScreen.launch("<TaskAttachment id=\"1\" version=\"1\" task=\"1001\" attachmentType=\"4\" subType=\"onSite\" createdOn=\"${today} 09:05:00\"/>");
		Activity detail = AgendaScreen.open(main, "1001");
		AgendaScreen.tap(detail, "Signature");
		TaskAcceptActivity accept = Robolectric.buildActivity(TaskAcceptActivity.class,
				shadowOf(detail).getNextStartedActivityForResult().intent).setup().visible().get();
		accept.findViewById(R.id.acceptCustomerSignature).performClick();
		ShadowActivity.IntentForResult signing = shadowOf(accept).getNextStartedActivityForResult();
		SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, signing.intent).setup().visible().get();
		View next = signature.findViewById(R.id.signatureContinueButton);
		((EditText) signature.findViewById(R.id.signatureName)).setText("Anna Meier");
		// The name is filled in but nothing is drawn yet, so continue must stay off.
		assertFalse(next.isEnabled());

		View pad = signature.findViewById(R.id.signaturePad);
		long down = SystemClock.uptimeMillis();
		// A down, move and up sequence on the pad makes one stroke of three points, which is
		// enough to enable continue.
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 120, 80, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 200, 40, 0));
		assertTrue(next.isEnabled());
		// Runs the main-looper work that falls due within the next second before continue is
		// pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		next.performClick();
		// Continue may finish the activity only after later work, so the test waits for it instead
		// of checking at once.
		ShowRun.await(signature::isFinishing);
		// Robolectric does not deliver a finished activity's result to its caller by itself, so
		// the result is handed back by hand.
		shadowOf(accept).receiveResult(signing.intent, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());

		String rows = "";
		for (TaskAttachmentEntry row : AttachmentDataManager.loadEntries(accept,
				"select * from TaskAttachment where task = 1001 and subType in ('signature', 'signed') order by id", null)) {
			rows += row.getAttachmentType() + " " + row.getSubType() + " " + row.getFormat() + " " + row.getContent() + "\n";
			// Only the image row (type 3) has binary content; its first two bytes must be 0xFF
			// 0xD8, the start marker of a JPEG file.
			if (row.getAttachmentType() == 3) assertArrayEquals(new byte[] { -1, -40 }, Arrays.copyOf(row.getBinaryContent(), 2));
		}
		// The signed event (type 4) has no format, which prints as null.
		assertEquals("3 signature JPEG Anna Meier\n4 signed null Anna Meier\n", rows);
		assertEquals(Activity.RESULT_OK, shadowOf(accept).getResultCode());
	}
}

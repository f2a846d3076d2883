/*
 * Launches the app against the local back end and counts failed refreshes. It points the HTTP
 * proxy at port 1, so the upload of a newly created note fails. After the port is restored, it
 * fires the CheckUnsent receiver, waits until the note's row has a sent value, and checks that a
 * file under the server's uploads folder holds the note's content.
 */
package omd.android.communication;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import omd.android.MainActivity;
import omd.android.ShowRun;
import omd.android.alarms.CheckUnsent;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.events.RefreshEvent;
import omd.android.events.RefreshListener;

/** The unsent check against the stand-in: what an upload left behind goes with the next alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CheckUnsentTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		ShowRun.stop();
	}

	@Test
	public void theAlarmUploadsARowLeftUnsentWhileTheStandInWasDown() throws Exception {
		ShowRun.launch(MainActivity.class, Path.of("stubs/data"));
		// Atomic because the listener may be called from another thread than the one polling it.
		AtomicInteger failed = new AtomicInteger();
		CommunicationService.getInstance(app).subscribe(new RefreshListener() {
			@Override
			public void refreshed(RefreshEvent event) {
			}

			@Override
			public void failed() {
				failed.incrementAndGet();
			}
		});

		// the app's calls go to a port nothing listens on
		String port = System.getProperty("http.proxyPort");
		// Nothing listens on port 1, so every HTTP call the app makes fails until the saved port
		// is put back.
		System.setProperty("http.proxyPort", "1");
		ContentValues note = new ContentValues();
		note.put("task", "1001");
		note.put("attachmentType", 1);
		note.put("subType", "note");
		note.put("content", "gate locked");
		String id = AttachmentDataManager.createAttachment(app, note, true, 0, false);
		// The port is only restored after a failed refresh has been seen; restoring it sooner
		// could let the first upload go through, and then nothing would be left unsent for the
		// alarm.
		ShowRun.await(() -> failed.get() > 0);
		System.setProperty("http.proxyPort", port);

		new CheckUnsent().onReceive(app, new Intent(app, CheckUnsent.class).putExtra("timeoutInSeconds", 300));
		// A non-null sent value on the note's row is what marks it uploaded; the returned id pins
		// the lookup to this one row.
		ShowRun.await(() -> AttachmentDataManager.loadEntries(app, "select * from TaskAttachment where id = ?", new String[] { id }).get(0).getSent() != null);
		String uploaded = "";
		try (Stream<Path> files = Files.walk(ShowRun.served.resolve("uploads"))) {
			// Every regular file under uploads is joined, so the check does not depend on which
			// file the server wrote the note to.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) uploaded += Files.readString(file);
		}
		assertTrue(uploaded.contains("content=\"gate locked\""));
	}
}

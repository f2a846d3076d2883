/*
 * Drives MainActivity through its "My documents" menu item into DocumentHub, against the local
 * back end serving a temporary folder that holds two resource files for user tech01. The test
 * first reads the group and child names the expandable list adapter shows. It then presses each
 * listed file's download button and reads, through the content resolver, the bytes behind the view
 * intent wrapped in the chooser. ShowRun.launch has to run first, since it starts the server and
 * waits for the first sync.
 */
package omd.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import omd.android.db.tasks.DocumentEntry;

/** "My documents" from the main menu on the stand-in, with a document kept for the user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DocumentHubTest {

	@After
	public void tearDown() {
		// Destroys the server process that the launch started, so each test's launch begins on a
		// fresh copy of its data.
		ShowRun.stop();
	}

	@Test
	public void listsTheUsersDocumentsAndOpensADownloadedOne() throws Exception {
		Path data = Files.createTempDirectory("documents");
		for (String file : new String[] { "MobileData.xml", "token.txt" }) Files.copy(Path.of("stubs/data", file), data.resolve(file));
		Files.createDirectories(data.resolve("documents/resources/tech01"));
		Files.writeString(data.resolve("documents/resources/tech01/safety.txt"), "Wear gloves.\n");
		// This name mixes & and +, which a URL query splits on or turns into a space when they are
		// left unescaped.
		Files.writeString(data.resolve("documents/resources/tech01/R&D+QA.txt"), "Test rig in room 2.\n");
		MainActivity main = ShowRun.launch(MainActivity.class, data).get();

		shadowOf(main).clickMenuItem(R.id.myDocuments);
		// Robolectric does not start the next activity by itself, so DocumentHub is built from the
		// intent the menu click recorded.
		DocumentHub hub = Robolectric.buildActivity(DocumentHub.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ExpandableListView list = hub.findViewById(R.id.documentsListView);
		// The adapter is only set once the listing has arrived, so the main looper is run until it
		// is non-null.
		ShowRun.await(() -> list.getExpandableListAdapter() != null);
		ExpandableListAdapter documents = list.getExpandableListAdapter();
		String listed = "";
		for (int g = 0; g < documents.getGroupCount(); g++) {
			listed += documents.getGroup(g) + ":";
			for (int c = 0; c < documents.getChildrenCount(g); c++) listed += " " + ((DocumentEntry) documents.getChild(g, c)).getName();
			listed += "\n";
		}
		// Group 0 has no children and group 1 holds both files, so the download loop below uses
		// group 1, with contents ordered to match child positions 0 and 1.
		assertEquals("Configurations 1:\nResources Tom Tech: R&D+QA.txt safety.txt\n", listed);

		// a name with & and + reaches the document service whole
		String[] contents = { "Test rig in room 2.\n", "Wear gloves.\n" };
		for (int c = 0; c < contents.length; c++) {
			// A null convertView makes the adapter inflate a fresh row, whose download button is
			// then clicked.
			documents.getChildView(1, c, false, null, list).findViewById(R.id.documentDownloadButton).performClick();
			Intent[] chooser = new Intent[1];
			// The lambda cannot assign a local variable, so the one-element array carries out the
			// intent it polled for.
			ShowRun.await(() -> (chooser[0] = shadowOf(hub).getNextStartedActivity()) != null);
			// The started intent is a chooser, and the ACTION_VIEW intent carrying the document's
			// URI is its EXTRA_INTENT.
			Intent view = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			try (InputStream file = hub.getContentResolver().openInputStream(view.getData())) {
				assertEquals(contents[c], new String(file.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
	}
}

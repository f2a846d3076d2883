/*
 * Checks how ScanCodeTextWatcher turns text typed into an EditText into scan codes for the current
 * task. The test first writes a task, its form with slider Q1, and an itemsPlanned attachment with
 * package PK-7 straight into the database, then makes that task current. After that, each code
 * appended with a trailing newline is taken from the field. A new code is added to the task's
 * barcode list and the same code scanned again is removed, with the listener told of each change.
 * A code matching a planned package is instead recorded on the itemsPlanned row.
 */
package omd.android.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import omd.android.communication.CommunicationService;
import omd.android.db.DBHelper;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanCodeTextWatcherTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the barcode scan list stored for task 1001 and returns its content. It gives null when
     * no such attachment exists, so the list emptied by removals reads as null, not as an empty
     * string.
     */
    private String codes() {
        List<TaskAttachmentEntry> scans = AttachmentDataManager.getCategorizedScanAttachment(context, "barcode", "1001", "");
        return scans.isEmpty() ? null : scans.get(0).getContent();
    }

    @Test
    public void aScannedCodeIsAddedAndAScanOfItAgainRemovesIt() throws Exception {
        // the service a new database binds is not started in these tests
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(context, CommunicationService.class));
        // Rows go in through raw SQL so that only the columns the watcher needs are filled; the
        // helper is closed before the data managers read them.
        DBHelper helper = DBHelper.getInstance(context);
        helper.getWritableDatabase().execSQL("insert into Task (id, configuration, name) values (1001, 1, 'first')");
        helper.getWritableDatabase().execSQL("insert into MobileUI (id, configuration, name) values (1, 1, 'delivery')");
        helper.getWritableDatabase().execSQL("insert into Widget (id, mobileUI, name, widgetType, editable) values (1, 1, 'Q1', 'slider', 'true')");
        helper.getWritableDatabase().execSQL("insert into TaskAttachment (task, attachmentType, subType, processFlow, extra) "
                + "values (1001, 6, 'itemsPlanned', 'delivery', '<Data><Package code=\"PK-7\" amount=\"3\"/></Data>')");
        helper.close();
        TaskDataManager.clearCurrentTask();
        // Resets any current task first, then loads task 1001 from the rows above so that the
        // watcher has a current task to store scans on.
        TaskDataManager.setCurrentTask(context, TaskDataManager.getTaskEntry(context, "1001"));
        final List<String> events = new ArrayList<String>();
        EditText scanField = new EditText(context);
        // The listener only records each change as "+code" or "-code", in order, so the final
        // assert can check the whole sequence.
        scanField.addTextChangedListener(new ScanCodeTextWatcher(context, new ScanCodeListener() {
            @Override
            public void scanCodeAdded(String code) {
                events.add("+" + code);
            }

            @Override
            public void scanCodeRemoved(String code) {
                events.add("-" + code);
            }
        }));

        // The newline ends the code; the watcher consumes it, which leaves the field empty for the
        // next scan.
        scanField.append("4711\n");
        assertEquals("", scanField.getText().toString());
        scanField.append("4712\n");
        // Codes are kept in scan order and joined by commas.
        assertEquals("4711,4712", codes());
        scanField.append("4711\n");
        // Scanning 4711 a second time toggles it off and leaves only 4712.
        assertEquals("4712", codes());
        scanField.append("4712\n");
        assertEquals(null, codes());
        // a package of a planned item is confirmed on its row, by the first slider of its form
        scanField.append("PK-7\n");
        // PK-7 matches the package in the itemsPlanned extra, so it never reaches the barcode
        // list, yet the listener still reports it as added.
        assertEquals(null, codes());
        assertEquals("[+4711, +4712, -4711, -4712, +PK-7]", events.toString());
        String localExtra = AttachmentDataManager.loadEntries(context, "select * from TaskAttachment where subType = 'itemsPlanned'", null)
                .get(0).getLocalExtra();
        // The package amount 3 is written into slider Q1 of the row's local extra, followed by a
        // Scan element for PK-7.
        assertTrue(localExtra, localExtra.matches(".*Q1=\"3\".*<Scan code=\"PK-7\".*"));
    }
}

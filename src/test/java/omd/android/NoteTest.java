/*
 * Seeds the database with task 1001 and note category 5, "Access", makes 1001 the current task,
 * and opens Note for it. It enters a text and picks the OK menu item. It then checks that exactly
 * one note attachment exists for the task, with the text as its content and the category's name,
 * not its id, as its reference, and that the activity is finishing.
 */
package omd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import java.util.List;

import omd.android.communication.CommunicationService;
import omd.android.db.DBHelper;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoteTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void okSavesTheNoteWithItsCategoryForTheTask() throws Exception {
        // the service a new database binds is not started in these tests
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(context, CommunicationService.class));
        // Rows are inserted straight through the helper, and it is closed again before the
        // activity opens the database itself.
        DBHelper helper = DBHelper.getInstance(context);
        helper.getWritableDatabase().execSQL("insert into Task (id, configuration, name) values (1001, 1, 'first')");
        helper.getWritableDatabase().execSQL("insert into NoteCategory (id, configuration, name) values (5, 1, 'Access')");
        helper.close();
        // Clearing first means setCurrentTask starts from no current task, whatever an earlier
        // test in this JVM set.
        TaskDataManager.clearCurrentTask();
        TaskDataManager.setCurrentTask(context, TaskDataManager.getTaskEntry(context, "1001"));

        Note note = Robolectric.buildActivity(Note.class, new Intent(context, Note.class).putExtra("taskid", "1001"))
                .setup().get();
        ((EditText) note.findViewById(R.id.note)).setText("gate locked");
        // The OK item is looked up by the id R.string.okButton, the same value the menu item
        // carries here.
        shadowOf(note).clickMenuItem(R.string.okButton);

        // A note is a TaskAttachment with attachmentType 1 and subType 'note'; the count of 1 also
        // rules out a duplicate save.
        List<TaskAttachmentEntry> notes = AttachmentDataManager.loadEntries(context,
                "select * from TaskAttachment where task = 1001 and attachmentType = 1 and subType = 'note'", null);
        assertEquals(1, notes.size());
        assertEquals("gate locked", notes.get(0).getContent());
        assertEquals("Access", notes.get(0).getReference());
        assertTrue(note.isFinishing());
    }
}

/*
 * Exercises the local SQLite store under Robolectric, starting each test from a download that
 * holds one resource, one form with an integer widget and two rules, and two tasks. The download
 * goes through DownloadProcessor the way a refresh does. The tests then check version handling,
 * deletions, attachment creation and serialization, the next-task queries and rule evaluation
 * through the data managers. Every call gets the same application context, so all of them share
 * one database and one set of default preferences. taskName reads a single task name back, and
 * answers null when the row is gone.
 */
package omd.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.widgets.RuleEntry;
import omd.android.db.widgets.WidgetDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

/**
 * The schema scripts with the download, the attachments and the rules that work on them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Robolectric's application context; setUp, download, taskName and every manager call get it,
     * so they all reach the same database.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // commit() writes synchronously, so the username is stored before download runs; it equals
        // the Resource's externalId in the document below.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("username", "tech1").commit();
        // Task 1001 starts at version 2, so later downloads can send both a higher and a lower
        // version; the rule's "&gt;" is escaped because it sits inside an XML attribute.
        download("<Resource id='7' externalId='tech1'/>"
                + "<MobileUI id='20' configuration='1' name='form1' description='Form' form='true' version='1'/>"
                + "<Widget id='30' mobileUI='20' name='Q1' widgetType='integer' sortValue='1' version='1'/>"
                + "<Rule id='40' mobileUI='20' name='tooMany' expression='Q1 &gt; 2' version='1'/>"
                + "<Rule id='41' mobileUI='20' name='none' expression='Q1 == 0' version='1'/>"
                + "<Task id='1001' configuration='1' scheduledFor='7' name='first' version='2'/>"
                + "<Task id='1002' configuration='1' scheduledFor='7' name='second' version='1'/>");
    }

    /** What RefreshManager.parse does with the document, incremental. */
    private void download(String elements) throws Exception {
        // Wraps the fragments in a MobileData root with a date attribute and parses them as UTF-8
        // bytes; each call is a separate download applied on top of what earlier calls stored.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                ("<MobileData date='2025-01-15 08:00:00'>" + elements + "</MobileData>").getBytes("UTF-8")))
                .getDocumentElement();
        DownloadProcessor downloadProcessor = new DownloadProcessor();
        // validate sees the whole document before any class is processed.
        downloadProcessor.validate(root.getOwnerDocument(), root, context);
        // Processes one class at a time in RefreshManager.classNames order, matching rows on the
        // "id" attribute, with a fresh empty list for each class.
        for (String className : RefreshManager.classNames) {
            downloadProcessor.process(root, className, "id", false, new ArrayList<String>(), context);
        }
    }

    private String taskName(String id) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        // The id is bound as a query parameter and try-with-resources closes the cursor; no
        // matching row gives null, which is how a deleted task shows.
        try (Cursor c = dbHelper.getReadableDatabase().rawQuery("select name from Task where id = ?", new String[] { id })) {
            return c.moveToNext() ? c.getString(0) : null;
        } finally {
            // Closes the helper after every read, also when the query throws.
            dbHelper.close();
        }
    }

    @Test
    public void downloadKeepsTheHigherVersionAndDeletes() throws Exception {
        assertEquals("second", taskName("1002"));
        // Version 3 is above the stored 2, so the name becomes "newer"; the DeletedObject in the
        // same document removes task 1002.
        download("<Task id='1001' configuration='1' scheduledFor='7' name='newer' version='3'/>"
                + "<DeletedObject className='Task' identifier='1002' deletedOn='2025-01-15 08:05:00'/>");
        // Version 1 is below the stored 3, so this row is ignored and the name stays "newer".
        download("<Task id='1001' configuration='1' scheduledFor='7' name='older' version='1'/>");
        assertEquals("newer", taskName("1001"));
        assertNull(taskName("1002"));
    }

    @Test
    public void downloadKeepsEveryDeletedObjectThatWasUpdatedLater() throws Exception {
        // The attachment is created on task 1002 before the download that deletes and resends that
        // task.
        ContentValues values = new ContentValues();
        values.put("task", "1002");
        values.put("attachmentType", 1);
        values.put("subType", "note");
        AttachmentDataManager.createAttachment(context, values, false, 0, false);
        // Each Task carries a lastUpdate later than its deletedOn and a version above the stored
        // one.
        download("<DeletedObject className='Task' identifier='1001' deletedOn='2025-01-15 08:05:00'/>"
                + "<DeletedObject className='Task' identifier='1002' deletedOn='2025-01-15 08:05:00'/>"
                + "<Task id='1001' configuration='1' scheduledFor='7' name='first' version='3' lastUpdate='2025-01-15 08:06:00'/>"
                + "<Task id='1002' configuration='1' scheduledFor='7' name='second' version='2' lastUpdate='2025-01-15 08:06:00'/>");
        // a deleted task goes with its attachments; the update brings back only the task
        assertEquals(1, AttachmentDataManager.loadEntries(context, "select * from TaskAttachment where task = 1002", null).size());
    }

    @Test
    public void withoutACurrentTaskThereIsNoNextTask() throws Exception {
        // With null as the current task, getNextTask answers null and isCurrentDayEmpty answers
        // true.
        TaskDataManager.setCurrentTask(context, null);
        assertNull(TaskDataManager.getNextTask(context));
        assertTrue(TaskDataManager.isCurrentDayEmpty(context));
    }

    @Test
    public void aDatabaseCreatedAgainInTheSameProcessGetsItsTables() throws Exception {
        // Removes the database file while the DBHelper instance lives on in the process; the
        // download and the read back only succeed if the tables are created again.
        context.deleteDatabase(DBHelper.DATABASE_NAME);
        download("<Task id='1003' configuration='1' scheduledFor='7' name='third' version='1'/>");
        assertEquals("third", taskName("1003"));
    }

    @Test
    public void attachmentIsCreatedLoadedAndSerializedForUpload() throws Exception {
        ContentValues values = new ContentValues();
        values.put("task", "1001");
        values.put("attachmentType", 1);
        values.put("subType", "note");
        // "a < b" makes serialization escape the "<", which the last assertion checks as "&lt;".
        values.put("content", "a < b");
        // createAttachment returns the new id and also writes it into values under "id".
        String id = AttachmentDataManager.createAttachment(context, values, false, 0, false);
        assertEquals(id, values.getAsString("id"));

        TaskAttachmentEntry entry = AttachmentDataManager.loadEntry(context, id);
        assertEquals("a < b", entry.getContent());
        assertTrue(AttachmentDataManager.hasOpenAttachments(context));
        // getFieldNames("ta") prefixes each column with the alias used in the from clause; the
        // result is a self-closing element per row.
        String xml = AttachmentDataManager.serializeEntries(context,
                "select " + AttachmentDataManager.getFieldNames("ta") + " from TaskAttachment ta where ta.id = ?", new String[] { id });
        assertTrue(xml, xml.startsWith("<omd.domain.s4.TaskAttachment ") && xml.endsWith("/>"));
        assertTrue(xml, xml.contains(" content=\"a &lt; b\"") && xml.contains(" device=\""));
    }

    @Test
    public void activeRulesOfAForm() throws Exception {
        // getActiveRules runs with task 1001, the attachment's task, as the current task.
        TaskDataManager.setCurrentTask(context, TaskDataManager.getTaskEntry(context, "1001"));
        ContentValues values = new ContentValues();
        values.put("task", "1001");
        values.put("attachmentType", 6);
        values.put("subType", "itemsPlanned");
        values.put("processFlow", "form1");
        // Q1 is 5, so "Q1 > 2" holds and "Q1 == 0" fails; the "none" attribute gives the failing
        // rule a stored value to clear.
        values.put("localExtra", "<Data Q1=\"5\" none=\"confirmed\"/>");
        TaskAttachmentEntry entry = AttachmentDataManager.loadEntry(context,
                AttachmentDataManager.createAttachment(context, values, false, 0, false));

        // The resolver takes the variable values from the entry's localExtra.
        Vector<RuleEntry> rules = WidgetDataManager.getActiveRules(entry,
                new AttachmentDataManager.LocalExtraVariableResolver(entry), context);
        assertEquals(1, rules.size());
        assertEquals("tooMany", rules.get(0).getName());
        // the inactive rule's value is cleared and stored
        assertEquals(-1, AttachmentDataManager.loadEntry(context, entry.getId()).getLocalExtra().indexOf("none="));
    }
}

/*
 * Checks that FilterActivity builds its filter from flow preferences and stores the choice when
 * paused. The database gets task 1001 with three planned-item attachments whose extra carries a
 * color. It also gets a stylesheet preference that turns each extra into its color and a parameter
 * name that labels the checkbox. With task 1001 current, the spinner lists the distinct colors.
 * After the box is checked and position 1 selected, pausing stores the value as parameter
 * "filter1".
 */
package omd.android.ui.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.Spinner;

import omd.android.R;
import omd.android.communication.CommunicationService;
import omd.android.db.DBHelper;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.ParameterManager;
import omd.android.db.tasks.TaskDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    /**
     * The application context used for the database, the activity intent and the parameter read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theChosenFilterIsStoredForTheTaskScreens() throws Exception {
        // the service a new database binds is not started in these tests
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(context, CommunicationService.class));
        // The service bind for a new database is refused here, so the helper opens without
        // CommunicationService.
        DBHelper helper = DBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("insert into Task (id, configuration, name) values (1001, 1, 'first')");
        db.execSQL("insert into FlowPreference (id, configuration, name, value) values (1, 1, 'taskDetailFilterTemplate1', ?)",
                new Object[] { "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                        + "<xsl:output method='text'/><xsl:template match='/Data'><xsl:value-of select='@color'/></xsl:template>"
                        + "</xsl:stylesheet>" });
        db.execSQL("insert into FlowPreference (id, configuration, name, value) values (2, 1, 'filterNameParameter1', 'Colour')");
        // Red appears twice and blue once; a spinner count of 2 shows duplicate values are merged.
        for (String color : new String[] { "red", "blue", "red" }) {
            db.execSQL("insert into TaskAttachment (task, attachmentType, subType, extra) values (1001, 6, 'itemsPlanned', ?)",
                    new Object[] { "<Data color='" + color + "'/>" });
        }
        // The rows are written and the helper closed before the activity reads them.
        helper.close();
        // Clears FlowPreferenceManager's cache so the preferences inserted above are read.
        FlowPreferenceManager.clearCacheEntries();
        TaskDataManager.clearCurrentTask();
        TaskDataManager.setCurrentTask(context, TaskDataManager.getTaskEntry(context, "1001"));

        ActivityController<FilterActivity> controller = Robolectric.buildActivity(FilterActivity.class,
                new Intent(context, FilterActivity.class).putExtra("extraClause", "*")).setup();
        CheckBox check = controller.get().findViewById(R.id.filter_check);
        Spinner spinner = controller.get().findViewById(R.id.filter_spinner);
        assertEquals("Colour", check.getText().toString());
        assertEquals(2, spinner.getCount());
        check.setChecked(true);
        // Position 1 holds "red", as the stored value below shows.
        spinner.setSelection(1);
        // Pausing the activity stores the checked filter's selected value.
        controller.pause();
        assertEquals("red", ParameterManager.getStringValue(context, "filter1", null));
    }
}

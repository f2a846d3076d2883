package omd.android;

import java.lang.reflect.Field;

import omd.android.db.DBHelper;

/** Test helper for the tests that create the app's database. */
public final class TestDatabase {

    private TestDatabase() {
    }

    /**
     * DBHelper keeps the last script it ran in a static field, which lives as long as the process:
     * in a test JVM it would make the next test's new database start past every script.
     */
    public static void reset() throws Exception {
        Field upgradeVersion = DBHelper.class.getDeclaredField("upgradeVersion");
        upgradeVersion.setAccessible(true);
        upgradeVersion.setInt(null, 0);
    }
}

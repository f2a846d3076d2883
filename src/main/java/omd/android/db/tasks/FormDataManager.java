/*
 * Holds the form the app is currently working on in one static field shared by all callers, and
 * loads form rows from the database into FormEntry objects. loadEntries runs a caller-supplied SQL
 * query while holding the DBHelper lock and maps each result row onto a new FormEntry. Only the
 * columns the query actually returned are copied, and the cursor and helper are closed before
 * returning. Failures are printed and swallowed, so callers get whatever rows were read before the
 * error, possibly an empty vector.
 */
package omd.android.db.tasks;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.Vector;

import omd.android.db.DBHelper;

/**
 * Manager class for form-related data operations
 */
public class FormDataManager {
    static final String TAG = FormDataManager.class.getName();

    // the form entry that is currently being worked upon
    private static FormEntry currentFormEntry;

    public static FormEntry getCurrentForm() {
        return currentFormEntry;
    }

    /**
     * Get the current form ID
     * @return The form ID of the current form, or null if no form is selected
     */
    public static String getCurrentFormId() {
        return currentFormEntry == null ? null : currentFormEntry.getFormId();
    }

    /**
     * Passing null clears the current form, which getCurrentFormId then reports as null.
     */
    public static void setCurrentForm(FormEntry formEntry) {
        currentFormEntry = formEntry;
    }

    /**
     * whereClause is handed to rawQuery as the whole SQL statement, and whereArgs bind its ?
     * placeholders in order.
     */
    public static Vector<FormEntry> loadEntries(Context context, String whereClause, String[]whereArgs) {
        Vector<FormEntry> list = new Vector<FormEntry>();
        // The lock serialises this read with other code holding DBHelper.lock, and the helper is
        // closed in finally while the lock is still held.
        synchronized (DBHelper.lock) {
            Cursor formEntriesCursor = null;
            DBHelper dbHelper = null;
            try {
                dbHelper = DBHelper.getInstance(context);
                formEntriesCursor = dbHelper.getReadableDatabase().rawQuery(whereClause, whereArgs);
                // getColumnIndex yields -1 for a column the query did not select, and each setter
                // below is skipped in that case, so a query may select any subset of these
                // columns.
                int formIdColumnIndex = formEntriesCursor.getColumnIndex("formId");
                int formExtraColumnIndex = formEntriesCursor.getColumnIndex("extra");
                int taskIdColumnIndex = formEntriesCursor.getColumnIndex("taskId");
                int mobileUIIdColumnIndex = formEntriesCursor.getColumnIndex("mobileUIId");
                int mobileUINameColumnIndex = formEntriesCursor.getColumnIndex("mobileUIName");
                int customerNameColumnIndex = formEntriesCursor.getColumnIndex("customerName");
                int provinceColumnIndex = formEntriesCursor.getColumnIndex("province");
                int postalCodeColumnIndex = formEntriesCursor.getColumnIndex("postalCode");
                int cityColumnIndex = formEntriesCursor.getColumnIndex("city");
                int streetColumnIndex = formEntriesCursor.getColumnIndex("street");
                int countryColumnIndex = formEntriesCursor.getColumnIndex("country");
                int externalIdColumnIndex = formEntriesCursor.getColumnIndex("externalId");

                // For example, a query selecting only formId and taskId yields entries with just
                // those two fields set and all others left at their defaults.
                while (formEntriesCursor.moveToNext()) {
                    FormEntry formEntry = new FormEntry();
                    if (formIdColumnIndex!=-1) formEntry.setFormId(formEntriesCursor.getString(formIdColumnIndex));
                    if (formExtraColumnIndex!=-1) formEntry.setFormExtra(formEntriesCursor.getString(formExtraColumnIndex));
                    if (taskIdColumnIndex!=-1) formEntry.setFormTaskId(formEntriesCursor.getInt(taskIdColumnIndex));
                    if (mobileUIIdColumnIndex!=-1) formEntry.setFormMobileUIId(formEntriesCursor.getInt(mobileUIIdColumnIndex));
                    if (mobileUINameColumnIndex!=-1) formEntry.setFormMobileUIName(formEntriesCursor.getString(mobileUINameColumnIndex));
                    if (customerNameColumnIndex!=-1) formEntry.setFormCustomerName(formEntriesCursor.getString(customerNameColumnIndex));
                    if (provinceColumnIndex!=-1) formEntry.setFormProvince(formEntriesCursor.getString(provinceColumnIndex));
                    if (postalCodeColumnIndex!=-1) formEntry.setFormPostalCode(formEntriesCursor.getString(postalCodeColumnIndex));
                    if (cityColumnIndex!=-1) formEntry.setFormCity(formEntriesCursor.getString(cityColumnIndex));
                    if (streetColumnIndex!=-1) formEntry.setFormStreet(formEntriesCursor.getString(streetColumnIndex));
                    if (countryColumnIndex!=-1) formEntry.setFormCountry(formEntriesCursor.getString(countryColumnIndex));
                    if (externalIdColumnIndex!=-1) formEntry.setFormExternalId(formEntriesCursor.getString(externalIdColumnIndex));
                    list.add(formEntry);
                }
                // Closed here on success; the finally block covers the path where an exception
                // interrupts the loop.
                formEntriesCursor.close();

            } catch (Exception e) {
                // Exceptions are only printed, so the list keeps the entries added before the
                // failure and is still returned.
                e.printStackTrace();
            } finally {
                if (formEntriesCursor!=null) formEntriesCursor.close();
                if (dbHelper != null) dbHelper.close();
            }
        }
        Log.d(TAG, list.size()+" forms found");
        return list;
    }
}

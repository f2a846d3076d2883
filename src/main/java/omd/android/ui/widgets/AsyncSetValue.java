package omd.android.ui.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.LinearLayout;

import omd.android.R;
import omd.android.util.Common;

/**
 * Saves one widget value through a ValueUpdater on a background thread, so a UI click never blocks
 * on the database write.
 */
public class AsyncSetValue extends AsyncTask<Void, Void, Void> {

    private Context mContext;

    private ValueUpdater mValueUpdater;

    private LinearLayout mLinearLayout;

    private String mName;

    private String mId;

    private String mValue;

    private boolean mCheckOnVisibility;

    private boolean mExtractExtraValues;

    /**
     * Sets the value in the database using async strategy.
     *
     * @param context              context
     * @param linearLayout         linear layout
     * @param valueUpdater         value updater
     * @param name                 name
     * @param id                   id
     * @param value                value
     * @param checkOnVisibility    checks for visibly
     * @param extractExtraValues   extract values
     */
    AsyncSetValue(Context context, LinearLayout linearLayout, ValueUpdater valueUpdater,
                  String name, String id, String value, boolean checkOnVisibility,
                  boolean extractExtraValues) {
        this.mContext = context;
        this.mValueUpdater = valueUpdater;
        this.mLinearLayout = linearLayout;
        this.mName = name;
        this.mId = id;
        this.mValue = value;
        this.mCheckOnVisibility = checkOnVisibility;
        this.mExtractExtraValues = extractExtraValues;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Any failure is caught here and reported as a database failure instead of ending the
            // task. The alert is raised from the background thread.
            mValueUpdater.setValue(mLinearLayout, mName, mId, mValue, mCheckOnVisibility,
                    mExtractExtraValues);
        } catch (Exception e) {
            Common.alert(mContext, R.string.dbFailure, e);
        }
        return null;
    }

    /**
     * Nothing happens after the write, so callers get no completion signal.
     */
    @Override
    protected void onPostExecute(final Void value) {
    }
}

package omd.android.nfc;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Interface for records parsed from the foreground dispatch system.
 */
public interface ParsedNdefRecord
{
    /** Allows each {@link ParsedNdefRecord} to return a view for display. */
    public View getView(final Activity activity, LayoutInflater inflater, ViewGroup parent, int offset);
}

/*
 * Backs a list view of scanned code strings, with an optional sorted order and a set of checked
 * row positions. The same list object is handed to ArrayAdapter and kept here, and add, addAll,
 * remove and getView lock on it so that writers and row drawing don't interleave. A row's check
 * mark follows selectedItemsIds. Every change calls notifyDataSetChanged unless
 * setNotifyOnChange(false) was called, and that pause lasts only until the next
 * notifyDataSetChanged, which resets the flag.
 */
package omd.android.scan;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ScanListAdapter extends ArrayAdapter<String> {
    private static final String TAG = ScanListAdapter.class.getName();
    /**
     * Mirrors the flag set through setNotifyOnChange because add, addAll and remove here change
     * the list directly rather than through the superclass methods.
     */
    private boolean notifyOnChange = true;
    private List<String> scanCodes;          // Data set.
    private boolean sorted;
    private LayoutInflater inflater;
    /**
     * Holds selected positions only as true entries; deselected positions are deleted, so size()
     * equals the selected count.
     */
    private SparseBooleanArray selectedItemsIds;

    public ScanListAdapter(Context context, int id, List<String> scanCodes, boolean sorted) {
        super(context, id, scanCodes);
        this.scanCodes = scanCodes;
        this.sorted = sorted;
        selectedItemsIds = new SparseBooleanArray();
        inflater = LayoutInflater.from(context);
    }

    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // Inflates a row and caches its two child views in a holder only when no recycled view is
        // offered; recycled rows reuse the holder kept in their tag.
        if (view == null) {
            holder = new ViewHolder();

            view = inflater.inflate(omd.android.R.layout.scan_item, null);
            // Locate the views
            holder.scanItem = (TextView) view.findViewById(omd.android.R.id.scan_item);
            holder.scanCheck = (ImageView) view.findViewById(omd.android.R.id.scan_checked);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        synchronized (scanCodes) {
            holder.scanItem.setText(scanCodes.get(position).toString());

            if (selectedItemsIds.get(position)) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), omd.android.R.anim.check_effect);

                // The check animation starts only when the mark turns from hidden to shown, so
                // redrawing a row that already shows it doesn't replay it.
                if (holder.scanCheck.getVisibility() != View.VISIBLE) {
                    holder.scanCheck.setVisibility(View.VISIBLE);
                    holder.scanCheck.startAnimation(animation);
                }
            } else {
                holder.scanCheck.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }

    @Override
    public void setNotifyOnChange(boolean notifyOnChange) {
        super.setNotifyOnChange(notifyOnChange);
        this.notifyOnChange = notifyOnChange;
    }

    public void add(String event) {
        synchronized (scanCodes) {
            scanCodes.add(event);
            if (sorted)
                Collections.sort(scanCodes);
        } 
        if (notifyOnChange) notifyDataSetChanged();
    }

    public void addAll(Collection<? extends String> c) {
        // Locks on the shared list so getView, add and remove are excluded while it changes.
        synchronized (scanCodes) {
            scanCodes.addAll(c);
            if (sorted) Collections.sort(scanCodes);
        }
        if (notifyOnChange) notifyDataSetChanged();
    }
    
    @Override
    public void notifyDataSetChanged() {
    	Log.d(TAG, "setNotifyOnChange(): " + this.toString());
    	super.notifyDataSetChanged();
    	this.notifyOnChange = true;
    }

    public void remove(String event) {
        synchronized (scanCodes) {
            scanCodes.remove(event);
        }
        if (notifyOnChange) notifyDataSetChanged();
    }

    /**
     * Returns the very list the rows are drawn from, not a copy.
     */
    public List<String> getScanCodes() {
        synchronized (scanCodes) {
            return scanCodes;
        }
    }

    public void toggleSelection(int position) {
        // An unset position reads as false, so the first toggle selects it.
        selectView(position, !selectedItemsIds.get(position));
    }

    public void removeSelection() {
        // Replaces the array instead of clearing it, so an array obtained earlier from
        // getSelectedIds keeps its old entries.
        selectedItemsIds = new SparseBooleanArray();
        if (notifyOnChange) notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
        if (value)
            selectedItemsIds.put(position, value);
        else
            selectedItemsIds.delete(position);
        if (notifyOnChange) notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedItemsIds;
    }

    public boolean isSorted() {
        return sorted;
    }

    public void setSorted(boolean sorted) {
        this.sorted = sorted;
    }

    private class ViewHolder {
        TextView scanItem;
        ImageView scanCheck;
    }
}

/*
 * Backs the expandable document list: groups are the header titles in list order, and each group's
 * children are the DocumentEntry list stored under that title. Selection state lives on the
 * DocumentEntry objects, so it survives view recycling and getSelectedItems can read it at any
 * time. Each checkbox change recomputes whether anything is selected and tells the registered
 * listener, while each row's download button sends just that entry to
 * DocumentHub.downloadDocuments.
 */
package omd.android;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import omd.android.db.tasks.DocumentEntry;

public class DocumentsListAdapter extends BaseExpandableListAdapter {
    /**
     * Optional; while null, selection changes are not reported.
     */
    private CheckboxStateChangeListener checkboxStateChangeListener;
    private Activity activity;
    /**
     * Every header is expected to have a list in listDataChild, since getChild and
     * getChildrenCount look it up by title and use the result directly.
     */
    private List<String> listDataHeader;
    private HashMap<String, List<DocumentEntry>> listDataChild;

    public DocumentsListAdapter(Activity activity, List<String> listDataHeader, HashMap<String, List<DocumentEntry>> listDataChild) {
        this.activity = activity;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
    }

    @Override
    public DocumentEntry getChild(int groupPosition, int childPosititon) {
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, unique only within a group, consistent with hasStableIds returning
        // false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Captured by the lambdas below, so they act on this row's entry even after the view is
        // recycled for another one.
        final var childEntry = getChild(groupPosition, childPosition);

        // A recycled view is reused as is; a new row is inflated only when none is supplied.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.documents_list_item, null);
        }

        TextView documentItemNameView = (TextView) convertView.findViewById(R.id.documentItemName);
        documentItemNameView.setText(childEntry.getName());

        CheckBox documentItemCheckboxView = convertView.findViewById(R.id.documentItemCheckbox);
        // recycled views keep the previous entry's listener and state
        documentItemCheckboxView.setOnCheckedChangeListener(null);
        // Restored while no listener is attached, so it does not call setSelected or notify the
        // listener again.
        documentItemCheckboxView.setChecked(childEntry.isSelected());
        // Each toggle triggers a full scan of all entries through notifyCheckboxStateChange.
        documentItemCheckboxView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            childEntry.setSelected(isChecked);
            notifyCheckboxStateChange();
        });

        Button downloadButton = convertView.findViewById(R.id.documentDownloadButton);
        // Downloads only this row's entry, regardless of the checkboxes; the one-element list
        // makes the downloaded file open directly.
        downloadButton.setOnClickListener((view) -> {
            List<DocumentEntry> downloadItems = new ArrayList<>();
            downloadItems.add(childEntry);
            DocumentHub.downloadDocuments(activity, downloadItems);
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return this.listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.documents_list_group, null);
        }

        TextView documentListHeaderView = (TextView) convertView.findViewById(R.id.documentListHeader);
        documentListHeaderView.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Walks the HashMap values, so the order follows map iteration rather than display order; the
     * list is empty when nothing is checked.
     */
    public List<DocumentEntry> getSelectedItems() {
        List<DocumentEntry> selectedItems = new ArrayList<>();
        var values = this.listDataChild.values();
        for (var entryList : values) {
            for (var entry : entryList) {
                if (entry.isSelected()) {
                    selectedItems.add(entry);
                }
            }
        }
        return selectedItems;
    }

    public interface CheckboxStateChangeListener {
        void onCheckboxStateChanged(boolean hasSelectedItems);
    }

    public void setCheckboxStateChangeListener(CheckboxStateChangeListener listener) {
        this.checkboxStateChangeListener = listener;
    }

    /**
     * For example, unchecking the last checked box gives an empty list, so false is sent and
     * DocumentHub hides its download item.
     */
    private void notifyCheckboxStateChange() {
        if (checkboxStateChangeListener != null) {
            var selectedItems = getSelectedItems();
            checkboxStateChangeListener.onCheckboxStateChanged(!selectedItems.isEmpty());
        }
    }
}

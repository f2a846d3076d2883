package omd.android.db.tasks;

import java.util.Comparator;

// orders TaskAttachmentEntry instances by grouping value, then by sorting value;
// null values come first
public class TaskAttachmentEntryComparator implements Comparator<TaskAttachmentEntry> {
    /**
     * Example: groups null, A, A with sort values x, null, b order as (null,x), (A,null), (A,b).
     */
    public int compare(TaskAttachmentEntry taskAttachmentEntryOne, TaskAttachmentEntry taskAttachmentEntryTwo) {
        // either both grouping values are null, in which case the result is equality,
        // or the null grouping value comes first
        int result;
        String groupingValueOne = taskAttachmentEntryOne.getGroupingValue();
        String groupingValueTwo = taskAttachmentEntryTwo.getGroupingValue();
        if (groupingValueOne==null && groupingValueTwo==null) {
            result = 0;
        } else {
            if (groupingValueOne==null && groupingValueTwo!=null) {
                result = -1;
            } else {
                if (groupingValueOne!=null && groupingValueTwo==null) {
                    result = 1;
                } else {
                    // Plain String comparison, so it is case sensitive and uppercase letters sort
                    // before lowercase.
                    result = groupingValueOne.compareTo(groupingValueTwo);
                }
            }
        }
        if (result!=0) return result;
        // the grouping value is the same
        // either both sorting values are null, in which case the result is equality,
        // or the null sorting value comes first
        String sortingValueOne = taskAttachmentEntryOne.getSortingValue();
        String sortingValueTwo = taskAttachmentEntryTwo.getSortingValue();
        if (sortingValueOne==null && sortingValueTwo==null) {
            result = 0;
        } else {
            if (sortingValueOne==null && sortingValueTwo!=null) {
                result = -1;
            } else {
                if (sortingValueOne!=null && sortingValueTwo==null) {
                    result = 1;
                } else {
                    result = sortingValueOne.compareTo(sortingValueTwo);
                }
            }
        }

        return result;
    }
}

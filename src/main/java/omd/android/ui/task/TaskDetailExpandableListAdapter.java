package omd.android.ui.task;

import android.content.Context;
import android.widget.SimpleExpandableListAdapter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import omd.android.db.tasks.TaskDataManager;

/**
 * The further details of the current task: one group per element under the root of the task's
 * extra, whose rows are the element's attributes ("name: value") and its text.
 */
public class TaskDetailExpandableListAdapter extends SimpleExpandableListAdapter {

	/**
	 * One key serves both group and row maps and is bound to text1 in both built-in layouts.
	 */
	private static final String TEXT = "text";

	public TaskDetailExpandableListAdapter(Context context) {
		this(context, new ArrayList<Map<String, String>>(), new ArrayList<List<Map<String, String>>>());
	}

	/**
	 * The lists are filled only after the super call, which must come first and keeps these same
	 * list objects.
	 */
	private TaskDetailExpandableListAdapter(Context context, List<Map<String, String>> groups,
			List<List<Map<String, String>>> children) {
		super(context, groups, android.R.layout.simple_expandable_list_item_1, new String[] { TEXT },
				new int[] { android.R.id.text1 }, children, android.R.layout.simple_list_item_1,
				new String[] { TEXT }, new int[] { android.R.id.text1 });
		NodeList nodes = TaskDataManager.getExtraNodes(context, "/*/*");
		// When no nodes are returned, the list has no groups.
		for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			NamedNodeMap attributes = node.getAttributes();
			for (int j = 0; attributes != null && j < attributes.getLength(); j++) {
				Node attribute = attributes.item(j);
				rows.add(Collections.singletonMap(TEXT, attribute.getNodeName() + ": " + attribute.getNodeValue()));
			}
			// getTextContent joins the text of nested elements too: <a x="1"><b>hi</b></a> gives
			// the rows "x: 1" and "hi".
			String text = node.getTextContent();
			if (text != null && !text.trim().isEmpty()) {
				rows.add(Collections.singletonMap(TEXT, text.trim()));
			}
			// The group and its rows are added together, so index i in both lists belongs to the
			// same element.
			groups.add(Collections.singletonMap(TEXT, node.getNodeName()));
			children.add(rows);
		}
	}
}

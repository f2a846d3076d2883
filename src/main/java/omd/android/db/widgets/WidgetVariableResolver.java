/*
 * Resolves variable names in parsed expressions to current values: "Q0" and "planned" give the
 * task entry's quantity, and any other name gives the value of the first widget whose name matches
 * exactly after trimming.
 */
package omd.android.db.widgets;

import java.util.Vector;

import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.ui.widgets.Widget;
import omd.common.parser.VariableResolver;

public class WidgetVariableResolver implements VariableResolver {

	Vector<Widget> widgets; 
	TaskAttachmentEntry entry;
	
	public WidgetVariableResolver(Vector<Widget> widgets,
			TaskAttachmentEntry entry) {
		this.widgets = widgets;
		this.entry = entry;
	}

	@Override
	public String getValue(String widgetName) {
		// This check runs before trimming, so " Q0" falls through to the widget search; the
		// quantity is formatted by Float.toString, e.g. 2 → "2.0".
		if (widgetName.equals("Q0") || widgetName.equals("planned"))
			return Float.toString(entry.getQuantity());
		widgetName = widgetName.trim();
		for (Widget widget : widgets) {
			if (widget.getName().equals(widgetName))
				return widget.getValue();
		}
		// Null means no widget has that name.
		return null;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (Widget widget : widgets) {
			buf.append(widget.getName()).append("=").append(widget.getValue())
					.append(";");
		}
		return buf.toString();
	}

}

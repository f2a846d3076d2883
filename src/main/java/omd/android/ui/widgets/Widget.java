/*
 * Contract for form widgets: identity, reading and setting values, editability, wiring to a
 * ValueUpdater and element layout, and the backing view. Repeating widgets also expose per-element
 * attribute access and element counts.
 */
package omd.android.ui.widgets;

import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

public interface Widget {
	public boolean isInline();
	public String getWidgetId();
	public String getName();
	public void setValue(String value);
	public String getValue();
	public void setEditable(boolean editable);
	public void clearValue() throws Exception;
	public void setValueUpdater(ValueUpdater valueUpdater);
	public void setLinearLayout(LinearLayout elementLayout);
	public View getView();
	public List<String> getAttributeNames();
	public String getAttributeValue(int element, String attributeName);
	public void setRemoveFlag(boolean remove);
	public boolean isRemovable();
	public int getElementCount();
}

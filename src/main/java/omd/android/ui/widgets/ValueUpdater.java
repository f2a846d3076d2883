/*
 * Receives a widget's value change together with its element layout, and finds widgets by name.
 */
package omd.android.ui.widgets;

import android.widget.LinearLayout;

public interface ValueUpdater {
	public void setValue(LinearLayout elementLayout, String widgetName, String widgetId, String value, boolean checkVisibility, boolean extractExtraValues) throws Exception;
	public Widget findWidget(String name);
}

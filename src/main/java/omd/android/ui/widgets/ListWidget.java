package omd.android.ui.widgets;

import android.widget.EditText;

import omd.android.db.widgets.NameDescriptionAdapter;
import omd.android.db.widgets.WidgetEntry;


/**
 * Extra contract for widgets whose choices come from a NameDescriptionAdapter query.
 */
public interface ListWidget {

	/**
	 * Sets the adapter and selects the given value.
	 */
	void setAdapter(final NameDescriptionAdapter adapter, String value);
	
	/**
	 * Makes the widget searchable, filtering its adapter through the given query.
	 */
	void setSearchable(final String sqlQuery, final WidgetEntry we, final String clientVal, final boolean searchableFillAll);
	
	/**
	 * Gets searchable.
	 *
	 * @return <code>EditText</code>.
	 */
	EditText getSearchable();
	/**
	 * The default is used for selection when setAdapter gets no client value.
	 */
	void setDefaultValue(String defaultValue);
	String getDefaultValue();
	/**
	 * True hides the keyboard and drops focus whenever an item is picked.
	 */
	void clearFocus(boolean clear);
}

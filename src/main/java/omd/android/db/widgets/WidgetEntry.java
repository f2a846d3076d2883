package omd.android.db.widgets;

/**
 * A row of the Widget table, the prompt translated; WidgetDataManager fills the fields directly. visible is an
 * expression; scanCount stays 1 when the column is NULL.
 */
public class WidgetEntry {
	String id;
	String name;
	String defaultValue;
	String prompt;
	String widgetType;
	boolean editable;
	/**
	 * Kept as expression text, not a boolean, so it has to be evaluated before use.
	 */
	String visible;
	/**
	 * Starts at 1, so a WidgetEntry whose scanCount is never set still scans once.
	 */
	int scanCount = 1;
	String tag;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getPrompt() {
		return prompt;
	}

	public String getWidgetType() {
		return widgetType;
	}

	public boolean isEditable() {
		return editable;
	}

	public String getVisible() {
		return visible;
	}

	public int getScanCount() {
		return scanCount;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * tag is the only field with a setter, so it is the only one code outside the package can
	 * change.
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}
}

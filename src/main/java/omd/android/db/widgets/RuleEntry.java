package omd.android.db.widgets;

/**
 * A row of the Rule table, the prompt translated; WidgetDataManager fills the fields directly.
 */
public class RuleEntry {
	/**
	 * There are no setters, so only code in this package can fill these fields.
	 */
	int id;
	String name;
	String prompt;
	String expression;
	String listQuery;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPrompt() {
		return prompt;
	}

	public String getListQuery() {
		return listQuery;
	}
}

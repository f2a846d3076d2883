package omd.android.db.widgets;

/**
 * A row of the MobileUI table (a form definition); WidgetDataManager fills the fields directly.
 */
public class MobileUIEntry {
	/**
	 * There are no setters, so only code in this package can fill these fields.
	 */
	String name;
	String description;
	String imageURL;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getImageURL() {
		return imageURL;
	}
}

package omd.android.db.tasks;

/**
 * A document of a DocumentHub group: the group's path on the document service and the document's name.
 */
public class DocumentEntry {
	String path;
	String name;
	String documentType;
	String lastModified;
	/**
	 * The constructor never sets this, so every new entry starts unselected.
	 */
	boolean selected;

	/**
	 * Stores all four strings without checks, so any of them may be null.
	 */
	public DocumentEntry(String path, String name, String documentType, String lastModified) {
		this.path = path;
		this.name = name;
		this.documentType = documentType;
		this.lastModified = lastModified;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}

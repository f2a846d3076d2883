package omd.android.db.tasks;

/**
 * The item in the task list that heads the closed tasks.
 */
public class ClosedTasksSeparator {
	String title;
	int count;

	public ClosedTasksSeparator(String title, int count) {
		this.title = title;
		this.count = count;
	}

	/**
	 * The title with the number of closed tasks, e.g. "Completed Tasks (3)".
	 */
	public String getDisplayTitle() {
		// A null title prints as "null (3)"; the count is shown unchecked, so zero gives "(0)".
		return title + " (" + count + ")";
	}
}

/*
 * Lists the three confirmation states a task attachment can have.
 */
package omd.android.db.tasks;

public enum TaskAttachmentState {
	none,
	unconfirmed,
	confirmed
}

/*
 * Receives notifications when a scanned code string is added or removed.
 */
package omd.android.ui.task;

public interface ScanCodeListener {
	void scanCodeAdded(String code);
	void scanCodeRemoved(String code);
}

/*
 * Callback that gets a SignatureChangedEvent, without PadChangeListener's hasSignature flag.
 */
package omd.android.events;

public interface SignatureChangeListener {
	public void changed(SignatureChangedEvent e);
}

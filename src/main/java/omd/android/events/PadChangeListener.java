package omd.android.events;

public interface PadChangeListener {
	/**
	 * The wiped flag tells listeners whether the change was a wipe of the pad.
	 */
	public void changed(SignatureChangedEvent e, boolean wiped);
}

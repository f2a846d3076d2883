package omd.android.events;

public interface PadChangeListener {
	/**
	 * The hasSignature flag tells listeners whether the pad holds a signature after the change.
	 */
	public void changed(SignatureChangedEvent e, boolean hasSignature);
}

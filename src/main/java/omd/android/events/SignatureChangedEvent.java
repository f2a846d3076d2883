/*
 * Event whose empty flag is read once, at construction, from a SignaturePad source; with any other
 * source it stays false.
 */
package omd.android.events;

import java.util.EventObject;

import omd.android.ui.SignaturePad;

public class SignatureChangedEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	boolean empty;
	
	public SignatureChangedEvent(Object source) {
		super(source);
		if (source instanceof SignaturePad)
			empty = ((SignaturePad)source).isEmpty();
	}
	
	public boolean isEmpty() {
		return empty;
	}
}

/*
 * Checked exception push adapters throw for connect, subscribe and send failures, often wrapping
 * the underlying MQTT or other cause.
 */
package omd.android.communication.client;

public class PushClientAdapterException extends Exception {

	private static final long serialVersionUID = 3470166914782125631L;

	public PushClientAdapterException() {
		super();
	}

	public PushClientAdapterException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public PushClientAdapterException(String message) {
		super(message);
	}

	public PushClientAdapterException(Throwable throwable) {
		super(throwable);
	}
}

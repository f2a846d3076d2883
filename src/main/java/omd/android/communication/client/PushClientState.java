/*
 * States that a push client reports through notifyPushClientState.
 */
package omd.android.communication.client;

public enum PushClientState {
	sending, 
	notAvailable, 
	available, insert, mismatchDate;
}

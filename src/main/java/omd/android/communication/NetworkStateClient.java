/*
 * Declares how a client is told about network availability and released.
 */
package omd.android.communication;

public interface NetworkStateClient {

	void release();
	
	void notifyNetworkAvailable(final boolean networkAvailable);
	
	
}

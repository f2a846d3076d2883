/*
 * Contract a push channel meets: connect, send, disconnect, close, and handlers for incoming ping,
 * database and refresh requests.
 */
package omd.android.communication.client;

public interface PushClientAdapter {
	
	void send(String content) throws PushClientAdapterException;
	
	void onPingRequest();
	
	void onSendDbRequest();
	
	void onRefreshRequest();
	
	void connect() throws PushClientAdapterException;

	boolean isConnected();
	
	void disconnect();
	
	void close();
	
	String getName();
}

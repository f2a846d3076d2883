/*
 * Push client built on the blocking Paho MQTT client. connect creates the client from preference
 * values, connects it and subscribes to a configuration topic and a per-user resource topic;
 * incoming payloads are routed to the manager's location, database or refresh actions. The client,
 * the reSubscribe flag and the decay timer are shared between callers, the Paho callback thread
 * and the timer thread, and are mostly changed under the adapter's monitor. After a lost
 * connection, reconnect makes at most one attempt per 20-second decay window, and when the window
 * ends the timer subscribes again if the connection is back.
 */
package omd.android.communication.client;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import omd.android.db.FlowPreferenceManager;
import omd.android.db.ParameterManager;
import omd.android.util.Common;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MQTTClientAdapter extends AbstractPushClientAdapter implements MqttCallback {

	private static final String USERNAME = "username";
	private static final String CONFIG = "config";
	private static String TAG = MQTTClientAdapter.class.getName();
	/**
	 * In seconds, as MqttConnectOptions.setConnectionTimeout expects.
	 */
	private static final int CONNECTION_TIMEOUT = 4;
	/**
	 * Milliseconds disconnectForcibly waits for the broker after quiescing.
	 */
	private static final long DISCONNECT_TIMEOUT = 1500;
	/**
	 * Milliseconds allowed for in-flight work to finish before disconnecting.
	 */
	private static final long QUIESCE_TIMEOUT = 1000;
	/**
	 * Reconnect decay window: 20 * 1000 = 20000 ms, during which reconnect makes no new attempt.
	 */
	private static final long DECAY_TIME = 20 * 1000;

	private MqttClient client;
	private String topic;
	private String resourceTopic;
	private String trackTopic;	
	private Timer decayTimer;
	/**
	 * True while a decay timer is pending; cleared by the timer task or by close.
	 */
	private boolean decayTime = false;
	/**
	 * Set when subscriptions may be gone (lost connection, disconnect, failed reconnect), so the
	 * next connect or the decay timer subscribes again.
	 */
	private boolean reSubscribe = false;

	MQTTClientAdapter(PushClientManager manager) {
		super(manager);
		Log.i(TAG, "New MQTT Client Adapter created.");
	}

	@Override
	public void connect() throws PushClientAdapterException {
		// Held for the whole connect so the client is created only once and the timer task cannot
		// change reSubscribe midway.
		synchronized (this) {

			// Already connected: subscribe again only if a lost connection or disconnect left
			// reSubscribe set.
			if (null != client && client.isConnected()) {
				Log.d(TAG, "MQTT client already exists and is connected.");
				if(reSubscribe)	{
					Log.d(TAG, "MQTT client is re-subscribing after disconnect or delayed previous reconnect...");
					subscribe();
					reSubscribe = false;
				}
				return;
			}

			// First connect. A failure is rethrown as PushClientAdapterException, but the created
			// client stays in the field, so the next call takes the reconnect branch.
			if (null == client) {
				Log.d(TAG, "Creating a new MQTT client.");
				client = createClient();
				final MqttConnectOptions connectOptions = getConnectOptions();
				try {
					client.connect(connectOptions);
					if (client.isConnected()) {
						Log.d(TAG, "MQTT Client is connected.");
					}
					else {
						throw new PushClientAdapterException(
								"MQTT Client could not be connected.");
					}						
				} catch (MqttException e) {
					throw new PushClientAdapterException(
							"Error while connecting MQTT Client.", e);
				}
			} else { // null != client
				Log.d(TAG, "Existing MQTT client is disconnected.");
				// reconnect may skip its attempt during the decay window; the check afterwards
				// decides whether to mark a later re-subscribe and throw.
				reconnect();
				if(!client.isConnected())	{
					Log.d(TAG, "MQTT Client will re-subscribe later after failed reconnect.");
					reSubscribe = true;						
					throw new PushClientAdapterException("MQTT Client is still disconnected after reconnect attempt.");
				}
				else {
					reSubscribe = false;
					Log.d(TAG, "MQTT Client is connected again after reconnect attempt.");
				}					
			}
			
			// subscribe first drops old topics, so running it again after reconnect's own
			// subscribe still leaves one set of subscriptions.
			if (null != client && client.isConnected()) {
				subscribe();
			}							
		} // synchronized		
	}

	/**
	 * startDecayTime returns true only when no window is running and starts one, so at most one
	 * attempt is made per window. Errors are only logged; callers check isConnected afterwards.
	 */
	private void reconnect() {
		if (startDecayTime()) {
			if(null == client)	{
				Log.w(TAG, "MQTT client doesn't exist. Skipping reconnect attempt.");
				return;
			}
			else if(client.isConnected())	{
				Log.w(TAG, "MQTT client is already connected. Skipping reconnect attempt.");
				return;
			}
			try {
				Log.d(TAG, "Trying MQTT client reconnect...");
				client.reconnect();
				if (client.isConnected()) {
					Log.d(TAG, "... MQTT client reconnect was successful.");
					try {
						subscribe();
					} catch (PushClientAdapterException e) {
						Log.w(TAG,
								"MQTT client subscribe attempt after reconnecting failed.",
								e);
					}
				} else {
					Log.w(TAG, "... MQTT client reconnect failed or is delayed.");
				}
			} catch (MqttException e) {
				Log.w(TAG, "MQTT client reconnect attempt lead to an exception.", e);
			}
		} else {
			Log.d(TAG,
					"There will be no further MQTT client reconnect attempt until decay time has elapsed.");
		}
	}
	
	/**
	 * Does nothing when disconnected. Otherwise drops the previous topics, rebuilds them from
	 * current preferences and subscribes to both; a failure on the first leaves the second
	 * unsubscribed.
	 */
	private void subscribe() throws PushClientAdapterException	{ 		
		if(!client.isConnected())
			return;	
		
		if(	Common.isNotEmpty(topic) || Common.isNotEmpty(resourceTopic))
		{
			Log.d(TAG, "MQTT Client precauciously unsubscribing from old topics...");
			unSubscribe();
		}	
		
		setTopics();
				
		// Message arrives on topic.
		try {
			client.subscribe(topic);
			Log.d(TAG, "MQTT Client subscribed to topic " + topic);
		} catch (MqttException e) {
			throw new PushClientAdapterException(
					"Error subscribing to MQTT configuration topic.", e);
		}
		
		try {
			client.subscribe(resourceTopic);
			Log.d(TAG, "MQTT Client subscribed to topic " + resourceTopic);
		} catch (MqttException e) {
			throw new PushClientAdapterException(
					"Error subscribing to MQTT resource topic.", e);
		}
	}
	
	/**
	 * Each topic has its own try, so a failure on one still unsubscribes the other; empty topic
	 * names are skipped.
	 */
	private void unSubscribe()	{			
		if(client.isConnected())
		{
			try {
				if(Common.isNotEmpty(topic))	{
					client.unsubscribe(topic);
					Log.d(TAG, "MQTT Client unsubscribed from topic " + topic);
				}
			} catch (MqttException e) {
				Log.w(TAG, "Error unsubscribing from MQTT configuration topic.", e);
			}
			
			try {
				if(Common.isNotEmpty(resourceTopic))	{
					client.unsubscribe(resourceTopic);
					Log.d(TAG, "MQTT Client unsubscribed from topic " + resourceTopic);
				}
			} catch (MqttException e) {
				Log.w(TAG, "Error unsubscribing from MQTT resource topic.", e);
			}			
		}		
	}

	private MqttClient createClient()
			throws PushClientAdapterException {
		MqttClient client = null;
		final String protocol = FlowPreferenceManager.getStringValue(this.getContext(), "mqttProtocol","ssl");
		final String mqttTCPHost = FlowPreferenceManager.getStringValue(this.getContext(), "mqttHost","");
		final String mqttTCPPort = FlowPreferenceManager.getStringValue(this.getContext(), "mqttTCPPort", "27935");
		final String url = protocol + "://" + mqttTCPHost + ":" + mqttTCPPort;
		final String clientId = createClientId();
		MemoryPersistence persistance = new MemoryPersistence();
		
		try {
			client = new MqttClient(url, clientId, persistance);
		} catch (MqttException e) {
			throw new PushClientAdapterException(
					"Error while creating MQTT Client.", e);
		}
		
		client.setCallback(this);
		return client;
	}

	/**
	 * Reuses the stored ID only if it starts with the current prefix. Example: prefix "oma" and
	 * device id "123" give "oma_123"; if the prefix later becomes "x", "oma_123" no longer matches
	 * and a new ID is built and stored.
	 */
	private String createClientId() {

		final String defaultClientIPrefix = "oma";
		final String key = "mqttClientIdPrefix";
		final String prefix = FlowPreferenceManager.getStringValue(this.getContext(), key, defaultClientIPrefix);
		final String id;
		final String storedId = ParameterManager.getStringValue(this.getContext(), "pushClientId", "");
		if (Common.isEmpty(storedId)	|| storedId.startsWith(prefix) == false) {
			// format: prefix_deviceId		
			id = String.format("%s_%s", prefix, Common.getDeviceId(this.getContext()));
			ParameterManager.setDBValue(this.getContext(), "pushClientId", id);			
		}	
		else	{
			id = storedId;
		}
		Log.d(TAG, String.format("MQTT client ID is: %s", id));
		return id;	
	}

	/**
	 * Example: instance "www", project "7", user "u1" give topic "/omd/www/c/7/r/", resource
	 * "/omd/www/c/7/r/u1/#" (the MQTT wildcard matches every subtopic) and track
	 * "/omd/www/c/7/tr", which send publishes to.
	 */
	private void setTopics() throws PushClientAdapterException {
		final String mqttInstance = FlowPreferenceManager.getStringValue(this
				.getContext(), "mqttInstance", "www");

		// Topics are associated with the user of the client.
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		String projectId = sp.getString(CONFIG, "0");
		String username = sp.getString(USERNAME, "");
		String instanceName = mqttInstance;
		topic = "/omd/" + instanceName + "/c/" + projectId + "/r/";
		resourceTopic = "/omd/" + instanceName + "/c/" + projectId + "/r/"
				+ username + "/#";
		trackTopic = "/omd/" + instanceName + "/c/" + projectId + "/tr";		
	}

	/**
	 * A clean session means the broker keeps no subscriptions across connections, so they are
	 * redone after each reconnect. The password is set only when one is stored.
	 */
	private MqttConnectOptions getConnectOptions() {
		String mqttUsername = FlowPreferenceManager.getStringValue(getContext(), "mqttUsername",null);
		String mqttPw = FlowPreferenceManager.getStringValue(getContext(), "mqttPassword",null);

		final MqttConnectOptions options = new MqttConnectOptions();
		options.setCleanSession(true);
		options.setUserName(mqttUsername);
		if (null != mqttPw) {
			options.setPassword(mqttPw.toCharArray());
		}
		options.setAutomaticReconnect(true);
		options.setConnectionTimeout(CONNECTION_TIMEOUT);
		return options;
	}

	@Override
	public boolean isConnected() {
		return (null != client && client.isConnected());
	}

	/**
	 * Runs on a Paho thread. The warning is suppressed during a decay window; reSubscribe is set
	 * under the lock, then a reconnect is tried if no window is running.
	 */
	@Override
	public void connectionLost(Throwable throwable) {
		if (!isDecayTime()) {
			Log.w(TAG, "MQTT reported lost connection.", throwable);
		}
		synchronized (this) {
			reSubscribe = true;
		}
		reconnect();
	}

	@Override
	public void messageArrived(String topicName, MqttMessage mqttMessage) throws Exception {
		String message = new String(mqttMessage.getPayload());
		Log.d(TAG, String.format("MQTT message arrived: %s", message));
		if ("ping".equals(message)) {
			onPingRequest();
		} else if ("senddb".equals(message)) {
			onSendDbRequest();
		} else {
			onRefreshRequest();
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	/**
	 * connect runs first so setTopics has filled trackTopic; any exception, including from
	 * connect, is wrapped.
	 */
	@Override
	public void send(String message) throws PushClientAdapterException {
		try {
		    connect();
			if(Common.isNotEmpty(trackTopic))
			{
				final int messageLength = (message != null) ? message.length() : 0;
				Log.i(TAG, String.format("MQTT Client publishing topic=%s length=%d", trackTopic, messageLength));
				MqttMessage mess = new MqttMessage(message.getBytes());
				client.publish(trackTopic, mess);
			}
			else
			{
				Log.w(TAG, "MQTT Client send skipped because trackTopic is empty");
			}

		} catch (Exception e) {
			throw new PushClientAdapterException(e.getMessage(), e);
		}
	}

	/**
	 * Only drops the subscriptions and marks a re-subscribe; the MQTT connection stays open.
	 */
	@Override
	public void disconnect()	{
		synchronized (this) {			
			unSubscribe();	
			reSubscribe = true;		
		} // synchronized
	}
	
	/**
	 * Marks a re-subscribe and, if connected, either waits QUIESCE_TIMEOUT for in-flight work or
	 * disconnects forcibly, with DISCONNECT_TIMEOUT bounding the wait for the broker.
	 */
	public void disconnect(boolean forcibly)	{
		if (null != client) {
			synchronized (this) {
				reSubscribe = true;
			}
			if (client.isConnected()) {
				Log.d(TAG, "Disconnecting MQTT client.");
				try {
					if(forcibly)	{
						client.disconnectForcibly(QUIESCE_TIMEOUT, DISCONNECT_TIMEOUT);
					}
					else	{
						client.disconnect(QUIESCE_TIMEOUT);
					}
					Log.d(TAG, "MQTT client disconnected.");
				} catch (MqttException e) {
					Log.w(TAG, "Disconnect of MQTT client lead to an exception.", e);
				}
			}
		}
	}

	@Override
	public void close() {
		// Disconnects normally (not forcibly), then closes.
		close(true, false);
	}

	/**
	 * Cancels a pending decay timer so its task cannot run against the closed client, then closes
	 * the Paho client; the client field keeps its value.
	 */
	private void close(boolean disconnect, boolean forcibly) {
		if(disconnect)
			disconnect(forcibly);		
		
		synchronized (this) {
			if (null != client) {
				if (decayTime && null != decayTimer) {
					decayTimer.cancel();
					decayTimer.purge();
					decayTimer = null;
					decayTime = false;
					Log.d(TAG,
							"MQTT client reconnect decay timer was prematurely cancelled.");
				}
				
				Log.d(TAG, "Closing MQTT client.");
				try {
					client.close(forcibly);
				} catch (MqttException e) {
					Log.w(TAG, "Close of MQTT client lead to an exception.", e);
				}
			}
		}
	}
	
	/**
	 * Returns false while a window runs. Otherwise it starts a new Timer whose task, after
	 * DECAY_TIME, clears the window and subscribes again if reSubscribe is set and the client has
	 * reconnected, for example through Paho's automatic reconnect.
	 */
	boolean startDecayTime() {
		synchronized (this) {
			if (decayTime) {
				Log.d(TAG, "MQTT Adapter is in reconnect decay time.");
				return false;
			} else {
				Log.d(TAG, "Starting reconnect decay time for MQTT Adapter.");
				decayTime = true;
				decayTimer = new Timer();
				decayTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						synchronized (MQTTClientAdapter.this) {
							decayTimer = null;
							decayTime = false;
							Log.d(TAG, "Reconnect decay time for MQTT Adapter elapsed.");

							// re-subscribe if this was not possible because the connection was lost
							if (reSubscribe && isConnected()) {
								try {
									subscribe();
									reSubscribe = false;
								} catch (PushClientAdapterException e) {
									Log.w(TAG, "MQTT client resubscribe lead to an error.", e);
								}
							}
						}
					}
				}, DECAY_TIME);
				return true;
			}
		}
	}

	private boolean isDecayTime() {
		synchronized (this) {
			return decayTime;
		}
	}
	
	@Override
	public String getName()	{
		return MQTTClientAdapter.class.getName();
	}
}

/*
 * Keeps one MQTT connection to a push broker alive, subscribes to a configuration topic and a
 * user's resource topic, turns incoming message bodies into refresh, ping or send-db requests, and
 * publishes queued outgoing messages to a track topic one at a time. All recovery runs through
 * scheduleClientElevation: a single Timer task reads getState and either subscribes, creates and
 * connects the client, or does nothing. Connect failures, lost connections and offline sends
 * re-arm that task with a delay that doubles up to a limit. The broker address and topics are
 * recomputed from preferences on connect, send and each incoming message, and a change closes the
 * client or unsubscribes. The static client, timers, flags, queue and topics are guarded by the
 * static LOCK, while the Paho library calls back into the MqttCallback methods and the three
 * action listeners.
 */
package omd.android.communication.client;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import omd.android.db.FlowPreferenceManager;
import omd.android.db.ParameterManager;
import omd.android.util.Common;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MQTTAsyncClientAdapter extends AbstractPushClientAdapter implements MqttCallback {
    private static final String CONFIG = "config";
    private static final String USERNAME = "username";
    private static final String ZERO_CONFIGURATION = "0";
    /**
     * Starting delay of the reconnect backoff; scheduleClientElevation doubles it before each use,
     * so after a reset the first attempt waits 2000 ms.
     */
    private static final long ELEVATION_TIME_BASE = 1000; // ms
    private static final int ELEVATION_TIME_FACTOR = 2;
    /**
     * Backoff ceiling: 1000 * 2^10 = 1,024,000 ms, about 17 minutes; once reached the delay stops
     * doubling and isConnected starts reporting true without a live connection.
     */
    private static final long ELEVATION_TIME_LIMIT = (long) (ELEVATION_TIME_BASE * Math.pow(ELEVATION_TIME_FACTOR, 10)); // ms
    private static final long QUIESCE_TIMEOUT = 1000; // ms
    /**
     * Length of the window after a lost connection during which further connectionLost calls
     * schedule no new recovery.
     */
    private static final long DECAY_TIME = 120000; // ms
    /**
     * Upper bound for a forced disconnect: quiesce time plus 500 ms, so 1500 ms.
     */
    private static final long DISCONNECT_TIMEOUT = QUIESCE_TIMEOUT + 500; // ms
    private static final int CONNECTION_TIMEOUT = 7; // seconds
    private static final String TAG = MQTTAsyncClientAdapter.class.getCanonicalName();

    private static final String PAHO_CONTEXT = "WTF?";

    /**
     * Outgoing messages; the head stays in place while it is being published and only
     * deliveryComplete removes it, so at most one message is in flight.
     */
    private final Queue<String> queue = new LinkedList<>();

    /**
     * Static, so one client is shared by every adapter instance; null means none exists and the
     * next elevation creates one.
     */
    private static MqttAsyncClient client;

    /**
     * Guards the client, queue, topics, both timers and the flags; static because the client it
     * protects is static.
     */
    private static final Object LOCK = new Object();

    /**
     * Current backoff in ms; reset to the base on explicit connect, successful connect, successful
     * subscribe, or when a send finds messages waiting while offline.
     */
    private long elevationDelayTime = ELEVATION_TIME_BASE;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True while a publish awaits delivery confirmation; sendQueue publishes nothing new while it
     * is set, and deliveryComplete, connectionLost, disconnect and close clear it.
     */
    private boolean publishInProgress;

    /**
     * Read by getState to tell CONNECTED_SUBSCRIBED from CONNECTED_NOTSUBSCRIBED; cleared whenever
     * the client is missing or disconnected.
     */
    private boolean subscribed;
    private IMqttToken connectToken;
    private IMqttToken disconnectToken;
    /**
     * Maps each pending subscribe token to its topic; successful subscriptions remove their entry,
     * so an empty map means every topic has succeeded.
     */
    private Map<IMqttToken, String> subscribeTokens;
    private String trackTopic;
    private String configurationTopic;
    private String resourceTopic;
    /**
     * Broker URI the current client was created with, compared by checkBrokerUpdate against the
     * preferences.
     */
    private String brokerAddress;

    private Timer decayTimer;
    /**
     * Non-null while an elevation task is pending, which keeps at most one scheduled at a time.
     */
    private Timer elevationTimer;

    MQTTAsyncClientAdapter(PushClientManager pushManager) {
        super(pushManager);
        Log.i(TAG, "New MQTT Async Client Adapter created.");
    }

    /**
     * Cancels any pending attempt and resets the backoff, so the next attempt runs after 2000 ms;
     * checkBrokerUpdate first discards a client whose broker setting changed.
     */
    @Override
    public void connect() throws PushClientAdapterException {
        Log.d(TAG, "Connect of MQTT Async Client requested by PushClientManager.");
        synchronized (LOCK) {
            cancelClientElevation();
            checkBrokerUpdate();
            elevationDelayTime = ELEVATION_TIME_BASE;
            scheduleClientElevation();
        }
    }

    /**
     * Creates the client lazily and starts an asynchronous connect only when the network is up and
     * the state is NOTCONNECTED; the result arrives in connectActionListener. Otherwise it just
     * re-arms elevation, and with an empty broker it returns without scheduling anything.
     */
    private void createClientAndConnect() throws PushClientAdapterException {
        synchronized (LOCK) {
            if (client == null) {
                String broker = getBrokerAddress();
                if (Common.isEmpty(broker)) {
                    return;
                }
                client = createClient(broker);
                if (client != null) {
                    brokerAddress = broker;
                }
            }

            State state = getState();
            if (isNetworkAvailable() && state.equals(State.NOTCONNECTED)) {
                MqttConnectOptions connectOptions = getConnectOptions();
                // Null options mean an empty username or password, so the attempt is retried later
                // with a longer delay.
                if (connectOptions != null) {
                    try {
                        Log.d(TAG, "MQTT Async Client is connecting...");
                        connectToken = client.connect(connectOptions, PAHO_CONTEXT, connectActionListener);
                    } catch (MqttException e) {
                        throw new PushClientAdapterException("Error while connecting MQTT Async Client.", e);
                    }

                } else {
                    scheduleClientElevation();
                }
            } else {
                scheduleClientElevation();
            }
        }
    }

    private boolean isSubscribed() {
        return subscribed;
    }

    private void setSubscribed(boolean subscribed) {
        synchronized (LOCK) {
            // A successful subscription also resets the backoff, so later recovery starts again at
            // 2000 ms.
            if (subscribed) {
                elevationDelayTime = ELEVATION_TIME_BASE;
            }
            this.subscribed = subscribed;
        }
    }

    /**
     * Receives the result of client.connect; a token other than connectToken is logged but handled
     * the same way.
     */
    private final IMqttActionListener connectActionListener = new IMqttActionListener() {

        @Override
        public void onSuccess(IMqttToken token) {
            if (!token.equals(connectToken)) {
                Log.w(TAG, "MQTT Async Client received onSuccess for invalid/outdated connect token.");
            }
            Log.i(TAG, "MQTT Async Client connected successfully.");
            // Resets the backoff so elevation runs again after 2000 ms, where getState finds
            // CONNECTED_NOTSUBSCRIBED and subscribes.
            synchronized (LOCK) {
                cancelClientElevation();
                elevationDelayTime = ELEVATION_TIME_BASE;
                scheduleClientElevation();
            }
        }

        @Override
        public void onFailure(IMqttToken token, Throwable t) {
            if (!token.equals(connectToken)) {
                Log.w(TAG, "MQTT Async Client received onFailure for invalid/outdated connect token.");
            }
            Log.w(TAG, "MQTT Async Client reported connect failure.", t);
            synchronized (LOCK) {
                setSubscribed(false);
            }
            // The next attempt uses the next doubled delay.
            scheduleClientElevation();
        }
    };

    /**
     * Recomputes topics, then requests QoS 0 subscriptions to the configuration and resource
     * topics, recording each token for subscribeActionListener. When not connected it only re-arms
     * elevation; when topics are null, as with no configuration or username, it returns without
     * subscribing or rescheduling.
     */
    private void subscribe() throws PushClientAdapterException {
        synchronized (LOCK) {
            if (!_isConnected()) {
                Log.d(TAG, "MQTT Async Client won't subscribe because it's not connected.");
                scheduleClientElevation();
                return;
            }
            updateTopics();
            final String[] topics = { configurationTopic, resourceTopic };
            try {
                subscribeTokens = new HashMap<>(2);
                Log.d(TAG, "MQTT Async Client starting to subscribe ");
                for (String topic : topics) {
                    if (topic == null) {
                        Log.w(TAG, "MQTT Async Client topic is null when trying to subscribe.");
                        return;
                    }
                    Log.d(TAG, String.format("MQTT Async Client starting to subscribe to topic %s...", topic));
                    IMqttToken token = client.subscribe(topic, 0, PAHO_CONTEXT, subscribeActionListener);
                    subscribeTokens.put(token, topic);
                    setSubscribed(true);
                }
            } catch (MqttException e) {
                throw new PushClientAdapterException(String.format("Error subscribing to MQTT topics %s.",
                        Arrays.asList(topics).toString()), e);
            }
        }
    }

    private final IMqttActionListener subscribeActionListener = new IMqttActionListener() {

        @Override
        public void onSuccess(IMqttToken token) {
            if ((subscribeTokens == null) || (subscribeTokens.get(token) == null)) {
                Log.w(TAG, "MQTT Async Client received onSuccess for invalid/outdated subscribe token.");
            }
            Log.i(TAG, String.format("MQTT Async Client successfully subscribed to topic %s.",
                            subscribeTokens.get(token)));
            int tokensLeft;
            synchronized (LOCK) {
                setSubscribed(true);
                subscribeTokens.remove(token);
                // The remaining count is taken under the lock, so only the last successful
                // subscription sees zero.
                tokensLeft = subscribeTokens.size();
            }
            if (tokensLeft == 0) {
                // fixing potential blind spot between client connect and subscriptions by requesting the data refresh
                Log.d(TAG, "MQTT Async Client triggers refresh to fill blind spot before subscription.");
                onRefreshRequest();
            }
        }

        @Override
        public void onFailure(IMqttToken token, Throwable t) {
            if ((subscribeTokens == null) || (subscribeTokens.get(token) == null)) {
                Log.w(TAG, "MQTT Async Client received onFailure for invalid/outdated subscribe token.");
            }
            Log.w(TAG, String.format("MQTT Async Client failed to subscribe to topic %s.",
                    subscribeTokens.get(token)), t);
            synchronized (LOCK) {
                // Any failed topic clears the flag, so the next elevation subscribes to both
                // topics again.
                setSubscribed(false);
            }
            scheduleClientElevation();
        }
    };

    /**
     * When disconnected it only forgets the topics; when connected it unsubscribes each non-empty
     * topic in its own try, so a failure on the configuration topic still lets the resource topic
     * be tried, and errors are logged, not thrown.
     */
    private void unSubscribe() {
        Log.d(TAG, "MQTT Async Client is about to unsubscribe.");
        synchronized (LOCK) {
            if (!_isConnected()) {
                Log.d(TAG, "MQTT Async Client won't unsubscribe because it's not connected.");
                configurationTopic = null;
                resourceTopic = null;
                return;
            }
            try {
                if (Common.isNotEmpty(configurationTopic)) {
                    client.unsubscribe(configurationTopic);
                    Log.d(TAG, String.format("MQTT Async Client unsubscribed from topic %s", configurationTopic));
                    configurationTopic = null;
                } else {
                    Log.d(TAG, String.format("MQTT Async Client was not unsubscribed from topic %s", configurationTopic));
                }
                setSubscribed(false);
            } catch (MqttException e) {
                Log.w(TAG, "Error unsubscribing from MQTT configuration topic.", e);
            }
            try {
                if (Common.isNotEmpty(resourceTopic)) {
                    client.unsubscribe(resourceTopic);
                    Log.d(TAG, "MQTT Async Client unsubscribed from topic " + resourceTopic);
                    resourceTopic = null;
                } else {
                    Log.d(TAG, "MQTT Async Client was not subscribed to resource topic.");
                }
                setSubscribed(false);
            } catch (MqttException e) {
                Log.w(TAG, "Error unsubscribing from MQTT resource topic.", e);
            }
        }
    }

    /**
     * Uses in-memory persistence, so in-flight state does not outlive the process, and registers
     * this adapter as the callback for connectionLost, messageArrived and deliveryComplete.
     */
    private MqttAsyncClient createClient(String broker) throws PushClientAdapterException {
        Log.d(TAG, "Creating MQTT Async Client.");
        String clientId = createClientId();
        MemoryPersistence memoryPersistence = new MemoryPersistence();
        try {
            MqttAsyncClient mqttClient = new MqttAsyncClient(broker, clientId, memoryPersistence);
            mqttClient.setCallback(this);
            Log.i(TAG, String.format("MQTT Async Client created - broker=%s", broker));
            return mqttClient;
        } catch (MissingResourceException | MqttException e) {
            throw new PushClientAdapterException("Error while creating MQTT Async Client.", e);
        }
    }

    private String getBrokerAddress() {
        if (!this.isSettingsAvailable()) {
            return null;
        }
        return FlowPreferenceManager.getStringValue(getContext(), "mqttProtocol", "ssl") + "://" +
               FlowPreferenceManager.getStringValue(getContext(), "mqttHost", "mqtt.push-broker.example") + ":" +
               FlowPreferenceManager.getStringValue(getContext(), "mqttTCPPort", "27935");
    }

    /**
     * Reuses the stored pushClientId when it starts with the current prefix; otherwise builds
     * prefix + product type + underscore + device id and stores it. With prefix oma, the preview
     * package yields oma1_<deviceId> and an unlisted package oma_<deviceId>.
     */
    private String createClientId() {
        String prefix = FlowPreferenceManager.getStringValue(getContext(), "mqttClientIdPrefix", "oma");
        String clientId = ParameterManager.getStringValue(getContext(), "pushClientId", "");
        if (Common.isEmpty(clientId) || !clientId.startsWith(prefix)) {
            clientId = String.format("%s%s_%s", prefix, this.getProductType(), Common.getDeviceId(getContext()));
            ParameterManager.setDBValue(getContext(), "pushClientId", clientId);
        }
        Log.d(TAG, String.format("MQTT Async Client ID is: %s", clientId));
        return clientId;
    }

    /**
     * Unlisted packages give an empty string, leaving the client id without a product marker.
     */
    private String getProductType() {
        String packageName = getContext().getPackageName();
        if ("omd.android.preview".equals(packageName)) {
            return "1";
        }
        if ("omd.android.beta".equals(packageName)) {
            return "2";
        }
        return "";
    }

    /**
     * If any input is missing or the configuration is 0, all three topics become null. Example:
     * instance sb, configuration 42 and username u1 give /omd/sb/c/42/r, /omd/sb/c/42/r/u1/# and
     * /omd/sb/c/42/tr.
     */
    private void updateTopics() { // /omd/<INSTANCE>/c/<CONFIGID>/r/<USERNAME>/...
        String mqttInstance = this.getMqttInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String configuration = prefs.getString(CONFIG, ZERO_CONFIGURATION);
        String username = prefs.getString(USERNAME, "");
        synchronized (LOCK) {
            String _configurationTopic = null;
            String _resourceTopic = null;
            String _trackTopic = null;
            if ((Common.isNotEmpty(configuration)) && (!ZERO_CONFIGURATION.equals(configuration))
                    && (Common.isNotEmpty(username)) && (Common.isNotEmpty(mqttInstance))) {
                _configurationTopic = "/omd/" + mqttInstance + "/c/" + configuration + "/r";
                _resourceTopic = "/omd/" + mqttInstance + "/c/" + configuration + "/r/" + username + "/#";
                _trackTopic = "/omd/" + mqttInstance + "/c/" + configuration + "/tr";
            }
            // A change of an existing topic, including to null, unsubscribes and schedules
            // elevation, which subscribes to the new topics assigned below.
            if (((Common.isNotEmpty(configurationTopic)) && (!Common.equalString(configurationTopic, _configurationTopic)))
                    || ((Common.isNotEmpty(resourceTopic)) && (!Common.equalString(resourceTopic, _resourceTopic)))) { // oops! the topic is about to change.
                unSubscribe();
                scheduleClientElevation();
            }
            // A changed track topic empties the queue, so messages queued under the old topic are
            // never published to the new one.
            if ((Common.isNotEmpty(trackTopic)) && (!trackTopic.equals(_trackTopic))) {
                Log.w(TAG, "MQTT Asnyc Client discards all unsent messages, because the trackTopic changes.");
                queue.clear();
            }
            configurationTopic = _configurationTopic;
            resourceTopic = _resourceTopic;
            trackTopic = _trackTopic;
        }
    }

    /**
     * Falls back to the first dot-separated label of the host preference: a host starting sandbox.
     * gives sb, one starting prod. gives prod, and an IPv4 host whose first octet is 192 matches
     * the pattern and gives dev. With no host either, the empty string leaves all topics null.
     */
    private String getMqttInstance() {
        String mqttInstance = FlowPreferenceManager.getStringValue(getContext(), "mqttInstance", "");
        if (Common.isEmpty(mqttInstance)) {
            Log.w(TAG, "MQTT Asnyc Client couldn't determine the mqttInstance setting. Is the flow-preference set?");
            // try to derive mqtt instance from hostname
            String hostName = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getString("host", "");
            if (Common.isNotEmpty(hostName)) {
                mqttInstance = hostName.split("\\.")[0];
                if (mqttInstance.matches("^\\d{1,3}.$")) { // host is given as an IP address
                    mqttInstance = "dev";
                } else if ("sandbox".equals(mqttInstance)) {
                    mqttInstance = "sb";
                }
                Log.w(TAG, String.format("MQTT Asnyc Client derived mqttInstance=%s from the hostName=%s.",
                        mqttInstance, hostName));
            }

        }
        return mqttInstance;
    }

    /**
     * Returns null when the username or password preference is empty; otherwise a clean session
     * with automatic reconnect and the 7 second connect timeout.
     */
    private MqttConnectOptions getConnectOptions() {
        String username = FlowPreferenceManager.getStringValue(getContext(), "mqttUsername", "omd");
        String password = FlowPreferenceManager.getStringValue(getContext(), "mqttPassword", "MQTT_PASSWORD_PLACEHOLDER");

        MqttConnectOptions options = null;
        if ((Common.isNotEmpty(username)) && Common.isNotEmpty(password)) {
            options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setUserName(username);
            options.setPassword(password.toCharArray());
            options.setAutomaticReconnect(true);
            options.setConnectionTimeout(CONNECTION_TIMEOUT);
        } else {
            Log.w(TAG, "MQTT Async Client connect options can't be set due to emtpy username/password.");
        }
        return options;
    }

    /**
     * True when a client exists, the network is available, and either the client is connected or
     * the backoff has reached its limit.
     */
    @Override
    public boolean isConnected() {
        synchronized (LOCK) {
            return ((client != null) && (isNetworkAvailable()) && ((client.isConnected()) || (elevationDelayTime >= ELEVATION_TIME_LIMIT)));
        }
    }

    /**
     * Strict check without the backoff clause; gates subscribing, unsubscribing and publishing.
     */
    private boolean _isConnected() {
        synchronized (LOCK) {
            return ((client != null) && (isNetworkAvailable()) && (client.isConnected()));
        }
    }

    /**
     * Only the first loss outside a decay window logs, starts the 120 s window and schedules
     * recovery; later losses within it rely on the decay timer's own elevation.
     */
    @Override
    public void connectionLost(Throwable cause) {
        this.setSubscribed(false);
        synchronized (LOCK) {
            publishInProgress = false;
            if (!this.isDecayTime()) {
                Log.w(TAG, "MQTT Async Client reported lost connection.", cause);
                startDecayTime();
                scheduleClientElevation();
            }
        }
    }

    /**
     * Recomputes topics first, so a message arriving after a settings change is checked against
     * the current topics.
     */
    @Override
    public void messageArrived(String topic, MqttMessage msg) throws Exception {
        String message = new String(msg.getPayload());
        if ((Common.isEmpty(topic)) || (Common.isEmpty(message))) {
            Log.w(TAG, String.format("MQTT Async Client received invalid topic or message-body: topic=%s, body=%s", topic, message));
            return;
        }
        Log.d(TAG, String.format("MQTT Async Client received message: topic=%s, body=%s", topic, message));
        String _configurationTopic;
        String _resourceTopic;
        synchronized (LOCK) {
            updateTopics();
            _configurationTopic = configurationTopic;
            _resourceTopic = resourceTopic;
        }

        boolean topicOK = false;
        if (Common.isNotEmpty(_configurationTopic) && _configurationTopic.equals(topic)) {
            // MQTT message on configuration topic
            topicOK = true;
            Log.d(TAG, String.format("MQTT message on configuration topic detected. topic=%s, body=%s", topic, message));
        }
        if ((!topicOK) && (Common.isNotEmpty(_resourceTopic))) {
            // MQTT message on resource topic
            topicOK = _resourceTopic.replaceAll("#$", "").equals(topic + ((topic.endsWith("/") ? "" : "/")));
            if (topicOK) {
                Log.d(TAG, String.format("MQTT message on resource topic detected. topic=%s, body=%s", topic, message));
            }
        }

        if ((!topicOK) && (Common.isNotEmpty(_resourceTopic))) {
            // MQTT message on resource's device topic
            topicOK = topic.startsWith(_resourceTopic.replaceAll("#$", "d/" + Common.getDeviceId(getContext())));
            if (topicOK) {
                Log.d(TAG, String.format("MQTT message on resource's device sub-topic detected. topic=%s, body=%s", topic, message));
            }
        }

        // the message body decides which request is triggered
        boolean messageOK = false;
        // Checks run in order, so a body starting with MobileDataChanged that also contains ping
        // triggers only a refresh; senddb is matched case-insensitively, ping is not.
        if (topicOK) {
            if (message.startsWith("MobileDataChanged")) {
                Log.d(TAG, "MQTT Async Client recognized refresh-request");
                messageOK = true;
                onRefreshRequest();
            } else if (message.contains("ping")) {
                Log.d(TAG, "MQTT Async Client recognized ping-request");
                messageOK = true;
                onPingRequest();
            } else if (message.toLowerCase().contains("senddb")) {
                Log.d(TAG, "MQTT Async Client recognized senddb-request");
                messageOK = true;
                onSendDbRequest();
            }
        }

        if ((!topicOK) || (!messageOK)) {
            Log.w(TAG, String.format("MQTT message on unknown topic or invalid body will be discarded. topic=%s, body=%s", topic, message));
        }

    }

    /**
     * Removes the head that sendQueue left in place while publishing, then publishes the next one
     * if any remain; failures are only logged.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        boolean empty;
        String msg;
        synchronized (LOCK) {
            publishInProgress = false;
            msg = queue.poll();
            empty = queue.isEmpty();
            Log.d(TAG, String.format("MQTT Async Client sucessfully delivered message. remainingQueued=%d deliveredLength=%d", queue.size(), (msg != null ? msg.length() : 0)));
        }
        if (!empty) {
            try {
                sendQueue();
            } catch (PushClientAdapterException pcae) {
                Log.w(TAG, "MQTT Async Client could not continue sending queued messages after delivery.", pcae);
            }
        }
    }

    /**
     * Appends before trying to send, so the message stays queued when sending is currently
     * impossible.
     */
    @Override
    public void send(String message) throws PushClientAdapterException {
        synchronized (LOCK) {
            Log.d(TAG, String.format("MQTT Async Client adds message to queue. sizeBefore=%d", queue.size()));
            queue.offer(message);
            Log.d(TAG, String.format("MQTT Async Client queue sizeAfter=%d", queue.size()));
        }
        this.sendQueue();
    }

    /**
     * When connected with no publish in flight, drops empty entries at the head and publishes the
     * first non-empty one with MqttMessage's default QoS, leaving it queued until
     * deliveryComplete. When offline, a non-empty queue resets the backoff so reconnection is
     * tried after 2000 ms.
     */
    private void sendQueue() throws PushClientAdapterException {
        checkBrokerUpdate();
        if ((this.isNetworkAvailable()) && _isConnected()) {
            int count;
            synchronized (LOCK) {
                updateTopics(); // Verify topic changes before sending...
                count = queue.size();
                Log.i(TAG, String.format("MQTT Async Client sendQueue connected=%s topic=%s queued=%d publishInProgress=%s", _isConnected(), trackTopic, count, publishInProgress));
                if (count > 0) {
                    if (publishInProgress) { // Someone is already sending stuff from the queue ..
                        Log.d(TAG, "MQTT Async Client defers queue send because a publish is already in progress.");
                    } else {
                        Log.i(TAG, "MQTT Async Client sends next queued message.");
                        // count bounds the loop to the entries queued when sending began.
                        while (count-- > 0) {
                            try {
                                String msg = queue.peek();
                                if (Common.isEmpty(msg)) {
                                    queue.poll(); // throw out invalid message
                                } else {
                                    Log.d(TAG, String.format("MQTT Async Client sends queued message. topic=%s, message=%s", trackTopic, msg));
                                    client.publish(trackTopic, new MqttMessage(msg.getBytes()));
                                    publishInProgress = true;
                                    break;
                                }
                            } catch (Exception e) {
                                // The message was only peeked, so it stays at the head for a later
                                // attempt.
                                publishInProgress = false;
                                throw new PushClientAdapterException(e.getMessage(), e);
                            }
                        }
                    }
                }
            }
        } else {
            synchronized (LOCK) {
                int count = queue.size();
                Log.w(TAG, String.format("MQTT Async Client cannot send queue network=%s connected=%s queued=%d topic=%s", isNetworkAvailable(), _isConnected(), count, trackTopic));
                if (count > 0) {
                    cancelClientElevation();
                    elevationDelayTime = ELEVATION_TIME_BASE;
                }
                scheduleClientElevation();
            }
        }
    }

    /**
     * Before any client exists brokerAddress is null, so this runs close, which does nothing
     * without a client; afterwards the next elevation builds a client for the new broker.
     */
    private void checkBrokerUpdate() {
        synchronized (LOCK) {
            String broker = getBrokerAddress();
            if (Common.isEmpty(broker) || (!broker.equals(brokerAddress))) {
                Log.i(TAG, String.format("MQTT Async Client found update of broker settigs. old=%s new=%s", brokerAddress, broker));
                close();
                client = null;
            }
        }
    }

    /**
     * Cancels both timers so no recovery runs, unsubscribes while the connection still exists,
     * then disconnects forcibly; the client object remains for reuse.
     */
    @Override
    public void disconnect() {
        Log.d(TAG, "PushClientManager requested disconnect.");
        synchronized (LOCK) {
            cancelClientElevation();
            cancelDecayTime();
            unSubscribe();
            disconnect(true);
        }
    }

    /**
     * The forced path waits up to QUIESCE_TIMEOUT for in-flight work and DISCONNECT_TIMEOUT
     * overall and blocks; the other starts an asynchronous disconnect reported to
     * disconnectActionListener.
     */
    public void disconnect(boolean forced) {
        if (client != null) {
            synchronized (LOCK) {
                publishInProgress = false;
                Log.d(TAG, "MQTT Async Client disconnects.");
                try {
                    if (forced) {
                        client.disconnectForcibly(QUIESCE_TIMEOUT, DISCONNECT_TIMEOUT);
                    } else {
                        disconnectToken = client.disconnect(QUIESCE_TIMEOUT, PAHO_CONTEXT, disconnectActionListener);
                    }
                    Log.d(TAG, "MQTT Async Client disconnected.");
                } catch (NullPointerException npe) {
                } catch (MqttException e) {
                    Log.w(TAG, "Disconnect of MQTT Async Client lead to an exception.", e);
                }
            }
        }
    }

    /**
     * Only logs the outcome; no state changes on success or failure.
     */
    private final IMqttActionListener disconnectActionListener = new IMqttActionListener() {

        @Override
        public void onSuccess(IMqttToken token) {
            if (!token.equals(disconnectToken)) {
                Log.w(TAG, "MQTT Async Client disconnectCallback.onSuccess() received invalid or outdated token.");
            }
            Log.d(TAG, "MQTT Async Client disconnected successfully.");
        }

        @Override
        public void onFailure(IMqttToken token, Throwable t) {
            if (!token.equals(disconnectToken)) {
                Log.w(TAG, "MQTT Async Client disconnectCallback.onSuccess() received invalid or outdated token.");
            }
            Log.w(TAG, "MQTT Async Client failed to disconnect cleanly.", t);
        }
    };

    /**
     * If close throws, the client reference is kept.
     */
    @Override
    public void close() {
        synchronized (LOCK) {
            publishInProgress = false;
            disconnect(true);
            if (client != null) {
                Log.d(TAG, "Closing MQTT Async Client.");
                try {
                    client.close(true);
                    client = null;
                } catch (MqttException e) {
                    Log.w(TAG, "Close of MQTT Async Client lead to an exception.", e);
                }
            }
        }
    }


    /**
     * One-shot timer; when it fires it clears decayTimer so the next connectionLost counts again,
     * then schedules elevation.
     */
    private void startDecayTime() {
        synchronized (LOCK) {
            if (decayTimer == null) {
                Log.d(TAG, "Starting reconnect decay time for MQTT Adapter.");
                decayTimer = new Timer();
                decayTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (LOCK) {
                            Log.d(TAG, "Reconnect decay time for MQTT Adapter elapsed.");
                            decayTimer = null;
                        }
                        scheduleClientElevation();
                    }
                }, DECAY_TIME);
            } else {
                Log.d(TAG, "MQTT Adapter already is in reconnect decay time.");
            }
        }
    }

    /**
     * Lets disconnect stop a pending decay timer from scheduling recovery after shutdown.
     */
    private void cancelDecayTime() {
        synchronized (LOCK) {
            if (decayTimer != null) {
                decayTimer.cancel();
                decayTimer.purge();
                decayTimer = null;
                Log.d(TAG, "MQTT Async Client reconnect decay timer was prematurely cancelled.");
            }
        }
    }

    private enum State {
        UNAVAILABLE, NOTCONNECTED, CONNECTED_NOTSUBSCRIBED, CONNECTED_SUBSCRIBED
    }

    /**
     * No client is UNAVAILABLE and a disconnected client NOTCONNECTED; as a side effect the
     * subscribed flag is cleared without a live connection, so a later connect always
     * resubscribes.
     */
    private State getState() {
        State state = State.UNAVAILABLE;
        synchronized (LOCK) {
            if (client != null) {
                if (client.isConnected()) {
                    if (isSubscribed()) {
                        state = State.CONNECTED_SUBSCRIBED;
                    } else {
                        state = State.CONNECTED_NOTSUBSCRIBED;
                    }
                } else {
                    state = State.NOTCONNECTED;
                    setSubscribed(false);
                }
            } else {
                setSubscribed(false);
            }
        }
        Log.d(TAG, String.format("MQTT Async Client state is currently assumed to be %s", state.toString()));
        return state;
    }

    /**
     * Returns if an attempt is already pending; otherwise doubles the delay first, e.g. 1000
     * becomes 2000, then 4000, up to 1,024,000 ms where it stays.
     */
    private void scheduleClientElevation() {
        synchronized (LOCK) {
            if (elevationTimer != null) {
                Log.d(TAG, "MQTT Async Client already has elevation scheduled. Wait for it.");
                return;
            }

            elevationTimer = new Timer();
            elevationDelayTime = (elevationDelayTime < ELEVATION_TIME_LIMIT ? elevationDelayTime * ELEVATION_TIME_FACTOR : elevationDelayTime);
            elevationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (LOCK) {
                        // Cleared before acting so subscribe and createClientAndConnect can arm
                        // the next attempt from inside this task.
                        elevationTimer = null;
                        try {
                            Log.i(TAG, "MQTT Async Client elevation is starting.");
                            State state = getState();
                            switch (state) {
                                // Fully established: nothing is scheduled until a listener or
                                // callback re-arms elevation.
                                case CONNECTED_SUBSCRIBED:
                                    break;
                                case CONNECTED_NOTSUBSCRIBED:
                                    Log.i(TAG, "MQTT Async Client will try to subscribe...");
                                    subscribe();
                                    break;
                                // UNAVAILABLE and NOTCONNECTED both go through client creation and
                                // connect.
                                default:
                                    Log.i(TAG, "MQTT Async Client will try to connect...");
                                    createClientAndConnect();
                                    break;
                            }
                        } catch (PushClientAdapterException pcae) {
                            Log.w(TAG, "MQTT Async Client could not be recovered.", pcae);
                        }
                    }
                }
            }, elevationDelayTime);
            // Logged in whole seconds, e.g. 2000 ms shows as 2.
            Log.i(TAG, String.format("MQTT Async Client elevation is scheduled in %d seconds.", elevationDelayTime / 1000));
        }
    }

    private void cancelClientElevation() {
        synchronized (LOCK) {
            if (elevationTimer != null) {
                elevationTimer.cancel();
                elevationTimer.purge();
                elevationTimer = null;
                Log.d(TAG, "MQTT Async Client elevation timer was prematurely cancelled.");
            }
        }
    }

    private boolean isDecayTime() {
        synchronized (LOCK) {
            return decayTimer != null;
        }
    }

    @Override
    public String getName() {
        return MQTTAsyncClientAdapter.class.getCanonicalName();
    }
}

package omd.android.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.location.LocationResult;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import omd.android.alarms.KeepAliveAlarm;
import omd.android.db.DBHelper;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskState;

/**
 * The sync job end to end against the stand-in (stubs/Server.java, run on a copy of stubs/data) and
 * the mosquitto broker on 127.0.0.1:1883.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A random eight-character suffix makes the topic names and the MQTT client id unique, so runs
     * sharing one broker do not see each other's messages.
     */
    private final String instance = "sync" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * Concurrent because the Paho callback adds messages on its own thread while the test thread
     * polls the queue.
     */
    private final Queue<String> published = new ConcurrentLinkedQueue<>();
    private Path data;
    private Process server;
    private MqttClient broker;
    private ServiceController<CommunicationService> controller;

    @Before
    public void setUp() throws Exception {
        data = Files.createTempDirectory("stand-in");
        // Files.walk also yields the root itself, which relativizes to "", so the target is the
        // temp folder; createDirectories then succeeds even though that folder exists.
        try (Stream<Path> files = Files.walk(Path.of("stubs/data"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(Path.of("stubs/data").relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target); else Files.copy(file, target);
            }
        }
        // Rewrites the copy's mqttInstance from "test" to this run's value before the server
        // starts serving the file.
        editMobileData("name=\"mqttInstance\" value=\"test\"", "name=\"mqttInstance\" value=\"" + instance + "\"");
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/Server.java", data.toString(), "0").redirectErrorStream(true).start();
        // The server is given port 0 and prints "listening on <port>" as its first line; the
        // number after that prefix is the port that is used.
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().replace("listening on ", "");
        // host 127.0.0.1 makes the app call http://127.0.0.1/ (port 80); the JDK's proxy setting hands those calls to the stand-in.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "");

        broker = new MqttClient("tcp://127.0.0.1:1883", "synctest-" + instance, new MemoryPersistence());
        broker.connect();
        // Collects every payload the app publishes on the device topic /omd/<instance>/c/1/tr,
        // which the ping and keep-alive checks read.
        broker.subscribe("/omd/" + instance + "/c/1/tr", (topic, message) -> published.add(new String(message.getPayload())));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("host", "127.0.0.1")
                .putString("username", "tech01").putString("password", "secret").putString("config", "1").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        // The controller is still null when a test fails before building the service.
        if (controller != null) controller.destroy();
        broker.disconnect();
        broker.close();
        server.destroy();
        // Clearing the proxy keeps later tests in this JVM from sending their HTTP calls to a
        // server that no longer runs.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    @Test
    public void syncsWithTheStandInAndTheBroker() throws Exception {
        controller = Robolectric.buildService(CommunicationService.class);
        CommunicationService service = controller.get();
        // Binding to CommunicationService inside the app then yields this controller's instance
        // rather than a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommunicationService.class), service.onBind(null));
        controller.create();

        // full refresh: an empty upload, then the sample's tasks
        assertTrue(service.startRefreshNoWait(true, false, false, true));
        // The counts are checked right after the call returns, which relies on the refresh having
        // finished by then; the sample holds three tasks, and uploads/0001/content is the upload
        // stored first.
        assertEquals("3", query("select count(*) from Task"));
        assertTrue(Files.exists(data.resolve("uploads/0001/content")));

        // a fix delivered before the push client exists is queued
        Location fix = new Location("fused");
        fix.setLatitude(52.52);
        fix.setLongitude(13.4);
        fix.setTime(System.currentTimeMillis());
        // The LocationResult is put under the extra name that the receiver reads it by.
        new LocationUpdatesReceiver().onReceive(app, new Intent(LocationUpdatesReceiver.ACTION_PROCESS_LOCATION)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(List.of(fix))));
        // The fix is stored as one Location row rather than sent, because no push client exists
        // yet.
        assertEquals("1", query("select count(*) from Location"));

        // a state change made on the device is uploaded and marked sent
        assertTrue(TaskDataManager.changeState(app, TaskDataManager.getTaskEntry(app, "1001"), TaskState.onTheWay, null, null, null));
        // The upload runs asynchronously, so the test polls until the onTheWay row has a sent
        // value.
        await(() -> "1".equals(query("select count(*) from TaskAttachment where subType = 'onTheWay' and sent is not null")));
        assertTrue(uploads().contains("subType=\"onTheWay\""));

        // once subscribed, the push client asks for an incremental refresh; MobileDataChanged then brings the changed task
        await(() -> Files.readString(data.resolve("requests.log")).matches("(?s).*MobileData\\?[^\\n]*excludeDevice=[^_\\n]*\\n.*"));
        // Raising task 1001's version from 1 to 2 and adding extra="changed" gives the incremental
        // refresh a change to bring.
        editMobileData("<Task id=\"1001\" version=\"1\"", "<Task id=\"1001\" version=\"2\" extra=\"changed\"");
        broker.publish("/omd/" + instance + "/c/1/r", new MqttMessage("MobileDataChanged".getBytes()));
        await(() -> "changed".equals(query("select extra from Task where id = 1001")));

        // ping sends the queued fix on the device topic
        broker.publish("/omd/" + instance + "/c/1/r", new MqttMessage("ping".getBytes()));
        // The payload is tab-separated and starts with 1, the user and the fix's latitude and
        // longitude; any fields after that are not checked.
        await(() -> published.stream().anyMatch(message -> message.startsWith("1\ttech01\t52.52\t13.4\t")));
        // Once sent, the queued Location row is removed, so the count drops from 1 to 0.
        assertEquals("0", query("select count(*) from Location"));

        // the keep-alive alarm sends "-"
        new KeepAliveAlarm().onReceive(app, new Intent(app, KeepAliveAlarm.class));
        await(() -> published.contains("-"));
    }

    /**
     * A plain text replace: when from does not occur, the file is written back unchanged and no
     * error is raised.
     */
    private void editMobileData(String from, String to) throws IOException {
        Path file = data.resolve("MobileData.xml");
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    private String uploads() throws IOException {
        StringBuilder all = new StringBuilder();
        try (Stream<Path> files = Files.walk(data.resolve("uploads"))) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) all.append(Files.readString(file));
        }
        return all.toString();
    }

    private String query(String sql) {
        // Holds DBHelper.lock while opening, querying and closing the helper, and returns the
        // first column of the first row, or null when there is no row.
        synchronized (DBHelper.lock) {
            DBHelper helper = DBHelper.getInstance(app);
            try (Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null)) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                helper.close();
            }
        }
    }

    /** Runs the main looper and waits up to 60 s for the condition. */
    private void await(Callable<Boolean> condition) throws Exception {
        // Unlike ShowRun.await, this runs the looper before each check and tests the deadline in
        // the loop condition, so it throws only after the last check has failed.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        throw new AssertionError("condition not met within 60 s");
    }
}

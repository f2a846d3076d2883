package omd.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import omd.android.communication.CommunicationService;
import omd.android.communication.CommunicationServiceFacade;
import omd.android.db.FlowPreferenceManager;
import omd.android.events.RefreshEvent;
import omd.android.events.RefreshListener;

/**
 * Runs one activity of the app the way a user starts it: broker and back-end stand-in up, the
 * settings entered, the activity launched and its first sync done; then prints the texts on the
 * screen and saves a screenshot. Started by {@link Show}; {@link #launch} serves the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class ShowRun {

	/**
	 * Static, so stop() ends the process of the latest launch only. Calling stop() before any
	 * launch throws NullPointerException.
	 */
	private static Process standIn;
	/** The copy of the data folder that the latest launch's stand-in serves and keeps what it gets in. */
	public static Path served;

	@Test
	public void show() throws Exception {
		String name = System.getProperty("show.activity");
		Activity activity = launch(Class.forName(name).asSubclass(Activity.class), Path.of(System.getProperty("show.data"))).get();
		View screen = activity.getWindow().getDecorView();
		System.out.print(texts(screen));
		// Takes the decor view's laid-out size; a view with zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		Path png = Files.createDirectories(Path.of(System.getProperty("show.screenshots"))).resolve(name + ".png");
		try (OutputStream out = new FileOutputStream(png.toFile())) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png);
	}

	/**
	 * Starts mosquitto unless a broker listens on 1883 and the stand-in on a copy of the data
	 * folder, enters host, user, password and configuration, launches the activity and waits
	 * for the end of the first sync.
	 */
	public static <T extends Activity> ActivityController<T> launch(Class<T> type, Path data) throws Exception {
		// A connection that opens is closed right away. Any exception is taken to mean no broker
		// listens.
		try (Socket broker = new Socket("127.0.0.1", 1883)) {
		} catch (Exception e) {
			// -d puts mosquitto in the background, so waitFor returns once it has forked, and the
			// broker outlives this JVM.
			new ProcessBuilder("mosquitto", "-d", "-p", "1883").inheritIO().start().waitFor();
		}
		Path copy = served = Files.createTempDirectory("stand-in");
		// skip(1) leaves out the root itself. The walk gives each directory before its contents,
		// so a directory is created empty before the files inside it are copied.
		try (Stream<Path> files = Files.walk(data).skip(1)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, copy.resolve(data.relativize(file).toString()));
			}
		}
		// Port 0 lets the server choose a free port, which it reports on its first output line.
		standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/Server.java", copy.toString(), "0").redirectErrorStream(true).start();
		// readLine blocks until that line arrives, and the code expects it to be "listening on
		// <port>".
		String port = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine().replace("listening on ", "");
		// host 127.0.0.1 makes the app call http://127.0.0.1/ (port 80); the proxy setting hands those calls to the stand-in
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		// Emptied because the JDK's default list leaves localhost and 127.* out of the proxy,
		// which would send the app to port 80.
		System.setProperty("http.nonProxyHosts", "");

		Application app = RuntimeEnvironment.getApplication();
		// a launch stands for a fresh app process: what an earlier run in this JVM left in static fields goes
		FlowPreferenceManager.clearCacheEntries();
		// Clearing this static field makes the facade look the service up again instead of reusing
		// one from an earlier launch.
		reset(CommunicationServiceFacade.class, "defaultCommunicationService", null);
		// Must run before the service is created, since the service may schedule work.
		initWorkManager(app);
		// commit, not apply, so the settings are written before the service reads them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("host", "127.0.0.1")
				.putString("username", "tech01").putString("password", "secret").putString("config", "1").commit();
		CommunicationService service = Robolectric.buildService(CommunicationService.class).get();
		// Binding to CommunicationService now returns this instance's binder, so the app and the
		// test share one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommunicationService.class), service.onBind(null));
		service.onCreate();
		CountDownLatch synced = new CountDownLatch(1);
		// Subscribed before the activity starts, so the first sync's event cannot be missed. A
		// failed sync counts down too, so the wait ends instead of running to 60 s.
		service.subscribe(new RefreshListener() {
			@Override
			public void refreshed(RefreshEvent event) {
				synced.countDown();
			}

			@Override
			public void failed() {
				System.out.println("first sync failed");
				synced.countDown();
			}
		});
		ActivityController<T> controller = Robolectric.buildActivity(type).setup().visible();
		await(() -> synced.getCount() == 0);
		// the activity hears of the sync on the same thread, a moment later; its post then runs here
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/**
	 * On a device the manifest's startup provider initializes WorkManager; Robolectric runs no
	 * provider and leaves the process name empty, which WorkManager takes for a secondary process.
	 */
	public static void initWorkManager(Application app) {
		try {
			// getInstance throws IllegalStateException while WorkManager is not initialized; that
			// case, and only that one, initializes it here.
			WorkManager.getInstance(app);
		} catch (IllegalStateException notYet) {
			WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build());
		}
	}

	/**
	 * Sets a static field only, since the target object passed is null.
	 */
	private static void reset(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds, for up to 60 s. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each idle. The wait fails once 60 s have passed, polling
		// every 200 ms.
		for (long end = System.currentTimeMillis() + 60000; !condition.call(); Thread.sleep(200)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("not within 60 s");
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The text of every shown TextView below the view, one a line. */
	public static String texts(View view) {
		// Hidden views and empty texts add nothing. Children are visited depth first, in child
		// order.
		String texts = view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0
				? ((TextView) view).getText() + "\n" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts += texts(((ViewGroup) view).getChildAt(i));
		}
		return texts;
	}

	@After
	public void stopStandIn() {
		stop();
	}

	public static void stop() {
		standIn.destroy();
	}
}

/*
 * Runs as an Android foreground service that holds the push client connection, publishes device
 * locations and runs data refreshes with the server. Static entry points start the service with an
 * action intent. onStartCommand promotes it to the foreground, and dispatch then starts or stops
 * location tracking. A watchdog re-checks working time every 30 seconds and stops the service
 * outside it. Locations reach the server either at once through sendAcceptedLocationIfPossible or
 * later through sendLocation, which drains a queue or falls back to the last known fix; both paths
 * share static fix-time and wall-clock markers that block duplicate sends and throttle to the
 * configured interval. Refresh requests are collected through RefreshCompressor, run one at a time
 * under a lock, and followed by listener notification and reopening the push client.
 */
package omd.android.communication;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import omd.android.R;
import omd.android.SendSupportInfoActivity;
import omd.android.alarms.CheckUnsent;
import omd.android.alarms.KeepAliveAlarm;
import omd.android.alarms.PurgeAlarm;
import omd.android.communication.client.PushClientAdapter;
import omd.android.communication.client.PushClientAdapterException;
import omd.android.communication.client.PushClientAdapterFactory;
import omd.android.communication.client.PushClientState;
import omd.android.db.DBHelper;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.LocationDataManager;
import omd.android.db.RefreshManager;
import omd.android.db.StatusManager;
import omd.android.db.tasks.TaskDataManager;
import omd.android.events.RefreshEvent;
import omd.android.events.RefreshListener;
import omd.android.location.LocationUpdateManager;
import omd.android.util.Common;

/**
 * Facade for all communication tasks. Except for data refresh's with the central
 * server via a normal HTTP connection ({@link RefreshManager}) all
 * communication to and from the server is done via a {@link PushClientAdapter}.
 */
public class CommunicationService extends Service implements CommunicationProvider, RefreshCompressor.Callback {

   private static final String TAG = CommunicationService.class.getName();

   /**
    * Empty message sent as keep alive ping.
    */
   private static final String EMPTY_MESSAGE = "-";

   /**
    * This is the time between two watchdog checks.
    */
   private static final long WATCHDOG_CYCLE = 30 * 1000;

   /**
    * This is the default time to collect refresh requests before a refresh is processed.
    */
   private static final long MINIMUM_REFRESH_DELAY = 3 * 1000;

   /**
    * Time to collect refresh requests after the network became available again.
    */
   private static final long RECONNECT_REFRESH_DELAY = 5000;

   /**
    * Set and registered in onCreate, unregistered and nulled in onDestroy; a non-null value means
    * a registration is in place, which stops a second registration.
    */
   private BroadcastReceiver networkStateReceiver;

   /**
    * Held for the whole RefreshManager run in startRefreshNoWait, so refreshes from any instance
    * run one at a time.
    */
   private static final Object REFRESH_LOCK = new Object();

   /**
    * Serializes construction of KeepAliveAlarm objects between createAlarms and
    * getLocationSendInterval.
    */
   private static final Object KEEP_ALIVE_UPDATE_LOCK = new Object();

   /**
    * Created lazily by getClientAdapter and set back to null by closePush; every read and write in
    * this class happens under the class monitor.
    */
   private static PushClientAdapter clientAdapter;
   /**
    * Guards the foreground flag across onStartCommand, the watchdog and onDestroy.
    */
   private final Object FOREGROUND_NOTIFICATION_LOCK = new Object();

   /**
    * Last state passed to notifyPushClientState. It starts as notAvailable, so startRefreshNoWait
    * asks for a forced ping message until the client reports another state.
    */
   private static PushClientState pushClientState = PushClientState.notAvailable;

   private static int locationSendInterval = 2147483647;

   /**
    * After each notification round the set is replaced by a new one that holds only the listeners
    * that did not throw.
    */
   private static Set<RefreshListener> refreshListeners = new HashSet<RefreshListener>();

   /**
    * Bound to the main looper, so the watchdog and the refresh-failure callbacks run on the UI
    * thread.
    */
   private Handler handler = new Handler(Looper.getMainLooper());

   /**
    * Created lazily by getNotificationController and kept across service instances because it is
    * static.
    */
   private static NotificationController notificationController;

   /**
    * Fix time (Location.getTime, in ms) of the newest location sent successfully, or -1 before the
    * first send; any fix at or before this time counts as already sent.
    */
   private static long lastSentLocationFixTime = -1;

   /**
    * Wall-clock time of the last successful location publish, or -1; isLocationPublishDue measures
    * the send interval from here.
    */
   private static long lastSentLocationWallTimeMs = -1;

   /**
    * Newest fix time handed to LocationDataManager by queueAcceptedLocationIfNeeded, so the same
    * or an older fix is not queued again.
    */
   private static long lastQueuedAcceptedLocationFixTime = -1;

   /**
    * Set in onCreate and cleared in onDestroy under the class monitor; non-null means a service
    * instance is alive.
    */
   private static Service service;

   public static final String CHANNEL_ID_FOREGROUND_SERVICE = "CHANNEL_ID_FOREGROUND_SERVICE";
   /**
    * Used both for startForeground and for cancelling the notification when the watchdog stops the
    * service.
    */
   private static final int FOREGROUND_NOTIFICATION_ID = 1337;

   /**
    * Action strings carry the class name as a prefix; dispatch compares the incoming intent action
    * against them.
    */
   public static final String ACTION_START = CommunicationService.class.getName() + ".start";
   public static final String ACTION_START_LOCATION_UPDATES = CommunicationService.class.getName() + ".startLocationUpdates";
   public static final String ACTION_STOP_LOCATION_UPDATES = CommunicationService.class.getName() + ".stopLocationUpdates";

   /**
    * True once onStartCommand has called startForeground; the watchdog only demotes and stops the
    * service while it is set.
    */
   private static boolean foreground = false;

   /**
    * Created lazily by getLocationUpdateManager under this instance's monitor, the same monitor
    * onDestroy uses to stop it.
    */
   private LocationUpdateManager locationUpdateManager;

   private FusedLocationProviderClient locationProviderClient;

   /**
    * Subscribed once from createAlarms and unsubscribed in onDestroy.
    */
   private RefreshListener keepAliveAlarmRefreshListener;

   /**
    * Last on-the-way result applied to tracking. Null forces the next check to apply a tracking
    * mode again; it is cleared whenever an explicit interval takes over and on destroy.
    */
   private static Boolean lastOnTheWayState;

   /**
    * Explicit track interval last applied, or 0 when the on-the-way logic is in charge.
    */
   private static int lastLocationTrackInterval;

   /**
    * Reads the static instance under the class monitor and returns it only if it really is a
    * CommunicationService, otherwise null.
    */
   private static CommunicationService getRunningService() {
      synchronized (CommunicationService.class) {
         return service instanceof CommunicationService ? (CommunicationService)service : null;
      }
   }

   /**
    * The interval preference is in seconds. The method returns true with no context, with an
    * interval of 0 or less, or before any publish. Otherwise at least the interval must have
    * elapsed. Example: interval 60 and last publish 45000 ms ago gives 45000 >= 60000, which is
    * false, so the publish is not due.
    */
   private static boolean isLocationPublishDue(Context ctx) {
      if (ctx == null) {
         return true;
      }
      long intervalMs = FlowPreferenceManager.getLocationSendInterval(ctx) * 1000L;
      if (intervalMs <= 0 || lastSentLocationWallTimeMs < 0) {
         return true;
      }
      return System.currentTimeMillis() - lastSentLocationWallTimeMs >= intervalMs;
   }

   /**
    * Milliseconds since the last publish, or -1 if nothing has been published; used only in log
    * output.
    */
   private static long getLastLocationPublishAgeMs() {
      if (lastSentLocationWallTimeMs < 0) {
         return -1;
      }
      return System.currentTimeMillis() - lastSentLocationWallTimeMs;
   }

   private static void markLocationPublishedNow() {
      lastSentLocationWallTimeMs = System.currentTimeMillis();
   }

   /**
    * Each call returns a new facade object rather than the service instance itself.
    */
   public static CommunicationProvider getInstance(Context ctx) {
      return new CommunicationServiceFacade(ctx);
   }

   public static CommunicationProvider getInstance(Context ctx, BroadcastReceiver dbReceiver) {
      return new CommunicationServiceFacade(ctx, dbReceiver);
   }

   /**
    * Starts the service with the given action through startForegroundService. A RuntimeException
    * from the platform refusing the start is caught and reported as false, so callers must handle
    * a failed start.
    */
   public static boolean startServiceIntent(Context ctx, String action) {
      Log.i(TAG, String.format("startServiceIntent action=%s sdk=%d workingTime=%s servicePresent=%s",
            action,
            Build.VERSION.SDK_INT,
            Common.isWorkingTime(ctx),
            service != null));
      Intent intent = new Intent(ctx, CommunicationService.class);
      intent.setAction(action);
      try {
         // startForegroundService requires the service to call startForeground shortly afterwards,
         // which onStartCommand does on every command.
         ContextCompat.startForegroundService(ctx, intent);
         return true;
      } catch (RuntimeException ex) {
         Log.w(TAG, String.format("Unable to start CommunicationService action=%s while app is backgrounded", action), ex);
         return false;
      }
   }

   public static void startLocationUpdates(Context ctx) {
      startServiceIntent(ctx, ACTION_START_LOCATION_UPDATES);
   }

   public static void stopLocationUpdates(Context ctx) {
      startServiceIntent(ctx, ACTION_STOP_LOCATION_UPDATES);
   }

   /**
    * Starts {@link CommunicationService} as foreground service if it is not already running.
    *
    * @return true if service starting was performed successfully
    */
   public static boolean startService(Context ctx) {
      // Only the static instance reference is checked; when an instance exists no intent is sent,
      // so ACTION_START is not dispatched again.
      if (service == null) {
         return startServiceIntent(ctx, ACTION_START);
      }
      return true;
   }

   /**
    * Stops the service through the running instance's own context and does nothing when no
    * instance exists.
    */
   public static void stopService(Context ctx) {
      synchronized (CommunicationService.class) {
         if (service != null) {
            Intent intent = new Intent(ctx, CommunicationService.class);
            service.stopService(intent);
         }
      }
   }

   /**
    * Dispatches actions that are initially passed and later repeated via {@link Service#onStartCommand(Intent, int, int)}
    * @param intent The requested action
    */
   private void dispatch(Intent intent) {
      // The pending watchdog is removed here and posted again at the end, so there is one watchdog
      // chain per dispatch even when several start commands arrive.
      handler.removeCallbacks(watchdog);

      final String action = intent.getAction();
      Log.d(TAG, String.format("Dispatching action=%s", action));

      // Besides returning the working-time result, this call stops tracking or adjusts the
      // tracking mode before the start decision below.
      boolean foregroundConstraints = checkForegroundConstraints();
      boolean foregroundServiceAllowed = canRunLocationForegroundService();
      Log.i(TAG, String.format("dispatch action=%s foregroundConstraints=%s tracking=%s",
            action,
            foregroundConstraints,
            getLocationUpdateManager().getDiagnosticsSnapshot()));
      // ACTION_START_LOCATION_UPDATES starts tracking whenever a location permission is granted,
      // and ACTION_START does so only within working time. Without a permission both are logged
      // and skipped, and ACTION_STOP_LOCATION_UPDATES stops tracking. Example: ACTION_START
      // outside working time with a permission matches no branch, so tracking stays stopped as
      // checkForegroundConstraints left it.
      if ((ACTION_START_LOCATION_UPDATES.equals(action) || (ACTION_START.equals(action) && foregroundConstraints)) && foregroundServiceAllowed) {
         getLocationUpdateManager().start();
      } else if ((ACTION_START_LOCATION_UPDATES.equals(action) || ACTION_START.equals(action)) && !foregroundServiceAllowed) {
         Log.w(TAG, String.format("Skipping location tracking start action=%s because location foreground service is not allowed in the current app state", action));
      } else if (ACTION_STOP_LOCATION_UPDATES.equals(action)) {
         getLocationUpdateManager().stop();
      }

      // The first watchdog run happens 30 seconds after each dispatch.
      handler.postDelayed(watchdog, WATCHDOG_CYCLE);
   }

   /**
    * Lazily builds the manager under this instance's monitor; getLocationProviderClient takes the
    * same monitor again, which Java allows because monitors are reentrant.
    */
   private LocationUpdateManager getLocationUpdateManager() {
      synchronized (this) {
         if (locationUpdateManager == null) {
            locationUpdateManager = new LocationUpdateManager(this, getLocationProviderClient());
         }
         return locationUpdateManager;
      }
   }

   private FusedLocationProviderClient getLocationProviderClient() {
      synchronized (this) {
         if (locationProviderClient == null) {
            locationProviderClient = LocationServices.getFusedLocationProviderClient(this);
         }
         return locationProviderClient;
      }
   }

   /**
    * Watchdog checks periodically whether {@link CommunicationService} should stay in the foreground
    * and adjusts the location tracking. Otherwise the service is stopped.
    */
   private Runnable watchdog = new Runnable() {
      @Override
      public void run() {
         // Within working time the watchdog posts itself again every cycle. Outside it, a
         // foreground service is demoted while its notification stays, and two seconds later the
         // constraints are checked again. Only if they still fail is the notification cancelled,
         // the flag cleared and the service stopped. Otherwise the chain ends here until the next
         // dispatch posts it again.
         boolean foregroundConstraints = checkForegroundConstraints();
         if (!foregroundConstraints) {
            synchronized (FOREGROUND_NOTIFICATION_LOCK) {
               if (foreground) {
                  // Passing false keeps the notification visible, which is why it is cancelled
                  // explicitly in the delayed step.
                  stopForeground(false);
                  handler.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        if (!checkForegroundConstraints()) {
                           NotificationManagerCompat notificationManager = NotificationManagerCompat.from(CommunicationService.this);
                           notificationManager.cancel(FOREGROUND_NOTIFICATION_ID);

                           foreground = false;

                           Log.d(TAG, "Watchdog: stopSelf()");
                           stopSelf();
                        }
                     }
                  }, 2000L);
               }
            }
         } else {
            handler.postDelayed(this, WATCHDOG_CYCLE);
         }
      }
   };

   /**
    * Applies the tracking mode as a side effect. Outside working time tracking stops. Inside it, a
    * positive locationTrackInterval preference selects low-power tracking at that interval.
    * Otherwise any task on the way selects on-the-way tracking, and no such task selects low-power
    * tracking at the send interval. A mode is applied again only when its input changes, which the
    * static last* fields record.
    */
   private boolean checkForegroundConstraints() {
      boolean foregroundConstraints = checkForegroundConstraints(this);

      if (!foregroundConstraints) {
         getLocationUpdateManager().stop();
      } else {
         int explicitTrackInterval = FlowPreferenceManager.getIntValue(this, "locationTrackInterval", 0);
         if (explicitTrackInterval > 0) {
            // Example: a preference of 120 is applied once; the next check with 120 does nothing,
            // and a change to 60 applies the mode again.
            if (explicitTrackInterval != lastLocationTrackInterval) {
               Log.d(TAG, String.format("checkForegroundConstraints: explicit lowPower storeInterval=%d", explicitTrackInterval));
               getLocationUpdateManager().setLowPowerTracking(explicitTrackInterval);
               lastLocationTrackInterval = explicitTrackInterval;
            }
            // Cleared so that when the explicit interval is later removed, the on-the-way branch
            // applies its mode on the next check.
            lastOnTheWayState = null;
         } else {
            // Reset so that setting the same explicit interval again later still gets applied.
            lastLocationTrackInterval = 0;
            Boolean onTheWay = TaskDataManager.isAnyOnTheWay(this);
            // The first check after a reset (null) always applies a mode; after that only a change
            // between on-the-way and not on-the-way does.
            if (lastOnTheWayState == null || !onTheWay.equals(lastOnTheWayState)) {
               lastOnTheWayState = onTheWay;
               if (onTheWay) {
                  Log.d(TAG, "checkForegroundConstraints: onTheWay");
                  getLocationUpdateManager().setOnTheWayTracking();
               } else {
                  Log.d(TAG, "checkForegroundConstraints: not onTheWay");
                  int storeInterval = FlowPreferenceManager.getLocationSendInterval(this);
                  Log.d(TAG, String.format("checkForegroundConstraints: lowPower storeInterval=%d", storeInterval));
                  getLocationUpdateManager().setLowPowerTracking(storeInterval);
               }
            }
         }
      }

      return foregroundConstraints;
   }

   /**
    * Working time is currently the only condition.
    */
   private static boolean checkForegroundConstraints(Context context) {
      if (!Common.isWorkingTime(context)) {
         return false;
      }

      return true;
   }

   /**
    * Either fine or coarse location permission is enough. The result decides both the foreground
    * service type and whether dispatch may start tracking.
    */
   private boolean canRunLocationForegroundService() {
      boolean hasLocationPermission =
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                  || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
      if (!hasLocationPermission) {
         Log.w(TAG, "Location foreground service is not allowed because no location permission is granted");
      }
      return hasLocationPermission;
   }

   /**
    * Publishes the instance for the static helpers, then schedules the keep-alive, purge and
    * unsent-check alarms and listens for connectivity broadcasts.
    */
   @Override
   public void onCreate() {
      super.onCreate();
      Log.i(TAG, "CommunicationService.onCreate()");

      synchronized (CommunicationService.class) {
         service = this;
      }

      createAlarms();
      registerNetworkStateReceiver();
   }

   /**
    * Reverses onCreate and onStartCommand: it drops the keep-alive listener, the receiver and the
    * push client, stops tracking and the watchdog, resets the static tracking memo, then clears
    * the static instance and the foreground flag.
    */
   @Override
   public void onDestroy() {
      if (keepAliveAlarmRefreshListener != null) {
         unsubscribe(keepAliveAlarmRefreshListener);
      }

      unregisterNetworkStateReceiver();
      closePush();

      synchronized(this){
         if (locationUpdateManager != null) {
            locationUpdateManager.stop();
         }
      }

      handler.removeCallbacks(watchdog);

      // Static memo is reset so that a new instance applies a tracking mode on its first check.
      lastOnTheWayState = null;
      lastLocationTrackInterval = 0;

      synchronized (CommunicationService.class) {
         service = null;
      }

      synchronized (FOREGROUND_NOTIFICATION_LOCK) {
         foreground = false;
      }

      Log.i(TAG, "CommunicationService stopped");
      super.onDestroy();
   }

   private void createAlarms() {
      synchronized (KEEP_ALIVE_UPDATE_LOCK) {
         // Passing false stops getLocationSendInterval from constructing a second KeepAliveAlarm
         // inside this same lock.
         new KeepAliveAlarm(this, getLocationSendInterval(false));
         createKeepAliveAlarmRefreshListener();
      }
      new PurgeAlarm(this, 86400);
      new CheckUnsent(this, 300);
   }

   /**
    * Failures are only logged, and the service keeps running without connectivity callbacks.
    */
   private void registerNetworkStateReceiver() {
      try {
         if(this.networkStateReceiver == null) {
            this.networkStateReceiver = new NetworkStateReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            this.registerReceiver(this.networkStateReceiver, filter);
         }
      } catch (Exception e) {
         Common.log(this, Level.SEVERE, TAG, "An error occurred while trying to register the NetworkStateReceiver.", e);
      }
   }

   /**
    * The field is cleared only after a successful unregister, so a failed attempt leaves it set.
    */
   private void unregisterNetworkStateReceiver() {
      if (this.networkStateReceiver != null) {
         try {
            this.unregisterReceiver(this.networkStateReceiver);
            this.networkStateReceiver = null;
         } catch (Exception e) {
            Common.log(this, Level.SEVERE, TAG, "An error occurred while trying to unregister the NetworkStateReceiver.", e);
         }
      }
   }

   /**
    * Every start command posts the foreground notification again before dispatching. Below API 33
    * the plain call is used. From API 33 on, the location service type is requested only with a
    * location permission. A SecurityException falls back to the plain call.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      synchronized (FOREGROUND_NOTIFICATION_LOCK) {
         Notification notification = createForegroundNotification();
         if (notification != null) {
            try {
               if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                  startForeground(FOREGROUND_NOTIFICATION_ID, notification);
               } else if (canRunLocationForegroundService()) {
                  startForeground(FOREGROUND_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
               } else {
                  startForeground(FOREGROUND_NOTIFICATION_ID, notification);
               }
            } catch (SecurityException ex) {
               Log.w(TAG, "Unable to elevate CommunicationService as a location foreground service in the current app state", ex);
               startForeground(FOREGROUND_NOTIFICATION_ID, notification);
            }
            // The flag is set only when a notification could be built; otherwise the service is
            // never promoted and the watchdog leaves it alone.
            foreground = true;
         }
      }

      dispatch(intent);

      // If the process is killed, the system delivers the last intent again, so dispatch runs once
      // more with the same action.
      return START_REDELIVER_INTENT;
   }

   /**
    * Creates or updates the channel on each call, silent and hidden on the lock screen, and
    * returns null when the NotificationManager cannot be obtained, which makes onStartCommand skip
    * startForeground.
    */
   private Notification createForegroundNotification() {
      final String name = getString(R.string.on_duty);

      NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID_FOREGROUND_SERVICE,
            name,
            NotificationManager.IMPORTANCE_DEFAULT);

      channel.setShowBadge(false);
      channel.setSound(null, null);
      channel.setVibrationPattern(null);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

      NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      if(notificationManager == null) {
         Log.e(TAG, "Failed to create ForegroundNotification, because getSystemService() returned null", new NullPointerException());
         return null;
      }

      notificationManager.createNotificationChannel(channel);

      return new Notification.Builder(this, CHANNEL_ID_FOREGROUND_SERVICE)
            .setSmallIcon(R.drawable.icon2_64)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.on_duty))
            .setOngoing(true)
            .setAutoCancel(false)
            .build();
   }

   private final IBinder serviceBinder = new ServiceBinder();

   @Override
   public IBinder onBind(Intent intent) {
      return serviceBinder;
   }

   /**
    * Lets bound clients call the service instance directly.
    */
   public class ServiceBinder extends Binder {
      public CommunicationService getService() {
         return CommunicationService.this;
      }
   }

   /**
    * Lazily creates the adapter through the factory under the class monitor; openPush and
    * sendMessageInternal check the result for null.
    */
   public PushClientAdapter getClientAdapter() {
      synchronized (CommunicationService.class) {
         if (clientAdapter == null) {
            clientAdapter = PushClientAdapterFactory.getInstance(this);
         }
      }
      return clientAdapter;
   }

   /**
    * Opens the push client, if is not already open.
    *
    * @return false if the PushClient could not be opened
    */
   @Override
   public boolean openPush() {
      // The whole check-and-connect runs under the class monitor. An already connected adapter
      // returns true at once. Otherwise the adapter is created if needed and connected. Any
      // exception disconnects it, keeping the instance for the next attempt, and returns false.
      synchronized (CommunicationService.class) {
         boolean isConnected = false;
         if (hasClient()) {
            isConnected = getClientAdapter().isConnected();
         }

         if (!isConnected) {
            final PushClientAdapter clientAdapter = getClientAdapter();
            if (clientAdapter != null) {
               try {
                  Log.d(TAG, String.format("Opening client adapter. hasClient()=%s (%s), clientAdapter.isConnected()=%s",
                        hasClient(),
                        clientAdapter.getName(),
                        clientAdapter.isConnected()));
                  clientAdapter.connect();
                  isConnected = true;
               } catch (Exception e) {
                  Log.w(TAG, "Opening the push client lead to an exception.", e);
                  // Tears down a half-opened connection so the next attempt starts from a
                  // disconnected adapter.
                  clientAdapter.disconnect();
                  isConnected = false;
               }
            }
         }

         return isConnected;
      }
   }

   /**
    * Closes the push client, if it is open.
    */
   @Override
   public void closePush() {
      // Disconnects first, taking the reentrant class monitor again, then closes and drops the
      // adapter so the next getClientAdapter builds a new one.
      synchronized (CommunicationService.class) {
         if (clientAdapter == null) {
            return;
         }

         disconnectPush();

         Log.d(TAG, "Closing client adapter.");
         clientAdapter.close();
         clientAdapter = null;
      }
   }

   @Override
   public void connectPush() {
      // Unlike openPush, this never creates an adapter, and connection errors are only logged.
      synchronized (CommunicationService.class) {
         if (clientAdapter == null) {
            return;
         }

         try {
            clientAdapter.connect();
         } catch (PushClientAdapterException ex) {
            Log.e(TAG, "Error occurred while (re-)connecting Push Client Adatper to the server.", ex);
         }

         clientAdapter.isConnected();
      }
   }

   @Override
   public void disconnectPush() {
      // Only a connected adapter is disconnected, and it is kept for reuse.
      synchronized (CommunicationService.class) {
         if (clientAdapter == null) {
            return;
         }

         if (clientAdapter.isConnected()) {
            Log.d(TAG, "Disconnecting client adapter.");
            clientAdapter.disconnect();
         }
      }
   }

   /**
    * Formats the specified GPS location in the format expected from the server.
    *
    * @param loc GPS location.
    * @return Formated GPS location.
    */
   public String getLocationString(Location loc) {
      // Builds one tab-separated line: config, user, latitude, longitude, altitude, speed, local
      // fix time, provider, device id and time-zone offset. A null location gives an empty string.
      if(loc == null) {
         return "";
      }

      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

      Double lati = loc.getLatitude();
      Double longi = loc.getLongitude();
      Double alti = loc.getAltitude();
      Float speed = loc.getSpeed();
      Long lgpsTime = loc.getTime();
      String provider = loc.getProvider();
      String deviceId = Common.getDeviceId(this);
      // Missing preferences fall back to "0" for config and an empty user name.
      String config = prefs.getString("config", "0");
      String userId = prefs.getString("username", "");
      //Use Local TimeZone
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      // Both formatters use the default time zone, and the "Z" pattern adds that zone's offset at
      // the fix time, for example +0100, so the local time string can be placed in time.
      Calendar cLGPSTime = Calendar.getInstance();
      cLGPSTime.setTimeInMillis(lgpsTime);
      String sgpsTime = sdf.format(cLGPSTime.getTime());
      SimpleDateFormat tzf = new SimpleDateFormat("Z");
      String timeZone = tzf.format(lgpsTime);
      return config + "\t" + userId + "\t" + lati + "\t" + longi + "\t" + alti + "\t" + speed + "\t" + sgpsTime + "\t" + provider + "\t" + deviceId + "\t" + timeZone;
   }

   /**
    * Returns the current state of the push client.
    */
   @Override
   public PushClientState getPushClientState() {
      return pushClientState;
   }

   /**
    * Informs the service of push client events and updates the notifications accordingly.
    *
    * @param state The state of the push client.
    */
   @Override
   public void notifyPushClientState(PushClientState state, String msg, Map<String, Object> metaData){

      // The state is stored before the switch, so getPushClientState reflects every reported
      // state; a state without a case only updates the stored value.
      pushClientState = state;
      NotificationController notificationController = getNotificationController();
      switch (state) {
         case available:
            notificationController.onAvailable();
            break;
         case insert:
            notificationController.onNewTask(msg, metaData);
            break;
         case notAvailable:
            notificationController.onUnavailable();
            break;
         case mismatchDate:
            notificationController.onMismatchDate();
            break;
         case sending:
            notificationController.onSending();
            break;
      }
   }
   /**
    * Sends a keep alive message, either empty or with the current location.
    */
   @Override
   public void sendKeepAlive() {
      // Passing true rebuilds the keep-alive alarm with the current preference on every
      // keep-alive.
      int interval = getLocationSendInterval(true);

      Log.i(TAG, String.format("sendKeepAlive interval=%d pushState=%s networkAvailable=%s",
            interval,
            getPushClientState(),
            isNetworkAvailable()));

      // Example: interval 0 sends only "-". An interval of 300 calls sendLocation, which may still
      // skip if less than 300 seconds have passed since the last publish.
      if (interval == 0) {
         Log.d(TAG, "Sending empty keep alive message.");
         sendMessage(EMPTY_MESSAGE);
      } else {
         Log.d(TAG, "Sending location as keep alive message.");
         sendLocation();
      }
   }

   /**
    * Sends the next queued location, or else the last known location, to the server.
    */
   @Override
   public void sendLocation() {
      // Runs the send on an AsyncTask so the network work leaves the calling thread.
      new AsyncLocationSender().execute(this);
   }

   /**
    * Receives the service as its only argument.
    */
   private static class AsyncLocationSender extends AsyncTask<Object, Void, Boolean> {
      @Override
      protected Boolean doInBackground(Object... args) {
         // Checks network and throttle first, then sends at most one queued location. On failure
         // that location goes back to the queue. Only when the queue was empty does it try the
         // last known fix, and only if that fix is newer than the last sent one. It always returns
         // true.
         final CommunicationService service = (CommunicationService)args[0];

         if (service.isNetworkAvailable()) {
            Log.i(TAG, String.format("sendLocation started tracking=%s pushState=%s",
                  service.getLocationUpdateManager().getDiagnosticsSnapshot(),
                  service.getPushClientState()));
            if (!isLocationPublishDue(service)) {
               Log.i(TAG, String.format("sendLocation skipped because send interval has not elapsed interval=%ds lastSentAgeMs=%d",
                     FlowPreferenceManager.getLocationSendInterval(service),
                     getLastLocationPublishAgeMs()));
               return true;
            }
            int sent = 0;
            int failed = 0;

            // One location per run; the rest of the queue waits for later keep-alives.
            Location loc = service.getLocationUpdateManager().getNextQueuedLocation();
            if (loc != null) {
               long ageMs = Math.max(0, System.currentTimeMillis() - loc.getTime());
               String msg = service.getLocationString(loc);
               Log.i(TAG, String.format("Dequeued queued location for send provider=%s accuracy=%.1fm ageMs=%d",
                     loc.getProvider(),
                     loc.getAccuracy(),
                     ageMs));
               if (service.sendMessageInternal(msg)) {
                  sent++;
                  // Math.max keeps the marker from moving backwards when an older queued fix is
                  // sent after a newer one.
                  lastSentLocationFixTime = Math.max(lastSentLocationFixTime, loc.getTime());
                  markLocationPublishedNow();
               } else {
                  Log.w(TAG, String.format("Re-queueing location after send failure provider=%s accuracy=%.1fm ageMs=%d",
                        loc.getProvider(),
                        loc.getAccuracy(),
                        ageMs));
                  // Goes straight to LocationDataManager, without the fix-time check in
                  // queueAcceptedLocationIfNeeded.
                  LocationDataManager.offer(service, loc);
                  failed++;
               }
            }

            if (sent == 0 && failed == 0) {
               Location lastKnown = LocationUpdateManager.getLastLocation(service);
               if (lastKnown == null) {
                  Log.i(TAG, "sendLocation found no queued locations and no last known location");
               } else {
                  long ageMs = Math.max(0, System.currentTimeMillis() - lastKnown.getTime());
                  // Example: last sent fix time 1000 and last known 1000 means already sent, so
                  // nothing goes out; a last known of 1500 is sent and the marker becomes 1500.
                  boolean alreadySent = lastKnown.getTime() <= lastSentLocationFixTime;
                  Log.i(TAG, String.format("sendLocation found no queued locations; lastKnown provider=%s accuracy=%.1fm ageMs=%d alreadySent=%s",
                        lastKnown.getProvider(),
                        lastKnown.getAccuracy(),
                        ageMs,
                        alreadySent));
                  if (!alreadySent) {
                     String fallbackMsg = service.getLocationString(lastKnown);
                     if (service.sendMessageInternal(fallbackMsg)) {
                        lastSentLocationFixTime = Math.max(lastSentLocationFixTime, lastKnown.getTime());
                        markLocationPublishedNow();
                        Log.i(TAG, String.format("sendLocation published last known location fallback provider=%s accuracy=%.1fm ageMs=%d",
                              lastKnown.getProvider(),
                              lastKnown.getAccuracy(),
                              ageMs));
                     } else {
                        Log.w(TAG, String.format("sendLocation failed to publish last known location fallback provider=%s accuracy=%.1fm ageMs=%d",
                              lastKnown.getProvider(),
                              lastKnown.getAccuracy(),
                              ageMs));
                     }
                  }
               }
            } else {
               Log.i(TAG, String.format("sendLocation finished sent=%d failed=%d", sent, failed));
            }
         } else {
            Log.w(TAG, "sendLocation skipped because network is unavailable");
         }
         return true;
      }
   }

   /**
    * Sends the specified message to the server.
    *
    * @param message The message to send.
    */
   @Override
   public void sendMessage(String message) {
      sendMessageInternal(message);
   }

   /**
    * Returns true once adapter.send returns without an exception, and false for no network, no
    * adapter or any exception. A message empty by Common.isEmpty is replaced by the keep-alive
    * marker.
    */
   private boolean sendMessageInternal(String message) {
      if (!isNetworkAvailable()) {
         Log.w(TAG, "sendMessage skipped because network is unavailable");
         return false;
      }
      try {
         PushClientAdapter adapter = getClientAdapter();
         if (adapter != null) {
            if (Common.isEmpty(message)) {
               message = EMPTY_MESSAGE;
            }
            Log.i(TAG, String.format("Sending message via %s length=%d preview=%s",
                  adapter.getClass().getSimpleName(),
                  message.length(),
                  message.length() > 120 ? message.substring(0, 120) : message));
            adapter.send(message);
            return true;
         } else {
            Log.w(TAG, "sendMessage could not obtain a PushClientAdapter");
            return false;
         }
      } catch (Exception e) {
         Log.e(TAG, "Sending of the current location lead to an exception.", e);
         return false;
      }
   }

   /**
    * Tries to publish a newly accepted fix at once. When the service is not running, the network
    * is down, there is no adapter, it is not connected, the interval has not elapsed or the send
    * fails, the fix is queued instead. A fix already sent is dropped.
    */
   public static void sendAcceptedLocationIfPossible(Context context, Location location) {
      if (location == null) {
         return;
      }

      CommunicationService service = getRunningService();
      if (service == null) {
         Log.i(TAG, String.format("Immediate location send skipped because CommunicationService is not running fixTime=%d",
               location.getTime()));
         queueAcceptedLocationIfNeeded(context, location, "service-not-running");
         return;
      }
      if (!service.isNetworkAvailable()) {
         Log.i(TAG, String.format("Immediate location send skipped because network is unavailable fixTime=%d",
               location.getTime()));
         queueAcceptedLocationIfNeeded(context, location, "network-unavailable");
         return;
      }
      // Both adapter checks run under the class monitor so closePush cannot clear the adapter
      // between them; the monitor is released before sending.
      synchronized (CommunicationService.class) {
         if (!service.hasClient()) {
            Log.i(TAG, String.format("Immediate location send skipped because no push client exists yet fixTime=%d",
                  location.getTime()));
            queueAcceptedLocationIfNeeded(context, location, "no-push-client");
            return;
         }
         if (clientAdapter == null || !clientAdapter.isConnected()) {
            Log.i(TAG, String.format("Immediate location send skipped because push client is not connected fixTime=%d pushState=%s",
                  location.getTime(),
                  service.getPushClientState()));
            queueAcceptedLocationIfNeeded(context, location, "push-client-disconnected");
            return;
         }
      }
      // Already sent fixes are not queued, since queueAcceptedLocationIfNeeded would refuse them
      // anyway.
      if (location.getTime() <= lastSentLocationFixTime) {
         Log.d(TAG, String.format("Immediate location send skipped because fixTime=%d was already sent (lastSent=%d)",
               location.getTime(),
               lastSentLocationFixTime));
         return;
      }
      // Example: interval 60 with the last publish 20 seconds ago queues the fix with reason
      // send-interval-throttled, for sendLocation to pick up later.
      if (!isLocationPublishDue(context)) {
         Log.i(TAG, String.format("Immediate location send skipped because send interval has not elapsed interval=%ds fixTime=%d lastSentAgeMs=%d",
               FlowPreferenceManager.getLocationSendInterval(context),
               location.getTime(),
               getLastLocationPublishAgeMs()));
         queueAcceptedLocationIfNeeded(context, location, "send-interval-throttled");
         return;
      }

      long ageMs = Math.max(0, System.currentTimeMillis() - location.getTime());
      String msg = service.getLocationString(location);
      Log.i(TAG, String.format("Attempting immediate location publish provider=%s accuracy=%.1fm ageMs=%d pushState=%s",
            location.getProvider(),
            location.getAccuracy(),
            ageMs,
            service.getPushClientState()));
      if (service.sendMessageInternal(msg)) {
         lastSentLocationFixTime = Math.max(lastSentLocationFixTime, location.getTime());
         markLocationPublishedNow();
         Log.i(TAG, String.format("Immediate location publish succeeded provider=%s accuracy=%.1fm ageMs=%d",
               location.getProvider(),
               location.getAccuracy(),
               ageMs));
      } else {
         Log.w(TAG, String.format("Immediate location publish failed provider=%s accuracy=%.1fm ageMs=%d",
               location.getProvider(),
               location.getAccuracy(),
               ageMs));
         queueAcceptedLocationIfNeeded(context, location, "immediate-publish-failed");
      }
   }

   /**
    * Queues only fixes newer than both the newest queued and the newest sent fix. Example:
    * lastQueued 2000, lastSent 1500 and a fix at 1800 is skipped; a fix at 2500 is queued and
    * lastQueued becomes 2500. A null context or location is ignored.
    */
   private static void queueAcceptedLocationIfNeeded(Context context, Location location, String reason) {
      if (context == null || location == null) {
         return;
      }
      if (location.getTime() <= lastQueuedAcceptedLocationFixTime
            || location.getTime() <= lastSentLocationFixTime) {
         Log.d(TAG, String.format("Queue accepted location skipped fixTime=%d reason=%s lastQueued=%d lastSent=%d",
               location.getTime(),
               reason,
               lastQueuedAcceptedLocationFixTime,
               lastSentLocationFixTime));
         return;
      }
      long ageMs = Math.max(0, System.currentTimeMillis() - location.getTime());
      Log.i(TAG, String.format("Queueing accepted location for later send reason=%s provider=%s accuracy=%.1fm ageMs=%d fixTime=%d",
            reason,
            location.getProvider(),
            location.getAccuracy(),
            ageMs,
            location.getTime()));
      LocationDataManager.offer(context, location);
      lastQueuedAcceptedLocationFixTime = Math.max(lastQueuedAcceptedLocationFixTime, location.getTime());
   }

   /**
    * Sends the mobile application database in order to help developers
    * with the debugging.
    */
   @Override
   public void sendDb() {
      // Returns silently without network; exceptions from sending are only logged.
      if (!isNetworkAvailable()) {
         return;
      }

      PackageManager packageManager = getPackageManager();

      try {
         SendSupportInfoActivity.sendSupportInfo(this, packageManager);
      } catch (Exception e) {
         Log.e(TAG, "Sending of the mobile database lead to an exception.", e);
      }
   }

   /**
    * Returns the keep alive ping send interval for the push client in seconds.
    */
   private int getLocationSendInterval(boolean updateAlarm) {
      // Reads the preference directly with default 0. With updateAlarm set, it constructs a new
      // KeepAliveAlarm with that value under the keep-alive lock.
      int locationSendInterval = FlowPreferenceManager.getIntValue(this, "locationSendInterval", 0);
      if (updateAlarm) {
         synchronized (KEEP_ALIVE_UPDATE_LOCK) {
            new KeepAliveAlarm(this, locationSendInterval);
         }
      }
      return locationSendInterval;
   }

   /**
    * Refreshs the data of the mobile application... please read the class
    * comment for further information.
    *
    * @param forceRefresh
    *           indicates that all data has to be reloaded from the server.
    * @param unused
    *           not evaluated.
    * @param neverCheckMobileData
    *           only check application update, not mobile data.
    * @param uploadAttachments
    *           whether attachments are uploaded.
    * @return true if the refresh was run successfully
    */
   @Override
   public boolean startRefreshNoWait(final boolean forceRefresh, boolean unused, boolean neverCheckMobileData, boolean uploadAttachments) {
      // Runs the refresh synchronously on the calling thread. Without network it ends the sync
      // indicator, posts a failure to the listeners and returns false. Otherwise RefreshManager
      // runs under REFRESH_LOCK, a failed run notifies the listeners, and a successful run posts
      // openPush to the main thread and returns true.
      Log.i(TAG, String.format("Starting refresh with all=%s, neverCheckMobileData=%s, uploadAttachments=%s ...", forceRefresh, neverCheckMobileData, uploadAttachments));
      if (!isNetworkAvailable()) {
         Log.w(TAG, "This refresh will be skipped due to network unavailability.");

         getNotificationController().onSync(false);

         postRefreshFailed();

         return false;
      }

      // Thread.holdsLock is true only when this same thread already holds the lock, as for a
      // refresh started from inside a running one; such a request goes through the compressor with
      // a random delay instead of running inline.
      if (Thread.holdsLock(REFRESH_LOCK)) {
         Log.w(TAG, "Postponing this refresh, because another refresh is already running.", new IllegalStateException());
         startRefresh(forceRefresh, neverCheckMobileData, uploadAttachments, getMaxRefreshDelay());

         return false;
      } else {
         synchronized (REFRESH_LOCK) {
            getNotificationController().onSync(true);

            // A forced ping message is requested while the push client is reported as unavailable.
            boolean receiveForcedPingMessage = PushClientState.notAvailable.equals(getPushClientState());

            RefreshManager refman = new RefreshManager(CommunicationService.this, forceRefresh, neverCheckMobileData, uploadAttachments, receiveForcedPingMessage);

            refman.run();

            getNotificationController().onSync(false);

            if (!refman.wasRunSuccessful()) {
               postRefreshFailed();

               return false;
            }

            // Caches are cleared only after a successful forced refresh, still inside the lock.
            if (forceRefresh) {
               clearCaches();
            }
         }

         Log.i(TAG, "... finished refresh.");

         // Open push after data refresh.
         new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
               openPush();
            }
         });

         return true;
      }
   }

   /**
    * Posts to the main thread so listeners' failed() always runs on the UI thread, whatever thread
    * called.
    */
   private void postRefreshFailed() {
      handler.post(new Runnable() {
         @Override
         public void run() {
            fireRefreshFailed();
         }
      });
   }

   @Override
   public boolean isNetworkAvailable() {
      // Delegates to NetworkStateReceiver and logs each negative result.
      boolean isNetworkAvailable = NetworkStateReceiver.isNetworkConnected(this);
      if (!isNetworkAvailable) {
         Log.w(TAG, "Network is not available.");
      }
      return isNetworkAvailable;
   }

   @Override
   public void onRefreshCompressorExpired(final boolean forceRefresh, boolean neverCheckMobileData, boolean uploadAttachments) {
      startRefreshNoWaitAsync(forceRefresh, neverCheckMobileData, uploadAttachments);
   }

   /**
    * @see CommunicationService#startRefresh(boolean, boolean, boolean, long) with a small wait time
    */
   @Override
   public void startRefresh(final boolean forceRefresh) {
      // Defaults: mobile data is checked, attachments are uploaded, and requests are collected for
      // 3 seconds.
      startRefresh(forceRefresh, false, true);
   }

   @Override
   public void startRefresh(final boolean forceRefresh, boolean neverCheckMobileData, boolean uploadAttachments) {
      startRefresh(forceRefresh, neverCheckMobileData, uploadAttachments, MINIMUM_REFRESH_DELAY);
   }

   /**
    * Will initiate a refresh process.
    * This process is compressed so can run several requests but only one refresh will be executed.
    *
    * @param forceRefresh should all data be updated
    * @param neverCheckMobileData only check application update, not mobile data
    * @param uploadAttachments whether attachments are uploaded
    * @param maxWait specifies how long we want to ensure collecting refresh requests.
    */
   private void startRefresh(final boolean forceRefresh, boolean neverCheckMobileData, boolean uploadAttachments, long maxWait) {
      // Marks a pending sync in the notification, then hands the request to RefreshCompressor with
      // maxWait in milliseconds; the run itself happens later through onRefreshCompressorExpired.
      getNotificationController().onSync();

      RefreshCompressor.add(forceRefresh, neverCheckMobileData, uploadAttachments, maxWait, this);
   }

   /**
    * The start time goes in as the task parameter. Only the success flag is used afterwards, and a
    * failure is written to the database log on the main thread.
    */
   private void startRefreshNoWaitAsync(final boolean forceRefresh, boolean neverCheckMobileData, boolean uploadAttachments) {
      Common.asyncExecute(new AsyncTask<Long, Integer, Long>() {
         boolean success = false;

         @Override
         protected Long doInBackground(Long... times) {
            // The field is written in doInBackground and read in onPostExecute; AsyncTask makes
            // the background write visible there.
            success = startRefreshNoWait(forceRefresh, false, neverCheckMobileData, uploadAttachments);
            return System.currentTimeMillis() - times[0];
         }

         @Override
         protected void onPostExecute(Long timeDiff) {
            super.onPostExecute(timeDiff);
            if (!success) {
               DBHelper.log(CommunicationService.this, "Refresh failed", false);
            }
         }

      }, System.currentTimeMillis());
   }

   @Override
   public void clearCaches() {
      FlowPreferenceManager.clearCacheEntries();
      StatusManager.clearColorCacheEntries(); //for update color changes
      TaskDataManager.clearCurrentTask();
      TaskDataManager.getMobileStateCache().clear();
   }

   @Override
   public void fireRefreshed(RefreshEvent refreshEvent) {
      // Preference changes clear the preference cache before listeners run, so they read fresh
      // values. A listener that throws is left out of the rebuilt set and gets no later events.
      List<String> classes = refreshEvent.getClasses();
      if (classes != null && (classes.contains("FlowPreference") || classes.contains("ResourceFlowPreference"))) {
         FlowPreferenceManager.clearCacheEntries();
      }

      synchronized (refreshListeners) {
         Set<RefreshListener> liveListeners = new HashSet<RefreshListener>();
         for (RefreshListener refreshListener : refreshListeners) {
            try {
               refreshListener.refreshed(refreshEvent);
               liveListeners.add(refreshListener);
            } catch (Throwable t) {
               Log.d(TAG, "Removed failing refreshListener", t);
            }
         }

         CommunicationService.refreshListeners = liveListeners;
      }
   }

   @Override
   public void fireRefreshFailed() {
      // Same removal rule as fireRefreshed: only listeners whose failed() returns normally stay
      // subscribed.
      synchronized (refreshListeners) {
         Set<RefreshListener> liveListeners = new HashSet<RefreshListener>();
         for (RefreshListener refreshListener : refreshListeners) {
            try {
               refreshListener.failed();
               liveListeners.add(refreshListener);
            } catch (Throwable t) {
               Log.d(TAG, "Removed failing refreshListener", t);
            }
         }

         CommunicationService.refreshListeners = liveListeners;
      }
   }

   @Override
   public void subscribe(RefreshListener refreshListener) {
      // Backed by a set, so subscribing the same listener twice has no extra effect.
      synchronized (refreshListeners) {
         refreshListeners.add(refreshListener);
      }
   }

   @Override
   public void unsubscribe(RefreshListener refreshListener) {
      synchronized (refreshListeners) {
         refreshListeners.remove(refreshListener);
      }
   }

   /**
    * Nothing to release; the service ends only through onDestroy.
    */
   @Override
   public void release() {
      //Service has a broader life cycle. Will be destroyed only by onDestroy();
   }

   private void createKeepAliveAlarmRefreshListener() {
      // Created at most once per instance. On a preference refresh it clears the cache and builds
      // the keep-alive alarm again with the new send interval; refresh failures are ignored.
      if (keepAliveAlarmRefreshListener == null) {
         keepAliveAlarmRefreshListener = new RefreshListener() {
            private final Context context = CommunicationService.this;

            @Override
            public void refreshed(RefreshEvent refreshEvent) {
               List<String> classes = refreshEvent.getClasses();
               if (classes != null && (classes.contains("FlowPreference") || classes.contains("ResourceFlowPreference"))) {
                  FlowPreferenceManager.clearCacheEntries();
                  new KeepAliveAlarm(context, FlowPreferenceManager.getLocationSendInterval(context));
               }
            }

            @Override
            public void failed() {
            }
         };
         subscribe(keepAliveAlarmRefreshListener);
      }
   }

   @Override
   public void notifyNetworkAvailable(boolean isConnected) {
      // A lost connection is ignored. On reconnect the push client is connected again (only if an
      // adapter exists), and a non-forced refresh is collected for 5 seconds.
      if (isConnected) {
         connectPush();
         startRefresh(false, false, true, RECONNECT_REFRESH_DELAY);
      }
   }

   @Override
   public Context getContext() {
      return this;
   }

   /**
    * Any throwable from getAllProviders gives false. Otherwise the list is scanned for an exact
    * name match; for example "gps" matches only if "gps" is listed.
    */
   public static boolean isProviderSupported(LocationManager locationManager, String providerName) {
      List<String> providers;
      try {
         providers = locationManager.getAllProviders();
      } catch (Throwable ex) {
         return false;
      }
      for (int s=0; s<providers.size(); s++) {
         String supportedProvider = providers.get(s);
         if (providerName.equals(supportedProvider)) {
            return true;
         }
      }
      return false;
   }

   private boolean hasClient() {
      synchronized (CommunicationService.class) {
         return clientAdapter != null;
      }
   }

   @Override
   public void performRefresh() {
      // Non-forced, with mobile data checked and no attachment upload, after a random delay from
      // getMaxRefreshDelay.
      startRefresh(false, false, false, getMaxRefreshDelay());
   }

   private long getMaxRefreshDelay() {
      // The preference is in seconds, default 30, and values below 1 become 30. The result is
      // uniform in [0, max*1000) ms after truncation; for example a preference of 10 gives 0 to
      // 9999 ms.
      int refreshMaxDelayProperty = FlowPreferenceManager.getIntValue(this, "dataRefreshMaxDelay", 30);
      if (refreshMaxDelayProperty < 1) {
         refreshMaxDelayProperty = 30;
      }
      long random = (int) (Math.random() * refreshMaxDelayProperty * 1000.0);
      Log.d(TAG, String.format("Random wait time before refresh is %d milliseconds.", random));
      return random;
   }

   /**
    * Deletes any task text notification that might be displayed in the task bar.
    */
   @Override
   public void deleteTaskDetailText() {
      // Clears the task text by setting it to an empty string.
      getNotificationController().setNewTaskDetails("");
   }

   /**
    * Created lazily under the class monitor and kept in a static field, so later service instances
    * reuse it.
    */
   private NotificationController getNotificationController() {
      synchronized (CommunicationService.class) {
         if (notificationController == null) {
            notificationController = new NotificationController(this);
         }
      }
      return notificationController;
   }
}

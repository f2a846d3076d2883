/*
 * Implements the combined provider by forwarding each call to a `CommunicationService`, which is
 * either bound through a `ServiceConnection` or peeked from a running service inside a broadcast
 * receiver. Most void calls become tasks on one static queue shared by every facade. Tasks run in
 * order as soon as any service is reachable. A reachable service is this instance's own, or else a
 * static default set by the first facade that bound. The static counter `semaphore` tracks how
 * many bindings are live, so the default is cleared only when the last one disconnects. Calls that
 * return a value go to the service directly and give a fixed fallback when none is reachable.
 */
package omd.android.communication;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import omd.android.communication.client.PushClientState;
import omd.android.events.RefreshEvent;
import omd.android.events.RefreshListener;
import omd.android.util.Common;

public class CommunicationServiceFacade implements CommunicationProvider {

	private static final String TAG = CommunicationServiceFacade.class.getName();
	
	/**
	 * Opens push and drains the shared queue off the main thread; it is started from the peeking
	 * constructor once the service has had time to come up.
	 */
	private static class PushConnector extends AsyncTask<Object, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {
			// The facade is passed as the first execute argument because the class is static and
			// holds no outer reference.
			CommunicationServiceFacade communicationServiceFacade = (CommunicationServiceFacade) params[0];
			// A peeking facade never sets its own service, so this only succeeds if another facade
			// has already bound and set the shared default.
			if (communicationServiceFacade.getCommunicationService() != null) {
				Log.i(TAG, "Posting connectPush()...");
				communicationServiceFacade.openPush();
				Log.i(TAG, "Trying to processQueue()...");
				communicationServiceFacade.processQueue();
			}
			return null;
		}
	}
	
	// Extends Throwable so the stack trace of the queuing call can be logged later
	private static class QueueTask extends Throwable {
		private static final long serialVersionUID = 1L;

		private Runnable runnable; 
		
		/**
		 * Being a `Throwable`, the task records the stack of the code that queued it at this
		 * point, and `logPurged` prints that stack when the task runs.
		 */
		QueueTask(Runnable runnable) {
			this.runnable = runnable;
		}
		
		public void run() {
			runnable.run();
		}
	}
	
	
	/**
	 * Used only by the binding constructor and by `release`; connect and disconnect both go
	 * through `setCommunicationService`, so the shared counter and the queue stay in step with the
	 * binding.
	 */
	private final ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires the service's `onBind` to return a
			// `CommunicationService.ServiceBinder`.
			CommunicationService boundService = ((CommunicationService.ServiceBinder) service).getService();
			Log.i(TAG, "CommunicationService " + boundService + " successfully bound to " + CommunicationServiceFacade.this);
			setCommunicationService(boundService);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			setCommunicationService(null);
		}
	};
	
	/**
	 * This instance's own service; it is null until bound or peeked and is guarded by `this`.
	 */
	private CommunicationService communicationService;
	/**
	 * Shared fallback service for facades without their own; it is set by the first binding and
	 * cleared when `semaphore` drops to zero.
	 */
	private static CommunicationService defaultCommunicationService;
	/**
	 * Static, so tasks queued by any facade, including one with no service, can be run by
	 * whichever facade gets a service first.
	 */
	private static final Queue<QueueTask> taskQueue = new LinkedList<QueueTask>();
	private Context context;
	/**
	 * Count of live bindings across all facades, guarded by the class lock.
	 */
	private static int semaphore = 0;
	/**
	 * Set only when the peeking constructor could not start the service; from then on tasks are
	 * dropped while no service is reachable, rather than queued.
	 */
	private boolean taskQueueRefused;

	public CommunicationServiceFacade(Context serviceContext) {
		context = serviceContext;
		Log.d(TAG, "Binding " + this + " to CommunicationService...");
		// Logs the creating call stack so it can be seen which component opened a binding.
		logPurged(new RuntimeException("CommunicationServiceFacade()"));
		serviceContext.bindService(new Intent(serviceContext, CommunicationService.class), connection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Meant for broadcast receivers, which may not bind. It reuses a running service, or starts
	 * one and later drains the queue through `PushConnector`.
	 */
	public CommunicationServiceFacade(Context serviceContext, BroadcastReceiver broadcastReceiver) {
		context = serviceContext;
		
		// Use an already running service instead of binding it
		Log.d(TAG, "Peeking CommunicationService...");
		// `peekService` returns null unless the service is already running and bound elsewhere.
		IBinder iBinder = broadcastReceiver.peekService(serviceContext, new Intent(serviceContext, CommunicationService.class));
		if (iBinder == null) {
			Log.w(TAG, "Unable to peek CommunicationService in " + this);
			// If the start is refused, the method returns without scheduling anything, so tasks
			// sent to this facade are dropped while no shared service exists.
			if (!CommunicationService.startService(serviceContext)) {
				taskQueueRefused = true;
				Log.w(TAG, "CommunicationService start denied; dropping transient receiver tasks until the app returns to foreground");
				return;
			}
			// Open push and run queued tasks after the started service had some time to come up
			Handler mainHandler = new Handler(serviceContext.getMainLooper());
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					new PushConnector().execute(CommunicationServiceFacade.this);
				}
			};
			// The push and queue attempt fires once, seven seconds after construction; if no
			// service is reachable by then, queued tasks wait for the next binding.
			long delayMillis = 7000;
			mainHandler.postDelayed(runnable, delayMillis);
		} else {
			// A peeked service is stored directly, without touching `semaphore` or the shared
			// default.
			communicationService = ((CommunicationService.ServiceBinder) iBinder).getService();
			Log.i(TAG, "CommunicationService " + communicationService + " successfully peeked in " + this);
		}
	}
	
	/**
	 * Updates this instance's service, then adjusts the shared binding count and default under the
	 * class lock.
	 */
	public void setCommunicationService(CommunicationService communicationService) {
		synchronized (this) {
			this.communicationService = communicationService;
		}
		if (communicationService == null) {
			synchronized (CommunicationServiceFacade.class) {
				--semaphore;
				// For example, if two facades bind, `semaphore` is 2 and the first service becomes
				// the default. After one disconnect it is 1 and the default is kept; after the
				// second it is 0 and the default is cleared. A negative count is reset to 0 with a
				// warning.
				if (semaphore <= 0) {
					defaultCommunicationService = null;
					if (semaphore < 0) {
						Log.w(TAG, "Unexpected semaphore value found!");
						semaphore = 0;
					}
				}
			}
		} else {
			synchronized (CommunicationServiceFacade.class) {
				if (defaultCommunicationService == null) {
					defaultCommunicationService = communicationService;
				}
				++semaphore;
			}
		}
		// A newly available service immediately runs every task queued while none was reachable.
		if (communicationService != null) {
			processQueue();
		}
	}

	/**
	 * Queues the task and tries to run the queue at once, so the task runs on the calling thread
	 * if a service is reachable and otherwise waits in the shared queue.
	 */
	private void queueOrExecute(Runnable runnable) {
		// The drop applies only to a facade whose service start was refused; while any service is
		// reachable, tasks still run.
		if (taskQueueRefused && getCommunicationService() == null) {
			Log.w(TAG, "Dropping transient service task because CommunicationService is unavailable");
			return;
		}
		synchronized (taskQueue) {
			taskQueue.offer(new QueueTask(runnable));
		}
		// Running the whole queue, not just this task, keeps first-in, first-out order with tasks
		// queued earlier.
		processQueue();
	}

	/**
	 * Does nothing without a service; otherwise it runs and removes queued tasks in order until
	 * the queue is empty.
	 */
	private void processQueue() {
		CommunicationService communicationService = getCommunicationService();
		Log.d(TAG, String.format("CommunicationServiceFacade was requested to run postponed tasks. tasks.size=%d, communicationService=%s", taskQueue.size(), communicationService));
		if (communicationService != null) {
			try {
				// The queue lock is held while tasks run, so concurrent callers block on the queue
				// instead of interleaving tasks or running one twice.
				synchronized (taskQueue) {
					while (true) {
						QueueTask runnable = taskQueue.peek();
						if (runnable == null) {
							break;
						}
						Log.i(TAG, "Running postponed service task ... ");
						logPurged(runnable);
						try {
							// A task's exception is logged and not rethrown, so one failing task
							// does not stop the tasks after it.
							runnable.run();
							Log.i(TAG, "... done.");
						} catch (Exception e) {
							Log.e(TAG, "Postponed service task failed", e);
						}
						// The head is removed only after it has run (peek, then poll), so a task
						// stays visible in the queue during its own execution.
						taskQueue.poll();
					}
				}
			} catch (Exception e) {
				// A failed task is logged and dropped above, so it no longer blocks the queue
			}
		}
	}
	
	/**
	 * Logs only the app's own frames from a throwable's stack, leaving out the queue machinery; if
	 * the trace cannot be processed, the full throwable is logged instead.
	 */
	private void logPurged(Throwable throwable) {
		try {
			String regex = "[\r\n]";
			boolean omdMethod = true;
			for (String line : Common.getStackTrace(throwable).split(regex)) {
				// Frames from `QueueTask` and `queueOrExecute` are skipped, so the first kept
				// frame is the facade method that queued the task.
				if (line.contains("omd.android") && !line.contains("CommunicationServiceFacade$QueueTask") && !line.contains("CommunicationServiceFacade.queueOrExecute(")) {
					// Only the first kept frame gets the marker prefix; each kept frame has its
					// leading "at " removed.
					String repl = omdMethod ? "\u2924 " : "";
					String replacement = line.replaceAll("^\\s*at ", repl);
					Log.d(TAG, replacement);
					omdMethod = false;
				}
			}
		} catch (Exception e1) {
			Log.d(TAG, "Service task stack:", throwable);
		}
	}

	/**
	 * Returns this instance's service, or the shared default when it has none; null means no
	 * service is reachable.
	 */
	public CommunicationService getCommunicationService() {
		CommunicationService communicationService;
		synchronized (this) {
			if (this.communicationService == null) {
				communicationService = defaultCommunicationService;
			} else {
				communicationService = this.communicationService;
			}
		}
		return communicationService;
	}
	
	/**
	 * Unbinds only when some service is reachable, and clears the own service, decrementing the
	 * shared count, only when this instance held one.
	 */
	@Override
	public void release() {
		if (getCommunicationService() != null) {
			try {
				// A peeking facade never registered `connection`, so Android throws
				// `IllegalArgumentException` here, which is caught and ignored below.
				context.unbindService(connection);
				if (this.communicationService != null) {
					setCommunicationService(null);
				}
			} catch (IllegalArgumentException e) {
				// Ignore non-fatal, possible and harmless event
			} catch (Exception e) {
				Log.w(TAG, "Unable to unbind service:", e);
			}
		}
	}
	
	@Override
	public void notifyNetworkAvailable(final boolean networkAvailable) {
		queueOrExecute(new Runnable() {
			@Override
			public void run() {
				// Each task looks the service up when it runs, not when it was queued, so it uses
				// whichever service is reachable at that moment.
				getCommunicationService().notifyNetworkAvailable(networkAvailable);
			}
		});
	}
	
	@Override
	public Context getContext() {
		return context;
	}
	
	/**
	 * Runs directly rather than through the queue; with no reachable service the
	 * `NullPointerException` is caught and the result is `true`.
	 */
	@Override
	public boolean openPush() {
		try {
			return getCommunicationService().openPush();
		} catch (NullPointerException e) {
			return true;
		}
	}
	
	@Override
	public void closePush() {
		queueOrExecute(new Runnable() {
			@Override
			public void run() {
				getCommunicationService().closePush();
			}
		});
	}

	@Override
	public void disconnectPush() {
		queueOrExecute(new Runnable() {
			@Override
			public void run() {
				getCommunicationService().disconnectPush();
			}
		});
	}
	
	@Override
	public void performRefresh() {
		queueOrExecute(new Runnable() {
			@Override
			public void run() {
				getCommunicationService().performRefresh();
			}
		});
	}

	@Override
	public void sendLocation() {
		queueOrExecute(new Runnable() {
			@Override
			public void run() {
				getCommunicationService().sendLocation();
			}
		});
	}

	@Override
	public void sendKeepAlive() {
		queueOrExecute(new Runnable() {
			@Override
			public void run() {
				getCommunicationService().sendKeepAlive();
			}
		});
	}

	@Override
	public void sendMessage(final String message) {
		queueOrExecute(new Runnable() {
			@Override
			public void run() {
				getCommunicationService().sendMessage(message);
			}
		});
	}

	@Override
	public void sendDb() {
		queueOrExecute(new Runnable() {
			@Override
			public void run() {
				getCommunicationService().sendDb();
			}
		});
	}

	/**
	 * Gives null when no service is reachable.
	 */
	@Override
	public PushClientState getPushClientState() {
		try {
			return getCommunicationService().getPushClientState();
		} catch (NullPointerException e) {
			return null;
		}
	}

	@Override
	public void notifyPushClientState(
			final PushClientState pushClientState, 
			final String message, 
			final Map<String, Object> properties) {
		queueOrExecute(new Runnable() {
			@Override
			public void run() {
				getCommunicationService().notifyPushClientState(
						pushClientState, message, properties);
			}
		});
	}

	@Override
	public void connectPush() {
		queueOrExecute(new Runnable() {
			@Override
			public void run() {
				getCommunicationService().connectPush();
			}
		});
	}

	/**
	 * Reports the network as unavailable when no service is reachable.
	 */
	@Override
	public boolean isNetworkAvailable() {
		try {
			return getCommunicationService().isNetworkAvailable();
		} catch (NullPointerException e) {
			return false;
		}
	}

	@Override
	public void deleteTaskDetailText() {
		queueOrExecute(new Runnable() {
			@Override
			public void run() {
				getCommunicationService().deleteTaskDetailText();
			}
		});
	}

	@Override
	public void clearCaches() {
		queueOrExecute(new Runnable() {
			@Override
			public void run() {
				getCommunicationService().clearCaches();
			}
		});
	}

	@Override
	public void startRefresh(final boolean forceRefresh) {
		queueOrExecute(new Runnable() {
			@Override
			public void run() {
				getCommunicationService().startRefresh(forceRefresh);
			}
		});
	}

	@Override
	public void startRefresh(final boolean forceRefresh, final boolean neverCheckMobileData, final boolean uploadAttachments) {
		queueOrExecute(new Runnable() {
			@Override
			public void run() {
				getCommunicationService().startRefresh(forceRefresh, neverCheckMobileData, uploadAttachments);
			}
		});
	}

	/**
	 * With a reachable service, its own result is returned. Without one, a blocking `startRefresh`
	 * is queued, with the second flag dropped, and `true` is returned as if the refresh had been
	 * accepted.
	 */
	@Override
	public boolean startRefreshNoWait(final boolean forceRefresh, final boolean unused, final boolean neverCheckMobileData, final boolean uploadAttachments) {
		try {
			return getCommunicationService().startRefreshNoWait(forceRefresh, unused, neverCheckMobileData, uploadAttachments);
		} catch (NullPointerException e) {
			queueOrExecute(new Runnable() {
				@Override
				public void run() {
					getCommunicationService().startRefresh(forceRefresh, neverCheckMobileData, uploadAttachments);
				}
			});
			return true;
		}
	}

	@Override
	public void subscribe(final RefreshListener refreshListener) {
		queueOrExecute(new Runnable() {
			@Override
			public void run() {
				getCommunicationService().subscribe(refreshListener);
			}
		});
	}

	@Override
	public void unsubscribe(final RefreshListener refreshListener) {
		queueOrExecute(new Runnable() {
			@Override
			public void run() {
				getCommunicationService().unsubscribe(refreshListener);
			}
		});
	}

	@Override
	public void fireRefreshed(final RefreshEvent refreshEvent) {
		queueOrExecute(new Runnable() {
			@Override
			public void run() {
				getCommunicationService().fireRefreshed(refreshEvent);
			}
		});
	}

	@Override
	public void fireRefreshFailed() {
		queueOrExecute(new Runnable() {
			@Override
			public void run() {
				getCommunicationService().fireRefreshFailed();
			}
		});
	}

	
}

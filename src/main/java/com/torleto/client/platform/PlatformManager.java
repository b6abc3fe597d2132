/*
 * Keeps one process-wide manager that listens for authenticated BRExt.APP_SERVICE_ACTION
 * broadcasts and acts on the integer "nofince" extra in each. Op 168 stores the server-check flag,
 * 170 starts a login, 171 schedules task triggers, and 172 clears the client session. A login runs
 * on its own thread: it loads the user detail, saves it, and connects ClientSession with
 * eventListener. eventListener's id 1 leads to onConnected, which may post op 172 to EventBus
 * channel 169. The shared loggingIn flag lets only one login run at a time, and every ending path
 * resets it.
 */
package com.torleto.client.platform;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torleto.client.ApplicationBase;
import com.torleto.client.api.ClientSession;
import com.torleto.client.constant.AppController;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.ClientUserManager;
import com.torleto.client.model.user.ExtendedUserDetail;
import com.torleto.client.platform.im.NimSessionManager;
import com.torleto.client.task.schedule.TaskTrigger;
import com.torleto.client.tools.AnalyticsHelper;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.vip.CallStateManager;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.tools.AppLogs;

public class PlatformManager {
	/**
	 * Set to 2 by register and 3 by unregister; keepAliveTask only re-posts itself while this is
	 * 2.
	 */
	public static int state = 0;
	static PlatformManager instance = null;
	IntentReceiver receiver = null;
	boolean serverChecked = false;
	/**
	 * Boxed Boolean checked by ensureStarted, so the delayed NIM and analytics start is posted at
	 * most once per instance.
	 */
	private Object initialized = false;
	ExtendedUserDetail serverInfo = null;

	// Re-posts itself every two minutes while the manager is running
	private Runnable keepAliveTask = new Runnable() {
		@Override
		public void run() {
			// A state of 1 or 3 ends the chain because nothing is re-posted; 120 * 1000 ms is the
			// two-minute period.
			if (state == 1) {
			} else if (state == 2) {
				handler.postDelayed(keepAliveTask, 120 * 1000);
			}
		}
	};

	private Handler mainHandler = null;

	// On the main looper: the first caller may be a worker thread without a looper (a registration).
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Message 1 carries the int[] built by the receiver's op 171; a message whose obj
				// is not an int[] is dropped.
				case 1: {
					if (msg.obj != null && msg.obj instanceof int[]) {
						TaskTrigger.triggerTasks((int[]) msg.obj);
					}
					break;
				}
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};
	Object loggingIn = false;
	private PlatformManager () {
	}

	public synchronized static PlatformManager getInstance() {
		if (instance == null) {
			instance = new PlatformManager();
		}
		return instance;
	}

	/**
	 * Creates and registers the singleton when absent, then on the first call only posts a
	 * runnable that runs 700 ms later on the handler's looper. It initializes the NIM session and
	 * ends, then restarts, the analytics session.
	 */
	public synchronized static PlatformManager ensureStarted() {
		if (instance == null) {
			instance = getInstance();
			instance.register(AppController.application);
		}
		if (!(Boolean) instance.initialized) {
			instance.initialized = true;

			instance.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// NIM initialization goes to the main looper when this runs on another thread.
					if (Looper.myLooper().equals(Looper.getMainLooper())) {
						NimSessionManager.getInstance().initialize();
					} else {
						instance.getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								NimSessionManager.getInstance().initialize();
							}
						});
					}
					AnalyticsHelper.onSessionEnd(PlatformContext
							.getApplication());
					AnalyticsHelper.onSessionStart(PlatformContext
							.getApplication());
				}
			}, 700);
		}
		return instance;
	}

	/**
	 * After unregistering, the singleton is dropped, so the next getInstance builds a new one with
	 * initialized false and no receiver.
	 */
	public synchronized static void release() {
		if (instance != null) {
			instance.unregister();
		}
		instance = null;
	}

	int loginMode = 0;
	/**
	 * The receiver == null guard means repeated calls register one receiver; the first call also
	 * resets serverChecked and sets state to 2.
	 */
	public synchronized void register(ApplicationBase app) {
		if (receiver == null) {
			receiver = new IntentReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(BRExt.APP_SERVICE_ACTION);
			app.registerReceiver(receiver, filter);

			serverChecked = false;
			state = 2;
		}
	}

	public synchronized Handler getMainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}

	private void unregister() {
		try {
			state = 3;

			if (handler != null) {
				handler.removeCallbacks(keepAliveTask);
			}
			handler = null;

			if (receiver != null) {
				PlatformContext.getApplication().unregisterReceiver(receiver);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns at once if ClientSession.checked is set or a login is already in progress. The
	 * worker thread must reset loggingIn on every failing path, and onConnected resets it on
	 * success.
	 */
	void login(boolean start, boolean main) {
		if (ClientSession.checked)
			return;

		synchronized (loggingIn) {
			if ((Boolean) loggingIn)
				return;
			loggingIn = true;
		}

		// start=true, main=true gives 2; start=true, main=false gives 1; start=false gives 0
		// whatever main is. onConnected reads this later to decide whether to post op 172.
		if (start)
		{
			if (main)
			{
				loginMode = 2;
			}
			else
			{
				loginMode = 1;
			}
		}
		else
		{
			loginMode = 0;
		}

		(new Thread("BSL") {
			@Override
			public void run() {
				try {
					// A null result, a failed login call or an exception each reset loggingIn so a
					// later op 170 can retry.
					serverInfo = ClientUserManager.load(null);
					if (serverInfo != null) {
						UserSession.saveUserInfo(serverInfo);
						if (!ClientSession.connect(true, eventListener)
								.login(serverInfo.roomName, serverInfo.roomCover, true, true, serverInfo.locked, serverInfo.muted, true)) {
							loggingIn = false;
						}
					} else {
						loggingIn = false;
					}
				} catch (Exception ex) {
					loggingIn = false;
					AppLogs.logException(ex);
				}
			}
		}).start();
	}

	/**
	 * Runs on a new thread after eventListener reports id 1. It marks the server as checked,
	 * clears the stored user state and sets status 0. When loginMode is non-zero it posts op 172
	 * to EventBus channel 169.
	 */
	void onConnected()
	{
		(new Thread("BSLOK") {
			@Override
			public void run() {
				try {
					serverChecked = true;
					ClientUserManager.clear();
					ClientUserManager.setStatus(0);

					if (loginMode != 0)
					{
						Intent data = new Intent();
						data.putExtra("nofince", 172);
						EventBus.getDefault().postTo(
								169,
								data);
					}
					System.gc();
				} catch (Exception e) {

				}
				// Sits outside the try block, so the session is cleared and loggingIn reset even
				// when a step above throws.
				ClientSession.clearSession();
				loggingIn = false;
			}
		}).start();
	}


	/**
	 * Receives ClientSession events for the login started in login(). Ids 2 and 4 reset loggingIn,
	 * set GloadReceiver.lastState to 3, show ret as a tip when it is a String, and post op 170 to
	 * channel 169. Id 3 only does the reset and state change; id 1 syncs unsent messages and then
	 * calls onConnected.
	 */
	IntEventCallback eventListener = new IntEventCallback() {
		@Override
		public void onIntEvent(int id, Object ret) {
			switch (id) {
				case 2:
				case 4:
					loggingIn = false;
					GloadReceiver.lastState = 3;
					if (ret instanceof String
							&& PlatformContext.getApplication() != null) {
						DialogHelper.showTip(PlatformContext.getApplication(),
								ret.toString());
					}
					Intent intent = new Intent();
					intent.putExtra("nofince", 170);
					EventBus.getDefault().postTo(
							169,
							intent);
					break;
				case 3:
					loggingIn = false;
					GloadReceiver.lastState = 3;
					break;
				case 1:
					CallStateManager.syncUnsentMessages();
					onConnected();
					break;
			}
		}
	};

	private class IntentReceiver extends BRExt {
		public IntentReceiver() {
		}

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if (BRExt.APP_SERVICE_ACTION.equals(action)) {
				if (!isAuthentic(intent)) {
					return;
				}

				int op = intent.getIntExtra("nofince", -1);

				switch (op) {
					case 168: { // serverChecked
						serverChecked = intent.getBooleanExtra("check", false);
						break;
					}
					case 170: {// login
						boolean boot = intent.getBooleanExtra("boot", false);
						// A login goes ahead only when the intent is flagged as boot or the
						// network is ready.
						if (boot || NetworkState.isNetworkReady()) {
							boolean start = intent.getBooleanExtra("start",
									false);
							boolean main = intent.getBooleanExtra("main", false);
							login(start, main);
						}
						break;

					}
					case 171: {// checklater
						int[] talks = null;

						try {
							talks = intent.getIntArrayExtra("talks");
						} catch (Exception e) {
						}

						// Appends a positive talkId to the array. For example, talks [4, 9] with
						// talkId 5 become [4, 9, 5], and no talks with talkId 5 become [5].
						int talkId = intent.getIntExtra("talkId", 0);
						if (talkId > 0) {
							if (talks == null)
								talks = new int[]{talkId};
							else {
								int[] newTalks = new int[talks.length + 1];
								for (int i = 0; i < talks.length; i++)
									newTalks[i] = talks[i];
								newTalks[talks.length] = talkId;
								talks = newTalks;
							}
						}

						if (talks != null && talks.length > 0) {
							boolean delay = intent.getBooleanExtra("wait", true);
							if (delay) {
								try {
									// "wait" defaults to true. A timer of 0 or less, including a
									// missing extra, falls back to 120000 ms; a timer of 3000
									// delays by 3 s.
									long timer = intent.getLongExtra("timer", 0);
									handler.sendMessageDelayed(handler
													.obtainMessage(1, talks),
											timer <= 0 ? 120 * 1000 : timer);
								} catch (Exception e) {
									AppLogs.logException(e);
								}
							} else {
								// With "wait" false, the tasks run at once on the thread
								// delivering the broadcast.
								TaskTrigger.triggerTasks(talks);
							}
						}

						break;
					}
					case 172: {
						ClientSession.clear();
						break;
					}
					default:
						return;
				}

			}
		}
	}

}

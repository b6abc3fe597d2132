/*
 * Queues chat send tasks and drives them through two worker threads. The send thread polls the
 * send queue and hands each message to the server while the session is online. Acknowledged tasks
 * with a nonzero lastTime move into the pending queue. The check thread scans both queues and
 * drops tasks whose flags or timers mark them finished, reporting some outcomes through
 * notifyStatus. Each thread parks on its own lock object when idle and is woken by enqueueSend,
 * addPending, wakeUp or stop.
 */
package com.torleto.client.platform.im;

import android.content.Intent;
import android.os.SystemClock;

import com.torleto.client.storage.MessageDao;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.OrderedMap;
import com.torleto.platform.tools.AppLogs;

import java.util.ArrayList;
import java.util.Map;

public class ImMessageSender {
	com.torleto.platform.libs.StoppableThread checkThread;
	com.torleto.platform.libs.StoppableThread sendThread;
	/**
	 * Set true by startThread or wakeThread and cleared by stop; the send and check loops keep
	 * draining only while their flag is true.
	 */
	Boolean sending;
	Object sendLock;
	boolean checking;
	Object checkLock;
	/**
	 * Both maps are keyed by task sequence and shared by the caller and both threads, so most
	 * accesses synchronize on the map itself. The send map holds tasks not yet handed to the
	 * server, and the pending map holds tasks sent and awaiting a result.
	 */
	com.torleto.platform.libs.OrderedMap<Long, ChatSendTask> sendCache;
	com.torleto.platform.libs.OrderedMap<Long, ChatSendTask> pendingCache;
	Object sendIdle;
	Object checkIdle;

	public ImMessageSender() {
		checkThread = null;
		sendThread = null;
		sending = false;
		sendLock = new Object();
		checking = false;
		checkLock = new Object();

		sendCache = new com.torleto.platform.libs.OrderedMap<Long, ChatSendTask>(5);
		pendingCache = new com.torleto.platform.libs.OrderedMap<Long, ChatSendTask>(5);
		sendIdle = false;
		checkIdle = false;
	}

	/**
	 * Stops both threads before notifying, so a thread parked in wait wakes, finds running false
	 * and leaves its outer loop.
	 */
	public void stop() {
		sending = false;
		checking = false;
		if (checkThread != null)
			checkThread.stopRunning();
		if (sendThread != null)
			sendThread.stopRunning();
		try {
			synchronized (checkLock) {
				checkLock.notify();
			}
		} catch (Exception e) {
		}

		try {
			synchronized (sendLock) {
				sendLock.notify();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Creates each worker lazily on first use and only signals it afterwards.
	 */
	public void wakeUp() {
		if (!sending)
			startThread(true);
		else
			wakeThread(true);

		if (!checking)
			startThread(false);
		else
			wakeThread(false);
	}

	/**
	 * Notifies only when the flag was false, setting it first so the woken loop's while condition
	 * holds.
	 */
	public void wakeThread(boolean isSend) {
		if (isSend) {
			if (!sending) {
				synchronized (sendLock) {
					sending = true;
					sendLock.notify();
				}
			}
		} else {
			if (!checking) {
				synchronized (checkLock) {
					checking = true;
					checkLock.notify();
				}
			}
		}
	}

	/**
	 * Each thread is created at most once and then alternates between one pass of its loop and
	 * waiting on its lock until notified, for as long as it is running. The thread name is set
	 * only when a user is logged in.
	 */
	private void startThread(boolean isSend) {
		if (isSend) {
			sending = true;

			if (sendThread == null) {
				sendThread = new com.torleto.platform.libs.StoppableThread() {
					@Override
					public void run() {
						super.run();

						while (sendThread.running) {
							sendLoop();
							if (sendThread.running) {
								synchronized (sendLock) {
									try {
										sendLock.wait();
									} catch (Exception e) {
										AppLogs.logException(e);
									}
								}
							}
						}
					}
				};
				if (PlatformContext.isLoggedIn())
					sendThread.setName("SEND_P");
				sendThread.start();
			} else {
				synchronized (sendLock) {
					sendLock.notify();
				}
			}
		} else {
			checking = true;
			if (checkThread == null) {
				checkThread = new com.torleto.platform.libs.StoppableThread() {
					@Override
					public void run() {
						super.run();
						while (checkThread.running) {
							checkLoop();
							if (checkThread.running) {
								synchronized (checkLock) {
									try {
										checkLock.wait();
									} catch (Exception e) {
										AppLogs.logException(e);
									}
								}
							}
						}
					}
				};
				if (PlatformContext.isLoggedIn())
					checkThread.setName("CHECK_P");
				checkThread.start();
			} else {
				synchronized (checkLock) {
					checkLock.notify();
				}
			}
		}
	}

	/**
	 * With first true the task goes in through putReplaced; otherwise it is inserted at index 0,
	 * so pollSend, which removes index 0, takes it next. Both threads are then notified so sending
	 * and timeout checks start at once.
	 */
	public void enqueueSend(ChatSendTask info, boolean first) {
		synchronized (sendCache) {
			if (first)
				sendCache.putReplaced(info.getSequence(), info);
			else
				sendCache.putAt(0, info.getSequence(), info);
		}
		synchronized (sendLock) {
			sendLock.notify();
		}

		synchronized (checkLock) {
			checkLock.notify();
		}
		markKey(info.getSequence(), true);
	}

	void addPending(ChatSendTask info) {
		synchronized (pendingCache) {
			pendingCache.putReplaced(info.getSequence(), info);
		}
		synchronized (checkLock) {
			checkLock.notify();
		}
		markKey(info.getSequence(), false);
	}

	public ChatSendTask getPending(long key) {
		synchronized (pendingCache) {
			return pendingCache.get(key);
		}
	}

	/**
	 * Maps a result code onto task flags that checkTimeout reads. For example, setState(seq, 1)
	 * sets flags to 3, and the next check pass removes the task without notifying. Code 2 gives
	 * flags 2, and any other code gives -1, which is reported with status 2.
	 */
	void setState(long sequence, short flag) {
		synchronized (pendingCache) { // 发送状态，发送信息
			ChatSendTask info = pendingCache.get(sequence);
			if (info != null) {
				if (flag == 1)
					info.flags = 3;
				else if (flag == 2)
					info.flags = 2;
				else
					info.flags = -1;
			}
		}
	}

	ChatSendTask pollSend() {
		synchronized (sendCache) {
			return sendCache.removeAt(0);
		}
	}

	/**
	 * Copies and empties the chosen map under its lock and returns null when it was empty, so
	 * callers can report the tasks without holding the lock.
	 */
	OrderedMap<Long, ChatSendTask> drainCache(boolean isSend) {
		if (isSend) {
			synchronized (sendCache) {
				if (sendCache.size() > 0) {
					com.torleto.platform.libs.OrderedMap<Long, ChatSendTask> copy;
					copy = new com.torleto.platform.libs.OrderedMap<Long, ChatSendTask>(
							sendCache.size());
					copy.putAll(sendCache);
					sendCache.clear();
					return copy;
				}
			}
		} else {
			synchronized (pendingCache) {
				if (pendingCache.size() > 0) {
					com.torleto.platform.libs.OrderedMap<Long, ChatSendTask> copy;
					copy = new com.torleto.platform.libs.OrderedMap<Long, ChatSendTask>(
							pendingCache.size());
					copy.putAll(pendingCache);
					pendingCache.clear();
					return copy;
				}
			}
		}
		return null;
	}

	void remove(Long sequence) {
	}

	void markKey(Long sequence, boolean send) {
	}

	/**
	 * The list is cleared afterwards so checkLoop can reuse it for the next map.
	 */
	private void removeKeys(ArrayList<Long> keys, boolean send) {
		if (keys != null) {
			try {
				if (send) {
					synchronized (sendCache) {
						for (Long sequence : keys)
							sendCache.removeKey(sequence);
					}
				} else {
					synchronized (pendingCache) {
						for (Long sequence : keys)
							pendingCache.removeKey(sequence);
					}
				}
			} catch (Exception e) {
				AppLogs.logException(e);
			}
			keys.clear();
		}
	}

	/**
	 * Returns 0 when there is no message or the call throws, 1 once the message is handed to the
	 * server, and -1 when the session is offline.
	 */
	int sendMessage(ChatSendTask sendTask) {
		if (sendTask.chatInfo == null)
			return 0;
		else {
			try {
				if (NimSessionManager.getInstance().isOnline()) {
					MessageManager.getInstance().sendToServer(
							sendTask.chatInfo, sendTask.cancelled);
					return 1;
				}
				return -1;
			} catch (Exception e) {
				AppLogs.logException(e);
				return 0;
			}
		}
	}

	void onResult(ChatSendTask sendTask, boolean first) {
		int status;

		status = sendTask.status;
	}

	/**
	 * Checking emptiness while already holding sendLock means a notify from enqueueSend cannot
	 * land between the check and wait and be lost.
	 */
	void sendLoop() {
		try {
			while (sending && sendThread.running) {
				ChatSendTask sendTask = pollSend();
				if (sendTask != null) {
					int r = sendMessage(sendTask);

					// Offline: the polled task and every task still queued or pending are reported
					// with status 2.
					if (r == -1) {
						notifyStatus(sendTask, true, 2);
						flushPending(true, 2);
					} else if (r == 0) {
						notifyStatus(sendTask, true, 3);
						// A failed task is dropped after reporting status 3 and is not queued
						// again.
						continue;
					} else {
						// A task with lastTime 0 is not tracked as pending.
						if (sendTask.lastTime != 0) {
							sendTask.sent = true;
							sendTask.flags = 1;
							sendTask.startTime = System.currentTimeMillis();
							addPending(sendTask);
						} else
							onResult(sendTask, true);
					}
				}

				if (sending && sendTask == null) {
					synchronized (sendLock) {
						boolean empty;
						synchronized (sendCache) {
							empty = sendCache.size() == 0;
						}
						if (empty)
							sendLock.wait();
					}
				}
			}
		} catch (Exception e) {
			AppLogs.logException(e);
		}
	}

	/**
	 * Scans each map by index up to the size read at the start of the pass; an exception from the
	 * map shrinking meanwhile only ends that scan early. The loop sleeps 400 ms between passes
	 * while either map holds tasks, and otherwise waits on checkLock.
	 */
	private void checkLoop() {
		ArrayList<Long> keys;
		int size;

		try {
			keys = new ArrayList<Long>(10);
			while (checking && checkThread.running) {
				size = sendCache.size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						try {
							ChatSendTask sendTask = sendCache.getValueAt(i);
							if (sendTask != null && checkTimeout(sendTask))
								keys.add(sendTask.getSequence());
						} catch (Exception e) {
							break;
						}
						if (!checking || !checkThread.running)
							break;
					}
				}

				if (keys.size() > 0)
					removeKeys(keys, true);

				size = pendingCache.size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						try {
							ChatSendTask sendTask = pendingCache.getValueAt(i);
							if (sendTask != null && checkTimeout(sendTask))
								keys.add(sendTask.getSequence());
						} catch (Exception e) {
							break;
						}
						if (!checkThread.running)
							break;
					}
				}

				if (keys.size() > 0)
					removeKeys(keys, false);

				if (!checking || sendCache.size() > 0
						|| pendingCache.size() > 0)
					SystemClock.sleep(400);
				else {
					synchronized (checkLock) {
						checkLock.wait();
					}
				}
			}
		} catch (Exception e) {
			AppLogs.logException(e);
		}
	}

	/**
	 * Empties both maps. Only when send is true is each removed task reported with the given
	 * status; otherwise the tasks are discarded silently.
	 */
	public void flushPending(boolean send, int status) {
		OrderedMap<Long, ChatSendTask> copy;

		copy = drainCache(true);
		if (copy != null) {
			if (send) {
				for (Map.Entry<Long, ChatSendTask> entry : copy
						.entrySet()) {
					notifyStatus(entry.getValue(), send, status);
				}
			}
			copy.clear();
		}

		copy = drainCache(false);
		if (copy != null) {
			if (send) {
				for (Map.Entry<Long, ChatSendTask> entry : copy
						.entrySet()) {
					notifyStatus(entry.getValue(), send, status);
				}
			}
			copy.clear();
		}
	}

	/**
	 * Returns true when the task should leave its map. Example: flags 0, startTime 1000, deadline
	 * 500 and a current time of 1600 give 600 >= 500, so flags becomes 2, status 1 is reported and
	 * true is returned. Flags 2 and 3 are already finished, and unknown values keep the task.
	 */
	boolean checkTimeout(ChatSendTask sendTask) {
		switch (sendTask.flags) {
		case -1:
			notifyStatus(sendTask, true, 2);
			return true;
		case 0:
			if (System.currentTimeMillis() - sendTask.startTime >= sendTask.deadline) {
				sendTask.flags = 2;
				notifyStatus(sendTask, true, 1);
				return true;
			}
			return false;
		case 1:
			if (sendTask.lastTime == 0)
				return true;
			else if (System.currentTimeMillis() - sendTask.startTime >= sendTask.lastTime) {
				sendTask.flags = 2;
				notifyStatus(sendTask, true, 1);
				remove(sendTask.getSequence());
				return true;
			}
			return false;
		case 2:
			return true;
		case 3:
			return true;
		}
		return false;
	}

	/**
	 * Every status argument takes the same path, and the outcome depends only on the task's own
	 * status. For 4 or 5, the message's timestamp string is used as its id; if the stored status
	 * update to 4 succeeds, two intents carrying that id are posted.
	 */
	void notifyStatus(ChatSendTask sendTask, boolean send, int status) {
		switch (status) {
		default:
			switch (sendTask.status) {
			case 4:
			case 5:
				ChatMessageData chatMessageData = sendTask.chatInfo;
				if (chatMessageData != null) {
					String id = String.valueOf(chatMessageData.timestamp);
					if (MessageDao.updateStatusByIds(id, 4)) {
						Intent intent1 = new Intent();
						intent1.putExtra("nofince", 171);
						intent1.putExtra("idList", id);
						EventBus.getDefault().postTo(179, intent1);

						Intent intent2 = new Intent();
						intent2.putExtra("nofince", 177);
						intent2.putExtra("idList", id);
						EventBus.getDefault().postTo(178, intent2);
					}
				}
				break;
			default:
				break;
			}
			break;
		}
	}
}

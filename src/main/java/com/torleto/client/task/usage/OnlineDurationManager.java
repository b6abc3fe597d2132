/*
 * Tracks foreground usage as start/end pairs, saves them in OnlineRecordStore, and uploads them
 * once maxDuration seconds have passed since the store's last time. The singleton exists only when
 * the '|'-separated label from ConfigStore enables tracking for this user. startSession,
 * suspendSession, resumeSession, stopSession and switchSession open, pause and close intervals.
 * Each tick from incrementTick counts as 10 seconds, and autoSave saves a piece every 12 ticks.
 * Pending BridgeClient messages switch between the login-upload and exit-record types as the state
 * changes.
 */
package com.torleto.client.task.usage;

import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.service.ConfigService;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.data.storage.OnlineRecordStore;
import com.torleto.client.model.classify.CountInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.platform.ActivityTracker;
import com.torleto.client.platform.BRExt;
import com.torleto.client.platform.bridge.BridgeClient;
import com.torleto.client.platform.bridge.BridgeDataType;
import com.torleto.client.vip.ChatCache;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.ZipUtils;

public class OnlineDurationManager 
{
	private static OnlineDurationManager instance;
	
	/**
	 * Set by resumeSession after an overlong pause; switchSession acts only while it is true and
	 * then clears it.
	 */
	private boolean overtime = false;
	/**
	 * sessionStart > 0 with sessionEnd 0 marks an open interval. A nonzero pauseStart marks a
	 * pause. sessionEnd is sessionStart plus a count of seconds.
	 */
	private long sessionStart = 0;
	private long sessionEnd = 0;
	/**
	 * Seconds at the last tick reset. Current time minus lastUpdate minus tickCount * 10 gives the
	 * seconds the ticks have not yet covered.
	 */
	private long lastUpdate = 0;
	private long pauseStart = 0;
	private long maxDuration = 3600;
	/**
	 * Grouping window, in seconds, that buildRecords uses when packing records into entries.
	 */
	private long interval = 300;
	
	private boolean enabled = false;
	private int tickCount = 0;
	
	
	public static synchronized OnlineDurationManager getInstance() 
	{
		if (instance == null) 
		{
			instance = new OnlineDurationManager();
			
			// When tracking is off, null is returned but instance stays set, so later calls return
			// that instance without reloading.
			if (!instance.loadConfig())
			{
				return null;
			} 
		}
		
		return instance;
	}
	
	
	private boolean loadConfig()
	{
		String text = ConfigStore.getLabel();
		
		// fields separated by '|': on-flag, minimum rank, member type, max duration, interval
		String[] items = text.split("\\|");
		// A label with fewer than five fields disables tracking.
		if (items.length > 4)
		{
			boolean online = StringUtils.parseIntegerOr(items[0], 0) == 1;
			if (!online)
			{
				return false;
			}
			else
			{
				UserDetail user = ChatCache.getInstance().getUser(UserSession.userId);
				// A nonzero member type in field 2 decides alone. Only when it is 0 does the rank
				// threshold in field 1 (default 6) apply. For example, '1|6|0|3600|300' enables
				// users of rank 6 or more.
				int type = StringUtils.parseIntegerOr(items[2], 0);
				if (type != 0)
				{
					if (user.memberType == type)
					{
						this.enabled = true;
					}
				}
				else if (user.rank >= StringUtils.parseIntegerOr(items[1], 6))
				{
					this.enabled = true;
				}
				
				// Durations are applied even when the user is not enabled, and maxDuration is also
				// copied to PlatformContext.cacheTimeoutSeconds.
				this.maxDuration = StringUtils.parseIntegerOr(items[3], 3600);
				PlatformContext.cacheTimeoutSeconds = this.maxDuration;
				this.interval = StringUtils.parseIntegerOr(items[4], 300);
				
				return this.enabled;
			}
		}
		else
		{
			return false;
		}
	}
	
	
	public synchronized void switchSession(long time, long update)
	{
		if (!ActivityTracker.isForeground())
		{
			return;
		}
		if (!overtime)
		{
			return;
		}
		// Closes the open interval. When 1 to 9 seconds have passed beyond the ticks, the real
		// elapsed time counts; otherwise only whole ticks count. With lastUpdate 1000 and
		// tickCount 3, at 1035 dur is 5 and the end is sessionStart + 35; at 1045 dur is 15 and
		// the end is sessionStart + 30.
		if (sessionStart > 0 && sessionEnd == 0)
		{
			long curTime = System.currentTimeMillis() / 1000;
			long dur = curTime - lastUpdate - tickCount * 10;
			
			if (sessionStart > 0 && dur < 10 && dur > 0)
			{
				sessionEnd = sessionStart + (curTime - lastUpdate);
			}
			else
			{
				sessionEnd = sessionStart + (tickCount * 10);
			}
			
			saveSession();
			
			if (ActivityTracker.isForeground())
			{
				// The new interval starts from the caller's time and update values rather than the
				// current clock.
				sessionStart = time;
				sessionEnd = 0;
				pauseStart = 0;
				this.resetTick();
				lastUpdate = update;
				
				BridgeClient.getInstance().removeMessages(BridgeDataType.USER_EXIT_STATUS_RECORD);
				BridgeClient.getInstance().removeMessages(BridgeDataType.USER_LOGIN_STATUS_UPLOAD);
				BridgeClient.getInstance().sendMessageDelayed(BridgeDataType.USER_LOGIN_STATUS_UPLOAD, 10 * 1000);
			}
		}
		
		// Cleared even when no interval was open, so switchSession does nothing until
		// resumeSession sets the flag again.
		overtime = false;
	}
	
	
	public void startSession()
	{
		if (!enabled)
		{
			return;
		}
		
		// Only a fresh state may start: no closed, paused or open interval.
		if (sessionEnd != 0 || pauseStart != 0)
		{
			return;
		}
		
		if (sessionStart > 0)
		{
			return;
		}
		
		if (PlatformContext.startTimeMillis <= 0)
		{
			return;
		}
		
		sessionStart = PlatformContext.startTimeMillis;
		lastUpdate = System.currentTimeMillis() / 1000;
		this.resetTick();
		
		BridgeClient.getInstance().removeMessages(BridgeDataType.USER_EXIT_STATUS_RECORD);
		BridgeClient.getInstance().sendMessageDelayed(BridgeDataType.USER_LOGIN_STATUS_UPLOAD, 10 * 1000);
	}
	
	public void stopSession()
	{
		if (!enabled)
		{
			return;
		}
		
		if (sessionStart <= 0)
		{
			return;
		}
		if (sessionEnd != 0)
		{
			return;
		}
		
		long curTime = System.currentTimeMillis() / 1000;
		long dur = curTime - lastUpdate - tickCount * 10;
		
		if (sessionStart > 0 && dur < 10 && dur > 0)
		{
			sessionEnd = sessionStart + (curTime - lastUpdate);
		}
		else
		{
			sessionEnd = sessionStart + (tickCount * 10);
		}
		
		saveSession();
		
		if (ActivityTracker.isForeground())
		{
			// In the foreground, a new interval begins at the saved end, so counting continues
			// without a gap.
			sessionStart = sessionEnd;
			sessionEnd = 0;
			pauseStart = 0;
			this.resetTick();
			lastUpdate = System.currentTimeMillis() / 1000;
			
			BridgeClient.getInstance().removeMessages(BridgeDataType.USER_EXIT_STATUS_RECORD);
			BridgeClient.getInstance().removeMessages(BridgeDataType.USER_LOGIN_STATUS_UPLOAD);
			// Shortens the upload delay by the seconds already past the ticks; dur 4 gives 6
			// seconds.
			if (dur > 0 && dur < 10)
			{
				BridgeClient.getInstance().sendMessageDelayed(BridgeDataType.USER_LOGIN_STATUS_UPLOAD, (10 - dur) * 1000);
			}
			else
			{
				BridgeClient.getInstance().sendMessageDelayed(BridgeDataType.USER_LOGIN_STATUS_UPLOAD, 10 * 1000);
			}
		}
	}
	
	
	private void saveSession()
	{
		// Rewrites the whole stored array with one more {sT, eT} object appended; a missing array
		// starts a new one.
		JSONArray array = OnlineRecordStore.getRecords();
		if (array == null)
		{
			array = new JSONArray();
		}
		
		JSONObject dataObj = new JSONObject();
		dataObj.put("eT", sessionEnd);
		dataObj.put("sT", sessionStart);
		array.add(dataObj);
		
		String dataString = array.toJSONString();
		OnlineRecordStore.saveRecords(dataString);
	}
	
	public void checkReportDue(boolean remind) 
	{
		if (!enabled)
		{
			return;
		}
		
		long lastTime = OnlineRecordStore.getLastTime();
		long curTime = System.currentTimeMillis() / 1000;
		// Seconds since the store's last time. Beyond maxDuration, the interval is closed and any
		// stored records are uploaded.
		long duration = curTime - lastTime;
		
		if (duration > maxDuration)
		{
			this.stopSession();
			
			JSONArray array = OnlineRecordStore.getRecords();
			if (array != null && array.size() > 0)
			{
				this.uploadRecords();
			}
			
			if (remind)
			{
				Intent intent = new Intent(BRExt.GLOAD_ACTION);
				intent.putExtra("time", maxDuration);
				intent.putExtra("nofince", 185);
				BRExt.sendAuthBroadcast(PlatformContext.getApplication(), intent);
			}
		}
		else
		{
			if (remind)
			{
				Intent intent = new Intent(BRExt.GLOAD_ACTION);
				// Carries the remaining seconds; maxDuration 3600 and duration 1000 give 2600.
				intent.putExtra("time", maxDuration - duration);
				intent.putExtra("nofince", 185);
				BRExt.sendAuthBroadcast(PlatformContext.getApplication(), intent);
			}
		}
	}
	
	
	private synchronized void uploadRecords()
	{
		EventDispatcher eventDispatcher = new EventDispatcher();
		// The callback runs when dispatchDeferred delivers it. Records are cleared after the
		// upload attempt whether it succeeded, failed or threw.
		eventDispatcher.setCallback(new EventCallback(){
			@Override
			public void onEvent(EventMessage message) 
			{
				try
				{
					JSONArray array = buildRecords();
					if (array != null && array.size() > 0)
					{
						// Entries are sent as gzip-compressed, Base64-encoded JSON text.
						ConfigService.checkAccount(ZipUtils.gzipBase64(array.toJSONString()));
					}
				}
				catch (Exception e)
				{
				}
				
				clearRecords();
			}
		});
		eventDispatcher.dispatchDeferred();
	}
	
	
	private void clearRecords()
	{
		OnlineRecordStore.clearRecords();
	}
	
	
	private synchronized JSONArray buildRecords()
	{
		String text = "";
		JSONArray enArray = OnlineRecordStore.getRecords();
		if (enArray == null || enArray.size() <= 0)
		{
			return null;
		}
		
		JSONArray array = new JSONArray();
		
		// merge neighbouring records whose end times lie less than 3 seconds apart
		int size = enArray.size();
		// Pairs are checked only while i + 1 < size - 1, so the final record is never merged.
		// After a merge, the same index is checked against the next record. Ends of 100 and 102
		// merge into one record from the first start to 102.
		if (size > 2)
		{
			int i = 0;
			while (i + 1 < size - 1)
			{
				JSONObject data1 = JsonUtils.getJsonObjectAt(enArray, i);
				CountInfo info1 = new CountInfo();
				info1.total = data1.getLong("sT");
				info1.used = data1.getLong("eT");
				
				JSONObject data2 = JsonUtils.getJsonObjectAt(enArray, i + 1);
				CountInfo info2 = new CountInfo();
				info2.total = data2.getLong("sT");
				info2.used = data2.getLong("eT");
				
				if (info2.used - info1.used < 3)
				{
					enArray.remove(i);
					enArray.remove(i);
					
					JSONObject object = new JSONObject();
					object.put("eT", info2.used);
					object.put("sT", info1.total);
					enArray.add(i, object);
					
					size = enArray.size();
					
					continue;
				}
				
				i++;
			}
		}
		
		// encode as "start:duration|gap:duration..." strings, a new entry per interval
		long trial = 0;
		long used = 0;
		
		size = enArray.size();
		int index = 0;
		while (index < size)
		{
			if (index >= size)
			{
				break;
			}
			
			JSONObject data = JsonUtils.getJsonObjectAt(enArray, index);
			CountInfo info = new CountInfo();
			info.total = data.getLong("sT");
			info.used = data.getLong("eT");
			info.remain = info.used - info.total;
			
			// The first entry holds the absolute start, and later entries hold offsets from trial.
			// A lone record yields 'start:duration', or null when its duration is zero.
			if (index == 0)
			{
				trial = info.total;
				used = info.total + interval;
				text = info.total + ":" + info.remain;
				
				if (size - 1 == 0)
				{
					if (info.remain != 0)
					{
						array.add(text);
						return array;
					}
					else
					{
						return null;
					}
				}
			}
			
			int ni = index + 1;
			
			JSONObject nextData = JsonUtils.getJsonObjectAt(enArray, ni);
			CountInfo nextInfo = new CountInfo();
			nextInfo.total = nextData.getLong("sT");
			nextInfo.used = nextData.getLong("eT");
			nextInfo.remain = nextInfo.used - nextInfo.total;
			
			// The gap between this record's end and the next start. A next record ending past used
			// closes the entry with that gap and opens a new one at its offset from trial.
			// Otherwise it is appended as gap:duration. With interval 300 and (1000,1060),
			// (1100,1150), (1400,1500), the result is '1000:60|40:50|250', followed by '400:100'.
			long dur = nextInfo.total - info.used;
			if (nextInfo.used > used)
			{
				array.add(text + "|" + dur);
				text = (nextInfo.total - trial) + ":" + nextInfo.remain;
				used = nextInfo.total + interval;
			}
			else
			{
				text += ("|" + dur + ":" + nextInfo.remain);
			}
			
			// The open entry is added once the next record is the last one, which ends the loop.
			if (ni >= size - 1)
			{
				array.add(text);
				return array;
			}
			
			index = ni;
		}
	
		return null;
	}
	
	
	public void incrementTick()
	{
		tickCount++;
	}
	
	public void resetTick()
	{
		tickCount = 0;
	}
	
	public void autoSave()
	{
		if (!enabled)
		{
			return;
		}
		
		// Saves a piece only after 12 ticks (120 seconds) of an open, unpaused interval, then
		// starts the next piece at that end.
		if (tickCount < 12)
		{
			return;
		}
		
		if (pauseStart != 0)
		{
			return;
		}
		if (sessionStart <= 0)
		{
			return;
		}
		
		sessionEnd = sessionStart + (tickCount * 10);
		
		saveSession();
			
		sessionStart = sessionEnd;
		
		resetTick();
		
		lastUpdate = System.currentTimeMillis() / 1000;
	}
	
	
	public synchronized void suspendSession()
	{
		if (!enabled)
		{
			return;
		}
		
		long curTime = System.currentTimeMillis() / 1000;
		long dur = curTime - lastUpdate - tickCount * 10;
		
		// Uses the same end rule as stopSession, with real elapsed time allowed only when not
		// already paused.
		if (pauseStart == 0 && sessionStart > 0 && dur < 10 && dur > 0)
		{
			sessionEnd = sessionStart + (curTime - lastUpdate);
		}
		else
		{
			sessionEnd = sessionStart + (tickCount * 10);
		}
		
		saveSession();
		
		// sessionStart 0 with pauseStart set is the paused state that resumeSession expects.
		sessionStart = 0;
		pauseStart = sessionEnd;
		
		lastUpdate = System.currentTimeMillis() / 1000;
		this.resetTick();
		
		BridgeClient.getInstance().removeMessages(BridgeDataType.USER_LOGIN_STATUS_UPLOAD);
		BridgeClient.getInstance().sendMessageDelayed(BridgeDataType.USER_EXIT_STATUS_RECORD, 10 * 1000);
	}
	
	public void resumeSession()
	{
		if (!enabled)
		{
			return;
		}
		
		long curTime = System.currentTimeMillis() / 1000;
		long dur = curTime - lastUpdate - tickCount * 10;
		// A pause with 1 to 9 extra seconds resumes at pauseStart plus the real elapsed time.
		if (sessionStart == 0 && pauseStart > 0 && dur < 10 && dur > 0)
		{
			sessionStart = pauseStart + (curTime - lastUpdate);
		}
		else
		{
			// A gap of more than 480 seconds beyond the ticks counts only 480 of them and sets
			// overtime. With lastUpdate 1000, no ticks and the clock at 1600, the gap is 600, so
			// the start becomes pauseStart + 480.
			if (curTime - lastUpdate - tickCount * 10 > 480)
			{
				sessionStart = pauseStart + (tickCount * 10) + 480;
				overtime = true;
			}
			else
			{
				sessionStart = pauseStart + (tickCount * 10);
			}
		}
		
		pauseStart = 0;
		lastUpdate = System.currentTimeMillis() / 1000;
		this.resetTick();
		
		BridgeClient.getInstance().removeMessages(BridgeDataType.USER_EXIT_STATUS_RECORD);
		BridgeClient.getInstance().sendMessageDelayed(BridgeDataType.USER_LOGIN_STATUS_UPLOAD, 10 * 1000);
	}
	
	
	public void resetSession()
	{
		// Cancels both pending messages and clears all interval state. enabled is left as it is,
		// interval becomes 3600 seconds and maxDuration becomes 300.
		BridgeClient.getInstance().removeMessages(BridgeDataType.USER_EXIT_STATUS_RECORD);
		BridgeClient.getInstance().removeMessages(BridgeDataType.USER_LOGIN_STATUS_UPLOAD);
		
		sessionEnd = 0;
		lastUpdate = 0;
		sessionStart = 0;
		pauseStart = 0;
		interval = 60 * 60;
		maxDuration = 5 * 60;
	}
}

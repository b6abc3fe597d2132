/*
 * Shows a one-time prompt message for a chat partner once their profile is available locally,
 * fetching it through UserApi when none is stored. The prompt is saved through MessageDao and
 * flagged in FriendService. It is announced with an Intent posted to EventBus. doWork waits a
 * second first and retries sendTip once after two more seconds when the profile cannot be loaded.
 */
package com.torleto.client.task.sync;

import android.content.Intent;
import android.os.SystemClock;

import com.torleto.client.storage.FriendService;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.platform.im.ChatSystemMessages;
import com.torleto.client.service.UserApi;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.task.KeyedTask;
import com.torleto.platform.events.piping.EventBus;

public class SendRealTipTask extends KeyedTask
{
	public long chatId = 0;
	public int tipType = 0;
	
	public SendRealTipTask(long chatId, int tipType)
	{
		this.chatId = chatId;
		this.tipType = tipType;
	}
	
	
	@Override
	public String getTaskKey() 
	{
		// Keyed by chatId alone, so tasks for the same chat share a key even when their tipType
		// differs.
		return "sendRealTip_" + chatId;
	}
	
	@Override
	public void doWork() 
	{
		SystemClock.sleep(1000);
		
		boolean ok = sendTip();
		if (ok)
		{
			
		}
		else
		{
			SystemClock.sleep(2000);
			this.sendTip();
		}
	}
		
	

	private boolean sendTip()
	{
		// the stored profile, or the server's when none is stored (fetchUserInfo stores it)
		if (UserProfileDao.loadProfile(chatId) == null)
		{
			UserApi.fetchUserInfo(chatId, false);
		}
		UserDetail user = UserProfileDao.loadFullProfile(chatId);
		if (user == null)
		{
			return false;
		}
		
		// Type 2 prompts any user. Type 1 prompts only when memberType is 2. Other types show
		// nothing but still return true, so no retry follows.
		if (tipType == 2)
		{
			int count = FriendService.getFriendLevel(chatId);
			// A zero flag makes this a one-time prompt. Setting the flag after saving
			// keeps later runs from repeating it.
			if (count == 0)
			{
				ChatMessageData msgData;
				// Prompt 18 is chosen when verifyStatus is 1, and prompt 19 for any other value.
				if (user.verifyStatus != 1)
				{
					msgData = ChatSystemMessages.createPromptMessage(chatId, 19);
				}
				else
				{
					msgData = ChatSystemMessages.createPromptMessage(chatId, 18);
				}
				msgData.unreadCount = 1;

				MessageDao.saveMessage(msgData);
				
				FriendService.setFriendFlag(chatId, 1);
				
				Intent intent = new Intent();
				// The extras carry the saved message's sequence id, local timestamp and recipient,
				// so listeners can locate that message.
				intent.putExtra("nofince", 168);
				intent.putExtra("gid", msgData.seqId);
				intent.putExtra("localID", msgData.timestamp);
				intent.putExtra("uid", msgData.toUid);
				
				EventBus.getDefault().postTo(179, intent);
			}
		}
		else if (tipType == 1)
		{
			if (user.memberType == 2)
			{
				int count = FriendService.getFriendLevel(chatId);
				if (count == 0)
				{
					ChatMessageData msgData;
					if (user.verifyStatus != 1)
					{
						msgData = ChatSystemMessages.createPromptMessage(chatId, 19);
					}
					else
					{
						msgData = ChatSystemMessages.createPromptMessage(chatId, 18);
					}
					msgData.unreadCount = 1;

					MessageDao.saveMessage(msgData);
					
					FriendService.setFriendFlag(chatId, 1);
					
					Intent intent = new Intent();
					intent.putExtra("nofince", 168);
					intent.putExtra("gid", msgData.seqId);
					intent.putExtra("localID", msgData.timestamp);
					intent.putExtra("uid", msgData.toUid);
					
					EventBus.getDefault().postTo(179, intent);
				}
			}
		}
		
		return true;
	}
}

/*
 * Sends a call session's state to the server through ExtraService, then calls tryStart. The key is
 * the session id, so updates for one call share a key.
 */
package com.torleto.client.task.sync;

import com.torleto.client.service.ExtraService;
import com.torleto.client.model.comment.CallSession;
import com.torleto.client.task.KeyedTask;

public class TalkStateUpdateTask extends KeyedTask {
	public String talkId;
	public long chatId = 0;
	public int state2 = 0;
	/**
	 * Stays 1 unless the three-argument constructor sets it.
	 */
	public int stateType = 1;
	
	public TalkStateUpdateTask(CallSession session, int state)
	{
		this.talkId = session.sessionId;
		this.chatId = session.chatId;
		this.state2 = state;
	}
	
	public TalkStateUpdateTask(CallSession session, int state, int stateType)
	{
		this.talkId = session.sessionId;
		this.chatId = session.chatId;
		this.state2 = state;
		this.stateType = stateType;
	}
	
	
	@Override
	public String getTaskKey() 
	{
		return "talkStateU" + this.talkId;
	}
	
	@Override
	public void doWork() 
	{
		// A chatId of zero or less is passed as null rather than as a number string.
		ExtraService.requestByIds(talkId, chatId > 0 ? String.valueOf(chatId) : null, state2, stateType);
		if (tryStart())
		{
			return;
		}
	}
}

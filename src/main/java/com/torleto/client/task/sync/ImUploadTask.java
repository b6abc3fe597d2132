/*
 * Uploads the image whose local path is a location message's leadingPoi, then stores the upload's
 * token as the location's city and rebuilds, saves and sends the chat message. Upload credentials
 * come from UserTipsPrefs, with ConfigService as the fallback. Any other outcome sets sendStatus
 * to 4 and posts the message to BridgeClient: no path, no credential, a failed upload or a failed
 * send.
 */
package com.torleto.client.task.sync;

import android.os.Handler;
import android.text.TextUtils;

import com.torleto.client.service.ConfigService;
import com.torleto.client.service.ParamService;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.location.LocationInfo;
import com.torleto.client.model.media.AuthToken;
import com.torleto.client.model.param.SessionParam;
import com.torleto.client.platform.bridge.BridgeClient;
import com.torleto.client.platform.bridge.BridgeDataType;
import com.torleto.client.platform.im.ImMessageHelper;
import com.torleto.client.platform.im.MessageManager;
import com.torleto.client.task.KeyedTask;
import com.torleto.platform.events.EventMessage;

public class ImUploadTask extends KeyedTask
{
	public ChatMessageData message = null;
	
	public ImUploadTask(ChatMessageData message)
	{
		this.message = message;
	}
	
	
	@Override
	public String getTaskKey()
	{
		// Built from the message timestamp, so two tasks for the same message share a key.
		return "im_ul_" + message.timestamp;
	}

	@Override
	public void doWork()
	{
		// Only a LocationInfo with a non-empty leadingPoi starts an upload; every other message
		// falls through to the failure status below.
		if (message.extraObject != null && message.extraObject instanceof LocationInfo &&
			!TextUtils.isEmpty(((LocationInfo)message.extraObject).leadingPoi))
		{
			AuthToken authToken = UserTipsPrefs.getInterimMedia();
			if (authToken == null)
			{
				authToken = ConfigService.loadCoterieInfo();
			}
			
			if (authToken != null)
			{
				SessionParam sessionParam = new SessionParam();
				sessionParam.setImageType();
				sessionParam.setKey(authToken.server);
				sessionParam.setStartTime(0);
				sessionParam.setName(authToken.token);
				sessionParam.setLocalPath(((LocationInfo)message.extraObject).leadingPoi);
				
				// The request runs synchronously with no Handler. getFirst carries the success
				// flag, and getToken on the same param then gives the uploaded result.
				EventMessage result = ParamService.sendParamRequest(sessionParam, (Handler) null);
				boolean suc = (boolean)result.getFirst();
				if (suc)
				{
					((LocationInfo)message.extraObject).city = sessionParam.getToken();

					// Cleared so that buildImMessage builds it again with the new city. The message
					// is saved before it is sent.
					message.imMessage = null;
					
					ImMessageHelper.buildImMessage(message);
					
					MessageDao.saveMessage(message);
			
					boolean sent = MessageManager.getInstance().sendMessage2(message);
					if (sent)
					{
						return;
					}
				}
			}
		}	
		
		message.sendStatus = 4;
		BridgeClient.getInstance().sendMessage(BridgeDataType.SERVER_USER_ORDER_STATE, message);
	}
}

/*
 * Registers the push SDK's current token with the server when it differs from the saved one and
 * saves it after a successful reply. When no user is logged in, it waits ten seconds first and
 * then tries anyway.
 */
package com.torleto.client.task.sync;

import android.os.SystemClock;
import android.text.TextUtils;

import com.torleto.client.service.ConfigService;
import com.torleto.client.constant.UserSession;
import com.torleto.client.platform.push.PushManager;
import com.torleto.client.task.KeyedTask;
import com.torleto.platform.events.EventMessage;

public class UserPushUpdateTask extends KeyedTask {

	@Override
	public void doWork() {
		if (UserSession.isLoggedIn()){
			updatePush();
		} else{
			SystemClock.sleep(10*1000);
			updatePush();
		}
	}

	private void updatePush(){
		String token_db = PushManager.getSavedToken();
		String token_sdk = PushManager.getPushToken(false);

		// An empty SDK token, or one equal to the stored token, sends no request, so a rerun after
		// success costs nothing.
		if(!TextUtils.isEmpty(token_sdk) && !token_sdk.equals(token_db) ){
			EventMessage eventMessage = ConfigService.checkByCode(PushManager.getPushChannelType(), token_sdk);
			if( (boolean) eventMessage.getFirst()){
				PushManager.saveToken(token_sdk);
			}
		}
	}

	@Override
	public String getTaskKey() {
		return "userPushUpdate";
	}
}

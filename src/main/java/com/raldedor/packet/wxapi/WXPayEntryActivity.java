/*
 * Activity that receives WeChat pay results. It handles intents like WXEntryActivity and opens
 * MainTabUI for requests. A pay response shows a dialog that cannot be cancelled, with a message
 * chosen by the error code; pressing OK finishes the activity, triggering task 4 first if the
 * payment succeeded. Any other response type closes it at once.
 */
package com.raldedor.packet.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.task.schedule.TaskTrigger;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信客户端回调activity
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		try {
			// Created unregistered with the channel name, as in WXEntryActivity; a null API or an
			// exception closes the activity.
			api = WXApiHelper.createWXApi(this, false);
			if(api != null) {
				api.handleIntent(getIntent(), this);
			} else {
				finish();
			}
		} catch (Exception ignored) {
			finish();
		}
	}

    void launchMainTab() {
        try {
            Intent intent = new Intent();
            intent.setClass(this, MainTabUI.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("index", 0);
            startActivity(intent);
            // Closes this activity 4500 ms after the main tab starts.
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    try {
                        finish();
                    } catch (Exception ignored) {
                    }
                }
            }, 4500);
        } catch (Exception ignored) {
        }
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			setIntent(intent);
			if(api != null) {
				api.handleIntent(intent, this);
			}
		} catch (Exception ignored) {
		}
	}

    @Override
    public void onReq(BaseReq req) {
        launchMainTab();
    }
	
	@Override
	public void onResp(BaseResp resp) {
	    if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            PickDialog payDialog = new PickDialog(this);
            // -1 shows the pay_submit_error_exp message, 0 counts a success for the current user
            // and shows pay_submit_ok, and any other code, such as a user cancel, shows
            // pay_submit_error.
            switch (resp.errCode) {
                case -1:
                    payDialog.setMessageRes(R.string.pay_submit_error_exp);
                    break;
                case 0:
                    // The counter goes up as soon as the result arrives, before the user closes
                    // the dialog.
                    UserProfileDao.incrementCounter(UserSession.userId.longValue());
                    payDialog.setMessageRes(R.string.pay_submit_ok);
                    break;
                default:
                    payDialog.setMessageRes(R.string.pay_submit_error);
                    break;
            }

            // With the dialog not cancelable, back press cannot close it, so the activity finishes
            // only through the OK button.
            payDialog.setCancelable(false);
            payDialog.setButtonsWithListener(DialogType.ok, new PickDialog.PickListener() {
                @Override
                public void onPick(DialogPick pick, PickDialog dialog, Object param, Object payLoad) {
                    // resp is captured from the enclosing method because it is effectively final;
                    // task 4 runs only for code 0.
                    if(resp.errCode == 0) {
                        TaskTrigger.triggerTask(4, true);
                    }
                    finish();
                }
            });
            payDialog.show();
        } else {
	        finish();
        }
	}
}

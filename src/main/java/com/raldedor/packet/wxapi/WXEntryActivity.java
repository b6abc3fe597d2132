/*
 * Activity that WeChat starts to deliver results. It creates an unregistered API and passes the
 * launching intent, and any later one from onNewIntent, to handleIntent, which calls back onReq or
 * onResp. A request opens MainTabUI and closes this activity 4.5 seconds later; a response is
 * turned into a log word, login results and cancellations are posted to EventBus target 170, and
 * the activity finishes.
 */
package com.raldedor.packet.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.torleto.client.model.param.ThirdLoginInfo;
import com.torleto.client.ui.MainTabUI;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.tools.AppLogs;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信客户端回调activity
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);  
		try {
			// check false creates the API with the channel name without registering it; if it is
			// null or handleIntent throws, the activity closes at once since there is nothing to
			// handle.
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
            // The main tab starts first and this activity finishes 4500 ms later on a Handler for
            // the current thread; exceptions from either step are ignored.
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
			// setIntent makes getIntent() return the newest intent before the SDK handles it.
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
	
	private void handleResp(BaseResp resp) {
		String result = null;
		
		// Each error code maps to a word for the wechat_share log; only cancel and an ok auth
		// response also post to target 170, with nofince 173 for a cancel.
		switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "denied";
                break;
            case BaseResp.ErrCode.ERR_COMM:
                result = "comm";
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                result = "failed";
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                result = "unsupport";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Intent intent = new Intent();
                intent.putExtra("nofince", 173);
                EventBus.getDefault().postTo(170, intent);
                result = "cancel";
                break;
            case BaseResp.ErrCode.ERR_OK:
                result = "ok";
                // Only an ok SendAuth response carries a login code: a ThirdLoginInfo holding
                // openId and code is sent as JSON under obj with nofince 171. An ok share response
                // is only logged.
                if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
    				//用户同意
    				ThirdLoginInfo info = new ThirdLoginInfo();
    				info.useWechat();
    				info.markOpenApp();
                    info.setOpenId(resp.openId);
                    // The cast holds because the type check above admits only auth responses.
                    info.setValCode(((SendAuth.Resp)resp).code);
                    // This reuses the intent variable declared in the cancel case, since all cases
                    // of a switch share one scope.
                    intent = new Intent();
                    intent.putExtra("obj",  JsonUtils.toJsonString(info));
                    intent.putExtra("nofince", 171);
                    EventBus.getDefault().postTo(170, intent);
                }
                break;
            default:
                result = "default";
                break;
        }
        
        AppLogs.logWithTag("wechat_share", result);
        // The activity finishes after every response, whatever its code.
        finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		handleResp(resp);	
	}
}

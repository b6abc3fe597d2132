/*
 * Keeps one shared routing state and turns a server share link into an in-app action for the
 * recharge and VIP tags. shareContent adds the app scheme prefix when needed, lets DeepLinkRouter
 * parse the link into a tag and intent extras, and passes both to dispatchTag. dispatchTag runs
 * the action directly on the main thread, or posts it to the state's main-looper handler from
 * other threads.
 */
package com.torleto.client.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.torleto.client.api.ApiResponse;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.IntEventCallback;

public class ShareRouter {
	public static class ShareState {
		
		public Context context = null;
		Handler handler = null;
		public ApiResponse shareInfo = null;
		public int sourceType = 0;
		public int type = 0;
		public String target = null;
		public String extra = null;
		public int level = 0;
		public boolean hasVip = false;
		public IntEventCallback listener = null;
		/**
		 * Clears only the per-share fields, so context, sourceType, level, listener and the
		 * handler survive getState(true).
		 */
		public void reset() {
			shareInfo = null;
            type = 0;
            target = null;
            extra = null;
            hasVip = false;
		}
		/**
		 * Created lazily on the main looper, so posted actions run on the UI thread.
		 */
		public Handler getHandler() {
			if(handler == null) {
				handler = new Handler(Looper.getMainLooper());
			}
            return handler;
        }
		public Context getContext() {
			if(context == null) {
				return PlatformContext.getApplication();
			}
            return context;
        }
	}
	static ShareState shareState;
	/**
	 * Returns the single static ShareState; clear resets it only when it already existed, because
	 * a new instance starts empty.
	 */
	public static ShareState getState(boolean clear) {
		if(shareState == null) {
			shareState = new ShareState();
		}else if(clear) {
			shareState.reset();
		}
		return shareState;
	}
	/**
	 * Returns true for open_recharge and open_vip even when the action is posted to run later;
	 * other tags do nothing and return false.
	 */
	public static boolean dispatchTag(final Intent intent, ServerTag tag, final ShareState state) {
		boolean bHandle = false;
		switch(tag) {
		case open_recharge:
			if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
				openRecharge(intent, state);
			}else {
				state.getHandler().post(new Runnable() {
					@Override
					public void run() {
						openRecharge(intent, state);
					}
				});
			}
			bHandle = true;
			break;
		case open_vip:
			if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
				openVip(intent, state);
			}else {
				state.getHandler().post(new Runnable() {
					@Override
					public void run() {
						openVip(intent, state);
					}
				});
			}
			bHandle = true;
			break;
		default:
			break;
		}
		return bHandle;
	}
	public static boolean shareContent(final ShareState state) {
        // shareInfo must be set; a null link returns false without routing.
        String token = state.shareInfo.getLink();
        if(token != null) {
            if(!DeepLinkRouter.isAppLink(token)) {
                token = DeepLinkRouter.getSchemePrefix() + token;
            }
            Intent intent = new Intent();
            ServerTag tag = DeepLinkRouter.parseLinkTag(token, intent);
            // Returns true once a link is parsed, whatever dispatchTag reports for the tag.
            dispatchTag(intent, tag, state);
            return true;
        }
        return false;
    }

	/**
	 * 打开充值
	 */
	public static void openRecharge(Intent intent, final ShareState state) {
		// The intent is not read here; recharge opens state.target through the platform callback.
		PlatformContext.getInstance().callback.openUrl(state.getContext(), state.target);
	}
	public static void openVip(Intent intent, final ShareState state) {
		if(intent != null){
			// The "type" extra overrides state.type, and the old value is kept when the extra is
			// absent.
			state.type = intent.getIntExtra("type", state.type);
        }
        // An intent whose target extra is present and empty goes to DeepLinkRouter with that extra
        // removed. A null intent or any other target opens state.target, extra and type through
        // the platform callback.
        if(intent == null ? false : "".equals(intent.getStringExtra("target"))){
        	if(intent != null){
        		intent.removeExtra("target");
            }
        	DeepLinkRouter.navigate(state.getContext(), ServerTag.open_vip, intent);
        }else{
        	PlatformContext.getInstance().callback.openLink(state.getContext(), state.target, state.extra, state.type);
        }
	}
}

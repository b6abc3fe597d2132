/*
 * Shows one dialog or screen for a task queued by TaskDispatcher, chosen by an integer type and
 * its payload. create or createRetryable set the type and payload, setDelay and setUseAppContext
 * are optional, and show starts the work, after the delay if one is set. resolveContextAndShow
 * picks a context, moves to the main thread and calls dispatchByType. dispatchByType hands the
 * payload to a PlatformContext callback method. When nothing is shown, the dispatcher is resumed,
 * or destroyed and then resumed.
 */
package com.torleto.client.tools.task;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torleto.client.constant.ActivityStackBase;
import com.torleto.client.model.classify.OrderInfo;
import com.torleto.client.model.activity.ActivityDetail;
import com.torleto.client.model.activity.SignInInfo;
import com.torleto.client.model.notice2.Notice;
import com.torleto.client.model.task.RewardBox;
import com.torleto.client.model.task.TaskReward;
import com.torleto.client.data.storage.SignInStore;
import com.torleto.client.task.dispatch.TaskDispatcher;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.tools.AppLogs;

import java.util.List;

/**
 * 对话框模块的发送助手，配合TaskDispatcher使用
 */
public class TaskDialogLauncher {

	/**
	 * 处理类型
	 */
	private int type = -1;
	
	/**
	 * 承载数据，会对不同的type，需要处理具体的内容
	 */
	private Object payload;
	
	/**
	 * 处理时需要的上下文
	 */
	private Context context = null;
	
	/**
	 * 迟滞毫秒
	 */
	private long delayMillis = 0;

	/**
	 * 是否跳过栈顶Activity，直接使用平台上下文
	 */
	private boolean useAppContext = false;
	
	/**
	 * 显示失败后是否恢复任务链
	 */
	private boolean dismissOnFail = false;
	
	/**
	 * A main-looper handler created for a delayed show and reused when posting from a background
	 * thread.
	 */
	Handler handler = null;
	
	/**
	 * 构造失败时会恢复任务链的实例
	 * @param type 类型
	 * @param payload 数据
	 */
	public static TaskDialogLauncher createRetryable(int type, Object payload){
		TaskDialogLauncher tdl = create(type, payload);
		// This flag makes context or threading failures in resolveContextAndShow resume the
		// dispatcher; failures caught in dispatchByType resume it whatever the flag says.
		tdl.dismissOnFail = true;
		return tdl;
	}
	
	public static TaskDialogLauncher create(int type, Object payload){
		TaskDialogLauncher tdl = new TaskDialogLauncher();
		tdl.type = type;
		tdl.payload = payload;
		return tdl;
	}
	
	public void setDelay(long delay){
		this.delayMillis = delay;
	}
	
	public void setUseAppContext(boolean use){
		this.useAppContext = use;
	}
	
	public void show(){
		// A delay of 0 or less resolves on the calling thread; otherwise resolution runs later on
		// the main thread.
		if(delayMillis > 0){
			handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					resolveContextAndShow();
				}
			}, delayMillis);
		}else{
			resolveContextAndShow();
		}
	}

	/**
	 * 决定视图上下文并显示
	 */
	private void resolveContextAndShow() {
		// A context already resolved is kept; otherwise the platform tag is used when
		// useAppContext is set, or else the top Activity, falling back to the tag.
		if(context == null){
			if(useAppContext){
				context = (Context) PlatformContext.getInstance().tag;
			}else{
				context = (Activity) ActivityStackBase.getInstance().getTop();
				if(context == null){
					context = (Context) PlatformContext.getInstance().tag;
				}
			}
		}
		// The Application is the last fallback, whatever useAppContext says.
		if(context == null){
			context = PlatformContext.getApplication();
		}
		
		if(context == null){
			if(dismissOnFail){
				TaskDispatcher.getInstance().resume();
			}
			return;
		}
		
		//切换主线程
		try {
			// On the main thread, dispatch runs at once; otherwise it is posted through the
			// Activity or a main-looper handler.
			if(Looper.getMainLooper() == Looper.myLooper()){
				dispatchByType();
			}else{
				if(context instanceof Activity){
					((Activity) context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							dispatchByType();
						}
					});
				}else{
					if(handler == null){
						handler = new Handler(Looper.getMainLooper());
					}
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							dispatchByType();
						}
					});
				}
			}
		} catch (Exception e) {
			AppLogs.logException(e);
			if(dismissOnFail){
				TaskDispatcher.getInstance().resume();
			}
		}
	}

	/**
	 * 按类型显示对话框
	 */
	private void dispatchByType() {
		try {
			// The cast needs an Activity; any other context throws and goes to the catch at the
			// end. A finishing Activity destroys the dispatcher and then calls resume through
			// getInstance.
			if(((Activity) context).isFinishing()){
				TaskDispatcher.getInstance();
				TaskDispatcher.destroy();
				TaskDispatcher.getInstance().resume();
				return;
			}
			// Each type maps to one callback. Types 2, 3 and 8 do not pass the payload; types 10
			// and 11 check its class and resume the dispatcher on a mismatch; the rest use it
			// directly. An unknown type opens nothing and does not resume.
			switch (type) {
			case 0:
				PlatformContext.getInstance().callback.openWithPayload(context, 1, payload);
				break;
			case 1:
				TaskReward taskReward = (TaskReward) payload;
				// Model types 1 and 2 go through openWithPayload with code 2; any other model type
				// opens the task screen.
				if(taskReward.modelType == 1 || taskReward.modelType == 2){
					PlatformContext.getInstance().callback.openWithPayload(context, 2, taskReward);
				} else {
					PlatformContext.getInstance().callback.openTask(context, taskReward);
				}
				break;
			case 2:
				PlatformContext.getInstance().callback.openWithPayload(context, 3, null);
				break;
			case 3:
				SignInInfo signInfo = SignInStore.getSignInInfo();
				// Sign-in data comes from SignInStore, not from the payload; with no items,
				// nothing is shown and the dispatcher resumes.
				if(signInfo == null || signInfo.items == null || signInfo.items.size() == 0){
					TaskDispatcher.getInstance().resume();//resume
					return;
				}
				PlatformContext.getInstance().callback.openSignIn(context, signInfo);
				break;
			case 4:
				PlatformContext.getInstance().callback.openActivity(context, (ActivityDetail) payload);
				break;
			case 5:
				PlatformContext.getInstance().callback.openOrder(context, (OrderInfo) payload);
				break;
			case 6:
				PlatformContext.getInstance().callback.openList(context, 0, (List) payload);
				break;
			case 7:
				PlatformContext.getInstance().callback.openObject(context, payload);
				break;
			case 8:
				PlatformContext.getInstance().callback.openDetail(context, 10);
				break;
			case 9:
				PlatformContext.getInstance().callback.openList(context, 1, (List) payload);
				break;
				case 10:
					if((payload instanceof RewardBox) || (payload instanceof TaskReward)){
						PlatformContext.getInstance().callback.openItem(context,payload);
					} else {
						TaskDispatcher.getInstance().resume();//resume
					}
					break;
				case 11:
					if((payload instanceof Notice)){
						PlatformContext.getInstance().callback.openNotice(context,(Notice)payload);
					} else {
						TaskDispatcher.getInstance().resume();//resume
					}
					break;
			default:
				break;
			}
		} catch (Exception e) {
			// Any failure, such as a wrong payload cast, clears pending requests and resets the
			// dispatcher before resuming, regardless of dismissOnFail.
			TaskDispatcher.getInstance().clearRequests();
			TaskDispatcher.getInstance();
			TaskDispatcher.destroy();
			TaskDispatcher.getInstance().resume();//resume
		}
	}
}

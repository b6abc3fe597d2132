/*
 * Places an order for a service id through an EventDispatcher and reports the outcome. sendOrder
 * checks the user's balance, builds an OrderParamInfo and dispatches a deferred message. The
 * shared callback settles that message through PaymentService on the non-sticky pass; on the
 * sticky pass it shows a tip or opens a returned link. The sending flag makes sendOrder ignore new
 * calls while an order is pending. It is set back to true on the recharge path and at each end of
 * the sticky pass.
 */
package com.torleto.client.tools.order;

import android.app.Activity;

import com.torleto.client.constant.UserSession;
import com.torleto.client.model.asset.AmountInfo;
import com.torleto.client.model.param.OrderParamInfo;
import com.torleto.client.service.PaymentService;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ShareRouter;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.TextTagHelper;
import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class OrderLauncher {
	static OrderLauncher instance;

	/**
	 * Also used as the lock object in sendOrder.
	 */
	Object sending = true;
	
	public static OrderLauncher getInstance() {
		if (instance == null) {
			instance = new OrderLauncher();
		}
		return instance;
	}
	
	public static void release() {
		if (instance != null) {
			instance = null;
		}
	}

	private List<OrderParamInfo> pendingItems = new ArrayList<>();

	private EventCallback callback = new EventCallback() {
		@Override
		public void onEvent(EventMessage eventMessage) {
			// Non-sticky messages carry the request: second holds the OrderParamInfo and third the
			// service id, which is unboxed to long.
			if (!eventMessage.sticky) {
				if (eventMessage != null && eventMessage.getSecond() instanceof OrderParamInfo) {
					EventMessage dispatchMessage = PaymentService.settleOrder(
							(OrderParamInfo) eventMessage.getSecond(), (long) eventMessage.getThird());
					// The settlement message is queued on the same dispatcher that delivered this
					// event and then pushed to its handler.
					eventMessage.getDispatcher().enqueue(dispatchMessage);
					eventMessage.getDispatcher().sendToHandler();
				}
			} else {
				if (eventMessage.getFirst() != null) {
					// first is the success flag; on failure, third may hold a link to open, and
					// otherwise second supplies the tip text.
					if ((boolean) eventMessage.getFirst()) {
						DialogHelper.showTip(PlatformContext.getApplication(), UiUtils.getString(R.string.accosted_msg_ok));
					} else {
						String url;
						if (eventMessage.getThird() instanceof String) {
							url = (String) eventMessage.getThird();
							if (!StringUtils.isEmptySafe(url) && PlatformContext.getApplication() != null) {
								DeepLinkRouter.handleLinkFull(PlatformContext.getApplication(), TextTagHelper.buildBaseUrl(url), true, true, null);
								// The gate must reopen here as well, because the early return
								// skips the reset below.
								sending = true;
								return;
							}
						}
						DialogHelper.showTip(PlatformContext.getApplication(), eventMessage.getSecond().toString());
					}
				}
				sending = true;
			}
		}
	};
	
	public void sendOrder(long servId, Activity activity) {
		synchronized (sending) {
			if ((boolean) sending) {
				sending = false;
				AmountInfo userAsset = UserSession.getUserProfile(true);
				// A balance below 1.0 opens recharge with source type 1 instead of ordering, and
				// the gate reopens at once.
				if(userAsset != null && userAsset.goldBean < 1.0){
					ShareRouter.ShareState shareState = ShareRouter.getState(true);
					shareState.context = activity;
					shareState.sourceType = 1;
					ShareRouter.openRecharge(null, shareState);
					sending = true;
					return;
				}
				OrderParamInfo orderParamInfo = new OrderParamInfo();
				orderParamInfo.setKind("order");

				StringBuilder param = new StringBuilder();
				orderParamInfo.setSource(91);
				// The target list is the id in brackets; servId 42 gives "[42]".
				param.append("[").append(servId).append("]");
				orderParamInfo.setTos(param.toString());

				EventMessage eventMessage = new EventMessage();
				eventMessage.setSecond(orderParamInfo);
				eventMessage.setThird(servId);

				EventDispatcher eventDispatcher = new EventDispatcher();
				eventDispatcher.enqueueDeferred(eventMessage);
				// The same callback fills both slots, which is why it branches on the sticky flag.
				eventDispatcher.setCallbacks(callback, callback);
				eventDispatcher.dispatchDeferred();
			}
		}
	}
}

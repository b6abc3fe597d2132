/*
 * Wraps the WeChat open SDK: it creates an IWXAPI for the channel name from UserSession and uses
 * it to send pay requests, share a web page to a chat or the timeline, and ask for login
 * authorisation. Each sender gets its API from getWXApi, which registers the app, and does nothing
 * if that returns null; sharing and login also swallow any exception. isWeChatInstalled scans
 * installed packages instead of asking the SDK.
 */
package com.raldedor.packet.wxapi;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.asset.PayOrder;
import com.torleto.platform.libs.Media.BitmapUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;

public class WXApiHelper {
    public static IWXAPI getWXApi(Context context) {
        return createWXApi(context, true);
    }

    /**
     * With check true the API is created with a null app id and then registered under the channel
     * name, returning null if registration fails; with check false it is created with the channel
     * name and not registered, as the callback activities do.
     */
    public static IWXAPI createWXApi(Context context, boolean check) {
        IWXAPI wxApi = WXAPIFactory.createWXAPI(context, check ? null : UserSession.getChannelName());
        if (wxApi != null && (!check || wxApi.registerApp(UserSession.getChannelName()))) {
            return wxApi;
        }
        return null;
    }

    public static boolean sendPayRequest(Context context, PayOrder payOrder) {
        IWXAPI wxApi = getWXApi(context);
        if (wxApi != null) {
            PayReq request = new PayReq();
            // The app id sent with the order is the channel name, the same id used to register the
            // API.
            request.appId = UserSession.getChannelName();
            request.partnerId = payOrder.partnerId;
            request.prepayId = payOrder.prepayId;
            // packageValue is the fixed value the SDK pay request takes; the other fields are
            // copied from the PayOrder unchanged.
            request.packageValue = "Sign=WXPay";
            request.nonceStr = payOrder.nonceStr;
            request.timeStamp = payOrder.timestamp;
            request.sign = payOrder.sign;
            // The returned flag only says whether the request was handed to WeChat; the payment
            // result arrives later in WXPayEntryActivity.onResp.
            return wxApi.sendReq(request);
        }
        return false;
    }

    public static void shareWebpage(Context context, int thumnail, String url, String title, String description,
                                    boolean timeline, String thumbUrl, Boolean logsAsset) {
        try {
            IWXAPI wxApi = getWXApi(context);
            if (wxApi != null) {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                // A null or empty title falls back to the weigxin_message_title string resource.
                msg.title = StringUtils.isEmptySafe(title) ? UiUtils.getString(R.string.weigxin_message_title) : title;
                msg.description = description;

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The transaction tag is made distinct per call by adding the current time in
                // milliseconds.
                req.transaction = "webpage" + System.currentTimeMillis();

                // Both branches pick the thumbnail the same way, a download when thumbUrl is not
                // empty and the thumnail resource otherwise; only the scene differs, timeline
                // versus chat session.
                if (timeline) {
                    if (!StringUtils.isEmptySafe(thumbUrl))
                        msg.thumbData = BitmapUtils.downloadImage(thumbUrl, logsAsset);
                    else
                        msg.thumbData = BitmapUtils.resourceThumbnail(thumnail);
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                } else {
                    if (!StringUtils.isEmptySafe(thumbUrl))
                        msg.thumbData = BitmapUtils.downloadImage(thumbUrl, logsAsset);
                    else
                        msg.thumbData = BitmapUtils.resourceThumbnail(thumnail);

                    req.scene = SendMessageToWX.Req.WXSceneSession;
                }
                req.message = msg;
                // The result of sendReq is ignored, and any exception, including one from the
                // image download, is swallowed.
                wxApi.sendReq(req);
            }
        } catch (Exception ignored) {
        }
    }

    public static void sendLoginAuth(Context context) {
        try {
            IWXAPI wxApi = getWXApi(context);
            // Login is asked only when WeChat is installed; the answer comes back to
            // WXEntryActivity.onResp as a SendAuth response.
            if (wxApi != null && wxApi.isWXAppInstalled()) {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo";
                wxApi.sendReq(req);
            }
        } catch (Exception ignored) {
        }

    }

    public static boolean isWeChatInstalled(Context context) {
        // Every installed package is fetched and compared by name; the first match returns true,
        // and a null list returns false.
        List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
        if(pinfo != null){
            for (int i = 0; i < pinfo.size(); i++) {
                if(pinfo.get(i).packageName.equals("com.tencent.mm"))
                    return true;
            }
        }
        return false;
    }
}

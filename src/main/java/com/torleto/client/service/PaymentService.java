/*
 * Wraps each wallet, shop and paid-chat server call in a static method that runs an ApiRequests
 * call, checks response.enabled and isSuccess(), and packs the outcome into an EventMessage. In
 * that message the first slot is the success flag, the second the payload or error text, and the
 * third an extra value such as a response, link or flag. Several methods fall back on locally
 * stored data (the AccountRepository wallet, SettingsCache) when response.timeout equals 304, and
 * call response.updateCache(true) when a result can't be parsed or stored. Successful settlements
 * also write local side effects: chat system messages, MessageDao flags, FriendService status and
 * UserSession balance changes. The methods share no state of their own; everything passes through
 * parameters, static helpers and the returned EventMessage.
 */
package com.torleto.client.service;

import android.content.Intent;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.api.ApiRequests;
import com.torleto.client.api.ApiResponse;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.UserSession;
import com.torleto.client.config2.ResponseParser;
import com.torleto.client.config2.ShopJsonParser;
import com.torleto.client.storage.AccountRepository;
import com.torleto.client.storage.FriendService;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.storage.SettingsCache;
import com.torleto.client.model.BatchSettings;
import com.torleto.client.model.asset.AmountInfo;
import com.torleto.client.model.asset.GiftItem;
import com.torleto.client.model.asset.GoodsItem;
import com.torleto.client.model.asset.ItemDetail;
import com.torleto.client.model.asset.NoticeList;
import com.torleto.client.model.asset.PayOrder;
import com.torleto.client.model.asset.RecordInfo;
import com.torleto.client.model.overt.PaymentChatInfo;
import com.torleto.client.model.param.ItemParam;
import com.torleto.client.model.param.LocationParam;
import com.torleto.client.model.param.OrderParamInfo;
import com.torleto.client.model.param.StateParam;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.platform.im.ChatSystemMessages;
import com.torleto.client.vip.ChatCache;
import com.torleto.jtycore.R;
import com.torleto.platform.account.DownloadTask;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.libs.HashUtils;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.Media.FileUtil;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.MediaManager;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds only static methods and no fields, so nothing carries over from one call to the next; each
 * method makes its request and returns its result.
 */
public class PaymentService {
    /**
     * Fetches the wallet and returns it in the second slot with first=true, or an error string
     * with first=false. A wallet that parses and saves also updates UserSession, may turn on the
     * daily task tip, and posts an intent to EventBus. When remote is true, a stored wallet from
     * AccountRepository replaces any failure at the end, so the caller gets the stored wallet
     * instead of the error text whenever one exists.
     */
    public static EventMessage loadAccountState(boolean remote) {
        ApiResponse response = ApiRequests.fetchBaseAccounts();
        EventMessage eventMessage = new EventMessage(false);
        if (response.enabled) {
            if (response.isSuccess()) {
                JSONObject json = response.getResult();
                AmountInfo amountInfo = null;
                if (response != null) {
                    amountInfo = ShopJsonParser.parseWallet(json);
                    // Only a wallet that both parses and saves counts as success here; a parse or
                    // save failure marks the response with updateCache(true) and falls through to
                    // the error path.
                    if (amountInfo != null && AccountRepository.saveWallet(amountInfo, json)) {
                        UserSession.setUserProfile(amountInfo);
                        UserDetail user = ChatCache.getInstance().loadUser(UserSession.userId.longValue(), true);
                        // The tip is turned on only when goldBean is above 50.0 and memberType is
                        // 1; for example 50.0 does not qualify but 50.5 does.
                        if (amountInfo.goldBean > 50.0 && user.memberType == 1) {
                            UserTipsPrefs.setUserTodayTaskOpen(true);
                        }
                        eventMessage.setFirst(true);
                        eventMessage.setSecond(amountInfo);
                        // The intent carries extra key nofince with value 168 and is posted to
                        // target 183, so listeners elsewhere can react after the wallet is saved.
                        Intent intent = new Intent();
                        intent.putExtra("nofince", 168);
                        EventBus.getDefault().postTo(183, intent);
                        return eventMessage;
                    } else {
                        response.updateCache(true);
                    }
                } else {
                    response.updateCache(true);
                }
            } else {
                // With an unsuccessful response whose timeout is 304, the stored wallet for the
                // current user is returned as a success, without posting the intent or checking
                // the task tip.
                if (response.timeout == 304) {
                    AmountInfo amountInfo2 = AccountRepository.loadWallet(UserSession.userId.longValue());
                    if (amountInfo2 != null) {
                        eventMessage.setFirst(true);
                        eventMessage.setSecond(amountInfo2);
                        return eventMessage;
                    }
                }
                response.updateCache(true);
            }
            // Reached only when the enabled branch did not return; a generic localized error
            // replaces any server message.
            eventMessage.setSecond(UiUtils.getString(R.string.accout_request_error));
        } else {
            // When the request was not enabled and timeout is 304, the stored wallet is returned;
            // unlike the unsuccessful-response fallback above, this path also applies the goldBean
            // and memberType tip rule.
            if (response.timeout == 304) {
                AmountInfo amountInfo3 = AccountRepository.loadWallet(UserSession.userId.longValue());
                if (amountInfo3 != null) {
                    UserDetail user2 = ChatCache.getInstance().loadUser(UserSession.userId.longValue(), true);
                    if (amountInfo3.goldBean > 50.0 && user2.memberType == 1) {
                        UserTipsPrefs.setUserTodayTaskOpen(true);
                    }
                    eventMessage.setFirst(true);
                    eventMessage.setSecond(amountInfo3);
                    return eventMessage;
                }
            }
            eventMessage.setSecond(response.getErrorMessage());
        }
        // Last fallback: with remote true, any stored wallet turns the failure into success and
        // replaces the error text in the second slot; with none stored, the error stays.
        if (Boolean.valueOf(remote).booleanValue()) {
            AmountInfo amountInfo4 = AccountRepository.loadWallet(UserSession.userId.longValue());
            if (amountInfo4 != null) {
                eventMessage.setFirst(true);
                eventMessage.setSecond(amountInfo4);
            }
        }
        return eventMessage;
    }

    /**
     * Sends the item request and on success returns first=true. When itemPar.isCode108() is true,
     * it also parses the result as a RecordInfo, stamps its id with itemPar.getAmount(), sets
     * friend status 1 for that value, saves the record, and hands it back in the third slot. A
     * failure carries the error message, or the raw jsonText when the request was not enabled, in
     * the second slot.
     */
    public static EventMessage fetchOrderDetail(ItemParam itemPar) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse response = ApiRequests.paymentService(itemPar);
        if (response.enabled) {
            if (response.isSuccess()) {
                RecordInfo orderInfo = null;
                if (itemPar.isCode108()) {
                    orderInfo = ShopJsonParser.parseOrder(response.getResult());
                    // getAmount() serves as both the record id and the FriendService key, so the
                    // status update and the saved record line up on the same value.
                    orderInfo.id = itemPar.getAmount();
                    FriendService.updateStatus(itemPar.getAmount(), 1);
                    FriendService.saveRecord(itemPar.getAmount(), orderInfo);
                    eventMessage.setThird(orderInfo);
                }
                eventMessage.setFirst(true);
                return eventMessage;
            }
            eventMessage.setSecond(response.getErrorMessage());
        } else {
            eventMessage.setSecond(response.jsonText);
        }
        // On failure the third slot carries the response, whose link the caller hands to ShareRouter.
        eventMessage.setThird(response);
        eventMessage.setFirst(false);
        return eventMessage;
    }

    /**
     * forPage selects the VIP privilege SKU list, otherwise the recharge SKU list; fromCache is
     * passed straight to the request. On success the goods list goes in the second slot and the
     * BatchSettings filled by the parser in the third. On failure the third slot holds a Boolean:
     * false for an unsuccessful response, and for a not-enabled response true unless timeout is
     * 304.
     */
    public static EventMessage loadRecordList(boolean forPage, String cachePath, boolean fromCache) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse response = forPage ? ApiRequests.fetchVipPrivlegeSkuList(fromCache) : ApiRequests.fetchRechargeSkuList(fromCache);
        if (response.enabled) {
            if (response.isSuccess()) {
                // The parser fills this object as a side output alongside the returned list, so it
                // has to exist before the call.
                BatchSettings mqttParam = new BatchSettings();
                ArrayList<GoodsItem> goodsList = ShopJsonParser.parseGoodsList(response.getResult(), mqttParam, forPage);
                if (goodsList != null) {
                    // The raw JSON is written to cachePath only when parsing produced a list. A
                    // failed write or a null list calls updateCache(true), yet the method still
                    // reports success with whatever list it has.
                    if (!FileUtil.writeText(cachePath, response.jsonText)) {
                        response.updateCache(true);
                    }
                } else {
                    response.updateCache(true);
                }
                eventMessage.setThird(mqttParam);
                eventMessage.setSecond(goodsList);
                eventMessage.setFirst(true);
            } else {
                eventMessage.setSecond(response.getErrorMessage());
                eventMessage.setThird(false);
            }
        } else {
            eventMessage.setSecond(response.jsonText);
            // For example, timeout 304 stores false and any other timeout stores true.
            eventMessage.setThird(response.timeout != 304);
        }
        return eventMessage;
    }

    /**
     * Builds a PayOrder from the server result, decoding each field with HashUtils.decodeUser(...,
     * 1) before parsing or checking it. Any missing or invalid required field ends the method with
     * the generic network-response string and first=false. The PayOrder is placed in the message
     * only after every check for its gateway has passed, so a partly built one never reaches the
     * caller.
     */
    public static EventMessage preparePayment(StateParam tokenPar) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse response = ApiRequests.payOrder(tokenPar);
        if (response.enabled) {
            if (response.isSuccess()) {
                PayOrder payOrder = new PayOrder();
                JSONObject json = response.getResult();
                // parseLongOr falls back to 0L when the decoded text doesn't parse, and any order
                // number of 0 or below is rejected.
                payOrder.orderSn = StringUtils.parseLongOr(HashUtils.decodeUser(JsonUtils.getStringOr(json, "orderSn", ""), 1), 0L);
                if (payOrder.orderSn <= 0) {
                    eventMessage.setSecond(UiUtils.getString(R.string.http_network_response));
                    return eventMessage;
                }
                payOrder.payGateway = StringUtils.parseIntegerOr(HashUtils.decodeUser(JsonUtils.getStringOr(json, "payGateway", ""), 1), 0);
                if (payOrder.payGateway <= 0) {
                    eventMessage.setSecond(UiUtils.getString(R.string.http_network_response));
                    return eventMessage;
                }
                // Gateways 2 and 3 need a sign; any other positive gateway value returns with only
                // orderSn and payGateway set.
                if (payOrder.payGateway == 2 || payOrder.payGateway == 3) {
                    String sign = HashUtils.decodeUser(JsonUtils.getStringOr(json, "sign", ""), 1);
                    if (StringUtils.isEmptySafe(sign)) {
                        eventMessage.setSecond(UiUtils.getString(R.string.http_network_response));
                        return eventMessage;
                    }
                    payOrder.sign = sign;
                }
                // Gateway 3 additionally needs partnerid, prepayid, noncestr and timestamp,
                // checked in that order. The first empty one aborts; for example, a missing
                // noncestr returns after partnerId and prepayId were already set on the discarded
                // object.
                if (payOrder.payGateway == 3) {
                    String partnerid = HashUtils.decodeUser(JsonUtils.getStringOr(json, "partnerid", ""), 1);
                    if (StringUtils.isEmptySafe(partnerid)) {
                        eventMessage.setSecond(UiUtils.getString(R.string.http_network_response));
                        return eventMessage;
                    }
                    payOrder.partnerId = partnerid;
                    String prepayid = HashUtils.decodeUser(JsonUtils.getStringOr(json, "prepayid", ""), 1);
                    if (StringUtils.isEmptySafe(prepayid)) {
                        eventMessage.setSecond(UiUtils.getString(R.string.http_network_response));
                        return eventMessage;
                    }
                    payOrder.prepayId = prepayid;
                    String noncestr = HashUtils.decodeUser(JsonUtils.getStringOr(json, "noncestr", ""), 1);
                    if (StringUtils.isEmptySafe(noncestr)) {
                        eventMessage.setSecond(UiUtils.getString(R.string.http_network_response));
                        return eventMessage;
                    }
                    payOrder.nonceStr = noncestr;
                    String timestamp = HashUtils.decodeUser(JsonUtils.getStringOr(json, "timestamp", ""), 1);
                    if (StringUtils.isEmptySafe(timestamp)) {
                        eventMessage.setSecond(UiUtils.getString(R.string.http_network_response));
                        return eventMessage;
                    }
                    payOrder.timestamp = timestamp;
                }
                eventMessage.setSecond(payOrder);
                eventMessage.setFirst(true);
            } else {
                eventMessage.setSecond(response.getErrorMessage());
            }
        } else {
            eventMessage.setSecond(response.jsonText);
        }
        return eventMessage;
    }

    /**
     * Fetches the VIP privilege list and parses it into a NoticeList, saving the raw JSON to
     * SettingsCache on success. An unsuccessful response puts the response code in the third slot.
     * A not-enabled response with timeout 304 serves the NoticeList from SettingsCache instead.
     */
    public static EventMessage loadWallet() {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse response = ApiRequests.fetchVipPrivilegeList();
        if (response.enabled) {
            if (response.isSuccess()) {
                // A parse exception is logged and falls through to the same generic error as a
                // null parse result, and both paths call updateCache(true).
                try {
                    JSONObject json = response.getResult();
                    if (json != null) {
                        NoticeList mNoticeList = ShopJsonParser.parseVipGrades(json);
                        if (mNoticeList != null) {
                            eventMessage.setSecond(mNoticeList);
                            eventMessage.setFirst(true);
                            // Settings are saved here only after parsing succeeded, so this call
                            // stores only JSON that produced a NoticeList.
                            SettingsCache.saveSettings(json);
                            return eventMessage;
                        }
                    } else {
                        // A null result calls updateCache(true) here and again below, since it
                        // also falls through to the generic error.
                        response.updateCache(true);
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
                response.updateCache(true);
            } else {
                eventMessage.setThird(response.getCode());
                eventMessage.setSecond(response.getErrorMessage());
            }
        } else if (response.timeout == 304) {
            NoticeList mNoticeList2 = SettingsCache.loadSettings();
            if (mNoticeList2 != null) {
                eventMessage.setSecond(mNoticeList2);
                eventMessage.setFirst(true);
                return eventMessage;
            }
            eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
        } else {
            eventMessage.setFirst(false);
            eventMessage.setSecond(response.jsonText);
        }
        return eventMessage;
    }

    /**
     * Returns 1 when the image named by the path's file name is already stored or was just
     * downloaded and saved. Returns 0 when the name is empty, the download gave no usable bitmap,
     * or saving failed.
     */
    public static int saveRemoteImage(String imagePath) {
        String imageName = MediaManager.getFileName(imagePath);
        if (StringUtils.isEmptySafe(imageName)) {
            return 0;
        }
        // An existing file with the same name counts as success without any download, so two paths
        // that end in the same file name share one stored image.
        if (MediaManager.getUserPathRaw(MediaManager.FileType.Image, imageName) != null) {
            return 1;
        }
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.setUrl(imagePath);
        Bitmap bitmap = downloadTask.fetchBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        boolean saved = MediaManager.saveBitmap(bitmap, MediaManager.getUserPath(MediaManager.FileType.Image, imageName), 8, true);
        // The bitmap is recycled after saving to free its pixel memory; any exception from recycle
        // is ignored, so it can't change the returned result.
        try {
            bitmap.recycle();
        } catch (Exception e) {
        }
        return saved ? 1 : 0;
    }

    /**
     * Submits the withdrawal request and, on success, stores the reduced available profit locally;
     * the second slot holds the response's message text in both outcomes.
     */
    public static EventMessage deductBalance(double userBalance, LocationParam locationPar) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse response = ApiRequests.extractProfit(locationPar);
        if (response.enabled && response.isSuccess()) {
            // The new earnings come from the caller's value, not from a fresh read. For example,
            // 100.0 - 30.0 stores 70.0.
            AccountRepository.setAvailableProfit(userBalance - locationPar.getAmount());
            eventMessage.setSecond(response.getErrorMessage());
            eventMessage.setFirst(true);
        } else {
            eventMessage.setSecond(response.getErrorMessage());
            eventMessage.setFirst(false);
        }
        return eventMessage;
    }

    /**
     * Handles two kinds of order after chatGiveBack succeeds. A consume order sends a gift system
     * message to peerId and flags the first id in getIds() with 1. An order-type request parses
     * giftInfo, adjusts the UserSession balance by its price and, when totalProfit is positive,
     * sends messages for each entry in ords. If neither isConsume nor isOrder holds, or the
     * request fails, the method reports failure with the error message and the link.
     */
    public static EventMessage settleOrder(OrderParamInfo orderPar, long peerId) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse response = ApiRequests.chatGiveBack(orderPar);
        if (response.enabled && response.isSuccess()) {
            if (orderPar.isConsume()) {
                ItemDetail detail = ItemDetail.fromGiftItem(orderPar.getProduct());
                detail.uid = peerId;
                detail.createdAt = DateUtils.currentTimeSeconds();
                ChatSystemMessages.sendAccostedGift(detail, 1, orderPar.getPrice());
                // Only the first id is flagged here, whereas settleOrders flags every id of each
                // order.
                MessageDao.updateFlagById(orderPar.getIds().get(0).longValue(), 1);
                eventMessage.setSecond(peerId);
                eventMessage.setFirst(true);
                return eventMessage;
            }
            if (orderPar.isOrder()) {
                JSONObject json = response.getResult();
                GiftItem item = new GiftItem();
                ResponseParser.parseGiftItem(item, JsonUtils.getJsonObject(json, "giftInfo"));
                // type 1 and kind 5 are set on the parsed item before it is reused in each message
                // below.
                item.type = 1;
                item.kind = 5;
                UserSession.adjustBalance((double) item.price);
                if (item.totalProfit > 0) {
                    JSONArray jArray = JsonUtils.getJsonArray(json, "ords");
                    if (jArray != null && jArray.size() > 0) {
                        // Each ords entry gives a uid and an ordid (0 when absent). The loop sends
                        // that user a hello message carrying a fresh OrderParamInfo, then a gift
                        // message with flag 0 and price 0.0, then a hint. profitValue is read from
                        // the top-level result, so every entry gets the same price.
                        for (int i = 0; i < jArray.size(); i++) {
                            long uid = JsonUtils.getLongOr((JSONObject) jArray.get(i), "uid", 0L);
                            long ordid = JsonUtils.getLongOr((JSONObject) jArray.get(i), "ordid", 0L);
                            float profitValue = JsonUtils.getFloatOr(json, "profitValue", 0.0f);
                            OrderParamInfo orderPar2 = new OrderParamInfo();
                            orderPar2.setOrderId(ordid);
                            orderPar2.setProduct(item);
                            orderPar2.setPrice(profitValue);
                            ChatSystemMessages.sendSayHello(orderPar2, uid);
                            ItemDetail detail2 = ItemDetail.fromGiftItem(item);
                            detail2.uid = uid;
                            detail2.createdAt = DateUtils.currentTimeSeconds();
                            ChatSystemMessages.sendAccostedGift(detail2, 0, 0.0f);
                            ChatSystemMessages.sendAccostedHint(uid);
                        }
                    }
                }
                eventMessage.setFirst(true);
                return eventMessage;
            }
        }
        eventMessage.setSecond(response.getErrorMessage());
        eventMessage.setThird(response.getLink());
        eventMessage.setFirst(false);
        return eventMessage;
    }

    /**
     * Sends only the first order to chatGiveBack, then on success records every order in the list
     * as delivered to peerId: a gift system message with that order's price, and flag 1 on its
     * message ids.
     */
    public static EventMessage settleOrders(List<OrderParamInfo> orderParam, long peerId) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse response = ApiRequests.chatGiveBack(orderParam.get(0));
        if (response.enabled && response.isSuccess()) {
            for (int i = 0; i < orderParam.size(); i++) {
                ItemDetail detail = ItemDetail.fromGiftItem(orderParam.get(i).getProduct());
                detail.uid = peerId;
                detail.createdAt = DateUtils.currentTimeSeconds();
                ChatSystemMessages.sendAccostedGift(detail, 1, orderParam.get(i).getPrice());
                // A list with more than one id is walked with an iterator and a single id is read
                // directly; an empty id list flags nothing. Both paths set flag 1 on every id
                // present.
                if (orderParam.get(i).getIds().size() > 1) {
                    Iterator<Long> it = orderParam.get(i).getIds().iterator();
                    while (it.hasNext()) {
                        MessageDao.updateFlagById(it.next().longValue(), 1);
                    }
                } else if (orderParam.get(i).getIds().size() > 0) {
                    MessageDao.updateFlagById(orderParam.get(i).getIds().get(0).longValue(), 1);
                }
            }
            eventMessage.setSecond(peerId);
            eventMessage.setFirst(true);
        } else {
            eventMessage.setSecond(response.getErrorMessage());
            eventMessage.setFirst(false);
        }
        return eventMessage;
    }

    /**
     * Follows the same shape as settleOrder for the photo-request flow. A consume order deletes
     * the profit message for its first id. An order-type request adds 5.0 to the balance and sends
     * an ask-for-photo message and hint to each ords user. An order-type success with no ords
     * entries, or neither type, returns first=false with the error message; a failed request
     * returns jsonText and the link.
     */
    public static EventMessage confirmOrder(OrderParamInfo orderPar, long peerId) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse response = ApiRequests.chatGiveBack(orderPar);
        if (response.enabled && response.isSuccess()) {
            if (orderPar.isConsume()) {
                ItemDetail detail = ItemDetail.fromGiftItem(orderPar.getProduct());
                detail.uid = peerId;
                detail.createdAt = DateUtils.currentTimeSeconds();
                MessageDao.deleteProfitMessage(orderPar.getIds().get(0).longValue());
                eventMessage.setSecond(peerId);
                eventMessage.setFirst(true);
                return eventMessage;
            }
            if (orderPar.isOrder()) {
                UserSession.adjustBalance(5.0d);
                JSONObject json = response.getResult();
                // One profitValue from the result is used as the price for every ords entry; a
                // missing key gives 0.0.
                float profitValue = JsonUtils.getFloatOr(json, "profitValue", 0.0f);
                JSONArray jArray = JsonUtils.getJsonArray(json, "ords");
                if (jArray != null && jArray.size() > 0) {
                    for (int i = 0; i < jArray.size(); i++) {
                        long uid = JsonUtils.getLongOr((JSONObject) jArray.get(i), "uid", 0L);
                        long ordid = JsonUtils.getLongOr((JSONObject) jArray.get(i), "ordid", 0L);
                        OrderParamInfo orderPar2 = new OrderParamInfo();
                        orderPar2.setOrderId(ordid);
                        orderPar2.setPrice(profitValue);
                        ChatSystemMessages.sendAskForPhoto(orderPar2, uid);
                        ChatSystemMessages.sendAskForPhotoHint(uid);
                    }
                    eventMessage.setFirst(true);
                    return eventMessage;
                }
            }
            eventMessage.setSecond(response.getErrorMessage());
            eventMessage.setFirst(false);
            return eventMessage;
        }
        eventMessage.setSecond(response.jsonText);
        eventMessage.setThird(response.getLink());
        eventMessage.setFirst(false);
        return eventMessage;
    }

    /**
     * Fetches paid-chat details for order ord into a PaymentChatInfo whose missing fields default
     * to 0, 0L, an empty string and 0.0. An unsuccessful but enabled response still returns
     * first=true with the response link in the second slot, so callers must check the slot's type,
     * not just the flag. A null result or a not-enabled request falls through to first=false with
     * the error message.
     */
    public static EventMessage fetchChatInfo(long ord) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse response = ApiRequests.chatPaymentService(ord);
        if (response.enabled) {
            if (response.isSuccess()) {
                JSONObject json = response.getResult();
                if (json != null) {
                    PaymentChatInfo mPaymentChatInfo = new PaymentChatInfo();
                    mPaymentChatInfo.setChatChage(JsonUtils.getIntegerOr(json, "chatCharge", 0));
                    mPaymentChatInfo.setOrdid(JsonUtils.getLongOr(json, "ordid", 0L));
                    mPaymentChatInfo.setOrdSign(JsonUtils.getStringOr(json, "ordSign", ""));
                    mPaymentChatInfo.setProfitValue(JsonUtils.getFloatOr(json, "profitValue", 0.0f));
                    eventMessage.setFirst(true);
                    eventMessage.setSecond(mPaymentChatInfo);
                    return eventMessage;
                }
            } else {
                eventMessage.setFirst(true);
                eventMessage.setSecond(response.getLink());
                return eventMessage;
            }
        }
        eventMessage.setSecond(response.getErrorMessage());
        eventMessage.setFirst(false);
        return eventMessage;
    }

    /**
     * On success sets FriendService status 2 for peerId, the same updateStatus call that
     * fetchOrderDetail makes with 1. orderId is used only in the request.
     */
    public static EventMessage markOrderPaid(long peerId, String orderId) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse response = ApiRequests.chatGiveBackByOrder(peerId, orderId);
        if (response.enabled && response.isSuccess()) {
            FriendService.updateStatus(peerId, 2);
            eventMessage.setFirst(true);
        } else {
            eventMessage.setSecond(response.getErrorMessage());
            eventMessage.setFirst(false);
        }
        return eventMessage;
    }
}

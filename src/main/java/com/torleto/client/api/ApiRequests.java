/*
 * Builds and sends the client's HTTP API requests, and assembles signed URLs for in-app web pages.
 * Most request methods follow one path: create a fresh NetworkClient and RequestParams, add the
 * wapSid session blob through addWapSid (2G only), add endpoint fields (ids and offsets mostly
 * passed through HashUtils.encodeOnlyMode or encodeUserMode), add stemp and sign through addSign
 * or addSignUser, call signParams, and hand host plus path to sendWithRetry. URL getters either
 * append an encrypted wapSid to a fixed page path, or run params through buildUrlFull, which
 * merges an existing query, signs and URL-encodes everything into one string. Identity comes from
 * the shared static UserSession plus device and network helpers; the class has no fields of its
 * own.
 */
package com.torleto.client.api;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torleto.client.DeviceInfo;
import com.torleto.client.hosts.HostManager;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.MatchCondition;
import com.torleto.client.model.comment.CallSession;
import com.torleto.client.model.location.ActionResult;
import com.torleto.client.model.param.VerificationCodeModelEnum;
import com.torleto.client.model.param.AccountInfo;
import com.torleto.client.model.param.AlbumParamInfo;
import com.torleto.client.model.param.BaseParamInfo;
import com.torleto.client.model.param.BaseStatusParamInfo;
import com.torleto.client.model.param.CategoryParam;
import com.torleto.client.model.param.ChoiceParam;
import com.torleto.client.model.param.CodeRequest;
import com.torleto.client.model.param.ConfigParams;
import com.torleto.client.model.param.ContentTypeParam;
import com.torleto.client.model.param.CountdownParam;
import com.torleto.client.model.param.DetailPageInfo;
import com.torleto.client.model.param.ExtraParam;
import com.torleto.client.model.param.FollowStatusParamInfo;
import com.torleto.client.model.param.IntParamInfo;
import com.torleto.client.model.param.ItemParam;
import com.torleto.client.model.param.ListParamInfo;
import com.torleto.client.model.param.LocationParam;
import com.torleto.client.model.param.LoginParam;
import com.torleto.client.model.param.NewOldParamInfo;
import com.torleto.client.model.param.OpenAppParamInfo;
import com.torleto.client.model.param.OrderParamInfo;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.model.param.ParamInfo;
import com.torleto.client.model.param.PhoneLoginInfo;
import com.torleto.client.model.param.PlayStateInfo;
import com.torleto.client.model.param.PollParamInfo;
import com.torleto.client.model.param.PushTypeParamInfo;
import com.torleto.client.model.param.RegisterInfo;
import com.torleto.client.model.param.SessionParam;
import com.torleto.client.model.param.ShareParam;
import com.torleto.client.model.param.StateParam;
import com.torleto.client.model.param.StatParam;
import com.torleto.client.model.param.TextParamInfo;
import com.torleto.client.model.param.ThirdLoginInfo;
import com.torleto.client.model.param.TokenParamInfo;
import com.torleto.client.model.param.UserParamInfo;
import com.torleto.client.model.user.ChatPrice;
import com.torleto.client.platform.push.PushManager;
import com.torleto.client.storage.ClientUserManager;
import com.torleto.client.storage.LocationTable;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.account.RequestParam;
import com.torleto.platform.account.RequestParams;
import com.torleto.platform.enums.CallChatTypeEnum;
import com.torleto.platform.libs.CryptoUtils;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.libs.HashUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Client-specific API request builders.
 * <p>
 * Each method builds the query params specific to its endpoint,
 * adds signing, configures NetworkClient, and delegates to it.
 */
public class ApiRequests {

    // ==================== Base Configuration ====================

    private static String getAppShortName() {
        // Used as a path segment in many /webs/ page URLs and in buildVirtualLevelUrl, so all of
        // those move together when PlatformContext.appShortName changes.
        return PlatformContext.appShortName;
    }

    /**
     * Every caller in this class passes true. The result is either the host argument of
     * sendWithRetry or the prefix that a path such as "/webs/..." is appended to for a full URL
     * string.
     */
    private static String getHost(boolean https) {
        return HostManager.getKey(https);
    }

    /**
     * Only buildVirtualLevelUrl uses this image host; every other URL in the class is built on
     * getHost.
     */
    private static String getImageBase() {
        return HostManager.getImageHost();
    }

    // ==================== Request Params Builder ====================

    /**
     * Build signing signature over timestamp@tag@version.
     */
    private static String buildSign(long stemp, String tag, String version) {
        // The signed text is stemp, tag and version joined by '@', hashed with encodeOnly; a null
        // version falls back to the app version name. With stemp 1000, tag "main" and version
        // null, the input is "1000@main@" followed by PlatformContext.getVersionName().
        // addSignWith feeds its sub argument into the version slot, which is how getValidateCode
        // puts the phone number into the signature.
        return HashUtils.encodeOnly(stemp + "@" + tag + "@" + (version == null ? PlatformContext.getVersionName() : version));
    }

    /**
     * Same "stemp@tag@version" layout as buildSign, but hashed with HashUtils.encodeUser. Which
     * hash an endpoint gets is decided only by whether its builder calls addSign or addSignUser;
     * the tag may be the same, as with "gift" in fetchGiftList versus sendGift.
     */
    private static String buildSignUser(long stemp, String tag, String version) {
        return HashUtils.encodeUser(stemp + "@" + tag + "@" + (version == null ? PlatformContext.getVersionName() : version));
    }

    /**
     * Joins the keep-alive value, user id, session key and screen info with '#', then encrypts the
     * whole string with CryptoUtils mode 2. A null session key becomes an empty field so the field
     * count stays the same: user id 42 with no key gives "<keepalive>#42##<screen>" before
     * encryption.
     */
    public static String buildWapSid(boolean urlEncode, boolean pMode) {
        StringBuilder sb = new StringBuilder();
        sb.append(NetworkClient.configureKeepAlive());
        sb.append("#").append(UserSession.userId);
        sb.append("#").append(UserSession.sessionKey == null ? "" : UserSession.sessionKey);
        sb.append("#").append(com.torleto.client.uiBase.ScreenAdapter.getScreenInfo(true));
        // pMode appends "&time=" and the current milliseconds after the encrypted (and optionally
        // URL-encoded) part. When the result follows "wapSid=" in a URL, the time therefore
        // becomes a separate query parameter outside the encrypted blob.
        if (pMode) {
            if (urlEncode) {
                return HashUtils.urlEncode(CryptoUtils.encrypt(sb.toString(), 2)) + "&time=" + System.currentTimeMillis();
            }
            return CryptoUtils.encrypt(sb.toString(), 2) + "&time=" + System.currentTimeMillis();

        }
        // The page getters in this class pass urlEncode true because they paste the result
        // directly after "?wapSid="; addWapSid and buildUrlFull pass false because buildUrlFull
        // URL-encodes every param value itself.
        if (urlEncode) {
            return HashUtils.urlEncode(CryptoUtils.encrypt(sb.toString(), 2));
        }
        return CryptoUtils.encrypt(sb.toString(), 2);
    }

    /**
     * Adds the sid only on a 2G connection, so on other networks this call leaves params
     * unchanged. A null params is ignored instead of throwing.
     */
    static void addWapSid(RequestParams params) {
        if (NetworkState.is2G() && params != null) {
            params.add("wapSid", buildWapSid(false, false));
        }
    }

    /**
     * On 2G this returns params holding just wapSid; otherwise it returns null. fetchConfig and
     * fetchAbout pass the result straight to sendWithRetry, so off 2G they send with null params.
     */
    static RequestParams createParams() {
        if (NetworkState.is2G()) {
            RequestParams params = new RequestParams();
            addWapSid(params);
            return params;
        }
        return null;
    }

    /**
     * No override is passed, so the signature ends with the app version name.
     */
    static void addSign(RequestParams params, String tag) {
        addSignWith(params, tag, null);
    }

    /**
     * User-hash counterpart of addSign, again with the version name as the last signed part.
     */
    static void addSignUser(RequestParams params, String tag) {
        addSignUserWith(params, tag, null);
    }

    /**
     * stemp is read once and used both as the stemp field and inside the sign, so the two always
     * describe the same second. When sub is non-null it replaces the version in the signed text.
     */
    static void addSignWith(RequestParams params, String tag, String sub) {
        long stemp = DateUtils.currentTimeSeconds();
        params.add("stemp", stemp);
        params.add("sign", buildSign(stemp, tag, sub));
    }

    /**
     * Same steps as addSignWith, but the signature comes from buildSignUser.
     */
    static void addSignUserWith(RequestParams params, String tag, String sub) {
        long stemp = DateUtils.currentTimeSeconds();
        params.add("stemp", stemp);
        params.add("sign", buildSignUser(stemp, tag, sub));
    }

    /**
     * Build a full URL with query params.
     */
    public static String buildUrl(String urlStr, RequestParams params, boolean addWapSid) {
        // keepOld is false here, so sign, stemp and wapSid already present in urlStr's query are
        // copied into params together with the other query keys.
        return buildUrlFull(urlStr, params, addWapSid, false);
    }

    public static String buildUrlFull(String urlStr, RequestParams params, boolean addWapSid, boolean keepOld) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            params = new RequestParams();
        }
        // With addWapSid true the sid is added whatever the network type, unlike the 2G-only
        // addWapSid helper.
        if (addWapSid) {
            params.add("wapSid", buildWapSid(false, false));
        }

        try {
            Uri uri = Uri.parse(urlStr);
            sb.append(uri.getScheme()).append("://");
            sb.append(uri.getHost());
            if (uri.getPort() != -1 && uri.getPort() != 80 && uri.getPort() != 443) {
                sb.append(":").append(uri.getPort());
            }
            sb.append(uri.getPath()).append("?");
            try {
                // Query keys of the original URL are re-added as params so they survive the
                // rebuild and are encoded and signed with the rest. If reading them throws, the
                // error is logged and the URL continues without them.
                Set<String> queryKeys = com.torleto.client.tools.TextTagContext.DeepLinkRouter.getQueryKeys(uri);
                if (queryKeys != null && queryKeys.size() > 0) {
                    for (String key : queryKeys) {
                        // With keepOld the old sign, stemp and wapSid are skipped, so only the
                        // values added by this call appear. buildUrlWithBundle is the only caller
                        // in this class that passes true.
                        if (keepOld) {
                            if ("sign".equals(key) || "stemp".equals(key) || "wapSid".equals(key)) {
                                continue;
                            }
                            params.add(key, uri.getQueryParameter(key));
                        } else {
                            params.add(key, uri.getQueryParameter(key));
                        }
                    }
                }
            } catch (Exception e) {
                AppLogs.logException(e);
            }
        } catch (Exception e) {
            // If parsing throws, the partly built prefix is discarded and the raw urlStr plus '?'
            // becomes the base, so the params are still attached.
            sb.setLength(0);
            sb.append(urlStr).append("?");
            AppLogs.logException(e);
        }
        if (params != null && params.size() > 0) {
            // signParams is called only after the original query keys have been merged in, so they
            // are part of the list it works on.
            params.signParams();
            for (RequestParam p : params.getParamList()) {
                // File-flagged params, such as the upload parameters built elsewhere in this
                // class, have no place in a query string and are skipped.
                if (p.isFile) {
                    continue;
                }
                sb.append(p.name).append("=").append(HashUtils.urlEncode(p.value.toString())).append("&");
            }
        }
        return sb.toString();
    }

    // ==================== System / Base Config ====================

    public static ApiResponse fetchMain(boolean forceRequest) {
        NetworkClient client = new NetworkClient();
        // forceRequest gives cacheMode 2 and otherwise 1. fetchRechargeSkuList and
        // fetchVipPrivlegeSkuList map their forceRequest flag the other way round, so the same
        // flag value does not mean the same mode across builders.
        client.cacheMode = forceRequest ? 2 : 1;
        RequestParams params = new RequestParams();
        // This order is the pattern for most builders here: wapSid when on 2G, the endpoint
        // fields, stemp and sign, and finally signParams as the last change to params before
        // sending.
        addWapSid(params);
        addSign(params, "main");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/core/main.php", params);
    }

    public static ApiResponse fetchGiftList() {
        NetworkClient client = new NetworkClient();
        // cacheMode is fixed at 1 for the gift list, so there is no caller-controlled switch as in
        // fetchMain.
        client.cacheMode = 1;
        RequestParams params = new RequestParams();
        addWapSid(params);
        addSign(params, "gift");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/gift/getList.php", params);
    }

    public static ApiResponse fetchUserGiveGift(long toKey) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // The target user id is sent through encodeOnlyMode with mode 1 rather than as a raw
        // number; ids and offsets are treated the same way throughout this class.
        params.add("key", HashUtils.encodeOnlyMode(String.valueOf(toKey), 1));
        addSign(params, "gift");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/gift/getUserGiveGift.php", params);
    }

    public static ApiResponse sendGift(CountdownParam countdownObj) {
        NetworkClient client = new NetworkClient();
        // Retry is turned off for this call, as it is in giveGratuity, payOrder, setPassword,
        // changePassword, setBind, setAliAuth and fetchAbout.
        client.retryOnFailure = false;
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("toUid", HashUtils.encodeOnlyMode(String.valueOf(countdownObj.toUid), 1));
        params.add("id", HashUtils.encodeOnlyMode(String.valueOf(countdownObj.id), 1));
        // count is the only gift field sent as a plain value; toUid, id, source and key all go
        // through encodeOnlyMode.
        params.add("count", countdownObj.count);
        params.add("source", HashUtils.encodeOnlyMode(String.valueOf(countdownObj.source), 1));
        params.add("key", HashUtils.encodeOnlyMode(String.valueOf(countdownObj.key), 1));
        // The gift is sent with the user hash under tag "gift", whereas fetchGiftList and
        // fetchUserGiveGift sign the same tag with addSign.
        addSignUser(params, "gift");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/gift/sendGift.php", params);
    }

    public static ApiResponse giveGratuity(CountdownParam countdownObj) {
        NetworkClient client = new NetworkClient();
        client.retryOnFailure = false;
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("toUid", HashUtils.encodeOnlyMode(String.valueOf(countdownObj.toUid), 1));
        params.add("id", HashUtils.encodeOnlyMode(String.valueOf(countdownObj.id), 1));
        params.add("count", countdownObj.count);
        params.add("source", HashUtils.encodeOnlyMode(String.valueOf(countdownObj.source), 1));
        params.add("key", HashUtils.encodeOnlyMode(String.valueOf(countdownObj.key), 1));
        // Same fields as sendGift; only the signing tag "gratuity" and the wallet endpoint differ.
        addSignUser(params, "gratuity");
        params.signParams();
        String str = getHost(true) + "/apps/wallet/giveGratuity.php";
        return client.sendWithRetry(getHost(true), "/apps/wallet/giveGratuity.php", params);
    }

    public static ApiResponse fetchInterimMedia() {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        getHost(true);
        // No endpoint fields are sent, only the optional wapSid and the signature with tag
        // "interim".
        addSign(params, "interim");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/core/getInterimMedia.php", params);
    }

    public static ApiResponse getValidateCode(CodeRequest codeRequest) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("model", codeRequest.model.toString());
        params.add("phone", codeRequest.phone);
        // udid is sent only when the device id is non-empty.
        if (!StringUtils.isEmptySafe(com.torleto.client.platform.device.DeviceInfo.getUniqueId())) {
            params.add("udid", com.torleto.client.platform.device.DeviceInfo.getUniqueId());
        }
        // For the registration model no code field is sent; every other model forwards
        // codeRequest.code.
        if (!codeRequest.model.equals(VerificationCodeModelEnum.reg)) {
            params.add("code", codeRequest.code);
        }
        // The phone replaces the version in the signed text: with stemp 1000 the input becomes
        // "1000@valid@" followed by the phone instead of the version name.
        addSignWith(params, "valid", codeRequest.phone);
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/core/getValidateCode.php", params);
    }

    public static ApiResponse getImageIdentifyCode(CodeRequest codeRequest) {
        NetworkClient client = new NetworkClient();
        // This is the only builder in the class that sets useProxy.
        client.useProxy = true;
        RequestParams params = new RequestParams();
        addWapSid(params);
        // model is sent via name() here, while getValidateCode uses toString() for the same field.
        params.add("model", codeRequest.model.name());
        // Only the forget model sends the phone, and it goes under the name key.
        if (codeRequest.model.equals(VerificationCodeModelEnum.forget)) {
            params.add("key", codeRequest.phone);
        }
        // A non-positive height or width leaves that field out.
        if (codeRequest.height > 0) {
            params.add("height", String.valueOf(codeRequest.height));
        }
        if (codeRequest.width > 0) {
            params.add("width", String.valueOf(codeRequest.width));
        }
        addSign(params, "valid");
        // This builder does not call signParams or sendWithRetry itself: buildUrl signs, encodes
        // and adds wapSid on any network, and the finished URL is passed to send with an empty
        // host.
        return client.send("", buildUrl(getHost(true) + "/apps/core/getImageIdentifyCode.php", params, true));
    }

    // ==================== Account / Auth ====================

    public static ApiResponse register(LoginParam loginParam) {
        // stamp is read once and used for both the stemp field and the custom sign below, so the
        // two agree.
        long stamp = DateUtils.currentTimeSeconds();
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("phone", loginParam.phone);
        // The server gets the encodeOnly form of the password in pwd, while the sign further down
        // is computed over the raw password text.
        params.add("pwd", HashUtils.encodeOnly(loginParam.password));
        params.add("nickName", loginParam.nickname);
        params.add("sex", Integer.valueOf(loginParam.sex));
        if (loginParam.birthday != null) {
            params.add("birthday", loginParam.birthday);
        }
        // Optional fields go out only when set: cityId and invUid above zero, birthday non-null.
        // step is sent as "1" whenever loginParam.step is non-null, whatever its value.
        if (loginParam.cityId > 0) {
            params.add("areaId", Long.valueOf(loginParam.cityId));
        }
        if (loginParam.invUid > 0) {
            params.add("invUid", Long.valueOf(loginParam.invUid));
        }
        if (loginParam.step != null) {
            params.add("step", "1");
        }
        params.add("code", Integer.valueOf(loginParam.code));
        // Device and network identifiers and the push token are sent on every registration,
        // independently of addWapSid.
        params.add("udid", com.torleto.client.platform.device.DeviceInfo.getUniqueId());
        params.add("imei", com.torleto.client.platform.device.DeviceInfo.getDeviceId2());
        params.add("imsi", com.torleto.client.platform.device.DeviceInfo.getSimSerial());
        params.add("mac", NetworkState.getMacAddress2());
        params.add("token", PushManager.getPushToken(true));
        params.add("stemp", Long.valueOf(stamp));
        // thirdAuth carries the JSON of the whole loginParam, not just the third-party method. It is sent
        // only when the third-party method is non-empty.
        if (!StringUtils.isEmptySafe(loginParam.method)) {
            params.add("thirdAuth", loginParam.toJson());
        }
        // This endpoint does not use addSign. Its signature is udid, MAC address, stamp, "@reg@",
        // phone and password concatenated with no separators and hashed with encodeOnly, so any
        // change in one of those values changes the sign.
        params.add("sign", HashUtils.encodeOnly(com.torleto.client.platform.device.DeviceInfo.getUniqueId()
                + NetworkState.getMacAddress2() + stamp + "@reg@" + loginParam.phone + loginParam.password));
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/register.php", params);
    }

    public static ApiResponse login(String name, String pwd, boolean encodePwd, boolean saveAuth) {
        // stamp is built as a String, so stemp is sent as text here while register sends a Long.
        String stamp = "" + DateUtils.currentTimeSeconds();
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("name", name);
        params.add("pwd", HashUtils.encodeOnly(pwd));
        // saveAuth travels as the Boolean field bgAuth.
        params.add("bgAuth", Boolean.valueOf(saveAuth));
        params.add("udid", com.torleto.client.platform.device.DeviceInfo.getUniqueId());
        params.add("imei", com.torleto.client.platform.device.DeviceInfo.getDeviceId2());
        params.add("imsi", com.torleto.client.platform.device.DeviceInfo.getSimSerial());
        params.add("mac", NetworkState.getMacAddress2());
        params.add("token", PushManager.getPushToken(true));
        params.add("stemp", stamp);
        // todayin compares the stored birthday with a window from two Calendars. The first has
        // fields 10, 12, 13 and 14 (Calendar.HOUR, MINUTE, SECOND, MILLISECOND) set to 0, the
        // second to 23, 59, 59 and 999, and both are cut to whole seconds. todayin is 0 only when
        // the birthday time lies strictly between them; on or beyond either bound, or with no
        // stored birthday, it is 1.
        if (!StringUtils.isEmptySafe(ClientUserManager.getBirthday(name))) {
            Calendar startCal = Calendar.getInstance();
            startCal.set(10, 0);
            startCal.set(12, 0);
            startCal.set(13, 0);
            startCal.set(14, 0);
            long startTime = startCal.getTimeInMillis() / 1000;
            Calendar endCal = Calendar.getInstance();
            endCal.set(10, 23);
            endCal.set(12, 59);
            endCal.set(13, 59);
            endCal.set(14, 999);
            long endTime = endCal.getTimeInMillis() / 1000;
            long birthdayTime = DateUtils.parseDateTime(ClientUserManager.getBirthday(name)).getTime() / 1000;
            if (startTime >= birthdayTime || endTime <= birthdayTime) {
                params.add("todayin", Integer.valueOf(1));
            } else {
                params.add("todayin", Integer.valueOf(0));
            }
        } else {
            params.add("todayin", Integer.valueOf(1));
        }
        // encodePwd does not change how pwd is encoded, which is always encodeOnly above; it only
        // adds cmdModel=code.
        if (encodePwd) {
            params.add("cmdModel", "code");
        }
        // Same custom signature scheme as register, with "@login@" and name plus raw pwd as the
        // tail.
        params.add("sign", HashUtils.encodeOnly(com.torleto.client.platform.device.DeviceInfo.getUniqueId()
                + NetworkState.getMacAddress2() + stamp + "@login@" + name + pwd));
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/login.php", params);
    }

    public static ApiResponse forgetPassword(RegisterInfo registerInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("phone", registerInfo.phone);
        // The new password goes out in encodeOnly form; the request is signed with addSign under
        // "forgetpwd".
        params.add("pwd", HashUtils.encodeOnly(registerInfo.password));
        params.add("code", registerInfo.code);
        addSign(params, "forgetpwd");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/forgetPwd.php", params);
    }

    // ==================== User Info ====================

    public static ApiResponse fetchUserBaseInfo(long toKey) {
        NetworkClient client = new NetworkClient();
        // cacheMode 1 is used for all of the user-info fetches in this group.
        client.cacheMode = 1;
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("key", HashUtils.encodeOnlyMode(String.valueOf(toKey), 1));
        addSign(params, "user");
        params.signParams();
        // app_temp_cache is the MD5 hex of the target key appended to the path, so requests for
        // different users use different paths, while the key itself is also sent encoded.
        return client.sendWithRetry(getHost(true), "/apps/user/getUserBaseInfo.php?app_temp_cache=" +
                        HashUtils.md5Hex(String.valueOf(toKey)),
                params);
    }

    public static ApiResponse fetchBaseInfo(long toKey) {
        NetworkClient client = new NetworkClient();
        client.cacheMode = 1;
        RequestParams params = new RequestParams();
        addWapSid(params);
        // No key field is sent; toKey shows up only in the app_temp_cache hash, and the request is
        // signed with the user hash.
        addSignUser(params, "user");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/getBaseInfo.php?app_temp_cache=" +
                        HashUtils.md5Hex(String.valueOf(toKey)),
                params);
    }

    public static ApiResponse fetchInfoDetails(long keyId) {
        NetworkClient client = new NetworkClient();
        client.cacheMode = 1;
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("key", HashUtils.encodeOnlyMode(String.valueOf(keyId), 1));
        addSign(params, "user");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/getInfoDetails.php?app_temp_cache=" +
                        HashUtils.md5Hex(String.valueOf(keyId)),
                params);
    }

    public static ApiResponse fetchUserSafeAuth() {
        NetworkClient client = new NetworkClient();
        client.cacheMode = 1;
        RequestParams params = new RequestParams();
        addWapSid(params);
        addSignUser(params, "user");
        params.signParams();
        // The cache suffix hashes the current user's id text, so the path changes when another
        // account is signed in.
        return client.sendWithRetry(getHost(true), "/apps/user/getUserSafeAuth.php?app_temp_cache=" +
                        HashUtils.md5Hex(UserSession.getUserIdText()),
                params);
    }

    // ==================== Dynamism / Paper ====================

    public static ApiResponse fetchTopicList(PageParamInfo pageParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("model", pageParam.getAction());
        // coterieId is added only for the "coterie" action. getAction() must be non-null because
        // equals is called on it.
        if (pageParam.getAction().equals("coterie")) {
            params.add("coterieId", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getId()), 1));
        }
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        // offset is encoded with encodeOnlyMode, while dateTime is sent exactly as getLastId()
        // returns it.
        params.add("dateTime", pageParam.getLastId());
        addSign(params, "coterie");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/coterie/getTopicList.php", params);
    }

    public static ApiResponse fetchJoinTopicList(PageParamInfo pageParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("key", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getId()), 1));
        // joinId is added only when it is positive.
        if (pageParam.getJoinId() > 0) {
            params.add("joinId", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getJoinId()), 1));
        }
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        addSign(params, "coterie");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/coterie/getJoinTopicList.php", params);
    }


    public static ApiResponse fetchPaperList(PageParamInfo pageParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // The first true sort flag wins, in the order new, hot, follow, user; if none is true, no
        // model field is sent.
        if (pageParam.isSortNew()) {
            params.add("model", "new");
        } else if (pageParam.isSortHot()) {
            params.add("model", "hot");
        } else if (pageParam.isSortFollow()) {
            params.add("model", "follow");
        } else if (pageParam.isSortUser()) {
            params.add("model", "user");
        }
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        // version is sent as a plain Integer from the page param, separate from the app version
        // used in the signature.
        params.add("version", Integer.valueOf(pageParam.getVersion()));
        addSign(params, "paper");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/coterie/getPaperList.php", params);
    }

    public static ApiResponse fetchTopicPaperList(PageParamInfo pageParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // The topic id always goes out encoded, and model, offset and dateTime follow the same
        // layout as fetchTopicList.
        params.add("topicId", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getId()), 1));
        params.add("model", pageParam.getAction());
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        params.add("dateTime", pageParam.getLastId());
        addSign(params, "paper");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/coterie/getTopicPaperList.php", params);
    }

    public static ApiResponse fetchPaperInfo(String paperId) {
        NetworkClient client = new NetworkClient();
        client.cacheMode = 1;
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("id", HashUtils.encodeOnlyMode(paperId, 1));
        addSign(params, "paper");
        params.signParams();
        // The same paperId string feeds both the encoded id field and the MD5 cache suffix on the
        // path.
        return client.sendWithRetry(getHost(true), "/apps/paper/getInfo.php?app_temp_cache=" + HashUtils.md5Hex(paperId), params);
    }

    public static ApiResponse fetchCoterieInfo(String paperId) {
        NetworkClient client = new NetworkClient();
        client.cacheMode = 1;
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("id", HashUtils.encodeOnlyMode(paperId, 1));
        addSign(params, "paper");
        params.signParams();
        // Same request shape as fetchPaperInfo, pointed at the coterie info endpoint.
        return client.sendWithRetry(getHost(true), "/apps/coterie/getInfo.php?app_temp_cache=" + HashUtils.md5Hex(paperId), params);
    }

    public static String buildPaperDetailUrl(long paperId) {
        RequestParams params = new RequestParams();
        params.add("id", HashUtils.encodeOnlyMode(String.valueOf(paperId), 1));
        // Nothing is sent here: sign and stemp are added and buildUrl adds wapSid, signs and
        // URL-encodes everything into a string for a web page.
        addSign(params, "paper");
        return buildUrl(getHost(true) + "/webs/paper/detail.php", params, true);
    }

    public static String buildCoterieDetailUrl(long paperId) {
        RequestParams params = new RequestParams();
        params.add("id", HashUtils.encodeOnlyMode(String.valueOf(paperId), 1));
        // Same construction as buildPaperDetailUrl with the coterie detail page as the base.
        addSign(params, "paper");
        return buildUrl(getHost(true) + "/webs/coterie/detail.php", params, true);
    }

    public static ApiResponse commentPaper(BaseParamInfo baseParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("paperId", HashUtils.encodeOnlyMode(String.valueOf(baseParamInfo.getTargetId()), 1));
        params.add("step", Integer.valueOf(baseParamInfo.stage));
        // Stages 1 and 3 send the text content, stage 2 sends the comment id and media list
        // instead; any other stage sends only paperId and step.
        if (baseParamInfo.stage == 1 || baseParamInfo.stage == 3) {
            params.add("content", baseParamInfo.getRemark());
        }
        if (baseParamInfo.stage == 2) {
            params.add("id", HashUtils.encodeOnlyMode(String.valueOf(baseParamInfo.getId()), 1));
            params.add("mediaList", baseParamInfo.getMediaList());
        }
        // pid is attached only when positive, so a top-level comment leaves it out.
        if (baseParamInfo.getPid() > 0) {
            params.add("pid", HashUtils.encodeOnlyMode(String.valueOf(baseParamInfo.getPid()), 1));
        }
        addSign(params, "comment");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/paper/comment.php", params);
    }

    public static ApiResponse commentCoterie(BaseParamInfo baseParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("paperId", HashUtils.encodeOnlyMode(String.valueOf(baseParamInfo.getTargetId()), 1));
        params.add("step", Integer.valueOf(baseParamInfo.stage));
        // Same stage rules as commentPaper; only the endpoint differs.
        if (baseParamInfo.stage == 1 || baseParamInfo.stage == 3) {
            params.add("content", baseParamInfo.getRemark());
        }
        if (baseParamInfo.stage == 2) {
            params.add("id", HashUtils.encodeOnlyMode(String.valueOf(baseParamInfo.getId()), 1));
            params.add("mediaList", baseParamInfo.getMediaList());
        }
        if (baseParamInfo.getPid() > 0) {
            params.add("pid", HashUtils.encodeOnlyMode(String.valueOf(baseParamInfo.getPid()), 1));
        }
        addSign(params, "comment");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/coterie/comment.php", params);
    }

    public static ApiResponse commentAlbum(BaseParamInfo baseParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("albumId", HashUtils.encodeOnlyMode(String.valueOf(baseParamInfo.getTargetId()), 1));
        // There are no stages here: method comes from getAvatar() and content is always sent.
        params.add("method", baseParamInfo.getAvatar());
        params.add("content", baseParamInfo.getRemark());
        if (baseParamInfo.getPid() > 0) {
            params.add("pid", HashUtils.encodeOnlyMode(String.valueOf(baseParamInfo.getPid()), 1));
        }
        addSign(params, "comment");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/album/comment.php", params);
    }

    public static ApiResponse fetchPaperComments(NewOldParamInfo newOldParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("paperId", HashUtils.encodeOnlyMode(String.valueOf(newOldParamInfo.getTopicId()), 1));
        // paperUid is added only when positive and, unlike the other ids in this request, is sent
        // without encodeOnlyMode.
        if (newOldParamInfo.getUid() > 0) {
            params.add("paperUid", newOldParamInfo.getUid());
        }
        params.add("model", newOldParamInfo.getAction());
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(newOldParamInfo.getOffset()), 1));
        params.add("dateTime", newOldParamInfo.getLastId());
        addSign(params, "comment");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/paper/getComment.php", params);
    }

    public static ApiResponse fetchCoterieComments(NewOldParamInfo newOldParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("paperId", HashUtils.encodeOnlyMode(String.valueOf(newOldParamInfo.getTopicId()), 1));
        // Same field layout as fetchPaperComments, pointed at the coterie comment list.
        if (newOldParamInfo.getUid() > 0) {
            params.add("paperUid", newOldParamInfo.getUid());
        }
        params.add("model", newOldParamInfo.getAction());
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(newOldParamInfo.getOffset()), 1));
        params.add("dateTime", newOldParamInfo.getLastId());
        addSign(params, "comment");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/coterie/getComment.php", params);
    }

    public static ApiResponse fetchThinkUsers(PageParamInfo pageParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("paperId", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getId()), 1));
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        // dateTime is sent unencoded alongside the encoded paper id and offset.
        params.add("dateTime", pageParam.getLastId());
        addSign(params, "paper");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/paper/getThinkUser.php", params);
    }

    public static ApiResponse fetchAlbumUsers(PageParamInfo pageParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("method", pageParam.getMediaType());
        params.add("model", pageParam.getAction());
        params.add("albumId", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getId()), 1));
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        params.add("dateTime", pageParam.getLastId());
        // Unlike the other list fetches in this section, album users are signed with the user
        // hash.
        addSignUser(params, "album");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/album/getAlbumUser.php", params);
    }

    public static ApiResponse setUserPraise(BaseStatusParamInfo statusParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("key", HashUtils.encodeOnlyMode(String.valueOf(statusParamInfo.getId()), 1));
        // status carries the selected flag as a Boolean; false sends the same request with status
        // false.
        params.add("status", Boolean.valueOf(statusParamInfo.getSelected()));
        addSignUser(params, "praise");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setPraise.php", params);
    }

    public static ApiResponse setPaperPraise(ContentTypeParam contentTypeParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("paperId", HashUtils.encodeOnlyMode(String.valueOf(contentTypeParam.getId()), 1));
        params.add("model", contentTypeParam.getCategory());
        // commId is added only when a positive content id is set.
        if (contentTypeParam.getContentId() > 0) {
            params.add("commId", HashUtils.encodeOnlyMode(String.valueOf(contentTypeParam.getContentId()), 1));
        }
        params.add("status", Boolean.valueOf(contentTypeParam.getSelected()));
        addSign(params, "praise");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/paper/setPraise.php", params);
    }

    public static ApiResponse setCoteriePraise(ContentTypeParam contentTypeParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("paperId", HashUtils.encodeOnlyMode(String.valueOf(contentTypeParam.getId()), 1));
        params.add("model", contentTypeParam.getCategory());
        // Same fields as setPaperPraise, sent to the coterie endpoint.
        if (contentTypeParam.getContentId() > 0) {
            params.add("commId", HashUtils.encodeOnlyMode(String.valueOf(contentTypeParam.getContentId()), 1));
        }
        params.add("status", Boolean.valueOf(contentTypeParam.getSelected()));
        addSign(params, "praise");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/coterie/setPraise.php", params);
    }

    public static ApiResponse setCollection(PushTypeParamInfo pushTypeParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("dataId", HashUtils.encodeOnlyMode(String.valueOf(pushTypeParamInfo.getId()), 1));
        params.add("model", pushTypeParamInfo.getCategory());
        // The collected item id is encoded; model and status go out as given.
        params.add("status", Boolean.valueOf(pushTypeParamInfo.getSelected()));
        addSignUser(params, "collection");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setCollection.php", params);
    }

    // ==================== Media Upload ====================

    public static ApiResponse uploadStream(SessionParam sessionParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // Three ways to attach the upload: a custom path set gives a file param from
        // resolvePath(false); otherwise isFlag adds localPath with the default media limits;
        // otherwise localPath is attached as a plain file param.
        if (sessionParam.isCustomPathSet()) {
            params.addParam(new RequestParam("upFile", sessionParam.resolvePath(false), true));
        } else if (sessionParam.isFlag()) {
            params.add("upFile", sessionParam.localPath, com.torleto.platform.libs.Media.MediaLimits.defaultLimits());
        } else {
            params.addParam(new RequestParam("upFile", sessionParam.localPath, true));
        }
        params.add("token", sessionParam.name);
        // appId is the session's start time encoded with encodeUserMode.
        params.add("appId", HashUtils.encodeUserMode(String.valueOf(sessionParam.getStartTime()), 1));
        params.add("aut", sessionParam.authType);
        // duration is sent only for video or sound uploads.
        if (sessionParam.isVideo() || sessionParam.isSound()) {
            params.add("duration", sessionParam.duration);
        }
        addSignUser(params, "stream");
        params.signParams();
        // The host is empty and sessionParam.key is passed as the path, so the upload target comes
        // entirely from the session param.
        return client.sendWithRetry("", sessionParam.key, params);
    }

    public static ApiResponse publishDelivery(ExtraParam extraParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("cate", HashUtils.encodeOnlyMode(String.valueOf(extraParam.cateId), 1));
        // step mirrors extraParam.type; only types 2 and 3 send content, media URLs and location,
        // and only type 2 adds id.
        params.add("step", Integer.valueOf(extraParam.type));
        params.add("title", extraParam.title);
        if (extraParam.type != 1) {
            int currentStep = extraParam.type;
        }
        if (extraParam.type == 2 || extraParam.type == 3) {
            params.add("content", extraParam.content);
            if (extraParam.type == 2) {
                params.add("id", HashUtils.encodeOnlyMode(String.valueOf(extraParam.id), 1));
            }
            // Each media URL is sent only when non-empty.
            if (!StringUtils.isEmptySafe(extraParam.coverUrl)) {
                params.add("coverUrl", extraParam.coverUrl);
            }
            if (!StringUtils.isEmptySafe(extraParam.videoUrl)) {
                params.add("videoUrl", extraParam.videoUrl);
            }
            if (!StringUtils.isEmptySafe(extraParam.soundUrl)) {
                params.add("soundUrl", extraParam.soundUrl);
            }
            // A picked location object takes precedence over the loose latitude, longitude and
            // text fields on extraParam.
            if (extraParam.location != null) {
                // For type 1 only coordinates are sent, and only when both are strictly positive,
                // so 0 or negative values leave la and lo out.
                if (extraParam.location.type == 1 && extraParam.location.getPoi().getLatLonPoint() != null &&
                        extraParam.location.getPoi().getLatLonPoint().getLatitude() > 0 && extraParam.location.getPoi().getLatLonPoint().getLongitude() > 0) {
                    params.add("la", Double.valueOf(extraParam.location.getPoi().getLatLonPoint().getLatitude()));
                    params.add("lo", Double.valueOf(extraParam.location.getPoi().getLatLonPoint().getLongitude()));
                }
                // Types 0 and 2 send the place title and address text but no coordinates.
                if (extraParam.location.type == 0 || extraParam.location.type == 2) {
                    params.add("location", extraParam.location.getPoi().getTitle());
                    params.add("address", extraParam.location.getAddress());
                }
            } else {
                // Without a location object, coordinates are sent only when both are strictly
                // positive.
                if (extraParam.latitude > 0 && extraParam.longitude > 0) {
                    params.add("la", Double.valueOf(extraParam.latitude));
                    params.add("lo", Double.valueOf(extraParam.longitude));
                }
                // The location and address text are sent only when soundUrl is empty.
                if (StringUtils.isEmptySafe(extraParam.soundUrl)) {
                    params.add("location", extraParam.locationText);
                }
                if (StringUtils.isEmptySafe(extraParam.soundUrl)) {
                    params.add("address", extraParam.addressText);
                }
            }
        }
        addSign(params, "delivery");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/paper/delivery.php", params);
    }

    public static ApiResponse publishPoll(PollParamInfo pollParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("topicId", HashUtils.encodeOnlyMode(String.valueOf(pollParamInfo.topicId), 1));
        params.add("step", Integer.valueOf(pollParamInfo.step));
        params.add("title", pollParamInfo.title);
        // Steps 2 and 3 send the body fields; any other step sends only topicId, step and title.
        if (pollParamInfo.step == 2 || pollParamInfo.step == 3) {
            params.add("content", pollParamInfo.content);
            if (pollParamInfo.rewards != null && pollParamInfo.rewards.size() > 0) {
                // voteList is built from rewards via toTagsJson and is left out when rewards is
                // null or empty.
                params.add("voteList", pollParamInfo.toTagsJson());
            }
            if (pollParamInfo.step == 2) {
                params.add("id", HashUtils.encodeOnlyMode(String.valueOf(pollParamInfo.id), 1));
            }
            // coverUrl comes from the tags list via toStringsJson, only when tags is non-empty.
            if (pollParamInfo.tags != null && pollParamInfo.tags.size() > 0) {
                params.add("coverUrl", pollParamInfo.toStringsJson());
            }
            if (!StringUtils.isEmptySafe(pollParamInfo.userBirthday)) {
                params.add("userBirthday", pollParamInfo.userBirthday);
            }
            if (pollParamInfo.topic != null) {
                if (pollParamInfo.topic.type == 1 && pollParamInfo.topic.getPoi().getLatLonPoint() != null &&
                        pollParamInfo.topic.getPoi().getLatLonPoint().getLatitude() > 0 && pollParamInfo.topic.getPoi().getLatLonPoint().getLongitude() > 0) {
                    params.add("la", Double.valueOf(pollParamInfo.topic.getPoi().getLatLonPoint().getLatitude()));
                    params.add("lo", Double.valueOf(pollParamInfo.topic.getPoi().getLatLonPoint().getLongitude()));
                }
                // Types 0 and 2 send the title and address, plus coordinates when both are
                // strictly positive.
                if (pollParamInfo.topic.type == 0 || pollParamInfo.topic.type == 2) {
                    params.add("location", pollParamInfo.topic.getPoi().getTitle());
                    params.add("address", pollParamInfo.topic.getAddress());
                    if (pollParamInfo.topic.getPoi().getLatLonPoint().getLatitude() > 0 && pollParamInfo.topic.getPoi().getLatLonPoint().getLongitude() > 0) {
                        params.add("la", Double.valueOf(pollParamInfo.topic.getPoi().getLatLonPoint().getLatitude()));
                        params.add("lo", Double.valueOf(pollParamInfo.topic.getPoi().getLatLonPoint().getLongitude()));
                    }
                }
            } else {
                if (pollParamInfo.la > 0 && pollParamInfo.lo > 0) {
                    params.add("la", Double.valueOf(pollParamInfo.la));
                    params.add("lo", Double.valueOf(pollParamInfo.lo));
                }
                // Both fallback text fields are sent only when locationKey is empty.
                if (StringUtils.isEmptySafe(pollParamInfo.locationKey)) {
                    params.add("location", pollParamInfo.locationText);
                }
                if (StringUtils.isEmptySafe(pollParamInfo.locationKey)) {
                    params.add("address", pollParamInfo.addressText);
                }
            }
            // goRecomm and original are sent on every step 2 or 3 request.
            params.add("goRecomm", Integer.valueOf(pollParamInfo.goRecomm));
            params.add("original", Integer.valueOf(pollParamInfo.original));
        }
        addSign(params, "publish");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/coterie/publish.php", params);
    }

    public static ApiResponse createTopic(UserParamInfo userParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("coterieId", HashUtils.encodeOnlyMode(String.valueOf(userParamInfo.coterieId), 1));
        params.add("title", userParamInfo.getName());
        params.add("resume", userParamInfo.resume);
        params.add("step", Integer.valueOf(userParamInfo.step));
        // id is sent only for an existing topic, i.e. a positive id.
        if (userParamInfo.getId() > 0) {
            params.add("id", HashUtils.encodeOnlyMode(String.valueOf(userParamInfo.getId()), 1));
        }
        // Only step 2 sends the icon URL, which comes from getToken().
        if (userParamInfo.step == 2) {
            params.add("icoUrl", userParamInfo.getToken());
        }
        addSign(params, "publish");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/coterie/createTopic.php", params);
    }

    public static ApiResponse fetchTopicIndex(long topicId) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("topicId", HashUtils.encodeOnlyMode(String.valueOf(topicId), 1));
        addSign(params, "topic");
        params.signParams();
        // Only the encoded topic id is sent, signed with tag "topic".
        return client.sendWithRetry(getHost(true), "/apps/coterie/getTopicIndex.php", params);
    }

    public static ApiResponse setFollow(BaseStatusParamInfo statusParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("topicId", HashUtils.encodeOnlyMode(String.valueOf(statusParamInfo.getId()), 1));
        // status true or false is sent as a Boolean.
        params.add("status", Boolean.valueOf(statusParamInfo.getSelected()));
        addSign(params, "follow");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/coterie/setFollow.php", params);
    }

    public static ApiResponse fetchTopicHotUsers(PageParamInfo pageParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("topicId", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getId()), 1));
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        params.add("dateTime", pageParam.getLastId());
        addSign(params, "topic");
        params.signParams();
        // Same paging fields as the other topic lists, signed with tag "topic".
        return client.sendWithRetry(getHost(true), "/apps/coterie/getTopicHotUserList.php", params);
    }

    public static ApiResponse setRelationUser(FollowStatusParamInfo followStatusParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("model", followStatusParamInfo.getCategory());
        params.add("toUid", HashUtils.encodeOnlyMode(String.valueOf(followStatusParamInfo.getId()), 1));
        // The "updateInfo" category sends each of nickname, phone and remark only when non-null;
        // every other category sends status instead.
        if (followStatusParamInfo.getCategory().equals("updateInfo")) {
            if (followStatusParamInfo.nickname != null) {
                params.add("nickName", followStatusParamInfo.nickname);
            }
            if (followStatusParamInfo.phone != null) {
                params.add("phone", followStatusParamInfo.phone);
            }
            if (followStatusParamInfo.remark != null) {
                params.add("remark", followStatusParamInfo.remark);
            }
        } else {
            // status is sent as the strings "true" and "false" here, not as a Boolean.
            params.add("status", followStatusParamInfo.getSelected() ? "true" : "false");
        }
        addSignUser(params, "relation");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setRelationUser.php", params);
    }

    public static ApiResponse fetchPraiseUsers(PageParamInfo pageParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("paperId", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getId()), 1));
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        params.add("dateTime", pageParam.getLastId());
        addSign(params, "paper");
        params.signParams();
        // Same paging fields as fetchThinkUsers but served from the coterie path.
        return client.sendWithRetry(getHost(true), "/apps/coterie/getPraiseUser.php", params);
    }

    public static ApiResponse setVote(BaseStatusParamInfo baseStatusParamInfo) {
        NetworkClient client = new NetworkClient();
        String url = "";
        RequestParams params = new RequestParams();
        addWapSid(params);
        // voteType 1 sends paperId, 2 sends dataId; any other value sends neither.
        if (baseStatusParamInfo.voteType == 1) {
            params.add("paperId", HashUtils.encodeOnlyMode(String.valueOf(baseStatusParamInfo.getId()), 1));
        } else if (baseStatusParamInfo.voteType == 2) {
            params.add("dataId", HashUtils.encodeOnlyMode(String.valueOf(baseStatusParamInfo.getId()), 1));
        }
        params.add("index", Integer.valueOf(baseStatusParamInfo.getIndex()));
        addSign(params, "vote");
        params.signParams();
        // The path follows the same voteType choice; any other value leaves url empty, so only the
        // host is passed.
        if (baseStatusParamInfo.voteType == 1) {
            url = "/apps/coterie/setVote.php";
        } else if (baseStatusParamInfo.voteType == 2) {
            url = "/apps/dynamic/setVote.php";
        }
        return client.sendWithRetry(getHost(true), url, params);
    }

    // ==================== Debug / Misc ====================

    public static ApiResponse debugBack(String str) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // debug is 1 when logged in and 0 otherwise.
        params.add("debug", Integer.valueOf(PlatformContext.isLoggedIn() ? 1 : 0));
        params.add("body", str);
        addSign(params, "debug");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/core/debugBack.php", params);
    }

    // ==================== Wallet ====================

    public static ApiResponse fetchOpenVipService(long toKey) {
        NetworkClient client = new NetworkClient();
        client.cacheMode = 1;
        RequestParams params = new RequestParams();
        addWapSid(params);
        addSignUser(params, "openVips");
        params.signParams();
        // The cache suffix hashes the current user's id text.
        return client.sendWithRetry(getHost(true), "/apps/wallet/getOpenVipService.php?app_temp_cache=" +
                        HashUtils.md5Hex(UserSession.getUserIdText()),
                params);
    }

    public static ApiResponse fetchBaseAccounts() {
        NetworkClient client = new NetworkClient();
        client.cacheMode = 1;
        RequestParams params = new RequestParams();
        addWapSid(params);
        addSignUser(params, "accounts");
        params.signParams();
        // Account list is cached per signed-in user through the same user-id hash suffix.
        return client.sendWithRetry(getHost(true), "/apps/wallet/getBaseAccounts.php?app_temp_cache=" +
                        HashUtils.md5Hex(UserSession.getUserIdText()),
                params);
    }

    public static ApiResponse fetchDynamicList(PageParamInfo pageParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("model", pageParam.getAction());
        // key and offset are encoded; model and dateTime go as given.
        params.add("key", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getId()), 1));
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        params.add("dateTime", pageParam.getLastId());
        addSign(params, "dynamic");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/getDynamicList.php", params);
    }

    public static ApiResponse fetchPublishList(PageParamInfo pageParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("model", pageParam.getAction());
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        params.add("dateTime", pageParam.getLastId());
        // The user's own publish list is signed with the user hash, tag "paper".
        addSignUser(params, "paper");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/getPublishList.php", params);
    }

    public static ApiResponse fetchPhotoList(PageParamInfo pageParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("key", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getId()), 1));
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        params.add("dateTime", pageParam.getLastId());
        // Photo and video lists share the same fields and differ only in tag and path.
        addSign(params, "photo");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/album/getPhotoList.php", params);
    }

    public static ApiResponse fetchVideoList(PageParamInfo pageParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("key", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getId()), 1));
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        params.add("dateTime", pageParam.getLastId());
        addSign(params, "video");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/album/getVideoList.php", params);
    }

    public static ApiResponse setAlbumPraise(AlbumParamInfo albumParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("method", albumParamInfo.type);
        params.add("albumId", HashUtils.encodeOnlyMode(String.valueOf(albumParamInfo.getId()), 1));
        params.add("model", albumParamInfo.getCategory());
        // commId is sent only when the target is a comment and its content id is positive.
        if (albumParamInfo.isComment() && albumParamInfo.getContentId() > 0) {
            params.add("commId", HashUtils.encodeOnlyMode(String.valueOf(albumParamInfo.getContentId()), 1));
        }
        params.add("status", Boolean.valueOf(albumParamInfo.getSelected()));
        addSign(params, "praise");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/album/setPraise.php", params);
    }

    public static ApiResponse closeAlbumItem(AlbumParamInfo albumParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("method", albumParamInfo.type);
        params.add("albumId", HashUtils.encodeOnlyMode(String.valueOf(albumParamInfo.getId()), 1));
        // Only method and the encoded album id are sent.
        addSignUser(params, "album");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/album/closeAlbumItem.php", params);
    }

    public static ApiResponse publishPhoto(ListParamInfo listParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("step", Integer.valueOf(listParamInfo.step));
        // Steps 1 and 3 send the charge flag (as "true"/"false") and money; steps 1 and 2 send
        // content; step 2 alone sends the media URL.
        if (listParamInfo.step == 1 || listParamInfo.step == 3) {
            params.add("isCharge", listParamInfo.isCharge ? "true" : "false");
            params.add("money", Integer.valueOf(listParamInfo.money));
        }
        // id is sent whenever a server id is set, whatever the step.
        if (listParamInfo.getServerId() > 0) {
            params.add("id", HashUtils.encodeOnlyMode(String.valueOf(listParamInfo.getServerId()), 1));
        }
        if (listParamInfo.step == 1 || listParamInfo.step == 2) {
            params.add("content", listParamInfo.content);
        }
        if (listParamInfo.step == 2) {
            params.add("mediaUrl", listParamInfo.url);
            // mediaSign is the user hash of "userId@url", e.g. user 42 with url u gives
            // encodeUserMode("42@u", 1).
            params.add("mediaSign", HashUtils.encodeUserMode(UserSession.userId + "@" + listParamInfo.url, 1));
        }
        addSignUser(params, "publish");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/album/publishPhoto.php", params);
    }

    public static ApiResponse fetchAlbumComments(int type, NewOldParamInfo newOldParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // 0 is photo, 1 video, 2 sound; any other type sends no method. fetchAlbumDetail numbers
        // the same kinds 1 to 3.
        switch (type) {
            case 0:
                params.add("method", "photo");
                break;
            case 1:
                params.add("method", "video");
                break;
            case 2:
                params.add("method", "sound");
                break;
        }
        params.add("albumId", HashUtils.encodeOnlyMode(String.valueOf(newOldParamInfo.getTopicId()), 1));
        if (newOldParamInfo.getUid() > 0) {
            // albumUid is added only when positive and is sent unencoded.
            params.add("albumUid", newOldParamInfo.getUid());
        }
        params.add("model", newOldParamInfo.getAction());
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(newOldParamInfo.getOffset()), 1));
        params.add("dateTime", newOldParamInfo.getLastId());
        addSign(params, "comment");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/album/getComment.php", params);
    }

    public static ApiResponse paymentService(ItemParam itemParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // Both source and the amount (sent as key) go through encodeOnlyMode.
        params.add("source", HashUtils.encodeOnlyMode(String.valueOf(itemParam.getCode()), 1));
        params.add("key", HashUtils.encodeOnlyMode(String.valueOf(itemParam.getAmount()), 1));
        addSignUser(params, "payment");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/wallet/paymentService.php", params);
    }

    public static ApiResponse fetchRechargeSkuList(boolean forceRequest) {
        NetworkClient client = new NetworkClient();
        // Here forceRequest true gives cacheMode 1 and false gives 2, the reverse of fetchMain.
        client.cacheMode = forceRequest ? 1 : 2;
        RequestParams params = new RequestParams();
        addWapSid(params);
        addSign(params, "recharge");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/wallet/getRechargeSkuList.php?app_temp_cache=" +
                        HashUtils.md5Hex(UserSession.getUserIdText()),
                params);
    }

    public static ApiResponse fetchVipPrivlegeSkuList(boolean forceRequest) {
        NetworkClient client = new NetworkClient();
        // Same inverted cacheMode choice as fetchRechargeSkuList.
        client.cacheMode = forceRequest ? 1 : 2;
        RequestParams params = new RequestParams();
        addWapSid(params);
        addSign(params, "privlege");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/wallet/getVipPrivlegeSkuList.php?app_temp_cache=" +
                        HashUtils.md5Hex(UserSession.getUserIdText()),
                params);
    }

    public static ApiResponse payOrder(StateParam stateParam) {
        NetworkClient client = new NetworkClient();
        client.retryOnFailure = false;
        RequestParams params = new RequestParams();
        addWapSid(params);
        // Order id and gateway use the user-mode encoding rather than encodeOnlyMode.
        params.add("key", HashUtils.encodeUserMode(String.valueOf(stateParam.id), 1));
        params.add("payGateway", HashUtils.encodeUserMode(String.valueOf(stateParam.payGateway), 1));
        // Card number and password are sent only when non-empty; TextUtils.isEmpty counts null as
        // empty.
        if (!TextUtils.isEmpty(stateParam.cardNo)) {
            params.add("cardNo", HashUtils.encodeUser(stateParam.cardNo));
        }
        if (!TextUtils.isEmpty(stateParam.cardPwd)) {
            params.add("cardPwd", HashUtils.encodeUser(stateParam.cardPwd));
        }
        addSignUser(params, "payment");
        params.signParams();
        String path;
        // state 1 goes to the recharge endpoint and 2 to the member endpoint; any other state
        // returns null without sending, so callers must handle a null result.
        if (stateParam.state == 1) {
            path = "/apps/wallet/payOrderRecharge.php";
        } else if (stateParam.state == 2) {
            path = "/apps/wallet/payOrderMember.php";
        } else {
            return null;
        }
        return client.sendWithRetry(getHost(true), path, params);
    }

    public static ApiResponse fetchVipPrivilegeList() {
        NetworkClient client = new NetworkClient();
        // Cached per signed-in user through the user-id hash suffix.
        client.cacheMode = 1;
        RequestParams params = new RequestParams();
        addWapSid(params);
        addSignUser(params, "privilege");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/wallet/getVipPrivilegeList.php?app_temp_cache=" +
                        HashUtils.md5Hex(UserSession.getUserIdText()),
                params);
    }


    // ==================== Config ====================

    public static ApiResponse fetchConfig(boolean getshield) {
        NetworkClient client = new NetworkClient();
        RequestParams params = createParams();
        // getshield becomes 1 or 0 in the path. params comes from createParams, so off 2G it is
        // null and no stemp or sign is added either way.
        return client.sendWithRetry(getHost(true), "/api/getconfig.php?getshield=" + (getshield ? 1 : 0), params);
    }

    // ==================== URL Builders (for WebView) ====================

    public static String buildSignedUrl(String urlStr) {
        // No endpoint params and no addSign call, so the result carries wapSid and urlStr's own
        // query, encoded and passed through signParams.
        return buildUrl(urlStr, null, true);
    }

    // ==================== About ====================

    public static ApiResponse fetchAbout() {
        NetworkClient client = new NetworkClient();
        client.retryOnFailure = false;
        client.cacheMode = 1;
        // No signature is added; params may be null as in fetchConfig, and the reply may be served
        // with cacheMode 1.
        RequestParams params = createParams();
        return client.sendWithRetry(getHost(true), "/apps/system/about.php", params);
    }

    public static ApiResponse uploadLog(String username, String nickname, long mediaSizeLimit) {
        NetworkClient client = new NetworkClient();
        // longTimeouts is set only for the log upload.
        client.longTimeouts = true;
        RequestParams params = new RequestParams();
        addWapSid(params);
        // pwd is md5Hex of md5Hex(nickname + avatarUrl) followed by a fixed suffix string, both
        // values taken from UserSession.
        params.add("pwd", HashUtils.md5Hex(HashUtils.md5Hex(UserSession.nickname + UserSession.avatarUrl) + "YOUR_LOG_UPLOAD_SALT"));
        // The log goes up as a file param whose value is the nickname argument, limited by
        // mediaSizeLimit.
        params.addParam(new RequestParam("log", nickname, true, mediaSizeLimit));
        // Sent to the backup host, with UserSession.nickname appended to the path as the username
        // query value.
        return client.sendWithRetry(HostManager.getBackupHost(false), "/im_api/log_upload.php?username=" + UserSession.nickname, params);
    }

    public static ApiResponse fetchUpgrade() {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        addSign(params, "upgrate");
        params.signParams();
        // Only wapSid and the signature are sent.
        return client.sendWithRetry(getHost(true), "/apps/core/upgrate.php", params);
    }

    public static ApiResponse sendFeedback(String qq, String contact, String body) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // sys carries the device description; a null contact is sent as an empty string.
        params.add("sys", DeviceInfo.buildDeviceInfo(true).toString());
        params.add("contact", contact == null ? "" : contact);
        params.add("qq", qq);
        params.add("type", Integer.valueOf(0));
        params.add("body", body);
        // No stemp or sign is added before signParams, and the request goes to the backup host.
        params.signParams();
        return client.sendWithRetry(HostManager.getBackupHost(false), "/apps/system/freeback.php", params);
    }

    public static String getContactUrl() {
        // These page getters paste the URL-encoded sid straight after "?wapSid=" and add no stemp
        // or sign; the pages that need a signature (billing log, routine task, the share pages,
        // level and privilege info) are built through buildUrl instead.
        return getHost(true) + "/webs/" + getAppShortName() + "/contact.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getIntroductionUrl() {
        return getHost(true) + "/webs/" + getAppShortName() + "/introduction.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getHelpUrl() {
        // Help pages sit under /webs/help/ without the app short name segment.
        return getHost(true) + "/webs/help/help.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getUserGuardRemarkUrl() {
        return getHost(true) + "/webs/help/UserGuardRemark.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getRechargeRemarkUrl() {
        return getHost(true) + "/webs/" + getAppShortName() + "/rechargeRemark.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getOpenVipRemarkUrl() {
        return getHost(true) + "/webs/" + getAppShortName() + "/openVipRemark.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getGoldBeanDescribeUrl() {
        return getHost(true) + "/webs/" + getAppShortName() + "/goldBeanDescribe.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getGiftWeekStartUrl() {
        return getHost(true) + "/webs/rank/giftWeekStart.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getBillingLogUrl() {
        // The billing log page gets stemp and sign with tag "bill", and buildUrl adds wapSid and
        // encodes the values.
        RequestParams params = new RequestParams();
        addSign(params, "bill");
        return buildUrl(getHost(true) + "/webs/wallet/showBillingLog.php", params, true);
    }

    public static String getExtractProfitUrl() {
        return getHost(true) + "/webs/" + getAppShortName() + "/extractProfitDescribe.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getUserDisclaimerUrl() {
        return getHost(true) + "/webs/" + getAppShortName() + "/userDisclaimer.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getVipYearRemarkUrl() {
        return getHost(true) + "/webs/" + getAppShortName() + "/vipYearRemark.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getRoutineTaskUrl() {
        RequestParams params = new RequestParams();
        addSign(params, "task");
        // Signed with tag "task" and finished by buildUrl, like getBillingLogUrl.
        return buildUrl(getHost(true) + "/webs/user/userRoutineTask.php", params, true);
    }

    public static String getPaperPublishRuleUrl() {
        return getHost(true) + "/webs/paperPublishRule.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getUserSignInRemarkUrl() {
        return getHost(true) + "/webs/help/UserSignInRemark.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getUserDynamicExpUrl() {
        return getHost(true) + "/webs/" + getAppShortName() + "/userDynamicExp.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getPaperOriginalUrl() {
        return getHost(true) + "/webs/paperOriginal.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getCallMissTipUrl() {
        return getHost(true) + "/webs/help/talkCallMissTip.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getShareAppUrl() {
        RequestParams params = new RequestParams();
        addSign(params, "share");
        // The share pages all sign with tag "share" before buildUrl adds wapSid.
        return buildUrl(getHost(true) + "/webs/" + getAppShortName() + "/shareApp.php", params, true);
    }

    public static String getSeekGoddessUrl() {
        RequestParams params = new RequestParams();
        addSign(params, "share");
        return buildUrl(getHost(true) + "/webs/" + getAppShortName() + "/seekGoddree.php", params, true);
    }

    public static String getFemaleRightUrl() {
        RequestParams params = new RequestParams();
        addSign(params, "share");
        return buildUrl(getHost(true) + "/webs/" + getAppShortName() + "/femaleRight.php", params, true);
    }

    public static String getMemberAgreementUrl() {
        return getHost(true) + "/webs/" + getAppShortName() + "/memberAgreement.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getNoticeUrl() {
        return getHost(true) + "/web/base/notice.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getUserAgreementUrl() {
        return getHost(true) + "/webs/" + getAppShortName() + "/userAgreement.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getUserLevelInfoUrl(long toKey) {
        RequestParams params = new RequestParams();
        // The user key is encoded before signing, so the URL carries encodeOnlyMode(toKey) rather
        // than the raw id.
        params.add("key", HashUtils.encodeOnlyMode(String.valueOf(toKey), 1));
        addSign(params, "user");
        return buildUrl(getHost(true) + "/webs/user/userLeveInfo.php", params, true);
    }

    public static String getVipPrivilegeItemUrl(long id) {
        RequestParams params = new RequestParams();
        // The privilege id is encoded and the page signed with tag "vip".
        params.add("id", HashUtils.encodeOnlyMode(String.valueOf(id), 1));
        addSign(params, "vip");
        return buildUrl(getHost(true) + "/webs/wallet/showVipPrivilegItemInfo.php", params, true);
    }

    // ==================== Password ====================

    public static ApiResponse setPassword(String oldPwd, String newPwd) {
        NetworkClient client = new NetworkClient();
        client.retryOnFailure = false;
        RequestParams params = new RequestParams();
        addWapSid(params);
        // name is UserSession.nickname, not an argument.
        params.add("name", UserSession.nickname);
        // Each password is hashed with encodeUser and then encrypted with CryptoUtils mode 2, the
        // same mode buildWapSid uses.
        params.add("po", CryptoUtils.encrypt(HashUtils.encodeUser(oldPwd), 2));
        params.add("pn", CryptoUtils.encrypt(HashUtils.encodeUser(newPwd), 2));
        // No stemp or sign is added before signParams.
        params.signParams();
        String url = getHost(true) + "/apps/user/setPwd.php";
        return client.sendWithRetry(getHost(true), "/apps/user/setPwd.php", params);
    }

    public static ApiResponse changePassword(RegisterInfo registerInfo) {
        NetworkClient client = new NetworkClient();
        client.retryOnFailure = false;
        RequestParams params = new RequestParams();
        addWapSid(params);
        // Same endpoint as setPassword but a different field set (phone, userName, oldPwd, pwd,
        // code) and a user signature with tag "uppwd".
        params.add("phone", registerInfo.currentData);
        params.add("userName", registerInfo.nickname);
        params.add("oldPwd", HashUtils.encodeOnly(registerInfo.oldPassword));
        params.add("pwd", HashUtils.encodeOnly(registerInfo.newPassword));
        params.add("code", registerInfo.verifyCode);
        addSignUser(params, "uppwd");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setPwd.php", params);
    }

    public static ApiResponse setBind(PhoneLoginInfo phoneLoginInfo) {
        NetworkClient client = new NetworkClient();
        client.retryOnFailure = false;
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("model", phoneLoginInfo.getLoginType());
        // userName is sent only when account is non-empty.
        if (!StringUtils.isEmptySafe(phoneLoginInfo.account)) {
            params.add("userName", phoneLoginInfo.account);
        }
        // The bound value and password both use encodeUserMode with mode 1.
        params.add("bindValue", HashUtils.encodeUserMode(phoneLoginInfo.phone, 1));
        params.add("pwd", HashUtils.encodeUserMode(phoneLoginInfo.password, 1));
        params.add("code", phoneLoginInfo.verifyCode);
        addSignUser(params, "upbind");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setBind.php", params);
    }

    public static ApiResponse setAliAuth(String aliAuthCode) {
        NetworkClient client = new NetworkClient();
        client.retryOnFailure = false;
        RequestParams params = new RequestParams();
        addWapSid(params);
        // The auth code is hashed with encodeOnly before it is sent.
        params.add("aliAuthCode", HashUtils.encodeOnly(aliAuthCode));
        addSignUser(params, "auth");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setSaftAliAuthReceivable.php", params);
    }

    public static String getUserLevelRemarkUrl() {
        return getHost(true) + "/webs/" + getAppShortName() + "/userLevelRemark.php?wapSid=" + buildWapSid(true, false);
    }

    public static ApiResponse setHeader(IntParamInfo intParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("step", Integer.valueOf(intParamInfo.getType()));
        // Only step 2 sends the header URL.
        if (intParamInfo.getType() == 2) {
            params.add("url", intParamInfo.url);
        }
        addSignUser(params, "header");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setHeader.php", params);
    }

    public static ApiResponse setNickName(String nickName) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("nickName", nickName);
        addSignUser(params, "user");
        params.signParams();
        // Many single-field profile updates (nickname, area, birthday, occupation, car, tags, talk
        // tags, disturb and others) share setInfo.php; each sends only its own fields, signed with
        // the user hash under "user".
        return client.sendWithRetry(getHost(true), "/apps/user/setInfo.php", params);
    }

    public static ApiResponse setUserInfoField(String content, int type) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // Type 1 is userSign, 2 hobby, 3 remark; any other type sends no profile field.
        switch (type) {
            case 1:
                params.add("userSign", content);
                break;
            case 2:
                params.add("hobby", content);
                break;
            case 3:
                params.add("remark", content);
                break;
        }
        addSignUser(params, "user");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setInfo.php", params);
    }

    public static ApiResponse setAreaId(long areaId) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // areaId is sent as a plain Long.
        params.add("areaId", Long.valueOf(areaId));
        addSignUser(params, "user");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setInfo.php", params);
    }

    public static ApiResponse setBirthday(String birthday) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("birthday", birthday);
        addSignUser(params, "user");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setInfo.php", params);
    }

    public static ApiResponse setSignSound(IntParamInfo intParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("step", Integer.valueOf(intParamInfo.getType()));
        // Step 2 sends mediaSign over "userId@url" plus duration; the URL itself is not sent as
        // its own field.
        if (intParamInfo.getType() == 2) {
            params.add("mediaSign", HashUtils.encodeUserMode(UserSession.userId + "@" + intParamInfo.url, 1));
            params.add("duration", intParamInfo.duration);
        }
        addSignUser(params, "sign");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setSignSound.php", params);
    }

    public static ApiResponse setOccupation(long occuId, String occuName) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("occuId", Long.valueOf(occuId));
        params.add("occuName", occuName);
        addSignUser(params, "user");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setInfo.php", params);
    }

    public static ApiResponse setUserInfoNumber(int type, int number) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // Types 1, 2, 3, 5, 6 and 9 map to their own fields; any other type, e.g. 4, sends nothing
        // but the signature.
        switch (type) {
            case 1:
                params.add("height", Integer.valueOf(number));
                break;
            case 2:
                params.add("weight", Integer.valueOf(number));
                break;
            case 3:
                params.add("revenue", Integer.valueOf(number));
                break;
            case 5:
                params.add("emotionState", Integer.valueOf(number));
                break;
            case 6:
                params.add("trystState", Integer.valueOf(number));
                break;
            case 9:
                params.add("edu", Integer.valueOf(number));
                break;
        }
        addSignUser(params, "user");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setInfo.php", params);
    }

    public static ApiResponse fetchRelationUsers(PageParamInfo pageParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("model", pageParam.getAction());
        // Relation lists are signed with the user hash under "relation".
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        params.add("dateTime", pageParam.getLastId());
        addSignUser(params, "relation");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/getRelationUserList.php", params);
    }

    public static ApiResponse fetchCollection(PageParamInfo pageParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("model", pageParam.getAction());
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        params.add("dateTime", pageParam.getLastId());
        // Collections are per user, so this request is signed with addSignUser.
        addSignUser(params, "collection");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/getCollection.php", params);
    }

    public static ApiResponse fetchRecommUsers(PageParamInfo pageParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // Only the encoded offset is sent.
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        addSign(params, "recomm");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/social/getRecommbyUserList.php", params);
    }

    public static ApiResponse fetchRecommUsersByCondition(PageParamInfo pageParam, MatchCondition matchCondition) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        if (matchCondition != null) {
            // key is sent only when the RaldedorNum value is not flagged zero and is not 0.
            if (!matchCondition.isRaldedorNumZero() && matchCondition.getRaldedorNum() != 0) {
                params.add("key", HashUtils.encodeOnlyMode(String.valueOf(matchCondition.getRaldedorNum()), 1));
            }
            // A zero age bound means unset and is left out.
            if (matchCondition.ageMin != 0) {
                params.add("ageS", Integer.valueOf(matchCondition.ageMin));
            }
            if (matchCondition.ageMax != 0) {
                params.add("ageE", Integer.valueOf(matchCondition.ageMax));
            }
            // This builder uses getSexCode(), while the nearby, tag and CP lists use getSex().
            params.add("sex", Integer.valueOf(matchCondition.getSexCode()));
            params.add("isVip", Integer.valueOf(matchCondition.vip));
            params.add("auth", Integer.valueOf(matchCondition.auth));
            params.add("chatType", Integer.valueOf(matchCondition.chatType));
            params.add("realAuth", Integer.valueOf(matchCondition.realAuth));
            // areaId is sent only when positive.
            if (matchCondition.areaId > 0) {
                params.add("areaId", Integer.valueOf(matchCondition.areaId));
            }
        }
        addSign(params, "recomm");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/social/getRecommbyUserList.php", params);
    }

    public static ApiResponse fetchNearbyUsers(PageParamInfo pageParam, MatchCondition matchCondition) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        if (matchCondition != null) {
            if (matchCondition.ageMin != 0) {
                params.add("ageS", Integer.valueOf(matchCondition.ageMin));
            }
            if (matchCondition.ageMax != 0) {
                params.add("ageE", Integer.valueOf(matchCondition.ageMax));
            }
            params.add("sex", Integer.valueOf(matchCondition.getSex()));
            params.add("isVip", Integer.valueOf(matchCondition.vip));
            params.add("auth", Integer.valueOf(matchCondition.auth));
            params.add("chatType", Integer.valueOf(matchCondition.chatType));
            params.add("realAuth", Integer.valueOf(matchCondition.realAuth));
            // lbsAt 0, 1, 2 and 3 become 900, 3600, 86400 and 259200; any other lbsAt sends no
            // field.
            switch (matchCondition.lbsAt) {
                case 0:
                    params.add("lbsAt", 900);
                    break;
                case 1:
                    params.add("lbsAt", 3600);
                    break;
                case 2:
                    params.add("lbsAt", 86400);
                    break;
                case 3:
                    params.add("lbsAt", 259200);
                    break;
            }
        }
        // Coordinates are sent only when a stored location exists, neither value equals 200.0 and
        // its timestamp is non-zero.
        ActionResult location = LocationTable.loadLocation();
        if (!(location == null || location.getLatitude() == 200.0d || location.getLongitude() == 200.0d || location.getTimestamp() == 0)) {
            params.add("la", Double.valueOf(location.getLatitude()));
            params.add("lo", Double.valueOf(location.getLongitude()));
        }
        // Nearby lookup is signed with the user hash under "nearby".
        addSignUser(params, "nearby");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/social/getNearbyUserList.php", params);
    }

    public static ApiResponse setChatPrice(ChatPrice chatPrice) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // talkName is sent only when non-null.
        if (chatPrice.talkName != null) {
            params.add("name", chatPrice.talkName);
        }
        // -5 marks a field as unchanged and leaves it out; any other value, including 0, is sent.
        // voiceMoney -5 is skipped, 0 goes out as 0.
        if (chatPrice.voiceStatus != -5) {
            params.add("voiceOnline", Integer.valueOf(chatPrice.voiceStatus));
        }
        if (chatPrice.voiceMoney != -5) {
            params.add("voiceMoney", Integer.valueOf(chatPrice.voiceMoney));
        }
        if (chatPrice.videoStatus != -5) {
            params.add("videoOnline", Integer.valueOf(chatPrice.videoStatus));
        }
        if (chatPrice.videoMoney != -5) {
            params.add("videoMoney", Integer.valueOf(chatPrice.videoMoney));
        }
        if (chatPrice.chatCharge != -5) {
            params.add("chatCharge", Integer.valueOf(chatPrice.chatCharge));
        }
        addSignUser(params, "user");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setChatTalkInfo.php", params);
    }

    public static ApiResponse makeCall(CallSession callSession) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // method is 1 when the session is a success, 2 when mode is 1, and 0 otherwise; the value
        // is encoded.
        if (callSession.isSuccess()) {
            params.add("method", HashUtils.encodeOnlyMode(String.valueOf(1), 1));
        } else if (callSession.mode == 1) {
            params.add("method", HashUtils.encodeOnlyMode(String.valueOf(2), 1));
        } else {
            params.add("method", HashUtils.encodeOnlyMode(String.valueOf(0), 1));
        }
        // AUDIO gives callType 1; every other chat type gives 2.
        if (callSession.chatType.equals(CallChatTypeEnum.AUDIO)) {
            params.add("callType", Integer.valueOf(1));
        } else {
            params.add("callType", Integer.valueOf(2));
        }
        // toUid is taken from callSession.localUid.
        params.add("toUid", HashUtils.encodeOnlyMode(String.valueOf(callSession.localUid), 1));
        addSignUser(params, "talk");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/talk/makeChatTalkCall.php", params);
    }

    public static ApiResponse hangUpCall(String key, String callId, int model, int hangUpType) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("key", HashUtils.encodeOnlyMode(key, 1));
        // A non-empty callId is sent; with none, model 2 sends "0" and other models send no
        // callId.
        if (!TextUtils.isEmpty(callId)) {
            params.add("callId", HashUtils.encodeOnlyMode(callId, 1));
        } else if (model == 2) {
            params.add("callId", HashUtils.encodeOnlyMode("0", 1));
        }
        // hangUpType is sent only for model 2.
        if (model == 2) {
            params.add("hangUpType", Integer.valueOf(hangUpType));
        }
        addSignUser(params, "talk");
        params.signParams();
        // model 1 goes to the make-up endpoint; every other model goes to the hang-up endpoint.
        if (model == 1) {
            return client.sendWithRetry(getHost(true), "/apps/talk/makeUpChatTalkCall.php", params);
        }
        return client.sendWithRetry(getHost(true), "/apps/talk/hangUpChatTalkCall.php", params);
    }

    public static ApiResponse reportUser(ParamInfo paramInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("type", Integer.valueOf(paramInfo.getType()));
        params.add("step", Integer.valueOf(paramInfo.getStep()));
        // source and key are sent only when non-zero.
        if (paramInfo.getSource() != 0) {
            params.add("source", HashUtils.encodeOnlyMode(String.valueOf(paramInfo.getSource()), 1));
        }
        if (paramInfo.getKey() != 0) {
            params.add("key", HashUtils.encodeOnlyMode(String.valueOf(paramInfo.getKey()), 1));
        }
        // Steps 1 and 3 send content and phone; step 2 sends an id from getStartTime() and the
        // media list.
        if (paramInfo.getStep() == 1 || paramInfo.getStep() == 3) {
            params.add("content", paramInfo.getContent());
            params.add("phone", paramInfo.getPhone());
        }
        if (paramInfo.getStep() == 2) {
            params.add("id", HashUtils.encodeOnlyMode(String.valueOf(paramInfo.getStartTime()), 1));
            params.add("mediaList", paramInfo.getMediaList());
        }
        addSign(params, "report");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/core/userReport.php", params);
    }

    public static ApiResponse userFeedback(ParamInfo paramInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("type", Integer.valueOf(paramInfo.getType()));
        params.add("step", Integer.valueOf(paramInfo.getStep()));
        // key is always the current user's id, not a value from paramInfo.
        params.add("key", HashUtils.encodeOnlyMode(String.valueOf(UserSession.userId), 1));
        if (paramInfo.getStep() == 1 || paramInfo.getStep() == 3) {
            params.add("content", paramInfo.getContent());
            params.add("phone", paramInfo.getPhone());
            // QQ, WeChat and other contact fields are added only when non-empty.
            if (!StringUtils.isEmptySafe(paramInfo.getQq())) {
                params.add("qq", paramInfo.getQq());
            }
            if (!StringUtils.isEmptySafe(paramInfo.getWeixin())) {
                params.add("weixin", paramInfo.getWeixin());
            }
            if (!StringUtils.isEmptySafe(paramInfo.getContact())) {
                params.add("contact", paramInfo.getContact());
            }
        }
        // Step 2 follows the same id and media list rule as reportUser.
        if (paramInfo.getStep() == 2) {
            params.add("id", HashUtils.encodeOnlyMode(String.valueOf(paramInfo.getStartTime()), 1));
            params.add("mediaList", paramInfo.getMediaList());
        }
        addSign(params, "freeback");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/core/userFreeBack.php", params);
    }

    public static ApiResponse setIdCardAuth(TextParamInfo textParamInfo, List<TextParamInfo> imgs) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("step", Integer.valueOf(textParamInfo.getStatus()));
        // Only step 2 sends identity fields, each hashed with encodeOnly; imgs must then hold at
        // least two entries, front at index 0 and back at index 1, or get throws.
        if (textParamInfo.getStatus() == 2) {
            params.add("fullName", HashUtils.encodeOnly(textParamInfo.fullName));
            params.add("idCard", HashUtils.encodeOnly(textParamInfo.idCard));
            params.add("idCardPic", HashUtils.encodeOnly(imgs.get(0).url));
            params.add("idCardBackPic", HashUtils.encodeOnly(imgs.get(1).url));
        }
        addSignUser(params, "auth");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setSaftIDCardAuth.php", params);
    }

    public static ApiResponse setRelationUserStatus(String toUid, FollowStatusParamInfo followStatusParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // Fields are read directly instead of through getters, and the string toUid is encoded
        // before sending.
        params.add("model", followStatusParamInfo.category);
        params.add("toUid", HashUtils.encodeOnlyMode(toUid, 1));
        params.add("status", Boolean.valueOf(followStatusParamInfo.selected));
        addSignUser(params, "relation");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setRelationUser.php", params);
    }

    public static ApiResponse closePublishItem(String model, long key) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("method", model);
        // The item key uses the user-mode encoding.
        params.add("key", HashUtils.encodeUserMode(String.valueOf(key), 1));
        addSignUser(params, "publish");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/closePublishItem.php", params);
    }

    public static ApiResponse extractProfit(LocationParam locationParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // Amount and password are both encoded with encodeUserMode; remark is optional.
        params.add("money", HashUtils.encodeUserMode(String.valueOf(locationParam.getAmount()), 1));
        params.add("pwd", HashUtils.encodeUserMode(locationParam.getPassword(), 1));
        if (!StringUtils.isEmptySafe(locationParam.getRemark())) {
            params.add("remark", locationParam.getRemark());
        }
        addSignUser(params, "extract");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/wallet/extractProfitOrder.php", params);
    }

    public static ApiResponse publishDynamic(ChoiceParam choiceParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("step", Integer.valueOf(choiceParam.getLevel()));
        // Level 2 sends the full post: id from getTime(), content, convertUrl and optional lists
        // and location.
        if (choiceParam.getLevel() == 2) {
            params.add("id", HashUtils.encodeOnlyMode(String.valueOf(choiceParam.getTime()), 1));
            params.add("content", choiceParam.getText());
            params.add("convertUrl", choiceParam.getConvertUrl());
            if (!StringUtils.isEmptySafe(choiceParam.birthday)) {
                params.add("userBirthday", choiceParam.birthday);
            }
            if (choiceParam.getExtra() != null) {
                params.add("imageList", choiceParam.getExtra().toJSONString());
            }
            if (choiceParam.getResult() != null) {
                // mediaInfo wraps the single result object in brackets, making a one-element JSON
                // array.
                params.add("mediaInfo", "[" + choiceParam.getResult().toJSONString() + "]");
            }
            if (choiceParam.options != null && choiceParam.options.size() > 0) {
                params.add("voteList", choiceParam.toJsonString());
            }
            if (choiceParam.selected != null) {
                // Location rules match publishPoll: type 1 sends coordinates only, types 0 and 2
                // send title and address plus coordinates when both are strictly positive.
                if (choiceParam.selected.type == 1 && choiceParam.selected.getPoi().getLatLonPoint() != null &&
                        choiceParam.selected.getPoi().getLatLonPoint().getLatitude() > 0 && choiceParam.selected.getPoi().getLatLonPoint().getLongitude() > 0) {
                    params.add("la", Double.valueOf(choiceParam.selected.getPoi().getLatLonPoint().getLatitude()));
                    params.add("lo", Double.valueOf(choiceParam.selected.getPoi().getLatLonPoint().getLongitude()));
                }
                if (choiceParam.selected.type == 0 || choiceParam.selected.type == 2) {
                    params.add("location", choiceParam.selected.getPoi().getTitle());
                    params.add("address", choiceParam.selected.getAddress());
                    if (choiceParam.selected.getPoi().getLatLonPoint().getLatitude() > 0 && choiceParam.selected.getPoi().getLatLonPoint().getLongitude() > 0) {
                        params.add("la", Double.valueOf(choiceParam.selected.getPoi().getLatLonPoint().getLatitude()));
                        params.add("lo", Double.valueOf(choiceParam.selected.getPoi().getLatLonPoint().getLongitude()));
                    }
                }
            }
            params.add("goRecomm", Integer.valueOf(choiceParam.getCount()));
        }
        // Level 3 sends content, vote list and location without id or media, and also sends
        // isAnonym from getType().
        if (choiceParam.getLevel() == 3) {
            params.add("content", choiceParam.getText());
            if (!StringUtils.isEmptySafe(choiceParam.birthday)) {
                params.add("userBirthday", choiceParam.birthday);
            }
            if (choiceParam.options != null && choiceParam.options.size() > 0) {
                params.add("voteList", choiceParam.toJsonString());
            }
            if (choiceParam.selected != null) {
                if (choiceParam.selected.type == 1 && choiceParam.selected.getPoi().getLatLonPoint() != null &&
                        choiceParam.selected.getPoi().getLatLonPoint().getLatitude() > 0 && choiceParam.selected.getPoi().getLatLonPoint().getLongitude() > 0) {
                    params.add("la", Double.valueOf(choiceParam.selected.getPoi().getLatLonPoint().getLatitude()));
                    params.add("lo", Double.valueOf(choiceParam.selected.getPoi().getLatLonPoint().getLongitude()));
                }
                if (choiceParam.selected.type == 0 || choiceParam.selected.type == 2) {
                    params.add("location", choiceParam.selected.getPoi().getTitle());
                    params.add("address", choiceParam.selected.getAddress());
                    if (choiceParam.selected.getPoi().getLatLonPoint().getLatitude() > 0 && choiceParam.selected.getPoi().getLatLonPoint().getLongitude() > 0) {
                        params.add("la", Double.valueOf(choiceParam.selected.getPoi().getLatLonPoint().getLatitude()));
                        params.add("lo", Double.valueOf(choiceParam.selected.getPoi().getLatLonPoint().getLongitude()));
                    }
                }
            }
            params.add("goRecomm", Integer.valueOf(choiceParam.getCount()));
            params.add("isAnonym", Integer.valueOf(choiceParam.getType()));
        }
        addSign(params, "publish");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/dynamic/publish.php", params);
    }

    public static ApiResponse fetchDynamicPaperList(PageParamInfo pageParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("model", pageParam.getAction());
        // key is added only for the "user" action.
        if (pageParam.getAction().equals("user")) {
            params.add("key", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getId()), 1));
        }
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        params.add("dateTime", pageParam.getLastId());
        addSign(params, "paper");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/dynamic/getList.php", params);
    }

    public static ApiResponse fetchDynamicInfo(String paperId) {
        NetworkClient client = new NetworkClient();
        client.cacheMode = 1;
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("id", HashUtils.encodeOnlyMode(paperId, 1));
        addSign(params, "paper");
        params.signParams();
        // Same caching scheme as fetchPaperInfo, pointed at the dynamic info endpoint.
        return client.sendWithRetry(getHost(true), "/apps/dynamic/getInfo.php?app_temp_cache=" + HashUtils.md5Hex(paperId), params);
    }

    public static ApiResponse fetchDynamicComments(NewOldParamInfo newOldParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("dataId", HashUtils.encodeOnlyMode(String.valueOf(newOldParamInfo.getTopicId()), 1));
        if (newOldParamInfo.getUid() > 0) {
            // dataUid is added only when positive and is sent unencoded.
            params.add("dataUid", newOldParamInfo.getUid());
        }
        params.add("model", newOldParamInfo.getAction());
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(newOldParamInfo.getOffset()), 1));
        params.add("dateTime", newOldParamInfo.getLastId());
        addSign(params, "comment");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/dynamic/getComment.php", params);
    }

    public static ApiResponse setDynamicPraise(ContentTypeParam contentTypeParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("dataId", HashUtils.encodeOnlyMode(String.valueOf(contentTypeParam.getId()), 1));
        params.add("model", contentTypeParam.getCategory());
        // commId is added only for a positive content id.
        if (contentTypeParam.getContentId() > 0) {
            params.add("commId", HashUtils.encodeOnlyMode(String.valueOf(contentTypeParam.getContentId()), 1));
        }
        params.add("status", Boolean.valueOf(contentTypeParam.getSelected()));
        addSign(params, "praise");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/dynamic/setPraise.php", params);
    }

    public static ApiResponse commentDynamic(BaseParamInfo baseParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("dataId", HashUtils.encodeOnlyMode(String.valueOf(baseParamInfo.getTargetId()), 1));
        params.add("step", Integer.valueOf(baseParamInfo.stage));
        if (baseParamInfo.stage == 1 || baseParamInfo.stage == 3) {
            params.add("content", baseParamInfo.getRemark());
        }
        if (baseParamInfo.stage == 2) {
            params.add("id", HashUtils.encodeOnlyMode(String.valueOf(baseParamInfo.getId()), 1));
            params.add("mediaList", baseParamInfo.getMediaList());
        }
        if (baseParamInfo.getPid() > 0) {
            params.add("pid", HashUtils.encodeOnlyMode(String.valueOf(baseParamInfo.getPid()), 1));
        }
        // isAnonym is sent only when getAnonym() is 1; any other value leaves it out.
        if (baseParamInfo.getAnonym() == 1) {
            params.add("isAnonym", Integer.valueOf(1));
        }
        addSign(params, "comment");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/dynamic/comment.php", params);
    }

    public static ApiResponse setCarInfo(String carInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // carInfo is passed through unchanged.
        params.add("carInfo", carInfo);
        addSignUser(params, "user");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setInfo.php", params);
    }

    public static ApiResponse setBustAndCup(int bust, char sexCup) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("bust", Integer.valueOf(bust));
        // The cup letter is boxed as a Character before it is added.
        params.add("sexCup", (Character) sexCup);
        addSignUser(params, "user");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setInfo.php", params);
    }

    public static ApiResponse setRealAuth(IntParamInfo intParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("step", Integer.valueOf(intParamInfo.getType()));
        // Only step 2 sends the photo URL.
        if (intParamInfo.getType() == 2) {
            params.add("realPic", intParamInfo.url);
        }
        addSignUser(params, "auth");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setSaftRealUserAuth.php", params);
    }

    public static ApiResponse getShareConfig(ShareParam shareParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // A null shareParam sends mothod "app" only; otherwise params and url are added when
        // non-null.
        if (shareParam != null) {
            params.add("mothod", shareParam.getMothod());
            if (shareParam.getParams() != null) {
                params.add("params", shareParam.getParams());
            }
            if (shareParam.getUrl() != null) {
                params.add("url", shareParam.getUrl());
            }
        } else {
            params.add("mothod", "app");
        }
        addSign(params, "share");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/core/getShareConfig.php", params);
    }

    public static String buildShareLink(int type, long id) {
        RequestParams params = new RequestParams();
        // Types 1 to 5 wrap an in-app deep link (scheme, route, encoded id) in the share page URL;
        // any other type returns getShareAppGoUrl() instead.
        switch (type) {
            case 1:
                params.add("link", com.torleto.client.tools.TextTagContext.DeepLinkRouter.getScheme() + "://ui_coteric_paper_detail?id=" + HashUtils.encodeOnlyMode(String.valueOf(id), 1));
                break;
            case 2:
                params.add("link", com.torleto.client.tools.TextTagContext.DeepLinkRouter.getScheme() + "://ui_dynamic_detail?id=" + HashUtils.encodeOnlyMode(String.valueOf(id), 1));
                break;
            case 3:
                params.add("link", com.torleto.client.tools.TextTagContext.DeepLinkRouter.getScheme() + "://ui_user_album_photo?id=" + HashUtils.encodeOnlyMode(String.valueOf(id), 1));
                break;
            case 4:
                params.add("link", com.torleto.client.tools.TextTagContext.DeepLinkRouter.getScheme() + "://ui_coteric_topic?id=" + HashUtils.encodeOnlyMode(String.valueOf(id), 1));
                break;
            case 5:
                params.add("link", com.torleto.client.tools.TextTagContext.DeepLinkRouter.getScheme() + "://ui_user_detail?id=" + HashUtils.encodeOnlyMode(String.valueOf(id), 1));
                break;
            default:
                return getShareAppGoUrl();
        }
        // The deep link is added as a param, so buildUrl URL-encodes it before it becomes part of
        // the share page query.
        return buildUrl(getHost(true) + "/webs/" + getAppShortName() + "/share.php", params, true);
    }

    public static ApiResponse fetchSysTags(String model) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("model", model);
        addSign(params, "tag");
        params.signParams();
        // Only model and the signature are sent.
        return client.sendWithRetry(getHost(true), "/apps/tags/getSysList.php", params);
    }

    public static ApiResponse setTags(String tagLst) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("tags", tagLst);
        addSignUser(params, "user");
        params.signParams();
        // The tag list string goes to setInfo.php as tags.
        return client.sendWithRetry(getHost(true), "/apps/user/setInfo.php", params);
    }

    public static ApiResponse updateLocation(ActionResult actionResult) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // Device id and raw coordinates are sent as given, with no positivity check.
        params.add("udid", com.torleto.client.platform.device.DeviceInfo.getUniqueId());
        params.add("la", Double.valueOf(actionResult.getLatitude()));
        params.add("lo", Double.valueOf(actionResult.getLongitude()));
        addSignUser(params, "lbs");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/social/userLbsChange.php", params);
    }

    public static ApiResponse fetchAlbumDetail(int type, long id) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // 1 is photo, 2 video, 3 sound; any other type sends no method.
        switch (type) {
            case 1:
                params.add("method", "photo");
                break;
            case 2:
                params.add("method", "video");
                break;
            case 3:
                params.add("method", "sound");
                break;
        }
        params.add("id", HashUtils.encodeOnlyMode(String.valueOf(id), 1));
        addSignUser(params, "album");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/album/getAlbumDetial.php", params);
    }

    public static ApiResponse fetchTagUsers(long tagId, PageParamInfo pageParam, MatchCondition matchCondition) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        params.add("dateTime", pageParam.getLastId());
        // tagId 0 adds model "all"; tid is sent in every case, including 0.
        if (tagId == 0) {
            params.add("model", "all");
        }
        params.add("tid", HashUtils.encodeOnlyMode(String.valueOf(tagId), 1));
        if (matchCondition != null) {
            // Zero age bounds are left out; sex, vip, auth and chatType are always sent.
            if (matchCondition.ageMin != 0) {
                params.add("ageS", Integer.valueOf(matchCondition.ageMin));
            }
            if (matchCondition.ageMax != 0) {
                params.add("ageE", Integer.valueOf(matchCondition.ageMax));
            }
            params.add("sex", Integer.valueOf(matchCondition.getSex()));
            params.add("isVip", Integer.valueOf(matchCondition.vip));
            params.add("auth", Integer.valueOf(matchCondition.auth));
            params.add("chatType", Integer.valueOf(matchCondition.chatType));
        }
        addSign(params, "tag");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/tags/getUserList.php", params);
    }

    public static ApiResponse bindSpread(String spreadCode, boolean hdlB64) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // hdlB64 picks encodeOnlyMode; otherwise the code goes through CryptoUtils.encryptAlt mode
        // 1.
        if (hdlB64) {
            params.add("key", HashUtils.encodeOnlyMode(spreadCode, 1));
        } else {
            params.add("key", CryptoUtils.encryptAlt(spreadCode, 1));
        }
        addSignUser(params, "bind");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/core/userBindSpread.php", params);
    }

    public static String getShareAppGoUrl() {
        RequestParams params = new RequestParams();
        // Signed with tag "share" and finished by buildUrl.
        addSign(params, "share");
        return buildUrl(getHost(true) + "/sharewebs/shareAppGo.php", params, true);
    }

    public static ApiResponse fetchAdList(ConfigParams configParams) {
        NetworkClient client = new NetworkClient();
        client.cacheMode = 1;
        RequestParams params = new RequestParams();
        addWapSid(params);
        // sex is added only when a user is signed in and the cached gender is non-zero.
        if (UserSession.userId > 0) {
            int sex = ChatCache.getInstance().loadUser(UserSession.userId, true).gender;
            if (sex != 0) {
                params.add("sex", Integer.valueOf(sex));
            }
        }
        // A null configParams is replaced by a fresh ConfigParams, so every banner and web view
        // field below is still sent.
        if (configParams == null) {
            configParams = new ConfigParams();
        }
        // Field names do not follow the intValue numbering: tMeIndexBanner uses intValue4 and
        // tMeIndexWebView intValue3, and intValue15 and 16 are not sent.
        params.add("tMeIndexBanner", Integer.valueOf(configParams.intValue4));
        params.add("tMeIndexWebView", Integer.valueOf(configParams.intValue3));
        params.add("tRechargeWebView", Integer.valueOf(configParams.intValue5));
        params.add("tRechargeBanner", Integer.valueOf(configParams.intValue6));
        params.add("tVipWebView", Integer.valueOf(configParams.intValue7));
        params.add("tVipBanner", Integer.valueOf(configParams.intValue8));
        params.add("tOpenVipWebView", Integer.valueOf(configParams.intValue9));
        params.add("tOpenVipBanner", Integer.valueOf(configParams.intValue10));
        params.add("tDouTaWebView", Integer.valueOf(configParams.intValue11));
        params.add("tDouTaBanner", Integer.valueOf(configParams.intValue12));
        params.add("tMsgWebView", Integer.valueOf(configParams.intValue13));
        params.add("tMsgBanner", Integer.valueOf(configParams.intValue14));
        params.add("tWalletWebView", Integer.valueOf(configParams.intValue17));
        params.add("tWalletBanner", Integer.valueOf(configParams.intValue18));
        params.add("tCpWebView", Integer.valueOf(configParams.intValue19));
        params.add("tCpBanner", Integer.valueOf(configParams.intValue20));
        addSign(params, "ad");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/ad/getList.php", params);
    }

    public static ApiResponse thirdPartyLogin(ThirdLoginInfo thirdLoginInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("mothod", thirdLoginInfo.getMethod());
        params.add("oaType", thirdLoginInfo.getOaType());
        // While pending, openId and unionId are withheld; otherwise each goes out hashed with
        // encodeOnly when non-empty.
        if (!thirdLoginInfo.pending) {
            if (!StringUtils.isEmptySafe(thirdLoginInfo.getOpenId())) {
                params.add("openId", HashUtils.encodeOnly(thirdLoginInfo.getOpenId()));
            }
            if (!StringUtils.isEmptySafe(thirdLoginInfo.getUnionId())) {
                params.add("unionId", HashUtils.encodeOnly(thirdLoginInfo.getUnionId()));
            }
        }
        // valCode is sent only when non-empty.
        if (!StringUtils.isEmptySafe(thirdLoginInfo.getValCode())) {
            params.add("valCode", HashUtils.encodeOnly(thirdLoginInfo.getValCode()));
        }
        addSign(params, "login");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/thirdPartyLogin.php", params);
    }

    public static String getShareAppCheckUrl() {
        RequestParams params = new RequestParams();
        addSign(params, "share");
        // Same construction as getShareAppGoUrl with the check page as the base.
        return buildUrl(getHost(true) + "/sharewebs/shareAppCheck.php", params, true);
    }

    public static ApiResponse fetchEveryDayTask() {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        addSignUser(params, "task");
        params.signParams();
        // No fields besides wapSid and the user signature.
        return client.sendWithRetry(getHost(true), "/apps/task/getUserEveryDayTask.php", params);
    }

    public static ApiResponse fetchUserRankList(CategoryParam categoryParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // model and cycle are string values encoded the same way as numeric ids.
        params.add("model", HashUtils.encodeOnlyMode(categoryParam.getValue(), 1));
        params.add("cycle", HashUtils.encodeOnlyMode(categoryParam.getAlias(), 1));
        addSign(params, "rank");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/social/userRankList.php", params);
    }

    public static ApiResponse fetchRelationUserIds(AccountInfo accountInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("model", accountInfo.getName());
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(accountInfo.getOffset()), 1));
        // pSize is sent when the level is 0 or more, so 0 goes out and -1 is left out.
        if (accountInfo.getLevel() >= 0) {
            params.add("pSize", HashUtils.encodeOnlyMode(String.valueOf(accountInfo.getLevel()), 1));
        }
        addSignUser(params, "relation");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/getRelationUserIds.php", params);
    }

    public static ApiResponse setPaperTop(long dataId, long oldDataId, boolean status) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("dataId", HashUtils.encodeOnlyMode(String.valueOf(dataId), 1));
        // oldDataId is sent only when positive.
        if (oldDataId > 0) {
            params.add("oldDataId", HashUtils.encodeOnlyMode(String.valueOf(oldDataId), 1));
        }
        params.add("status", Boolean.valueOf(status));
        addSign(params, "top");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/dynamic/setPaperTop.php", params);
    }

    public static ApiResponse fetchSignIn() {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        addSignUser(params, "signIn");
        params.signParams();
        // No fields besides wapSid and the user signature.
        return client.sendWithRetry(getHost(true), "/apps/user/getSignIn.php", params);
    }

    public static ApiResponse fetchTodayRecomm(int index) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // index is encoded like an id.
        params.add("index", HashUtils.encodeOnlyMode(String.valueOf(index), 1));
        addSignUser(params, "today");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/social/todayRecomm.php", params);
    }


    public static ApiResponse checkUserReg(String phone) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("phone", phone);
        addSign(params, "checkname");
        params.signParams();
        // Only the phone and the "checkname" signature are sent.
        return client.sendWithRetry(getHost(true), "/apps/user/checkUserReg.php", params);
    }

    public static ApiResponse chatGiveBack(OrderParamInfo orderParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("model", orderParamInfo.getKind());
        params.add("source", HashUtils.encodeUserMode(String.valueOf(orderParamInfo.getSource()), 1));
        // Orders send tos; consumes send fuid when positive, otherwise ordid when positive,
        // otherwise neither.
        if (orderParamInfo.isOrder()) {
            params.add("tos", orderParamInfo.getTos());
        } else if (orderParamInfo.isConsume()) {
            if (orderParamInfo.getFuid() > 0) {
                params.add("fuid", HashUtils.encodeUserMode(String.valueOf(orderParamInfo.getFuid()), 1));
            } else if (orderParamInfo.getOrderId() > 0) {
                params.add("ordid", HashUtils.encodeUserMode(String.valueOf(orderParamInfo.getOrderId()), 1));
            }
        }
        addSignUser(params, "giveback");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/wallet/chatGiveBackOrder.php", params);
    }

    public static ApiResponse fetchIntimacyRank(StatParam statParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("passive", Integer.valueOf(statParam.type));
        // key is sent only when type is 1; passive always carries the type.
        if (statParam.type == 1) {
            params.add("key", HashUtils.encodeOnlyMode(String.valueOf(statParam.userId), 1));
        }
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(statParam.offset), 1));
        addSign(params, "rank");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/intimacyRankList.php", params);
    }

    public static ApiResponse setCpInfo(TokenParamInfo tokenParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("step", Integer.valueOf(tokenParamInfo.getType()));
        // Step 2 adds each value only when its matching has-check returns false; step 3 sends open
        // from getLevel().
        if (tokenParamInfo.getType() == 2) {
            if (!tokenParamInfo.hasAvatar()) {
                params.add("coverUrl", tokenParamInfo.getAvatar());
            }
            if (!tokenParamInfo.hasNickname()) {
                params.add("coverUrl", tokenParamInfo.getNickname());
            }
            if (!tokenParamInfo.hasName()) {
                params.add("videoUrl", tokenParamInfo.getName());
            }
        }
        if (tokenParamInfo.getType() == 3) {
            params.add("open", Integer.valueOf(tokenParamInfo.getLevel()));
        }
        addSignUser(params, "cp");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/social/setCpInfo.php", params);
    }

    public static ApiResponse fetchSocialCpList(PageParamInfo pageParamInfo, MatchCondition matchCondition) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParamInfo.getOffset()), 1));
        if (matchCondition != null) {
            // key is sent only when RaldedorNum is positive, a different rule from
            // fetchRecommUsersByCondition.
            if (matchCondition.getRaldedorNum() > 0) {
                params.add("key", HashUtils.encodeOnlyMode(String.valueOf(matchCondition.getRaldedorNum()), 1));
            }
            if (matchCondition.ageMin != 0) {
                params.add("ageS", Integer.valueOf(matchCondition.ageMin));
            }
            if (matchCondition.ageMax != 0) {
                params.add("ageE", Integer.valueOf(matchCondition.ageMax));
            }
            params.add("sex", Integer.valueOf(matchCondition.getSex()));
            params.add("isVip", Integer.valueOf(matchCondition.vip));
            params.add("auth", Integer.valueOf(matchCondition.auth));
            params.add("chatType", Integer.valueOf(matchCondition.chatType));
            params.add("realAuth", Integer.valueOf(matchCondition.realAuth));
        }
        addSign(params, "cp");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/social/getSocialCpList.php", params);
    }

    /**
     * No fields besides wapSid and the user signature.
     */
    public static ApiResponse fetchCpInfo() {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        addSignUser(params, "cp");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/social/getCpInfo.php", params);
    }

    public static ApiResponse shareOk(DetailPageInfo detailPageInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("dataId", HashUtils.encodeOnlyMode(String.valueOf(detailPageInfo.getDataId()), 1));
        params.add("model", detailPageInfo.getPage());
        // status is the visibility flag as a Boolean.
        params.add("status", Boolean.valueOf(detailPageInfo.isVisible()));
        addSign(params, "share");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/core/shareok.php", params);
    }

    public static ApiResponse updatePushInfo(int type, String token) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("udid", com.torleto.client.platform.device.DeviceInfo.getUniqueId());
        params.add("token", token);
        // open is always "1" and pushType comes from the caller.
        params.add("open", "1");
        params.add("pushType", Integer.valueOf(type));
        addSign(params, "push");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/core/updatePushInfo.php", params);
    }

    public static ApiResponse setTalkTags(String tagLst) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("talkTags", tagLst);
        addSignUser(params, "user");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setInfo.php", params);
    }

    public static ApiResponse autoMatchUser(PlayStateInfo playStateInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("method", playStateInfo.getState());
        // Start sends chatType and sex, and try=1 in try mode; single mode sends the encoded match
        // key instead; other states send only method.
        if (playStateInfo.isStart()) {
            if (playStateInfo.isTryMode()) {
                params.add("try", 1);
            }
            params.add("chatType", Integer.valueOf(playStateInfo.getChatType()));
            params.add("sex", Integer.valueOf(playStateInfo.getSex()));
        } else if (playStateInfo.isSingleMode()) {
            params.add("matchKey", HashUtils.encodeOnlyMode(String.valueOf(playStateInfo.getMatchKey()), 1));
        }
        addSignUser(params, "match");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/social/autoMatchUser.php", params);
    }

    public static ApiResponse fetchVirtualConfig() {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        addSign(params, "virtual");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/core/getVirtualConfig.php", params);
    }

    public static String buildVirtualLevelUrl(int method, int level) {
        // Method 1 is the female charm set, 2 male charm, 3 wealth, 4 know; method 3 level 5 gives
        // image base + "/virtual/level/" + short name + "/wealth/5.png". Any other method returns
        // "".
        switch (method) {
            case 1:
                return getImageBase() + "/virtual/level/" + getAppShortName() + "/charm/woman/" + level + ".png";
            case 2:
                return getImageBase() + "/virtual/level/" + getAppShortName() + "/charm/man/" + level + ".png";
            case 3:
                return getImageBase() + "/virtual/level/" + getAppShortName() + "/wealth/" + level + ".png";
            case 4:
                return getImageBase() + "/virtual/level/" + getAppShortName() + "/know/" + level + ".png";
            default:
                return "";
        }
    }

    public static ApiResponse fetchCategoryUsers(PageParamInfo pageParam) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("method", pageParam.getMediaType());
        params.add("offset", HashUtils.encodeOnlyMode(String.valueOf(pageParam.getOffset()), 1));
        // sex is sent only when positive.
        if (pageParam.sex > 0) {
            params.add("sex", Integer.valueOf(pageParam.sex));
        }
        addSign(params, "social");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/social/getCategoryUserList.php", params);
    }

    public static String buildUrlWithBundle(String urlStr, Bundle bundle) {
        RequestParams params = new RequestParams();
        // Every bundle entry except "url" becomes a param; a null or empty bundle adds nothing.
        if (!(bundle == null || bundle.size() <= 0)) {
            Iterator it = bundle.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                if (!"url".equals(key)) {
                    params.add(key, bundle.get(key));
                }
            }
        }
        // keepOld is true, so any sign, stemp or wapSid already in urlStr is dropped and only the
        // ones added here remain.
        addSign(params, "url");
        return buildUrlFull(urlStr, params, true, true);
    }

    public static ApiResponse chatPaymentService(long flowId) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // The flow id is encoded with encodeUserMode.
        params.add("key", HashUtils.encodeUserMode(String.valueOf(flowId), 1));
        addSignUser(params, "chat");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/wallet/paymentChatService.php", params);
    }

    public static String getRobRoutineTaskUrl() {
        return getHost(true) + "/webs/user/userRobRoutineTask.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getUserTagIndex1Url() {
        return getHost(true) + "/webs/tags/userTagIndex1.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getUserTagIndex2Url() {
        return getHost(true) + "/webs/tags/userTagIndex2.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getUserTagIndex3Url() {
        return getHost(true) + "/webs/tags/userTagIndex3.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getUserTagIndex4Url() {
        return getHost(true) + "/webs/tags/userTagIndex4.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getJifenIndexUrl() {
        return getHost(true) + "/webs/mall/jifenIndex.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getSpecificationUrl() {
        return getHost(true) + "/webs/user/specification.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getDisclaimerUrl() {
        return getHost(true) + "/webs/" + getAppShortName() + "/disclaimer.php?wapSid=" + buildWapSid(true, false);
    }

    public static ApiResponse chatGiveBackByOrder(long key, String orderId) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("model", "consume");
        // source is fixed at 108 and model at "consume".
        params.add("source", HashUtils.encodeUserMode(String.valueOf(108), 1));
        // A non-empty orderId wins and sends ordid; otherwise key goes out as fuid, the reverse
        // priority of chatGiveBack.
        if (!StringUtils.isEmptySafe(orderId)) {
            params.add("ordid", HashUtils.encodeUserMode(orderId, 1));
        } else {
            params.add("fuid", HashUtils.encodeUserMode(String.valueOf(key), 1));
        }
        addSignUser(params, "giveback");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/wallet/chatGiveBackOrder.php", params);
    }

    public static ApiResponse setBeeCome(int status) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // The status value is sent as is.
        params.add("beeCome", Integer.valueOf(status));
        addSignUser(params, "user");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setInfo.php", params);
    }

    public static String getAnchorApplyUrl() {
        return getHost(true) + "/webs/activitys/anchor_apply/index.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getGmCenterUrl() {
        return getHost(true) + "/webs/user/userGmCenter.php?wapSid=" + buildWapSid(true, false);
    }

    public static String getSetSocialUrl() {
        return getHost(true) + "/webs/user/setSocial.php?wapSid=" + buildWapSid(true, false);
    }

    public static ApiResponse setDisturb(int value) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // disturb goes to setInfo.php as a plain Integer.
        params.add("disturb", Integer.valueOf(value));
        addSignUser(params, "user");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/setInfo.php", params);
    }

    public static ApiResponse updateWorkAt(String workAt) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // The work-at string is sent as list.
        params.add("list", workAt);
        addSign(params, "work");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/core/updateWorkAt.php", params);
    }

    public static ApiResponse imgIdentify(int step) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // step is sent encoded under the name source.
        params.add("source", HashUtils.encodeOnlyMode(String.valueOf(step), 1));
        addSignUser(params, "identify");
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/core/imgIdentify.php", params);
    }


    public static ApiResponse uploadStreamFiles(SessionParam sessionParam, List<String> fileUrls) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        // Each URL is put under "upFile[]" through replace with a true flag, instead of add.
        for (String addFile : fileUrls) {
            params.replace("upFile[]", addFile, Boolean.valueOf(true));
        }
        params.add("token", sessionParam.name);
        params.add("appId", HashUtils.encodeUserMode(String.valueOf(sessionParam.getStartTime()), 1));
        params.add("aut", sessionParam.authType);
        addSignUser(params, "stream");
        params.signParams();
        // As in uploadStream, the host is empty and sessionParam.key is the whole target.
        return client.sendWithRetry("", sessionParam.key, params);
    }

    public static ApiResponse fastRegister(OpenAppParamInfo openAppParamInfo) {
        // stamp is read once and shared by stemp and the custom sign, as in register.
        long stamp = DateUtils.currentTimeSeconds();
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("phone", openAppParamInfo.phone);
        params.add("pwd", HashUtils.encodeOnly(openAppParamInfo.password));
        params.add("code", openAppParamInfo.code);
        params.add("udid", com.torleto.client.platform.device.DeviceInfo.getUniqueId());
        params.add("imei", com.torleto.client.platform.device.DeviceInfo.getDeviceId2());
        params.add("imsi", com.torleto.client.platform.device.DeviceInfo.getSimSerial());
        params.add("mac", NetworkState.getMacAddress2());
        params.add("token", PushManager.getPushToken(true));
        params.add("stemp", Long.valueOf(stamp));
        // thirdAuth is sent only when the third-party method is non-empty, and its value comes from
        // toOpenAppJson().
        if (!StringUtils.isEmptySafe(openAppParamInfo.method)) {
            params.add("thirdAuth", openAppParamInfo.toOpenAppJson());
        }
        // Same "@reg@" signature scheme as register, with this request's phone and raw password.
        params.add("sign", HashUtils.encodeOnly(com.torleto.client.platform.device.DeviceInfo.getUniqueId()
                + NetworkState.getMacAddress2() + stamp + "@reg@" + openAppParamInfo.phone + openAppParamInfo.password));
        params.signParams();
        return client.sendWithRetry(getHost(true), "/apps/user/fastReg.php", params);
    }

    public static ApiResponse setFashRegInfo(OpenAppParamInfo openAppParamInfo) {
        NetworkClient client = new NetworkClient();
        RequestParams params = new RequestParams();
        addWapSid(params);
        params.add("step", Integer.valueOf(openAppParamInfo.step));
        params.add("udid", com.torleto.client.platform.device.DeviceInfo.getUniqueId());
        // Step 2 sends the profile fields; other steps send only step and udid.
        if (openAppParamInfo.step == 2) {
            params.add("sex", Integer.valueOf(openAppParamInfo.sex));
            params.add("nickName", openAppParamInfo.nickname);
            params.add("birthday", openAppParamInfo.birthday);
            params.add("areaId", Long.valueOf(openAppParamInfo.cityId));
            params.add("headerUrl", openAppParamInfo.url);
        }
        addSignUser(params, "user");
        params.signParams();
        params.getParamList();
        return client.sendWithRetry(getHost(true), "/apps/user/setFashRegInfo.php", params);
    }
}

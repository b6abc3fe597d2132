/*
 * Wraps server calls for app settings, contacts, upgrades, verification codes, sharing, reports
 * and call prices. Most methods make one ApiRequests call and turn the ApiResponse into an
 * EventMessage. In it, first is the success flag, second a message or payload, and third an error
 * code or extra result. When the response is not enabled, its jsonText becomes the message.
 * loadSettings is the broad startup fetch: it runs one response through many ResponseParser steps
 * and stores rates, upgrade and shield state. parseUpgradeInfo and parseShield save their result
 * as JSON in AppSettings, so a later call with the cache flag reads it back without a request.
 */
package com.torleto.client.service;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.api.ApiRequests;
import com.torleto.client.api.ApiResponse;
import com.torleto.client.config.AppSettings;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.config2.JsonModelParser;
import com.torleto.client.config2.ResponseParser;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.Share.ShareConfig;
import com.torleto.client.model.asset.GroupList;
import com.torleto.client.model.media.AuthToken;
import com.torleto.client.model.overt.ClientShieldInfo;
import com.torleto.client.model.overt.ClientUpgrateInfo;
import com.torleto.client.model.param.CountdownParam;
import com.torleto.client.model.param.ConfigParams;
import com.torleto.client.model.param.CodeRequest;
import com.torleto.client.model.param.DetailPageInfo;
import com.torleto.client.model.param.ParamInfo;
import com.torleto.client.model.param.SessionParam;
import com.torleto.client.model.param.ShareParam;
import com.torleto.client.storage.AccountManager;
import com.torleto.client.data.storage.AudioMediaTimeDao;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.storage.JsonBlobCache;
import com.torleto.client.storage.ShareInfoProvider;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.vip.ChatCache;
import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.Media.ImageTypes;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.MediaManager;
import com.torleto.platform.tools.UiUtils;

public class ConfigService extends ParamService {

    /**
     * 设置
     */
    public static EventMessage loadSettings(boolean cache){

        // Starts as failure; first becomes true only after the whole settings response has been
        // stored.
        EventMessage second = new EventMessage(false);

        /**
         * 获取Core数据
         */
        ApiResponse hResponse = ApiRequests.fetchMain(false);
        if (hResponse.enabled) {
            if (hResponse.isSuccess()) {
                JSONObject jResult = hResponse.getResult();
                if (jResult != null) {
                    // Runs before any parsing, so the config row exists for the ConfigStore writes
                    // further down.
                    ConfigStore.ensureRow();

                    // Categories are parsed again only when the server sets update to 1; a missing
                    // or 0 value keeps the stored ones.
                    int cnt = JsonUtils.getIntegerOr(jResult,"update", 0);
                    if (cnt == 1) {
                        if (!ResponseParser.parseCates(jResult)) {
                            // A failed category parse marks the cached response for refresh. If
                            // core data state is 0, the method stops with a network error and
                            // first false; otherwise it goes on with the old categories.
                            hResponse.updateCache(true);
                            if(AppSettings.getCoreDataState() == 0) {
                                second.setSecond(UiUtils.getString(R.string.http_network_error));
                                return second;
                            }
                        }
                    }

                    AppSettings.setCoreDataTime(true);

                    // Missing keys store 0.0 for each rate and 100 for transMin; for example, a
                    // response without transMin stores 100.
                    AppSettings.setUserTransRate(JsonUtils.getDoubleOr(jResult,"transRate", 0.0));
                    AppSettings.setUserTaxRate(JsonUtils.getDoubleOr(jResult,"taxRate", 0.0));
                    AppSettings.setUserPayRate(JsonUtils.getDoubleOr(jResult,"payRate", 0.0));

                    AppSettings.setUserTransMin(JsonUtils.getIntegerOr(jResult,"transMin", 100));

                    /**
                     * 版本
                     */
                    parseUpgradeInfo(jResult, false);

                    /*
                     * 版本屏蔽
                     */
                    parseShield(jResult, false);

                    // Upgrade and shield state above were parsed with the cache flag false, so
                    // they were read from this response and saved again.
                    ResponseParser.parseConfig(jResult);
                    ResponseParser.parseFunBtns(jResult);
                    ResponseParser.parseIndexCate(jResult);
                    ResponseParser.parseSettings(jResult);

                    saveCoterieCates(jResult);

                    // Hosts come from the nested domain object; without that object, parseHosts is
                    // not called.
                    JSONObject domainJson = JsonUtils.getJsonObject(jResult, "domain");
                    if (domainJson != null) {
                        ResponseParser.parseHosts(domainJson, false);
                    }

                    ResponseParser.parseContactFilter(jResult);
                    ResponseParser.parseSensitiveFilter(jResult);
                    // the online-time settings "on|rank|memberType|maxDuration|interval" (OnlineDurationManager)
                    ConfigStore.setLabel(JsonUtils.getStringOr(jResult, "onlineTime", ""));

                    second.setFirst(true);

                } else {
                    // A successful status with no result counts as a network error, and the cached
                    // response is marked for refresh.
                    second.setSecond(UiUtils.getString(R.string.http_network_error));
                    second.setFirst(false);

                    hResponse.updateCache(true);
                }
            } else {
                second.setFirst(false);
                // On a server failure, the code goes in third; the not-enabled branch below leaves
                // third unset.
                second.setThird(hResponse.getCode());

                second.setSecond(hResponse.getErrorMessage());
            }
        } else {
            second.setFirst(false);
            second.setSecond(hResponse.jsonText);
        }

        return second;
    }

    /**
     * Fetches the gift list and saves the raw result with JsonBlobCache. If the request fails or
     * the list cannot be parsed, the list saved by an earlier call is returned instead, still with
     * first true.
     */
    public static EventMessage loadUserProfile() {
        EventMessage second = new EventMessage(false);
        GroupList gList;

        ApiResponse hResponse = ApiRequests.fetchGiftList();
        if(hResponse.enabled){
            if(hResponse.isSuccess()){
                JSONObject jResult = hResponse.getResult();
                if(jResult != null){
                    gList = ResponseParser.parseGiftList(jResult);
                    if (gList != null) {
                        second.setFirst(true);
                        second.setSecond(gList);

                        // 保存数据
                        JsonBlobCache.saveJson(jResult);

                        return second;
                    }
                }

                second.setSecond(UiUtils.getString(R.string.http_network_error));

                // The cached response is marked for refresh, and control falls through to the
                // stored copy below.
                hResponse.updateCache(true);
                second.setFirst(false);
            } else {
                second.setFirst(false);
                hResponse.updateCache(true);
                second.setThird(hResponse.getCode());
                second.setSecond(hResponse.getErrorMessage());
            }
        }

        // 加载缓存数据
        gList = JsonBlobCache.loadConfig();
        // A list from an earlier successful call replaces the error message set above.
        if (gList != null) {
            second.setFirst(true);
            second.setSecond(gList);
            return second;
        }

        // Neither the request nor the store gave a list, so the response text is returned as the
        // message.
        second.setFirst(false);
        second.setSecond(hResponse.jsonText);
        return second;
    }

    /**
     * On success, saves an alias mapped to params.id. The alias joins the user's verifyStatus from
     * ChatCache with params.suffix; for example, 2 and _a give 2_a.
     */
    public static EventMessage addContact(CountdownParam params) {
        EventMessage msgRes = new EventMessage();

        ApiResponse hResponse = ApiRequests.sendGift(params);
        if(hResponse.enabled) {
            if (hResponse.isSuccess()) {
                msgRes.setSuccess(true);

                String chId = ChatCache.getInstance().loadUser(params.id, true).verifyStatus + params.suffix;

                UserProfileDao.saveAlias(chId, params.id);
            } else {
                msgRes.setSecond(hResponse.getErrorMessage());
            }
        } else {
            msgRes.setSecond(hResponse.jsonText);
        }

        // On failure the response goes with the message, for its link (GiftDialog reads getClient).
        if(!msgRes.isSuccess()){
            msgRes.setClient(hResponse);
        }

        return msgRes;
    }

    /**
     * Works like addContact without the alias step: only the outcome is reported, and the response
     * is attached on failure.
     */
    public static EventMessage removeContact(CountdownParam params) {
        EventMessage msgRes = new EventMessage();

        ApiResponse hResponse = ApiRequests.giveGratuity(params);
        if(hResponse.enabled) {
            if (hResponse.isSuccess()) {
                msgRes.setSuccess(true);
            } else {
                msgRes.setSecond(hResponse.getErrorMessage());
            }
        } else {
            msgRes.setSecond(hResponse.jsonText);
        }

        if(!msgRes.isSuccess()){
            msgRes.setClient(hResponse);
        }

        return msgRes;
    }

    /**
     * Returns the parsed token and stores it in UserTipsPrefs. It returns null when the request
     * fails, the result is empty, parsing fails or an exception is thrown.
     */
    public static AuthToken loadCoterieInfo(){
        AuthToken token;

        ApiResponse hResponse = ApiRequests.fetchInterimMedia();
        if(hResponse.enabled) {
            if (hResponse.isSuccess()) {
                try {
                    JSONObject jResult = hResponse.getResult();
                    if (jResult != null) {
                        token = new AuthToken();
                        if (JsonModelParser.parseServerInfo(jResult, token)) {

                            UserTipsPrefs.setInterimMedia(token);
                            return token;
                        }
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
            } else {
                // Server failures are also dispatched as an event through JsonModelParser.
                JsonModelParser.dispatchEventMessage(hResponse);
            }
        }

        return null;
    }

    /**
     * 加载升级
     */

    public static ClientUpgrateInfo loadUpgradeInfo() {
        // Every failure gives an info object with state -1 and the error text as its description,
        // so the result is never null.
        ClientUpgrateInfo upgrate;

        ApiResponse hResponse = ApiRequests.fetchUpgrade();
        if (hResponse.enabled) {
            if (hResponse.isSuccess()) {
                // Unlike parseUpgradeInfo, this path does not store the result in AppSettings.
                upgrate = parseUpgrade(hResponse.getResult());
            } else {
                upgrate = new ClientUpgrateInfo();
                upgrate.m_updateState = -1;
                upgrate.m_desc = hResponse.getErrorMessage();
            }
        } else {
            upgrate = new ClientUpgrateInfo();
            upgrate.m_updateState = -1;
            upgrate.m_desc = hResponse.jsonText;
        }

        return upgrate;
    }

    /**
     * 解析缓存是否有版本信息，否重新解析
     * @param jResult
     * @param cache
     * @return
     */
    public static ClientUpgrateInfo parseUpgradeInfo(JSONObject jResult, boolean cache) {

        ClientUpgrateInfo upgrate;

        // With cache set, jResult is ignored and the JSON saved under coreupgrate by an earlier
        // non-cache call is parsed back.
        if(cache){
            String sVer = AppSettings.getString("coreupgrate", null);
            return JsonUtils.parseObject(sVer, ClientUpgrateInfo.class);
        }

        upgrate = new ClientUpgrateInfo();

        // A missing result or upgrade object gives state -1 and is not saved, so the stored copy
        // from the last good response remains.
        if (jResult == null) {
            upgrate.m_updateState = -1;
            upgrate.m_desc = UiUtils.getString(R.string.http_network_error);
        } else {
            JSONObject ugObject = JsonUtils.getJsonObject(jResult, "upgrate");
            if (ugObject == null) {
                upgrate.m_updateState = -1;
                upgrate.m_desc = UiUtils.getString(R.string.http_network_error);
            } else {

                // Status 0 keeps only the message; any other status also fills the download
                // fields. For example, status 1 with version 2.0 and length 1048576 gives those
                // values, and downUrl is empty when downurl is absent.
                int state = JsonUtils.getIntegerOr(ugObject, "status", 0);

                upgrate.m_updateState = state;

                upgrate.m_desc = JsonUtils.getStringOr(ugObject, "msg", "");

                // 需要更新
                if (state != 0) {
                    upgrate.m_downUrl = JsonUtils.getStringOr(ugObject, "downurl", "");
                    upgrate.m_newVersion = JsonUtils.getStringOr(ugObject, "version", "");
                    upgrate.m_packetSize = JsonUtils.getLongOr(ugObject, "length", 0L);
                }

                // Saved only when the upgrade object was present.
                AppSettings.putString("coreupgrate", JsonUtils.toJsonString(upgrate));
            }
        }

        return upgrate;
    }

    /**
     * jObjec解析版本号
     * @param jObject
     * @return
     */
    public static ClientUpgrateInfo parseUpgrade(JSONObject jObject) {
        // Same parsing as parseUpgradeInfo, without the cache branch or the saving step.
        ClientUpgrateInfo upgrate = new ClientUpgrateInfo();
        if (jObject == null) {
            upgrate.m_updateState = -1;
            upgrate.m_desc = UiUtils.getString(R.string.http_network_error);
        } else {
            JSONObject ugObject = JsonUtils.getJsonObject(jObject,"upgrate");
            if (ugObject == null) {
                upgrate.m_updateState = -1;
                upgrate.m_desc = UiUtils.getString(R.string.http_network_error);
            } else {

                int state = JsonUtils.getIntegerOr(ugObject,"status", 0);

                upgrate.m_updateState = state;

                upgrate.m_desc = JsonUtils.getStringOr(ugObject,"msg", "");

                // 需要更新
                if (state != 0) {
                    upgrate.m_downUrl = JsonUtils.getStringOr(ugObject,"downurl", "");
                    upgrate.m_newVersion = JsonUtils.getStringOr(ugObject,"version", "");
                    upgrate.m_packetSize = JsonUtils.getLongOr(ugObject,"length", 0L);
                }
            }
        }

        return upgrate;
    }

    /**
     * 请求验证码: local 时取图片验证码, 否则发短信验证码
     * @param codeRequest
     * @return
     */
    public static EventMessage requestVerificationCode(CodeRequest codeRequest){

        EventMessage msgRes = new EventMessage(false);
        ApiResponse hResponse;

        // local requests an image code. The response counts as good only when its remark is an
        // image MIME type; the source is then returned in second.
        if(codeRequest.local){
            hResponse = ApiRequests.getImageIdentifyCode(codeRequest);
            if(hResponse.enabled){
                if(ImageTypes.isImageMime(hResponse.remark)){
                    msgRes.setFirst(true);
                    msgRes.setSecond(hResponse.source);
                } else {
                    // A non-image body is read from the source file into jsonText before the code
                    // and message are taken from the response.
                    hResponse.jsonText = MediaManager.readTextFile(hResponse.source);
                    msgRes.setFirst(false);
                    msgRes.setThird(hResponse.getCode());
                    msgRes.setSecond(hResponse.getErrorMessage());
                }
            } else {
                msgRes.setFirst(false);
                msgRes.setSecond(hResponse.jsonText);
            }

            return msgRes;
        }

        hResponse = ApiRequests.getValidateCode(codeRequest);
        if(hResponse.enabled){
            if(hResponse.isSuccess()){
                msgRes.setFirst(true);
                // On success, the server message is still passed in second for display.
                msgRes.setSecond(hResponse.getErrorMessage());
            } else {
                msgRes.setFirst(false);
                msgRes.setThird(hResponse.getCode());
                msgRes.setSecond(hResponse.getErrorMessage());
            }
        } else {
            msgRes.setFirst(false);
            msgRes.setSecond(hResponse.jsonText);
        }

        return msgRes;
    }

    /**
     * testTryHs decides whether a shield object exists. A missing or negative value returns null
     * and keeps the stored copy; 1 sets the main flag, and any other non-negative value clears it.
     * testTryHcs sets the version flag the same way, so testTryHs 0 with testTryHcs 1 gives main
     * false and version true.
     */
    public static ClientShieldInfo parseShield(JSONObject object, boolean cached) {

        ClientShieldInfo shield = null;

        try {

            if (cached) {
                String sVer = AppSettings.getString("coreshield", null);
                return JsonUtils.parseObject(sVer, ClientShieldInfo.class);
            }

            if (object == null) return null;

            int iMain = JsonUtils.getIntegerOr(object, "testTryHs", -1);
            if (iMain <= -1) return null;

            shield = new ClientShieldInfo();
            shield.m_mainShield = iMain == 1;
            
            int iVer = JsonUtils.getIntegerOr(object, "testTryHcs", -1);
            shield.m_versionShield = iVer == 1;

            // Saved under coreshield so that a later call with cached true returns these flags.
            AppSettings.putString("coreshield", JsonUtils.toJsonString(shield));

            PlatformContext.resetShieldInfo();

            return shield;
        }catch (Exception ignored){}

        // Reached only after an exception; returns the partly built object, or null.
        return shield;
    }

    public static void saveCoterieCates(JSONObject jResult){
        JSONArray jcates = JsonUtils.getJsonArray(jResult, "coterieCate");
        // A missing or empty array leaves the stored categories unchanged.
        if(jcates != null && jcates.size() > 0) {

            ConfigStore.setExtra(jcates.toJSONString());
        }
    }

    /**
     * first true means the call was answered: third is false for a plain success and true when the
     * server asks for a new login. Every other outcome reports failure with the message.
     */
    public static EventMessage checkStatus(String code){

        EventMessage second = new EventMessage(false);

        ApiResponse hResponse = ApiRequests.checkUserReg(code);
        if(hResponse.enabled) {
            if(hResponse.isSuccess()) {
               second.setFirst(true);
               second.setThird(false);

               return second;
            }

            // relogin
            if (hResponse.isRelogin()) {
                second.setFirst(true);
                second.setThird(true);
                return second;
            }
        }

        second.setFirst(false);
        second.setSecond(hResponse.getErrorMessage());
        return second;
    }

    public static EventMessage checkByCode(int oppCmd, String message){

        EventMessage second = new EventMessage(false);

        // An empty message returns failure without making a request and without a message.
        if(TextUtils.isEmpty(message)){
            return second;
        }

        ApiResponse hResponse = ApiRequests.updatePushInfo(oppCmd, message);

        if(hResponse.isSuccess()) {
            if(hResponse.isSuccess()) {
                second.setFirst(true);
                return second;
            }
        }

        second.setFirst(false);
        second.setSecond(hResponse.getErrorMessage());
        return second;
    }

    public static EventMessage requestByAction(DetailPageInfo params){

        EventMessage second = new EventMessage(false);

        // Both outcomes carry the server message in second; only first differs.
        ApiResponse hResponse = ApiRequests.shareOk(params);
        if(hResponse.enabled) {
            if(hResponse.isSuccess()) {

                second.setSecond(hResponse.getErrorMessage());
                second.setFirst(true);

                return second;
            } else {
                second.setSecond(hResponse.getErrorMessage());
            }
        } else {
            second.setSecond(hResponse.jsonText);
        }

        second.setFirst(false);
        return second;
    }

    public static EventMessage syncTime(String lastId, boolean cid){

        EventMessage msgRes = new EventMessage(false);

        // On success, the stored audio time records are deleted. With cid set, they are deleted
        // for lastId parsed as a number, otherwise for the logged-in user; for example, lastId 42
        // with cid true clears user 42.
        ApiResponse hResponse = ApiRequests.bindSpread(lastId, cid);
        if(hResponse.enabled) {
            if(hResponse.isSuccess()) {
                msgRes.setSecond(hResponse.getErrorMessage());

                if (cid) {
                    AudioMediaTimeDao.deleteUserAudioDatas(StringUtils.parseLong(lastId));
                } else {
                    AudioMediaTimeDao.deleteUserAudioDatas(UserSession.userId.longValue());
                }

                msgRes.setFirst(true);
                return msgRes;

            } else {
                JsonModelParser.dispatchEventMessage(hResponse);
                msgRes.setSecond(hResponse.getErrorMessage());
            }
        } else {
            msgRes.setSecond(hResponse.jsonText);
        }

        msgRes.setFirst(false);
        return msgRes;
    }

    public static EventMessage applyDetail(ShareParam shareParam){

        EventMessage msgRes = new EventMessage(false);

        ApiResponse hResponse = ApiRequests.getShareConfig(shareParam);
        if(hResponse.enabled) {
            // Success does not depend on the result: an empty result still returns first true.
            // Only a present result is parsed into a ShareConfig and applied through
            // ShareInfoProvider.
            if(hResponse.isSuccess()) {

                JSONObject result = hResponse.getResult();

                if(result != null) {
                    ShareConfig shareConfig = new ShareConfig();
                    ResponseParser.parseShare(result, shareConfig);

                    ShareInfoProvider.applyShare(shareConfig, result);

                }

                msgRes.setFirst(true);
                return msgRes;
            } else {
                // On a server failure, second stays unset; the dispatch is the only report.
                JsonModelParser.dispatchEventMessage(hResponse);
            }
        } else {
            msgRes.setSecond(hResponse.jsonText);
        }

        msgRes.setFirst(false);
        return msgRes;
    }

    public static EventMessage requestByType(ParamInfo params, int cmd){

        EventMessage second = new EventMessage(false);

        ApiResponse hResponse = null;

        // cmd 1 sends a report and cmd 2 sends feedback.
        if(cmd == 1)
            hResponse = ApiRequests.reportUser(params);
        else if(cmd == 2)
            hResponse = ApiRequests.userFeedback(params);

        if(hResponse.enabled) {
            if(hResponse.isSuccess()) {

                try{

                    JSONObject jResult = hResponse.getResult();

                    if(jResult != null){

                        // Step 1 expects login parameters in the result. Later steps expect an id,
                        // which must be positive and is stored as the start time; for example, an
                        // id of 0 or a missing id fails.
                        if(params.getStep() == 1) {
                            if(JsonModelParser.parseLoginParams(jResult, params)){
                                second.setSecond(hResponse.getErrorMessage());
                                second.setFirst(true);
                                return second;
                            }
                        } else {
                            long id = JsonModelParser.parseIdOrDefault(jResult, 0L);
                            if(id > 0){
                                params.setStartTime(id);

                                second.setSecond(hResponse.getErrorMessage());
                                second.setFirst(true);

                                return second;
                            }
                        }
                    }

                } catch (Exception e){
                    AppLogs.logException(e);
                }

                // A successful call whose result could not be used returns the generic explanation
                // string, with first false.
                second.setSecond(UiUtils.getString(R.string.error_explain));
                return second;

            } else {
                JsonModelParser.dispatchEventMessage(hResponse);
                second.setSecond(hResponse.getErrorMessage());
            }

        } else if(hResponse.timeout == 888){
            // A not-enabled response with timeout 888 is dispatched like a server failure; other
            // not-enabled responses only return their text.
            JsonModelParser.dispatchEventMessage(hResponse);
            second.setSecond(hResponse.getErrorMessage());
        } else {
            second.setSecond(hResponse.jsonText);
        }

        return second;
    }

    public static EventMessage requestConfig(ConfigParams params){

        EventMessage second = new EventMessage(false);

        ApiResponse hResponse = ApiRequests.fetchAdList(params);
        if(hResponse.enabled){
            if(hResponse.isSuccess()){
                ResponseParser.parseBanners(hResponse.getResult());

                second.setFirst(true);

                // The cached response is marked for refresh whether or not the call succeeded.
                hResponse.updateCache(true);

                return second;
            } else {
                second.setFirst(false);
                hResponse.updateCache(true);

                // A server failure returns without a message.
                return second;
            }
        } else {
            second.setSecond(hResponse.jsonText);
            second.setFirst(false);
        }

        return second;
    }

    /**
     * 获取语音通话费率
     */
    public static EventMessage loadVoiceChatConfig() {

        EventMessage second = new EventMessage(false);

        ApiResponse hResponse = ApiRequests.fetchVirtualConfig();
        if(hResponse.enabled){
            if(hResponse.isSuccess()){
                JSONObject jResult = hResponse.getResult();

                if(jResult != null) {
                    // The three price arrays are stored as JSON strings through AccountManager;
                    // first is true once they are saved.
                    JSONArray jSound = JsonUtils.getJsonArray(jResult, "talk_voice");
                    JSONArray jVideo = JsonUtils.getJsonArray(jResult, "talk_video");
                    JSONArray jTMsg = JsonUtils.getJsonArray(jResult, "chat");

                    AccountManager.saveChatPrices(jSound.toJSONString(), jVideo.toJSONString(), jTMsg.toJSONString());

                    second.setFirst(true);
                    return second;
                }
            }
        }

        second.setFirst(false);
        return second;
    }

    public static EventMessage checkAccount(String account){

        EventMessage second = new EventMessage(false);

        // Success needs an enabled, successful response with a non-null result; no message is
        // returned either way.
        ApiResponse hResponse = ApiRequests.updateWorkAt(account);
        if(hResponse.enabled) {
            if(hResponse.isSuccess()) {

                JSONObject jResult = hResponse.getResult();

                if (jResult != null) {
                    second.setFirst(true);
                    return second;
                }
            }
        }

        second.setFirst(false);
        return second;
    }

    public static EventMessage loadParam(int cmd){

        EventMessage second = new EventMessage(false);
        ApiResponse hResponse =  ApiRequests.imgIdentify(cmd);

        if(hResponse.enabled) {
            if(hResponse.isSuccess()) {
                JSONObject jResult = hResponse.getResult();
                if(jResult != null) {

                    SessionParam params = new SessionParam();

                    // Success is reported even when the result does not parse into login
                    // parameters. Only a parsed SessionParam is returned, in third, together with
                    // the message.
                    if (JsonModelParser.parseLoginParams(jResult, params)) {
                        second.setSecond(hResponse.getErrorMessage());

                        second.setThird(params);

                        second.setFirst(true);
                        return second;
                    } else {
                        second.setFirst(true);
                        return second;
                    }
                }
            }
       }

        second.setFirst(false);
        return second;
    }
}

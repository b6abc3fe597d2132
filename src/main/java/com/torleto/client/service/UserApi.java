/*
 * Wraps user server calls in static methods. Most send one ApiRequests call, check that a response
 * arrived (enabled) and that the server reported success, then parse the result JSON into models
 * and write them to local stores such as the user manager, session, profile, record and auth
 * tables and app settings. Each request method returns an EventMessage: first is the outcome,
 * second a message or data, and third a code, model or flag that varies by method. Login paths
 * decode the IM token with the SHA-1 hex of the login token before saving. Several fetches fall
 * back to local caches, and many post EventBus intents carrying a "nofince" extra.
 */
package com.torleto.client.service;

import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.api.ApiRequests;
import com.torleto.client.api.ApiResponse;
import com.torleto.client.api.ClientSession;
import com.torleto.client.config.AppSettings;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.ActivityStackBase;
import com.torleto.client.constant.UserSession;
import com.torleto.client.cache.StoreRegistry;
import com.torleto.client.config2.CoterieJsonParser;
import com.torleto.client.config2.JsonModelParser;
import com.torleto.client.config2.ResponseParser;
import com.torleto.client.config2.UserDetailParser;
import com.torleto.client.storage.CallQuotaStore;
import com.torleto.client.storage.CityStore;
import com.torleto.client.storage.ClientUserManager;
import com.torleto.client.storage.ExtraDataDao;
import com.torleto.client.storage.RecordDao;
import com.torleto.client.data.storage.SignInStore;
import com.torleto.client.storage.UserInfoDao;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.storage.UserTagStore;
import com.torleto.client.model.TimeRange;
import com.torleto.client.model.activity.SignInInfo;
import com.torleto.client.model.asset.Catalog;
import com.torleto.client.model.asset.GiftItem;
import com.torleto.client.model.asset.Goods;
import com.torleto.client.model.asset.GoodsList;
import com.torleto.client.model.asset.ItemDetail;
import com.torleto.client.model.chat.ChatRecord;
import com.torleto.client.model.chat.ChatSession;
import com.torleto.client.model.task.LevelInfo;
import com.torleto.client.model.media.AuthToken;
import com.torleto.client.model.overt.PromotionsInfo;
import com.torleto.client.model.overt.SystemTipInfo;
import com.torleto.client.model.overt.UserPersonalityTagInfo;
import com.torleto.client.model.overt.UserPublicTagInfo;
import com.torleto.client.model.param.AccountInfo;
import com.torleto.client.model.param.PhoneLoginInfo;
import com.torleto.client.model.param.BaseStatusParamInfo;
import com.torleto.client.model.param.FollowStatusParamInfo;
import com.torleto.client.model.param.IntParamInfo;
import com.torleto.client.model.param.LoginParam;
import com.torleto.client.model.param.OpenAppParamInfo;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.model.param.RegisterInfo;
import com.torleto.client.model.param.PushTypeParamInfo;
import com.torleto.client.model.param.StatParam;
import com.torleto.client.model.param.TextParamInfo;
import com.torleto.client.model.param.ThirdLoginInfo;
import com.torleto.client.model.cp.ChatItem;
import com.torleto.client.model.cp.ChatListInfo;
import com.torleto.client.model.cp.MoneyRecord;
import com.torleto.client.model.user.AuthInfo;
import com.torleto.client.model.user.ChatPrice;
import com.torleto.client.model.user.ExtendedUserDetail;
import com.torleto.client.model.user.PaymentInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.model.user.VoiceMessage;
import com.torleto.client.platform.BRExt;
import com.torleto.client.platform.im.NimSessionManager;
import com.torleto.client.platform.push.PushManager;
import com.torleto.client.task.TaskFactory;
import com.torleto.client.task.TaskManager;
import com.torleto.client.task.schedule.TaskTrigger;
import com.torleto.client.vip.ChatCache;
import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.HashUtils;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户相关接口的业务封装。
 * <p>
 * 调用 {@link ApiRequests} 发起请求，解析返回数据并同步到本地存储，
 * 结果以 {@link EventMessage} 返回。
 */
public class UserApi extends ParamService {


    /**
     * 使用验证码登录。
     * 成功后保存用户信息、处理首次登录任务并建立推送连接。
     *
     * @param loginParam 登录参数
     * @return {@link EventMessage} 封装登录结果
     */
    public static EventMessage loginByCode(LoginParam loginParam) {
        // This method uses the no-argument constructor, unlike most methods here. On success both
        // setSuccess and setFirst are written; a rejection sets only first.
        EventMessage eventMessage = new EventMessage();
        // The register response carries uid, token and imToken, which are stored below as the
        // signed-in user. When enabled is false no usable response came back, and only the raw
        // jsonText is reported in second.
        ApiResponse apiResponse = ApiRequests.register(loginParam);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                eventMessage.setSuccess(true);
                ExtendedUserDetail user = new ExtendedUserDetail();
                // roomName and roomCover hold the phone and password from the request.
                // loginWithSession stores the same pair, or the returned authToken in place of the
                // password.
                user.roomName = loginParam.phone;
                user.roomCover = loginParam.password;
                // Precondition: loginParam.nickname must be non-null, because trim is called on it
                // and this method has no catch block.
                user.name = loginParam.nickname.trim();
                user.memberType = loginParam.memberType;
                user.birthday = loginParam.birthday;
                // Missing fields fall back to uid 0 and empty token strings instead of failing, so
                // a malformed success still saves a user with those values.
                user.userId = JsonUtils.getLongOr(apiResponse.getResult(), "uid", 0L);  // 用户 ID，从服务器响应中提取
                user.ownerNickname = JsonUtils.getStringOr(apiResponse.getResult(), "token", "");  // 登录 token
                user.ownerAvatar = JsonUtils.getStringOr(apiResponse.getResult(), "imToken", "");  // IM 通信令牌
                // The IM token is decoded only when present, keyed by the SHA-1 hex of the login
                // token read just above. The login token must therefore be read first. Every login
                // path and changePassword repeat this step.
                if (!TextUtils.isEmpty(user.ownerAvatar))
                    user.ownerAvatar = HashUtils.decodeWithUser(HashUtils.sha1Hex(user.ownerNickname), user.ownerAvatar, 1);  // 解码 IM 令牌
                // headerUrl and rt are read from the root JSON through getJson, not from the
                // result object that holds uid and the tokens.
                user.headerUrl = JsonUtils.getStringOr(apiResponse.getJson(), "headerUrl", "");
                user.chargeFlag = JsonUtils.getIntegerOr(apiResponse.getJson(), "rt", 0);
                // New sessions start with camera and microphone on and the speaker off;
                // loginWithSession sets the same three defaults.
                user.cameraEnabled = true;
                user.micEnabled = true;
                user.speakerEnabled = false;

                // 持久化用户信息到本地存储
                ChatCache.getInstance().clearAll();
                // The chat cache is cleared just before this line. The new user is then written to
                // the user manager, the profile table and the session, in that order.
                ClientUserManager.saveUser(user);  // 保存用户到用户管理器
                UserProfileDao.saveProfile(user);  // 保存用户资料到数据库
                UserSession.saveUserInfo(user);    // 保存到会话信息
                // Here the task trigger runs on every successful register, whereas
                // loginWithSession runs it only when saveUser returns 0 or 1.
                TaskTrigger.triggerTask(3, true);

                // 注册时附带的媒体文件，按服务器返回的 mediaResult 继续处理
                if (!TextUtils.isEmpty(loginParam.mediaPath)) {
                    JSONObject mediaResult = JsonUtils.getJsonObject(apiResponse.getResult(), "mediaResult");
                    if (mediaResult != null) {
                        // The request object is changed in place: a type 2 IntParamInfo with the
                        // local path and flag set is attached to loginParam and then filled from
                        // mediaResult. The outcome of parseLoginParams does not affect the login
                        // result.
                        loginParam.paramInfo = new IntParamInfo();
                        loginParam.paramInfo.setType(2);
                        loginParam.paramInfo.setLocalPath(loginParam.mediaPath);
                        loginParam.paramInfo.setFlag(true);
                        JsonModelParser.parseLoginParams(mediaResult, loginParam.paramInfo);
                    }
                }

                // First-login work is queued only while isFirstLoginDefault holds. isFirstLogin is
                // then called with its return value discarded; every full login path repeats this
                // pair.
                if (AppSettings.isFirstLoginDefault()) {
                    TaskManager.getInstance().submitTask(TaskFactory.createCollectTask());
                    AppSettings.isFirstLogin();
                }

                // third carries the ExtendedUserDetail on success but the server code on
                // rejection, so callers must check first before treating third as a user.
                eventMessage.setFirst(true);
                eventMessage.setThird(user);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                // Push token state is synced only on this success path, after the user has been
                // saved everywhere.
                PushManager.syncTokenState();
                return eventMessage;
            } else {
                // On a server rejection the message and the server code are set, as the register
                // group reads them (100002 sends it back to the phone step).
                eventMessage.setFirst(false);
                eventMessage.setThird(apiResponse.getCode());
                eventMessage.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            // Without a response first is not set here and keeps the value the constructor gave
            // it; second holds the raw response text.
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }

    /**
     * 使用账号密码登录。
     * 先清理 Activity 栈并退出 IM，再调用 {@link #loginWithSession}。
     *
     * @param userName 用户名
     * @param password 密码
     * @return {@link EventMessage} 封装登录结果
     */
    public static EventMessage loginByPassword(String userName, String password) {
        // The base activity stack is cleared and IM is logged out before the request, so both
        // happen even when the login then fails; the open screens stay.
        ActivityStackBase.getInstance().clearStack();
        NimSessionManager.getInstance().logout2();
        // The arguments are: session null, so the broadcast is sent; autoLogin true;
        // legacyValLogin false, so promotions are not parsed; isVip false, so the password is kept
        // in roomCover; doLogin false, so locked is false; signupRequest true. A successful login
        // logs IM in again, as ClientSession.login does.
        EventMessage result = loginWithSession(null, userName, password, true, false, false, false, true);
        // Boolean.TRUE.equals treats a null first like false, so IM logs in again only on an
        // explicit success. That includes a regStep 1 result, which stops before the full login
        // steps.
        if (Boolean.TRUE.equals(result.getFirst())) NimSessionManager.getInstance().login2();
        return result;
    }


    /**
     * 调用登录接口。
     * regStep 为 1 时只保存用户并切换登录模式；否则完成完整登录流程。
     *
     * @param session        会话对象，为 null 时登录成功后发送服务广播
     * @param userName       用户名
     * @param password       密码
     * @param autoLogin      未使用
     * @param legacyValLogin 是否解析优惠活动信息
     * @param isVip          为 true 时保存服务器返回的 authToken，否则保存密码
     * @param doLogin        是否置 locked 标记
     * @param signupRequest  传给登录接口的参数
     * @return {@link EventMessage} 封装登录结果，extra 为注册步骤
     */
    public static EventMessage loginWithSession(ClientSession session, String userName, String password, boolean autoLogin, boolean legacyValLogin, boolean isVip, boolean doLogin, boolean signupRequest) {
        EventMessage eventMessage = new EventMessage(false);
        // isVip and signupRequest go into the request. isVip also decides below whether roomCover
        // keeps the typed password or the returned authToken.
        ApiResponse apiResponse = ApiRequests.login(userName, password, isVip, signupRequest);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    ExtendedUserDetail user = new ExtendedUserDetail();
                    user.roomName = userName;

                    // 从服务器响应中提取用户信息
                    JSONObject realJson = apiResponse.getResult();
                    user.userId = JsonUtils.getLongOr(realJson, "uid", 0L);  // 用户 ID
                    // token and imToken are read without defaults and may be null.
                    // TextUtils.isEmpty accepts null, so a missing IM token is left as it is.
                    user.ownerNickname = JsonUtils.getString(realJson, "token");  // 登录 token
                    user.ownerAvatar = JsonUtils.getString(realJson, "imToken");  // IM 通信令牌
                    // regStep defaults to 0, which takes the full login branch; only a value of
                    // exactly 1 takes the short branch.
                    user.regStep = JsonUtils.getIntegerOr(realJson, "regStep", 0);  // 注册步骤
                    if (!TextUtils.isEmpty(user.ownerAvatar))
                        user.ownerAvatar = HashUtils.decodeWithUser(HashUtils.sha1Hex(user.ownerNickname), user.ownerAvatar, 1);  // 解码 IM 令牌
                    // cTopicLevel is written to the tip prefs before the branch, so both branches
                    // update it; -1 is stored when the key is absent.
                    UserTipsPrefs.putInt("cTopicLevel", JsonUtils.getIntegerOr(realJson, "cTopicLevel", -1));

                    user.speakerEnabled = false;
                    user.micEnabled = true;
                    user.cameraEnabled = true;

                    // Example: isVip true stores the server's authToken in roomCover; isVip false
                    // stores the password passed in by the caller.
                    if (isVip)
                        user.roomCover = JsonUtils.getString(realJson, "authToken");
                    else
                        user.roomCover = password;

                    // locked mirrors doLogin, and muted is reset to false for this login.
                    if (doLogin)
                        user.locked = true;
                    else
                        user.locked = false;

                    user.muted = false;

                    // The session is saved before branching, so both paths leave UserSession
                    // holding the new uid and token, even if a later step throws.
                    UserSession.saveUserInfo(user);  // 保存登录 ID 和 Token 到会话

                    // Short branch: only the user manager save and login mode 2 happen. The
                    // settings row, tip reset, promotion and system tip parsing, task trigger and
                    // service broadcast are all skipped.
                    if (user.regStep == 1) {
                        ClientUserManager.saveUser(user);  // 保存用户到用户管理器
                        ClientUserManager.setLoginMode(2);
                    } else {
                        if (AppSettings.isFirstLoginDefault()) {
                            TaskManager.getInstance().submitTask(TaskFactory.createCollectTask());
                            AppSettings.isFirstLogin();
                        }
                        // saveUser returns a status, and the task trigger below runs only for 0 or
                        // 1; other statuses save the user without triggering it.
                        int result = ClientUserManager.saveUser(user);  // 保存并获取状态码
                        // The settings row for this uid is ensured right after the manager save,
                        // before the tips and events that follow.
                        UserSettingsDao.ensureRow(user.userId);  // 确保用户设置存在于数据库

                        // The dynamic share tip bubble is reset to null on each full login.
                        UserTipsPrefs.setDynamicShareTipsBubble(null);

                        // Promotions are parsed only when legacyValLogin is set, but system tips
                        // are parsed on every full login. Both read the root JSON, not the result
                        // object.
                        if (legacyValLogin)
                            parsePromotion(apiResponse.getJson(), false);
                        parseSystemTip(apiResponse.getJson(), false);

                        if (result == 0 || result == 1) {
                            TaskTrigger.triggerTask(3, true);
                        }

                        // Only a call without a session sends the service broadcast.
                        // loginByPassword passes null, so its full logins reach this broadcast.
                        if (session == null) {
                            Intent onCoreService = new Intent(BRExt.APP_SERVICE_ACTION);
                            onCoreService.putExtra("nofince", 172);

                            BRExt.sendAuthBroadcast(PlatformContext.getApplication(), onCoreService);
                        }
                    }
                    eventMessage.setFirst(true);
                    // On success third carries regStep, for example 1 for the short branch and 0
                    // for a full login. On rejection third carries the server code instead.
                    eventMessage.setThird(user.regStep);  // 注册步骤
                    return eventMessage;
                } catch (Exception e) {
                    // Any exception from parsing or storing is logged and reported with the
                    // generic error text. Writes already done, such as the session save, are not
                    // undone.
                    AppLogs.logException(e);
                    eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
                    return eventMessage;
                }
            } else {
                // On rejection third holds the server code and second its message; first is not
                // changed here.
                eventMessage.setThird(apiResponse.getCode());
                eventMessage.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }

    /**
     * 第三方账号登录。
     * 账号未绑定时返回第三方信息；未绑定手机号时只保存会话；否则完成登录流程。
     *
     * @param post           未使用
     * @param autoBind       是否解析优惠活动信息
     * @param thirdPartyInfo 第三方登录信息
     * @return {@link EventMessage} 封装登录结果
     */
    public static EventMessage loginByThirdParty(boolean post, boolean autoBind, ThirdLoginInfo thirdPartyInfo) {
        EventMessage eventMessage = new EventMessage(false);
        // The third-party response gives either a registered uid with tokens or, when no account
        // exists, the provider's openId and unionId at the top level of the result.
        ApiResponse apiResponse = ApiRequests.thirdPartyLogin(thirdPartyInfo);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject resultJson = apiResponse.getResult();
                    // The outcome uses all three slots. No uid: first true, third false,
                    // LoginParam in second. uid without bindPhone: first true, second false, third
                    // true. Bound with regStep 1: first false, third true. Full login: first,
                    // second and third all true. Errors: first and third false, message in second.
                    long userId = JsonUtils.getLongOr(resultJson, "uid", 0L);

                    if (userId > 0L) {
                        String phoneCode = JsonUtils.getString(resultJson, "bindPhone");
                        // An empty bindPhone means only the session is set, from uid, token and
                        // the decoded IM token. Nothing is written to the user manager or profile
                        // on this branch.
                        if (StringUtils.isEmptySafe(phoneCode)) {
                            String loginToken = JsonUtils.getString(resultJson, "token");
                            String imToken = JsonUtils.getString(resultJson, "imToken");
                            if (!TextUtils.isEmpty(imToken))
                                imToken = HashUtils.decodeWithUser(HashUtils.sha1Hex(loginToken), imToken, 1);  // 解码 IM 令牌
                            UserSession.setSession(userId, loginToken, imToken);

                            eventMessage.setSecond(false);
                            eventMessage.setThird(true);
                            eventMessage.setFirst(true);
                        } else {
                            // With a bound phone the user is built from the result. bindPhone
                            // fills both bindPhone and roomName, and authToken, not a password,
                            // goes to roomCover.
                            ExtendedUserDetail user = new ExtendedUserDetail();
                            user.userId = userId;
                            user.ownerNickname = JsonUtils.getString(resultJson, "token");
                            user.ownerAvatar = JsonUtils.getString(resultJson, "imToken");
                            user.regStep = JsonUtils.getIntegerOr(resultJson, "regStep", 0);
                            if (!TextUtils.isEmpty(user.ownerAvatar))
                                user.ownerAvatar = HashUtils.decodeWithUser(HashUtils.sha1Hex(user.ownerNickname), user.ownerAvatar, 1);  // 解码 IM 令牌
                            UserTipsPrefs.putInt("cTopicLevel", JsonUtils.getIntegerOr(resultJson, "cTopicLevel", -1));
                            user.bindPhone = JsonUtils.getString(resultJson, "bindPhone");
                            user.roomName = JsonUtils.getString(resultJson, "bindPhone");
                            // locked is always true on this path, whereas loginWithSession takes
                            // it from doLogin.
                            user.locked = true;
                            user.muted = false;
                            user.roomCover = JsonUtils.getString(resultJson, "authToken");

                            UserSession.saveUserInfo(user);  // 保存登录 ID 和 Token 到会话

                            if (user.regStep == 1) {
                                // In the short branch the provider data comes from the nested
                                // thirdResult object; the unregistered branch below reads openId
                                // and unionId from the result itself. second stays unset when
                                // hasThirdResult is false.
                                if (thirdPartyInfo.hasThirdResult()) {
                                    JSONObject accountInfoJson = JsonUtils.getJsonObject(resultJson, "thirdResult");
                                    LoginParam loginParam = new LoginParam();
                                    loginParam.method = thirdPartyInfo.getMethod();
                                    loginParam.openId = JsonUtils.getString(accountInfoJson, "openId");
                                    loginParam.unionId = JsonUtils.getString(accountInfoJson, "unionId");
                                    ClientSession.fillThirdInfo(accountInfoJson, loginParam);
                                    eventMessage.setSecond(loginParam);
                                }

                                ClientUserManager.saveUser(user);  // 保存用户到用户管理器
                                ClientUserManager.setLoginMode(2);

                                eventMessage.setThird(true);
                                // first is false even though the user was saved and login mode set
                                // to 2. third true separates this case from an outright failure,
                                // where third is false.
                                eventMessage.setFirst(false);
                            } else {
                                // The full branch mirrors loginWithSession, except that autoBind
                                // selects promotion parsing and no service broadcast or push sync
                                // is sent.
                                if (AppSettings.isFirstLoginDefault()) {
                                    TaskManager.getInstance().submitTask(TaskFactory.createCollectTask());
                                    AppSettings.isFirstLogin();
                                }
                                int result = ClientUserManager.saveUser(user);
                                UserSettingsDao.ensureRow(user.userId);  // 确保用户设置存在于数据库

                                UserTipsPrefs.setDynamicShareTipsBubble(null);

                                if (autoBind) parsePromotion(apiResponse.getJson(), false);
                                parseSystemTip(apiResponse.getJson(), false);

                                if (result == 0 || result == 1) {
                                    TaskTrigger.triggerTask(3, true);
                                }

                                eventMessage.setSecond(true);
                                eventMessage.setThird(true);
                                eventMessage.setFirst(true);
                            }
                        }
                    } else {
                        // 第三方账号尚未注册，返回第三方信息
                        LoginParam loginParam = new LoginParam();
                        loginParam.method = thirdPartyInfo.getMethod();
                        loginParam.openId = JsonUtils.getString(resultJson, "openId");
                        loginParam.unionId = JsonUtils.getString(resultJson, "unionId");
                        if (thirdPartyInfo.hasThirdResult()) {
                            // fillThirdInfo reads from the result object here. The extra info is
                            // parsed from its string form and applied afterwards to the same
                            // LoginParam.
                            ClientSession.fillThirdInfo(resultJson, loginParam);
                        }
                        if (thirdPartyInfo.hasExtraInfo()) {
                            ClientSession.fillThirdInfoFromText(JsonUtils.parseJsonObject(thirdPartyInfo.getExtra().toString()), loginParam);
                        }
                        eventMessage.setSecond(loginParam);

                        eventMessage.setThird(false);
                        eventMessage.setFirst(true);
                    }
                } catch (Exception e) {
                    // Errors at any stage set first and third to false and put the message in
                    // second; session writes already made are not undone.
                    AppLogs.logException(e);
                    // 解析异常
                    eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
                    eventMessage.setThird(false);
                    eventMessage.setFirst(false);
                }
            } else {
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setThird(false);
                eventMessage.setFirst(false);
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
            eventMessage.setThird(false);
            eventMessage.setFirst(false);
        }
        return eventMessage;
    }


    /**
     * 获取用户信息。
     * userId 大于 0 且不是自己时获取他人信息，否则获取自己的信息。
     * 成功后保存资料和关系数据，并通过事件总线通知刷新。
     *
     * @param userId          目标用户 ID
     * @param includeRelation HTTP 304 时是否回退到本地缓存的资料
     * @return {@link EventMessage} 封装用户信息
     */
    public static EventMessage fetchUserInfo(long userId, boolean includeRelation) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse;
        // Example: userId 0, a negative id or the own id all request the own base info with
        // UserSession.userId. Any other positive id requests that user's base info.
        if (userId > 0L && userId != UserSession.userId) {
            apiResponse = ApiRequests.fetchUserBaseInfo(userId);
        } else {
            apiResponse = ApiRequests.fetchBaseInfo(UserSession.userId);
        }
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    // A success without a userInfo object is treated like a parse failure: generic
                    // error text and updateCache(true).
                    JSONObject userJson = JsonUtils.getJsonObject(apiResponse.getResult(), "userInfo");
                    if (userJson != null) {
                        UserDetail user = new UserDetail();
                        // An id of 0 is replaced by the session user, so the saved rows and posted
                        // events carry that id.
                        user.userId = userId == 0L ? UserSession.userId : userId;  // 用户 ID
                        UserDetailParser.fillUserProfile(user, userJson);

                        // Relation data is parsed only when the result carries a userRelation
                        // object. Without it, a bare record row is inserted instead.
                        if (apiResponse.getResult() != null && JsonUtils.getJsonObject(apiResponse.getResult(), "userRelation") != null) {
                            user.relation = UserDetailParser.parseRelation(apiResponse.getResult(), true);
                        }

                        // When saveProfile returns false, updateCache(true) is called on the
                        // response, as on every parse failure in this method. The user is still
                        // returned as a success.
                        if (!UserProfileDao.saveProfile(user)) apiResponse.updateCache(true);

                        if (user.relation != null) {
                            RecordDao.save(user.userId, user.relation);  // 保存用户关系
                        } else {
                            RecordDao.insertRow(user.userId);
                        }

                        // The chat cache reloads this user only after the profile and record rows
                        // have been written.
                        ChatCache.getInstance().loadUser(user.userId, true);

                        eventMessage.setSecond(user);
                        eventMessage.setFirst(true);

                        // 通过事件总线通知刷新，"nofince" 为事件类型
                        if (user.userId == UserSession.userId) {
                            Intent notifyIntent = new Intent();
                            notifyIntent.putExtra("nofince", 169);
                            EventBus.getDefault().postTo(175, notifyIntent);
                        }

                        Intent onAppEvent = new Intent();
                        onAppEvent.putExtra("uid", user.userId);
                        onAppEvent.putExtra("nofince", 168);
                        EventBus.getDefault().postTo(176, onAppEvent);

                        Intent onAppEvent2 = new Intent();
                        onAppEvent2.putExtra("uid", user.userId);
                        onAppEvent2.putExtra("nofince", 168);
                        EventBus.getDefault().postTo(178, onAppEvent2);

                        Intent onAppEvent3 = new Intent();
                        onAppEvent3.putExtra("uid", user.userId);
                        onAppEvent3.putExtra("nofince", 168);
                        EventBus.getDefault().postTo(180, onAppEvent3);

                        Intent onAppEvent4 = new Intent();
                        onAppEvent4.putExtra("uid", user.userId);
                        onAppEvent4.putExtra("nofince", 168);
                        EventBus.getDefault().postTo(187, onAppEvent4);
                    } else {
                        eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
                        apiResponse.updateCache(true);
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                    // 解析异常
                    eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
                    apiResponse.updateCache(true);
                }
            } else {
                // 操作失败
                int getRegisterStatus = apiResponse.getNormalizedCode();  // 获取账号状态码
                // The normalized code decides whether a stub is saved. For 0, 2 or 3, a profile
                // holding only the id and lastScore is written; for example code 2 stores
                // lastScore 2. Other codes save nothing.
                if (getRegisterStatus == 0 || getRegisterStatus == 2 || getRegisterStatus == 3) {
                    UserDetail user = new UserDetail();
                    user.userId = userId;
                    user.lastScore = getRegisterStatus;
                    UserProfileDao.saveProfile(user);
                }
                eventMessage.setThird(getRegisterStatus);
                eventMessage.setSecond(apiResponse.getErrorMessage());   // 消息提示
                eventMessage.setFirst(false);   // 操作失败
            }
        } else {
            // With no response, timeout holds the HTTP status. A 304 with includeRelation set
            // returns the locally stored profile as a success. A missing local row falls through
            // to the error.
            if (apiResponse.timeout == 304 && includeRelation) {
                UserDetail localUser = UserProfileDao.loadProfileWithMe(userId);
                if (localUser != null) {
                    eventMessage.setSecond(localUser);
                    eventMessage.setFirst(true);
                    return eventMessage;
                }
            }
            // third here holds the HTTP status from timeout, not a server code.
            eventMessage.setThird(apiResponse.timeout);   // HTTP 状态码
            eventMessage.setSecond(apiResponse.jsonText);   // 请求异常
        }
        return eventMessage;
    }

    /**
     * 获取用户详细资料（标签、亲密度、位置等）。
     * 自己的认证信息优先使用本地缓存，缓存超过一小时才重新解析。
     *
     * @param userId 目标用户 ID（为 0 时获取自身信息）
     * @return {@link EventMessage} 封装用户详情数据
     */
    public static EventMessage fetchUserDetail(long userId) {
        EventMessage eventMessage = new EventMessage(false);
        // The request is sent with the id exactly as given, including 0; the session id is
        // substituted only after parsing.
        ApiResponse apiResponse = ApiRequests.fetchInfoDetails(userId);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject userJson = JsonUtils.getJsonObject(apiResponse.getResult(), "userInfo");  // 提取用户详情数据
                    if (userJson != null) {
                        UserDetail user = new UserDetail();
                        user.userId = userId == 0 ? UserSession.userId : userId;
                        UserDetailParser.fillUserProfile(user, userJson);  // 填充基础用户资料

                        // For the own user the cached auth info is reused unless it is missing,
                        // has updateTime 0, or is older than 3600000 ms (one hour). Example: a
                        // copy cached 30 minutes ago is kept; one cached 61 minutes ago is
                        // reparsed and saved.
                        if (user.userId == UserSession.userId) {
                            // 自身情况下，优先使用本地缓存的认证信息
                            user.medal = UserInfoDao.loadPlayerInfoFull(UserSession.userId);
                            if (user.medal == null || user.medal.updateTime == 0L) {
                                user.medal = UserDetailParser.parseAuth(userJson, true);
                                if (user.medal != null) {
                                    UserInfoDao.savePlayerInfo(UserSession.userId, user.medal);
                                }
                            } else if (System.currentTimeMillis() - user.medal.updateTime > 3600000L) {
                                // 缓存超过一小时，重新解析
                                user.medal = UserDetailParser.parseAuth(userJson, true);
                                if (user.medal != null) {
                                    UserInfoDao.savePlayerInfo(UserSession.userId, user.medal);
                                }
                            }
                        } else {
                            // Other users' auth info is parsed from the response on every call and
                            // cached under their id.
                            user.medal = UserDetailParser.parseAuth(userJson, true);
                            if (user.medal != null) {
                                UserInfoDao.savePlayerInfo(user.userId, user.medal);
                            }
                        }

                        // 从地区 ID 获取地区名称
                        user.bonus = JsonUtils.getLongOr(userJson, "areaId", 0L);
                        // areaId is stored in bonus. Only a positive id is looked up in the city
                        // store, by its decimal string, and hometown stays unset when no city
                        // matches.
                        if(user.bonus > 0L) {
                            TimeRange areaInfo = CityStore.getCityById(String.valueOf(user.bonus));
                            if (areaInfo != null) {
                                user.hometown = areaInfo.label;
                            }
                        }
                        // From here the JSON keys and model fields have different names; for
                        // example "height" goes to tagCount and "weight" to groupId. Keep each key
                        // paired with its field when editing.
                        user.signature = JsonUtils.getString(userJson, "shengXiao");  // 生肖
                        user.weightScore = JsonUtils.getFloatOr(userJson, "speedSpot", 0f);
                        user.regAt = JsonUtils.getLongOr(userJson, "regAt", 0L);  // 注册时间

                        user.flags = JsonUtils.getIntegerOr(userJson, "occuId", 0);  // 职业 ID

                        user.tagJson = JsonUtils.getString(userJson, "occuName");  // 职业名称
                        user.avatarUrl = JsonUtils.getStringOr(userJson, "remark", "");
                        user.tagCount = JsonUtils.getIntegerOr(userJson, "height", 0);

                        user.groupId = JsonUtils.getIntegerOr(userJson, "weight", 0);
                        user.userTagsJson = JsonUtils.getStringOr(userJson, "hobby", "");


                        user.blockState = JsonUtils.getIntegerOr(userJson, "revenue", 0);

                        user.extraInfo = JsonUtils.getStringOr(userJson, "carInfo", "");
                        user.inviteCode = JsonUtils.getIntegerOr(userJson, "emotionState", 0);

                        user.joinState = JsonUtils.getIntegerOr(userJson, "trystState", 0);

                        user.rateLevel = JsonUtils.getIntegerOr(userJson, "bust", 0);
                        // Only the first character of sexCup is kept; an absent key yields '0'.
                        user.genderCode = JsonUtils.getStringOr(userJson, "sexCup", "0").charAt(0);

                        user.verifyStatus = JsonUtils.getIntegerOr(userJson, "realStatus", 0);
                        user.rank = JsonUtils.getIntegerOr(userJson, "sysAuth", 0);

                        user.phone = JsonUtils.getString(userJson, "snsExpValue");

                        // Latitude goes to maxPrice and longitude to minPrice. The default 200.0
                        // lies outside both coordinate ranges, so it marks a missing position.
                        user.maxPrice = JsonUtils.getDoubleOr(userJson, "latitude", 200.0);
                        user.minPrice = JsonUtils.getDoubleOr(userJson, "longitude", 200.0);
                        user.lastLoginAt = JsonUtils.getLongOr(userJson, "lbsAt", 0L);

                        // 亲密度信息
                        JSONObject creditInfo = JsonUtils.getJsonObject(userJson, "intimacyInfo");
                        // A PaymentInfo is built and attached even when intimacyInfo is absent.
                        // Its updatedAt, read from the uid key, is later passed to
                        // ChatCache.setSelfId for the own profile.
                        PaymentInfo creditObj = new PaymentInfo();
                        creditObj.balance = JsonUtils.getDoubleOr(creditInfo, "intimacy", 0.0);
                        creditObj.updatedAt = JsonUtils.getLongOr(creditInfo, "uid", 0L);
                        creditObj.level = JsonUtils.getIntegerOr(creditInfo, "intimacyAt", 0);
                        creditObj.rank = JsonUtils.getIntegerOr(creditInfo, "watchRankDay", 0);
                        user.paymentInfo = creditObj;

                        // 解析用户标签列表，缺少上级 ID 时从公共标签中查找
                        JSONArray tagArray = JsonUtils.getJsonArray(userJson, "tags");  // 标签列表
                        // A tag with pid 0 takes its parent from the public tag store, matched by
                        // id. The store is loaded again for each such tag, and the pid stays 0
                        // when no public tag matches.
                        if (tagArray != null) {
                            for(int i = 0; i < tagArray.size(); i++) {
                                UserPersonalityTagInfo tag = new UserPersonalityTagInfo();
                                tag.m_id = JsonUtils.getLongOr((JSONObject) tagArray.get(i), "id", 0L);  // 标签编号
                                tag.m_name = JsonUtils.getStringOr((JSONObject) tagArray.get(i), "name", "");  // 标签名称
                                tag.m_pid = JsonUtils.getLongOr((JSONObject) tagArray.get(i), "pid", 0L);  // 上级标签ID
                                if(tag.m_pid == 0L) {
                                    List<UserPublicTagInfo> publicTagList = UserTagStore.loadPublicTags();
                                    if (publicTagList != null && publicTagList.size() > 0) {
                                        for (int j = 0; j < publicTagList.size(); j++) {
                                            // break leaves only the inner loop. Scanning continues
                                            // through later groups, so a later match replaces an
                                            // earlier one.
                                            for (int k = 0; k < publicTagList.get(j).m_list.size(); k++) {
                                                if(tag.m_id == publicTagList.get(j).m_list.get(k).m_id) {
                                                    tag.m_pid = publicTagList.get(j).m_list.get(k).m_pid;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                user.personalityTags.add(tag);
                            }
                        }
                        // talkTags keep only id and name and go into hobbyTags, with no parent
                        // lookup.
                        JSONArray talkTagArray = JsonUtils.getJsonArray(userJson, "talkTags");  // 标签列表
                        if (talkTagArray != null) {
                            for(int i = 0; i < talkTagArray.size(); i++) {
                                UserPersonalityTagInfo tag = new UserPersonalityTagInfo();
                                tag.m_id = JsonUtils.getLongOr((JSONObject) talkTagArray.get(i), "id", 0L);  // 标签编号
                                tag.m_name = JsonUtils.getStringOr((JSONObject) talkTagArray.get(i), "name", "");  // 标签名称
                                user.hobbyTags.add(tag);
                            }
                        }

                        // userQuality and photoNum default to -1, so an absent value is told apart
                        // from 0.
                        user.weekRank = JsonUtils.getIntegerOr(userJson, "userQuality", -1);
                        user.onlineFlag = JsonUtils.getIntegerOr(userJson, "beeCome", 0);
                        user.lastSeenDay = JsonUtils.getIntegerOr(userJson, "photoNum", -1);
                        user.viewCount = JsonUtils.getIntegerOr(userJson, "onlineStatus", 0);  // 在线状态

                        user.lastActiveAt = JsonUtils.getLongOr(userJson, "loginAt", 0L);  // 登录时间

                        // 保存用户详情到本地数据库
                        UserProfileDao.saveProfile(user);

                        // Unlike fetchUserInfo, relation parsing runs without first checking for
                        // userRelation, and a null result inserts a bare record row. The profile
                        // is saved before the relation.
                        user.relation = UserDetailParser.parseRelation(apiResponse.getResult(), true);

                        if (user.relation != null) {
                            RecordDao.save(user.userId, user.relation);
                        } else {
                            RecordDao.insertRow(user.userId);
                        }

                        // 自身资料时通知相关界面刷新
                        if (user.userId == UserSession.userId) {
                            // setSelfId gets the value read from intimacyInfo's uid key. Three
                            // refresh intents then go to targets 175, 189 and 172.
                            ChatCache.getInstance().setSelfId(creditObj.updatedAt);

                            Intent onAppEvent = new Intent();
                            onAppEvent.putExtra("nofince", 169);
                            EventBus.getDefault().postTo(175, onAppEvent);

                            Intent onCoreService = new Intent();
                            onCoreService.putExtra("nofince", 170);
                            EventBus.getDefault().postTo(189, onCoreService);

                            Intent onCoreService2 = new Intent();
                            onCoreService2.putExtra("nofince", 172);
                            EventBus.getDefault().postTo(172, onCoreService2);
                        }

                        // The chat cache is reloaded for every fetched user, after the profile and
                        // record writes.
                        ChatCache.getInstance().loadUser(user.userId, true);

                        eventMessage.setSecond(user);
                        eventMessage.setFirst(true);

                    } else {
                        eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
                        apiResponse.updateCache(true);
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                    // 解析异常
                    eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
                    apiResponse.updateCache(true);
                }
            } else {
                // 操作失败
                int checkState = apiResponse.getNormalizedCode();
                // The stub rule matches fetchUserInfo (codes 0, 2 and 3 save lastScore), but here
                // updateCache(true) also runs on every rejection.
                if (checkState == 0 || checkState == 2 || checkState == 3) {
                    UserDetail user = new UserDetail();
                    user.userId = userId;
                    user.lastScore = checkState;
                    UserProfileDao.saveProfile(user);
                }
                eventMessage.setThird(checkState);
                eventMessage.setSecond(apiResponse.getErrorMessage());   // 消息提示
                eventMessage.setFirst(false);   // 操作失败

                apiResponse.updateCache(true);
            }
        } else {
            // There is no 304 fallback in this method: a missing response only reports jsonText.
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }

    /**
     * 获取自身认证信息。
     * 成功后缓存到本地并通知刷新；HTTP 304 时使用本地缓存。
     *
     * @return {@link EventMessage} 封装认证信息
     */
    public static EventMessage fetchSelfInfo() {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchUserSafeAuth();
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    // parseAuth is called with false on the result object itself, whereas
                    // fetchUserDetail passes true with the userInfo object.
                    AuthInfo medal = UserDetailParser.parseAuth(apiResponse.getResult(), false);
                    if (medal != null) {
                        UserInfoDao.savePlayerInfo(UserSession.userId, medal);  // 保存到本地数据库缓存
                    }
                    // A null AuthInfo is still returned as a success; it is just not cached.
                    eventMessage.setSecond(medal);
                    eventMessage.setFirst(true);

                    // Success posts to targets 185, 189 and 172; the 304 path below posts only to
                    // 189 and 172.
                    Intent notifyIntent = new Intent();
                    notifyIntent.putExtra("nofince", 168);
                    EventBus.getDefault().postTo(185, notifyIntent);

                    Intent onCoreService = new Intent();
                    onCoreService.putExtra("nofince", 170);
                    EventBus.getDefault().postTo(189, onCoreService);

                    Intent onCoreService2 = new Intent();
                    onCoreService2.putExtra("nofince", 172);
                    EventBus.getDefault().postTo(172, onCoreService2);
                    return eventMessage;
                } catch (Exception e) {
                    AppLogs.logException(e);
                    // 解析异常
                    eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
                    apiResponse.updateCache(true);
                    return eventMessage;
                }
            } else {
                // 操作失败
                eventMessage.setSecond(apiResponse.getErrorMessage());   // 消息提示
                apiResponse.updateCache(true);
            }
        } else {
            // A 304 with a cached AuthInfo counts as success. Without a cached row it falls
            // through to the error, which carries the code and the raw text.
            if(apiResponse.timeout == 304) {
                AuthInfo medal = UserInfoDao.loadPlayerInfoFull(UserSession.userId);
                if(medal != null) {
                    Intent onCoreService = new Intent();
                    onCoreService.putExtra("nofince", 170);
                    EventBus.getDefault().postTo(189, onCoreService);

                    Intent onCoreService2 = new Intent();
                    onCoreService2.putExtra("nofince", 172);
                    EventBus.getDefault().postTo(172, onCoreService2);

                    eventMessage.setSecond(medal);
                    eventMessage.setFirst(true);
                    return eventMessage;
                }
            }
            // Here third takes getCode(), whereas fetchUserInfo puts the HTTP status from timeout
            // there.
            eventMessage.setThird(apiResponse.getCode());     // 异常代码
            eventMessage.setSecond(apiResponse.jsonText); // 异常描述
        }
        return eventMessage;
    }


    /**
     * 获取礼物列表。
     * 请求失败时回退到本地缓存的数据。
     *
     * @param userId 目标用户 ID
     * @return {@link EventMessage} 封装礼物目录数据
     */
    public static EventMessage fetchGiftList(long userId) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchUserGiveGift(userId);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                JSONObject responseJson = apiResponse.getResult();
                if(responseJson != null) {
                    // parseGiftList returns null for a missing or empty list, which counts as a
                    // failure here. An empty server list therefore never replaces the cache, and
                    // the older cached catalog is returned instead.
                    Catalog info = parseGiftList(responseJson);
                    if(info != null) {
                        eventMessage.setFirst(true);
                        eventMessage.setSecond(info);
                        // The raw result is cached only after it parses, so the kind-5 cache for
                        // this user id holds only lists that produced a catalog.
                        ExtraDataDao.saveKind5Json(userId, responseJson);
                        return eventMessage;
                    }
                }
                eventMessage.setSecond(UiUtils.getString(R.string.http_network_error));
                apiResponse.updateCache(true);
                eventMessage.setFirst(false);
            } else {
                // 操作失败
                eventMessage.setFirst(false);
                apiResponse.updateCache(true);
                eventMessage.setThird(apiResponse.getCode());     // 异常代码
                eventMessage.setSecond(apiResponse.getErrorMessage());   // 消息提示
            }
        } else {
            eventMessage.setFirst(false);
            eventMessage.setSecond(apiResponse.jsonText);
        }

        // Every path that does not return early ends here. A cached catalog turns the result into
        // a success with that data, while third keeps any server code set above. Example: a
        // rejection code plus a cache gives first true, third the code and second the cached
        // catalog.
        Catalog info = ExtraDataDao.loadKind5Model(userId);
        if (info != null) {
            eventMessage.setFirst(true);
            eventMessage.setSecond(info);
        }
        return eventMessage;
    }

    /**
     * 获取自身的商品列表。
     * 请求失败时回退到本地缓存的数据。
     *
     * @return {@link EventMessage} 封装商品列表
     */
    public static EventMessage fetchSelfGifts() {
        EventMessage eventMessage = new EventMessage(false);
        // The request uses the session user's id, and the cache below is keyed by the same id.
        ApiResponse apiResponse = ApiRequests.fetchOpenVipService(UserSession.userId);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                JSONObject responseJson = apiResponse.getResult();
                if (responseJson != null) {
                    // parseDiscountList never returns null, so whenever the result object exists
                    // it is cached and returned, even when its list is empty or missing.
                    GoodsList discounts = parseDiscountList(responseJson);
                    if (discounts != null) {
                        eventMessage.setFirst(true);
                        eventMessage.setSecond(discounts);
                        ExtraDataDao.saveKind8Json(UserSession.userId, responseJson);
                        return eventMessage;
                    }
                }
                eventMessage.setSecond(UiUtils.getString(R.string.http_network_error));
                apiResponse.updateCache(true);
                eventMessage.setFirst(false);
            } else {
                // 操作失败
                eventMessage.setFirst(false);
                apiResponse.updateCache(true);
                eventMessage.setThird(apiResponse.getCode());     // 异常代码
                eventMessage.setSecond(apiResponse.getErrorMessage());   // 消息提示
            }
        } else {
            eventMessage.setFirst(false);
            eventMessage.setSecond(apiResponse.jsonText);
        }

        // As in fetchGiftList, any failure is replaced by the cached list when one exists, leaving
        // third as set above.
        GoodsList discounts = ExtraDataDao.loadKind8Model(UserSession.userId);
        if (discounts != null) {
            eventMessage.setFirst(true);
            eventMessage.setSecond(discounts);
        }
        return eventMessage;
    }


    /**
     * 解析礼物列表。
     *
     * @param itemObj JSON 对象 {@code {"list": [...]}}
     * @return 礼物目录；列表缺失或为空时返回 null
     */
    public static Catalog parseGiftList(JSONObject itemObj) {
        Catalog info = null;
        JSONArray itemList = JsonUtils.getJsonArray(itemObj, "list");  // 礼物列表
        if (itemList != null) {
            if (itemList.size() > 0) {
                info = new Catalog();
                info.entries = new ArrayList<ItemDetail>(itemList.size());
                for (int i = 0; i < itemList.size(); i++) {
                    ItemDetail bean = new ItemDetail();
                    // Each entry takes its gift fields from the nested giftInfo object, and its
                    // piece count and createAt time from the entry itself. Entries that
                    // parseGiftItem rejects are dropped, so the catalog can be non-null but empty.
                    JSONObject itemDetailObj = JsonUtils.getJsonObjectAt(itemList, i);
                    if (ResponseParser.parseGiftItem((GiftItem) bean, JsonUtils.getJsonObject(itemDetailObj, "giftInfo"))) {
                        bean.piece = JsonUtils.getIntegerOr(itemDetailObj, "piece", 0);  // 数量
                        bean.createdAt = JsonUtils.getLongOr(itemDetailObj, "createAt", 0L);  // 创建时间

                        info.entries.add(bean);
                    }
                }
            }
        }
        return info;
    }

    /**
     * 解析自身商品列表。
     *
     * @param itemListObj JSON 对象 {@code {"list": [...]}}
     * @return 商品列表，不为 null
     */
    public static GoodsList parseDiscountList(JSONObject itemListObj) {
        // The result is never null. list keeps its GoodsList value when the key is missing,
        // becomes an empty list for an empty array, and otherwise holds the entries that fillVip
        // accepts.
        GoodsList info = new GoodsList();

        JSONArray stallList = JsonUtils.getJsonArray(itemListObj, "list");  // 商品列表
        if (stallList != null) {
            if (stallList.size() > 0) {
                info.list = new ArrayList<Goods>(stallList.size());
                for (int i = 0; i < stallList.size(); i++) {
                    Goods bean = new Goods();
                    JSONObject itemDetailObj = JsonUtils.getJsonObjectAt(stallList, i);
                    if (UserDetailParser.fillVip(bean, itemDetailObj)) {
                        bean.status = JsonUtils.getIntegerOr(itemDetailObj, "status", -1);  // 商品状态
                        bean.title = JsonUtils.getString(itemDetailObj, "name");
                        bean.link = JsonUtils.getString(itemDetailObj, "link");
                        bean.btnName = JsonUtils.getString(itemDetailObj, "btnName");
                        bean.openAt = JsonUtils.getLongOr(itemDetailObj, "openAt", 0L);
                        bean.expireAt = JsonUtils.getLongOr(itemDetailObj, "expireAt", 0L);  // 过期时间
                        bean.systemAt = JsonUtils.getLongOr(itemDetailObj, "systemAt", 0L);  // 服务器当前时间

                        bean.goodsId = JsonUtils.getLongOr(itemDetailObj, "id", 0L);  // 商品 ID
                        // autoRenew is true only for the value 1; 0, an absent key or any other
                        // number give false.
                        bean.autoRenew = JsonUtils.getIntegerOr(itemDetailObj, "autoRenew", 0) == 1;
                        info.list.add(bean);
                    }
                }
            } else {
                info.list = new ArrayList<Goods>(0);
            }
        }
        return info;
    }



    /**
     * 提交推送类型设置。
     * 类型为 "CotericePaper" 时成功后发送刷新事件。
     *
     * @param pushTypeInfo 推送类型设置参数
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage submitPushType(PushTypeParamInfo pushTypeInfo) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.setCollection(pushTypeInfo);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                eventMessage.setFirst(true);

                // getCategory must be non-null, since equals is called on it. Only the
                // CotericePaper category posts a refresh to target 173.
                if (pushTypeInfo.getCategory().equals("CotericePaper")) {
                    Intent onAppEvent = new Intent();
                    onAppEvent.putExtra("nofince", 170);
                    EventBus.getDefault().postTo(173, onAppEvent);
                }
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                // Rejections go to dispatchEventMessage before the message is copied; most setters
                // below follow the same order.
                eventMessage.setSecond(apiResponse.getErrorMessage());   // 消息提示
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }

    /**
     * 提交状态标记。
     * 成功时同步更新本地的标记状态和计数。
     *
     * @param statusParamInfo 状态标记参数
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage markNotification(BaseStatusParamInfo statusParamInfo) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.setUserPraise(statusParamInfo);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                // The overlay store's enabled state for the id is set to the new selection before
                // the count is touched.
                StoreRegistry.getOverlayStore().setEnabled(statusParamInfo.getId(), statusParamInfo.getSelected());
                // 修改计数
                if (statusParamInfo.count > -1) {
                    if (statusParamInfo.getSelected()) {
                        // The pre-increment and pre-decrement also change count on the caller's
                        // param, so afterwards the object holds the stored value.
                        StoreRegistry.getOverlayStore().setValue(statusParamInfo.getId(), ++statusParamInfo.count, false);
                    } else {
                        if (statusParamInfo.count > 0) {
                            StoreRegistry.getOverlayStore().setValue(statusParamInfo.getId(), --statusParamInfo.count, false);
                        }
                    }
                }
                eventMessage.setFirst(true);
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());   // 消息提示
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }

    /**
     * 设置与用户的关系（关注、拉黑、隐身等）。
     * 成功后按操作类型更新本地关系标记。
     *
     * @param param 关系操作参数
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage followUser(FollowStatusParamInfo param) {
        // This method uses the no-argument constructor, and on success second carries the server
        // message too.
        EventMessage eventMessage = new EventMessage();
        ApiResponse apiResponse = ApiRequests.setRelationUser(param);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                // The category picks which local record flag is updated. An unknown category
                // changes nothing locally but still reports success.
                switch (param.getCategory()) {
                    case "follow": {
                        // The own profile row must exist locally, because coins is read from it
                        // without a null check; coins is the count adjusted below.
                        UserDetail user = UserProfileDao.loadProfileRaw(UserSession.userId);
                        int followCount = user.coins;
                        // Selecting adds one. Deselecting subtracts one unless the count is
                        // already 0, so a count of 0 stays 0.
                        if (param.selected) {
                            UserProfileDao.updateInt2(UserSession.userId, followCount + 1);
                        } else {
                            if (followCount != 0) {
                                UserProfileDao.updateInt2(UserSession.userId, followCount - 1);
                            }
                        }
                        // Follow changes post to targets 175 and 184 before the record flag is
                        // written.
                        Intent onAppevent = new Intent();
                        onAppevent.putExtra("nofince", 172);
                        EventBus.getDefault().postTo(175, onAppevent);

                        Intent onLiveChannel1 = new Intent();
                        onLiveChannel1.putExtra("nofince", 183);
                        EventBus.getDefault().postTo(184, onLiveChannel1);

                        RecordDao.setFlag2(param.getId(), param.getSelected());   // 设置关注标记
                        break;
                    }
                    case "black": {
                        RecordDao.setFlag3(param.getId(), param.getSelected());
                        break;
                    }
                    case "invisible": {
                        RecordDao.setFlag4(param.getId(), param.getSelected());   // 设置隐身标记
                        break;
                    }
                    case "dynamic": {
                        RecordDao.setFlag5(param.getId(), param.getSelected());
                        break;
                    }
                    case "dynamicme": {
                        RecordDao.setFlag6(param.getId(), param.getSelected());
                        break;
                    }
                    case "game": {
                        RecordDao.setFlag8(param.getId(), param.getSelected());
                        break;
                    }
                    case "updateInfo": {
                        // A null remark leaves the stored label untouched; otherwise the remark is
                        // trimmed before it is saved.
                        if (param.remark != null)
                            RecordDao.setLabel(param.getId(), param.remark.trim());   // 保存自定义资料
                        break;
                    }
                }
                eventMessage.setFirst(true);
                eventMessage.setSecond(apiResponse.getErrorMessage());
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setFirst(false);   // 操作失败
                eventMessage.setThird(apiResponse.getCode());     // 异常代码
                eventMessage.setSecond(apiResponse.getErrorMessage());   // 消息提示
            }
        } else {
            eventMessage.setFirst(false);
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }

    /**
     * 获取圈子动态列表，仅解析 "CotericePaper" 类型。
     *
     * @param param  页参数
     * @param first  是否首次获取
     * @return {@link EventMessage} 封装动态列表
     */
    public static EventMessage fetchCoteriePapers(PageParamInfo param, boolean first) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchPublishList(param);
        if(apiResponse.enabled) {
            if(apiResponse.isSuccess()) {
                // Only the CotericePaper action is parsed. Any other action, or a parse that
                // returns false, ends with the network error text.
                if("CotericePaper".equals(param.getAction())) {
                    if (CoterieJsonParser.parsePaperPageResult(eventMessage, apiResponse, first))
                        return eventMessage;
                }
                eventMessage.setSecond(UiUtils.getString(R.string.http_network_error));
                eventMessage.setFirst(false);
            } else {
                // 操作失败
                eventMessage.setSecond(apiResponse.getErrorMessage());   // 消息提示
                eventMessage.setFirst(false);   // 操作失败
            }
        } else {
            eventMessage.setSecond(apiResponse.getErrorMessage());
        }

        return eventMessage;
    }

    /**
     * 获取圈子动态或动态评论列表。
     *
     * @param param  页参数
     * @param first  是否首次获取
     * @return {@link EventMessage} 封装列表及分页信息
     */
    public static EventMessage fetchCoteriePaperComments(PageParamInfo param, boolean first) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchPublishList(param);
        if(apiResponse.enabled) {
            if(apiResponse.isSuccess()) {
                if("CotericePaper".equals(param.getAction())) {
                    if (CoterieJsonParser.parsePaperPageResult(eventMessage, apiResponse, first))
                        return eventMessage;
                } else if("CotericePaperComment".equals(param.getAction())) {
                    JSONObject responseBody = apiResponse.getResult();
                    if(responseBody != null) {
                        ChatSession info = new ChatSession();
                        // The page info comes from the reckon object, with the negation of first
                        // passed on.
                        info.info = JsonModelParser.parsePageInfo(JsonUtils.getJsonObject(responseBody, "reckon"), !first);  // 分页

                        // A missing list still returns success with records left unset; entries
                        // rejected by parseFeedFields are skipped.
                        JSONArray responseArray = JsonUtils.getJsonArray(responseBody, "list");  // 评论列表
                        if (responseArray != null) {
                            info.records = new ArrayList<ChatRecord>();
                            for (int i = 0; i < responseArray.size(); i++) {
                                ChatRecord bean = new ChatRecord();
                                if (JsonModelParser.parseFeedFields(JsonUtils.getJsonObjectAt(responseArray, i), bean))
                                    info.records.add(bean);
                            }
                        }

                        eventMessage.setSecond(info);
                        eventMessage.setFirst(true);
                        return eventMessage;
                    }
                }
                eventMessage.setSecond(UiUtils.getString(R.string.http_network_error));
                eventMessage.setFirst(false);
            } else {
                // 操作失败
                eventMessage.setSecond(apiResponse.getErrorMessage());   // 消息提示
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }

    /**
     * 清空本地缓存的优惠活动信息。
     *
     * @return 写入结果
     */
    public static boolean clearPromotion() {
        // The cache is cleared by storing an empty string under the key, not by removing the key.
        return AppSettings.putString("userInfopromoto", "");
    }

    /**
     * 读取或解析优惠活动信息。
     * 解析到新的活动时更新本地缓存；活动 ID 有效时发送刷新事件。
     *
     * @param root    服务器响应根 JSON 对象
     * @param isLocal true 表示从缓存读取，false 表示解析服务器数据
     * @return 读取缓存时返回缓存的活动，否则返回 null
     */
    public static PromotionsInfo parsePromotion(JSONObject root, boolean isLocal) {
        try {
            // With isLocal the cached PromotionsInfo is parsed from settings and root is ignored.
            // The server path always returns null and only updates the cache and posts an event.
            if(isLocal) {
                return JsonUtils.parseObject(AppSettings.getString("userInfopromoto", null), PromotionsInfo.class);
            } else if(root != null){
                JSONObject json = JsonUtils.getJsonObject(root, "discount");
                if(json != null) {
                    long curId = JsonUtils.getLongOr(json, "proid", 0L);
                    // Only a positive proid counts. A new id replaces the stored id and the cached
                    // bean, while an unchanged id skips the rewrite but still posts the refresh.
                    // Example: stored 12, received 12 only posts; received 15 stores 15, rewrites
                    // the cache and posts.
                    if(curId > 0L) {
                        long preId = AppSettings.getPromotoId();
                        if (curId != preId) {
                            AppSettings.setPromotoId(curId);

                            PromotionsInfo curBean = new PromotionsInfo();
                            curBean.m_id = curId;    // 优惠ID
                            curBean.m_imageUrl = JsonUtils.getString(json, "image");  // 图片链接
                            curBean.m_links = JsonUtils.getString(json, "url");     // 链接
                            curBean.m_describe = JsonUtils.getString(json, "info");  // 说明
                            curBean.m_actionName = JsonUtils.getString(json, "buttontitle");  // 按钮文字
                            // The title and title colour strings are split on the "@|@" separator,
                            // with empty parts dropped.
                            curBean.m_titleName = StringUtils.splitNonEmpty(JsonUtils.getString(json, "title"), "@|@"); // 标题数组
                            curBean.m_titleNameColor = StringUtils.splitNonEmpty(JsonUtils.getString(json, "titlecolor"), "@|@"); // 标题颜色

                            AppSettings.putString("userInfopromoto", JsonUtils.toJsonString(curBean));
                        }
                        Intent onAppEvent = new Intent();
                        onAppEvent.putExtra("nofince", 173);
                        EventBus.getDefault().postTo(169, onAppEvent);
                    }
                }
            }
        } catch (Exception e) {
        }
        // Any exception while parsing or storing is swallowed and leads here, so the caller gets
        // null.
        return null;
    }

    /**
     * 读取或解析系统提示信息。
     * 解析到新的提示时更新本地缓存；提示 ID 有效时发送刷新事件。
     *
     * @param root    服务器响应根 JSON 对象
     * @param isLocal true 表示从缓存读取，false 表示解析服务器数据
     * @return 读取缓存时返回缓存的提示，否则返回 null
     */
    public static SystemTipInfo parseSystemTip(JSONObject root, boolean isLocal) {
        try {
            if(isLocal) {
                return JsonUtils.parseObject(AppSettings.getString("userInfosystemtip", null), SystemTipInfo.class);
            } else {
                // Uses the same scheme as parsePromotion, reading the infotips object and its id.
                // The refresh goes to target 169 with nofince 175, where promotions use 173.
                JSONObject json = JsonUtils.getJsonObject(root, "infotips");
                if(json != null) {
                    long curId = JsonUtils.getLongOr(json, "id", 0L);
                    if(curId > 0L) {
                        long preId = AppSettings.getSystemTipId();
                        if (curId != preId) {
                            AppSettings.setSystemTipId(curId);

                            SystemTipInfo curBean = new SystemTipInfo();
                            curBean.m_id = curId;
                            curBean.m_links = JsonUtils.getString(json, "target");  // 消息链接
                            curBean.m_describe = JsonUtils.getString(json, "message");  // 消息内容
                            curBean.m_title = JsonUtils.getString(json, "title");
                            curBean.m_actionName = JsonUtils.getString(json, "btntitle");

                            AppSettings.putString("userInfosystemtip", JsonUtils.toJsonString(curBean));
                        }
                        Intent onAppEvent = new Intent();
                        onAppEvent.putExtra("nofince", 175);
                        EventBus.getDefault().postTo(169, onAppEvent);
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 提交资料编辑。
     * 类型 1 时解析返回数据；类型 2 时把文件地址写入本地资料。
     *
     * @param param 编辑参数
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage submitProfileEdit(IntParamInfo param) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.setHeader(param);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject responseBody = apiResponse.getResult();
                    if (responseBody != null) {
                        // Type 1 succeeds only if parseLoginParams fills the param from the
                        // result. Type 2 stores the param's url as the own remark. Any other type
                        // succeeds with no local write. All three need a non-null result.
                        if (param.getType() == 1) {
                            if (JsonModelParser.parseLoginParams(responseBody, param)) {
                                eventMessage.setSecond(apiResponse.getErrorMessage());
                                eventMessage.setFirst(true);
                                return eventMessage;
                            }
                        } else {
                            if (param.getType() == 2) {
                                UserProfileDao.saveRemark(UserSession.userId, param.url);
                            }
                            eventMessage.setSecond(apiResponse.getErrorMessage());
                            eventMessage.setFirst(true);   // 操作成功
                            return eventMessage;
                        }
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                    // 解析异常
                }
                // 操作失败
                eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
                // Reached after a null result, a failed type 1 parse or an exception; first is not
                // set here.
                return eventMessage;
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }

    /**
     * 提交文本标签，成功后写入本地资料。
     *
     * @param tagText 文本内容
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage setUserTagByText(String tagText) {
        EventMessage eventMessage = new EventMessage(false);
        // The text goes to the setNickName request and, after success, to the local note through
        // saveNote. On success second is the raw response JSON, not a message.
        ApiResponse apiResponse = ApiRequests.setNickName(tagText);
        if(apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                UserProfileDao.saveNote(tagText);
                eventMessage.setSecond(apiResponse.getJson());
                eventMessage.setFirst(true);
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(false);   // 操作失败
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
            eventMessage.setFirst(false);   // 操作失败
        }

        return eventMessage;
    }

    /**
     * 按类型提交标签，成功后写入本地资料。
     *
     * @param tagName 标签名称
     * @param tagType 标签类型
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage setUserTagByName(String tagName, int tagType) {
        EventMessage eventMessage = new EventMessage(false);
        // tagType selects the field both on the server and locally, through saveTextByType.
        ApiResponse apiResponse = ApiRequests.setUserInfoField(tagName, tagType);
        if(apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                UserProfileDao.saveTextByType(tagName, tagType);
                eventMessage.setSecond(apiResponse.getJson());
                eventMessage.setFirst(true);
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(false);   // 操作失败
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
            eventMessage.setFirst(false);   // 操作失败
        }
        return eventMessage;
    }


    /**
     * 提交对目标用户的操作，成功后在本地保存备注名。
     *
     * @param targetUserId 目标用户 ID
     * @param likeName     备注名称
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage setLikeState(long targetUserId, String likeName) {
        EventMessage eventMessage = new EventMessage(false);
        // Only the target id is sent. likeName is not part of the request; it is stored locally
        // with saveAlias after success.
        ApiResponse apiResponse = ApiRequests.setAreaId(targetUserId);
        if(apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                UserProfileDao.saveAlias(likeName, targetUserId);
                eventMessage.setSecond(apiResponse.getJson());
                eventMessage.setFirst(true);
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(false);   // 操作失败
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
            eventMessage.setFirst(false);   // 操作失败
        }
        return eventMessage;
    }

    /**
     * 按名称删除标签，成功后写入本地资料。
     *
     * @param classProfId 提交给服务器的参数
     * @param uniString   写入本地的值
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage removeTagByName(String classProfId, String uniString) {
        EventMessage eventMessage = new EventMessage(false);
        // The server receives classProfId while the local saveGroup receives uniString, so the two
        // values can differ.
        ApiResponse apiResponse = ApiRequests.setBirthday(classProfId);
        if(apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                UserProfileDao.saveGroup(uniString);
                eventMessage.setSecond(apiResponse.getJson());
                eventMessage.setFirst(true);
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(false);   // 操作失败
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
            eventMessage.setFirst(false);   // 操作失败
        }
        return eventMessage;
    }

    /**
     * 提交评论/语音编辑。
     * 类型 1 时解析返回数据；类型 2 时把语音信息写入本地资料。
     *
     * @param paramInfo 编辑参数
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage submitCommentEdit(IntParamInfo paramInfo) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.setSignSound(paramInfo);
        if(apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject responseBody = apiResponse.getResult();
                    if (responseBody != null) {
                        if (paramInfo.getType() == 1) {
                            if (JsonModelParser.parseLoginParams(responseBody, paramInfo)) {
                                eventMessage.setSecond(apiResponse.getErrorMessage());
                                eventMessage.setFirst(true);
                                return eventMessage;
                            }
                        } else if (paramInfo.getType() == 2) {
                            VoiceMessage bean = new VoiceMessage();
                            // duration and size are narrowed to int by casting before the voice
                            // JSON is saved with saveTag.
                            bean.duration = (int) paramInfo.duration;
                            bean.url = paramInfo.url;
                            bean.size = (int) paramInfo.size;
                            UserProfileDao.saveTag(bean.toJson(false));
                            eventMessage.setSecond(apiResponse.getErrorMessage());
                            eventMessage.setFirst(true);   // 操作成功
                            return eventMessage;
                        }
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
                return eventMessage;
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
            }
            // Reached only after a rejection: the server message is set once dispatchEventMessage
            // has run.
            eventMessage.setSecond(apiResponse.getErrorMessage());
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }


    /**
     * 更新用户备注，成功后写入本地资料。
     *
     * @param uuId       用户 ID
     * @param newTagName 新的备注
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage updateTagValue(long uuId, String newTagName) {
        EventMessage eventMessage = new EventMessage(false);
        // uuId and newTagName both go to the request, and after success to saveMood, keyed by
        // uuId.
        ApiResponse apiResponse = ApiRequests.setOccupation(uuId, newTagName);
        if(apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                UserProfileDao.saveMood(uuId, newTagName);
                eventMessage.setSecond(apiResponse.getJson());
                eventMessage.setFirst(true);
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(false);   // 操作失败
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
            eventMessage.setFirst(false);   // 操作失败
        }
        return eventMessage;
    }


    /**
     * 更新用户数值字段，成功后写入本地资料。
     *
     * @param flag  字段类型
     * @param value 新的数值
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage updateMetric(int flag, int value) {
        EventMessage eventMessage = new EventMessage(false);
        // flag selects the field both on the server and in the local profile, and the same value
        // is written to each.
        ApiResponse apiResponse = ApiRequests.setUserInfoNumber(flag, value);
        if(apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                UserProfileDao.updateMetric(flag, value);
                eventMessage.setSecond(apiResponse.getJson());
                eventMessage.setFirst(true);
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(false);   // 操作失败
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
            eventMessage.setFirst(false);   // 操作失败
        }
        return eventMessage;
    }

    /**
     * 获取分页列表。
     *
     * @param param 页参数
     * @param first 是否首次获取
     * @return {@link EventMessage} 封装列表及分页信息
     */
    public static EventMessage fetchCoterieMembers(PageParamInfo param, boolean first) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchRelationUsers(param);
        if(apiResponse.enabled) {
            if(apiResponse.isSuccess()) {
                try {
                    JSONObject responseBody = apiResponse.getResult();
                    if(responseBody != null) {
                        ChatListInfo info = new ChatListInfo();
                        // Paging and list parsing follow fetchCoteriePaperComments, with
                        // parseUpdateData deciding which ChatItem entries to keep. A missing list
                        // still gives success.
                        info.pageInfo = JsonModelParser.parsePageInfo(JsonUtils.getJsonObject(responseBody, "reckon"), !first);  // 分页

                        JSONArray responseArray = JsonUtils.getJsonArray(responseBody, "list");
                        if (responseArray != null) {
                            info.items = new ArrayList<ChatItem>();
                            for (int i = 0; i < responseArray.size(); i++) {
                                ChatItem bean = new ChatItem();
                                if (JsonModelParser.parseUpdateData(JsonUtils.getJsonObjectAt(responseArray, i), bean))
                                    info.items.add(bean);
                            }
                        }

                        eventMessage.setSecond(info);
                        eventMessage.setFirst(true);
                        return eventMessage;
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                // A null result or an exception while parsing ends here with the generic error
                // text.
                eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
                eventMessage.setFirst(false);
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setFirst(false);   // 操作失败
                eventMessage.setThird(apiResponse.getCode());     // 异常代码
                eventMessage.setSecond(apiResponse.getErrorMessage());   // 消息提示
            }
        } else {
            eventMessage.setFirst(false);
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }


    /**
     * 设置用户数值字段（类型 7 和 8），成功后写入本地资料。
     *
     * @param bizType 数值
     * @param gender  字符值
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage setGender(int bizType, char gender) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.setBustAndCup(bizType, gender);
        if(apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                // bizType goes to local metric 7, and the character, as a one-letter string, to
                // text column 8.
                UserProfileDao.updateMetric(7, bizType);
                UserProfileDao.saveColumnText(8, String.valueOf(gender));
                eventMessage.setSecond(apiResponse.getJson());
                eventMessage.setFirst(true);
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                // On rejection second is the raw JSON rather than the error message, unlike most
                // setters here.
                eventMessage.setSecond(apiResponse.getJson());
                eventMessage.setFirst(false);   // 操作失败
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
            eventMessage.setFirst(false);   // 操作失败
        }
        return eventMessage;
    }


    /**
     * 提交认证资料。
     * 类型 1 时解析返回的认证信息；其他类型时把本地状态置为审核中并发送刷新事件。
     *
     * @param param   参数信息
     * @param members 附带的参数列表
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage submitMemberOp(TextParamInfo param, List<TextParamInfo> members) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.setIdCardAuth(param, members);
        if(apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject realJson = apiResponse.getResult();
                    if (realJson != null) {
                        // Any status other than 1 sets local auth field 0 to 2 and posts a refresh
                        // to target 168. Status 1 instead expects server info, parsed into an
                        // AuthToken returned in third.
                        if (param.getStatus() != 1) {
                            UserInfoDao.setFieldValue(0, 2);
                            Intent onAppEvent = new Intent();
                            onAppEvent.putExtra("nofince", 168);
                            EventBus.getDefault().postTo(168, onAppEvent);

                            eventMessage.setSecond(apiResponse.getErrorMessage());
                            eventMessage.setFirst(true);   // 操作成功
                            return eventMessage;
                        }
                        AuthToken bean = new AuthToken();
                        if (JsonModelParser.parseServerInfo(realJson, bean)) {
                            eventMessage.setThird(bean);
                            eventMessage.setSecond(apiResponse.getErrorMessage());
                            eventMessage.setFirst(true);   // 操作成功
                            return eventMessage;
                        }
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                    // 解析异常
                }
                // 操作失败
                eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
                // Reached when the result is null, parseServerInfo fails or an exception is
                // thrown.
                return eventMessage;
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }

    /**
     * 保存聊天价格设置，成功后写入本地资料。
     *
     * @param pricingInfo 价格设置
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage saveUserSetting(ChatPrice pricingInfo) {
        EventMessage eventMessage = new EventMessage();
        // The price settings are stored locally for the session user with saveRange, and only
        // after success.
        ApiResponse apiResponse = ApiRequests.setChatPrice(pricingInfo);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                UserProfileDao.saveRange(UserSession.userId, pricingInfo);
                // Only success is set; first is left unset.
                eventMessage.setSuccess(true);
                return eventMessage;
            }
            // A rejection is dispatched and its message set; a missing response gives only
            // jsonText.
            JsonModelParser.dispatchEventMessage(apiResponse);
            eventMessage.setSecond(apiResponse.getErrorMessage());
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }

    /**
     * 修改密码。
     * 请求期间暂停 IM；成功后保存新的 token 与密码并重新登录 IM，失败时恢复 IM。
     *
     * @param param 密码参数
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage changePassword(RegisterInfo param) {
        EventMessage eventMessage = new EventMessage(false);
        boolean imWasEnabled;
        // IM is logged out for the request only if it was online. imWasEnabled records that, so
        // the failure paths can restore the earlier state.
        if (NimSessionManager.getInstance().isOnline()) {
            NimSessionManager.getInstance().logout2();
            imWasEnabled = true;
        } else {
            imWasEnabled = false;
        }
        ApiResponse apiResponse = ApiRequests.changePassword(param);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                // Missing tokens default to empty strings, and the IM token is decoded with the
                // SHA-1 hex of the new token, as in the login paths.
                String token = JsonUtils.getStringOr(apiResponse.getResult(), "token", "");
                String imToken = JsonUtils.getStringOr(apiResponse.getResult(), "imToken", "");
                String decodedImToken = !TextUtils.isEmpty(imToken) ? HashUtils.decodeWithUser(HashUtils.sha1Hex(token), imToken, 1)
                        : imToken;
                UserSession.setSession(UserSession.userId, token, decodedImToken);
                // saveTokens is passed UserSession fields after setSession has run with the new
                // tokens.
                ClientUserManager.saveTokens(UserSession.sessionKey, UserSession.userName);
                // UserSession.avatarUrl is set to the new password, then saved with savePassword.
                UserSession.avatarUrl = param.newPassword;
                ClientUserManager.savePassword(UserSession.avatarUrl);
                // On success IM logs in again whether or not it was online before the call.
                NimSessionManager.getInstance().login2();
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(true);
                return eventMessage;
            }
            // On rejection or with no response, IM is restored only if it was online at the start.
            if (imWasEnabled) {
                NimSessionManager.getInstance().login2();
            }
            JsonModelParser.dispatchEventMessage(apiResponse);
            eventMessage.setSecond(apiResponse.getErrorMessage());
            eventMessage.setFirst(false);
            return eventMessage;
        }
        if (imWasEnabled) {
            NimSessionManager.getInstance().login2();
        }
        eventMessage.setSecond(apiResponse.jsonText);
        eventMessage.setFirst(false);
        return eventMessage;
    }

    /**
     * 提交认证设置，需要时把本地状态置为已提交并发送刷新事件。
     *
     * @param param 认证参数
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage submitAuth(PhoneLoginInfo param) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.setBind(param);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                // The money password state (auth field 2) is set to 1 for the money password only; a
                // phone binding updates only the server.
                if (param.isAccountPwd()) {
                    UserInfoDao.setFieldValue(2, 1);
                    Intent onAppEvent = new Intent();
                    onAppEvent.putExtra("nofince", 168);
                    EventBus.getDefault().postTo(168, onAppEvent);
                }
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(true);
                return eventMessage;
            }
            // A rejection is dispatched and returned with first false; nothing local changes.
            JsonModelParser.dispatchEventMessage(apiResponse);
            eventMessage.setSecond(apiResponse.getErrorMessage());
            eventMessage.setFirst(false);
            return eventMessage;
        }
        eventMessage.setSecond(apiResponse.jsonText);
        eventMessage.setFirst(false);
        return eventMessage;
    }

    /**
     * 提交文本认证资料，成功后把本地状态置为审核中并发送刷新事件。
     *
     * @param text 认证内容
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage submitAuthText(String text) {
        EventMessage eventMessage = new EventMessage();
        ApiResponse apiResponse = ApiRequests.setAliAuth(text);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                // Both success and first are set; local auth field 3 becomes 2, and a refresh goes
                // to target 168.
                eventMessage.setSuccess(true);
                UserInfoDao.setFieldValue(3, 2);
                Intent onAppEvent = new Intent();
                onAppEvent.putExtra("nofince", 168);
                EventBus.getDefault().postTo(168, onAppEvent);
                eventMessage.setFirst(true);
                eventMessage.setSecond(apiResponse.getErrorMessage());
            } else {
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(false);
            }
            return eventMessage;
        }
        eventMessage.setSecond(apiResponse.jsonText);
        eventMessage.setFirst(false);
        return eventMessage;
    }

    /**
     * 提交对用户的操作，只返回成功与否。
     *
     * @param action       操作内容
     * @param targetUserId 目标用户 ID
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage submitUserAction(String action, long targetUserId) {
        EventMessage eventMessage = new EventMessage(false);
        // Only first is ever set: second stays empty on all three paths, even after a rejection is
        // dispatched.
        ApiResponse apiResponse = ApiRequests.closePublishItem(action, targetUserId);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                eventMessage.setFirst(true);
                return eventMessage;
            }
            JsonModelParser.dispatchEventMessage(apiResponse);
            eventMessage.setFirst(false);
            return eventMessage;
        }
        eventMessage.setFirst(false);
        return eventMessage;
    }

    /**
     * 校验密码。
     *
     * @param param 密码参数
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage checkPassword(RegisterInfo param) {
        EventMessage eventMessage = new EventMessage(false);
        // The forgetPassword request is sent as given. Nothing is stored locally, and rejections
        // are not dispatched.
        ApiResponse apiResponse = ApiRequests.forgetPassword(param);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(true);
                return eventMessage;
            }
            eventMessage.setSecond(apiResponse.getErrorMessage());
            eventMessage.setFirst(false);
            return eventMessage;
        }
        eventMessage.setSecond(apiResponse.jsonText);
        eventMessage.setFirst(false);
        return eventMessage;
    }


    /**
     * 更新与指定用户的关系，成功后同步本地关系标记。
     *
     * @param username    目标用户 ID 字符串
     * @param statusParam 关系更新参数
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage updateRelationByTag(String username, FollowStatusParamInfo statusParam) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.setRelationUserStatus(username, statusParam);
        if(apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                if (statusParam.isBlack()) {
                    // username is parsed as a long id. isBlack is checked first and updates flag
                    // 3; disturb updates flag 9; any other status changes nothing locally.
                    RecordDao.setFlag3(StringUtils.parseLong(username), statusParam.selected);
                } else if (statusParam.isDisturb()) {
                    RecordDao.setFlag9(StringUtils.parseLong(username), statusParam.selected);
                }

                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(true);   // 操作成功
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(false);   // 操作失败
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
            eventMessage.setFirst(false);   // 操作失败
        }
        return eventMessage;
    }


    /**
     * 更新用户文本字段（类型 4），成功后写入本地资料。
     *
     * @param mood 新的内容
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage updateStatus(String mood) {
        EventMessage eventMessage = new EventMessage(false);
        // The text goes to setCarInfo and to local text column 4. Both success and rejection put
        // the raw JSON in second.
        ApiResponse apiResponse = ApiRequests.setCarInfo(mood);
        if(apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                UserProfileDao.saveColumnText(4, mood);
                eventMessage.setSecond(apiResponse.getJson());
                eventMessage.setFirst(true);
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getJson());
                eventMessage.setFirst(false);   // 操作失败
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
            eventMessage.setFirst(false);   // 操作失败
        }
        return eventMessage;
    }


    /**
     * 提交媒体认证。
     * 类型 1 时解析返回数据；其他类型时把本地状态置为审核中并发送刷新事件。
     *
     * @param param 媒体参数
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage submitMediaEdit(IntParamInfo param) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.setRealAuth(param);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject responseBody = apiResponse.getResult();
                    if (responseBody != null) {
                        // Types other than 1 set local auth field 1 to 2 and post to target 168;
                        // type 1 needs parseLoginParams to succeed.
                        if (param.getType() != 1) {
                            UserInfoDao.setFieldValue(1, 2);
                            Intent onAppEvent = new Intent();
                            onAppEvent.putExtra("nofince", 168);
                            EventBus.getDefault().postTo(168, onAppEvent);

                            eventMessage.setSecond(apiResponse.getErrorMessage());
                            eventMessage.setFirst(true);   // 操作成功
                            return eventMessage;
                        }
                        if (JsonModelParser.parseLoginParams(responseBody, param)) {
                            eventMessage.setSecond(apiResponse.getErrorMessage());
                            eventMessage.setFirst(true);   // 操作成功
                            return eventMessage;
                        }
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
                return eventMessage;
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
            }
            // Reached only after a rejection, once dispatch has run.
            eventMessage.setSecond(apiResponse.getErrorMessage());
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }

    /**
     * 获取标签列表。
     * 成功时保存到本地；之后只要本地有对应标签，就以本地数据作为结果。
     *
     * @param classifyExt 标签类型（"user":用户标签, "talk":话题标签）
     * @return {@link EventMessage} 封装标签列表
     */
    public static EventMessage fetchUserListByTab(String classifyExt) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchSysTags(classifyExt);
        if(apiResponse.enabled) {
            if(apiResponse.isSuccess()) {
                try {
                    JSONObject responseBody = apiResponse.getResult();
                    if(responseBody != null) {
                        // A raw List is filled with the parsed tag models. parseTagInfo also
                        // appends to jsonArray, which is then cached as a JSON string.
                        List list = new ArrayList<>();
                        JSONArray listArray = JsonUtils.getJsonArray(responseBody, "list");
                        // The user kind also saves the raw list as public tags and caches with
                        // "1". The talk kind goes to the secondary cache with "0". Any other value
                        // returns success with second unset.
                        if ("user".equals(classifyExt)) {
                            UserTagStore.savePublicTags(listArray);
                            JSONArray jsonArray = new JSONArray();
                            for(int i = 0; i < listArray.size(); i++) {
                                list.add(UserDetailParser.parseTagInfo((JSONObject)listArray.get(i), jsonArray));
                            }
                            UserTagStore.saveTagsJson(jsonArray.toJSONString(), "1");
                            eventMessage.setSecond(list);
                        } else if ("talk".equals(classifyExt)) {
                            JSONArray jsonArray = new JSONArray();
                            for(int i = 0; i < listArray.size(); i++) {
                                list.add(UserDetailParser.parseTagInfo((JSONObject)listArray.get(i), jsonArray));
                            }
                            UserTagStore.saveSecondaryTagsJson(jsonArray.toJSONString(), "0");
                            eventMessage.setSecond(list);
                        }
                        eventMessage.setFirst(true);
                        return eventMessage;
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                eventMessage.setSecond(UiUtils.getString(R.string.http_network_error));
                eventMessage.setFirst(false);   // 操作失败
            } else {
                // 操作失败
                eventMessage.setFirst(false);   // 操作失败
                eventMessage.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            eventMessage.setFirst(false);   // 操作失败
            eventMessage.setSecond(apiResponse.jsonText);
        }
        // After any outcome, stored tags of this kind replace second and set first true, so even a
        // fresh success returns the store's copy. classifyExt must be non-null here, since equals
        // is called on it.
        if(classifyExt.equals("user") && UserTagStore.loadPublicTags() != null) {
            List list = new ArrayList<>();
            list.addAll(UserTagStore.loadPublicTags());
            eventMessage.setFirst(true);
            eventMessage.setSecond(list);
        }
        if(classifyExt.equals("talk") && UserTagStore.loadSecondaryTags() != null) {
            List list = new ArrayList<>();
            list.addAll(UserTagStore.loadSecondaryTags());
            eventMessage.setFirst(true);
            eventMessage.setSecond(list);
        }
        return eventMessage;
    }

    /**
     * 保存用户标签。
     * 标签 ID 以逗号拼接后提交，成功后把标签列表以 JSON 写入本地资料。
     *
     * @param userTags 用户标签列表
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage saveUserTags(List<UserPersonalityTagInfo> userTags) {
        String tagsStr = "";
        // Example: ids 3, 7 and 12 build "3,7,12,", and the substring drops the last comma to give
        // "3,7,12". A null or empty list sends an empty string.
        if(userTags != null && userTags.size() > 0) {
            String temp = "";
            for(int i = 0; i < userTags.size(); i++) {
                temp = temp + userTags.get(i).m_id + ",";
            }
            tagsStr = temp.substring(0, temp.length() - 1);
        }
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.setTags(tagsStr);
        if(apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                // After success the whole list, not just the ids, is stored as JSON for the
                // session user.
                UserProfileDao.savePersonalityTags(JsonUtils.toJsonString(userTags), UserSession.userId);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(true);
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getJson());
                eventMessage.setFirst(false);   // 操作失败
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
            eventMessage.setFirst(false);   // 操作失败
        }
        return eventMessage;
    }

    /**
     * 获取等级信息列表，原始列表保存到本地。
     *
     * @return {@link EventMessage} 封装等级信息列表
     */
    public static EventMessage fetchLevelList() {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchEveryDayTask();
        if(apiResponse.enabled) {
            if(!apiResponse.isSuccess()) {
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(false);   // 操作失败
                return eventMessage;
            }
            JSONObject responseBody = apiResponse.getResult();
            if(responseBody != null) {
                JSONArray responseArray = JsonUtils.getJsonArray(responseBody, "list");
                List<LevelInfo> list = new ArrayList<>();
                if(responseArray != null) {
                    // The raw list is saved before parsing, so the store is updated even when no
                    // entry passes fillTask.
                    CallQuotaStore.save(responseArray.toJSONString());
                    for (int i = 0; i < responseArray.size(); i++) {
                        LevelInfo bean = new LevelInfo();
                        if (UserDetailParser.fillTask((JSONObject) responseArray.get(i), bean)) {
                            list.add(bean);
                        }
                    }
                }
                // Success needs at least one parsed entry. An empty list or a null result falls
                // through to failure with the response's message.
                if(list.size() > 0) {
                    eventMessage.setSecond(list);
                    eventMessage.setFirst(true);
                    return eventMessage;
                }
            }
        }
        eventMessage.setSecond(apiResponse.getErrorMessage());
        eventMessage.setFirst(false);   // 操作失败
        return eventMessage;
    }

    /**
     * 获取关系列表（friend/follow/fans/black/disturb）并更新本地关系数据。
     * 返回的每个列表去掉首尾各一个字符后保存。
     *
     * @param param 参数信息
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage fetchCoterieDetail(AccountInfo param) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchRelationUserIds(param);
        if(apiResponse.enabled) {
            if(!apiResponse.isSuccess()) {
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(false);   // 操作失败
                return eventMessage;
            }
            JSONObject responseBody = apiResponse.getResult();
            if(responseBody != null) {
                // Each key is handled on its own: a missing or empty value skips that kind and
                // leaves its local data as it is.
                String dataStr = JsonUtils.getString(responseBody, "friend");  // 好友
                // Codes 1 to 5 are used for friend, follow, fans, black and disturb, in that
                // order. The substring removes the first and last character; for example "[5,9]"
                // becomes "5,9".
                if(!StringUtils.isEmptySafe(dataStr))
                    RecordDao.applyToIds(1, dataStr.substring(1, dataStr.length() - 1));

                dataStr = JsonUtils.getString(responseBody, "follow");  // 我关注的用户
                if(!StringUtils.isEmptySafe(dataStr))
                    RecordDao.applyToIds(2, dataStr.substring(1, dataStr.length() - 1));

                dataStr = JsonUtils.getString(responseBody, "fans");  // 关注我的用户
                if(!StringUtils.isEmptySafe(dataStr))
                    RecordDao.applyToIds(3, dataStr.substring(1, dataStr.length() - 1));

                dataStr = JsonUtils.getString(responseBody, "black");  // 黑名单
                if(!StringUtils.isEmptySafe(dataStr))
                    RecordDao.applyToIds(4, dataStr.substring(1, dataStr.length() - 1));

                dataStr = JsonUtils.getString(responseBody, "disturb");  // 免打扰用户
                if(!StringUtils.isEmptySafe(dataStr))
                    RecordDao.applyToIds(5, dataStr.substring(1, dataStr.length() - 1));


                // Success is reported once the result exists, even when every key was empty.
                eventMessage.setFirst(true);   // 操作成功
                return eventMessage;
            }
        }
        eventMessage.setSecond(apiResponse.getErrorMessage());
        eventMessage.setFirst(false);   // 操作失败
        return eventMessage;
    }


    /**
     * 获取签到信息并保存到本地。
     *
     * @return {@link EventMessage} 封装签到信息
     */
    public static EventMessage fetchAccountInfo() {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchSignIn();
        if(apiResponse.enabled) {
            if(apiResponse.isSuccess()) {
                SignInInfo info = new SignInInfo();

                // A result without "list" is reported as failure. The raw list and the whole
                // result are both stored, and the store is refreshed after the save.
                JSONArray recordArray = JsonUtils.getJsonArray(apiResponse.getResult(), "list");
                if (recordArray == null || apiResponse.getResult() == null) {
                    eventMessage.setFirst(false);
                    return eventMessage;
                }
                info.fromJson(apiResponse.getResult());
                SignInStore.save(info, recordArray.toJSONString(), apiResponse.getResult().toJSONString());
                SignInStore.refresh();

                eventMessage.setSecond(info);
                eventMessage.setFirst(true);
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setFirst(false);   // 操作失败
            }
        } else {
            // With no response first is false and no message is set, unlike most methods here.
            eventMessage.setFirst(false);
        }
        return eventMessage;
    }

    /**
     * 获取亲密度排行列表。
     * 失败时仅在第一页分发错误提示。
     *
     * @param param 获取参数（含页码）
     * @return {@link EventMessage} 封装亲密度记录列表
     */
    public static EventMessage fetchUserAccount(StatParam param) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchIntimacyRank(param);
        if(apiResponse.enabled) {
            if(apiResponse.isSuccess()) {
                JSONObject responseBody = apiResponse.getResult();
                if(responseBody != null) {
                    JSONArray itemList = JsonUtils.getJsonArray(responseBody, "list");
                    List<MoneyRecord> modelList = new ArrayList<MoneyRecord>();
                    if (itemList != null && itemList.size() > 0) {
                        JSONObject itemObj;
                        for (int i = 0; i < itemList.size(); i++) {
                            // Null entries are skipped. Each kept entry gets a UserDetail filled
                            // from its userInfo object, plus the intimacy, intimacyAt and
                            // watchRankDay values.
                            itemObj = (JSONObject) itemList.get(i);
                            if (itemObj != null) {
                                JSONObject userObj = JsonUtils.getJsonObject(itemObj, "userInfo");
                                MoneyRecord model = new MoneyRecord();
                                UserDetail user = new UserDetail();
                                UserDetailParser.fillUserProfile(user, userObj);
                                model.target = user;
                                model.amount = JsonUtils.getDoubleOr(itemObj, "intimacy", 0.0D);
                                model.intimacyAt = JsonUtils.getIntegerOr(itemObj, "intimacyAt", 0);
                                model.count = JsonUtils.getIntegerOr(itemObj, "watchRankDay", 0);

                                modelList.add(model);
                            }
                        }
                    }
                    // An absent or empty list still returns success, with an empty list in second.
                    eventMessage.setSecond(modelList);
                    eventMessage.setFirst(true);   // 操作成功
                    return eventMessage;
                }
            } else {
                // 操作失败
                if(param.offset == 0) {
                    JsonModelParser.dispatchEventMessage(apiResponse);
                }
                eventMessage.setFirst(false);   // 操作失败
                return eventMessage;
            }
        }
        // Reached when there is no response or the result is null.
        eventMessage.setFirst(false);
        return eventMessage;
    }

    /**
     * 保存个人标签。
     * 标签 ID 以逗号拼接后提交，成功后把标签列表以 JSON 写入本地资料。
     *
     * @param personalityTags 个人标签列表
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage saveTagIds(List<UserPersonalityTagInfo> personalityTags) {
        String tagsStr = "";
        // Joins the ids the same way as saveUserTags, sends them with setTalkTags and stores the
        // list locally with saveBadges.
        if(personalityTags != null && personalityTags.size() > 0) {
            String temp = "";
            for(int i = 0; i < personalityTags.size(); i++) {
                temp = temp + personalityTags.get(i).m_id + ",";
            }
            tagsStr = temp.substring(0, temp.length() - 1);
        }
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.setTalkTags(tagsStr);
        if(apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                UserProfileDao.saveBadges(JsonUtils.toJsonString(personalityTags), UserSession.userId);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(true);
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getJson());
                eventMessage.setFirst(false);   // 操作失败
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
            eventMessage.setFirst(false);   // 操作失败
        }
        return eventMessage;
    }


    /**
     * 按类型 ID 提交，成功后把该 ID 写入本地资料。
     *
     * @param classifyId 类型 ID
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage fetchCountById(int classifyId) {
        EventMessage eventMessage = new EventMessage(false);
        // Sends classifyId with setDisturb and, after success, stores it locally with
        // saveRankType.
        ApiResponse apiResponse = ApiRequests.setDisturb(classifyId);
        if(apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                UserProfileDao.saveRankType(classifyId);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(true);
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(false);   // 操作失败
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
            eventMessage.setFirst(false);   // 操作失败
        }
        return eventMessage;
    }


    /**
     * 按 ID 删除标签。
     *
     * @param tagId 标签 ID
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage removeTagById(int tagId) {
        EventMessage eventMessage = new EventMessage(false);
        // tagId is sent with setBeeCome and, after success, stored locally as a string with
        // saveLocation.
        ApiResponse apiResponse = ApiRequests.setBeeCome(tagId);
        if(apiResponse.enabled) {
            // On success the own cached beeCome (onlineFlag, column text15) keeps the saved value.
            if (apiResponse.isSuccess()) {
                UserProfileDao.saveLocation(String.valueOf(tagId));
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(true);
            } else {
                // 操作失败
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(false);   // 操作失败
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
            eventMessage.setFirst(false);   // 操作失败
        }
        return eventMessage;
    }


    /**
     * 注册后登录。
     * 保存用户信息并把登录模式设为 2。
     *
     * @param loginParam 登录/注册参数
     * @return {@link EventMessage} 封装登录结果
     */
    public static EventMessage loginAfterRegister(OpenAppParamInfo loginParam) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fastRegister(loginParam);
        if(apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                // First-login work is queued here before the user is built, whereas loginByCode
                // queues it after saving.
                if(AppSettings.isFirstLoginDefault()) {
                    TaskManager.getInstance().submitTask(TaskFactory.createCollectTask());
                    AppSettings.isFirstLogin();
                }

                eventMessage.setSuccess(true);

                // The user is filled as in loginByCode, except that nickname, member type and
                // birthday are not set and there is no media step.
                ExtendedUserDetail user = new ExtendedUserDetail();

                user.roomName = loginParam.phone;
                user.roomCover = loginParam.password;

                user.userId = JsonUtils.getLongOr(apiResponse.getResult(), "uid", 0L);  // 用户 ID，从服务器响应中提取
                user.ownerNickname = JsonUtils.getStringOr(apiResponse.getResult(), "token", "");  // 登录 token
                user.ownerAvatar = JsonUtils.getStringOr(apiResponse.getResult(), "imToken", "");  // IM 通信令牌
                if (!TextUtils.isEmpty(user.ownerAvatar))
                    user.ownerAvatar = HashUtils.decodeWithUser(HashUtils.sha1Hex(user.ownerNickname), user.ownerAvatar, 1);  // 解码 IM 令牌
                user.headerUrl = JsonUtils.getStringOr(apiResponse.getJson(), "headerUrl", "");
                user.chargeFlag = JsonUtils.getIntegerOr(apiResponse.getJson(), "rt", 0);
                user.cameraEnabled = true;
                user.micEnabled = true;
                user.speakerEnabled = false;

                // 持久化用户信息到本地存储
                ChatCache.getInstance().clearAll();
                // As in loginByCode, the chat cache is cleared first. The user manager, profile
                // table and session are then written in that order.
                ClientUserManager.saveUser(user);  // 保存用户到用户管理器
                UserProfileDao.saveProfile(user);  // 保存用户资料到数据库
                UserSession.saveUserInfo(user);    // 保存到会话信息
                // Login mode is set to 2. Neither the task trigger nor PushManager.syncTokenState runs on
                // this path.
                ClientUserManager.setLoginMode(2);

                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(true);   // 操作成功
                return eventMessage;
            } else {
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(false);   // 操作失败
                return eventMessage;
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
            eventMessage.setFirst(false);   // 操作失败
            return eventMessage;
        }
    }


    /**
     * 提交注册资料。
     * 类型 2 时保存资料、把登录模式设为 1 并触发后续任务；类型 1 时解析返回数据。
     *
     * @param param 参数（含类型）
     * @return {@link EventMessage} 封装操作结果
     */
    public static EventMessage fetchSignInRecord(OpenAppParamInfo param) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.setFashRegInfo(param);
        if(apiResponse.enabled) {
            if(apiResponse.isSuccess()) {
                try {
                    // Step 2 does not need the result: it stores the url as the own remark,
                    // switches login mode to 1, triggers the default tasks and refreshes the
                    // session.
                    if (param.step == 2) {
                        UserProfileDao.saveRemark(UserSession.userId, param.url);
                        ClientUserManager.setLoginMode(1);
                        TaskTrigger.triggerDefault();
                        ClientSession.refreshSession();
                        eventMessage.setSecond(apiResponse.getErrorMessage());
                        eventMessage.setFirst(true);
                        return eventMessage;
                    }
                    JSONObject responseBody = apiResponse.getResult();
                    // Step 1 needs a non-null result that parseLoginParams accepts. Any other
                    // step, a failed parse or an exception ends with the generic error text and
                    // first unset.
                    if(responseBody != null && param.step == 1 && JsonModelParser.parseLoginParams(responseBody, param)) {
                        // 操作成功
                        eventMessage.setSecond(apiResponse.getErrorMessage());
                        eventMessage.setFirst(true);
                        return eventMessage;
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
                return eventMessage;
            } else {
                // 操作失败
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(false);   // 操作失败
                return eventMessage;
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
            eventMessage.setFirst(false);   // 操作失败
            return eventMessage;
        }
    }
}

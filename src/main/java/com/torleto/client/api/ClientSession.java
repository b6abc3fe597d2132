package com.torleto.client.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config.AppSettings;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.param.IntParamInfo;
import com.torleto.client.model.param.LoginParam;
import com.torleto.client.model.param.ThirdLoginInfo;
import com.torleto.client.service.ConfigService;
import com.torleto.client.service.ParamService;
import com.torleto.client.platform.im.NimSessionManager;
import com.torleto.client.service.UserApi;
import com.torleto.client.storage.ClientUserManager;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;

/**
 * The login session: runs a login (account/password, verification code or third party) through
 * UserApi and reports the outcome to one listener.
 * <p>
 * Listener events: 1 logged in; 2 refused by the server (message); 4 request failed (message);
 * 5 third-party account without a bound phone (the third-party info); 6 the account has to
 * register first (a LoginParam, or null); 7 the profile is still to be filled in (regStep 1).
 */
public class ClientSession {

    //会话已被清除，启动时不再自动登录
    public static boolean sessionFlag = false;
    //正在登录
    public static boolean sessionBusy = false;
    //本次启动已向服务器确认过登录
    public static boolean checked = false;

    private static final ClientSession instance = new ClientSession();
    /** What connect() hands a second background login while one runs: its login() does nothing. */
    private static final ClientSession refused = new ClientSession();
    private static IntEventCallback loginListener = null;

    public static ClientSession getInstance() {
        return instance;
    }

    public static ClientSession getUserApi() {
        return instance;
    }

    /**
     * A background login (AppService and PlatformManager both take command 170): the first one
     * runs; one that comes while a login is in flight is refused (its login() returns false and
     * reports no event), so one broadcast makes one login.
     */
    public static ClientSession connect(boolean start, IntEventCallback listener) {
        synchronized (ClientSession.class) {
            if (sessionBusy) {
                return refused;
            }
            sessionBusy = true;
        }
        setLoginListener(start, listener);
        return instance;
    }

    public static void setLoginListener(boolean start, IntEventCallback listener) {
        loginListener = start ? listener : null;
    }

    public static void startLogin(boolean start, IntEventCallback listener) {
        setLoginListener(start, listener);
    }

    public static void registerLoginCallback(boolean start, IntEventCallback listener) {
        setLoginListener(start, listener);
    }

    public static void clearLoginListener() {
        loginListener = null;
    }

    public static void clearLoginState() {
        clearLoginListener();
    }

    /** The listener hears the outcome on the main thread, as its pages update their views. */
    private static void notifyListener(final int event, final Object obj) {
        final IntEventCallback listener = loginListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onIntEvent(event, obj);
                }
            });
        }
    }

    /**
     * Logs in with an account and a password (or a verification code when isVip is set). Returns
     * true when the login succeeded.
     */
    public boolean login(String userName, String password, boolean autoLogin, boolean legacyValLogin, boolean isVip, boolean doLogin, boolean signupRequest) {
        if (this == refused) {
            return false;
        }
        sessionBusy = true;
        EventMessage result = UserApi.loginWithSession(this, userName, password, autoLogin, legacyValLogin, isVip, doLogin, signupRequest);
        sessionBusy = false;
        if (Boolean.TRUE.equals(result.getFirst())) {
            checked = true;
            NimSessionManager.getInstance().login2();
            if (Integer.valueOf(1).equals(result.getThird())) {
                notifyListener(7, null);
            } else {
                notifyListener(1, null);
            }
            return true;
        }
        notifyListener(result.getThird() != null ? 2 : 4, result.getSecond());
        return false;
    }

    public boolean loginWithSession(String userName, String password, boolean autoLogin, boolean legacyValLogin, boolean isVip, boolean doLogin, boolean signupRequest) {
        return login(userName, password, autoLogin, legacyValLogin, isVip, doLogin, signupRequest);
    }

    public boolean loginWithCredentials(String userName, String password, boolean autoLogin, boolean legacyValLogin, boolean isVip, boolean doLogin, boolean signupRequest) {
        return login(userName, password, autoLogin, legacyValLogin, isVip, doLogin, signupRequest);
    }

    /**
     * Logs in with a WeChat or QQ account. Returns true when the login succeeded.
     */
    public boolean thirdPartyLogin(boolean autoBind, ThirdLoginInfo info) {
        sessionBusy = true;
        EventMessage result = UserApi.loginByThirdParty(true, autoBind, info);
        sessionBusy = false;
        boolean success = Boolean.TRUE.equals(result.getFirst());
        boolean registered = Boolean.TRUE.equals(result.getThird());
        if (success && registered && Boolean.TRUE.equals(result.getSecond())) {
            checked = true;
            NimSessionManager.getInstance().login2();
            notifyListener(1, null);
            return true;
        }
        if (success && registered) {
            notifyListener(5, info);
        } else if (registered) {
            notifyListener(7, result.getSecond());
        } else if (success) {
            notifyListener(6, result.getSecond());
        } else {
            notifyListener(2, result.getSecond());
        }
        return false;
    }

    public boolean loginThirdParty(boolean autoBind, ThirdLoginInfo info) {
        return thirdPartyLogin(autoBind, info);
    }

    /**
     * Copies the profile that the server kept from the third-party account.
     */
    public static void fillThirdInfo(JSONObject json, LoginParam loginParam) {
        if (json == null || loginParam == null) {
            return;
        }
        loginParam.nickname = JsonUtils.getStringOr(json, "nickName", loginParam.nickname);
        loginParam.avatarUrl = JsonUtils.getStringOr(json, "headerUrl", loginParam.avatarUrl);
        loginParam.sex = JsonUtils.getIntegerOr(json, "sex", loginParam.sex);
    }

    /**
     * Copies the profile that the WeChat or QQ SDK returned.
     */
    public static void fillThirdInfoFromText(JSONObject json, LoginParam loginParam) {
        if (json == null || loginParam == null) {
            return;
        }
        loginParam.nickname = JsonUtils.getStringOr(json, "nickname", loginParam.nickname);
        String avatar = JsonUtils.getStringOr(json, "headimgurl", null);
        if (avatar == null) {
            avatar = JsonUtils.getStringOr(json, "figureurl_qq_2", null);
        }
        if (avatar != null) {
            loginParam.avatarUrl = avatar;
        }
        String gender = JsonUtils.getStringOr(json, "gender", null);
        if (gender != null) {
            loginParam.sex = "男".equals(gender) ? 1 : 2;
        } else {
            loginParam.sex = JsonUtils.getIntegerOr(json, "sex", loginParam.sex);
        }
    }

    /**
     * Whether the phone number is registered (the check succeeds), for the registration tasks.
     */
    public static boolean checkRegistered(String account) {
        EventMessage result = ConfigService.checkStatus(account);
        return Boolean.TRUE.equals(result.getFirst());
    }

    /**
     * Uploads the avatar chosen at registration and sets it as the user's header.
     */
    public static boolean checkRegistered(IntParamInfo info) {
        EventMessage upload = ParamService.sendParamRequest(info, null);
        if (!Boolean.TRUE.equals(upload.getFirst())) {
            return false;
        }
        EventMessage result = UserApi.submitProfileEdit(info);
        return Boolean.TRUE.equals(result.getFirst());
    }

    /**
     * Records when a verification code was last used to register or log in.
     */
    public static void saveCode(int code) {
        if (code > 0) {
            AppSettings.setUserLoginCodeTime(System.currentTimeMillis());
        }
    }

    /**
     * Binds the invitation code of the user who shared the app.
     */
    public static void saveCode(String invitationCode) {
        if (!StringUtils.isEmptySafe(invitationCode)) {
            ConfigService.syncTime(invitationCode, true);
        }
    }

    /**
     * The registration is complete: the stored session may log in automatically again.
     */
    public static void saveSession() {
        sessionFlag = false;
    }

    /**
     * The profile changed: the session is checked with the server again on the next start.
     */
    public static void refreshSession() {
        checked = false;
        sessionFlag = false;
    }

    public static void onLoginSuccess() {
        checked = true;
        clearLoginListener();
    }

    /**
     * Ends the login attempt: no listener, nothing in flight.
     */
    public static void clearSession() {
        clearLoginListener();
        sessionBusy = false;
    }

    public static void clear() {
        clearSession();
    }

    public static void disconnect() {
        clearSession();
    }

    /**
     * Logs the user out on this device: the stored session is cleared and not used again (the
     * stored user is marked logged out, so the next start opens the login screen).
     */
    public static void logout() {
        clearSession();
        checked = false;
        ClientUserManager.setStatus(1);
        UserSession.clearSession(true);
    }

    /**
     * The server ended the session (kicked out, forbidden, password changed).
     */
    public static void clearLogin() {
        logout();
    }

    /**
     * Opens the login page with the given extras, e.g. the reason the session ended.
     */
    public static void postIntent(Intent intent) {
        DeepLinkRouter.navigate((Context) PlatformContext.getInstance().tag, ServerTag.open_login, intent);
    }

    /**
     * A hidden WebView that opens the share check page, so the server can match this install to
     * the share link it came from.
     */
    public static WebView createHiddenWebView(Context context) {
        try {
            WebView webView = new WebView(context);
            webView.setVisibility(View.GONE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(ApiRequests.getShareAppCheckUrl());
            return webView;
        } catch (Exception e) {
            return null;
        }
    }
}

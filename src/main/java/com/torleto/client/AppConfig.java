/*
 * Holds channel and third-party settings for the process: the static fields are shared by every
 * caller, and each instance starts with its string fields unset except the push secret, an empty
 * id and a display name read from string resources.
 */
package com.torleto.client;

import com.raldedor.packet.R;
import com.torleto.platform.tools.UiUtils;

/**
 * 渠道与第三方平台配置; 各值由 com.raldedor.packet.AppConfig 设定.
 */
public class AppConfig {
    /**
     * 升级方式: 0 不检查升级.
     */
    public static int upgradeMode = 1;

    /**
     * QQ互联应用ID.
     */
    public static String qqAppId = "YOUR_QQ_APP_ID";
    /**
     * appId copies qqAppId once, when the class initializes, so a later change to qqAppId does not
     * reach appId.
     */
    public static String appId = qqAppId;

    public String WX_APP_ID;
    public String WX_APP_SECRET;
    public String CHANNEL_NAME;
    public String CHANNEL_PASSWORD;
    public String TA_APPID;
    public String TA_APPKEY;
    public int WEB_MAXAGE;
    public String DUAL_URL;

    public String umengPushSecret = "YOUR_UMENG_PUSH_SECRET";
    public String miAppId = "";

    /**
     * 通话推送与匹配提示中的应用名称.
     */
    public String formatArg = UiUtils.getString(R.string.app_main_name);
}

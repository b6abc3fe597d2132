/*
 * Fills the inherited configuration with this app's WeChat, channel and TA keys, a zero web max
 * age and no dual URL.
 */
package com.raldedor.packet;

public class AppConfig extends com.torleto.client.AppConfig{

	public AppConfig(){
		//微信SDK
		WX_APP_ID = "YOUR_WX_APP_ID";
		WX_APP_SECRET = "";
		CHANNEL_NAME = "YOUR_CHANNEL_NAME";
		CHANNEL_PASSWORD = "YOUR_CHANNEL_PASSWORD";

		TA_APPID = "YOUR_TA_APPID";
		TA_APPKEY = "YOUR_TA_APPKEY";

        WEB_MAXAGE = 0;
        DUAL_URL = null;
	}

}

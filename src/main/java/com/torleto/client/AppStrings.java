/*
 * Supplies the inherited display names, such as the app name and the currency names, by reading
 * each from string resources when constructed; AppController hands an instance to PlatformContext.
 */
package com.torleto.client;

import com.raldedor.packet.R;
import com.torleto.platform.tools.UiUtils;

/**
 * App运行参数类
 */
public class AppStrings extends AppConfig2 {
	public AppStrings() {
		mainName = UiUtils.getString(R.string.app_main_name);
		talkInfoTitle = UiUtils.getString(R.string.title_label_talk_info);
		goldBeanName = UiUtils.getString(R.string.money_type_gold_bean);
		goldValueName = UiUtils.getString(R.string.money_type_gold_value);
		systemUserName = UiUtils.getString(R.string.system_user_misui);
	}
}

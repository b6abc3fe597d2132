/*
 * Shows a coloured badge for a user's presence. getLoginStatus turns the profile's viewCount, or
 * for other values the time since lastActiveAt, into a code from 0 to 4. setType then picks the
 * text, background and visibility for that code.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.AppController;
import com.torleto.client.model.user.UserProfile;
import com.torleto.platform.tools.UiUtils;

/**
 * 用户登录状态View
 */
public class UserLoginStatusLayout extends LinearLayout {

	private LinearLayout statusBackground;
	private TextView statusText;

	public UserLoginStatusLayout(Context context) {
		super(context);
		initView();
	}

	public UserLoginStatusLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public UserLoginStatusLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		View view = View.inflate(getContext(), R.layout.widget_user_login_status, this);
		statusBackground = (LinearLayout) view.findViewById(R.id.layout_bg_style);
		statusText = (TextView) view.findViewById(R.id.tv_login_status);
	}

	public void setType(UserProfile user) {
		switch (getLoginStatus(user)) {
		case 0:
			statusText.setText(R.string.user_login_status_rest);
			statusBackground
					.setBackground(UiUtils
							.getDrawable(R.drawable.bg_user_login_status_bluegreen));
			// The rest badge shows only when cached setting 0 equals 1; codes 1 to 4 always show.
			if (AppController.getCachedType(0) == 1)
				setVisibility(View.VISIBLE);
			else
				setVisibility(View.GONE);
			break;
		case 1:
			statusText.setText(R.string.user_login_status_online);
			statusBackground
					.setBackground(UiUtils
							.getDrawable(R.drawable.bg_user_login_status_green));
			setVisibility(View.VISIBLE);
			break;
		case 2:
			statusText.setText(R.string.user_login_status_just_online);
			statusBackground
					.setBackground(UiUtils
							.getDrawable(R.drawable.bg_user_login_status_green));
			setVisibility(View.VISIBLE);
			break;
		case 3:// 忙碌
			statusText.setText(R.string.user_login_status_just_busy);
			statusBackground.setBackground(UiUtils
					.getDrawable(R.drawable.bg_user_login_status_red));
			setVisibility(View.VISIBLE);
			break;
		case 4:// 勿扰
			statusText.setText(R.string.user_login_status_just_disturb);
			statusBackground
					.setBackground(UiUtils
							.getDrawable(R.drawable.bg_user_login_status_red));
			setVisibility(View.VISIBLE);
			break;
		default:
			setVisibility(View.GONE);
			break;
		}
	}

	/*
	 * 0: 休息 1: 在线 2: 刚刚在线 3：busy状态 4：dnd状态
	 */
	private int getLoginStatus(UserProfile user) {
		int status;
		// viewCount values 1, 5, 4 and 3 map directly to a code; any other value falls back to the
		// timing check below.
		switch (user.viewCount) {
		case 1:
			status = 1;
			break;
		case 5:
			status = 3;
			break;
		case 4:
			status = 4;
			break;
		case 3:
			status = 0;
			break;
		default:
			status = 0;
			// Current seconds plus the AppController.lastSyncTime offset. With thresholds of 60
			// and 300, a gap of 30 seconds gives 1 and a gap of 100 gives 2. A gap at or above the
			// second threshold, or no lastActiveAt, stays 0.
			long now = System.currentTimeMillis() / 1000
					+ AppController.lastSyncTime;
			if (now > 0 && user.lastActiveAt > 0) {
				if (now - user.lastActiveAt < AppController
						.getCachedType(1)) {
					status = 1;
				} else if (now - user.lastActiveAt < AppController
						.getCachedType(2)) {
					status = 2;
				}
			}
			break;
		}
		return status;
	}

	/**
	 * 层级透明度
	 * @param value 透明度值
	 */
	public void setAlpha(int value) {
		// Sets the background drawable's alpha, 0 to 255, and leaves the text untouched; this int
		// overload is separate from View.setAlpha(float).
		if(statusBackground!=null) {
			statusBackground.getBackground().setAlpha(value);
		}
	}
}

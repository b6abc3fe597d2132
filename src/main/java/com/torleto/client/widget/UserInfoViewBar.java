/*
 * Shows one user's avatar, nickname, VIP icon, level, follow button and guard amount, inflated
 * from a fixed layout. A profile or uid comes in through setUserInfo or setUidWithDelay, and
 * refreshInfo fills the views from it. It reads from ChatCache when the held profile does not
 * match uid, and starts a fetch when the nickname is empty. The fetch listener handles two kinds
 * of call told apart by msg.sticky: one calls UserApi.fetchUserInfo, the other stores the result
 * and redraws. A follow tap runs UserApi.followUser through a deferred EventDispatcher and posts
 * the outcome to the button. An event-bus subscription to id 176 refreshes the guard text for the
 * same uid.
 */
package com.torleto.client.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.ActivityStackBase;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.param.FollowStatusParamInfo;
import com.torleto.client.model.user.FollowState;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.model.user.UserProfile;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.service.UserApi;
import com.torleto.client.storage.RecordDao;
import com.torleto.client.task.schedule.TaskTrigger;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.SystemUserHelper;
import com.torleto.client.vip.VipHelper;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.NumberFormats;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

public class UserInfoViewBar extends LinearLayout {
	Context context;
	LinearLayout bottomLayout = null;
	CircleImageView headerImage = null;
	ImageView vipImage = null;
	TextView nicknameText = null;
	TextView levelText = null;
	TextView followButton = null;
	TextView guardText1 = null;
	TextView guardText2 = null;
	TextView guardText3 = null;
	TextView authText = null;

	// 用户信息
	UserProfile userInfo;
	/**
	 * flag2 true means already followed and hides the follow button. It is loaded from RecordDao
	 * in refreshInfo and set after a successful follow.
	 */
	private FollowState followState = null;
	protected SubscriptionRegistry pipeListener = null;

	// 被关注的用户ID
	long uid = 0L;
	/**
	 * Boxed flag set while a follow request is pending, so a second tap returns early; the follow
	 * callback resets it.
	 */
	Object requesting = false;
	/**
	 * False after setWhiteStyle and true after setPinkStyle; it picks the nickname colour for
	 * users without a visible VIP icon.
	 */
	boolean lightMode = true;

	public UserInfoViewBar(Context context) {
		super(context);
		init(context);
	}

	public UserInfoViewBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UserInfoViewBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;

		View view = View.inflate(this.context,
				R.layout.widget_user_info_view_bar, this);

		bottomLayout = (LinearLayout) view
				.findViewById(R.id.lly_buttom_layout);
		headerImage = (CircleImageView) view
				.findViewById(R.id.iv_user_header);
		vipImage = (ImageView) view.findViewById(R.id.iv_user_vip_ico);
		nicknameText = (TextView) view.findViewById(R.id.tv_user_nickname);
		authText = (TextView) view
				.findViewById(R.id.tv_user_authentication);
		levelText = (TextView) view.findViewById(R.id.tv_user_level);
		guardText1 = (TextView) view.findViewById(R.id.tv_user_info_buttom_text1);
		guardText2 = (TextView) view.findViewById(R.id.tv_user_info_buttom_text2);
		guardText3 = (TextView) view.findViewById(R.id.tv_user_info_buttom_text3);
		followButton = (TextView) view
				.findViewById(R.id.tv_user_info_follow);
		OnClickListener l = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.iv_user_header:
				case R.id.tv_user_level:
				case R.id.tv_user_nickname:
				case R.id.iv_user_vip_ico:
					// Opens the profile screen with the loaded profile when there is one,
					// otherwise with the uid alone.
					if (userInfo != null)
						DeepLinkRouter.navigate(context,
								ServerTag.open_userInfo,
								IntentFactory.entityInfoIntent(userInfo, 0));
					else
						DeepLinkRouter.navigate(context,
								ServerTag.open_userInfo,
								IntentFactory.idIndexIntent(uid, 0));
					break;
				case R.id.tv_user_info_follow:
					requestFollow();
					break;
				}
			}
		};

		headerImage.setOnClickListener(l);
		levelText.setOnClickListener(l);
		followButton.setOnClickListener(l);
		nicknameText.setOnClickListener(l);

		registerEvents();
	}

	/**
	 * A positive uid wins, then the loaded profile's userId, otherwise 0.
	 */
	public long getUid() {
		if (uid > 0)
			return uid;
		if (userInfo != null)
			return userInfo.timestamp;
		return 0;
	}

	private void requestFollow() {
		// The viewer's own uid can't be followed; the method also returns when requireLogin
		// reports false.
		if (uid == UserSession.userId)
			return;
		Activity act = (Activity) ActivityStackBase.getInstance().getTop();
		if (!UserSession.requireLogin(act, true, true, 3))
			return;

		synchronized (requesting) {
			if ((boolean) requesting)
				return;
			requesting = true;
		}

		EventDispatcher evt = new EventDispatcher();
		evt.setCallback(new EventCallback() {
			@Override
			public void onEvent(final EventMessage msg) {
				FollowStatusParamInfo param = new FollowStatusParamInfo();
				param.setId(uid);
				param.setSelected(true);
				param.markFollow();
				final EventMessage result = UserApi.followUser(param);

				// View changes are posted to followButton so they run on the UI thread. Success
				// sets flag2 and hides the button; failure shows the result's second value as a
				// tip.
				followButton.post(new Runnable() {
					@Override
					public void run() {
						if ((boolean) result.getFirst()) {
							if (followState == null)
								followState = new FollowState();
							followState.flag2 = true;
							setFollowVisible(true);
						} else {
							DialogHelper.showTip(context, result
									.getSecond().toString());
						}
					}
				});
				// Reset as soon as the post is scheduled, before the posted block has run.
				requesting = false;
			}
		});
		evt.dispatchDeferred();
	}

	public void setWhiteStyle() {
		setModel(true);
	}

	public void setPinkStyle() {
		setModel(false);
	}

	private void setModel(boolean white) {
		if (white) {
			// The white style sets lightMode to false, so the nickname turns white unless the VIP
			// icon is shown.
			lightMode = false;
			followButton.setTextColor(Color.WHITE);
			followButton.setBackgroundResource(R.drawable.btn_while_round_bg);
		} else {
			lightMode = true;
			followButton
					.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
			followButton
					.setBackgroundResource(R.drawable.btn_main_round_bg);
		}

		updateNicknameColor();
	}

	private void updateNicknameColor() {
		// A visible VIP icon always gives pink; otherwise lightMode picks between the cell text
		// colour and white.
		if (vipImage.getVisibility() == View.VISIBLE)
			nicknameText.setTextColor(UiUtils
					.getColor(R.color.DCPinkColor));
		else {
			if (lightMode)
				nicknameText.setTextColor(UiUtils
						.getColor(R.color.DCCellTextColor));
			else
				nicknameText.setTextColor(Color.WHITE);
		}
	}

	public void setUserInfo(UserProfile info) {
		if(info != null){
		// A null profile is ignored, leaving uid and the views unchanged; no fetch or task is
		// started from here.
		uid = info.timestamp;
		userInfo = info;

		refreshInfo(false, false);
		}
	}

	public void setUidWithDelay(long val, long delay) {
		uid = val;

		// Both paths refresh with the task trigger and the fetch enabled; a positive delay defers
		// the refresh through postDelayed.
		if (delay > 0)
			postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshInfo(true, true);
				}
			}, delay);
		else {
			refreshInfo(true, true);
		}
	}

	void refreshInfo(boolean requestTask, boolean requestInfo) {
		// 尝试加载用户
		if (userInfo == null || userInfo.timestamp != uid)
			userInfo = ChatCache.getInstance().loadUser(uid, true);

		// System users get a fixed avatar and name from SystemUserHelper, no level and no follow
		// button, and they skip the guard block below.
		if (SystemUserHelper.isSystemUser(userInfo.timestamp)) {
			authText.setVisibility(View.VISIBLE);
			vipImage.setVisibility(View.GONE);
			ImageLoaderUtil.loadWithType(context, 2,
					headerImage,
					SystemUserHelper.getSystemUserAvatar(userInfo.timestamp));
			nicknameText.setText(SystemUserHelper
					.getSystemUserName(userInfo.timestamp));
			levelText.setVisibility(View.GONE);
			setFollowVisible(true);
		} else {
			// A fetch starts only when the nickname is empty and requestInfo is true. Its result
			// re-enters here with both flags false, so it cannot start another fetch.
			if (StringUtils.isEmptySafe(userInfo.nickname) && requestInfo)
				getRequestUserInfo();
			authText.setVisibility(View.GONE);

			// Profile fields are drawn only when isEnabled() returns false. Otherwise, including
			// when the profile is null, requestTask re-registers the listener if it is missing and
			// triggers task 1.
			if (userInfo != null && !userInfo.isEnabled()) {
				ImageLoaderUtil.loadWithType(context,
						2, headerImage,
						userInfo.nickname);

				FaceHelper.setFaceText(nicknameText, userInfo.name);
				// 守护vip标签
				if (GuardPermission.isActiveGuard(userInfo.privacy)) {
					vipImage.setImageResource(VipHelper
							.getVipIcon(userInfo.privacy.level));
					vipImage.setVisibility(View.VISIBLE);
					nicknameText.setTextColor(UiUtils
							.getColor(R.color.DCPinkColor));
				} else {
					if (lightMode)
						nicknameText.setTextColor(UiUtils
								.getColor(R.color.DCCellTextColor));
					else
						nicknameText.setTextColor(Color.WHITE);

					vipImage.setVisibility(View.GONE);
				}

				levelText.setText(VipHelper.getLevelLabel(userInfo));
				VipHelper.setLevelView(levelText, userInfo, false, false);
			} else {
				if (requestTask) {
					if (pipeListener == null)
						registerEvents();

					TaskTrigger.triggerTaskNow(1, true, true);
				}
			}

			// 是否已关注
			if (uid == UserSession.userId) {
				// For the viewer's own uid the button is hidden and the method returns, skipping
				// the guard text and updateNicknameColor.
				setFollowVisible(true);
				return;
			} else {
				// A stored state replaces the held one; if there is neither, a new FollowState is
				// used and its flag2 decides visibility.
				FollowState state = RecordDao.load(uid);
				if (state != null)
					followState = state;

				if (followState == null)
					followState = new FollowState();
				setFollowVisible(followState.flag2);
			}
		}

		// 守护显示
		if (!SystemUserHelper.isSystemUser(userInfo.timestamp)) {
			// A missing relation is shown as a guard amount of 0.0 with its matching title; either
			// way the bottom row becomes visible.
			if (userInfo.relation != null) {
				double guard = userInfo.relation.score;
				String title = VipHelper.getGuardLevelTitle(VipHelper
						.getGradeByAmount(guard));
				String max = NumberFormats.formatTwoDecimals(guard);
				String format = UiUtils
						.formatString(R.string.guard_setting, max,title);
				guardText1.setText(format);
				bottomLayout.setVisibility(View.VISIBLE);
			} else {
				double guard = 0.0;
				String title = VipHelper.getGuardLevelTitle(VipHelper
						.getGradeByAmount(guard));
				String max = NumberFormats.formatTwoDecimals(guard);
				String format = UiUtils
						.formatString(R.string.guard_setting, max,title);
				guardText1.setText(format);
				bottomLayout.setVisibility(View.VISIBLE);
			}
		}

		updateNicknameColor();
	}

	private void setFollowVisible(boolean followed) {
		if (followed)
			followButton.setVisibility(View.GONE);
		else
			followButton.setVisibility(View.VISIBLE);
	}

	private synchronized void getRequestUserInfo() {
		EventDispatcher t = new EventDispatcher();
		// The same listener serves both callbacks and tells the calls apart by msg.sticky.
		t.setCallbacks(userInfoTaskListener, userInfoTaskListener);
		t.dispatchDeferred();
	}

	private EventCallback userInfoTaskListener = new EventCallback() {

		@Override
		public void onEvent(EventMessage msg) {
			// On a first value of true, the second value is a UserDetail that replaces userInfo
			// and is redrawn. Its chat price is then posted on id 179, but only if nickname, name
			// and chatPrice are all present.
			if (msg.sticky) {
				if (msg.getFirst() != null && msg.getFirst().equals(true)) {
					UserDetail info = (UserDetail) msg.getSecond();
					userInfo = info;
					refreshInfo(false, false);
					if(StringUtils.isEmptySafe(userInfo.nickname)
							|| StringUtils.isEmptySafe(userInfo.name) ||userInfo.chatPrice == null){
						return;
					}
					Intent intent = new Intent();
					intent.putExtra("userChatTalkInfo", JsonUtils.toJsonString(userInfo.chatPrice));
					intent.putExtra("notify", 0);
					intent.putExtra("nofince", 187);
					EventBus.getDefault().postTo(179,intent);
				}
			} else {
				// Fetches the profile for the current uid and hands it back through the same
				// dispatcher.
				EventMessage data = UserApi.fetchUserInfo(uid, true);

				msg.getDispatcher().enqueue(data);
				msg.getDispatcher().sendToHandler();
			}
		}
	};

	private void registerEvents() {
		pipeListener = new SubscriptionRegistry();
		pipeListener.subscribe(176,
				new IdEventCallback() {

					@Override
					public void onEvent(Integer id, Object data1, Object data2) {
						if (data1 instanceof Intent) {
							Intent intent = (Intent) data1;
							int fince = intent.getIntExtra("nofince", -1);

							// Only intents tagged 168 for this bar's uid are handled; the local
							// uid shadows the field, which is reached through
							// UserInfoViewBar.this.
							if (fince == 168) {
								long uid = intent.getLongExtra("uid", 0);
								if (uid != UserInfoViewBar.this.uid)
									return;

								double guard = intent.getDoubleExtra("num", 0);

								// refreshInfo first writes the guard text from the profile; a
								// positive amount from the intent then overwrites it.
								refreshInfo(false, false);

								// 守护显示
								if (guard > 0) {
									String title = VipHelper.getGuardLevelTitle(VipHelper
											.getGradeByAmount(guard));
									String max = NumberFormats.formatTwoDecimals(guard);
									String format = UiUtils
											.formatString(R.string.guard_setting, max,title);
									guardText1.setText(format);
								}
							}
						}
					}
				});

		EventBus.getDefault().register(pipeListener);
	}
}

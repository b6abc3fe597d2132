/*
 * Builds and keeps current a user's own profile page: header (avatar, nickname, VIP and auth
 * state, three counts), four setting lists of numbered entries, two ad banners, tip bubbles and a
 * wallet strip. bindData inflates the layout and must run bindViews first, since refreshState,
 * setupClickListeners and showLoggedIn all read the view fields and the userRole it fills.
 * refreshUserInfo switches between logged-in and logged-out layouts and loads the stored profile,
 * while refreshMoney computes the withdrawable amount from withdrawRatio and ratioPending.
 * Subscriptions made in registerEvents rerun these steps when an Intent arrives with a matching
 * "nofince" code, and tabListener routes each list entry by its numeric id to the next screen.
 */
package com.torleto.client.ui.community2;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.config.AppSettings;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.UserSession;
import com.torleto.client.constant.AppController;
import com.torleto.client.storage.AccountRepository;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.data.storage.SignInStore;
import com.torleto.client.storage.UserInfoDao;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.TextStyle;
import com.torleto.client.model.activity.SignInInfo;
import com.torleto.client.model.asset.AmountInfo;
import com.torleto.client.model.cp.ChatListInfo;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.model.user.AuthInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.service.UserApi;
import com.torleto.client.task.schedule.TaskTrigger;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.HomeNavigator;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.appNewTip.AppNewTipStore;
import com.torleto.client.tools.appNewTip.AppNewTipType;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.widget.AdBannerLayout;
import com.torleto.client.widget.CircleImageView;
import com.torleto.client.widget.MarqueeTextView;
import com.torleto.client.widget.TipsBubbleLayout;
import com.torleto.client.widget.UserHeaderOverlyList;
import com.torleto.client.widget.dialog.SignInDialog;
import com.torleto.client.widget.layout.SettingItemView;
import com.torleto.client.widget.layout.SettingListView;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MePage extends BaseDialogPresenter {

	/**
	 * Profile loaded by refreshUserInfo or event 172; it stays null while logged out or when
	 * nothing is stored, so each reader checks it before use.
	 */
	UserDetail userInfo=null;

	RelativeLayout bgLayout;
	TextView nicknameText;
	TextView levelText;
	TextView vipHintText;
	TextView titleExplainText;
	RelativeLayout followLayout; // 关注
	RelativeLayout fansLayout; // 粉丝
	TextView followCount;
	TextView followLabel;
	TextView fansCount;
	TextView fansLabel;
	LinearLayout praiseLayout; // 获赞
	TextView praiseCount;
	TextView praiseLabel;
	CircleImageView headerImage; // 头像
	ImageView vipIcon; // vip 图标
	ImageView authIcon; // 认证图标
	LinearLayout vipLevelLayout; //  vip 等级
	LinearLayout numLayout; // 关注的，粉丝，获赞
	Button loginButton;

	SettingListView moreList;
	SettingItemView tabOne; // 动态，圈子，相册，收藏
	SettingItemView tabTwo; // 账单，会员，邀请码
    SettingItemView tabThree; // 任务中心，邀请有礼
	SettingItemView tabFour; // 客服，设置

	 UserHeaderOverlyList headerOverlyList; // lookme 头像
	private AdBannerLayout adBannerLayout;
	private AdBannerLayout adBannerLayout2;
	TipsBubbleLayout tipsBubble;
	TipsBubbleLayout tipsBubbleTalk;
	View fansTipsView;
	RelativeLayout withdrawCashLayout;
	MarqueeTextView withdrawCashHint;
	TextView withdrawCashMoney;
	TextView withdrawCashButton;
	RelativeLayout moneyLayout;
	MarqueeTextView moneyHint;
	TextView moneyText;
	TextView moneyButton;

	/**
	 * Share of profitValue shown as withdrawable; 0.625 is the baseline, refreshMoney shows the
	 * extra-amount hint only when the ratio rises above it, and the ratio is capped at 1.
	 */
	private double withdrawRatio = 0.625;

	/**
	 * True until a nonzero wallet.increases has been added to withdrawRatio once; while true,
	 * refreshMoney also re-reads the base rate from AppSettings, and once false neither happens
	 * again, so repeated refreshes don't keep adding the increase.
	 */
	private boolean ratioPending = true;

	/**
	 * Member type read from ChatCache in bindViews when logged in; 0 leaves out the role-specific
	 * entries, 1 and other nonzero values pick between two variants of entries 10 and 13, 1 also
	 * selects the gold-bean strip, and 2 allows the talk bubble.
	 */
	int userRole = 0;

	public MePage(BaseActivity pageContext) {
		super(pageContext);
	}

	@Override
	public void bindData(Object data) {
		// Order matters: bindViews fills the fields and userRole that refreshState,
		// setupClickListeners and refreshUserInfo read, so it must run right after the layout is
		// inflated.
		inflateLayout(R.layout.view_main_me);

		bindViews();
		refreshState();
		setupClickListeners();
		registerEvents();
		refreshUserInfo(false, true);
	}

	private void bindViews() {
		bgLayout = (RelativeLayout) findView(R.id.rll_bg_me_bg);
		nicknameText = (TextView) findView(R.id.tv_user_nickname);
		levelText = (TextView) findView(R.id.tv_user_level);
		vipHintText = (TextView) findView(R.id.tv_vip_hint);
		titleExplainText = (TextView) findView(R.id.bar_title_explain);
		followLayout = (RelativeLayout) findView(R.id.lly_user_follow);
		followCount = (TextView) findView(R.id.tv_user_relat_follow);
		followLabel = (TextView) findView(R.id.tv_user_relat_follow_name);
		fansLayout = (RelativeLayout) findView(R.id.lly_user_fans);
		fansCount = (TextView) findView(R.id.tv_user_relat_fans);
		fansLabel = (TextView) findView(R.id.tv_user_relat_fans_name);
		praiseLayout = (LinearLayout) findView(R.id.lly_user_praise);
		praiseCount = (TextView) findView(R.id.tv_user_relat_praise);
		praiseLabel = (TextView) findView(R.id.tv_user_relat_praise_name);
		headerImage = (CircleImageView) findView(R.id.iv_user_header);
		vipIcon = (ImageView) findView(R.id.iv_user_vip_ico);
		vipLevelLayout = (LinearLayout) findView(R.id.lly_user_vip_level_layout);
		numLayout = (LinearLayout) findView(R.id.lly_user_num_liayout);
		loginButton = (Button) findView(R.id.btn_user_login);
		fansTipsView = findView(R.id.widget_fans_tips);
		authIcon = (ImageView) findView(R.id.iv_sys_auth);
		moreList = (SettingListView) findView(R.id.ui_tab_more_list_one);
		moreList.lastLineHidden = false;
		tabOne = (SettingItemView) findView(R.id.ui_tab_list_one);
		tabTwo = (SettingItemView) findView(R.id.ui_tab_list_two);
		tabThree = (SettingItemView) findView(R.id.ui_tab_list_three);
		tabFour = (SettingItemView) findView(R.id.ui_tab_list_four);
		moreList.itemListener = tabListener;
		tabOne.listener = tabListener;
		tabTwo.listener = tabListener;
		tabThree.listener = tabListener;
		tabFour.listener = tabListener;
		ArrayList<TextStyle> items;
		items = new ArrayList<>(4);
		// Entry 1 carries, when logged in, a row of up to five overlapping avatars spaced -4 that
		// dataListener fills after refreshState starts its request.
		TextStyle item = new TextStyle(1, getResources2().getString(R.string.main_me_setting_item_lookme), R.drawable.ico_me_visit, false);
		if (UserSession.isLoggedIn()){
			headerOverlyList = new UserHeaderOverlyList(getBaseActivity());
			headerOverlyList.setMaxCount(5);
			headerOverlyList.setPhysicSpace(-4);
			item.setView(headerOverlyList);
		}
		items.add(item);
		moreList.setItems(items, 1);

		items = new ArrayList<>(4);
		items.add(new TextStyle(2, getResources2().getString(R.string.main_me_setting_item_dynamic), R.drawable.ico_me_dynamic, false));
		items.add(new TextStyle(14, getResources2().getString(R.string.main_me_setting_item_coterie), R.drawable.ico_me_topic_paper, false));
		items.add(new TextStyle(3, getResources2().getString(R.string.main_me_setting_item_album), R.drawable.ico_me_pic, false));
		items.add(new TextStyle(4, getResources2().getString(R.string.main_me_setting_item_collent), R.drawable.ico_me_collection, false));
		tabOne.setItems(items);

		items = new ArrayList<>(4);
		if(UserSession.isLoggedIn()) {
			// userRole is current only after this line has run; logged-out users keep 0, so entry
			// 15 appears only for member type 1 while ConfigStore.getWindow() returns 1.
			userRole = ChatCache.getInstance().loadUser(UserSession.userId.longValue(), true).memberType;
			if (userRole == 1 && ConfigStore.getWindow() == 1){
				items.add(new TextStyle(15, getResources2().getString(R.string.main_me_setting_item_man_talk_pay), R.drawable.ico_me_super, false, false));
			}
		}
		items.add(new TextStyle(5, getResources2().getString(R.string.main_me_setting_item_account), R.drawable.ico_me_wallet, AppNewTipStore.getTip(AppNewTipType.Set_Me_Bill)));
		items.add(new TextStyle(6, getResources2().getString(R.string.main_me_setting_item_member), R.drawable.ico_me_vip, AppNewTipStore.getTip(AppNewTipType.Set_Me_Member)));
		// Entry 7 is offered when no AuthInfo is stored or its value13 is empty; refreshTwoItems
		// drops it later once value13 is filled.
		AuthInfo info = UserInfoDao.loadPlayerInfoFull(UserSession.userId.longValue());
		if (info!=null){
			if(StringUtils.isEmptySafe(info.value13)) items.add(new TextStyle(7, getResources2().getString(R.string.share_input_invitation_code), R.drawable.ico_me_bind_valcode, false));
		}else {
			items.add(new TextStyle(7, getResources2().getString(R.string.share_input_invitation_code), R.drawable.ico_me_bind_valcode, false));
		}
		tabTwo.setItems(items);

		items = new ArrayList<>(4);
		{
			items.add(new TextStyle(8, getResources2().getString(R.string.main_me_setting_title_task), R.drawable.ico_me_task_center, false));
			items.add(new TextStyle(9, getResources2().getString(R.string.main_me_setting_item_invite), R.drawable.ico_me_invite, false));
			// Entries 10 and 13 exist only for a logged-in user with a nonzero role; both roles
			// get the same ids with different labels and icons, and tabListener tells them apart
			// by userRole.
			if (UserSession.isLoggedIn() && userRole != 0) {
				if (userRole == 1){
					items.add(new TextStyle(10, getResources2().getString(R.string.accout_find_goddess), R.drawable.ico_real_goad, false));
					items.add(new TextStyle(13, getResources2().getString(R.string.main_me_setting_item_chat_setting2), R.drawable.ico_me_talk, false, true));
				}else {
					items.add(new TextStyle(10, getResources2().getString(R.string.accout_profit_making_strategy), R.drawable.ico_me_mony_add, false));
					items.add(new TextStyle(13, getResources2().getString(R.string.main_me_setting_item_chat_setting), R.drawable.ico_me_talk, false, true));
				}
			}
		}
		tabThree.setItems(items);

		items = new ArrayList<>(4);
		items.add(new TextStyle(11, getResources2().getString(R.string.main_me_setting_item_freeback), R.drawable.ico_me_service, false));
		items.add(new TextStyle(12, getResources2().getString(R.string.main_me_setting_item_setting), R.drawable.ico_me_setting, AppNewTipStore.getTip(AppNewTipType.Set_Me_Setting)));
		tabFour.setItems(items);

		adBannerLayout=(AdBannerLayout) findView(R.id.wb_ad_layout);
		adBannerLayout2=(AdBannerLayout) findView(R.id.wb_ad_layout2);
		adBannerLayout.addWebBanner(2);
		adBannerLayout2.addBanner(3, true);
		tipsBubble=(TipsBubbleLayout) findView(R.id.tips_buble);
		tipsBubbleTalk=(TipsBubbleLayout) findView(R.id.tips_buble_talk);
		tipsBubbleTalk.setAnimType(1);
		tipsBubbleTalk.setTextContent(UiUtils.getString(R.string.talk_go_to_talk));
		tipsBubbleTalk.setTextColor(R.color.DCPinkColor);
		tipsBubbleTalk.setBgColor(R.color.DCCellTextColor);
		// The talk bubble sits below layout_item_1, shifted right by 192dp when tabThree holds
		// entry 10 and by 132dp otherwise, with a bottom margin of -50dp.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.layout_item_1);
		if (tabThree.getItemView(10)!=null){
			layoutParams.leftMargin = ScreenAdapter.dpToPxInt(192);
		}else {
			layoutParams.leftMargin = ScreenAdapter.dpToPxInt(132);
		}
		layoutParams.bottomMargin = -ScreenAdapter.dpToPxInt(50);
		tipsBubbleTalk.setLayoutParams(layoutParams);
		// Every bindViews run marks entry 7 again; only tapping it clears the mark.
		tabTwo.setItemTips2(7, true);
		withdrawCashLayout=(RelativeLayout) findView(R.id.layout_withdraw_cash);
		withdrawCashHint=(MarqueeTextView) findView(R.id.tv_withdraw_cash_hint);
		withdrawCashMoney=(TextView) findView(R.id.tv_withdraw_cash_money);
		withdrawCashButton=(TextView) findView(R.id.tv_btn_withdraw_cash);
		moneyLayout=(RelativeLayout) findView(R.id.layout_money);
		moneyHint=(MarqueeTextView) findView(R.id.tv_money_hint);
		moneyText=(TextView) findView(R.id.tv_money);
		moneyButton=(TextView) findView(R.id.tv_btn_money);
	}

	/**
	 * Applies state that matters only when logged in: new-item marks from UserTipsPrefs, which
	 * money strip fits userRole, the sign-in bubble, wallet amounts and the visitors request. A
	 * logged-out user returns at once, so neither strip is touched.
	 */
	private void refreshState() {
		if(!UserSession.isLoggedIn()) {
			return;
		}
		if (UserTipsPrefs.isWalletNewStatus()) {
			tabTwo.setItemTips2(5, true);
		}
		if (UserTipsPrefs.shouldShowTaskNew()) {
			tabThree.setItemTips2(8, true);
		}
		if (UserTipsPrefs.shouldShowInvitationNew()) {
			tabThree.setItemTips2(9, true);
		}
		if (userRole == 1){
			withdrawCashLayout.setVisibility(View.GONE);
			moneyLayout.setVisibility(View.VISIBLE);
		}else {
			withdrawCashLayout.setVisibility(View.VISIBLE);
			moneyLayout.setVisibility(View.GONE);
		}


		if (UserTipsPrefs.isSignInTipsBubble()) {
			// The bubble needs titleExplainText's laid-out position, so it is shown from the first
			// global layout; the listener removes itself first so later layouts don't repeat it,
			// and it does nothing if the bubble is already visible.
			ViewTreeObserver vto = titleExplainText.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					ViewTreeObserver obs = titleExplainText.getViewTreeObserver();
					obs.removeOnGlobalLayoutListener(this);
					if (tipsBubble.getVisibility() == View.VISIBLE) {
						return;
					}
					tipsBubble.setAnimType(1);
					tipsBubble.setTextColor(R.color.DCPinkColor);
					tipsBubble.setTextContent(UiUtils.getString(R.string.sign_in_tips_bubble_hint));
					tipsBubble.setBgColor(R.color.DCCellTextColor);
					tipsBubble.showAt(titleExplainText);
				}
			});
		}

		refreshMoney();

		// A fresh dispatcher runs dataListener in two phases: dispatchDeferred calls it with a
		// non-sticky message, and the message it enqueues comes back sticky. Each refreshState
		// call starts another request.
		EventDispatcher dispatcher = new EventDispatcher();
		dispatcher.setCallbacks(dataListener,dataListener);
		dispatcher.dispatchDeferred();
	}

	// 请求看过我的用户
	private EventCallback dataListener = new EventCallback() {
		@Override
		public void onEvent(EventMessage eventMessage) {
			// Non-sticky: build a first-page request (page 0, lastId 0) and push the returned
			// message back through the same dispatcher. Sticky: the first value is a success flag;
			// null or FALSE drops the result, TRUE means the second value is a ChatListInfo whose
			// items are appended to the avatar row.
			if(!eventMessage.sticky) { // 看过我的
				PageParamInfo pageParam = new PageParamInfo();
				pageParam.setAction("lookMeMain");
				pageParam.page = 0;
				pageParam.lastId = 0L;
				EventMessage message = UserApi.fetchCoterieMembers(pageParam, true);
				eventMessage.getDispatcher().enqueue(message);
				eventMessage.getDispatcher().sendToHandler();
			}else {
				if (eventMessage.getFirst() == null || eventMessage.getFirst().equals(Boolean.FALSE))
					return;
				if (eventMessage.getFirst().equals(Boolean.TRUE)) {
					ChatListInfo chatListInfo =  (ChatListInfo)eventMessage.getSecond();
					// headerOverlyList exists only if bindViews ran while logged in, and
					// refreshState starts this request only when logged in, so both hang on the
					// same login state.
					headerOverlyList.addUserSummaries(chatListInfo.items, true);
				}
			}
		}
	};

	/**
	 * Header, counts, sign-in title, VIP hint and both money buttons share one listener that
	 * branches on the clicked view's id.
	 */
	private void setupClickListeners() {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rll_bg_me_bg:
					// 打开个人中心
					if (userInfo!=null)
						DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.entityInfoIntent(userInfo,0));
					else
						DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.idIndexIntent(UserSession.userId.longValue(),0));
					break;
				case R.id.btn_user_login:
					isLoginRequired();
					break;
				case R.id.lly_user_follow:
					// The same screen opens on index 0 for follows and 1 for fans; opening fans
					// also hides the new-fans marker that event 172 shows.
					ViewNavigator.getInstance().startView(ViewType.VUserFollowAndFans, getBaseActivity(), IntentFactory.contentIntIntent(0));
					break;
				case R.id.lly_user_fans:
					ViewNavigator.getInstance().startView(ViewType.VUserFollowAndFans, getBaseActivity(), IntentFactory.contentIntIntent(1));
					fansTipsView.setVisibility(View.GONE);
					break;
				case R.id.lly_user_praise:
					ViewNavigator.getInstance().startView(ViewType.VUserPraise, getBaseActivity(), null);
					break;
				case R.id.bar_title_explain: {
					// The title is disabled while the handler runs and re-enabled at the end on
					// both paths. The first tap also hides the sign-in bubble and clears its
					// preference, so refreshState won't schedule it again.
					titleExplainText.setEnabled(false);
					if (UserTipsPrefs.isSignInTipsBubble()) {
						tipsBubble.hide();
						UserTipsPrefs.setSignInTipsBubble(false);
					}
					SignInInfo model = SignInStore.getSignInInfo();
					// The dialog needs stored sign-in data with at least one item; a null model,
					// null list or empty list shows a short tip instead.
					if (model != null && model.items != null && model.items.size() > 0) {
						// 有签到数据
						SignInDialog dialog = new SignInDialog(getContext());
						dialog.setReportOnCancel(false);
						dialog.bindSignInData(model);
						dialog.show();
					} else {
						DialogHelper.showTip(getContext(), UiUtils.getString(R.string.sign_in_no_data_hint));
					}
					titleExplainText.setEnabled(true);
				} break;
				case R.id.tv_vip_hint: {
					if (isLoginRequired()) {
						ViewNavigator.getInstance().startView(ViewType.VMemberIndex, getBaseActivity(), null);
					}
				}
				break;
				case R.id.tv_btn_withdraw_cash:{
					ViewNavigator.getInstance().startView(ViewType.VExtractProfitOrder, getBaseActivity(), null);
				}
				break;
				case R.id.tv_btn_money:{
					DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_recharge, null);
				}
				default:
				}
			}
		};
		bgLayout.setOnClickListener(clickListener);
		vipHintText.setOnClickListener(clickListener);
		loginButton.setOnClickListener(clickListener);
		followLayout.setOnClickListener(clickListener);
		fansLayout.setOnClickListener(clickListener);
		praiseLayout.setOnClickListener(clickListener);
		titleExplainText.setOnClickListener(clickListener);
		withdrawCashButton.setOnClickListener(clickListener);
		moneyButton.setOnClickListener(clickListener);
	}

	@Override
	public boolean onKey(int keyCode, KeyEvent event) {
		// Back goes home and is consumed; Menu is consumed with no action; every other key goes to
		// the base class.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			HomeNavigator.goToHome();
			return true;
		case KeyEvent.KEYCODE_MENU:
			return true;
		default:
			return super.onKey(keyCode, event);
		}
	}

	/** 刷新用户信息 */
	void refreshUserInfo(boolean loggedInCheck, boolean forceCheck)
	{
		// With loggedInCheck set, an already logged-in layout (login button gone) returns early
		// without reloading. Example: event 168 passes (true, true), so a page already showing the
		// header keeps it, while bindData passes (false, true) and always reloads.
		boolean loggedIn=checkLogin(forceCheck);
		if(loggedIn) {
			if(loggedInCheck&&loginButton.getVisibility()==View.GONE) return;
			showLoggedIn(true);
		} else {
			showLoggedIn(false);
			return;
		}
		// When no profile is stored, a task is triggered instead and the header keeps whatever it
		// showed before.
		userInfo= UserProfileDao.loadProfileRaw(UserSession.userId.longValue());
		if(userInfo != null) {
			// top
			ImageLoaderUtil.loadWithType((Context) getBaseActivity(), 2, (ImageView) headerImage, (Object) userInfo.nickname);
			FaceHelper.setFaceText(nicknameText, userInfo.name);
			// An active guard status in userInfo.privacy selects the VIP nickname color and,
			// below, shows the VIP level icon in place of the VIP hint.
			if (GuardPermission.isActiveGuard(userInfo.privacy)) {
				nicknameText.setTextColor(getBaseActivity().getResources().getColor(R.color.app_default_user_vip));
			} else {
				nicknameText.setTextColor(getBaseActivity().getResources().getColor(R.color.white));
			}
			// center
			fansCount.setText(String.valueOf(userInfo.fans));
			followCount.setText(String.valueOf(userInfo.coins));
			praiseCount.setText(String.valueOf(userInfo.follows));
			VipHelper.setLevelView(levelText, userInfo, false, false);
			if(GuardPermission.isActiveGuard(userInfo.privacy)){
				vipIcon.setImageResource(VipHelper.getVipIcon(userInfo.privacy.level));
				vipIcon.setVisibility(View.VISIBLE);
				vipHintText.setVisibility(View.GONE);
			}else{
				vipIcon.setVisibility(View.GONE);
				vipHintText.setVisibility(View.VISIBLE);
			}
			if (userInfo.isStatusNormal()){
				authIcon.setVisibility(View.VISIBLE);
			}else {
				authIcon.setVisibility(View.GONE);
			}

		} else {
			TaskTrigger.triggerTaskNow(1, true, true);
		}
	}

	/**
	 * Toggles header, counts, banners and sign-in title together, with the login button always the
	 * opposite. When showing it may also shrink the second list, and the talk bubble is shown only
	 * for a logged-in role 2 user whose preference still asks for it; every other case hides it.
	 */
	void showLoggedIn(boolean show) {
		headerImage.setVisibility(show?View.VISIBLE:View.GONE);
		nicknameText.setVisibility(show?View.VISIBLE:View.GONE);
		vipLevelLayout.setVisibility(show? View.VISIBLE:View.GONE);
		numLayout.setVisibility(show? View.VISIBLE:View.GONE);
		adBannerLayout.setVisibility(show? View.VISIBLE:View.GONE);
		adBannerLayout2.setVisibility(show? View.VISIBLE:View.GONE);
		titleExplainText.setVisibility(show? View.VISIBLE:View.GONE);
		loginButton.setVisibility(!show? View.VISIBLE:View.GONE);

		refreshTwoItems(show);
		if (show && userRole == 2 && UserTipsPrefs.isGoToTalkTipsBubble()) {
			tipsBubbleTalk.showWithArrow(2);
		} else {
			tipsBubbleTalk.hide();
		}
	}


	// 已填写邀请码时，重建列表去掉邀请码入口
	private void refreshTwoItems(boolean add) {
		// Only shrinks the list: with value13 filled it rebuilds tabTwo without entry 7, keeping
		// the optional entry 15 and the wallet and member entries. With add false, no AuthInfo or
		// empty value13, the list stays as is.
		if (add) {
			AuthInfo info = UserInfoDao.loadPlayerInfoFull(UserSession.userId.longValue());
			if (info!=null){
				if(!StringUtils.isEmptySafe(info.value13)) {
					ArrayList<TextStyle> items = new ArrayList<>(4);
					if (UserSession.isLoggedIn()) {
						if (userRole == 1 && ConfigStore.getWindow() == 1){
							items.add(new TextStyle(15, getResources2().getString(R.string.main_me_setting_item_man_talk_pay), R.drawable.ico_me_super, false, false));
						}
					}
					items.add(new TextStyle(5, getResources2().getString(R.string.main_me_setting_item_account), R.drawable.ico_me_wallet, AppNewTipStore.getTip(AppNewTipType.Set_Me_Bill)));
					items.add(new TextStyle(6, getResources2().getString(R.string.main_me_setting_item_member), R.drawable.ico_me_vip, AppNewTipStore.getTip(AppNewTipType.Set_Me_Member)));
					tabTwo.setItems(items);
				}
			}
		}
	}

	boolean checkLogin(boolean show) {
		// show is passed unchanged to UserSession.requireLogin, so bindData's true and event 169's
		// false reach it as given.
		return UserSession.requireLogin(getBaseActivity(), true, show, 2);
	}

	/**
	 * Entries 1 to 11 except 10 go through isLoginRequired first; 10 and 12 to 15 open their
	 * screens without that check.
	 */
	IntEventCallback tabListener = new IntEventCallback() {
		@Override
		public void onIntEvent(int id,Object data) {
			switch (id){
			case 1:{
				if (isLoginRequired()){
					if (userInfo!=null){
						ViewNavigator.getInstance().startView(ViewType.VUserLook, getBaseActivity(), null);
					}
				}
			} break;
			case 2:{
				if (isLoginRequired()) {
					if (userInfo != null) {
						DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.entityInfoIntent(userInfo,1));
					} else {
						DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.idIndexIntent(UserSession.userId.longValue(),1));
					}
				}
			} break;
			case 3:{
				if (isLoginRequired())
					ViewNavigator.getInstance().startView(ViewType.VUserInfoAlbum, getContext(), IntentFactory.contentLongIntent(UserSession.userId.longValue()));
			} break;
			case 4:{ // 收藏
				if (isLoginRequired())
					ViewNavigator.getInstance().startView(ViewType.VMyCollentList, getBaseActivity(), null);
			} break;
			case 5:{
				// 账单
				if (isLoginRequired()) {
					ViewNavigator.getInstance().startView(ViewType.VUserWillterIndex, getBaseActivity(), null);
				}
				// The wallet mark and its preference are cleared even when the login check fails;
				// entries 7, 8 and 9 clear their marks the same way.
				if(UserTipsPrefs.isWalletNewStatus()){
					UserTipsPrefs.setWalletNewStatus(false);
					tabTwo.setItemTips2(5, false);
				}
			} break;
			case 6:{
				// 会员
				if (isLoginRequired())
					ViewNavigator.getInstance().startView(ViewType.VMemberIndex, getBaseActivity(), null);
			} break;
			case 7:{
				if (isLoginRequired()) {
					ViewNavigator.getInstance().startView(ViewType.VInputInvitationCode, getContext(), null);
				}
				tabTwo.setItemTips2(7, false);
			} break;
			case 8:{
				// 任务中心
				if (isLoginRequired()) {
					DeepLinkRouter.navigate(getContext(), ServerTag.open_user_routine_task, null);
				}
				if (UserTipsPrefs.shouldShowTaskNew()) {
					UserTipsPrefs.markTaskNewShown();
					tabThree.setItemTips2(8, false);
				}
			} break;
			case 9:{
				// 邀请有礼
				if (isLoginRequired()) {
					DeepLinkRouter.navigate(getContext(), ServerTag.open_invite, null);
				}
				if (UserTipsPrefs.shouldShowInvitationNew()) {
					UserTipsPrefs.markInvitationNewShown();
					tabThree.setItemTips2(9, false);
				}
			} break;
			case 10: {
				// 找女神 / 赚钱攻略
				if(userRole != 0){
					if (userRole == 1){
						DeepLinkRouter.navigate(getContext(), ServerTag.open_seek_god, null);
					}else {
						DeepLinkRouter.navigate(getContext(), ServerTag.open_mark_money, null);
					}
				}
			} break;
			case 11:{
				// 反馈
				if (isLoginRequired())
					ViewNavigator.getInstance().startView(ViewType.VFreeBack, getBaseActivity(), null);
			} break;
			case 12:{
				ViewNavigator.getInstance().startView(ViewType.VSettingList, getBaseActivity(), null);
			} break;
			case 13: {
				// Clearing the preference retires the talk bubble, so showLoggedIn won't show it
				// again.
				if(UserTipsPrefs.isGoToTalkTipsBubble()) {
					tipsBubbleTalk.hide();
					UserTipsPrefs.setGoToTalkTipsBubble(false);
				}
				ViewNavigator.getInstance().startView(ViewType.VUserSettingTalk, getBaseActivity(), null);
			} break;
			case 14:{
				ViewNavigator.getInstance().startView(ViewType.VMyPublishList, getBaseActivity(), null);
			} break;
			case 15:{
				ViewNavigator.getInstance().startView(ViewType.VUserUpdateManTalkPay, getBaseActivity(), null);
			} break;
			}
		}
	};
	/**
	 * Each of the three subscriptions ignores data that isn't an Intent and branches on its
	 * "nofince" extra, whose default -1 matches no case; the registry goes to registerListener
	 * after all three are added.
	 */
	private void registerEvents() {
		SubscriptionRegistry registry = new SubscriptionRegistry();
		registry.subscribe(175, new IdEventCallback() {
			@Override
			public void onEvent(Integer integer, Object data, Object temp) {
				if (!(data instanceof Intent)) return;
				switch (((Intent) data).getIntExtra("nofince", -1)) {
				case 169:
					// 169 refreshes without forcing the login prompt, then rebuilds all lists.
					refreshUserInfo(false, false);
					bindViews();
					break;
				case 168:
					// 168 reloads only if the logged-out layout was showing, rebuilds the lists
					// and reapplies refreshState, which adds another layout listener and visitors
					// request each time.
					refreshUserInfo(true, true);
					bindViews();
					refreshState();
					break;
				case 170:
					if (userInfo == null) break;
					userInfo.nickname = UserProfileDao.loadRemark(UserSession.userId);
					ImageLoaderUtil.loadWithType((Context) getBaseActivity(), 2, (ImageView) headerImage, (Object) userInfo.nickname);
					break;
				case 171:
					if (userInfo == null) break;
					userInfo.name = UserProfileDao.loadNote();
					FaceHelper.setFaceText(nicknameText, userInfo.name);
					break;
				case 172:
					// 172 reloads the profile and compares the new fan count with the text still
					// shown before overwriting it. Example: "12" shown and 13 stored shows the
					// fans marker and sets the Tab_4 tip; equal values leave both alone.
					userInfo =UserProfileDao.loadProfileRaw(UserSession.userId.longValue());
					if (userInfo == null) break;
					if (!fansCount.getText().toString().equals(String.valueOf(userInfo.fans))){
						fansTipsView.setVisibility(View.VISIBLE);
						markTabNew();
					}
					followCount.setText(String.valueOf(userInfo.coins));
					fansCount.setText(String.valueOf(userInfo.fans));
					break;
				case 173:
					refreshTwoItems(true);
					break;
				}
			}
		});
		registry.subscribe(194, new IdEventCallback() {
			@Override
			public void onEvent(Integer integer, Object data, Object temp) {
				if (!(data instanceof  Intent)) return;
				// Only code 170 on this subscription re-adds both banners.
				if (((Intent) data).getIntExtra("nofince", -1) == 170){
					if(adBannerLayout!=null)
						adBannerLayout.addWebBanner(2);
					if(adBannerLayout2!=null)
						adBannerLayout2.addBanner(3,true);
				}
			}
		});
		registry.subscribe(183, new IdEventCallback() {
			@Override
			public void onEvent(Integer integer, Object data, Object temp) {
				if (!(data instanceof  Intent)) return;
				switch (((Intent) data).getIntExtra("nofince", -1)) {
					// 168 and 172 both end in refreshMoney.
					case 168:
					case 172:{
						refreshMoney();
					}
				}
			}
		});
		registerListener(registry);
	}

	@Override
	public void pause() {
		super.pause();
		// pause and resume touch only the second banner; destroy releases both.
		if(adBannerLayout2!=null) adBannerLayout2.pauseBanners();
	}

	@Override
	public void resume() {
		super.resume();
		if(adBannerLayout2!=null) adBannerLayout2.resumeBanners();
	}

	@Override
	public void destroy() {
		super.destroy();

		if(adBannerLayout!=null) adBannerLayout.destroyWebBanner();
		if(adBannerLayout2!=null) adBannerLayout2.destroyWebBanner();
	}

	/** 刷新可提现金额 */
	private void refreshMoney() {
		// The AppSettings rate replaces the 0.625 default only while ratioPending is true and the
		// stored rate is positive.
		if (AppSettings.getUserTransRate() > 0 && ratioPending) {
			withdrawRatio = AppSettings.getUserTransRate();
		}
		AmountInfo wallet= AccountRepository.loadAmountInfo(UserSession.userId.longValue());
		if (wallet!=null){
			moneyText.setText(UiUtils.formatString(R.string.task_gold_bean_title, wallet.goldBean));
			// A nonzero increase is added once, capped at 1, then ratioPending turns false.
			// Example: base 0.7 plus 0.1 gives 0.8; profitValue 100 shows 80 withdrawable and
			// moreMoney 80 - 62.5 = 17.5.
			if (wallet.increases!=0.0d&&ratioPending){
				withdrawRatio += wallet.increases;
				if (withdrawRatio > 1) {
					withdrawRatio = 1;
				}
				ratioPending = false;
			}
			if (withdrawRatio > 0.625d){
				withdrawCashMoney.setText(UiUtils.formatString(R.string.wallter_yuan, wallet.profitValue * withdrawRatio));
				double moreMoney = wallet.profitValue * withdrawRatio - wallet.profitValue * 0.625d;
				// Clamped at 0, so a negative profitValue never shows a negative extra amount.
				if (moreMoney < 0d) {
					moreMoney = 0;
				}
				// With no profit the hint shows the ratio gain as a percentage instead: 0.8 -
				// 0.625 = 0.175 formats as 17.50%.
				if (wallet.profitValue<=0){
					double ratio = withdrawRatio-0.625d;
					DecimalFormat df = new DecimalFormat("0.00%");
					withdrawCashHint.setText(UiUtils.formatString(R.string.wallter_withdraw_cash_hint, df.format(ratio)));
				}else {
					withdrawCashHint.setText(UiUtils.formatString(R.string.wallter_withdraw_cash_20_hint, moreMoney));
				}
				withdrawCashHint.setVisibility(View.VISIBLE);
			}else {
				withdrawCashMoney.setText(UiUtils.formatString(R.string.wallter_yuan, wallet.profitValue * withdrawRatio));
				withdrawCashHint.setVisibility(View.GONE);
			}
		}else{
			// Without stored wallet data both amounts show 0 and the hint is hidden.
			moneyText.setText(UiUtils.formatString(R.string.task_gold_bean_title, 0d));
			withdrawCashMoney.setText(UiUtils.formatString(R.string.wallter_yuan, 0d));
			withdrawCashHint.setVisibility(View.GONE);
		}
	}
	private void markTabNew() {
		// Called when event 172 finds a changed fan count; it sets the Tab_4 new-item tip in
		// AppNewTipStore.
		AppNewTipStore.setTip(AppNewTipType.Tab_4, true);
	}
}

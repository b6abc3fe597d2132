/*
 * Shows one user's profile screen. It reads the target user from the intent, fills a collapsing
 * header (avatar, name, levels, distance, voice clip) and a tabbed pager of cards, and routes
 * clicks into greeting, call, chat, praise and menu flows. bindData fixes the order: parse the
 * intent, find the views, bind cached data, wire the listeners, subscribe to piped events, then
 * start a deferred profile fetch and build the cards. Deferred work reports back through
 * eventListener and uiHandler, which update the views. The click handler, the player listener and
 * the piped-event callbacks all read and write the same fields: userId, userInfo, voiceMessage,
 * soundFinished and soundDuration.
 */
package com.torleto.client.ui.login;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.google.android.material.appbar.AppBarLayout;
import com.torleto.client.api.ApiRequests;
import com.torleto.client.service.UserApi;
import com.torleto.client.callback.AppBarStateChangeListener;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.UserSession;
import com.torleto.client.cache.ItemSettings;
import com.torleto.client.cache.StoreRegistry;
import com.torleto.client.storage.LocationTable;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.model.location.ActionResult;
import com.torleto.client.model.param.BaseStatusParamInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.model.user.UserProfile;
import com.torleto.client.model.user.VoiceMessage;
import com.torleto.client.platform.location.DistanceUtils;
import com.torleto.client.task.schedule.TaskTrigger;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.judge.CallJudge;
import com.torleto.client.tools.order.OrderLauncher;
import com.torleto.client.tools.player.SoundPlayer;
import com.torleto.client.tools.player.SoundStateListener;
import com.torleto.client.ui.adapter.viewGroupPaper.TabCardPaperAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.SystemUserHelper;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.widget.TipsBubbleLayout;
import com.torleto.client.widget.UserLoginStatusLayout;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.dialog.BottomSelectDialog;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.SayHelloDialog;
import com.torleto.client.widget.dialog.TipsDialog;
import com.torleto.client.widget.layout.BadgedTabLayout;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.NumberFormats;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter for the profile layout. Its views exist only after bindData has inflated the layout
 * and initViews has looked them up, so any method that touches a view assumes that has already
 * happened.
 */
public class UserInfoIndexPage extends BaseDialogPresenter {
    RelativeLayout titleBarLayout;
    ImageView moreButton;
    ImageView backButton;
    TextView titleText;
    TextView levelText;
    TextView fansCountText;
    TextView fansNameText;
    TextView locationText;
    UserLoginStatusLayout loginStatusLayout;
    ImageView praiseIcon;
    ImageView publishIcon;

    ImageView charmIcon;
    ImageView wealthIcon;
    ImageView knowIcon;
    ImageView headerImage;
    TextView charmValueText;
    TextView wealthValueText;
    TextView knowValueText;

    RelativeLayout soundPlayLayout;
    TextView soundTimeText;
    ImageView soundPlayIcon;
    LinearLayout soundPraiseLayout;
    ProgressBar soundProgressBar;

    LinearLayout tabMenuLayout;
    LinearLayout accostedButton;
    LinearLayout callButton;
    LinearLayout chatButton;
    ImageView accostedIcon;
    TextView accostedText;
    TextView callText;
    private TipsBubbleLayout tipsBubble;

    AppBarLayout appBarLayout;
    AppBarStateChangeListener appBarListener;

    private BadgedTabLayout tabLayout;
    private ViewPager subViewPager;
    /**
     * Pager pages in display order: the profile card, the dynamic page and, for other users only,
     * the topic list. It stays null until setupCards first runs, and onPageChanged does nothing
     * while it is null.
     */
    private List<ViewGroup> cardViews;
    private TabCardPaperAdapter tabCardAdapter;

    /**
     * Created in setupCards. Until then refreshFollowState, refreshCardInfo and bindUserInfo skip
     * it, but the call flows in intEventListener and showRealNameDialog use it without a null
     * check.
     */
    private UserInfoCard callCard;
    private UserDynamicPage infoCard;
    /**
     * Only created when the profile belongs to another user, so every use checks it for null.
     */
    private TopicPaperListPage moreCard;

    protected ViewPagerSwipeRefreshLayout swipeLayout;

    /**
     * Id of the profile being shown. It stays 0 until parseIntent resolves it, and it is compared
     * with UserSession.userId throughout to tell the signed-in user's own profile from someone
     * else's.
     */
    long userId = 0;
    /**
     * Tab requested by the intent's "index" extra (default 0). For other users setupCards shifts
     * it down by one before using it as a pager position.
     */
    int pageIndex = 0;
    private UserDetail userInfo;
    /**
     * memberType of the signed-in user, read from the chat cache in parseIntent.
     */
    private int selfGender = 0;
    /**
     * Voice clip of the shown user. bindUserInfo replaces it only when the profile carries a
     * voice, and piped notification 171 reloads it from UserProfileDao.
     */
    private VoiceMessage voiceMessage = null;
    /**
     * Set true by handler message 3, which the player listener posts on state 100, and reset to
     * false in stopSoundPlay. While it is true, a tap on the play icon and pause() both stop
     * playback instead of starting it, and eventListener will not auto-play.
     */
    private boolean soundFinished = false;
    SoundPlayer audioPlayer = null;
    /**
     * Copied from UserSettingsDao.isFlag7 in bindClicks and used only to pick the player's
     * near-ear mode.
     */
    boolean soundEnabled = true;
    /**
     * Clip length in whole seconds, from integer division of the millisecond duration. The
     * progress countdown and stopSoundPlay start from this value.
     */
    private long soundDuration = 0;


    /**
     * The player is created here so that bindClicks can later configure its ear mode and attach
     * playerListener to it.
     */
    public UserInfoIndexPage(BaseActivity baseActivity) {
        super(baseActivity);
        audioPlayer = SoundPlayer.create(getBaseActivity());
    }

    @Override
    public void bindData(Object param) {
        inflateLayout(R.layout.view_userinfo_index);
        if (parseIntent()) {
            initViews();
            refreshUserInfo();
            bindClicks();
            registerPipingEvents();
            registerEventListeners();
        }
    }

    /**
     * Resolves the target user in this order: the "info" JSON extra (its timestamp is the id),
     * then the long extras "id" and "uid". For example, an intent with no "info" and uid=42 gives
     * userId 42, and userInfo comes from the chat cache or becomes a blank UserDetail whose
     * timestamp is 42. A non-positive id shows an error tip, finishes the activity and returns
     * false.
     */
    private boolean parseIntent() {
        selfGender = ChatCache.getInstance().loadUser(UserSession.userId, true).memberType;
        String jsonStr = getIntent2().getStringExtra("info");
        if (!TextUtils.isEmpty(jsonStr)) {
            userInfo = JsonUtils.parseObject(jsonStr, UserDetail.class);
            // Throughout this class the UserDetail timestamp field serves as the user id: it is
            // compared with userId and UserSession.userId and passed to the system-user and praise
            // lookups.
            if (userInfo != null)
                userId = userInfo.timestamp;
        }
        if (userInfo == null) {
            userId = StringUtils.getLongExtra(getIntent2(), "id", 0);
            if (userId == 0) {
                userId = StringUtils.getLongExtra(getIntent2(), "uid", 0);
            }
        }
        // This also rejects an "info" payload that parsed but carried a timestamp of 0 or less.
        if (userId <= 0) {
            DialogHelper.showTipById(getBaseActivity(), R.string.user_index_request_error);
            getBaseActivity().finish();
            return false;
        }
        // A placeholder with only the id set keeps userInfo non-null, which the click handlers and
        // bindUserInfo rely on until the fetched profile arrives.
        if (userInfo == null) {
            userInfo = ChatCache.getInstance().loadUser(userId, true);
            if (userInfo == null) {
                userInfo = new UserDetail();
                userInfo.timestamp = userId;
            }
        }
        pageIndex = getIntent2().getIntExtra("index", 0);
        return true;
    }

    private void initViews() {
        titleBarLayout = (RelativeLayout) findView(R.id.bar_title_layout);
        // The title bar starts fully transparent. onAppBarStateChanged and updateTitleBar change
        // this alpha later as the header scrolls.
        titleBarLayout.getBackground().setAlpha(0);
        publishIcon = (ImageView) findView(R.id.publish_buttom_ico);
        publishIcon.setImageResource(R.drawable.ico_publish_create);
        appBarLayout = (AppBarLayout) findView(R.id.index_header_layout);
        subViewPager = (ViewPager) findView(R.id.user_info_sub_viewpager);
        tabLayout = (BadgedTabLayout) findView(R.id.list_bar_tabs);
        // The tabs are bound to the pager before the adapter is set further down, so the tab
        // titles follow whatever pages setupCards later supplies.
        tabLayout.setMinItemTextCount(4);
        tabLayout.setupWithViewPager(subViewPager);
        tabLayout.setIndicator(true);


        // Pull-to-refresh starts disabled. onPageChanged turns it on only for pager positions
        // above 0.
        swipeLayout = (ViewPagerSwipeRefreshLayout) findView(R.id.swipeLayout);
        swipeLayout.setEnableRefresh(false);
        swipeLayout.setEnableRefresh(false);

        titleText = (TextView) findView(R.id.bar_title_text);
        levelText = (TextView) findView(R.id.tv_user_level);
        fansCountText = (TextView) findView(R.id.tv_user_relat_fans);
        fansNameText = (TextView) findView(R.id.tv_user_relat_fans_name);
        locationText = (TextView) findView(R.id.tv_user_lbs);
        praiseIcon = (ImageView) findView(R.id.iv_user_relat_praise);
        headerImage = (ImageView) findView(R.id.iv_user_header);
        // The avatar is as wide as the screen, and its height is set explicitly below.
        RelativeLayout.LayoutParams imageLp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Header height is half the screen height, capped at the screen width. On a 1080x2340
        // screen 1170 is capped to 1080; on 1080x1920 it stays 960.
        int headerHeight = (int) ((double) ScreenAdapter.screenHeight * 0.5);
        if (headerHeight > ScreenAdapter.screenWidth)
            headerHeight = ScreenAdapter.screenWidth;
        imageLp.height = headerHeight;
        headerImage.setLayoutParams(imageLp);

        soundPraiseLayout = (LinearLayout) findView(R.id.lly_sound_praise);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The voice/praise block sits on the right, 60% of the way down the header: with a 1080
        // header its top margin is 648.
        lp2.setMargins(0, (int) ((double) headerHeight * 0.6), 0, 0);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        soundPraiseLayout.setLayoutParams(lp2);

        moreButton = (ImageView) findView(R.id.bar_title_action_more);
        backButton = (ImageView) findView(R.id.bar_title_action_back);
        soundPlayLayout = (RelativeLayout) findView(R.id.sound_play_layout);
        soundTimeText = (TextView) findView(R.id.tv_user_soundtime);
        soundPlayIcon = (ImageView) findView(R.id.iv_user_soundplay);
        soundProgressBar = (ProgressBar) findView(R.id.chating_item_progressbar);

        // skipMiddleTab is true only on the signed-in user's own profile, where setupCards adds
        // two cards instead of three.
        tabCardAdapter = new TabCardPaperAdapter(getBaseActivity(), 4);
        tabCardAdapter.skipMiddleTab = userId == UserSession.userId;
        subViewPager.setAdapter(tabCardAdapter);
        tabMenuLayout = (LinearLayout) findView(R.id.layout_tab_menu);
        accostedButton = (LinearLayout) findView(R.id.btn_accosted);
        accostedText = (TextView) findView(R.id.tv_accosted);
        accostedIcon = (ImageView) findView(R.id.iv_accosted);
        callText = (TextView) findView(R.id.tv_call_ico);
        chatButton = (LinearLayout) findView(R.id.btn_chat);
        callButton = (LinearLayout) findView(R.id.btn_call);
        tipsBubble = (TipsBubbleLayout) findView(R.id.tips_buble);
        // Runs after the tab menu, buttons and tips bubble have been found, because it reads all
        // of them.
        setupAccostedTip();

        // Gives the swipe layout the header image so it can act on the avatar during a pull.
        swipeLayout.setView(headerImage);
        charmValueText = (TextView) findView(R.id.tv_user_level_charmvalue);
        wealthValueText = (TextView) findView(R.id.tv_user_level_wealthvalue);
        knowValueText = (TextView) findView(R.id.tv_user_level_knowvalue);

        charmIcon = (ImageView) findView(R.id.iv_charm_ico);
        wealthIcon = (ImageView) findView(R.id.iv_wealth_ico);
        knowIcon = (ImageView) findView(R.id.iv_know_ico);
        loginStatusLayout = (UserLoginStatusLayout) findView(R.id.tv_online_status);

        // The level badge starts at 120 of 255 alpha. onAppBarStateChanged switches it between 120
        // and 255.
        levelText.getBackground().setAlpha(120);
    }

    /**
     * Builds the cards only on the first call. dataRefreshed marks that first build, so later
     * calls (piped notification 172 runs registerEventListeners again) only readjust the tab
     * layout and leave the cards and the current page alone.
     */
    private void setupCards() {
        boolean dataRefreshed = false;
        if (cardViews == null) {
            cardViews = new ArrayList<>();
            dataRefreshed = true;
            callCard = new UserInfoCard(getBaseActivity(), userId);
            callCard.setUserInfo(userInfo, true);
            cardViews.add(callCard.getContainer());
            infoCard = new UserDynamicPage(getBaseActivity(), userId);
            infoCard.setHeaderView(appBarLayout);
            cardViews.add(infoCard.getContainer());
            // Another user's profile gets the third, topic-list card. Then a positive intent index
            // moves down by one: index 2 selects pager position 1, and index 1 selects position 0.
            if (userId != UserSession.userId) {
                moreCard = new TopicPaperListPage(getBaseActivity(), userId);
                moreCard.setHeaderView(appBarLayout);
                cardViews.add(moreCard.getContainer());
                if (pageIndex > 0)
                    pageIndex--;
            }
            tabCardAdapter.setViews(cardViews);
        }
        // On the first build the profile card is refreshed and the requested page is selected. For
        // a non-zero page, onPageChanged is called directly so the refresh and publish-icon state
        // match that page.
        if (userId > 0) {
            if (dataRefreshed) {
                if (pageIndex != 0) {
                    onPageChanged(pageIndex);
                    callCard.onRefresh();
                    subViewPager.setCurrentItem(pageIndex);
                } else {
                    callCard.onRefresh();
                    subViewPager.setCurrentItem(0);
                }
            }
        }
        // Runs on every call so the tab widths follow the current page count.
        ScreenAdapter.adjustTabLayout(tabLayout);
    }

    /**
     * IDLE maps the offset percent to title-bar alpha: percent / 100 * 255, rounded, so 40 gives
     * 102. EXPANDED re-enables swipe scrolling and hands the header view back to the list pages.
     * Any other state disables scrolling, makes the badges opaque and sets the pages' dynamic
     * height to 0.
     */
    private void onAppBarStateChanged(AppBarStateChangeListener.State state) {
        if (state == AppBarStateChangeListener.State.IDLE) {
            // appBarListener is non-null here because this method is only called from that
            // listener.
            int a = (int) Math.round((double) appBarListener.getOffsetPercent() / 100.0 * 255.0);
            titleBarLayout.getBackground().setAlpha(a);
            int alpha = 120;
            loginStatusLayout.setAlpha(alpha);
            levelText.getBackground().setAlpha(alpha);
        } else if (state == AppBarStateChangeListener.State.EXPANDED) {
            swipeLayout.setScroll(true);
            updateTitleBar();
            if (moreCard != null)
                moreCard.setHeaderView(appBarLayout);
            if (infoCard != null)
                infoCard.setHeaderView(appBarLayout);
        } else {
            swipeLayout.setScroll(false);
            int alpha = 255;
            loginStatusLayout.setAlpha(alpha);
            levelText.getBackground().setAlpha(alpha);
            updateTitleBar();
            if (moreCard != null)
                moreCard.setDynamicHeight(0);
            if (infoCard != null)
                infoCard.setDynamicHeight(0);
        }
    }

    /**
     * Both callbacks of the dispatcher point at eventListener, so one object handles both the
     * fetch and its result (see eventListener). Cards are built right away from cached data rather
     * than after the fetch returns.
     */
    private void registerEventListeners() {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(eventListener, eventListener);
        dispatcher.dispatchDeferred();
        setupCards();
    }

    /**
     * Rebinds only when the chat cache has an entry for this user. The follow state is refreshed
     * either way, and that refresh does nothing until callCard exists.
     */
    void refreshUserInfo() {
        UserDetail info = ChatCache.getInstance().loadUser(userId, true);
        if (info != null) {
            userInfo = info;
            refreshCardInfo();
            bindUserInfo(info);
        }
        refreshFollowState();
    }

    /**
     * The follow flag comes from the chat cache, not from the fetched profile.
     */
    void refreshFollowState() {
        if (callCard != null)
            callCard.setFollowState(userInfo.timestamp, ChatCache.getInstance().isFollowing(userId));
    }

    void refreshCardInfo() {
        if (callCard != null) {
            callCard.setUserInfo(userInfo, true);
        }
    }

    /**
     * The parameter shadows the field. In every call shown both hold the same object, because
     * callers assign the field before calling, so the lines that read this.userInfo see the same
     * data.
     */
    private void bindUserInfo(UserDetail userInfo) {
        if (callCard != null) {
            callCard.setUserInfo(userInfo, true);
        }

        // A profile without a voice keeps the previously loaded clip.
        if (userInfo.voice != null) {
            voiceMessage = userInfo.voice;
        }

        // System users get their avatar and name from SystemUserHelper, and they never show the
        // online status.
        if (SystemUserHelper.isSystemUser(userInfo.timestamp)) {
            ImageLoaderUtil.loadWithType(getBaseActivity(), 3, headerImage, SystemUserHelper.getSystemUserAvatar(userInfo.timestamp));
            FaceHelper.setFaceText(titleText, SystemUserHelper.getSystemUserName(userInfo.timestamp));
            loginStatusLayout.setVisibility(View.GONE);
        } else {
            // The nickname field is passed as the avatar image source. It is the same value the
            // header click opens as a photo.
            ImageLoaderUtil.loadWithType(getBaseActivity(), 3, headerImage, userInfo.nickname);
            FaceHelper.setFaceText(titleText, userInfo.getDisplayName(false));
            // The online status is hidden on the signed-in user's own profile.
            if (userInfo.timestamp == UserSession.userId) {
                loginStatusLayout.setVisibility(View.GONE);
            } else {
                loginStatusLayout.setType(userInfo);
                loginStatusLayout.setAlpha(120);
            }
        }


        // The title is drawn white unless the privacy value marks an active guard, in which case
        // it uses the VIP colour.
        if (!GuardPermission.isActiveGuard(this.userInfo.privacy))
            titleText.setTextColor(getBaseActivity().getResources().getColor(R.color.white));
        else
            titleText.setTextColor(getBaseActivity().getResources().getColor(R.color.app_default_user_vip));
        if (voiceMessage != null) {
            // The clip is shown only with a non-empty URL and a duration above 1000 ms. A duration
            // of 4500 ms gives soundDuration 4 and the label "4s". A duration of 1000 ms or less
            // shows "0s" and hides the player, which still keeps its space because it is INVISIBLE
            // rather than GONE.
            if (StringUtils.isEmptySafe(voiceMessage.url) || voiceMessage.duration <= 1000) {
                soundTimeText.setText("0s");
                soundPlayLayout.setVisibility(View.INVISIBLE);
            } else {
                soundDuration = voiceMessage.duration / 1000;
                soundTimeText.setText(soundDuration + "s");
                soundPlayLayout.setVisibility(View.VISIBLE);
            }
        } else {
            soundTimeText.setText("0s");
            soundPlayLayout.setVisibility(View.INVISIBLE);
        }
        // Follower count is shown as a plain integer.
        fansCountText.setText(String.valueOf(userInfo.fans));
        if (TextUtils.isEmpty(userInfo.backgroundUrl)) {
        } else {
        }
        levelText.setText(VipHelper.getLevelLabel(userInfo));
        // On the signed-in user's own profile the praise icon is always drawn as pressed. For
        // anyone else it reflects the overlay store entry for that user.
        if (userInfo.timestamp == UserSession.userId) {
            praiseIcon.setImageResource(R.drawable.btn_ico_praise_press);
        } else {
            moreButton.setImageResource(R.drawable.ico_more_b);
            boolean praised = StoreRegistry.getOverlayStore().isEnabled(userInfo.timestamp);
            updatePraiseIcon(praised);
        }
        // Distance is shown only for other users. It is hidden when the user's maxPrice or
        // minPrice, or either coordinate of the stored own location, equals 200. Otherwise it
        // measures from the own latitude/longitude to maxPrice/minPrice (used as the user's
        // latitude/longitude) and appends the relative last-login time after a middle dot.
        if (UserSession.userId != userId) {
            locationText.setVisibility(View.VISIBLE);
            ActionResult location = LocationTable.loadLocation();
            if (location != null) {
                if (this.userInfo.minPrice == 200 ||
                        this.userInfo.maxPrice == 200 ||
                        location.getLatitude() == 200 ||
                        location.getLongitude() == 200) {
                    locationText.setText(R.string.loction_text_hide);
                } else {
                    double juli = DistanceUtils.distance(location.getLatitude(), location.getLongitude(), this.userInfo.maxPrice, this.userInfo.minPrice);
                    String jl = DistanceUtils.formatDistance(juli);
                    locationText.setText(jl + "·" + DateUtils.formatRelativeSeconds(this.userInfo.lastLoginAt));
                }
            } else {
                locationText.setText(R.string.loction_text_hide);
            }
        } else {
            locationText.setVisibility(View.GONE);
        }
        // The three values come from the longitude (know), latitude (wealth) and distance (charm)
        // fields and are shown through NumberFormats.formatInteger.
        knowValueText.setText(NumberFormats.formatInteger(userInfo.longitude));
        wealthValueText.setText(NumberFormats.formatInteger(userInfo.latitude));
        charmValueText.setText(NumberFormats.formatInteger(userInfo.distance));
        // Each icon URL takes a category and a level derived from experience by
        // VipHelper.getLevelByExp. Charm uses category 2 for memberType 1 and 1 otherwise, wealth
        // uses 3 and know uses 4.
        if (userInfo.memberType == 1)
            ImageLoaderUtil.loadUrlWithSize(getContext(), charmIcon, ApiRequests.buildVirtualLevelUrl(2, VipHelper.getLevelByExp(userInfo.distance)), 0, 0);
        else
            ImageLoaderUtil.loadUrlWithSize(getContext(), charmIcon, ApiRequests.buildVirtualLevelUrl(1, VipHelper.getLevelByExp(userInfo.distance)), 0, 0);
        ImageLoaderUtil.loadUrlWithSize(getContext(), wealthIcon, ApiRequests.buildVirtualLevelUrl(3, VipHelper.getLevelByExp(userInfo.latitude)), 0, 0);
        ImageLoaderUtil.loadUrlWithSize(getContext(), knowIcon, ApiRequests.buildVirtualLevelUrl(4, VipHelper.getLevelByExp(userInfo.longitude)), 0, 0);
        // memberType 1 gets the say-hello button. The click handler makes the same split, opening
        // SayHelloDialog for memberType 1 and the accost flow otherwise.
        if (this.userInfo.memberType == 1) {
            accostedIcon.setImageResource(R.drawable.btn_ico_say_hello);
            accostedText.setText(R.string.fate_say_hello);
        } else {
            accostedIcon.setImageResource(R.drawable.tar_menu_say_love);
            accostedText.setText(R.string.accosted);
        }
        // The call label and title bar are refreshed last, after every field they read has been
        // set.
        updateCallText();
        updateTitleBar();
    }

    /**
     * The flag is false when no app bar listener exists yet (before bindClicks) or the offset
     * percent is exactly 100. When it is false the plain icons and a transparent bar are used; any
     * other offset selects the alternate icons and an opaque bar.
     */
    void updateTitleBar() {
        boolean collapsed = appBarListener == null || appBarListener.getOffsetPercent() == 100 ? false : true;
        backButton.setImageResource(collapsed ? R.drawable.ico_back_b : R.drawable.ico_back);
        if (userId == UserSession.userId) {
            moreButton.setImageResource(collapsed ? R.drawable.btn_user_edit : R.drawable.ico_menu_edit);
        } else {
            // A system user's more button is hidden, although its image is still updated.
            if (SystemUserHelper.isSystemUser(userId))
                moreButton.setVisibility(View.GONE);
            moreButton.setImageResource(collapsed ? R.drawable.ico_more_b : R.drawable.ico_more);
        }

        titleBarLayout.getBackground().setAlpha(collapsed ? 0 : 255);
    }

    /**
     * Only other users' profiles show the bottom menu, and system users lose the call button. The
     * talk tip bubble waits for the first global layout so that accostedButton has its final
     * position. The listener removes itself at once, so the bubble is placed only once.
     */
    void setupAccostedTip() {
        if (userId != UserSession.userId) {
            tabMenuLayout.setVisibility(View.VISIBLE);
            if (SystemUserHelper.isSystemUser(userId))
                callButton.setVisibility(View.GONE);
            else {
                if (UserTipsPrefs.isGoToTalkTipsBubble2()) {
                    accostedButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            accostedButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            tipsBubble.setAnimType(1);
                            tipsBubble.setTextColor(R.color.DCPinkColor);
                            String str = UiUtils.getString(R.string.talk_go_to_talk2);
                            tipsBubble.setTextContent(str);
                            tipsBubble.setBgColor(R.color.DCCellTextColor);
                            tipsBubble.showAt(accostedButton);
                        }
                    });
                }
            }
        }
    }

    /**
     * One click listener serves every button and dispatches on the view id. This method also wires
     * the pager, the app bar listener that the title bar reads, and the player's ear mode and
     * state listener.
     */
    private void bindClicks() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.bar_title_action_more:
                        onMoreClick(view);
                        break;
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                    case R.id.iv_user_header:
                        // With a non-empty nickname the header opens it as a one-item photo list
                        // starting at index 0. Without one, the signed-in user goes to the avatar
                        // update screen and anyone else gets a tip.
                        if (!StringUtils.isEmptySafe(userInfo.nickname)) {
                            ArrayList<String> list = new ArrayList<String>();
                            list.add(userInfo.nickname);
                            DeepLinkRouter.navigate(getContext(), ServerTag.open_photo,
                                    IntentFactory.urlListTypeIntent(list, 0, userId, 1, userId));
                        } else {
                            if (userId == UserSession.userId)
                                ViewNavigator.getInstance().startView(ViewType.VUserUpdateHeader, getBaseActivity(), null);
                            else
                                DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.userinfo_no_header));
                        }

                        break;
                    case R.id.iv_user_relat_praise:
                        togglePraise();
                        break;
                    case R.id.iv_user_soundplay:
                        // The play icon toggles: it stops while soundFinished is set, and
                        // otherwise starts the clip's URL.
                        if (soundFinished) {
                            stopSoundPlay();
                        } else {
                            if (voiceMessage.url != null)
                                playSound(voiceMessage.url);
                        }
                        break;
                    case R.id.publish_buttom_ico:
                        // The publish icon acts only on the signed-in user's own profile. Pager
                        // position 1 opens the dynamic composer and position 2 opens album upload.
                        if (userId == UserSession.userId) {
                            if (subViewPager.getCurrentItem() == 1)
                                ViewNavigator.getInstance().startView(ViewType.ADynamicContribute, getBaseActivity(), null);
                            else if (subViewPager.getCurrentItem() == 2)
                                ViewNavigator.getInstance().startView(ViewType.APublishUserAlbumPhoto, getBaseActivity(), null);
                        }
                        break;
                    case R.id.tv_user_level:
                        ViewNavigator.getInstance().startView(ViewType.VReadData, getBaseActivity(),
                                IntentFactory.uidIntent(userId));
                        break;
                    case R.id.btn_accosted:
                        // This needs a signed-in session and a profile. The first tap also hides
                        // the talk tip bubble and clears its preference so the bubble is not shown
                        // again.
                        if (isLoginRequired() && userInfo != null) {
                            if (UserTipsPrefs.isGoToTalkTipsBubble2()) {
                                tipsBubble.hide();
                                UserTipsPrefs.setGoToTalkTipsBubble2(false);
                            }
                            if (userInfo.memberType == 1) {
                                SayHelloDialog d = new SayHelloDialog(getContext());
                                d.bindUser(userInfo.timestamp);
                                d.show();
                            } else {
                                // When the gift preference is set, the order is sent straight
                                // away. Otherwise TipsDialog type 5 is shown, and its action 7
                                // reaches pageEventListener, which sends the same order.
                                if (UserTipsPrefs.isUserAccstedGift()) {
                                    OrderLauncher.getInstance().sendOrder(userId, getBaseActivity());
                                } else {
                                    TipsDialog d = new TipsDialog(getContext(), 5);
                                    d.setData(userId);
                                    d.setListener(pageEventListener);
                                    d.show();
                                }
                            }
                        }
                        break;
                    case R.id.btn_call:
                        if (isLoginRequired()) {
                            UserDetail self = UserProfileDao.loadProfileOptional(UserSession.userId, true);
                            // CallJudge reports what the signed-in user still lacks. Each such
                            // case shows a TipsDialog (types 14 to 17) whose action 1 opens the
                            // matching fix screen and whose action 2 continues to the call
                            // chooser. Any other status goes straight to the chooser.
                            switch (CallJudge.judgeMeSideStatus(userInfo, self)) {
                                case ME_NEED_REAL: {
                                    TipsDialog d = new TipsDialog(getContext(), 14);
                                    d.setListener(new TripleArgEventCallback() {
                                        @Override
                                        public void onTripleEvent(int action, Object o1, Object o2, Object o3) {
                                            switch (action) {
                                                case 1: {
                                                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                                                }
                                                break;
                                                case 2: {
                                                    showReportDialog();
                                                }
                                                break;
                                            }
                                        }
                                    });
                                    d.show();
                                }
                                break;
                                case NEED_HEADURL_NORMAL: {
                                    TipsDialog d = new TipsDialog(getContext(), 15);
                                    d.setListener(new TripleArgEventCallback() {
                                        @Override
                                        public void onTripleEvent(int action, Object o1, Object o2, Object o3) {
                                            switch (action) {
                                                case 1: {
                                                    ViewNavigator.getInstance().startView(ViewType.VUserUpdateHeader, getBaseActivity(), null);
                                                }
                                                break;
                                                case 2: {
                                                    showReportDialog();
                                                }
                                                break;
                                            }
                                        }
                                    });
                                    d.show();
                                }
                                break;
                                case ME_NEED_SYSAUTH_LEVEL: {
                                    TipsDialog d = new TipsDialog(getContext(), 16);
                                    d.setListener(new TripleArgEventCallback() {
                                        @Override
                                        public void onTripleEvent(int action, Object o1, Object o2, Object o3) {
                                            switch (action) {
                                                case 1: {
                                                    DeepLinkRouter.navigate(getContext(), ServerTag.open_applyAnchor, null);
                                                }
                                                break;
                                                case 2: {
                                                    showReportDialog();
                                                }
                                                break;
                                            }
                                        }
                                    });
                                    d.show();
                                }
                                break;
                                case ME_NEED_CREATE_ALBUM: {
                                    TipsDialog d = new TipsDialog(getContext(), 17);
                                    d.setListener(new TripleArgEventCallback() {
                                        @Override
                                        public void onTripleEvent(int action, Object o1, Object o2, Object o3) {
                                            switch (action) {
                                                case 1: {
                                                    ViewNavigator.getInstance().startView(ViewType.APublishUserAlbumPhoto, getBaseActivity(), null);
                                                }
                                                break;
                                                case 2: {
                                                    showReportDialog();
                                                }
                                                break;
                                            }
                                        }
                                    });
                                    d.show();
                                }
                                break;
                                default:
                                    showReportDialog();
                                    break;
                            }
                        }
                        break;
                    case R.id.btn_chat:
                        // A loaded profile builds the chat intent from the whole user object.
                        // Without one, only the id is passed, with an empty name.
                        Intent intent = null;
                        if (userInfo != null)
                            intent = IntentFactory.chatIntent((UserProfile) userInfo);
                        else
                            intent = IntentFactory.uidWithEmptyNameIntent(userId);
                        DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_chat, intent);
                        break;
                }
            }
        };
        headerImage.setOnClickListener(onClickListener);
        moreButton.setOnClickListener(onClickListener);
        praiseIcon.setOnClickListener(onClickListener);
        publishIcon.setOnClickListener(onClickListener);
        backButton.setOnClickListener(onClickListener);
        soundPlayIcon.setOnClickListener(onClickListener);
        levelText.setOnClickListener(onClickListener);

        accostedButton.setOnClickListener(onClickListener);
        chatButton.setOnClickListener(onClickListener);
        callButton.setOnClickListener(onClickListener);

        // Only page selection matters here. It updates refresh, publish-icon and data state
        // through onPageChanged.
        subViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // This listener is kept in a field because updateTitleBar and the IDLE branch read its
        // offset percent.
        appBarListener = new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                onAppBarStateChanged(state);
            }
        };
        appBarLayout.addOnOffsetChangedListener(appBarListener);
        // Setting flag 7 selects near-ear playback; otherwise the player is set to normal output.
        soundEnabled = UserSettingsDao.isFlag7();
        if (soundEnabled)
            audioPlayer.setNearEar(true);
        else
            audioPlayer.setNearEar(false);
        audioPlayer.addListener(playerListener);
    }

    /**
     * Opens the bottom selection dialog titled with the shown user. Its picks go to
     * intEventListener, which treats 0 as audio and 1 as video.
     */
    private void showReportDialog() {
        BottomSelectDialog dialog = new BottomSelectDialog(getContext());
        dialog.refreshTitle(userInfo);
        dialog.setListener(intEventListener);
        dialog.show();
    }

    /**
     * Position 0 hides the publish icon and disables refresh, and any later page enables refresh.
     * On the signed-in user's own profile position 2 is shifted to 3, so the topic-list case does
     * not run there. For another user, position 2 refreshes moreCard, binds it to the swipe layout
     * and hides the publish icon.
     */
    private void onPageChanged(int position) {
        if (cardViews != null) {
            if (position <= 0) {
                publishIcon.setVisibility(View.GONE);
                swipeLayout.setEnableRefresh(false);
            } else {
                swipeLayout.setEnableRefresh(true);
                if (userId == UserSession.userId && position == 2) {
                    position++;
                }
                switch (position) {
                    case 1:
                        if (infoCard != null) {
                            infoCard.refreshIfNeeded();
                            infoCard.setRefreshLayout(swipeLayout);
                        }
                        if (userId == UserSession.userId)
                            publishIcon.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        if (moreCard != null) {
                            moreCard.refresh();
                            moreCard.bindRefreshLayout(swipeLayout);
                        }
                        publishIcon.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    /**
     * The signed-in user's own profile opens the editor, which needs a signed-in session. For
     * anyone else this opens the relation screen with the id passed as a string.
     */
    private void onMoreClick(View v) {
        if (userId == UserSession.userId) {
            if (isLoginRequired()) {
                ViewNavigator.getInstance().startView(ViewType.VUserInfoEdit, getBaseActivity(), null);
            }
        } else {
            ViewNavigator.getInstance().startView(ViewType.VRelationUser, getBaseActivity(),
                    IntentFactory.contentIntent(String.valueOf(userId)));
        }
    }

    /**
     * On the signed-in user's own profile this opens the praise list. For others it needs a
     * signed-in session and returns early when the overlay entry is already active, so the request
     * it sends normally carries selected=true.
     */
    private void togglePraise() {
        if (userId == UserSession.userId) {
            ViewNavigator.getInstance().startView(ViewType.VUserPraise, getBaseActivity(), null);
        } else {
            if (!isLoginRequired())
                return;
            ItemSettings settings = StoreRegistry.getOverlayStore().getEntry(userId, true);
            if (settings.active)
                return;

            EventDispatcher dispatcher = new EventDispatcher();
            dispatcher.setCallback(new EventCallback() {
                @Override
                public void onEvent(EventMessage message) {
                    ItemSettings settings = StoreRegistry.getOverlayStore().getEntry(userId, true);
                    // With no stored count, the count is seeded from the profile's follows value
                    // before the request.
                    if (settings.count <= 0)
                        settings.count = userInfo.follows;
                    BaseStatusParamInfo param = new BaseStatusParamInfo();
                    param.setId(userId);
                    param.count = settings.count;
                    param.setSelected(!settings.active);
                    message = UserApi.markNotification(param);
                    // On success the new count is written back to userInfo and UserProfileDao, and
                    // message 2 updates the icon. On failure the error text travels as message 0.
                    if ((Boolean) message.getFirst()) {
                        userInfo.follows = param.count;
                        UserProfileDao.updateInt4(userId, param.count);
                        Message msg = uiHandler.obtainMessage(2, param);
                        uiHandler.sendMessage(msg);
                    } else {
                        Message msg = uiHandler.obtainMessage(0, message.getSecond().toString());
                        uiHandler.sendMessage(msg);
                    }
                }
            });
            dispatcher.dispatchDeferred();
        }
    }

    private void updatePraiseIcon(boolean isPraised) {
        praiseIcon.setImageResource(isPraised ? R.drawable.btn_ico_praise_press : R.drawable.btn_ico_praise);
    }

    /**
     * An empty or null URL is ignored, so the player is never started without a source.
     */
    private void playSound(String url) {
        if (!StringUtils.isEmptySafe(url))
            audioPlayer.play(url);
    }

    /**
     * Resets the countdown to the full clip length and swaps the progress bar back for the play
     * icon, clearing soundFinished so the next tap plays again.
     */
    private void stopSoundPlay() {
        audioPlayer.stop();
        soundFinished = false;
        soundTimeText.setText(soundDuration + "s");
        soundPlayIcon.setVisibility(View.VISIBLE);
        soundProgressBar.setVisibility(View.GONE);
    }

    /**
     * Checks lastScore from the fetched profile. 0 shows hint 1, deletes the local chat with this
     * user and closes the screen after 1000 ms. Anything above 1 shows hint 2 and closes. 1 or any
     * negative value leaves the page open.
     */
    private void handleFollowResult(int result) {
        if (result == 0) {
            DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.user_state_hint1));
            MessageDao.deleteMessagesOfChatLocal(userId, false);
            getBaseActivity().finishDelayed(1000);
        } else if (result > 1) {
            DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.user_state_hint2));
            getBaseActivity().finishDelayed(1000);
        }
    }

    /**
     * Handles the Integer code of a failed fetch. 0 and 2 behave as in handleFollowResult, and 3
     * shows hint 4 before closing after 1000 ms. Other codes do nothing, so the page stays open
     * with cached data.
     */
    private void handleFollowState(int result) {
        switch (result) {
            case 0:
                DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.user_state_hint1));
                MessageDao.deleteMessagesOfChatLocal(userId, false);
                getBaseActivity().finishDelayed(1000);
                break;
            case 2:
                DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.user_state_hint2));
                getBaseActivity().finishDelayed(1000);
                break;
            case 3:
                DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.user_state_hint4));
                getBaseActivity().finishDelayed(1000);
                break;
        }
    }

    /**
     * OK opens real-name authentication. Any other pick still places the call, with argument 0:
     * audio when action is 0, video when it is 1. Callers pass intEventListener's type as the
     * action.
     */
    void showRealNameDialog(final int action) {
        final PickDialog dialog = getConfirmDialog();
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessageRes(R.string.talk_no_real);
        dialog.setCancelable(true);
        dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick pickType, PickDialog dialog, Object param1, Object param2) {
                if (pickType == DialogPick.ok) {
                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                } else {
                    switch (action) {
                        case 0:
                            callCard.callAudio(0);
                            break;
                        case 1:
                            callCard.callVideo(0);
                            break;
                    }
                }
            }
        });
        dialog.setButtonTextRes(R.string.get_certified_right_away, R.string.talk_ok);
        dialog.show();
    }

    /**
     * Only the OK pick does anything, opening authentication. Cancel just dismisses.
     */
    public void showCertifyDialog(int resId) {
        final PickDialog dialog = getConfirmDialog();
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessageRes(resId);
        dialog.setCancelable(true);
        dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick pickType, PickDialog dialog, Object param1, Object param2) {
                if (pickType == DialogPick.ok) {
                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                }
            }
        });
        dialog.setButtonTextRes(R.string.get_certified_right_away, R.string.dialog_cancel);
        dialog.show();
    }

    /**
     * The video label is shown unless the video status is 3 while the voice status is not. For
     * example, video 3 and voice 1 gives the voice label, and both 3 gives the video label.
     */
    private void updateCallText() {
        if (userInfo == null || userInfo.chatPrice == null) {
            callText.setText(UiUtils.getString(R.string.tab_menu_video_ta));
        } else {
            if (userInfo.chatPrice.videoStatus != 3) {
                callText.setText(UiUtils.getString(R.string.tab_menu_video_ta));
            } else if (userInfo.chatPrice.voiceStatus != 3) {
                callText.setText(UiUtils.getString(R.string.tab_menu_voice_ta));
            } else {
                callText.setText(UiUtils.getString(R.string.tab_menu_video_ta));
            }
        }
    }


    /**
     * Each subscription expects an Intent whose "nofince" int extra picks the action; any other
     * payload is ignored. Channel 176 refreshes the profile (168, when the uid matches), the
     * avatar (169), the title (170) and the voice clip (171), or re-runs the fetch (172). Channels
     * 173 (other users only) and 189 set the attached flag on 169, and resume() acts on that flag.
     */
    private void registerPipingEvents() {
        SubscriptionRegistry registry = new SubscriptionRegistry();
        registry.subscribe(176, new IdEventCallback() {
            @Override
            public void onEvent(Integer eventId, Object data1, Object data2) {
                if (data1 instanceof Intent) {
                    Intent intent = (Intent) data1;
                    int notification = intent.getIntExtra("nofince", -1);
                    switch (notification) {
                        case 168:
                            long uid = intent.getLongExtra("uid", 0);
                            if (uid == userId) {
                                refreshUserInfo();
                            }
                            break;
                        case 169:
                            // The avatar is reloaded from the signed-in user's remark, whichever
                            // profile is on screen.
                            String remark = UserProfileDao.loadRemark(UserSession.userId);
                            ImageLoaderUtil.loadWithType(getBaseActivity(), 2, headerImage, remark);
                            break;
                        case 170:
                            String standNote = UserProfileDao.loadNote();
                            FaceHelper.setFaceText(titleText, standNote);
                            break;
                        case 171:
                            voiceMessage = UserProfileDao.loadTag();
                            if (voiceMessage != null) {
                                // Unlike bindUserInfo, any positive duration shows the clip here.
                                // A 600 ms clip shows "0s" with the player visible.
                                if (StringUtils.isEmptySafe(voiceMessage.url) ||
                                        voiceMessage.duration <= 0) {
                                    soundTimeText.setText("0s");
                                    soundPlayLayout.setVisibility(View.INVISIBLE);
                                } else {
                                    soundDuration = voiceMessage.duration / 1000;
                                    soundTimeText.setText(soundDuration + "s");
                                    soundPlayLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                soundTimeText.setText("0s");
                                soundPlayLayout.setVisibility(View.INVISIBLE);
                            }
                            break;
                        case 172:
                            // This starts a new fetch. setupCards keeps the existing cards because
                            // cardViews is already set.
                            registerEventListeners();
                            break;
                    }

                }
            }
        });
        if (userId != UserSession.userId) {
            registry.subscribe(173, new IdEventCallback() {
                @Override
                public void onEvent(Integer eventId, Object data1, Object data2) {
                    if (data1 instanceof Intent) {
                        Intent intent = (Intent) data1;
                        int notification = intent.getIntExtra("nofince", -1);
                        switch (notification) {
                            case 169:
                                attached = true;
                                break;
                        }
                    }
                }
            });
        }
        registry.subscribe(189, new IdEventCallback() {
            @Override
            public void onEvent(Integer eventId, Object data1, Object data2) {
                if (data1 instanceof Intent) {
                    Intent intent = (Intent) data1;
                    int notification = intent.getIntExtra("nofince", -1);
                    switch (notification) {
                        case 169:
                            attached = true;
                            break;
                    }
                }
            }
        });
        // The registry is handed to the base presenter through registerListener.
        super.registerListener(registry);
    }

    @Override
    public void resume() {
        super.resume();
        // The flag is cleared before the refresh, so a burst of notifications refreshes the pages
        // only once, on the next resume.
        if (attached) {
            attached = false;
            if (infoCard != null)
                infoCard.notifyDataChanged();
            if (moreCard != null)
                moreCard.refreshAdapter();
        }
    }

    @Override
    public void pause() {
        super.pause();
        // Playback is stopped while soundFinished is set, so the clip does not keep running while
        // the page is paused.
        if (soundFinished)
            stopSoundPlay();
    }

    @Override
    public void destroy() {
        // Each card, the player and the shared OrderLauncher are released. The cards that were
        // never created are skipped.
        super.destroy();
        if (infoCard != null)
            infoCard.destroy();
        if (callCard != null)
            callCard.destroy();
        if (moreCard != null) {
            moreCard.destroy();
        }
        if (audioPlayer != null)
            audioPlayer.destroy();
        OrderLauncher.release();
    }

    /**
     * A non-sticky event is the fetch step: it loads the profile and queues the result on the same
     * dispatcher with sendToHandler. A sticky event carries that result. first=true holds the
     * UserDetail in second, and first=false holds an Integer code in third or an error text in
     * second.
     */
    private EventCallback eventListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            if (!event.sticky) {
                EventMessage result = UserApi.fetchUserDetail(userId);
                event.getDispatcher().enqueue(result);
                event.getDispatcher().sendToHandler();
            } else if (event.getFirst() != null) {
                if (event.getFirst().equals(false)) {
                    if (event.getThird() != null && event.getThird() instanceof Integer) {
                        int result = (int) event.getThird();
                        handleFollowState(result);
                    } else {
                        DialogHelper.showTip(getBaseActivity(), event.getSecond().toString());
                        // When the signed-in user's own fetch fails, task 1 is triggered right
                        // away.
                        if (userId == UserSession.userId)
                            TaskTrigger.triggerTaskNow(1, true, true);
                    }
                } else if (event.getFirst().equals(true)) {
                    userInfo = (UserDetail) event.getSecond();
                    handleFollowResult(userInfo.lastScore);
                    bindUserInfo(userInfo);
                    // Another user's clip starts automatically once the fresh profile is bound,
                    // unless playback is already flagged or the URL is empty.
                    if (userId != UserSession.userId && voiceMessage != null)
                        if (!soundFinished && !StringUtils.isEmptySafe(voiceMessage.url)) {
                            playSound(voiceMessage.url);
                        }
                }
            }
        }
    };

    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * constructs the presenter. Codes: 0 error tip, 1 follow result tip, 2 praise result and icon,
     * 3 playback started, 4 remaining seconds in obj. super.dispatchMessage still runs for each
     * one.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    break;
                case 1: {
                    BaseStatusParamInfo param = (BaseStatusParamInfo) msg.obj;
                    DialogHelper.showTipById(getBaseActivity(), param.getSelected() ?
                            R.string.follow_success : R.string.unfollow_success);
                    break;
                }
                case 2: {
                    BaseStatusParamInfo param = (BaseStatusParamInfo) msg.obj;
                    DialogHelper.showTipById(getBaseActivity(), param.getSelected() ?
                            R.string.praise_success : R.string.praise_cancel_success);
                    updatePraiseIcon(param.getSelected());
                    break;
                }
                case 3:
                    soundFinished = true;
                    soundPlayIcon.setVisibility(View.GONE);
                    soundProgressBar.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    if (soundTimeText != null) {
                        String time = String.valueOf(msg.obj);
                        // String.valueOf never returns null, so this check always passes. A null
                        // obj would show "nulls".
                        if (time != null)
                            soundTimeText.setText(time + "s");
                    }
                    break;
            }
            super.dispatchMessage(msg);
        }
    };

    /**
     * param is the picked type: 0 for audio, 1 for video. When CallJudge has call info for both
     * users, its status decides the outcome. CALL calls with argument 0, TA_PAY_CALL with 1,
     * NEED_REAL shows the certify dialog, NEED_FRIEND shows a tip, and NEED_REAL_FRIEND shows the
     * real-name dialog. Without call info the call goes ahead with argument 0.
     */
    IntEventCallback intEventListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int action, Object param) {
            int type = (int) param;
            UserDetail userDetail = UserProfileDao.loadProfileOptional(UserSession.userId, true);
            switch (type) {
                case 0: {
                    if (CallJudge.hasCallInfo(userInfo, userDetail)) {
                        switch (CallJudge.judgeCallStatus(userInfo, userDetail)) {
                            case CALL: {
                                callCard.callAudio(0);
                            }
                            break;
                            case NEED_REAL: {
                                showCertifyDialog(R.string.talk_no_real3);
                            }
                            break;
                            case NEED_FRIEND: {
                                DialogHelper.showTipById(getContext(), R.string.talk_sound_need_friend);
                            }
                            break;
                            case NEED_REAL_FRIEND: {
                                showRealNameDialog(type);
                            }
                            break;
                            case TA_PAY_CALL: {
                                callCard.callAudio(1);
                            }
                            break;
                            default:
                                DialogHelper.showTipById(getContext(), R.string.talk_sound_no_line);
                                break;
                        }
                    } else {
                        callCard.callAudio(0);
                    }
                }
                break;
                case 1: {
                    if (CallJudge.hasCallInfo(userInfo, userDetail)) {
                        switch (CallJudge.judgeVideoCallStatus(userInfo, userDetail)) {
                            case CALL: {
                                callCard.callVideo(0);
                            }
                            break;
                            case NEED_REAL: {
                                showCertifyDialog(R.string.talk_no_real3);
                            }
                            break;
                            case NEED_FRIEND: {
                                DialogHelper.showTipById(getContext(), R.string.talk_video_need_friend);
                            }
                            break;
                            case NEED_REAL_FRIEND: {
                                showRealNameDialog(type);
                            }
                            break;
                            case TA_PAY_CALL: {
                                callCard.callVideo(1);
                            }
                            break;
                            default:
                                DialogHelper.showTipById(getContext(), R.string.talk_video_no_line);
                                break;
                        }
                    } else {
                        callCard.callVideo(0);
                    }
                }
                break;
            }
        }
    };

    /**
     * Receives TipsDialog type 5 actions. Action 7 carries the target id as a long in param1, and
     * a non-positive id sends nothing.
     */
    private TripleArgEventCallback pageEventListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int action, Object param1, Object param2, Object param3) {
            if (action == 7) {
                long id = (long) param1;
                if (id > 0)
                    OrderLauncher.getInstance().sendOrder(id, getBaseActivity());
            }
        }
    };

    /**
     * Forwards player events to uiHandler instead of touching the views directly. Only state 100
     * is forwarded, as message 3.
     */
    SoundStateListener playerListener = new SoundStateListener() {
        @Override
        public void onStateChanged(SoundPlayer player, int state) {
            if (state == 100) {
                Message msg = uiHandler.obtainMessage(3);
                uiHandler.sendMessage(msg);
            }
        }

        @Override
        public void onProgress(SoundPlayer player, long progress) {
            if (uiHandler != null) {
                // remaining seconds of the voice clip
                long time = progress / 1000;
                // Example: a 12 s clip with 4500 ms of progress gives 12 - 4 = 8 remaining, sent
                // as message 4 and shown as "8s".
                time = soundDuration - time;
                Message msg = uiHandler.obtainMessage(4, time);
                uiHandler.sendMessage(msg);
            }
        }

        @Override
        public void onStatusUpdated(SoundPlayer player, int status) {
            // Statuses -1, 2 and 4 all end playback and reset the play icon, progress bar and
            // countdown.
            switch (status) {
                case -1:
                case 2:
                case 4:
                    stopSoundPlay();
                    break;
            }
        }
    };
}

/*
 * Shows one user's profile card (basic and private details, call prices and permissions,
 * personality tags, verification badges, VIP level, album strip, topics and received gifts) and
 * turns taps on it into navigation, dialogs, calls, follows and paid album unlocks. The
 * constructor binds views, attaches listeners and starts the deferred topic, gift and album loads.
 * The profile itself is rendered later by setUserInfo, and the click and call handlers then read
 * that UserDetail. Loads run through EventDispatcher callback pairs: one callback fetches and
 * enqueues a result and the other renders it. Deferred follow and purchase work reports back
 * through numbered uiHandler messages, and notifications subscribed in registerEvents reload parts
 * of the card. userId, compared with UserSession.userId, switches most sections between owner and
 * visitor behaviour.
 */
package com.torleto.client.ui.login;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.raldedor.packet.R;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.ChannelVersionGate;
import com.torleto.client.constant.UserSession;
import com.torleto.client.data.options.UserInfoOptions;
import com.torleto.client.storage.AccountRepository;
import com.torleto.client.storage.CityStore;
import com.torleto.client.storage.ItemCache;
import com.torleto.client.storage.OccupationCache;
import com.torleto.client.storage.UserInfoDao;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.AttachmentInfo;
import com.torleto.client.model.ListOption;
import com.torleto.client.model.TimeRange;
import com.torleto.client.model.album.AlbumItem;
import com.torleto.client.model.album.ItemList;
import com.torleto.client.model.asset.AmountInfo;
import com.torleto.client.model.asset.Catalog;
import com.torleto.client.model.param.BaseStatusParamInfo;
import com.torleto.client.model.param.FollowStatusParamInfo;
import com.torleto.client.model.param.ItemParam;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.model.item.ItemSet;
import com.torleto.client.model.item.entity.TopicInfo;
import com.torleto.client.model.user.AuthInfo;
import com.torleto.client.model.user.FollowState;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.api.ApiResponse;
import com.torleto.client.service.DataLoader;
import com.torleto.client.service.PaymentService;
import com.torleto.client.service.RecordApi;
import com.torleto.client.service.UserApi;
import com.torleto.client.platform.p2pCall.CallManager2;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.ShareRouter;
import com.torleto.client.tools.ShareRouter.ShareState;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.judge.CallJudge;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.CallLauncher;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.SystemUserHelper;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.widget.CoterieTopicListView;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.GuardSystemView;
import com.torleto.client.widget.ImageOverlyList;
import com.torleto.client.widget.LabelTextViewGoup;
import com.torleto.client.widget.RoundImageView;
import com.torleto.client.widget.dialog.GiftDialog;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.client.widget.dialog.TipsDialog;
import com.torleto.client.widget.personalityTag.PersonalityTagLayout;
import com.torleto.platform.enums.CallChatTypeEnum;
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
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the card's views and per-user state. Most branches below compare the card's userId with
 * UserSession.userId to pick between the owner's view of their own card and a visitor's view.
 */
public class UserInfoCard extends BaseDialogPresenter {

    /**
     * Scroll container; uiHandler message 1 scrolls it to the bottom.
     */
    NestedScrollView scrollView;
    LinearLayout giftLayout, privateLayout;
    LinearLayout talkVoiceLayout, talkVideoLayout;

    ImageView privateMoreIcon, tagMoreIcon, callMoreIcon;
    RelativeLayout talkRelativeLayout;

    /**
     * Profile currently shown. It is null until setUserInfo runs, and the click handlers and
     * checkCallPrivilege dereference it, so setUserInfo has to be called before those taps can
     * happen. Notification handlers in registerEvents replace it with a freshly loaded copy before
     * re-rendering parts of the card.
     */
    UserDetail user = null;
    TextView giftCountText,giftLabelText;
    TextView talkTagText, talkVoiceMoneyText, talkVideoMoneyText, voiceOnlineText, videoOnlineText;
    LabelTextViewGoup privateLabelGroup;
    ImageView dividerLine;

    /**
     * Guard system view: it receives the profile on the first setUserInfo, reports follow taps
     * through guardListener and shows the follow button state pushed by setFollowState and
     * uiHandler message 3.
     */
    GuardSystemView guardSystemView;  //守护体系view

    HorizontalScrollView userTagScroll;
    PersonalityTagLayout personalityTags;
    /**
     * Follow relation read by followUser and followListener. setUserInfo keeps the previous value
     * when a new profile carries no relation, and creates an empty FollowState if none was ever
     * set, so it is non-null after the first setUserInfo.
     */
    private FollowState userExtra = null;  //关注状态
    TextView tagHintText;
    TextView photoHintText;

    /**
     * Gift dialog built lazily by showActionMenu and reused on later calls.
     */
    private GiftDialog actionMenu = null;
    /**
     * Source of the education, emotion, tryst and revenue option lists that optionLabel indexes by
     * the profile's stored integers.
     */
    UserInfoOptions profileDict = new UserInfoOptions();

    /**
     * Side in pixels of each square album tile. It is computed once in setupViews and reused by
     * buildPhotoView for every tile.
     */
    private int photoSize;

    TextView guardText;
    LinearLayout talkLayout;
    LinearLayout guardLayout;


    //====== 认证标识
    ImageView realAuthIcon;
    /**
     * The three badges below pair an icon with a text whose colour setUserInfo switches between
     * pink for verified and grey for not verified.
     */
    ImageView idCardIcon;
    ImageView phoneIcon;
    TextView realAuthText;
    TextView idCardText;
    TextView phoneText;
    LinearLayout userTagLayout;

    // 系统资质认证
    LinearLayout layoutSysAuth;

    //相册需要的
    LinearLayout albumPhotoLayout, albumEmptyLayout;
    RelativeLayout albumLayout;
    TextView albumEmptyHintText;
    ImageView albumPhotoImage; //预览

    /**
     * Registration date text, set as a side effect of buildInfoItems rather than in setUserInfo
     * directly.
     */
    TextView regTimeText;           //注册日期
    LabelTextViewGoup infoLabelGroup;

    // 个人等级部分
    LinearLayout levelLayout; //个人等级布局
    ImageView levelIcon; //个人等级标签
    TextView vipGradeText; //个人等级
    TextView vipSpeedText; //权益加速

    TextView remarkText;
    RelativeLayout remarkLayout;

    EmptyDataDuideUser giftEmptyView;

    CoterieTopicListView topicList;
    LinearLayout topicLayout;
    EmptyDataDuideUser topicEmptyView;
    LinearLayout giftListLayout;

    /**
     * Whether the private-info group is open. togglePrivateInfo flips it and sets the divider, the
     * group and the arrow icon to match, so it starts collapsed.
     */
    boolean privateExpanded = false;

    //初始化
    public UserInfoCard(BaseActivity activity, long id) {
        // Order matters here: the layout must be inflated before bindViews looks up views, userId
        // must be set before setupViews and the loaders read it, and listeners must be attached
        // before deferred results arrive. Fields such as guardListener, infoListener,
        // albumClickListener and uiHandler are field initializers, so they already exist when this
        // body runs even though they are declared further down the class.
        super(activity);

        inflateLayout(R.layout.card_user_index_info_details);

        userId = id;

        bindViews();
        setupViews();
        bindClicks();

        // Topic and gift lists start loading here, independently of the profile, which arrives
        // later through setUserInfo.
        loadTopics();
        loadGifts();

        registerEvents();
    }

    @Override
    public void bindData(Object data) {
    }

    //绑定view
    private void bindViews() {
        // Looks up every view the card uses in the inflated layout. Each cast assumes the layout
        // declares that id with that view type.
        scrollView = (NestedScrollView) findView(R.id.widget_main_layout);
        giftLayout = (LinearLayout) findView(R.id.widget_label_gift_layout);
        privateLayout = (LinearLayout) findView(R.id.widget_label_private_layout);
        callMoreIcon = (ImageView) findView(R.id.iv_user_call_more);
        photoHintText = (TextView) findView(R.id.tv_photo_hint);
        talkRelativeLayout = (RelativeLayout) findView(R.id.widget_label_talk_layout);

        talkVoiceLayout = (LinearLayout) findView(R.id.widget_label_talk_layout_voice);
        talkVideoLayout = (LinearLayout) findView(R.id.widget_label_talk_layout_video);

        talkTagText = (TextView) findView(R.id.widget_label_talk_tag);
        talkVoiceMoneyText = (TextView) findView(R.id.widget_label_talk_voice_money);
        talkVideoMoneyText = (TextView) findView(R.id.widget_label_talk_video_money);
        voiceOnlineText = (TextView) findView(R.id.widget_label_talk_voice_online);
        videoOnlineText = (TextView) findView(R.id.widget_label_talk_video_online);

        remarkLayout = (RelativeLayout) findView(R.id.layout_user_remark);
        remarkText = (TextView) findView(R.id.tv_user_remark);

        giftLabelText = (TextView) findView(R.id.widget_label_gift_label);
        giftCountText = (TextView) findView(R.id.widget_label_gift_num);

        infoLabelGroup = (LabelTextViewGoup) findView(R.id.widget_label_tv_userinfo);
        infoLabelGroup.linkEnabled = false;

        dividerLine = (ImageView) findView(R.id.line);
        privateLabelGroup = (LabelTextViewGoup) findView(R.id.widget_label_private_info);
        privateLabelGroup.linkEnabled = false;

        giftListLayout = (LinearLayout) findView(R.id.layout_gift_list);
        giftEmptyView = (EmptyDataDuideUser) findView(R.id.widget_user_receive_gift_list_empty);
        privateMoreIcon = (ImageView) findView(R.id.widget_label_private_more);

        //个人标签
        userTagLayout = (LinearLayout) findView(R.id.layout_user_tag);
        tagMoreIcon = (ImageView) findView(R.id.iv_user_tag_more);

        userTagScroll = (HorizontalScrollView) findView(R.id.sv_user_tag);
        personalityTags = (PersonalityTagLayout) findView(R.id.ptl_user_tag);
        // Tag taps are turned off with setIsOnClick(false), and 40 and 25 are passed as the
        // layout's horizontal and vertical spacing.
        personalityTags.setIsOnClick(false);
        personalityTags.setHorizontalDiver(40);
        personalityTags.setVerticalDiver(25);
        tagHintText = (TextView) findView(R.id.tv_user_tag_hint);

        //认证标识
        realAuthIcon = (ImageView) findView(R.id.ico_auth_authentication);
        idCardIcon = (ImageView) findView(R.id.ico_auth_idcard);
        phoneIcon = (ImageView) findView(R.id.ico_auth_phone);
        realAuthText = (TextView) findView(R.id.tv_auth_authentication);
        idCardText = (TextView) findView(R.id.tv_auth_idcard);
        phoneText = (TextView) findView(R.id.tv_auth_phone);

        albumPhotoImage = (ImageView) findView(R.id.freeback_photo);
        albumLayout = (RelativeLayout) findView(R.id.layout_user_album);
        albumPhotoLayout = (LinearLayout) findView(R.id.layout_album_photo);
        albumEmptyLayout = (LinearLayout) findView(R.id.layout_album_photo_empty);
        albumEmptyHintText = (TextView) findView(R.id.tv_album_photo_empty_hint);

        guardText = (TextView) findView(R.id.tv_guard_system);

        guardSystemView = (GuardSystemView)findView(R.id.gsv_guard_system);
        // Follow taps in the guard system view come back through guardListener. That listener is a
        // field initializer, so it is already set when this line runs.
        guardSystemView.setEventListener(guardListener);

        topicLayout = (LinearLayout) findView(R.id.widget_label_topic_layout);
        topicList = (CoterieTopicListView) findView(R.id.widget_label_topic_listview);
        topicEmptyView = (EmptyDataDuideUser) findView(R.id.widget_label_topic_listview_empty);
        topicEmptyView.setLinkedView(topicList);

        //立即认证
        layoutSysAuth = (LinearLayout) findView(R.id.layout_sys_auth);

        // 个人等级部分
        levelLayout = (LinearLayout) findView(R.id.tv_user_level_layout);
        levelIcon = (ImageView) findView(R.id.iv_user_level_vip_grade_ico);
        vipGradeText = (TextView) findView(R.id.tv_user_level_vip_grade);
        vipSpeedText = (TextView) findView(R.id.tv_user_level_vip_speed);
        regTimeText = (TextView) findView(R.id.tv_reg_time);
        talkLayout = (LinearLayout) findView(R.id.layout_talk);
        guardLayout = (LinearLayout) findView(R.id.layout_guardSystem);

    }

    //绑定数据，显示
    private void setupViews() {
        // Owner cards show the extra call icon and the own-album title, while visitor cards show
        // the other-user album title. The empty-album hint gets the same text in both branches.
        if (userId == UserSession.userId) {
            this.callMoreIcon.setVisibility(View.VISIBLE);
            this.photoHintText.setText(R.string.main_me_setting_item_album);
            this.albumEmptyHintText.setText(UiUtils.formatString(R.string.duide_album_photo_empty));
        } else {
            this.callMoreIcon.setVisibility(View.GONE);
            this.photoHintText.setText(R.string.main_me_setting_item_ta_album);
            this.albumEmptyHintText.setText(UiUtils.formatString(R.string.duide_album_photo_empty));
        }

        // productType is the code that payForPhoto sends with each album purchase. It is assigned
        // here, after its field initializer of 0 has already run, so purchases see 56.
        productType = 56;
        // Four tiles share the width left after 75 dp of margins. For example, a 1080 px screen at
        // density 3 gives (1080 - 180 - 45) / 4 = 213.75, which truncates to 213 px.
        photoSize = (int) ((ScreenAdapter.screenWidth - ScreenAdapter.density * 60 - ScreenAdapter.density * 15) / 4);
        RelativeLayout.LayoutParams imageLp = new RelativeLayout.LayoutParams(photoSize, photoSize);
        albumPhotoImage.setLayoutParams(imageLp);
        // The album load starts only after photoSize is known, because fillAlbumPhotos sizes each
        // tile from it.
        loadAlbum();

    }

    /**
     * One shared listener switches on the clicked view's id. The gift empty view, topic list and
     * topic empty view get their own listeners because they report which sub-part or event was
     * tapped rather than a plain click.
     */
    private void bindClicks() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // The gift header and the gift list area both open the same received-gift
                    // screen for userId.
                    case R.id.widget_label_gift_layout:     // 礼物列表
                        openGift();
                        break;
                    case R.id.layout_gift_list:  //礼物列表详情
                        openGift();
                        break;
                    case R.id.widget_label_private_layout:  // 私密信息
                        togglePrivateInfo();
                        break;
                    case R.id.layout_user_tag:  // 个人标签
                        // Only the owner can open the tag editor; on a visitor card this tap does
                        // nothing.
                        if (user.userId == UserSession.userId) {
                            ViewNavigator.getInstance().startView(ViewType.VUserPersonalityTag, getBaseActivity(), null);

                        }
                        break;
                    case R.id.layout_user_album:    //相册
                        ViewNavigator.getInstance().startView(ViewType.VUserInfoAlbum, getContext(), IntentFactory.contentLongIntent(userId));

                        break;
                    case R.id.freeback_photo:    //相册预览
                    case R.id.layout_album_photo_empty:    //相册为空
                        // The add-photo tile and the empty-album area open the upload screen only
                        // on one's own card; for visitors the tap is ignored.
                        if (userId == UserSession.userId) {
                            ViewNavigator.getInstance().startView(ViewType.APublishUserAlbumPhoto, getBaseActivity(), null);
                        }
                        break;
                    case R.id.widget_label_topic_layout:
                        openTopic();
                        break;

                    // The call header opens the call settings only for the owner. Visitors have to
                    // tap the voice or video entry to place a call.
                    case R.id.widget_label_talk_layout:
                        if (user.userId == UserSession.userId) {
                            ViewNavigator.getInstance().startView(ViewType.VUserSettingTalk, getBaseActivity(), null);
                        }
                        break;

                    case R.id.widget_label_talk_layout_voice:
                        //进入语音通话去配置
                        if (user.userId == UserSession.userId) {
                            ViewNavigator.getInstance().startView(ViewType.VUserSettingTalk, getBaseActivity(), null);
                        } else {
                            // A voice status of 0 or 3 only shows a no-line tip. Any other status
                            // goes through the caller-side checks below, which compare the target
                            // with the caller's own stored profile.
                            if ((user.chatPrice.voiceStatus == 0 || user.chatPrice.voiceStatus == 3)) {
                                DialogHelper.showTipById(getContext(), R.string.talk_sound_no_line);
                            } else {
                                //自己的资料
                                UserDetail meUser = UserProfileDao.loadProfileOptional(UserSession.userId, true);
                                // CallJudge compares the target with the caller to decide whether
                                // a prerequisite comes first. Each prerequisite case opens a
                                // TipsDialog of its own type (14 to 17). In that dialog, event 1
                                // goes to the screen that meets the prerequisite and event 2
                                // continues with checkCallPrivilege(12), the same step CALL takes
                                // directly. Any unmatched result uses 19 instead.
                                switch (CallJudge.judgeMeSideStatus(user, meUser)) {
                                    case ME_NEED_REAL:
                                        TipsDialog tipsDialog1 = new TipsDialog(getContext(), 14);
                                        tipsDialog1.setListener(new TripleArgEventCallback() {
                                            @Override
                                            public void onTripleEvent(int eventId, Object arg1, Object arg2, Object arg3) {
                                                switch (eventId) {
                                                    case 1:
                                                        ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                                                        break;
                                                    case 2:
                                                        checkCallPrivilege(12);
                                                        break;
                                                }
                                            }
                                        });
                                        tipsDialog1.show();
                                        break;
                                    //这里判断对面头像
                                    case NEED_HEADURL_NORMAL:
                                        TipsDialog tipsDialog2 = new TipsDialog(getContext(), 15);
                                        tipsDialog2.setListener(new TripleArgEventCallback() {
                                            @Override
                                            public void onTripleEvent(int eventId, Object arg1, Object arg2, Object arg3) {
                                                switch (eventId) {
                                                    case 1:
                                                        ViewNavigator.getInstance().startView(ViewType.VUserUpdateHeader, getBaseActivity(), null);
                                                        break;
                                                    case 2:
                                                        checkCallPrivilege(12);
                                                        break;
                                                }
                                            }
                                        });
                                        tipsDialog2.show();
                                        break;
                                    case ME_NEED_SYSAUTH_LEVEL:
                                        TipsDialog tipsDialog3 = new TipsDialog(getContext(), 16);
                                        tipsDialog3.setListener(new TripleArgEventCallback() {
                                            @Override
                                            public void onTripleEvent(int eventId, Object arg1, Object arg2, Object arg3) {
                                                switch (eventId) {
                                                    case 1:
                                                        DeepLinkRouter.navigate(getContext(), ServerTag.open_applyAnchor, null);
                                                        break;
                                                    case 2:
                                                        checkCallPrivilege(12);
                                                        break;
                                                }
                                            }
                                        });
                                        tipsDialog3.show();
                                        break;
                                    case ME_NEED_CREATE_ALBUM:
                                        TipsDialog tipsDialog4 = new TipsDialog(getContext(), 17);
                                        tipsDialog4.setListener(new TripleArgEventCallback() {
                                            @Override
                                            public void onTripleEvent(int eventId, Object arg1, Object arg2, Object arg3) {
                                                switch (eventId) {
                                                    case 1:
                                                        ViewNavigator.getInstance().startView(ViewType.APublishUserAlbumPhoto, getBaseActivity(), null);
                                                        break;
                                                    case 2:
                                                        checkCallPrivilege(12);
                                                        break;
                                                }
                                            }
                                        });
                                        tipsDialog4.show();
                                        break;
                                    case CALL:
                                        checkCallPrivilege(12);
                                        break;
                                    default:
                                        checkCallPrivilege(19);
                                        break;
                                }
                            }
                        }
                        break;

                    case R.id.widget_label_talk_layout_video:
                        //进入视频通话去配置
                        if (user.userId == UserSession.userId) {
                            ViewNavigator.getInstance().startView(ViewType.VUserSettingTalk, getBaseActivity(), null);
                        } else {
                            // Mirrors the voice branch but reads videoStatus and the video no-line
                            // tip. It passes 11 to checkCallPrivilege from the prerequisite
                            // dialogs and from CALL, and 18 for unmatched results.
                            if ((user.chatPrice.videoStatus == 0 || user.chatPrice.videoStatus == 3)) {
                                DialogHelper.showTipById(getContext(), R.string.talk_video_no_line);
                            } else {
                                UserDetail meUser = UserProfileDao.loadProfileOptional(UserSession.userId, true);
                                switch (CallJudge.judgeMeSideStatus(user, meUser)) {
                                    case ME_NEED_REAL:
                                        TipsDialog tipsDialog7 = new TipsDialog(getContext(), 14);
                                        tipsDialog7.setListener(new TripleArgEventCallback() {
                                            @Override
                                            public void onTripleEvent(int eventId, Object arg1, Object arg2, Object arg3) {
                                                switch (eventId) {
                                                    case 1:
                                                        ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                                                        break;
                                                    case 2:
                                                        checkCallPrivilege(11);
                                                        break;
                                                }
                                            }
                                        });
                                        tipsDialog7.show();
                                        break;
                                    //这里判断对面头像
                                    case NEED_HEADURL_NORMAL:
                                        TipsDialog tipsDialog5 = new TipsDialog(getContext(), 15);
                                        tipsDialog5.setListener(new TripleArgEventCallback() {
                                            @Override
                                            public void onTripleEvent(int eventId, Object arg1, Object arg2, Object arg3) {
                                                switch (eventId) {
                                                    case 1:
                                                        ViewNavigator.getInstance().startView(ViewType.VUserUpdateHeader, getBaseActivity(), null);
                                                        break;
                                                    case 2:
                                                        checkCallPrivilege(11);
                                                        break;
                                                }
                                            }
                                        });
                                        tipsDialog5.show();
                                        break;
                                    case ME_NEED_SYSAUTH_LEVEL:
                                        TipsDialog tipsDialog6 = new TipsDialog(getContext(), 16);
                                        tipsDialog6.setListener(new TripleArgEventCallback() {
                                            @Override
                                            public void onTripleEvent(int eventId, Object arg1, Object arg2, Object arg3) {
                                                switch (eventId) {
                                                    case 1:
                                                        DeepLinkRouter.navigate(getContext(), ServerTag.open_applyAnchor, null);
                                                        break;
                                                    case 2:
                                                        checkCallPrivilege(11);
                                                        break;
                                                }
                                            }
                                        });
                                        tipsDialog6.show();
                                        break;
                                    case ME_NEED_CREATE_ALBUM:
                                        TipsDialog tipsDialog8 = new TipsDialog(getContext(), 17);
                                        tipsDialog8.setListener(new TripleArgEventCallback() {
                                            @Override
                                            public void onTripleEvent(int eventId, Object arg1, Object arg2, Object arg3) {
                                                switch (eventId) {
                                                    case 1:
                                                        ViewNavigator.getInstance().startView(ViewType.APublishUserAlbumPhoto, getBaseActivity(), null);
                                                        break;
                                                    case 2:
                                                        checkCallPrivilege(11);
                                                        break;
                                                }
                                            }
                                        });
                                        tipsDialog8.show();
                                        break;
                                    case CALL:
                                        checkCallPrivilege(11);
                                        break;
                                    default:
                                        checkCallPrivilege(18);
                                        break;
                                }
                            }
                        }
                        break;
                    case R.id.tv_user_level_layout: //个人等级部分
                        ViewNavigator.getInstance().startView(ViewType.VMemberIndex, getBaseActivity(), null);
                        break;
                    // The owner's card opens the owner's guardian screen. A visitor card opens the
                    // guard rank for user.userId, but only when that id is positive.
                    case R.id.layout_guardSystem:
                        if (user.userId == UserSession.userId ){
                            ViewNavigator.getInstance().startView(ViewType.VMyGuardian, getContext(), null);
                        }else {
                            if ( user.userId > 0 ){
                                ViewNavigator.getInstance().startView(ViewType.VGuardRank, getContext(),
                                        IntentFactory.uidOnlyIntent(user.userId));
                            }
                        }
                        break;
                }
            }
        };
        giftLayout.setOnClickListener(clickListener);
        talkVoiceLayout.setOnClickListener(clickListener);
        talkVideoLayout.setOnClickListener(clickListener);
        privateLayout.setOnClickListener(clickListener);
        privateLayout.setOnClickListener(clickListener);
        userTagLayout.setOnClickListener(clickListener);
        albumPhotoImage.setOnClickListener(clickListener);
        albumLayout.setOnClickListener(clickListener);
        topicLayout.setOnClickListener(clickListener);
        albumEmptyLayout.setOnClickListener(clickListener);
        talkRelativeLayout.setOnClickListener(clickListener);
        giftListLayout.setOnClickListener(clickListener);
        levelLayout.setOnClickListener(clickListener); //个人等级部分
        guardLayout.setOnClickListener(clickListener);

        // The empty gift view reports which of its parts was tapped. Action 3 opens the gift
        // dialog through showActionMenu, and other parts are ignored.
        giftEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int action = giftEmptyView.getViewType(v);
                if (action == 3) {
                    showActionMenu();
                }
            }
        });

        //话题列表条目的点击事件（打开或进入话题详情页面）
        topicList.setOnClickListener(new IntEventCallback() {
            @Override
            public void onIntEvent(int eventType, Object arg2) {
                // Event 1 carries the tapped TopicInfo. A topic with status 0 only shows a
                // not-open tip; any other topic opens through the deep-link router with the topic
                // packed into the intent. Any other event type opens the full topic list for
                // userId.
                if (eventType == 1) {
                    if (arg2 instanceof TopicInfo) {
                        TopicInfo topic = (TopicInfo) arg2;
                        if (topic.status == 0) {
                            DialogHelper.showTip(getBaseActivity(),
                                    getBaseActivity().getResources().getString(R.string.coterie_topic_examine_no_open));
                            return;
                        }
                        Intent intent = IntentFactory.topicWithInfoIntent(topic);
                        DeepLinkRouter.navigate(getBaseActivity(), ServerTag.ui_coteric_topic, intent);
                    }
                } else {
                    openTopic();
                }
            }
        });

        //发布话题
        topicEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int action = topicEmptyView.getViewType(v);
                if (action == 3) {
                    // Action 3 is the create-topic part. A stored cTopicLevel of -1, which is also
                    // the default when the key is absent, imposes no requirement. Otherwise the
                    // value is compared with the gender field of the cached own profile, and when
                    // it is greater, creation is refused with a tip that shows the level.
                    int level = UserTipsPrefs.getInt("cTopicLevel", -1);
                    if (level != -1 && level > ChatCache.getInstance().loadUser(UserSession.userId, true).gender) {
                        DialogHelper.showTip(getBaseActivity(),
                                UiUtils.formatString(R.string.topic_create_level_not_reached, level));
                        return;
                    }
                    ViewNavigator.getInstance().startView(ViewType.VCreateTopic, getBaseActivity(), null);
                }
            }
        });
    }

    /**
     * Renders a full profile into the card. isFirst decides whether the guard system view is
     * initialised from this user, and refreshes from registerEvents pass false so that view keeps
     * its state. Owner or visitor labels here are chosen by comparing user.userId with the session
     * user.
     */
    public void setUserInfo(UserDetail user, boolean isFirst) {
        this.user = user;

        // A profile without a relation keeps the previously stored follow state instead of
        // clearing it. An empty FollowState is created only when none was ever set, so followUser
        // can read userExtra without a null check.
        if (user.relation != null) {
            userExtra = user.relation;
        }

        if (userExtra == null) {
            userExtra = new FollowState();
        }

        if (isFirst) {
            guardSystemView.setInitData(user);
        }

        if (user.userId == UserSession.userId){
            guardText.setText(R.string.my_guard);
            tagMoreIcon.setVisibility(View.VISIBLE);
            giftLabelText.setText(UiUtils.getFormatted(R.string.title_label_receive_gift,R.string.public_me));
        }else {
            guardText.setText(R.string.ta_guard);
            tagMoreIcon.setVisibility(View.GONE);
            giftLabelText.setText(UiUtils.getFormatted(R.string.title_label_receive_gift,R.string.public_here));
        }

        //礼物数量
        giftCountText.setText(String.valueOf(user.posts));
        //备注
        if (!StringUtils.isEmptySafe(user.avatarUrl)) {
            FaceHelper.setFaceText(remarkText, user.avatarUrl);
            remarkLayout.setVisibility(View.VISIBLE);
        } else {
            remarkLayout.setVisibility(View.GONE);
        }

        //显示基本信息
        infoLabelGroup.setItems(buildInfoItems());
        //显示职业信息
        privateLabelGroup.setItems(buildCareerItems());


        // 通话标签部分
        if (SystemUserHelper.isSystemUser(user.userId)) {
            talkLayout.setVisibility(View.GONE);
        } else {
            if (user.chatPrice != null){
                if (user.chatPrice.voiceStatus != 0 || user.chatPrice.videoStatus != 0) {
                    FaceHelper.setDefaultText(talkTagText, user.chatPrice.talkName);
                    talkVoiceMoneyText.setText(UiUtils.formatString(R.string.title_label_talk_info_money, user.chatPrice.voiceMoney));
                    // Statuses 1, 2 and 4 each have their own label, and any other value,
                    // including 0 and 3, shows the offline label. The video status below uses the
                    // same mapping.
                    switch (user.chatPrice.voiceStatus) {
                        case 1: //所有人都可以
                            voiceOnlineText.setText(getResources2().getString(R.string.talk_all_call));
                            break;
                        case 2: //关注的人
                            voiceOnlineText.setText(getResources2().getString(R.string.talk_follow_call));
                            break;
                        case 4: //真人认证的人
                            voiceOnlineText.setText(getResources2().getString(R.string.talk_real_call));
                            break;
                        default:
                            voiceOnlineText.setText(getResources2().getString(R.string.title_label_talk_info_online_no));
                            break;
                    }
                    // Video price and status are filled in only when
                    // ChannelVersionGate.isNotShieldedA() returns true; otherwise the video entry
                    // is hidden while the voice entry stays.
                    if (ChannelVersionGate.isNotShieldedA()) {
                        talkVideoMoneyText.setText(UiUtils.formatString(R.string.title_label_talk_info_money, user.chatPrice.videoMoney));
                        switch (user.chatPrice.videoStatus) {
                            case 1: //所有人都可以
                                videoOnlineText.setText(getResources2().getString(R.string.talk_all_call));
                                break;
                            case 2: //关注的人
                                videoOnlineText.setText(getResources2().getString(R.string.talk_follow_call));
                                break;
                            case 4: //真人认证的人
                                videoOnlineText.setText(getResources2().getString(R.string.talk_real_call));
                                break;
                            default:
                                videoOnlineText.setText(getResources2().getString(R.string.title_label_talk_info_online_no));
                                break;
                        }
                        talkVideoLayout.setVisibility(View.VISIBLE);
                    } else {
                        talkVideoLayout.setVisibility(View.GONE);
                    }
                }
            }
            talkLayout.setVisibility(View.VISIBLE);
        }

        //显示个性标签
        if (user.personalityTags != null && user.personalityTags.size() > 0) {
            userTagLayout.setVisibility(View.VISIBLE);
            tagHintText.setVisibility(View.GONE);
            userTagScroll.setVisibility(View.VISIBLE);
            personalityTags.setPublicTags(user.personalityTags, false);
        } else {
            //如果个人标签为空，自己可以看自己
            if (user.userId != UserSession.userId) {
                userTagLayout.setVisibility(View.GONE);
            } else {
                userTagLayout.setVisibility(View.VISIBLE);
                tagHintText.setVisibility(View.VISIBLE);
                userTagScroll.setVisibility(View.GONE);
            }

        }

        //处理资质字段
        if (user.medal != null) {
            if (user.medal.value11 == 1) {
                this.realAuthIcon.setImageResource(R.drawable.ico_auth_real);
                this.realAuthText.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
            } else {
                this.realAuthIcon.setImageResource(R.drawable.ico_auth_real_not);
                this.realAuthText.setTextColor(UiUtils.getColor(R.color.DCTextGrayColor));
            }
            if (user.medal.value10 == 1) {
                this.phoneIcon.setImageResource(R.drawable.ico_auth_phone);
                this.phoneText.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
            } else {
                this.phoneIcon.setImageResource(R.drawable.ico_auth_phone_not);
                this.phoneText.setTextColor(UiUtils.getColor(R.color.DCTextGrayColor));
            }
            if (user.medal.value2 == 1) {
                this.idCardIcon.setImageResource(R.drawable.ico_auth_idcard);
                this.idCardText.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
            } else {
                this.idCardIcon.setImageResource(R.drawable.ico_auth_idcard_not);
                this.idCardText.setTextColor(UiUtils.getColor(R.color.DCTextGrayColor));
            }
        } else {
            this.realAuthIcon.setImageResource(R.drawable.ico_auth_real_not);
            this.phoneIcon.setImageResource(R.drawable.ico_auth_phone_not);
            this.idCardIcon.setImageResource(R.drawable.ico_auth_idcard_not);
            this.realAuthText.setTextColor(UiUtils.getColor(R.color.DCTextGrayColor));
            this.idCardText.setTextColor(UiUtils.getColor(R.color.DCTextGrayColor));
            this.phoneText.setTextColor(UiUtils.getColor(R.color.DCTextGrayColor));
        }

        //处理立即认证字段
        if (userId == UserSession.userId && user.isSeniorLevel()) {
            layoutSysAuth.setVisibility(View.VISIBLE);
        } else {
            layoutSysAuth.setVisibility(View.GONE);
        }

        //Vip等级
        if (GuardPermission.isActiveGuard(user.privacy)) {
            levelIcon.setImageResource(VipHelper.getVipBgDrawable(user.privacy.level));
            VipHelper.setVipGradeText(user.privacy.level, vipGradeText);

            if (user.userId == UserSession.userId) {
                vipSpeedText.setText(UiUtils.formatString(R.string.ifo_level_vip_speen));
                vipSpeedText.setVisibility(View.VISIBLE);
            } else {
                vipSpeedText.setVisibility(View.GONE);
            }
        } else {
            if (user.userId == UserSession.userId) {
                levelIcon.setImageResource(VipHelper.getVipBgDrawable(0));
                levelIcon.setVisibility(View.VISIBLE);
                VipHelper.setVipGradeText(user.privacy.level, vipGradeText);
                vipGradeText.setVisibility(View.VISIBLE);
            } else {
                levelIcon.setVisibility(View.GONE);
                vipGradeText.setVisibility(View.GONE);
            }

            vipSpeedText.setVisibility(View.GONE);
        }
        // The follow button state is taken from ChatCache for this card's userId rather than from
        // userExtra.
        setFollowState(user.userId, ChatCache.getInstance().isFollowing(userId));
    }

    /**
     * Builds the basic-info rows in display order: ID, area, sex and age, education, first
     * interest tag, emotion, tryst and signature. Rows whose source value is missing, blank or -1
     * are left out, so the list can hold between two and eight rows. It also sets regTimeText, so
     * rebuilding the info group also refreshes the registration date.
     */
    private ArrayList<ListOption> buildInfoItems() {
        ArrayList<ListOption> actions = new ArrayList<>(5);

        actions.add(new ListOption(1, R.string.user_info_detail_item_id, String.valueOf(this.userId)));   //id
        regTimeText.setText(DateUtils.formatDateFromSeconds(user.regAt)); // 注册时间
        // With an empty hometown, the city is looked up from user.bonus and prefixed with its
        // parent city name; the row is skipped if bonus is not positive or the lookup returns
        // null. With a hometown, the parent name for bonus is put in front of it, so parent A and
        // hometown B read A B.
        if (TextUtils.isEmpty(user.hometown)) {
            if (user.bonus > 0) {
                TimeRange cityItem = CityStore.getCityById(String.valueOf(user.bonus));
                if (cityItem != null) {
                    String area = CityStore.getParentCityName(user.bonus) + " " + cityItem.label;

                    actions.add(new ListOption(3, R.string.user_info_detail_item_area, area));  //地址
                }
            }
        } else {
            String area = CityStore.getParentCityName(user.bonus) + " " + user.hometown;

            actions.add(new ListOption(3, R.string.user_info_detail_item_area, area));  //地址
        }

        // Sex comes from memberType: 1 selects the male string and anything else the female one. A
        // space and sortOrder follow, and backgroundUrl is appended directly after sortOrder when
        // it is non-empty.
        String sex_age = TextUtils.isEmpty(user.backgroundUrl) ?
                UiUtils.getString((user.memberType == 1 ? R.string.app_sex_man : R.string.app_sex_women)) + " " + user.sortOrder + ""
                : UiUtils.getString((user.memberType == 1 ? R.string.app_sex_man : R.string.app_sex_women)) + " " + user.sortOrder + "" + user.backgroundUrl;
        actions.add(new ListOption(29, R.string.userinfo_edit_age_sex, sex_age));  //性别+年龄
        // The integer fields here use -1 for unset and then produce no row. A value beyond the
        // option list still produces a row, with an empty label, because optionLabel returns an
        // empty string for out-of-range indexes.
        if (user.followState > -1) {
            String eduText = optionLabel(user.followState, profileDict.getEduOptions());
            actions.add(new ListOption(28, R.string.userinfo_edit_edu2, eduText));
        }
        // Only the first parsed tag is shown, and only if it is not blank after trimming; the text
        // itself is added untrimmed.
        ArrayList<String> itemsText = user.parseUserTags();
        if (itemsText != null && itemsText.size() > 0) {
            String interest = itemsText.get(0);
            if (!StringUtils.isEmptySafe(interest.trim())) {
                actions.add(new ListOption(4, R.string.user_info_detail_item_hoddy, interest));   //个人标签
            }
        }
        //添加感情状态
        if (user.inviteCode > -1) {
            String emotionText = optionLabel(user.inviteCode, profileDict.getEmotionOptions());
            actions.add(new ListOption(26, R.string.user_info_detail_item_emotion_status, emotionText));   //感情状态
        }
        if (user.joinState > -1) {
            String trystText = optionLabel(user.joinState, profileDict.getTrystOptions());
            actions.add(new ListOption(27, R.string.user_info_detail_item_tryst_state, trystText));   //约会状态
        }
        //签名
        if (user.voice != null && !StringUtils.isEmptySafe(user.voice.body)) {
            String signature = user.voice.body;
            ListOption listOption = new ListOption(5, R.string.user_info_detail_item_sign, signature);
            listOption.iconRes = 1;
            actions.add(listOption);   //签名
        }


        return actions;
    }

    /**
     * Builds the private-info rows. The career, height, weight, income and car rows are always
     * added and fall back to the empty-info string. The bust row is added only when memberType is
     * 2, so the list holds five or six rows.
     */
    private ArrayList<ListOption> buildCareerItems() {

        ArrayList<ListOption> actions = new ArrayList<>(5);  //职业

        // The occupation is looked up by user.flags. A positive serverId names a parent entry
        // whose title is put first, so parent P, title T and tagJson X read P T X.
        AttachmentInfo occupation = OccupationCache.findById(String.valueOf(user.flags));
        ListOption option;
        if (occupation != null) {
            String title = "";
            if (occupation.serverId > 0) {
                AttachmentInfo pInfo = OccupationCache.findById(String.valueOf(occupation.serverId));
                title += pInfo.title + " ";
            }
            title += occupation.title + " " + user.tagJson;
            option = new ListOption(21, R.string.user_info_detail_item_occupation, title);
        } else {
            String titleNew = getBaseActivity().getResources().getString(R.string.user_edit_info_empty);
            option = new ListOption(21, R.string.user_info_detail_item_occupation, titleNew);
        }
        actions.add(option);
        String height = "";
        // A positive tagCount is shown as the bare number; zero or less shows the empty-info
        // string.
        if (user.tagCount > 0) {
            height = user.tagCount + "";
        } else {
            height = getBaseActivity().getResources().getString(R.string.user_edit_info_empty);
        }

        actions.add(new ListOption(22, R.string.user_info_detail_item_height, height));     //身高

        String weight = "";
        if (user.groupId > 0) {
            // groupId is halved in floating point and printed as a double, so 121 shows as 60.5
            // and 120 as 60.0.
            double value = user.groupId;
            value = value / 2;
            weight = value + "";
        } else {
            weight = getBaseActivity().getResources().getString(R.string.user_edit_info_empty);
        }
        actions.add(new ListOption(23, R.string.user_info_detail_item_weight, weight));    //体重

        if (user.blockState > -1) {
            String incomeText = optionLabel(user.blockState, profileDict.getRevenueOptions());
            actions.add(new ListOption(24, R.string.user_info_detail_item_income, incomeText));    //收入
        } else {
            String incomeText = getBaseActivity().getResources().getString(R.string.user_edit_info_empty);
            actions.add(new ListOption(24, R.string.user_info_detail_item_income, incomeText));    //收入
        }

        String car = "";
        car = !StringUtils.isEmptySafe(user.extraInfo) ? user.extraInfo : getBaseActivity().getResources().getString(R.string.user_edit_info_empty);
        actions.add(new ListOption(25, R.string.user_info_detail_item_carinfo, car)); // 车况

        if (user.memberType == 2) {
            String bust = "";
            // Bust text combines rateLevel and genderCode. When rateLevel is 0 and genderCode
            // equals '0', the secrecy string is shown. Otherwise a positive rateLevel comes first,
            // and a genderCode other than '0' follows after a comma. For example, 85 with
            // genderCode g gives 85,g, 0 with g gives g, and 85 with '0' gives 85.
            if (user.rateLevel == 0 && user.genderCode == '0') {
                bust = getResources2().getString(R.string.userinfo_edit_secrecy);
            } else {
                if (user.rateLevel > 0) {
                    bust = bust + user.rateLevel;
                }
                if (!(user.genderCode == '0')) {
                    if (user.rateLevel > 0) {
                        bust = bust + "," + user.genderCode + "";
                    } else {
                        bust = user.genderCode + "";
                    }
                }
            }
            actions.add(new ListOption(26, R.string.user_info_detail_item_bust, bust)); // 胸围
        }
        return actions;
    }

    /**
     * Returns the label at index from a copy of the given list, or an empty string when the index
     * is out of range. For example, index 2 in a three-item list returns the third label, and
     * index 5 or -1 returns an empty string.
     */
    private String optionLabel(int index, List<String> itemsText) {
        List<String> options = new ArrayList<>();
        options.addAll(itemsText);

        String title = "";
        if (index >= 0 && index < options.size()) {
            title = options.get(index);
        }
        return title;
    }

    void openTopic() {
        ViewNavigator.getInstance().startView(ViewType.VUserTopic, getBaseActivity(), IntentFactory.contentLongIntent(userId));
    }

    void openGift() {
        ViewNavigator.getInstance().startView(ViewType.VUserGift, getBaseActivity(), IntentFactory.contentLongIntent(userId));
    }

    /**
     * Viewing a visitor card's private info is gated twice, and the owner skips both gates. First,
     * callers whose own memberType is not 1 need value11 of 1 or 2, read from the cached medal or,
     * when that is null, from the stored AuthInfo; a missing AuthInfo lets them through. Second, a
     * non-zero seat state from the session settings opens the VIP route with that state as the
     * share type instead of expanding.
     */
    void togglePrivateInfo() {
        if (!isLoginRequired())
            return;

        if (UserSession.userId != userId) {
            //自己的资料
            UserDetail meUser = ChatCache.getInstance().loadUser(UserSession.userId, true);
            if (meUser.memberType != 1) {
                if (meUser.medal != null) {
                    if (!(meUser.medal.value11 == 1 || meUser.medal.value11 == 2)) {
                        showRealAuthDialog();
                        return;
                    }
                } else {
                    AuthInfo playerInfo = UserInfoDao.loadPlayerInfoFull(UserSession.userId);
                    if (playerInfo != null) {
                        if (!(playerInfo.value11 == 1 || playerInfo.value11 == 2)) {
                            showRealAuthDialog();
                            return;
                        }
                    }
                }
            }
            int seatState = GuardPermission.getSeatState(UserSession.getUserSettings(true));
            if (seatState != 0) {
                ShareState shareInfo = ShareRouter.getState(true);
                shareInfo.context = getBaseActivity();
                shareInfo.type = seatState;
                shareInfo.hasVip = true;
                shareInfo.extra = UiUtils.getString(R.string.neet_user_vip_private_info);
                ShareRouter.openVip(null, shareInfo);
                return;
            }
        }

        // Expanding shows the divider and the private group with a down arrow. Collapsing hides
        // both and restores the right arrow.
        if (privateExpanded) {
            privateExpanded = false;
            this.dividerLine.setVisibility(View.GONE);
            this.privateLabelGroup.setVisibility(View.GONE);
            this.privateMoreIcon.setImageResource(R.drawable.btn_more_right);
        } else {
            privateExpanded = true;
            this.dividerLine.setVisibility(View.VISIBLE);
            this.privateLabelGroup.setVisibility(View.VISIBLE);
            this.privateMoreIcon.setImageResource(R.drawable.btn_more_down);
        }
    }

    /**
     * Clears the empty view, then runs a two-stage dispatcher. cGetData requests page 0 of this
     * user's summary from DataLoader, enqueues the result and calls sendToHandler, which hands it
     * to cFilter and so to showTopics. loadGifts follows the same pattern, and notification 181
     * calls this again.
     */
    void loadTopics() {
        topicEmptyView.clear();
        EventDispatcher dispatcher = new EventDispatcher();
        EventCallback cFilter = new EventCallback() {
            @Override
            public void onEvent(EventMessage d1) {
                showTopics(d1);
            }
        };
        EventCallback cGetData = new EventCallback() {
            @Override
            public void onEvent(EventMessage d1) {
                PageParamInfo pInfo = new PageParamInfo();
                pInfo.page = 0;
                pInfo.id = userId;
                EventMessage m1 = DataLoader.loadSummary(pInfo);
                d1.getDispatcher().enqueue(m1);
                d1.getDispatcher().sendToHandler();
            }
        };
        dispatcher.setCallbacks(cFilter, cGetData);
        dispatcher.dispatchDeferred();
    }

    /**
     * The message carries a success flag first and an ItemSet second. A successful non-empty
     * result is cut to its first four topics by removing from the end, so a set of seven loses
     * indexes 6, 5 and 4. A failure or an empty set configures the empty view with owner or
     * visitor text instead.
     */
    void showTopics(EventMessage msg) {
        boolean status = (Boolean) msg.getFirst();

        if (status) {
            ItemSet items = (ItemSet) msg.getSecond();
            if (items.size() > 0) {
                //话题大于4个取前4个
                if (items.size() > 4) {
                    for (int i = items.size() - 1; i > 3; i--) {
                        // 去掉多余的话题
                        items.items.remove(i);
                    }
                }
                this.topicList.setTopics(items.items);
                this.topicEmptyView.setVisibility(View.GONE);
                return;
            }
        }

        this.topicEmptyView.setCompact();
        this.topicEmptyView.setIcoSize(60);
        this.topicEmptyView.setDuideType(2, false);
        if (userId == UserSession.userId) {
            this.topicEmptyView.setMessage(R.string.user_topic_list_empty_me);
            this.topicEmptyView.setMessage2(R.string.user_topic_list_empty_me2);
        } else {
            this.topicEmptyView.setMessage(R.string.user_topic_list_empty_ta);
            this.topicEmptyView.setMessage2(0);
        }
    }

    /**
     * Clears the gift empty view and fetches the received-gift list for userId through UserApi in
     * the deferred stage. Notification 178 reruns it after the gift count changes.
     */
    void loadGifts() {
        giftEmptyView.clear();
        EventDispatcher dispatcher = new EventDispatcher();
        EventCallback cFilter = new EventCallback() {
            @Override
            public void onEvent(EventMessage d1) {
                showGifts(d1);
            }
        };
        EventCallback cGetData = new EventCallback() {
            @Override
            public void onEvent(EventMessage d1) {
                EventMessage m1 = UserApi.fetchGiftList(userId);
                d1.getDispatcher().enqueue(m1);
                d1.getDispatcher().sendToHandler();
            }
        };
        dispatcher.setCallbacks(cFilter, cGetData);
        dispatcher.dispatchDeferred();
    }

    /**
     * Gift rows can be built only once the container has a width, so the list is filled inside a
     * one-shot global-layout listener that unregisters itself first. The visibility of the
     * container and the empty view switches immediately, before that listener fires.
     */
    void showGifts(EventMessage msg) {
        boolean status = (Boolean) msg.getFirst();

        if (status) {
            final Catalog catalog = (Catalog) msg.getSecond();
            if (catalog.size() > 0) {
                // 加载礼物列表
                giftListLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        //取消监听
                        giftListLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Existing rows are removed so that a repeated loadGifts does not stack
                        // new rows under old ones.
                        giftListLayout.removeAllViews();
                        // Icons per row are the container width divided by 60 dp. A 1020 px
                        // container at density 3 gives 1020 / 180 = 5, while a width of 0 gives 0,
                        // which is replaced by 8.
                        int maxCount = giftListLayout.getWidth() / ScreenAdapter.dpToPxInt(60);
                        if (maxCount <= 0 || maxCount == 8) {
                            maxCount = 8;
                        }
                        // At most three overlapping-image rows are added, each fed from the same
                        // catalog with a 10 dp top margin. The loop stops earlier once
                        // catalog.size() reports 0.
                        for (int i = 0; catalog.size() > 0 && i < 3; i++) {
                            ImageOverlyList imageOverlyList = new ImageOverlyList(getContext());
                            imageOverlyList.setPhysicsImageSize(50);
                            imageOverlyList.setPhysicSpace(-10);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.topMargin = ScreenAdapter.dpToPxInt(10);

                            imageOverlyList.setLayoutParams(layoutParams);
                            imageOverlyList.setMaxCount(maxCount);
                            imageOverlyList.addPendingItems(catalog, true);
                            giftListLayout.addView(imageOverlyList);
                        }
                    }
                });

                this.giftListLayout.setVisibility(View.VISIBLE);
                this.giftEmptyView.setVisibility(View.GONE);
                return;
            }
        }

        this.giftEmptyView.setCompact();
        this.giftEmptyView.setIcoSize(60);
        this.giftEmptyView.setDuideType(4, false);
        if (userId == UserSession.userId) {
            this.giftEmptyView.setMessage(R.string.user_receive_gift_list_empty_me);
            this.giftEmptyView.setMessage2(R.string.user_receive_gift_list_empty_me2);
        } else {
            this.giftEmptyView.setMessage(R.string.user_receive_gift_list_empty_ta);
            this.giftEmptyView.setMessage2(R.string.user_receive_gift_list_empty_ta2);
        }
    }

    /**
     * Visitors who are not logged in stop at isLoginRequired. The gift dialog is created once with
     * setGift(32, userId), and later calls only reset its target user before showing it again.
     */
    public void showActionMenu() {
        if (!isLoginRequired())
            return;

        if (actionMenu == null) {
            actionMenu = new GiftDialog(getBaseActivity());
            actionMenu.setGift(32, userId);
        }
        actionMenu.setTargetUserId(userId);
        actionMenu.show();
    }

    //相册缩略图 更新
    private void updateAlbumPreview(ItemList items) {
        //是自己
        if (userId == UserSession.userId) {
            //自己相册还有图
            if (items != null && items.size() > 0) {
                // The add-photo tile shows only on the owner's card when the album has items. A
                // null or empty list hides it, and visitor cards hide it in every case.
                albumPhotoImage.setVisibility(View.VISIBLE);
            } else {
                albumPhotoImage.setVisibility(View.GONE);
            }
        } else {
            //别人相册
            albumPhotoImage.setVisibility(View.GONE);
        }
    }

    //相册填充
    private void fillAlbumPhotos(ItemList items) {
        //先清空
        albumPhotoLayout.removeAllViews();
        // Caps the strip at three tiles for the owner and four for visitors. Entries with an empty
        // mediaUrl are skipped without counting toward the cap. For example, five entries with the
        // second one empty show entries 1, 3 and 4 to the owner, and 1, 3, 4 and 5 to a visitor.
        int layCount = 0;
        for (int i = 0; i < items.entries.size(); i++) {
            //自己的相册展示3个
            if (userId == UserSession.userId) {
                if (layCount == 3) {
                    break;
                }
            } else {
                //别人的相册展示4个
                if (layCount == 4) {
                    break;
                }
            }
            //图片连接
            if (!StringUtils.isEmptySafe(items.entries.get(i).mediaUrl)) {
                final View photoItem = buildPhotoView(items.entries.get(i));
                albumPhotoLayout.addView(photoItem);
                layCount++;
            }
        }
    }

    //构造布局，更新icon
    private View buildPhotoView(AlbumItem item) {
        // Inflates one tile, stores the AlbumItem as its tag so albumClickListener can recover it,
        // and sizes it to photoSize with a 5 dp left margin.
        View v = LayoutInflater.from(getBaseActivity()).inflate(R.layout.item_album_photo, null, false);
        //绑定数据
        v.setTag(item);

        RoundImageView imgView = v.findViewById(R.id.iv_item_img);
        imgView.setCornerRadius(8, 8, 8, 8);
        ImageView iconLock = v.findViewById(R.id.iv_item_lock);
        ImageView lockBg = v.findViewById(R.id.iv_item_lock_bg);
        RelativeLayout imgLayout = v.findViewById(R.id.layout_item_img);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(photoSize, photoSize);
        layoutParams.setMargins(ScreenAdapter.dpToPxInt(5), 0, 0, 0);
        imgLayout.setLayoutParams(layoutParams);

        // 如果是自己的相册不变灰
        if (userId != UserSession.userId && item.isCharge) {
            if (ItemCache.isFlagSet(item.id)) {
                iconLock.setVisibility(View.GONE);
                lockBg.setVisibility(View.GONE);
            } else {
                iconLock.setVisibility(View.VISIBLE);
                lockBg.setVisibility(View.VISIBLE);
            }
        } else {
            iconLock.setVisibility(View.GONE);
            lockBg.setVisibility(View.GONE);
        }

        ImageLoaderUtil.loadAlbumImage(getContext(), imgView, item.mediaUrl);
        //设置点击事件
        v.setOnClickListener(albumClickListener);
        return v;
    }

    /**
     * Sent as the order code in payForPhoto. setupViews sets it to 56 before any purchase can run.
     */
    private int productType = 0;
    /**
     * Created lazily by payForPhoto and cancelled by uiHandler messages 0 and 2.
     */
    ProgressDialog progressDialog10 = null;
    /**
     * Decides what a tile tap does. A view without an item opens the album list. Own items and
     * free items open the detail view at index 0. Charged items on a visitor card require login,
     * then open directly if ItemCache has them flagged, or otherwise ask for payment confirmation.
     */
    View.OnClickListener albumClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AlbumItem item = (AlbumItem) v.getTag();

            if (item == null) {
                ViewNavigator.getInstance().startView(ViewType.VUserInfoAlbum, getContext(), IntentFactory.contentLongIntent(userId));
                return;
            }

            if (userId == UserSession.userId || !item.isCharge) {
                ViewNavigator.getInstance().startView(ViewType.AAlbumItemDetail, getBaseActivity(), IntentFactory.imageIndexIntent(item, 0));
                return;
            } else if (!isLoginRequired())
                return;

            boolean shown = false;
            String message = "";

            // Types 1, 2 and 3 each build their confirmation text with item.money. For any other
            // type, shown stays false and the confirmation opens with an empty message.
            switch (item.type) {
                case 1:    //图片
                    shown = ItemCache.isFlagSet(item.id);
                    if (!shown) {
                        message = UiUtils.formatString(R.string.album_chare_tip, UiUtils.getString(R.string.album_neet_user_photo), item.money);
                    }
                    break;

                case 2:    //视频
                    shown = ItemCache.isFlagSet(item.id);
                    if (!shown) {
                        message = UiUtils.formatString(R.string.album_chare_tip, UiUtils.getString(R.string.album_neet_user_video), item.money);
                    }
                    break;

                case 3:    //语音
                    shown = ItemCache.isFlagSet(item.id);
                    if (!shown) {
                        message = UiUtils.formatString(R.string.album_chare_sound_tip, item.money);
                    }
                    break;
            }

            if (!shown) {
                PickDialog picker = new PickDialog(getBaseActivity());
                picker.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                    @Override
                    public void onPick(DialogPick which, PickDialog picker, Object arg2, Object arg3) {
                        // Only the ok button starts the purchase; cancelling leaves the item
                        // locked.
                        if (which.equals(DialogPick.ok)) {
                            payForPhoto(item);
                        }
                    }
                });
                picker.setMessage(message);
                picker.show();
            } else {
                ViewNavigator.getInstance().startView(ViewType.AAlbumItemDetail, getBaseActivity(), IntentFactory.imageIndexIntent(item, 0));
            }
        }
    };

    /**
     * Checks the locally known balance first: when wallet.goldBean is below target.money, the
     * recharge route opens and nothing is charged, and a null wallet skips this check. Otherwise a
     * progress dialog is shown and the order runs in the deferred callback, with the item passed
     * in as the first value of the dispatcher's message.
     */
    private void payForPhoto(final AlbumItem target) {
        if (target == null)
            return;

        // payInfo must exist before the recharge route or a failed order uses it, so it is
        // prepared first.
        initPayDialog();

        if (wallet == null) {
            wallet = UserSession.getUserProfile(false);
        }
        if (wallet != null && wallet.goldBean < target.money) {
            ShareRouter.openRecharge(null, payInfo);
            return;
        }

        if (progressDialog10 == null) {
            progressDialog10 = new ProgressDialog(getBaseActivity());
            progressDialog10.setMode(0);
        }
        progressDialog10.setTitle(R.string.pay_ing);
        progressDialog10.show();


        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setDeferredCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage d1) {
                AlbumItem target = (AlbumItem) d1.getFirst();
                ItemParam params = new ItemParam();
                // The order carries productType as its code and the item id as its amount.
                params.code = productType;
                params.amount = target.id;

                EventMessage registerResult = PaymentService.fetchOrderDetail(params);
                boolean status = (Boolean) registerResult.getFirst();

                // On success, the cached balance is reduced locally and persisted, so 100 gold
                // minus a 30 price stores 70. The item is then flagged in ItemCache so later taps
                // and rebuilt tiles treat it as unlocked, and message 2 opens it.
                if (status) {
                    if (wallet == null) {
                        wallet = UserSession.getUserProfile(false);
                    }
                    if (wallet != null) {
                        wallet.goldBean -= target.money;
                        AccountRepository.saveBalance(wallet.goldBean);
                    }

                    ItemCache.setFlag(target.id, true);
                    uiHandler.sendMessage(uiHandler.obtainMessage(2, target));
                } else {
                    // On failure, the response is attached to payInfo. When
                    // ShareRouter.shareContent does not handle it, message 0 shows the error text;
                    // otherwise message 0 only closes the progress dialog.
                    initPayDialog();

                    payInfo.shareInfo = (ApiResponse) registerResult.getThird();
                    if (!ShareRouter.shareContent(payInfo)) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(0, registerResult.getSecond().toString()));
                    } else {
                        uiHandler.sendEmptyMessage(0);
                    }
                }
            }
        }, new EventMessage(target));
        dispatcher.dispatchDeferred();
    }

    /**
     * Both are kept between purchases. payInfo is filled once by initPayDialog, and wallet is
     * loaded once from the session profile and then updated in place after each successful
     * payment.
     */
    ShareState payInfo = null;
    AmountInfo wallet = null;

    /**
     * Builds the shared purchase state only on first use, with the activity as context, source
     * type 1 and the photo text as extra. Later calls keep the existing object, including any
     * shareInfo left by a previous failure.
     */
    private void initPayDialog() {
        if (payInfo == null) {
            payInfo = ShareRouter.getState(true);
            payInfo.context = getBaseActivity();
            payInfo.sourceType = 1;
            payInfo.extra = UiUtils.getString(R.string.album_neet_user_photo);
        }
    }

    /**
     * Serves as both dispatcher callbacks in loadAlbum and tells the stages apart by msg.sticky. A
     * non-sticky message fetches the first page of this user's media items with type -1, then
     * enqueues and forwards the result. The sticky result message fills or empties the album
     * strip.
     */
    EventCallback infoListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            if (!msg.sticky) {
                PageParamInfo params = new PageParamInfo();
                params.id = userId;
                params.type = "-1";
                params.page = 0;
                params.offset = 0;

                EventMessage pendingMsg = RecordApi.fetchMediaItem(1, params, false);
                msg.getDispatcher().enqueue(pendingMsg);
                msg.getDispatcher().sendToHandler();
            } else {
                ItemList items = null;

                // Only a result whose first value equals true changes the strip. Otherwise the
                // strip keeps its tiles, and updateAlbumPreview receives null, which hides the add
                // tile.
                if (msg.getFirst() != null && msg.getFirst().equals(true)) {
                    items = (ItemList) msg.getSecond();
                    if (items != null && items.entries != null && items.entries.size() > 0) {

                        fillAlbumPhotos(items);
                        albumEmptyLayout.setVisibility(View.GONE);
                    } else {
                        //先清空子布局
                        albumPhotoLayout.removeAllViews();
                        //显示为空
                        albumEmptyLayout.setVisibility(View.VISIBLE);
                    }
                }
                updateAlbumPreview(items);
            }
        }
    };

    //相册内容加载
    private void loadAlbum() {
        // Runs infoListener for both stages. The 184 notification reloads through here on the
        // owner's card, and the 177 notification on any card.
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(infoListener, infoListener);
        dispatcher.dispatchDeferred();
    }

    //守护体系关注
    IntEventCallback guardListener = new IntEventCallback() {
        // Event 1 from the guard system view is the follow tap; other ids are ignored.
        @Override
        public void onIntEvent(int eventId, Object arg2) {
            switch (eventId) {
                case 1:
                    //点击关注
                    followUser();
                    break;
            }
        }
    };
    /**
     * Set while a follow request is in flight so repeated taps return early; followListener clears
     * it when the request finishes.
     */
    Object followBusy = false;
    /**
     * Id of the user this card shows; the constructor sets it before anything reads it.
     */
    long userId = 0;
    //关注
    private void followUser() {
        // Following oneself is ignored, as are taps from callers who fail the login check.
        if (userId == UserSession.userId) {
            return;
        }

        if (!isLoginRequired())
            return;

        synchronized (followBusy) {
            if ((Boolean) followBusy) {
                return;
            }

            followBusy = true;
        }

        // The request is dispatched only while userExtra.flag2 is false. Because followListener
        // sends the inverse of flag2, requests from this path ask to follow.
        if (!userExtra.flag2) {
            EventDispatcher dispatcher = new EventDispatcher();
            dispatcher.setCallback(followListener);
            dispatcher.dispatchDeferred();
        }
    }

    /**
     * Sends the inverse of the current flag2 for userId. On success it stores the new value and
     * reports it through message 3; on failure it sends the error text through message 0. Either
     * way followBusy is reset afterwards.
     */
    EventCallback followListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            FollowStatusParamInfo params = new FollowStatusParamInfo();
            params.setId(userId);
            params.setSelected(!userExtra.flag2);
            params.markFollow();

            EventMessage registerResult = UserApi.followUser(params);
            boolean status = (Boolean) registerResult.getFirst();

            if (status) {
                userExtra.flag2 = params.getSelected();
                //关注或取消关注
                Message uiMessage = uiHandler.obtainMessage(3, params);
                uiHandler.sendMessage(uiMessage);
            } else {
                uiHandler.sendMessage(uiHandler.obtainMessage(0, registerResult.getSecond().toString()));
            }

            followBusy = false;
        }
    };
    /**
     * Created without an explicit Looper, so it is bound to the looper of the thread that
     * constructs the card, and deferred callbacks post here to touch views. Message 0 closes the
     * progress dialog and shows an optional tip. Message 1 scrolls to the bottom. Message 2 closes
     * the progress dialog and opens the bought album item. Message 3 shows the follow result and
     * updates the follow button.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(Message message) {
            switch (message.what) {
                case 0: {
                    progressDialog10.cancel();

                    if (message.obj != null) {
                        DialogHelper.showTip(getBaseActivity(), message.obj.toString());
                    }
                }
                break;
                case 1:
                    scrollView.fullScroll(View.FOCUS_DOWN);
                    break;
                case 2: {
                    progressDialog10.cancel();

                    if (message.obj != null && message.obj instanceof AlbumItem) {
                        AlbumItem item = (AlbumItem) message.obj;
                        ViewNavigator.getInstance().startView(ViewType.AAlbumItemDetail, getBaseActivity(), IntentFactory.imageDefaultSlideIntent(item));
                    }
                }
                break;
                case 3:
                    //更新当前状态
                    BaseStatusParamInfo paramInfo = (BaseStatusParamInfo) message.obj;
                    // The follow result is read from the params object sent with the message, so
                    // the tip and button follow what the server accepted.
                    DialogHelper.showTipById(getBaseActivity(), paramInfo.getSelected() ?
                            R.string.follow_success : R.string.unfollow_success);
                    guardSystemView.updateFollowButton(userId, paramInfo.getSelected());
                    break;
            }
            // Calling super after the switch keeps the normal Handler dispatch running for every
            // message.
            super.dispatchMessage(message);
        }
    };

    //设置对用户的关注状态
    public void setFollowState(long userId, boolean followed) {
        // Pushes the follow state to the guard system view; setUserInfo calls it with the
        // ChatCache value.
        this.guardSystemView.updateFollowButton(userId, followed);
    }

    // 通话相关部分
    public void callAudio(int paymentConfirmed) {
        // When a call is already active, startCall asks for confirmation first; otherwise the call
        // starts straight away. paymentConfirmed is passed through unchanged, and
        // checkCallPrivilege passes 1 only for TA_PAY_CALL.
        if (CallManager2.isInCall()) {
            startCall(CallChatTypeEnum.AUDIO, paymentConfirmed);
        } else {
            CallLauncher.startCall(getBaseActivity(), this.userId, CallChatTypeEnum.AUDIO, paymentConfirmed);
        }
    }

    /**
     * Same flow as callAudio, with the video call type.
     */
    public void callVideo(int paymentConfirmed) {
        if (CallManager2.isInCall()) {
            startCall(CallChatTypeEnum.VIDEO, paymentConfirmed);
        } else {
            CallLauncher.startCall(getBaseActivity(), this.userId, CallChatTypeEnum.VIDEO, paymentConfirmed);
        }
    }

    /**
     * Confirmation shown while another call is active. Only ok launches the new call with the same
     * type and payment flag, and dismissing it does nothing.
     */
    void startCall(final CallChatTypeEnum ctype, final int paymentConfirmed) {

        PickDialog pickDialog = new PickDialog(getContext());
        pickDialog.disableCancel(false);
        pickDialog.setTitle(R.string.diao_title_string);
        pickDialog.setMessageRes(R.string.soul_matching_me_talk_hint);
        pickDialog.setCancelable(true);
        pickDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick button, PickDialog dialog, Object arg2, Object arg3) {
                if (button == DialogPick.ok) {
                    CallLauncher.startCall(getBaseActivity(), userId, ctype, paymentConfirmed);
                }
            }
        });
        pickDialog.setButtonTextRes(com.torleto.jtycore.R.string.dialog_ok, R.string.dialog_cancel);
        pickDialog.show();
    }

    /**
     * Shown by togglePrivateInfo when the caller lacks the required value11. Ok opens the
     * real-person verification screen.
     */
    private void showRealAuthDialog() {
        PickDialog pickDialog = new PickDialog(getContext());
        pickDialog.setTitle(R.string.diao_title_string);
        pickDialog.setMessageRes(R.string.talk_no_real4);
        pickDialog.setCancelable(true);
        pickDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick button, PickDialog dialog, Object arg2, Object arg3) {
                if (button == DialogPick.ok) {
                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                }
            }
        });
        pickDialog.setButtonTextRes(R.string.get_certified_right_away, R.string.dialog_cancel);
        pickDialog.show();
    }

    //初始化监听
    private void registerEvents() {
        // Subscribes to two channels, 184 and 177, whose intents carry the sub-event in the
        // nofince extra, with -1 when it is missing. The registry is handed to the base presenter.
        // Payloads that are not an Intent are ignored.
        SubscriptionRegistry registry = new SubscriptionRegistry();

        registry.subscribe(184, new IdEventCallback() {
            @Override
            public void onEvent(Integer id, Object arg2, Object arg3) {
                if (!(arg2 instanceof Intent)) {
                    return;
                }
                Intent intent = (Intent) arg2;
                int eventId = intent.getIntExtra("nofince", -1);
                // Sub-events 171, 172, 180 and 175 break out of the switch and fall through to the
                // owner-only basic-info rebuild at the end. Every other handled case returns
                // before reaching it.
                switch (eventId) {
                    case 171:
                    case 172:
                    case 180:
                        break;

                    case 175:
                        // 175 updates only userTagsJson on the current profile, and the rebuild
                        // after the switch then uses the reloaded profile.
                        user.userTagsJson = UserProfileDao.loadTextByType(2);
                        break;

                    case 176: {
                        // 176 shows the stored remark when it is non-empty. Otherwise it resets
                        // the text to the empty-info string and hides the row.
                        String remark = UserProfileDao.loadTextByType(3);
                        if (!StringUtils.isEmptySafe(remark)) {
                            FaceHelper.setFaceText(remarkText, remark);
                            remarkLayout.setVisibility(View.VISIBLE);
                            return;
                        }
                        remarkText.setText(getBaseActivity().getResources().getString(R.string.user_edit_info_empty));
                        remarkLayout.setVisibility(View.GONE);
                        return;
                    }

                    case 177:
                    case 179:
                        //职业信息
                        if (userId == UserSession.userId) {
                            // 177 and 179 reload the owner's profile and rebuild only the private
                            // group, and visitor cards are left unchanged.
                            user = UserProfileDao.loadProfileWithMe(userId);
                            privateLabelGroup.setItems(buildCareerItems());
                        }
                        return;

                    case 178:
                        //礼物数量
                        user = ChatCache.getInstance().loadUser(userId, true);
                        giftCountText.setText(String.valueOf(user.posts));
                        loadGifts();
                        return;

                    case 181:
                        loadTopics();
                        return;

                    case 182:
                        // 182 replaces the whole profile and re-renders it with isFirst false, so
                        // the guard system view keeps its initial data.
                        user = UserProfileDao.loadProfileWithMe(userId);
                        setUserInfo(user, false);
                        return;

                    case 184:
                        //相册更新
                        if (userId == UserSession.userId) {
                            loadAlbum();
                        }
                        return;

                    default:
                        return;
                }
                //基本信息
                if (userId == UserSession.userId) {
                    user = UserProfileDao.loadProfileWithMe(userId);
                    infoLabelGroup.setItems(buildInfoItems());
                }
            }
        });
        registry.subscribe(177, new IdEventCallback() {
            @Override
            public void onEvent(Integer id, Object arg2, Object arg3) {
                if (!(arg2 instanceof Intent)) {
                    return;
                }
                Intent intent = (Intent) arg2;
                int eventId = intent.getIntExtra("nofince", -1);
                switch (eventId) {
                    // Channel 177 reloads the album on sub-events 169 and 170, whatever user this
                    // card shows.
                    case 169:
                    case 170:
                        //相册更新
                        loadAlbum();
                        break;
                }
            }
        });

        super.registerListener(registry);
    }

    /**
     * Shows a TipsDialog of the given type for the current profile. Its event 5 is the voice
     * choice and event 6 the video choice, each with the target user id in arg1, and a
     * non-positive id does nothing. When both sides have call info, CallJudge picks between
     * calling, a verification prompt, a tip or a paid call; without it, the call starts directly
     * with payment flag 0.
     */
    protected void checkCallPrivilege(int actionId) {
        TipsDialog tipsDialog = new TipsDialog(getContext(), actionId, user, null);
        tipsDialog.setListener(new TripleArgEventCallback() {
            @Override
            public void onTripleEvent(int eventId, Object arg1, Object arg2, Object arg3) {
                switch (eventId) {
                    case 5:
                        // arg1 is cast to a primitive long, so the dialog has to send a Long here.
                        long targetTag = (long) arg1;
                        if (targetTag > 0) {
                            //自己的资料
                            UserDetail meUser = ChatCache.getInstance().loadUser(UserSession.userId, true);
                            UserDetail targetUser = ChatCache.getInstance().loadUser(targetTag, true);
                            boolean isHasInfo = CallJudge.hasCallInfo(targetUser, meUser);
                            if (isHasInfo) {
                                switch (CallJudge.judgeCallStatus(targetUser, meUser)) {
                                    case CALL:
                                        callAudio(0);
                                        break;
                                    case NEED_REAL:
                                        showTalkError(R.string.talk_no_real3);
                                        break;
                                    case NEED_FRIEND:
                                        DialogHelper.showTipById(getContext(), R.string.talk_sound_need_friend);
                                        break;
                                    case NEED_REAL_FRIEND:
                                        // NEED_REAL_FRIEND lets the caller choose between
                                        // verifying first and calling anyway; ctype 0 means audio.
                                        confirmRealThenCall(0);
                                        break;
                                    case TA_PAY_CALL:
                                        // TA_PAY_CALL is the only case that passes payment flag 1.
                                        callAudio(1);
                                        break;
                                    default:
                                        DialogHelper.showTipById(getContext(), R.string.talk_sound_no_line);
                                        break;
                                }
                            } else {
                                callAudio(0);
                            }
                        }

                        break;
                    case 6:
                        long id2 = (long) arg1;
                        if (id2 > 0) {
                            //自己的资料
                            UserDetail meUser = ChatCache.getInstance().loadUser(UserSession.userId, true);
                            UserDetail targetUser = ChatCache.getInstance().loadUser(id2, true);
                            boolean isHasInfo = CallJudge.hasCallInfo(targetUser, meUser);
                            if (isHasInfo) {
                                switch (CallJudge.judgeVideoCallStatus(targetUser, meUser)) {
                                    case CALL:
                                        callVideo(0);
                                        break;
                                    case NEED_REAL:
                                        showTalkError(R.string.talk_no_real3);
                                        break;
                                    case NEED_FRIEND:
                                        DialogHelper.showTipById(getContext(), R.string.talk_video_need_friend);
                                        break;
                                    case NEED_REAL_FRIEND:
                                        //跳转到认证页面
                                        confirmRealThenCall(1);
                                        break;
                                    case TA_PAY_CALL:
                                        callVideo(1);
                                        break;
                                    default:
                                        DialogHelper.showTipById(getContext(), R.string.talk_video_no_line);
                                        break;
                                }
                            } else {
                                //没有数据的情况下直接打视频
                                callVideo(0);
                            }
                        }
                        break;
                }
            }
        });
        tipsDialog.show();
    }

    /**
     * Ok goes to the verification screen. Any other button starts the call anyway: audio for ctype
     * 0 and video for ctype 1. Other ctype values start nothing.
     */
    void confirmRealThenCall(final int ctype) {
        PickDialog pickDialog = getConfirmDialog();
        pickDialog.setTitle(R.string.diao_title_string);
        pickDialog.setMessageRes(R.string.talk_no_real);
        pickDialog.setCancelable(true);
        pickDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick button, PickDialog dialog, Object arg2, Object arg3) {
                if (button == DialogPick.ok) {
                    // 去认证
                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                } else {
                    //call
                    switch (ctype) {
                        case 0:
                            callAudio(0);
                            break;
                        case 1:
                            callVideo(0);
                            break;
                    }
                }
            }
        });
        pickDialog.setButtonTextRes(R.string.get_certified_right_away, R.string.talk_ok);
        pickDialog.show();
    }

    /**
     * Shows the given message resource with a verify button that opens the real-person
     * verification screen; cancelling does nothing.
     */
    public void showTalkError(int type) {
        PickDialog pickDialog = getConfirmDialog();
        pickDialog.setTitle(R.string.diao_title_string);
        pickDialog.setMessageRes(type);
        pickDialog.setCancelable(true);
        pickDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick button, PickDialog dialog, Object arg2, Object arg3) {
                if (button == DialogPick.ok) {
                    // 去认证
                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                }
            }
        });
        pickDialog.setButtonTextRes(R.string.get_certified_right_away, R.string.dialog_cancel);
        pickDialog.show();
    }

    public void onRefresh() {

    }

}

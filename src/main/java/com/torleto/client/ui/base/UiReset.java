/*
 * Installs itself as the ViewNavigator instance and answers, for each ViewType, which Activity
 * class hosts it and which page object it builds. createViewIntent points an intent at the class
 * chosen by getHostClass and tags it with the ViewType name. Every type not named in getHostClass
 * falls to EntityActivity, and every type not named in createEntityView yields null. The two
 * mappings are independent: some types have a host but no page, and others have a page under the
 * generic host. getViewCode and getViewLayoutId give one value for every type.
 */
package com.torleto.client.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torleto.client.ui.activity.UiCallChatMain;
import com.torleto.client.ui.activity.UiChating;
import com.torleto.client.ui.activity.UiCoterieContribute;
import com.torleto.client.ui.activity.UiDataItemDetailInfo;
import com.torleto.client.ui.activity.UiDynamicContribute;
import com.torleto.client.ui.activity.UiForgetPwd;
import com.torleto.client.ui.activity.UiGallery;
import com.torleto.client.ui.activity.UiLogin;
import com.torleto.client.ui.activity.UiLoginRegister;
import com.torleto.client.ui.activity.UiMemberRecharge;
import com.torleto.client.ui.activity.UiMoneyRecharge;
import com.torleto.client.ui.activity.UiMoreCoterie;
import com.torleto.client.ui.activity.UiPaperContribute;
import com.torleto.client.ui.activity.UiProperty;
import com.torleto.client.ui.activity.UiPublishUserAlbum;
import com.torleto.client.ui.activity.UiShowData;
import com.torleto.client.ui.activity.UiShowImage;
import com.torleto.client.ui.activity.UiShowUserInfo;
import com.torleto.client.ui.activity.UiSplash;
import com.torleto.client.ui.activity.UiUserCard;
import com.torleto.client.ui.activity.UiUserReport;
import com.torleto.client.ui.activity.UiWorkUserList;
import com.torleto.client.ui.album.AlbumUserListPage;
import com.torleto.client.ui.album.PublishAlbumPage;
import com.torleto.client.ui.album.UserAlbumPage;
import com.torleto.client.ui.article.detail.ImageGalleryPage;
import com.torleto.client.ui.article.detail.PaperClassifySelectPage;
import com.torleto.client.ui.article.detail.PaperContributePage;
import com.torleto.client.ui.audio.userlist.AudioUserListPage;
import com.torleto.client.ui.audio.userlist.RecommendView;
import com.torleto.client.ui.audio.userlist.SoulMatchPage;
import com.torleto.client.ui.chat.ChatingActivity;
import com.torleto.client.ui.chat.PraiseListFragment;
import com.torleto.client.ui.chat.PraiseListPage;
import com.torleto.client.ui.chat.SayHelloListFragment;
import com.torleto.client.ui.community2.MePage;
import com.torleto.client.ui.community2.RankPaperFragment;
import com.torleto.client.ui.dynamic.detail.DynamicDetailView;
import com.torleto.client.ui.dynamic.detail.PublishDynamicView;
import com.torleto.client.ui.feedback.FeedbackView;
import com.torleto.client.ui.feedback.ReportPage;
import com.torleto.client.ui.guardrelation.GuardRankPage;
import com.torleto.client.ui.login.CollectionPage;
import com.torleto.client.ui.login.ForgetPasswordView;
import com.torleto.client.ui.login.LoginView;
import com.torleto.client.ui.login.PhoneLoginPage;
import com.torleto.client.ui.login.PublishPage;
import com.torleto.client.ui.login.TagFindUserView;
import com.torleto.client.ui.login.ThirdPhoneRegisterPage;
import com.torleto.client.ui.login.UserInfoEditView;
import com.torleto.client.ui.login.UserInfoIndexPage;
import com.torleto.client.ui.login.UserTopicView;
import com.torleto.client.ui.login.VerifyCodeView;
import com.torleto.client.ui.pages.ImageViewer;
import com.torleto.client.ui.pages.SplashPage;
import com.torleto.client.ui.pages.VotePublishPage;
import com.torleto.client.ui.pages.WebPage;
import com.torleto.client.ui.pages.WorkUserListView;
import com.torleto.client.ui.payment.ExtractProfitPresenter;
import com.torleto.client.ui.payment.MemberPaymentView;
import com.torleto.client.ui.payment.MoneyRechargeView;
import com.torleto.client.ui.payment.VipMemberIndex;
import com.torleto.client.ui.payment.VipPrivilegeListView;
import com.torleto.client.ui.payment.WalletIndexPage;
import com.torleto.client.ui.safety.AboutView;
import com.torleto.client.ui.safety.NotifySettingView;
import com.torleto.client.ui.safety.PrivacySettingListView;
import com.torleto.client.ui.safety.PrivacyUserListView;
import com.torleto.client.ui.safety.SafetyView;
import com.torleto.client.ui.safety.SettingView;
import com.torleto.client.ui.safety2.AuthInfoPage;
import com.torleto.client.ui.safety2.AuthPhotoPage;
import com.torleto.client.ui.safety2.IdentityAuthView;
import com.torleto.client.ui.safety2.PwdUpdatePage;
import com.torleto.client.ui.safety2.SafetyAlipayActivity;
import com.torleto.client.ui.safety2.SafetyMoneyView;
import com.torleto.client.ui.safety2.SafetyPhoneActivity;
import com.torleto.client.ui.safety2.SafetyPhoneShowActivity;
import com.torleto.client.ui.topic.ContributeView;
import com.torleto.client.ui.topic.CoterieTopicPage;
import com.torleto.client.ui.topic.CreateTopicPage;
import com.torleto.client.ui.topic.HotUserListPage;
import com.torleto.client.ui.topic.MoreCoterieView;
import com.torleto.client.ui.topic.TopicDetailPage;
import com.torleto.client.ui.topic.TopicIndexPage;
import com.torleto.client.ui.topic.TopicSelectPage;
import com.torleto.client.ui.userinfo.AgeEditPage;
import com.torleto.client.ui.userinfo.AppointmentEditPage;
import com.torleto.client.ui.userinfo.BeautyFilterPage;
import com.torleto.client.ui.userinfo.CarInfoEditPage;
import com.torleto.client.ui.userinfo.CityUpdateView;
import com.torleto.client.ui.userinfo.InvitationCodeEditFragment;
import com.torleto.client.ui.userinfo.JobEditFragment;
import com.torleto.client.ui.userinfo.ManTalkPayFragment;
import com.torleto.client.ui.userinfo.PersonalityTagPage;
import com.torleto.client.ui.userinfo.SoundUpdateView;
import com.torleto.client.ui.userinfo.TalkSettingView;
import com.torleto.client.ui.userinfo.UpdateNameView;
import com.torleto.client.ui.userinfo.UserCardUpdateView;
import com.torleto.client.ui.userinfo.UserHeaderEditFragment;
import com.torleto.client.ui.userinfo.UserInfoEditPresenter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.EntityActivity;
import com.torleto.platform.PlatformContext;

/**
 * 界面导航: 为每个ViewType给出承载的Activity与页面.
 */
public class UiReset extends ViewNavigator {

    /**
     * 重置界面导航.
     */
    public static void reset() {
        // Each call assigns a fresh UiReset to the static navigator field, replacing whatever
        // navigator was there.
        instance = new UiReset();
    }

    /**
     * 页面作为根布局 (适配状态栏与默认背景).
     */
    @Override
    public int getViewCode(ViewType type) {
        // Returns 2 for every type without reading the ViewType.
        return 2;
    }

    @Override
    public int getViewLayoutId(ViewType viewType) {
        // Every type gets the same value, read from the platform callback at call time rather than
        // cached.
        return PlatformContext.getInstance().callback.getSize();
    }

    @Override
    public Intent createViewIntent(ViewType viewType, Context activity, Intent intent) {
        // A caller-supplied intent keeps its extras and only gains the class, the ViewType extra
        // and possibly a flag; a null one is replaced by a fresh intent.
        if (intent == null) {
            intent = new Intent();
        }
        // The target comes from getHostClass, so types without a case there open EntityActivity.
        intent.setClass(activity, getHostClass(viewType));
        // The enum constant's name is stored, so renaming a ViewType constant changes the value
        // written into the extra.
        intent.putExtra("ViewType", viewType.name());
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a Context that is not
        // an Activity, such as the application context; an Activity caller stays in its own task.
        if (!(activity instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Reads only the type, so a given type always opens the same host class.
     */
    Class<?> getHostClass(ViewType type) {
        switch (type) {
            // NONE opens the same splash host as VAppPreview but has no case in createEntityView,
            // so it gets no page.
            case NONE:
            case VAppPreview:
                return UiSplash.class;
            case VGetPwd:
                return UiForgetPwd.class;
            case VShowUserInfo:
                return UiShowUserInfo.class;
            // VUserCard has its own host but no page in createEntityView.
            case VUserCard:
                return UiUserCard.class;
            case VReadData:
                return UiShowData.class;
            case VShowImage:
            case VShowImageList:
                return UiShowImage.class;
            // VLogin and VLoginReg use different hosts, and only VLogin has a page;
            // VPhoneMsgLogin, which has no case here, opens EntityActivity with PhoneLoginPage.
            case VLogin:
                return UiLogin.class;
            case VLoginReg:
                return UiLoginRegister.class;
            // Both recharge types open the same host and, in createEntityView, the same
            // MoneyRechargeView.
            case AMoneyRecharge:
            case AMoneyRecharge2:
                return UiMoneyRecharge.class;
            case AMemberRecharge:
                return UiMemberRecharge.class;
            case AProperty:
                return UiProperty.class;
            case VWorkUserList:
                return UiWorkUserList.class;
            // These five detail types share one host but get different pages: two different
            // ArticleDetailPage classes, TopicDetailPage, ImageGalleryPage and DynamicDetailView.
            case APaperDetail:
            case ATopicPaperDetail:
            case ATopicDetailInfo:
            case AAlbumItemDetail:
            case ADynamicPaperDetail:
                return UiDataItemDetailInfo.class;
            case APaperContribute:
                return UiPaperContribute.class;
            case ACoterieContribute:
                return UiCoterieContribute.class;
            case ADynamicContribute:
                return UiDynamicContribute.class;
            // All three publish types share UiPublishUserAlbum, but only the photo type has a
            // page; the video and sound types return null from createEntityView.
            case APublishUserAlbumPhoto:
            case APublishUserAlbumVideo:
            case APublishUserAlbumSound:
                return UiPublishUserAlbum.class;
            case AChating:
                return UiChating.class;
            case AGALLERY:
                return UiGallery.class;
            case AMoreCoterie:
                return UiMoreCoterie.class;
            // ACallChating and AReport open their own activities and have no page case; VReport, a
            // separate type, falls to EntityActivity and gets ReportPage.
            case ACallChating:
                return UiCallChatMain.class;
            case AReport:
                return UiUserReport.class;
            // Any type not listed, such as VAlbumUserList or VSettingList, opens EntityActivity; a
            // constant added to ViewType lands here unless it is given a case.
            default:
                return EntityActivity.class;
        }
    }

    /**
     * 构建页面; 自带界面的Activity (AProperty, AReport, ACallChating) 与无页面的类型返回null.
     */
    @Override
    public Object createEntityView(ViewType viewType, EntityActivity activity, Intent extra) {
        // Each call builds a new page bound to the given activity; no case reads extra.
        switch (viewType) {
            case VGetPwd: return new ForgetPasswordView(activity);
            case VShowUserInfo: return new UserInfoIndexPage(activity);
            case VMyPublishList: return new PublishPage(activity);
            case VMyCollentList: return new CollectionPage(activity);
            case VReadData: return new WebPage(activity);
            case VShowImage:
            case VShowImageList: return new ImageViewer(activity);
            // Several types with their own host activity, such as VLogin, VGetPwd and VReadData,
            // still return a page here.
            case VLogin: return new LoginView(activity);
            case VPhoneMsgLogin: return new PhoneLoginPage(activity);
            case VAppPreview: return new SplashPage(activity);
            case AMoneyRecharge:
            case AMoneyRecharge2: return new MoneyRechargeView(activity);
            case AMemberRecharge: return new MemberPaymentView(activity);
            case VFinePushCateSelect: return new PaperClassifySelectPage(activity);
            case VVoteEdit: return new VotePublishPage(activity);
            case VCircleTopicList: return new CoterieTopicPage(activity);
            case VCreateTopic: return new CreateTopicPage(activity);
            case VWorkUserList: return new WorkUserListView(activity);
            // Two classes named ArticleDetailPage exist in different packages, so both are written
            // with their full names instead of being imported; the two RelationTabPage classes
            // below are handled the same way.
            case APaperDetail: return new com.torleto.client.ui.article.detail.ArticleDetailPage(activity);
            case ATopicPaperDetail: return new com.torleto.client.ui.topic.ArticleDetailPage(activity);
            case APaperContribute: return new PaperContributePage(activity);
            case ACoterieContribute: return new ContributeView(activity);
            case ADynamicContribute: return new PublishDynamicView(activity);
            case VCoterieTopicIndex: return new TopicIndexPage(activity);
            case ATopicDetailInfo: return new TopicDetailPage(activity);
            case VCoterieTopicHotUser: return new HotUserListPage(activity);
            // The album item detail type and the gallery type share the ImageGalleryPage class,
            // each call getting its own instance.
            case AAlbumItemDetail:
            case AGALLERY: return new ImageGalleryPage(activity);
            // The constructor takes only the activity, so AlbumUserListPage still needs
            // setAlbumId, setTabType and setListType before bindData; otherwise it shows an error
            // tip and finishes the activity.
            case VAlbumUserList: return new AlbumUserListPage(activity);
            case APublishUserAlbumPhoto: return new PublishAlbumPage(activity);
            case AChating: return new ChatingActivity(activity);
            case VChatSayHello: return new SayHelloListFragment(activity);
            case VChatPraiseList: return new PraiseListFragment(activity);
            case VUserWillterIndex: return new WalletIndexPage(activity);
            case VMemberIndex: return new VipMemberIndex(activity);
            case VShowVipPrivilegeList: return new VipPrivilegeListView(activity);
            case AMoreCoterie: return new MoreCoterieView(activity);
            case VSettingList: return new SettingView(activity);
            case VSettingPrivacyList: return new PrivacySettingListView(activity);
            case VSettingUserAndSafety: return new SafetyView(activity);
            case VSettingNewNotify: return new NotifySettingView(activity);
            case VSettingAbout: return new AboutView(activity);
            case VPwdUpdate: return new PwdUpdatePage(activity);
            case VBindPhoneShow: return new SafetyPhoneShowActivity(activity);
            case VBindPhone: return new SafetyPhoneActivity(activity);
            case VIdentity: return new IdentityAuthView(activity);
            case VMoneyPwd: return new SafetyMoneyView(activity);
            case VBindAlipay: return new SafetyAlipayActivity(activity);
            case VUserInfoEdit: return new UserInfoEditView(activity);
            case VUserUpdateHeader: return new UserHeaderEditFragment(activity);
            case VUserUpdateName: return new UpdateNameView(activity);
            case VUserUpdateUserInfo: return new UserInfoEditPresenter(activity);
            case VUserUpdateCity: return new CityUpdateView(activity);
            case VUserUpdateAge: return new AgeEditPage(activity);
            case VUserUpdateSound: return new SoundUpdateView(activity);
            case VUserAppointment: return new AppointmentEditPage(activity);
            case VUserJob: return new JobEditFragment(activity);
            case VUserSettingTalk: return new TalkSettingView(activity);
            case VUserFollowAndFans: return new com.torleto.client.ui.login.RelationTabPage(activity);
            case VUserPraise: return new PraiseListPage(activity);
            // VUserLook reuses RelationUserFragment with the fixed argument 4.
            case VUserLook: return new com.torleto.client.ui.login.RelationUserFragment(activity, 4);
            case VUserPrivacy: return new PrivacyUserListView(activity);
            case VUserTopic: return new UserTopicView(activity);
            case VReport: return new ReportPage(activity);
            case VFreeBack: return new FeedbackView(activity);
            case VRelationUser: return new com.torleto.client.ui.safety.RelationUserView(activity);
            case VMyGuardian: return new com.torleto.client.ui.guardrelation.RelationTabPage(activity);
            case VExtractProfitOrder: return new ExtractProfitPresenter(activity);
            case ADynamicPaperDetail: return new DynamicDetailView(activity);
            case VUserPeopleAuthentication: return new AuthInfoPage(activity);
            case VUserPeopleAuthenticationPhoto: return new AuthPhotoPage(activity);
            case VUserCarInfo: return new CarInfoEditPage(activity);
            case VUserPersonalityTag: return new PersonalityTagPage(activity);
            case VTagFindUser: return new TagFindUserView(activity);
            case VTopicItemSelect: return new TopicSelectPage(activity);
            case VThirdPhoneBind: return new ThirdPhoneRegisterPage(activity);
            case VInputInvitationCode: return new InvitationCodeEditFragment(activity);
            case VUserInfoAlbum: return new UserAlbumPage(activity);
            case VInputLoginCode: return new VerifyCodeView(activity);
            case VGuardRank: return new GuardRankPage(activity);
            case VMyCard: return new UserCardUpdateView(activity);
            case VSoulMatch: return new SoulMatchPage(activity);
            case VDouTaRecommend: return new RecommendView(activity);
            case VOtherUserList: return new AudioUserListPage(activity);
            case VMainMe: return new MePage(activity);
            // VMainRank and VRank get the same page class.
            case VMainRank:
            case VRank: return new RankPaperFragment(activity);
            case VUserBeauty: return new BeautyFilterPage(activity);
            case VUserUpdateManTalkPay: return new ManTalkPayFragment(activity);
            // Beyond the types named in the method comment, NONE, VLoginReg, VUserCard and the
            // video and sound publish types also get null here, even though getHostClass gives
            // each of them a host activity.
            default:
                return null;
        }
    }
}

/*
 * Page identifiers passed to ViewNavigator to build or start a page. Constants are matched by
 * exact name in valueOfDefault, so renaming one changes which strings resolve to it. NONE marks
 * the absence of a page and is the fallback for any name that does not match.
 */
package com.torleto.client.uiBase;

/**
 * 功能页面
 */
public enum ViewType {
    /**
     * Returned by valueOfDefault for a null or unknown name, so callers can test for it instead of
     * catching exceptions.
     */
    NONE,

    VGetPwd,                  /// 找回密码
    VShowUserInfo,            /// 个人信息
    VMyPublishList,           /// 我的发布
    VMyCollentList,           /// 我的收藏
    VUserCard,                /// 我的名片
    VReadData,                /// 阅读资料
    VShowImage,               /// 图片查看
    VShowImageList,           /// 图片列表查看
    VLogin,                   /// 登录1
    VPhoneMsgLogin,           /// 短信获取验证码登录 2
    VLoginReg,
    VAppPreview,
    AMoneyRecharge,          /// 钱包
    AMoneyRecharge2,         /// 钱包
    AMemberRecharge,         /// 会员
    AProperty,               /// 我的财富

    VFinePushCateSelect,      /// 1 选择标签，用于发布精选外链时选择
    VVoteEdit,                /// 2 投票编辑面板
    VCircleTopicList,         /// 3, 选择圈子话题
    VCreateTopic,           /// 创建话题
    /**
     * Listing page for users tied to a work, opened in WorkUserListView.
     */
    VWorkUserList,          /// 喜欢这作品的
    APaperDetail,          /// 帖子详情
    ATopicPaperDetail,     /// 话题帖子详情
    APaperContribute,      /// 投稿
    ACoterieContribute,                /// 圈子参与投稿
    ADynamicContribute,                /// 发布动态
    VCoterieTopicIndex,
    ATopicDetailInfo,
    VCoterieTopicHotUser,

    AAlbumItemDetail, /// 媒体库信息页面
    APublishUserAlbumPhoto,            /// 编辑用户媒体库-照片
    APublishUserAlbumVideo,            /// 编辑用户媒体库-视频
    APublishUserAlbumSound,            /// 编辑用户媒体库-语音
    VAlbumUserList,                   /// 媒体打赏记录等列表， 等专辑显示
    VPayTypeSelect,                   /// 支付方式选择

    AChating,                          /// 聊天面板
    VChatSayHello,                     /// 地图打招呼
    VChatPraiseList,                    /// 新的赞

    VUserWillterIndex,                /// 意向主的过滤
    VMemberIndex,                     /// 会员中心
    VShowVipPrivilegeList,            /// 会员特权列表

    AMatchIng,
    AGALLERY,
    AMoreCoterie,
    ACallChating,
    
    VSettingList,                   
    VSettingPrivacyList,             /// 隐私设置
    VSettingUserAndSafety,           /// 用户账户与安全
    VSettingNewNotify,
    VSettingAbout,
    VPwdUpdate,

    VBindPhoneShow,
    VBindPhone,
    VIdentity,
    VMoneyPwd,
    VBindAlipay,
    VUserInfoEdit,
    VUserUpdateHeader,                         /// 更新头像
    VUserUpdateName,                           /// 更新昵称
    VUserUpdateUserInfo,
    VUserUpdateCity,                           /// 更新居住地
    VUserUpdateAge,                            /// 更新年龄
    VUserUpdateSound,                          /// 设置语音介绍
    VUserAppointment,                          /// 设置约会标签
    VUserJob,                                   /// 设置职业
    VUserSettingTalk,    /// 设置聊天价格
    VUserFollowAndFans,                        /// 探寻
    VUserPraise,                               /// 赞我
    VUserLook,                                 ///访问我
    VUserPrivacy,                               /// 你可能想认识-好友匹配
    VUserTopic,                                 /// 好友话题
    VUserGift,                                       /// 礼物展示
    VReport,                                     /// 举报
    AReport,
    VFreeBack,                                   /// 意见反馈
    VRelationUser,
    VExtractProfitOrder,                       /// 提现订单
    ADynamicPaperDetail,
    VUserPeopleAuthentication,        //身份认证，通过格式识别身份证
    VUserPeopleAuthenticationPhoto,   //身份认证拍照或者本地选择
    VUserCarInfo,                     //申请认证车辆
    VUserPersonalityTag,              //个性标签界面
    VTagFindUser,                     //标签查找对应的用户
    VTopicItemSelect,                 /// 发话题悬浮窗
    VThirdPhoneBind,
    VInputInvitationCode,
    VUserInfoAlbum,                   /// 个人信息中的媒体库
    VInputLoginCode,
    VGuardRank,                       /// 向他献殷勤列表
    VMyGuardian,
    VMyCard,
    VSoulMatch,                       ///  玩法说明 (最佳灵魂伴侣)
    VDouTaRecommend,                  ///  玩法说明 (斗他榜单)
    VOtherUserList,                   /// 查看斗他推荐用户

    //主面板
    VMainMe,
    VMainRank,   /// 排行
    VUserBeauty, /// 展示魅力页面
    VRank,
    VUserUpdateManTalkPay,

    /**
     * The lone semicolon ends the constant list before the static method.
     */
    ;

    /**
     * Looks up a constant by exact, case-sensitive name. For example, "VLogin" gives VLogin, while
     * "vlogin" makes valueOf throw IllegalArgumentException, which is caught and yields NONE. A
     * null name skips the lookup and also yields NONE.
     */
    public static ViewType valueOfDefault(String value) {
        if(value!=null)
        {
            try {
                ViewType type = valueOf(value);
                if(type != null) {
                    return type;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return NONE;
    }
}

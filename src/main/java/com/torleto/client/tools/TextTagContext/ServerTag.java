package com.torleto.client.tools.TextTagContext;

/**
 * Tag carried by a server link. ServerTagSpan.parseUrl gets it from the link's host through
 * DeepLinkRouter.parseTag. On click the span passes it to a ServerTagCallback, or to
 * DeepLinkRouter.navigate when there is no callback.
 */
public enum ServerTag {
    /**
     * Default tag of a new ServerTagSpan, and the value parseUrl falls back to when parsing
     * throws.
     */
    NONE,
    private_commentParent,  ///评论回复对象Parent

    //UI对象定义

    ui_close, 			///关闭对话框
    open_login_reg,		///显示登录注册面板(两行样式)
    open_login,			///显示登录注册面板(一行样式）
    open_reg,			///显示新用户注册面板(两行样式）
    open_new_reg,		///显示新用户注册面板(一行样式）
    open_help,			///获取帮助 外部浏览器打开
    open_user_routine_task,	///进入个人日常任务,参数uid:
    open_url,			///外部浏览器打开,参数url:
    open_browser,		///内部浏览器打开,参数url:
    open_feedback,		///获取帮助 内部浏览器打开

    open_map,			///进入地图面板
    open_location_select,			///选择详细地点参数area: areacode: lng: lat:
    open_selectSystemPhoto,			///选择系统头像
    open_disclaimer,					///免责条款
    /**
     * open_agreement gets the same treatment as the appInside_ tags in LinkTagHandler.
     */
    open_agreement,						///服务协议
    open_userLevelInfo,					///用户等级信息
    open_vipPrivilegItemInfo,				//vip会员-权益展示
    open_chat,							///进入对话,参数uid:
    open_userInfo,						///查看用户信息,参数uid:
    open_billingLog,					///计费记录
    open_goldBeanRemark,				///游戏币描述
    open_rechargeRemark,				///充值说明描述
    open_extProfitRemark,				///余额描述
    open_userCard,				///个人主页
    ui_dial_num,			///拨号
    ui_finePush, 		///精选
    ui_coterie, 		///圈子
    open_recharge,      //打开充值面板
    open_vip,           //打开VIP
    ui_setting,		//系统设置
    ui_bulletin,	//公告
    open_image,				//打开图像
    open_photo,				//打开照片
    ui_finePush_detail,			//精选内容明细
    ui_coteric_paper_detail ,			//圈子帖子

    ui_user_album_photo,			//用户相册照片 举报键
    ui_user_album_video,			//用户相册视频 举报键
    ui_user_album_sound,			//用户相册声音 举报键
    ui_coteric_topic,			//圈子帖子 刷新键
    ui_work_user_list, //服务接单
    ui_contact,  //消息
    ui_balance,  //余额
    ui_adwall, //福利
    ui_invite,

    adwall_baidu,			//百度联盟
    adwall_limei,			//立美联盟
    adwall_dianjin,    //点金联盟
    adwall_wanpu,  //万普联盟
    adwall_yijifeng, //亿级分联盟
    adwall_youmi,   //有米
    ui_myadwall, //已完成列表
    ui_myadwall_free,//系统派单
    open_about,//关于我们
    open_function,//功能入口按钮
    open_contact,//查看系统消息页面
    open_userLevelRemark,//等级、财富等级说明
    ui_user_dynamic_detail,//用户动态内容详情
    ui_dynamic_paper_detail,//动态内容详情

    open_auth_real,		//跳入实名认证
    open_dynamic_rule,  //动态规则
    open_dynamic_rule_case,//动态规则案例
    open_coterie_rule_case,//圈子规则案例
    open_mark_money,//打开去评分页面


    open_share,	//进入分享页面
    open_seek_goddess,	//进入寻找女神
    open_seek_god,	//进入寻找男神
    invite_app,  //邀请你下载app
    invite_public,//邀请你关注微信公众号

    open_invite,//进入邀请管理
    open_edit_header,//进编辑头像页面
    open_album_photo_list,//查看相簿列表
    open_userdynamic_list,//动态列表
    open_user_topic_paper_list,//圈子，主人查看帖子列表
    publish_topic_paper,//发表圈子帖子入口
    publish_dynamic,		//发布动态

    open_task_center,//任务中心
    bind_invite_code,//绑定推荐码

    open_auth_ali,//进入支付宝认证页面
    open_auth_idcard,//进入身份证认证页面

    open_security,//开启安全页面
    open_freeback,//意见反馈
    open_memberagre,//用户服务协议
    open_main_me,			//进入我的
    open_main_ta,			//进入ta
    open_main_coteric,			//圈子
    open_main_dynamic,			//进入动态
    open_main_chat,			//进入消息
    open_main_rank,			//进入排行
    open_main_community,      //打开社区
    open_userCard_voiceSign,//语音签名弹窗
    open_levelRemark,		//等级说明弹窗
    open_sys_permission,   //配置系统权限
    open_talkConfig,    //语音通话设置
    dialog_sayHellow, //打招呼效果
    open_cpInfo,//打开福利号信息 
    open_cpIndex,//打开CP首页
    open_user_wallet,//打开账号钱包页面
    open_match_user,//匹配用户
    open_category_user,//发起匹配类型用户参与
    open_gift_weekrank,//礼物周榜排行
    open_robtask_center,	//打开抢单大厅
    open_tag_index1,	//查看网易好声音
    open_tag_index2,	//查看网易云音乐
    open_tag_index3,	//查看陌陌
    open_tag_index4,	//查看探探
    open_jifen_mall,	//积分商城
    open_user_add_topic,	//用户加入圈子
    open_specification,	//打开规范
    open_gmc,	//打开我的新消息
    open_setSocial,	//编辑头像页面打开微信分享
    open_applyAnchor,	//申请红人

    //跳入某个网页实名认证,传入url与认证结果回带标识
    dg_wvd,


    /**
     * When a listener is set, LinkTagHandler.createSpan always gives the appInside_ tags a handler
     * with fromDialog true. Except for appInside_typewriting, they also keep the default link
     * color and ignore any color attribute. ui_callMissTip is in neither list.
     */
    appInside_SayHello, //打招呼
    appInside_typewriting, //打字回复
    ui_callMissTip, //未接通消息提示
    appInside_openGift, //礼物
    appInside_talkCall, //视频（像/语音）
    appInside_privilege, //特权
    appInside_openPrivacyPolicy, //打开隐私协议
    appInside_openUserReportTalkVoide, //打开用户举报协议
    appInside_openPermissionTips, //打开悬浮窗权限弹窗
    appInside_notify_ta_real, //提醒对方实名认证
}

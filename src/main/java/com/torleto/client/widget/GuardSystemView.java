/*
 * Shows a guard panel for one user: the guarded user, whoever currently holds the guard seat, and
 * the viewer's own level with the guarded user. setInitData fills every field and view from a
 * UserDetail. It has to run before taps are handled, because the click listener and showRankDialog
 * read guardInfo, maxExp, currentExp and guardUserId. A tap on the guard button passes a login
 * check and then either opens a TipsDialog, whose dialogCallback can open the gift rank dialog or
 * a chat, or goes straight to showRankDialog. When the seat holder is not in ChatCache,
 * getRequestUserInfo fetches it and dataCallback later sets the avatar and button text.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.SystemUserHelper;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.widget.dialog.GiftDialog;
import com.torleto.client.widget.dialog.TipsDialog;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.NumberFormats;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

public class GuardSystemView extends RelativeLayout {
    private View rootView;
    private RelativeLayout layoutView;
    private TextView knightOrAngelLabel;
    private CircleImageView guardUserIcon;
    private TextView guardButton;
    private TextView guardLevel;
    private TextView guardDifferExp;

    private CircleImageView userIcon;
    private TextView userButton;

    private LinearLayout guardAndMeLayout;
    private TextView level;
    private TextView differExp;

    private LinearLayout meLayout;
    private CircleImageView myIcon;
    private TextView myButton;

    private UserDetail guardUser; // 热心守护者
    /**
     * Set only by setInitData. Its timestamp is compared with UserSession.userId in every branch
     * and passed as the uid to rank, gift and chat calls.
     */
    private UserDetail guardInfo; // 被守护人
    /**
     * Copied from paymentInfo.updatedAt in setInitData. A value of 0 means the seat is empty,
     * which is the first thing the guard button checks.
     */
    private long guardUserId = 0; // 热心守护者ID
    /**
     * Points needed to take the guard seat. It starts at 60 and is replaced only by a positive
     * paymentInfo.balance.
     */
    private int maxExp = 60;
    /**
     * Truncated from relation.score, so 25.9 becomes 25. maxExp minus this value is the shortfall
     * shown in the tip dialogs and used as the rank dialog limit, for example 60 − 25 = 35.
     */
    private int currentExp = 0;

    // follow state
    private int followState = 0;
    /**
     * Created on the first showRankDialog and reused after that. Its gift setup uses the guarded
     * id that was current at creation.
     */
    private GiftDialog rankDialog = null;
    /**
     * Receives event 1 from the follow button. While it is null, follow taps do nothing.
     */
    private IntEventCallback listener;

    public GuardSystemView(Context context) {
        super(context);
        init();
    }

    public GuardSystemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GuardSystemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public GuardSystemView setEventListener(IntEventCallback listener) {
        this.listener = listener;
        return this;
    }

    /**
     * All three constructors call this, so views are bound and click listeners attached before any
     * setter can run.
     */
    private void init() {
        findViews();
        bindListeners();
    }

    private void findViews() {
        // Inflating with this view as the root attaches the layout directly. The null check keeps
        // a repeated call from inflating a second copy.
        if (rootView == null) {
            rootView = View.inflate(getContext(), R.layout.view_guard_system, this);
        }
        layoutView = rootView.findViewById(R.id.layout_view);
        knightOrAngelLabel = rootView.findViewById(R.id.tv_knight_and_angel);
        guardUserIcon = rootView.findViewById(R.id.iv_guard_user_ico);
        guardButton = rootView.findViewById(R.id.btn_guard_user);
        guardLevel = rootView.findViewById(R.id.tv_guard_level);
        guardDifferExp = rootView.findViewById(R.id.tv_guard_differ_exp_level);

        userIcon = rootView.findViewById(R.id.iv_user_ico);
        userButton = rootView.findViewById(R.id.btn_user);

        guardAndMeLayout = rootView.findViewById(R.id.layout_guard_and_me);
        level = rootView.findViewById(R.id.tv_level);
        differExp = rootView.findViewById(R.id.tv_differ_exp_level);

        meLayout = rootView.findViewById(R.id.layout_me);
        myIcon = rootView.findViewById(R.id.iv_me_ico);
        myButton = rootView.findViewById(R.id.btn_me);
    }

    private void bindListeners() {
        // One listener is shared by the background, guard button and follow button, and it
        // branches on the clicked view's id.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.layout_view) {
                    // When the viewer is the guarded user, their own guardian page opens.
                    // Otherwise only a positive id opens that user's contribution rank, and an id
                    // of 0 or less does nothing.
                    if (guardInfo.timestamp == UserSession.userId) {
                        // 我的守护者
                        ViewNavigator.getInstance().startView(ViewType.VMyGuardian, GuardSystemView.this.getContext(), null);
                    } else if(guardInfo.timestamp > 0){
                        // 贡献榜
                        ViewNavigator.getInstance().startView(ViewType.VGuardRank, GuardSystemView.this.getContext(), IntentFactory.uidOnlyIntent(guardInfo.timestamp));
                    }
                } else if (id == R.id.btn_guard_user) {
                    // 需要登录，之后显示踢上位或者筹礼物对话框
                    if (UserSession.requireLogin(GuardSystemView.this.getContext(), true, true, 3)) {
                        // Empty seat. The dialog uses the guard_ta2 title and passes null where
                        // the occupied-seat prompts pass the holder's nickname.
                        if(guardUserId == 0){
                            // 守护者空缺，直接筹礼物成为第一个热心用户
                            // 升级所需经验
                            int differExp = maxExp - currentExp;
                            // 升级守护等级
                            int guardLevel = VipHelper.getGradeByAmount((double) maxExp);
                            // Every prompt in this handler is built as a TipsDialog of type 6.
                            TipsDialog dialog = new TipsDialog(getContext(), 6);
                            // 被守护人不是当前用户
                            if(guardInfo.timestamp != UserSession.userId) {
                                // Both showGuardGiftTip calls are identical except for the last
                                // argument, which is 2 when the viewer is not the guarded user and
                                // 1 when they are.
                                dialog.showGuardGiftTip(UiUtils.getString(R.string.guard_ta2), guardInfo.nickname, null, differExp, guardInfo.name,
                                        VipHelper.getGuardLevelTitle(guardLevel), 2);
                            } else {
                                dialog.showGuardGiftTip(UiUtils.getString(R.string.guard_ta2), guardInfo.nickname, null, differExp, guardInfo.name,
                                        VipHelper.getGuardLevelTitle(guardLevel), 1);
                            }
                            // Action 1 from the dialog opens the rank dialog and action 2 opens a
                            // chat with the guarded user.
                            dialog.setListener(dialogCallback);
                            dialog.show();
                        } else {
                            // Occupied seat, with four cases from whether the viewer is the
                            // guarded user and whether the viewer holds the seat. Whenever the
                            // viewer holds the seat, the rank dialog opens directly. Otherwise a
                            // kick prompt appears, ending in 1 or 2 as above.
                            if(guardInfo.timestamp == UserSession.userId){
                                // 被守护人为当前用户
                                if(guardUserId == UserSession.userId){
                                    // 当前用户是被守护人和金主
                                    showRankDialog();
                                } else {
                                    // 升级所需经验
                                    int differExp = maxExp - currentExp;
                                    // 升级守护等级
                                    int guardLevel = VipHelper.getGradeByAmount((double) maxExp);
                                    TipsDialog dialog = new TipsDialog(getContext(), 6);
                                    // Passes the current holder's nickname, because an occupied
                                    // seat has to be taken over.
                                    dialog.showGuardGiftTip(UiUtils.getString(R.string.long_kick_ta2), guardInfo.nickname, guardUser.nickname, differExp, guardInfo.name,
                                            VipHelper.getGuardLevelTitle(guardLevel), 1);
                                    dialog.setListener(dialogCallback);
                                    dialog.show();
                                }
                            } else {
                                // The viewer is neither the guarded user nor the seat holder.
                                if(guardUserId != UserSession.userId){
                                    // 被守护人不是当前用户,当前用户不是热心守护者
                                    // 筹礼物前往，上位
                                    // 升级所需经验
                                    int differExp = maxExp - currentExp;
                                    // 升级守护等级
                                    int guardLevel = VipHelper.getGradeByAmount((double) maxExp);
                                    TipsDialog dialog = new TipsDialog(getContext(), 6);
                                    dialog.showGuardGiftTip(UiUtils.getString(R.string.long_kick_ta2), guardInfo.nickname, guardUser.nickname, differExp, guardInfo.name,
                                            VipHelper.getGuardLevelTitle(guardLevel), 2);
                                    dialog.setListener(dialogCallback);
                                    dialog.show();
                                } else {
                                    // 当前用户是热心守护者
                                    showRankDialog();
                                }
                            }
                        }
                    }
                } else if (id == R.id.btn_user) {
                    // 需要登录
                    if (UserSession.requireLogin(GuardSystemView.this.getContext(),
                            true, true, 3)) {
                        // 还没有关注过，则设置为关注此人
                        if(followState == 0 && listener != null) {
                            // Event 1 with no payload asks the host to follow. After followState
                            // becomes 1, taps no longer fire it.
                            listener.onIntEvent(1, null);
                        }
                    }
                }
            }
        };
        // Only these three views get the listener. myButton and the icons have no click handling
        // here.
        layoutView.setOnClickListener(clickListener);
        guardButton.setOnClickListener(clickListener);
        userButton.setOnClickListener(clickListener);
    }

    /**
     * 设置静态数据
     * @param userInfo 被守护的用户
     */
    public void setInitData(UserDetail userInfo) {
        guardInfo = userInfo;
        // The (int) cast truncates, so a balance of 120.5 gives a maxExp of 120.
        if (userInfo.paymentInfo != null && userInfo.paymentInfo.balance > 0) {
            maxExp = (int) userInfo.paymentInfo.balance;
        }
        // 用户
        if(SystemUserHelper.isSystemUser(userInfo.timestamp)){
            // System users get a predefined avatar looked up by id. Other users' avatars load from
            // the nickname field.
            ImageLoaderUtil.loadWithType(getContext(), 2,
                    userIcon, SystemUserHelper.getSystemUserAvatar(userInfo.timestamp));
        } else {
            ImageLoaderUtil.loadWithType(getContext(), 2,
                    userIcon, userInfo.nickname);
        }
        // 标签
        if (guardInfo.memberType == 2) {
            // memberType 2 shows the knight label. Any other value, including 0, falls to the
            // angel label.
            knightOrAngelLabel.setText(R.string.guard_knight);
        } else {
            knightOrAngelLabel.setText(R.string.guard_angel);
        }
        // 守护用户
        if(userInfo.relation != null){
            // A missing relation resets currentExp to 0, so a reused view does not keep the
            // previous user's score.
            currentExp = (int) userInfo.relation.score;
        } else {
            currentExp = 0;
        }

        // paymentInfo.updatedAt is used as the seat holder's id, and a positive value means the
        // seat is occupied.
        if (userInfo.paymentInfo != null && userInfo.paymentInfo.updatedAt > 0) {
            // The cache is tried first so the avatar can be drawn without a network round trip.
            guardUser = ChatCache.getInstance().loadUser(userInfo.paymentInfo.updatedAt, true);
            guardUserId = userInfo.paymentInfo.updatedAt;
            // A cache hit with a non-empty nickname is drawn immediately. Otherwise the fetch runs
            // and dataCallback applies the same avatar and text rules when the result arrives.
            if(guardUser != null && !StringUtils.isEmptySafe(guardUser.nickname)) {
                ImageLoaderUtil.loadWithType(getContext(), 2, guardUserIcon, guardUser.nickname);
                if(guardUser.timestamp == UserSession.userId){
                    // The seat holder is offered to reinforce the seat, and anyone else is offered
                    // to kick.
                    guardButton.setText(UiUtils.getString(R.string.guard_reinforce));
                } else {
                    guardButton.setText(UiUtils.getString(R.string.kick_ta));
                }
            } else {
                getRequestUserInfo();
            }
            // 金主经验等级
            updateLevelViews(guardLevel, guardDifferExp, userInfo.paymentInfo.balance, false);
        } else {
            // 不存在金主,创建默认形象 & 显示筹礼物成为热心用户
            ImageLoaderUtil.loadWithType(getContext(), 2, guardUserIcon, R.drawable.bg_hot_guard_header);
            // Vacant seat, so a default header image and the invite text are shown. No level line
            // is updated in this branch.
            guardButton.setText(UiUtils.getString(R.string.guard_ta));
        }
        // 我与被守护用户的信息
        if (userInfo.timestamp == UserSession.userId || guardUserId == UserSession.userId) {
            // 用户自己详情不显示我，不显示我和ta的榜单
            meLayout.setVisibility(GONE);
            // The viewer is the guarded user or holds the seat, so the viewer-versus-guarded rows
            // are removed with GONE and take no space.
            guardAndMeLayout.setVisibility(GONE);
        } else {
            // The viewer has a relation record with the guarded user.
            if(userInfo.relation != null) {
                // 显示我与ta的关系等级
                meLayout.setVisibility(VISIBLE);
                guardAndMeLayout.setVisibility(VISIBLE);

                // The viewer's own detail comes from ChatCache and supplies their avatar.
                UserDetail user = ChatCache.getInstance().loadUser(UserSession.userId, true);
                ImageLoaderUtil
                        .loadWithType(getContext(), 2, myIcon, user.nickname);
                // updateLevelViews returns true only for a positive score, and that is what marks
                // the pair as friends here. A score of 0 still shows grade text because showZero
                // is true.
                if (updateLevelViews(level, differExp, userInfo.relation.score, true)) {
                    // 是好友了
                    myButton.setText(R.string.friend);
                    myButton.setTextColor(UiUtils.getColor(R.color.app_default_text_color));
                    myButton.setBackground(UiUtils.getDrawable(R.drawable.shape_guard_round_gray));
                } else {
                    myButton.setText(R.string.no_friend);
                    myButton.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
                    myButton.setBackground(UiUtils.getDrawable(R.drawable.shape_guard_round_pink));
                }
            } else {
                // No relation record. The result matches a zero score: grade text for amount 0 and
                // the not-friend styling.
                meLayout.setVisibility(VISIBLE);
                guardAndMeLayout.setVisibility(VISIBLE);
                UserDetail user = ChatCache.getInstance().loadUser(UserSession.userId, true);
                ImageLoaderUtil
                        .loadWithType(getContext(), 2, myIcon, user.nickname);
                updateLevelViews(level, differExp, 0.0, true);
                myButton.setText(R.string.no_friend);
                myButton.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
                myButton.setBackground(UiUtils.getDrawable(R.drawable.shape_guard_round_pink));
            }
        }
    }

    /**
     * Fills a level and gap pair from an amount and returns true only when the amount is positive.
     * A positive amount shows its grade and the gap to the next grade, and a negative gap means
     * the top grade, shown as full scale. For 0 or less, showZero chooses between grade-0 text and
     * INVISIBLE, which still keeps layout space. The seat panel passes false, so a balance of 0
     * hides both views, while the viewer panel passes true.
     */
    private boolean updateLevelViews(TextView levelView, TextView differExpView, double amount, boolean showZero) {
        if (amount > 0) {
            int level = VipHelper.getGradeByAmount(amount);
            // The gap is the amount still missing for the next grade. It is printed through
            // formatTwoDecimals together with the next grade's title.
            double differExp = VipHelper.getGradeGap(amount, level);
            levelView.setText(
                    UiUtils.formatString(R.string.guard_user_and_user_level,
                            level, VipHelper.getGuardLevelTitle(level)));
            if (differExp >= 0) {
                differExpView.setText(UiUtils.formatString(R.string.guard_user_and_user_differ_exp,
                                NumberFormats.formatTwoDecimals(differExp),
                        VipHelper.getGuardLevelTitle(level + 1)));
            } else {
                differExpView.setText(UiUtils.getString(R.string.guard_level_full_scale));
            }
            levelView.setVisibility(VISIBLE);
            differExpView.setVisibility(VISIBLE);
            return true;
        } else {
            if (showZero) {
                // Grade and gap for an amount of 0, so a new pair still sees a starting level and
                // the distance to the next one.
                int level = VipHelper.getGradeByAmount(0.0);
                double differExp = VipHelper.getGradeGap(0.0, level);
                levelView.setText(
                        UiUtils.formatString(R.string.guard_user_and_user_level, level, VipHelper.getGuardLevelTitle(level)));
                if (differExp >= 0) {
                    differExpView.setText(
                            UiUtils.formatString(R.string.guard_user_and_user_differ_exp,
                                    NumberFormats.formatTwoDecimals(VipHelper.getGradeGap(0.0, level)),
                                    VipHelper.getGuardLevelTitle(level + 1)));
                } else {
                    differExpView.setText(UiUtils.getString(R.string.guard_level_full_scale));
                }
                levelView.setVisibility(VISIBLE);
                differExpView.setVisibility(VISIBLE);
            } else {
                levelView.setVisibility(INVISIBLE);
                differExpView.setVisibility(INVISIBLE);
            }
        }
        // Reached for every amount that is not positive, whichever visibility branch ran.
        return false;
    }

    /**
     * 更新关注按钮
     */
    public void updateFollowButton(long uid, boolean follow){
        // 记录当前是否关注
        if(uid == UserSession.userId){
            // On the viewer's own profile, the button becomes a love-list label and followState 1
            // stops the follow event.
            userButton.setText(UiUtils.getString(R.string.rank_love_list));
            userButton.setTextColor(UiUtils.getColor(R.color.DCYellowColor));
            userButton.setBackground(UiUtils.getDrawable(R.drawable.shape_guard_round_yellow));
            followState = 1;
        }else {
            if(follow) {
                // Already followed, so gray styling is applied and followState is set to 1.
                userButton.setText(UiUtils.getString(R.string.public_follow_had));
                userButton.setTextColor(UiUtils.getColor(R.color.app_default_text_color));
                userButton.setBackground(UiUtils.getDrawable(R.drawable.shape_guard_round_gray));
                followState = 1;
            } else {
                // Not followed, so pink follow styling is applied. followState is left unchanged
                // here.
                userButton.setText(UiUtils.getString(R.string.public_follow));
                userButton.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
                userButton.setBackground(UiUtils.getDrawable(R.drawable.shape_guard_round_pink));
            }
        }
    }

    /**
     * Registered for both dispatcher roles in getRequestUserInfo. A non-sticky message starts the
     * request by enqueuing UserApi.fetchUserInfo for guardUserId. A sticky message is treated as
     * the result: first is the success flag and second is the UserDetail.
     */
    private EventCallback dataCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            if (!msg.sticky) {
                EventMessage msg1 = UserApi.fetchUserInfo(guardUserId,true);
                msg.getDispatcher().enqueue(msg1);
                msg.getDispatcher().sendToHandler();
            } else {
                // A null first element carries no outcome, so nothing is updated.
                if (null == msg.getFirst())
                    return;

                // Only a first element equal to Boolean true applies the result. Any other value
                // leaves the avatar and button as they were.
                if (msg.getFirst().equals(true)) {
                    guardUser = (UserDetail) msg.getSecond();
                    ImageLoaderUtil.loadWithType(getContext(), 2, guardUserIcon, guardUser.nickname);
                    // Same reinforce-or-kick rule as setInitData.
                    if(guardUser.timestamp == UserSession.userId){
                        guardButton.setText(UiUtils.getString(R.string.guard_reinforce));
                    } else {
                        guardButton.setText(UiUtils.getString(R.string.kick_ta));
                    }
                }
            }
        }
    };

    /**
     * A new dispatcher is made for each call, and dispatchDeferred starts the exchange that
     * dataCallback handles.
     */
    private void getRequestUserInfo() {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(dataCallback, dataCallback);
        dispatcher.dispatchDeferred();
    }

    /**
     * Handles the TipsDialog actions. Any action other than 1 or 2 is ignored.
     */
    TripleArgEventCallback dialogCallback = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int action, Object arg1, Object arg2, Object arg3) {
            switch (action) {
                case 1:
                    showRankDialog();
                    break;
                case 2:
                    // Opens a chat with the guarded user, with an empty name in the intent.
                    DeepLinkRouter.navigate(getContext(), ServerTag.open_chat, IntentFactory.uidWithEmptyNameIntent(guardInfo.timestamp));
                    break;
            }
        }
    };

    /**
     * Opens the gift dialog for the guarded user, but only when their id is positive. Otherwise
     * the call does nothing.
     */
    public void showRankDialog(){
        if(guardInfo.timestamp > 0){
            // The dialog and its setGift(32, id) setup are created once. Later calls only refresh
            // the limit and target.
            if (rankDialog == null) {
                rankDialog = new GiftDialog(getContext());
                rankDialog.setGift(32, guardInfo.timestamp);
            }
            // The limit is the remaining shortfall, so maxExp 60 and currentExp 25 give 35. The
            // seat holder gets a limit of 0.
            if(guardUserId != UserSession.userId){
                rankDialog.setLimit(maxExp - currentExp);
            } else {
                rankDialog.setLimit(0);
            }
            // The target is set again on every show and follows the current guardInfo.
            rankDialog.setTargetUserId(guardInfo.timestamp);
            rankDialog.show();
        }
    }
}

/*
 * Shows a guard ranking screen for the user whose id arrives as the "uid" intent extra. The screen
 * has three parts: a header with the session user's own standing, a card for that user's top
 * guard, and a list of the other ranked records. bindData inflates and wires the views, then
 * loadData fills the header from cached users and starts an event dispatcher. The dispatcher's
 * non-sticky callback requests the account records, and its sticky callback receives the list and
 * builds the adapter and the guard card. rankLimit (set by showGuardUser) and currentGuardScore
 * (set by showTopRank) are shared state. The action button and the gift dialog both use their
 * difference as the amount still needed.
 */
package com.torleto.client.ui.guardrelation;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.cp.MoneyRecord;
import com.torleto.client.model.param.StatParam;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.ui.adapter.GuardRankListAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.widget.CircleImageView;
import com.torleto.client.widget.dialog.GiftDialog;
import com.torleto.client.widget.dialog.TipsDialog;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class GuardRankPage  extends BaseUiView {

    /**
     * Record split off the head of the fetched list when its amount exceeds 60; it stays null when
     * no record qualifies, and case 3 of the action button and showGuardDialog read its target.
     */
    private MoneyRecord topGuardItem = null;
    private long userId;
    private UserDetail targetUser;
    private UserDetail selfUser;
    /**
     * Amount the session user has to reach: 60 until a top guard exists, then that guard's amount,
     * so a top record of 75 makes it 75.
     */
    private int rankLimit = 60;
    /**
     * Session user's own amount, filled only when showTopRank runs; until then it stays 0, so the
     * amount still needed equals rankLimit.
     */
    private int currentGuardScore = 0;
    /**
     * Created on first use and reused, so its gift setup runs once while its limit is recomputed
     * on every open.
     */
    private GiftDialog guardDialog = null;

    public GuardRankPage(BaseActivity baseActivity) {
        super(baseActivity);
    }

    /**
     * Views must be looked up before loadData writes to them, because the data load and event
     * registration start from loadData.
     */
    @Override
    public void bindData(Object data) {
        inflateLayout(R.layout.view_guard_rank);

        initViews();
        loadData();
        bindBackButton();
    }

    private CircleImageView userIcon;
    private TextView userNameText;
    private TextView topGuardNumText;
    private TextView topGuardLevelText;
    private TextView topPositionText;
    private ImageView positionIcon;
    private ImageView positionCircularIcon;
    private RecyclerView rankList;
    private GuardRankListAdapter rankAdapter;
    private LinearLayout guardAndUserLayout;

    private void initViews(){
        userIcon = (CircleImageView) findView(R.id.iv_user_icon);
        userNameText = (TextView) findView(R.id.tv_username);
        topGuardNumText = (TextView) findView(R.id.tv_guard_num);
        topGuardLevelText = (TextView) findView(R.id.tv_guard_level);
        topPositionText = (TextView) findView(R.id.item_postion);
        positionIcon = (ImageView) findView(R.id.item_postion_ico);
        positionCircularIcon = (ImageView) findView(R.id.item_postion_circular_ico);
        guardAndUserLayout = (LinearLayout) findView(R.id.layout_guard_and_user);

        rankList = (RecyclerView) findView(R.id.rv_list);

        LinearLayoutManager manager = new LinearLayoutManager(getBaseActivity());
        rankList.setLayoutManager(manager);
    }

    /**
     * If the extra is missing the activity is asked to finish, but the method does not return, so
     * the cache lookups below still run with id 0. The header's score text shows 0 and level title
     * 1 until showTopRank replaces them.
     */
    private void loadData() {
        userId = getIntent2().getLongExtra("uid", 0);
        if(userId == 0){
            getBaseActivity().finish();
        }
        targetUser = ChatCache.getInstance().loadUser(userId, true);
        selfUser = ChatCache.getInstance().loadUser(UserSession.userId, true);

        ImageLoaderUtil.loadWithType(getContext(), 2, (ImageView) userIcon, selfUser.nickname);
        FaceHelper.setDefaultText(userNameText, selfUser.name);
        if(GuardPermission.isActiveGuard(targetUser.privacy)){
            userNameText.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
        }else{
            userNameText.setTextColor(UiUtils.getColor(R.color.white));
        }
        topGuardNumText.setText(UiUtils.formatString(R.string.guard_love_num, currentGuardScore));
        topGuardLevelText.setText("" + VipHelper.getGuardLevelTitle(1));
        registerEvents();
    }

    private void bindBackButton() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                if (viewId == R.id.bar_title_action_back) {
                    getBaseActivity().finish();
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(onClickListener);
    }

    /**
     * The same listener is passed as both callbacks, and its sticky flag tells the request phase
     * from the result phase. Nothing is requested when userId is not positive.
     */
    private void registerEvents(){
        if (userId > 0) {
            EventDispatcher eventDispatcher = new EventDispatcher();
            eventDispatcher.setCallbacks(rankEventListener, rankEventListener);
            eventDispatcher.dispatchDeferred();
        }
    }

    /**
     * First pass (non-sticky) queues a type 1 account request for userId on the same dispatcher.
     * Second pass (sticky) casts getSecond() to the record list and builds the adapter from it.
     */
    private EventCallback rankEventListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            if (!msg.sticky) {
                StatParam param = new StatParam();
                param.type = 1;
                param.userId = userId;
                EventMessage request = UserApi.fetchUserAccount(param);
                msg.getDispatcher().enqueue(request);
                msg.getDispatcher().sendToHandler();
            }else{
                List<MoneyRecord> items = (List<MoneyRecord>) msg.getSecond();

                if (items.size() > 0){
                    // Only a head record above 60 becomes the top guard and is removed from the
                    // list, so the adapter flag is true only when that happened. Example: amounts
                    // [75, 40] show 75 on the card and 40 in the list, while [50, 30] leave both
                    // in the list with an empty card.
                    if(items.get(0).amount > 60){
                        topGuardItem = items.remove(0);
                        rankAdapter = new GuardRankListAdapter(getContext(), items, true, true);
                        showGuardUser(topGuardItem);
                    }else{
                        rankAdapter = new GuardRankListAdapter(getContext(), items, false, true);
                        showGuardUser(null);
                    }
                }else{
                    rankAdapter = new GuardRankListAdapter(getContext(), items, false, true);
                    showGuardUser(null);
                }
                rankAdapter.setOnItemClickListener(itemClickListener);
                rankAdapter.setRankListener(adapterListener);
                rankList.setAdapter(rankAdapter);
            }
        }
    };

    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            MoneyRecord item = (MoneyRecord) adapter.getItem(position);
            if (item != null) {
                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.entityInfoIntent(item.target, 0));
            }
        }
    };

    /**
     * Only event code 1 is handled: the adapter passes the record as second and its rank as third,
     * which is unboxed to int, and the header is updated from them.
     */
    TripleArgEventCallback adapterListener = new TripleArgEventCallback(){

        @Override
        public void onTripleEvent(int first, Object second, Object third, Object fourth) {
            if(first == 1){
                MoneyRecord topGuardItem = (MoneyRecord)second;
                int position = (int)third;
                showTopRank(topGuardItem, position);
            }
        }
    };

    private TextView topGuardLevelText2;
    private TextView userNameText2;
    private TextView guardNumText;
    private TextView actionButton;
    private LinearLayout guardUserLayout;
    private RelativeLayout guardAndUserContainer;
    private RelativeLayout bottomLayout;
    private CircleImageView guardUserIcon;
    private CircleImageView userAvatar;
    private TextView knightAndAngelText;
    private TextView guardUserNameText;

    private View guardUserView;
    /**
     * 1 means the session user is the top guard (reinforce), 2 means there is no top guard, and 3
     * means another user holds the top place (kick); the action button switches on it.
     */
    private int actionMode;

    /**
     * The widget view is inflated once and reused, but its children are looked up again and it is
     * added to guardAndUserLayout on each call. With a null record the card shows a placeholder
     * asking the user to become the guard.
     */
    private void showGuardUser(MoneyRecord record){
        if(guardUserView == null) {
            guardUserView = LayoutInflater.from(getContext()).inflate(R.layout.widget_guard_user, null);
        }
        guardAndUserContainer = guardUserView.findViewById(R.id.rll_guard_and_user);
        bottomLayout = guardUserView.findViewById(R.id.layout_bottom);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Margins scale with screen width: on a 1080-pixel-wide screen the container gets 108 and
        // the bottom block 399 (1080 × 0.37 = 399.6, truncated by the cast).
        layoutParams.topMargin = (int)(ScreenAdapter.screenWidth * 0.1);
        guardAndUserContainer.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomLayoutParams.topMargin = (int)(ScreenAdapter.screenWidth * 0.37);
        bottomLayout.setLayoutParams(bottomLayoutParams);
        guardAndUserLayout.addView(guardUserView);
        guardUserIcon = guardUserView.findViewById(R.id.iv_guard_user_ico);
        userAvatar = guardUserView.findViewById(R.id.iv_user_ico);
        knightAndAngelText = guardUserView.findViewById(R.id.tv_knight_and_angel);
        guardUserNameText = guardUserView.findViewById(R.id.tv_guard_user_name);
        userNameText2 = guardUserView.findViewById(R.id.tv_user_name);
        topGuardLevelText2 = guardUserView.findViewById(R.id.tv_guard_level);
        guardNumText = guardUserView.findViewById(R.id.tv_guard_num);
        actionButton = guardUserView.findViewById(R.id.tv_btn);
        guardUserLayout = guardUserView.findViewById(R.id.layout_guard_user);
        ImageLoaderUtil.loadWithType(getContext(), 1, (ImageView) userAvatar, targetUser.nickname);
        FaceHelper.setDefaultText(userNameText2, targetUser.name);
        if(GuardPermission.isActiveGuard(targetUser.privacy)){
            guardUserNameText.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
        }else{
            guardUserNameText.setTextColor(UiUtils.getColor(R.color.DCNickNameColor));
        }

        if(targetUser.memberType == 2){
            knightAndAngelText.setText(R.string.guard_knight);
        }else{
            knightAndAngelText.setText(R.string.guard_angel);
        }

        // Here record is the same object as topGuardItem, which is why case 3 below can read
        // topGuardItem.target without a null check.
        if(record != null){
            int grade = VipHelper.getGradeByAmount(record.amount);

            ImageLoaderUtil.loadWithType(getContext(), 1, (ImageView) guardUserIcon, record.target.nickname);
            FaceHelper.setDefaultText(guardUserNameText, record.target.name);
            rankLimit = (int) record.amount;
            guardNumText.setText(rankLimit + "");
            topGuardLevelText2.setText(UiUtils.formatString(R.string.guard_user_and_user_level, grade, VipHelper.getGuardLevelTitle(grade)));
            topGuardLevelText2.setVisibility(View.VISIBLE);
            // The record's target timestamp is compared with the session id to decide whether the
            // top guard is the session user. If it is, the header is filled at rank 1, because the
            // adapter is never given that removed record.
            if(record.target.timestamp == UserSession.userId){
                actionMode = 1;
                actionButton.setText(R.string.guard_reinforce);
            }else{
                actionMode = 3;
                //踹他
                actionButton.setText(R.string.long_kick_ta);
            }
            // Overrides the colour set from targetUser above, so the guard's name reflects the
            // guard's own status.
            if(GuardPermission.isActiveGuard(record.target.privacy)){
                guardUserNameText.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
            }else{
                guardUserNameText.setTextColor(UiUtils.getColor(R.color.DCNickNameColor));
            }
            if(record.target.timestamp == UserSession.userId){
                showTopRank(record, 1);
            }
            guardUserLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.entityInfoIntent(record.target, 0));
                }
            });
        }else{
            // INVISIBLE rather than GONE keeps the level row's space, so the card layout does not
            // shift between the two cases. The fixed "60" matches the threshold used to pick a top
            // guard.
            ImageLoaderUtil.loadWithType(getContext(), 1, guardUserIcon, R.drawable.bg_hot_guard_header);
            guardUserNameText.setText(R.string.guard_ta);
            guardNumText.setText("60");
            topGuardLevelText2.setText("");
            topGuardLevelText2.setVisibility(View.INVISIBLE);
            actionMode = 2;
            actionButton.setText(R.string.guard_ta);
        }

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every mode requires login first; when that check fails, no dialog opens.
                if(!isLoginRequired()) {
                    return;
                }
                switch (actionMode){
                    case 1:
                        showGuardDialog();
                        break;
                    case 2:
                    {
                        // Needed amount for a new guard: with no top guard and no own score, 60 −
                        // 0 = 60.
                        int needLevel = rankLimit - currentGuardScore;
                        int grade = VipHelper.getGradeByAmount(rankLimit);
                        TipsDialog tipsDialog = new TipsDialog(getContext(), 6);
                        tipsDialog.showGuardGiftTip(UiUtils.getString(R.string.guard_ta2), targetUser.nickname, null, needLevel, targetUser.name, VipHelper.getGuardLevelTitle(grade), 2);
                        tipsDialog.setListener(actionListener);
                        tipsDialog.show();
                    }
                    break;
                    case 3:
                    {
                        // Needed amount to take the top place: with a top guard at 75 and an own
                        // score of 20, 75 − 20 = 55.
                        int needLevel = rankLimit - currentGuardScore;
                        int grade = VipHelper.getGradeByAmount(rankLimit);
                        TipsDialog tipsDialog = new TipsDialog(getContext(), 6);
                        tipsDialog.showGuardGiftTip(UiUtils.getString(R.string.long_kick_ta2), targetUser.nickname, topGuardItem.target.nickname, needLevel, targetUser.name, VipHelper.getGuardLevelTitle(grade), 2);
                        tipsDialog.setListener(actionListener);
                        tipsDialog.show();
                    }
                    break;
                }
            }
        });
    }

    /**
     * Updates the header from the session user's record and sets currentGuardScore, which changes
     * the gap used by the action button and the gift dialog. Rank 1 gets the first badge, ranks 2
     * and 3 share the second badge, and lower ranks show the circular icon.
     */
    private void showTopRank(MoneyRecord topGuardItem, int position) {
        currentGuardScore = (int) topGuardItem.amount;
        int grade = VipHelper.getGradeByAmount(topGuardItem.amount);
        topGuardNumText.setText(UiUtils.formatString(R.string.guard_love_num, currentGuardScore));
        topGuardLevelText.setText("" + grade + VipHelper.getGuardLevelTitle(grade));
        topPositionText.setText(position + "");
        topPositionText.setTextColor(UiUtils.getColor(R.color.DCCellTextColor));
        if(position == 1){
            positionIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.btn_ico_hot_rank_1));
            positionIcon.setVisibility(View.VISIBLE);
        }else if(position < 4){
            positionIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.btn_ico_hot_rank_2));
            positionIcon.setVisibility(View.VISIBLE);
        }else{
            positionCircularIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The limit passed to the dialog is the gap to the top place, or 0 when the session user
     * already holds it. With no top guard, the gap is measured against the default 60.
     */
    public void showGuardDialog(){
        if (userId > 0) {
            if(guardDialog == null) {
                guardDialog = new GiftDialog(getContext());
                guardDialog.setGift(32, userId);
            }
            if(topGuardItem != null){
                if(topGuardItem.target.timestamp != UserSession.userId) {
                    guardDialog.setLimit(rankLimit - currentGuardScore);
                }else{
                    guardDialog.setLimit(0);
                }
            }else{
                guardDialog.setLimit(rankLimit - currentGuardScore);
            }
            guardDialog.setTargetUserId(userId);
            guardDialog.show();
        }
    }

    /**
     * Receives the tips dialog's choice: code 1 continues into the gift dialog, and code 2 uses
     * userId to open the chat.
     */
    TripleArgEventCallback actionListener = new TripleArgEventCallback(){

        @Override
        public void onTripleEvent(int first, Object second, Object third, Object fourth) {
            switch (first){
                case 1:
                    showGuardDialog();
                    break;
                case 2://打开聊天页面
                    DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_chat, IntentFactory.uidWithEmptyNameIntent(userId));
                    break;
            }
        }
    };
}

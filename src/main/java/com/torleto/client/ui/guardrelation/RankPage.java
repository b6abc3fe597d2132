/*
 * Shows a leaderboard for one category and rank type. loadData resets paging and runs dataListener
 * through an EventDispatcher: its non-sticky pass sends FeedApi.loadRank, and its sticky pass
 * receives the result. On success the first three entries move out of the list into the
 * topThreeLayout podium and the rest go to RankListAdapter. A bottom bar shows the signed-in
 * user's value and place for the charm, wealth and know categories. Podium and list follow buttons
 * go through follow, where followLock blocks a second request until followListener clears it.
 * bindData must run first, since it inflates the layout and looks up every view the other methods
 * touch.
 */
package com.torleto.client.ui.guardrelation;

import android.content.Intent;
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
import com.torleto.client.model.cp.ChatItem;
import com.torleto.client.model.cp.ChatListInfo;
import com.torleto.client.model.param.CategoryParam;
import com.torleto.client.model.param.FollowStatusParamInfo;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.model.user.UserProfile;
import com.torleto.client.service.FeedApi;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.ui.adapter.RankListAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.widget.CircleImageView;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.tools.UiUtils;

import java.text.DecimalFormat;

public class RankPage extends BaseUiView {
    private EmptyDataDuideUser emptyView;
    private RecyclerView rankList;
    private RankListAdapter adapter;
    /**
     * Replaced by the constructor's type argument and sent as the alias of the rank request.
     */
    private String rankType = "all";
    private String category;
    private boolean firstLoad = true;//第一次显示
    /**
     * Moves from 0 to 1 on the first onVisible, and is set to 2 once the list adapter is created.
     */
    private int state = 0;
    boolean loaded = false;
    //第一名到第三名的立面的信息
    private LinearLayout topThreeLayout;
    /**
     * Shown only when the list has rows; its side images are stretched to the list height in
     * updateEmptyState.
     */
    private LinearLayout listBgLayout;//列表背景
    private ImageView leftBg, rightBg;
    //底部自己的信息
    private RelativeLayout bottomLayout;
    private CircleImageView headerIcon; //用户头像
    private TextView usernameView; //用户昵称
    private TextView charmView; //魅力值
    /**
     * Holds either the user's place as a number or the rank_no_up text set by refreshMyRank.
     */
    private TextView myRankView; //名次

    public RankPage(BaseActivity activity,String cat,String type) {
        super(activity);
        category = cat;
        rankType = type;
    }

    @Override
    public void bindData(Object obj) {
        // The layout must be inflated before bindViews looks up views, and the views must exist
        // before loadData's callbacks write to them.
        this.inflateLayout(R.layout.widget_item_rank_list);
        bindViews();
        setListeners();
        loadData();
        registerRefresh();
    }

    //初始化控件
    private void bindViews() {
        emptyView = findView(R.id.rv_user_list_duide);
        rankList = findView(R.id.rv_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseActivity());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getBaseActivity(), 1);
        rankList.addItemDecoration(dividerItemDecoration);
        rankList.setLayoutManager(linearLayoutManager);
        emptyView.setLinkedView(rankList);
        topThreeLayout = findView(R.id.layout_owt);
        bottomLayout = findView(R.id.layout_bottom);
        usernameView = findView(R.id.tv_rank_username);
        charmView = findView(R.id.tv_rank_charm);
        myRankView = findView(R.id.item_task_btn);
        listBgLayout = findView(R.id.rv_list_bg);
        leftBg = findView(R.id.bg_left);
        rightBg = findView(R.id.bg_right);
    }

    //点击失败后重试的监听
    private void setListeners() {
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry runs only when the empty view reports type 3, which both the
                // network-failure path and the empty-list path set.
                if (emptyView.getViewType(v) == 3) {
                    emptyView.clear();
                    loadData();
                }
            }
        });
    }

    public void onVisible() {
        if (firstLoad) {
            if (!loaded) {
                bindData(null);
            }
            emptyView.clear();
            emptyView.setVisibility(View.VISIBLE);
        }
        firstLoad = false;
        if (state == 0) {
            state = 1;
        }
    }

    //分页请求数据
    protected PageParamInfo myRank = null;
    public void loadData() {
        // A new PageParamInfo on each load, so a retry starts from the first page again.
        myRank = new PageParamInfo();
        prepareLoad(-1);
        EventDispatcher edr = new EventDispatcher();
        // The same listener is passed for both callbacks; it tells the request pass from the reply
        // pass by em.sticky.
        edr.setCallbacks(dataListener,dataListener);
        edr.dispatchDeferred();
    }

    //收到服务器相应的处理,更新界面
    private EventCallback dataListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage em) {
            // Request pass: builds the category and rank-type parameters and queues the network
            // message on the same dispatcher, which later calls back with a sticky message.
            if (!em.sticky) {
                //调用网络
                CategoryParam catParam = new CategoryParam();
                catParam.setValue(category);
                catParam.setAlias(rankType);
                EventMessage message = FeedApi.loadRank(catParam);
                em.getDispatcher().enqueue(message);
                em.getDispatcher().sendToHandler();
            } else {
                // In the reply, first is a Boolean success flag, second the ChatListInfo or error,
                // and third an optional Double with the user's own value.
                if (em.getFirst() != null) {
                    if (em.getFirst().equals(false)) {//联网失败
                        emptyView.setVisibility(View.VISIBLE);
                        emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
                        emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
                        emptyView.setDuideType(3, false);
                    } else if (em.getFirst().equals(true)) {
                        //获取用户信息及其排名
                        refreshMyRank();
                        //将列表的前三个数据去掉
                        ChatListInfo chatListInfo = (ChatListInfo) em.getSecond();
                        topThreeLayout.removeAllViews();
                        // With fewer than three entries the podium stays empty and every entry
                        // stays in the list.
                        if (chatListInfo.items!=null && chatListInfo.items.size()>2){
                            if (em.getThird() != null && em.getThird() instanceof Double) {
                                double value = (double) em.getThird();
                                // A positive value sent with the reply is shown as the user's own
                                // score; zero or negative leaves the placeholder from
                                // refreshMyRank.
                                if (value>0){
                                    if (category.equals("charm")) {
                                        showValue(charmView, value);
                                    } else if (category.equals("wealth")) {
                                        showValue(charmView, value);
                                    } else if (category.equals("know")) {
                                        showValue(charmView, value);
                                    }
                                }
                            }
                            //在列表中查找自己的名次
                            for (int i=0;i<chatListInfo.items.size();i++){
                                if (chatListInfo.items.get(i).sender!=null && chatListInfo.items.get(i).sender.timestamp==UserSession.userId && charmView!=null ){
                                    //根据类型判断设置那个值
                                    if (category.equals("charm")) {
                                        showValue(charmView, chatListInfo.items.get(i).sender.distance);
                                    } else if (category.equals("wealth")) {
                                        showValue(charmView, chatListInfo.items.get(i).sender.latitude);
                                    } else if (category.equals("know")) {
                                        showValue(charmView, chatListInfo.items.get(i).sender.longitude);
                                    }
                                    myRankView.setText(""+(i+1));
                                }
                            }
                            //将数据前三个单独设置到第一二三名的布局
                            for (int i=0;i<3;i++){
                                ChatItem chatItem = chatListInfo.items.remove(0);
                                addTopThree(chatItem,i+1);
                            }
                        }
                        // The adapter is created once and reused; later loads replace its rows
                        // through setNewData in onRankLoaded.
                        if (adapter==null){
                            adapter = new RankListAdapter(getBaseActivity(),null,category);
                            adapter.setOnItemClickListener(itemClickListener);
                            adapter.setListener(itemActionListener);//添加按钮的监听
                            rankList.setAdapter(adapter);
                            state = 2;
                        }
                        //这里不设置请求更多数据的监听
                        //更新列表数据
                        onRankLoaded((int) myRank.getOffset(),chatListInfo);
                    }
                }
            }
        }
    };
    //设置列表数据并更新自己的名次
    private synchronized void onRankLoaded(int offset, ChatListInfo chatListInfo) {
        if (chatListInfo != null && chatListInfo.items != null && chatListInfo.items.size()>0){
            adapter.setNewData(chatListInfo.items);
            //设置排名
            for (int i=0;i<chatListInfo.items.size();i++){
                // Adds 4 because the three podium entries were already removed: index 0 here is
                // place 4.
                if (chatListInfo.items.get(i).sender.timestamp==UserSession.userId){
                    myRankView.setText(""+(i+4));
                }
            }
        }
        // Only one page is requested, so load-more is ended after every load.
        adapter.loadMoreEnd();
        updateEmptyState();
    }

    void updateEmptyState() {
        if (adapter.getDataCount() > 0) {
            emptyView.setVisibility(View.GONE);
            // Sizes the side backgrounds to one row less than the row count, 66 dp per row: 5 rows
            // give 4 × 66 = 264 dp, and a single row gives 66 dp.
            int nn = adapter.getDataCount()>1?adapter.getDataCount()-1:adapter.getDataCount();
            int addHeight = ScreenAdapter.dpToPxInt(nn*66);
            leftBg.setMinimumHeight(addHeight);
            rightBg.setMinimumHeight(addHeight);
            listBgLayout.setVisibility(View.VISIBLE);
        } else {
            listBgLayout.setVisibility(View.GONE);
            emptyView.setMessage(UiUtils.getString(R.string.rank_list_no_man));
            emptyView.setMessage2(0);
            emptyView.setDuideType(3, false);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    //prepares the pagination info, only the first page is accepted
    private boolean prepareLoad(int way) {
        // Only way -1, a fresh first page, is accepted: it zeroes page and lastId and returns
        // true; any other way returns false.
        myRank.setLoadType(way);
        switch (way) {
            case -1:
                myRank.page = 0;
                myRank.lastId = 0;
                break;
            default:
                return false;
        }
        return true;
    }

    //列表中关注按钮的监听
    TripleArgEventCallback itemActionListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int eventId, Object obj, Object obj2, Object obj3) {
            // obj is the list item and obj2 its boxed position; a null item is ignored.
            ChatItem ui = (ChatItem)obj;
            if (ui != null) {
                int position = (Integer)obj2;
                follow(ui, position);
            }
        }
    };
    /**
     * Values under 10000 are printed with no decimals; larger ones are divided by 1000 and given a
     * K suffix, so 12345 becomes "12K". A category with no match leaves the text unchanged.
     */
    private void showValue(TextView textView,double value){
        DecimalFormat df = new DecimalFormat("0");
        String valueStr;
        if (value<10000){
            valueStr = df.format(value);
        }else {
            valueStr = df.format(value/1000)+"K";
        }
        if (category.equals("charm")){
            textView.setText(UiUtils.formatString(R.string.rank_user_charm_num, new Object[]{valueStr}));
        }else if (category.equals("wealth")){
            textView.setText(UiUtils.formatString(R.string.rank_user_wealth_num, new Object[]{valueStr}));
        }else if (category.equals("know")){
            textView.setText(UiUtils.formatString(R.string.rank_user_know_num, new Object[]{valueStr}));
        }else if (category.equals("startup")){
            textView.setText(UiUtils.formatString(R.string.rank_user_startup_num, new Object[]{valueStr}));
        }else if (category.equals("godman")){
            textView.setText(UiUtils.formatString(R.string.rank_user_mangod_num, new Object[]{valueStr}));
        }else if (category.equals("goddess")){
            textView.setText(UiUtils.formatString(R.string.rank_user_womengod_num, new Object[]{valueStr}));
        }
    }
    //设置第一、二、三名的布局
    private void addTopThree(ChatItem chatItem, int no){
        if (chatItem!=null && chatItem.sender!=null) {
            // Builds one podium card; the weight of 1 makes the three cards share the row width
            // equally.
            LinearLayout viewItem = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.widget_rank_one_two_three,null);
            LinearLayout.LayoutParams libp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            libp.weight = 1;
            CircleImageView userIcon = (CircleImageView) viewItem.findViewById(R.id.iv_user_icon);
            ImageView userIconBg = viewItem.findViewById(R.id.iv_user_icon_bg);
            ImageLoaderUtil.loadWithType(getContext(), 1, (ImageView) userIcon, (Object) chatItem.sender.nickname);
            // The sender is stored on the avatar so the click handler can read it back and open
            // that user's info page.
            userIcon.setTag(chatItem.sender);
            userIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserProfile userProfile = (UserProfile) v.getTag();
                    if (userProfile!=null){
                        DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.entityInfoIntent(userProfile, 0));
                    }
                }
            });
            TextView userName = viewItem.findViewById(R.id.tv_user_name);
            FaceHelper.setFaceText(userName, chatItem.sender.name);
            // Names of users with an active guard status are drawn in pink, all others in the
            // normal nickname color.
            if ( GuardPermission.isActiveGuard(chatItem.sender.privacy) ){
                userName.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
            }else {
                userName.setTextColor(UiUtils.getColor(R.color.DCNickNameColor));
            }
            TextView userValue = viewItem.findViewById(R.id.tv_user_charm);
            //根据类型判断设置那个值
            if (category.equals("charm")) {
                showValue(userValue, chatItem.sender.distance);
            } else if (category.equals("wealth")) {
                showValue(userValue, chatItem.sender.latitude);
            } else if (category.equals("know")) {
                showValue(userValue, chatItem.sender.longitude);
            }else if (category.equals("startup")) {
                showValue(userValue, chatItem.sender.balance);
            }else if (category.equals("godman")) {
                showValue(userValue, chatItem.sender.rating);
            }else if (category.equals("goddess")) {
                showValue(userValue, chatItem.sender.weight);
            }
            TextView follow = viewItem.findViewById(R.id.item_task_btn);
            // The user's own card sets the bottom-bar place to this podium number and hides its
            // follow button.
            if (chatItem.sender.timestamp == UserSession.userId) {//自己
                myRankView.setText(""+no);
                follow.setVisibility(View.INVISIBLE);
            }else {
                follow.setVisibility(View.VISIBLE);
                if (ChatCache.getInstance().isFollowing(chatItem.sender.timestamp)){
                    follow.setBackground(null);
                    follow.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
                    follow.setText(UiUtils.getString(R.string.public_follow_had));
                }else {
                    follow.setBackground(UiUtils.getDrawable(R.drawable.btn_task_list_item_ok));
                    follow.setTextColor(UiUtils.getColor(R.color.DCCellTextColor));
                    follow.setText(UiUtils.getString(R.string.public_follow));
                    // The item is tagged only when not yet followed, so clicking an
                    // already-followed button finds a null tag and does nothing.
                    follow.setTag(chatItem);
                }
            }
            follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatItem chatItem = (ChatItem) v.getTag();
                    if (chatItem!=null){
                        if( !isLoginRequired() ) {
                            return;
                        }
                        // The button switches to the followed look right away, before the server
                        // replies; 0 is passed as the position.
                        follow(chatItem,0);
                        v.setBackground(null);
                        TextView btn = (TextView) v;
                        btn.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
                        btn.setText(UiUtils.getString(R.string.public_follow_had));
                    }
                }
            });
            // Cards arrive in order 1, 2, 3: after 1 the row is [1], place 2 is inserted at index
            // 0 giving [2, 1], and 3 is appended giving [2, 1, 3]. Places 2 and 3 also get a 40 dp
            // top margin, so place 1 sits higher.
            if (no==3){
                userIconBg.setBackground(UiUtils.getDrawable(R.drawable.bg_user_rank_no_3));
                libp.setMargins(0,ScreenAdapter.dpToPxInt(40),0,0);
                viewItem.setLayoutParams(libp);
                topThreeLayout.addView(viewItem);
            }else if (no==2){
                userIconBg.setBackground(UiUtils.getDrawable(R.drawable.bg_user_rank_no_2));
                libp.setMargins(0,ScreenAdapter.dpToPxInt(40),0,0);
                viewItem.setLayoutParams(libp);
                topThreeLayout.addView(viewItem,0);
            }else {
                userIconBg.setBackground(UiUtils.getDrawable(R.drawable.bg_user_rank_no_1));
                viewItem.setLayoutParams(libp);
                topThreeLayout.addView(viewItem);
            }
        }
    }
    //查看用户信息的位RecyclerView的点击监听
    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            // Opens the info page of the tapped row's sender; a null item is ignored.
            ChatItem chatItem = (ChatItem) adapter.getItem(position);
            if (null != chatItem) {
                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.entityInfoIntent(chatItem.sender, 0));
            }
        }
    };

    /**
     * Boolean flag that is true while a follow request is in flight; follow sets it and
     * followListener clears it.
     */
    Object followLock = false;
    //adds the user to my following set
    private void follow(ChatItem chatItem, int offset) {
        if( !isLoginRequired() ) {
            return;
        }
        // Checks and sets the flag inside one synchronized block, so a second tap returns while
        // the first request is pending.
        synchronized (followLock) {
            if ( (Boolean)followLock ) {
                return;
            }
            followLock = true;
        }
        // When already following, no request is sent and the flag is released at once, because
        // followListener will not run.
        if (!ChatCache.getInstance().isFollowing(chatItem.sender.timestamp)) {
            EventMessage em = new EventMessage();
            em.setFirst(chatItem);
            em.setSecond(offset);
            EventDispatcher edt = new EventDispatcher();
            edt.enqueueDeferred(em);
            edt.setCallbacks(followListener, followListener);
            edt.dispatchDeferred();
        }else {
            followLock = false;
        }
    }
    //sends the follow request and handles the response
    EventCallback followListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage em) {
            // Request pass: sends a follow request for the item's sender id, using the ChatItem
            // that follow put in first.
            if (!em.sticky) {
                ChatItem m = (ChatItem) em.getFirst();
                if (m != null) {
                    FollowStatusParamInfo relationParam = new FollowStatusParamInfo();
                    relationParam.setId(m.sender.timestamp);
                    relationParam.setSelected(true);
                    relationParam.markFollow();
                    EventMessage message = UserApi.followUser(relationParam);
                    em.getDispatcher().enqueue(message);
                    em.getDispatcher().sendToHandler();
                }

            } else {
                if (em.getFirst() != null){
                    // On success the list is redrawn so rows can show the new follow state; in
                    // both cases the server's message is shown as a tip.
                    if ((Boolean)em.getFirst()){
                        DialogHelper.showTip(getContext(),em.getSecond().toString());
                        adapter.notifyDataSetChanged();
                    }else {
                        DialogHelper.showTip(getContext(),em.getSecond().toString());
                    }
                }
                // Released after any reply, success or failure, so a later follow can proceed.
                followLock = false;
            }

        }
    };
    //更新用户自己的信息
    private void refreshMyRank() {
        // The bottom bar is shown only for wealth, charm and know; every other category hides it.
        if (!category.equals("wealth") && !category.equals("charm") && !category.equals("know")){
           bottomLayout.setVisibility(View.GONE);
        }else {
            // Looked up lazily, because bindViews does not fetch this view.
            if (headerIcon == null) {
                headerIcon = findView(R.id.iv_user_icon);
            }
            // A user id of 0 or below shows the default avatar, the "me" label, a zero value and
            // the not-ranked text.
            if (UserSession.userId <= 0) {
                headerIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.bg_user_default_header_big));
                usernameView.setText(R.string.public_me);
                if (category.equals("charm")) {
                    showValue(charmView, 0);
                } else if (category.equals("wealth")) {
                    showValue(charmView, 0);
                } else if (category.equals("know")) {
                    showValue(charmView, 0);
                }
                myRankView.setText(UiUtils.getString(R.string.rank_no_up));
            } else {
                // If no cached user is returned, the texts are left as they were but the bar is
                // still shown.
                UserDetail user = ChatCache.getInstance().loadUser(UserSession.userId, true);
                if (user != null) {
                    ImageLoaderUtil.loadWithType(getContext(), 1, (ImageView) headerIcon, (Object) user.nickname);
                    FaceHelper.setFaceText(usernameView, user.name);
                    if (GuardPermission.isActiveGuard(user.privacy)){
                        usernameView.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
                    }else {
                        usernameView.setTextColor(UiUtils.getColor(R.color.DCNickNameColor));
                    }
                    if (category.equals("charm")) {
                        showValue(charmView, 0);
                    } else if (category.equals("wealth")) {
                        showValue(charmView, 0);
                    } else if (category.equals("know")) {
                        showValue(charmView, 0);
                    }
                    myRankView.setText(UiUtils.getString(R.string.rank_no_up));
                }
            }
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }
    //注册监听，收到通知时刷新用户信息
    private void registerRefresh(){
        SubscriptionRegistry iReg = new SubscriptionRegistry();
        iReg.subscribe(175, new IdEventCallback() {
            @Override
            public void onEvent(Integer integer, Object o, Object o2) {
                // Only an Intent whose "nofince" extra equals 169 triggers the refresh; other
                // events on id 175 are ignored.
                if (o instanceof Intent && ((Intent) o).getIntExtra("nofince",-1) == 169) {//刷新用户信息
                    refreshMyRank();
                }
            }
        });
        registerListener(iReg);
    }
}

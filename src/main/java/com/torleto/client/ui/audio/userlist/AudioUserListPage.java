/*
 * Shows a paged list of users for the media category named in the launching intent, with
 * pull-to-refresh, load-more, per-row voice sample playback and greeting or call actions. bindData
 * inflates the layout and runs view lookup, intent reading, listener binding and adapter setup in
 * that order, and adapter setup issues the first request. Each request builds an EventDispatcher
 * whose non-sticky event fetches a page with FeedApi.loadRecent and whose sticky event applies the
 * result to the adapter and empty view. Row actions enter through actionListener, and dialog
 * results come back through talkActionListener, which consults CallJudge before starting calls.
 * Playback fields are shared by the row callback, soundListener and uiHandler.
 */
package com.torleto.client.ui.audio.userlist;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.page.PageResult;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.service.FeedApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.judge.CallJudge;
import com.torleto.client.tools.order.OrderLauncher;
import com.torleto.client.tools.player.SoundPlayer;
import com.torleto.client.tools.player.SoundStateListener;
import com.torleto.client.ui.adapter.social.AudioHomeListAdapter;
import com.torleto.client.ui.adapter.social.SquareListHost;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.CallLauncher;
import com.torleto.client.vip.CallStateManager;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.platform.p2pCall.CallManager2;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.SayHelloDialog;
import com.torleto.client.widget.dialog.TipsDialog;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.enums.CallChatTypeEnum;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class AudioUserListPage extends BaseDialogPresenter {
    /**
     * Shared by every request. mediaType comes from the intent and sex from the user's own
     * memberType. offset, cursor and lastId are reset or advanced before each request.
     */
    private PageParamInfo requestParams = new PageParamInfo();
    /**
     * Last mode accepted by prepareLoad: -1 initial, 0 refresh, 1 load more. onDataLoaded reads it
     * to choose between append and replace.
     */
    private int loadMode = -1;
    /**
     * Passed to FeedApi.loadRecent. Only prepareLoad(0) sets it to true.
     */
    boolean isRefresh = false;
    /**
     * Cursor returned with the last page. Load-more copies it into requestParams.cursor, and
     * refresh clears it.
     */
    private String nextCursor = null;
    /**
     * Set to 1 when a request starts, 2 on success, and 0 on failure or when the list is reset.
     */
    public int loadState = 0;
    /**
     * The signed-in user's memberType. readIntentArgs fills it before setupAdapter sends it as
     * requestParams.sex.
     */
    private int selfType = 0;

    /**
     * Holds the pageInfo of the latest response and the item list handed to the adapter.
     */
    protected PageResult listData;
    /**
     * Created once in setupAdapter as an AudioHomeListAdapter. List operations reach it through
     * getBaseAdapter's BaseQuickAdapter cast.
     */
    SquareListHost adapter;

    // 播放状态标记
    private View currentItemView;
    /**
     * Taken from the SoundPlayer singleton in initSoundPlayer, after any previous instance has
     * been released.
     */
    private SoundPlayer soundPlayer = null;
    /**
     * Set true by state 100 in soundListener or by uiHandler message 2. resetPlayer clears it.
     */
    private boolean isPlaying = false;
    /**
     * URL of the loaded voice sample, or empty when none is loaded. A tap on the same URL resumes
     * instead of reloading.
     */
    private String playingKey = "";
    /**
     * Duration label of the row that started playback. Progress messages write the remaining time
     * into it.
     */
    private TextView durationText;
    /**
     * Sample length in milliseconds, used for the countdown and for restoring the label.
     */
    private long playDuration = 0L;

    protected EmptyDataDuideUser emptyView;
    private TextView titleText;
    private RecyclerView recyclerView;
    private ViewPagerSwipeRefreshLayout refreshLayout;

    public AudioUserListPage(BaseActivity parent) {
        super(parent);
    }

    @Override
    public void bindData(Object data) {
        // initViews must run first, because readIntentArgs writes titleText and setupAdapter
        // attaches to recyclerView.
        inflateLayout( R.layout.view_other_userlist);

        initViews();
        readIntentArgs();
        bindListeners();
        setupAdapter();
    }

    private void initViews() {
        titleText = (TextView) findView(R.id.bar_title_text);
        recyclerView = (RecyclerView) findView(R.id.rv_list);
        refreshLayout = (ViewPagerSwipeRefreshLayout) findView(R.id.swipeLayout);
        emptyView = (EmptyDataDuideUser) findView(R.id.rv_list_empty_duide);

        // Ties the empty view to the list it stands in for.
        emptyView.setLinkedView(recyclerView);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getBaseActivity(), 1);
        itemDecoration.setDrawTop(true);
        recyclerView.addItemDecoration(itemDecoration);
        LinearLayoutManager  manager = new LinearLayoutManager(getBaseActivity());
        recyclerView.setLayoutManager(manager);
    }

    private void readIntentArgs() {
        // Loads the current user's record from ChatCache by the session id.
        selfType = ChatCache.getInstance().loadUser(UserSession.userId.longValue(), true).memberType;

        String title = getIntent2().getStringExtra("title");
        String cate = getIntent2().getStringExtra("cate");
        // A missing title or category closes the activity. The remaining lines still set the title
        // and mediaType.
        if (StringUtils.isEmptySafe(title) || StringUtils.isEmptySafe(cate))
            getBaseActivity().finish();

        titleText.setText(title);
        requestParams.mediaType = cate;
    }

    private void bindListeners() {
        View.OnClickListener actionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the title bar layout is given this listener, so a tap there closes the
                // screen.
                if (v.getId() == R.id.bar_title_layout) {
                    getBaseActivity().finish();
                }
            }
        };

        findView(R.id.bar_title_layout).setOnClickListener(actionListener);
        refreshLayout.setOnRefreshListener(refreshListener);
    }

    /**
     * Starts with a fresh, empty listData. The adapter is built only on the first call and is
     * otherwise just notified. The paging state is then reset to the first page and a request is
     * issued.
     */
    private void setupAdapter() {
        listData = new PageResult();
        listData.items = new ArrayList<>();
        if (adapter == null) {
            // The adapter is given listData.items, the same list that replaceData later clears and
            // refills.
            adapter = new AudioHomeListAdapter(getBaseActivity(), listData.items, false, false);
            adapter.setActionListener(actionListener);
            getBaseAdapter().openLoadAnimation();
            // Load-more is driven by scrolling recyclerView to the end of the adapter's rows.
            getBaseAdapter().setOnLoadMoreListener(loadMoreListener, recyclerView);
            recyclerView.setAdapter((RecyclerView.Adapter) adapter);
        }else{
            getBaseAdapter().notifyDataSetChanged();
        }
        getBaseAdapter().setOnItemClickListener(itemClickListener);
        requestParams.sex = selfType;
        isRefresh = false;
        requestParams.offset = 0;
        requestParams.lastId = 0L;
        loadState = 0;
        requestData();
    }

    /**
     * Accepted load-more requests continue from nextCursor. A refused request, while paging is
     * disabled inside the five-minute window, is reported to the adapter as the end of the list.
     */
    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            if (prepareLoad(1)) {
                requestParams.cursor = nextCursor;
                requestData();
            }else{
                getBaseAdapter().loadMoreEnd();
            }
        }
    };

    /**
     * Opens the user info view for the tapped row's UserDetail through DeepLinkRouter.
     */
    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            UserDetail detail = (UserDetail) getBaseAdapter().getData().get(position);
            if (detail != null) {
                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.entityInfoIntent(detail, 0));
            }
        }
    };

    /**
     * Row callback. Type 4 carries a user id in objParam1. Type 1 carries a UserDetail in
     * objParam2 and the row View in objParam3. Types 2 and 3 open TipsDialog modes 11 and 12 for a
     * UserDetail. Values of 0 or below are ignored.
     */
    TripleArgEventCallback actionListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int type, Object objParam1, Object objParam2, Object objParam3) {
            if (type <= 0)
                return;

            switch (type) {
                case 4:
                    if (objParam1 instanceof Long) {
                        long userId = (long)objParam1;
                        if (userId > 0) {
                            // Proceeds only when isLoginRequired() returns true.
                            if (!isLoginRequired()) {
                                return;
                            }

                            UserDetail other = ChatCache.getInstance().loadUser(userId, true);
                            // A memberType of 1 gets the hello dialog. Otherwise the gift
                            // preference decides between sending an order directly and showing
                            // TipsDialog mode 5, whose result goes to talkActionListener.
                            if (other.memberType == 1) {
                                SayHelloDialog d = new SayHelloDialog(getContext());
                                d.bindUser(userId);
                                d.show();
                            }else {
                                if (UserTipsPrefs.isUserAccstedGift())
                                    OrderLauncher.getInstance().sendOrder(userId, getBaseActivity());
                                else {
                                    TipsDialog d = new TipsDialog(getContext(), 5);
                                    d.setData(Long.valueOf(userId));
                                    d.setListener(talkActionListener);
                                    d.show();
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    UserDetail detail = (UserDetail) objParam2;
                    // A tap while a sample plays only resets the row UI and turns auto-resume off.
                    // The new sample is not started.
                    if (isPlaying) {
                        resetPlayer();
                        return;
                    }

                    // Remembers the row so that progress and icon changes go to the row that was
                    // tapped.
                    currentItemView = (View) objParam3;
                    durationText = (TextView) currentItemView.findViewById(R.id.tv_sound_duration);
                    // For the same URL, playback resumes through auto-resume. For a new URL, the
                    // old singleton is released and a new player is set up and started on that
                    // URL.
                    if (playingKey.equals(detail.voice.url)) {
                        SoundPlayer.setAutoResume(true);
                    } else {
                        playDuration = detail.voice.duration;
                        playingKey = detail.voice.url;
                        SoundPlayer.releaseInstance();
                        initSoundPlayer();
                        soundPlayer.play(playingKey);
                    }
                    if (!isPlaying) {
                        // Posts message 2, which swaps the play icon for the playing icon on the
                        // UI thread.
                        notifyPlaying();
                    }
                    break;
                case 2:
                    if (objParam1 instanceof UserDetail) {
                        TipsDialog d = new TipsDialog(getContext(), 11, objParam1, null);
                        d.setListener(talkActionListener);
                        d.show();
                    }
                    break;
                case 3:
                    if (objParam1 instanceof UserDetail) {
                        TipsDialog d = new TipsDialog(getContext(), 12, objParam1, null);
                        d.setListener(talkActionListener);
                        d.show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles dialog results, with the target user id as a Long in objParam1. Type 7 sends an
     * order, 5 attempts an audio call and 6 a video call. Ids of 0 or below do nothing.
     */
    TripleArgEventCallback talkActionListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int type, Object objParam1, Object objParam2, Object objParam3) {
            switch (type) {
                case 7:
                    long userId = (long) objParam1;
                    if (userId > 0) {
                        OrderLauncher.getInstance().sendOrder(userId, getBaseActivity());
                    }
                    break;
                case 5:
                    long userId2 = (long) objParam1;
                    if (userId2 > 0) {
                        UserDetail selfDetail = ChatCache.getInstance().loadUser(UserSession.userId.longValue(), true);
                        UserDetail other = ChatCache.getInstance().loadUser(userId2, true);
                        // With call info, the status picks the step. CALL starts a call with pay 0
                        // and TA_PAY_CALL with pay 1. NEED_REAL prompts certification, and
                        // NEED_REAL_FRIEND prompts with a fallback call. Other statuses show a
                        // tip. Without call info, the call starts with pay 0.
                        if (CallJudge.hasCallInfo(other, selfDetail)) {
                            switch (CallJudge.judgeCallStatus(other, selfDetail)) {
                                case CALL:
                                    startAudioCall(userId2, 0);
                                    break;
                                case NEED_REAL:
                                    showCertifyDialog(R.string.talk_no_real3);
                                    break;
                                case NEED_FRIEND:
                                    DialogHelper.showTipById(getContext(), R.string.talk_sound_need_friend);
                                    break;
                                case NEED_REAL_FRIEND:
                                    showCallAuthDialog(0, userId2);
                                    break;
                                case TA_PAY_CALL:
                                    startAudioCall(userId2, 1);
                                    break;
                                default:
                                    DialogHelper.showTipById(getContext(), R.string.talk_sound_no_line);
                                    break;
                            }
                        } else {
                            startAudioCall(userId2, 0);
                        }
                    }
                    break;
                case 6:
                    long userId3 = (long) objParam1;
                    if (userId3 > 0) {
                        UserDetail selfDetail2 = ChatCache.getInstance().loadUser(UserSession.userId.longValue(), true);
                        UserDetail other2 = ChatCache.getInstance().loadUser(userId3, true);
                        if (CallJudge.hasCallInfo(other2, selfDetail2)) {
                            // Same decision table as the audio branch, but using the video status
                            // and video tip strings.
                            switch (CallJudge.judgeVideoCallStatus(other2, selfDetail2)) {
                                case CALL:
                                    startVideoCall(userId3, 0);
                                    break;
                                case NEED_REAL:
                                    showCertifyDialog(R.string.talk_no_real3);
                                    break;
                                case NEED_FRIEND:
                                    DialogHelper.showTipById(getContext(), R.string.talk_video_need_friend);
                                    break;
                                case NEED_REAL_FRIEND:
                                    showCallAuthDialog(1, userId3);
                                    break;
                                case TA_PAY_CALL:
                                    startVideoCall(userId3, 1);
                                    break;
                                default:
                                    DialogHelper.showTipById(getContext(), R.string.talk_video_no_line);
                                    break;
                            }
                        } else {
                            startVideoCall(userId3, 0);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * During an ongoing call, the user confirms first through showCallDialog. Otherwise the call
     * starts at once.
     */
    public void startAudioCall(long userId, int pay) {
        if (CallManager2.isInCall()) {
            showCallDialog(CallChatTypeEnum.AUDIO, userId, pay);
        } else {
            CallLauncher.startCall(getBaseActivity(), userId, CallChatTypeEnum.AUDIO, pay);
        }
    }

    public void startVideoCall(long userId, int pay) {
        if (CallManager2.isInCall()) {
            showCallDialog(CallChatTypeEnum.VIDEO, userId, pay);
        } else {
            CallLauncher.startCall(getBaseActivity(), userId, CallChatTypeEnum.VIDEO, pay);
        }
    }

    /**
     * Only the ok pick starts the call, with the same type, user and pay that were passed in.
     * Cancel does nothing.
     */
    void showCallDialog(CallChatTypeEnum type, long userId, int pay) {
        PickDialog dialog = new PickDialog(getContext());
        dialog.disableCancel(false);
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessageRes(R.string.soul_matching_me_talk_hint);
        dialog.setCancelable(true);
        dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick pick, PickDialog dialog, Object arg1, Object arg2) {
                if (pick == DialogPick.ok) {
                    CallLauncher.startCall(getBaseActivity(), userId, type, pay);
                }
            }
        });
        dialog.setButtonTextRes(com.torleto.jtycore.R.string.dialog_ok, R.string.dialog_cancel);
        dialog.show();
    }

    /**
     * Serves both events of one dispatcher. The non-sticky event fetches a page with the current
     * requestParams and isRefresh, then queues the result and hands it to the handler. The sticky
     * event carries a Boolean success flag first and the page or an error text second.
     */
    private EventCallback dataListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            if (!event.sticky) {
                EventMessage message = FeedApi.loadRecent(requestParams, isRefresh);
                event.getDispatcher().enqueue(message);
                event.getDispatcher().sendToHandler();

            } else {
                // The refresh spinner is stopped for every result, whether it succeeded or failed.
                refreshLayout.finishRefresh();

                if (event.getFirst() != null) {
                    if (event.getFirst().equals(false)) {
                        loadState = 0;
                        showLoadMoreFail();
                        // If rows are already shown, a failure only shows a tip and keeps the
                        // list. With no rows, the empty view shows the server message or a default
                        // network message, plus a retry hint.
                        if (adapter != null && adapter.getDataCount() > 0)
                            DialogHelper.showTip(getBaseActivity(), event.getSecond() == null ? UiUtils.getString(R.string.http_network_response) : event.getSecond().toString());
                        else {
                            if (event.getSecond() instanceof String && !StringUtils.isEmptySafe(event.getSecond().toString()))
                                emptyView.setMessage(event.getSecond().toString());
                            else
                                emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
                            emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
                            emptyView.setDuideType(1, false);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else if (event.getFirst().equals(true)) {
                        // Marks success and applies the page in append or replace mode.
                        loadState = 2;
                        PageResult data = (PageResult) event.getSecond();
                        onDataLoaded(data);
                    }
                }
            }
        }
    };

    /**
     * prepareLoad(0) switches to refresh mode at offset 0. Clearing the cursor makes the server
     * return the first page.
     */
    private OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh(RefreshLayout layout) {
            if(prepareLoad(0)) {
                nextCursor = null;
                requestParams.cursor = nextCursor;
                requestData();
            }else
                refreshLayout.finishRefresh();
        }
    };

    /**
     * Load-more is refused while pageInfo says paging is disabled and lastTime is at most 300000
     * ms old. For example, 120000 ms ago is refused and 300001 ms ago is allowed. For load-more,
     * offset is the current row count, so 20 rows give offset 20. loadMode is updated even for
     * unknown modes, which return false.
     */
    private boolean prepareLoad(int loadMethod) {
        if (loadMethod == 1 && (listData.pageInfo != null && !listData.pageInfo.enabled && (System.currentTimeMillis() - listData.pageInfo.lastTime) <= 300000)) {
            return false;
        }

        boolean ret = true;
        loadMode = loadMethod;
        switch (loadMethod) {
            case -1:
                isRefresh = false;
                requestParams.offset = 0;
                break;
            case 0:
                isRefresh = true;
                requestParams.offset = 0;
                break;
            case 1:
                isRefresh = false;
                requestParams.offset = getDataCount();
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * Returns 0 when there is no adapter or the list is empty.
     */
    private int getDataCount() {
        int count = 0;
        if (adapter != null) {
            List data = getBaseAdapter().getData();
            if (data != null && data.size() > 0)
                count = data.size();
        }

        return count;
    }

    private BaseQuickAdapter getBaseAdapter() {
        if (adapter != null)
            return (BaseQuickAdapter)adapter;
        else
            return null;
    }

    /**
     * Registers dataListener for both events and starts the deferred dispatch. The listener tells
     * the events apart by event.sticky.
     */
    private void requestData() {
        loadState = 1;
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(dataListener, dataListener);
        dispatcher.dispatchDeferred();
    }

    private void showLoadMoreFail() {
        if (adapter != null)
            getBaseAdapter().loadMoreFail();
    }

    /**
     * After the data change, the empty view is hidden if any rows exist. Otherwise it shows a
     * no-users message with a retry hint.
     */
    private void onDataLoaded(PageResult result) {
        if (loadMode == 1)
            appendData(result);
        else
            replaceData(result);

        if (adapter.getDataCount() > 0)
            emptyView.setVisibility(View.GONE);
        else {
            emptyView.setMessage(UiUtils.getString(R.string.social_tag_find_user_no));
            emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
            emptyView.setDuideType(1, false);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Items are appended only when pageInfo.count is positive and items exist. loadMoreComplete is
     * still called so the adapter can request again.
     */
    private synchronized void appendData(PageResult result) {
        nextCursor = result.nextCursor;
        listData.pageInfo = result.pageInfo;
        if (listData.pageInfo.count > 0 && result.items != null) {
            getBaseAdapter().addData(result.items);
        }

        getBaseAdapter().loadMoreComplete();
    }

    /**
     * Clears and refills the same list the adapter holds, then passes it back through setNewData
     * so the adapter redraws from the first row.
     */
    private synchronized void replaceData(PageResult result) {
        nextCursor = result.nextCursor;
        listData.pageInfo = result.pageInfo;
        listData.items.clear();
        if (listData.pageInfo.count > 0 && result.items != null) {
            listData.items.addAll(result.items);
        }

        getBaseAdapter().setNewData(listData.items);
        getBaseAdapter().loadMoreComplete();
    }

    /**
     * The player's near-ear flag is set on each new instance, and soundListener is added to the
     * instance just created.
     */
    private void initSoundPlayer() {
        soundPlayer = SoundPlayer.getInstance();
        soundPlayer.setNearEar(true);

        soundPlayer.addListener(soundListener);
    }

    /**
     * State 100 marks playback as running. Statuses -1, 2 and 4 reset the row and clear the key
     * and duration, so the next tap loads the sample again.
     */
    SoundStateListener soundListener = new SoundStateListener() {
        @Override
        public void onStateChanged(SoundPlayer player, int state) {
            if (state == 100) {
                isPlaying = true;
            }
        }
        @Override
        public void onProgress(SoundPlayer player, long time) {
            // Remaining whole seconds. A 15000 ms sample at 4200 ms gives 10800 / 1000 = 10.
            long dur = (playDuration - time) / 1000;
            uiHandler.sendMessage(uiHandler.obtainMessage(1, CallStateManager.formatSeconds(dur)));
        }
        @Override
        public void onStatusUpdated(SoundPlayer player, int status) {
            if (status == -1 || status == 2 || status == 4) {
                resetPlayer();
                playingKey = "";
                playDuration = 0L;
            }
        }
    };

    /**
     * Built with the no-argument constructor, so it runs on the looper of the creating thread.
     * Message 1 sets the countdown text. Message 2 marks playback and swaps the row icons, but
     * only while a key is loaded.
     */
    Handler uiHandler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what){
                case 1:
                    if (durationText != null) {
                        String text = (String) msg.obj;
                        if (!StringUtils.isEmptySafe(text)) {
                            durationText.setText(text);
                        }
                    }
                    break;
                case 2:
                    if (!StringUtils.isEmptySafe(playingKey)) {
                        isPlaying = true;
                        if (currentItemView != null) {
                            currentItemView.findViewById(R.id.iv_sound_play).setVisibility(View.GONE);
                            currentItemView.findViewById(R.id.iv_sound_playing).setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                default:break;
            }
            // Messages are still passed on to the default dispatch after handling.
            super.dispatchMessage(msg);
        }
    };

    private void notifyPlaying() {
        if (!StringUtils.isEmptySafe(playingKey))
            uiHandler.sendMessage(uiHandler.obtainMessage(2));
    }

    /**
     * Needs both the row and its label. It restores the play icon and the full length, so 15000 ms
     * shows as 15 seconds.
     */
    private void resetPlayer() {
        if (currentItemView != null && durationText != null) {
            SoundPlayer.setAutoResume(false);
            isPlaying = false;
            currentItemView.findViewById(R.id.iv_sound_play).setVisibility(View.VISIBLE);
            currentItemView.findViewById(R.id.iv_sound_playing).setVisibility(View.GONE);
            long dur = playDuration / 1000;
            durationText.setText(CallStateManager.formatSeconds(dur));
        }
    }

    @Override
    public void pause() {
        super.pause();
        // Only while playing, this resets the UI, clears the key and duration, and releases the
        // SoundPlayer instance when the page pauses.
        if (isPlaying) {
            resetPlayer();
            playingKey = "";
            playDuration = 0L;
            SoundPlayer.releaseInstance();
        }
    }

    /**
     * The ok pick opens the people-authentication view. Cancel does nothing.
     */
    public void showCertifyDialog(int contentText) {
        PickDialog dialog = getConfirmDialog();
        // 认证
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessageRes(contentText);
        dialog.setCancelable(true);
        dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick what, PickDialog dialog, Object arg1, Object arg2) {
                if (what == DialogPick.ok) {
                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                }
            }
        });
        dialog.setButtonTextRes(R.string.get_certified_right_away, R.string.dialog_cancel);
        dialog.show();
    }

    /**
     * The ok pick opens the people-authentication view. Any other pick starts the call with pay 0:
     * type 0 is audio and type 1 is video.
     */
    void showCallAuthDialog(int type, long other) {
        PickDialog dialog = getConfirmDialog();
        // 认证
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessageRes(R.string.talk_no_real);
        dialog.setCancelable(true);
        dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick what, PickDialog dialog, Object arg1, Object arg2) {
                if (what == DialogPick.ok) {
                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                } else {
                    switch (type) {
                        case 0:
                            startAudioCall(other, 0);
                            break;
                        case 1:
                            startVideoCall(other, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        dialog.setButtonTextRes(R.string.get_certified_right_away, R.string.talk_ok);
        dialog.show();
    }

    @Override
    public void destroy() {
        // Releases OrderLauncher after the base teardown.
        super.destroy();
        OrderLauncher.release();
    }
}

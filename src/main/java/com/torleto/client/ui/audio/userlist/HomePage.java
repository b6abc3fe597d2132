/*
 * Shows a row of tabs over a pager of user-list pages, plus one shared voice player for clips
 * tapped in any page. bindData inflates the layout and wires the pager to the tabs. It then reads
 * the category list on a background thread, using the server config when present or else two
 * string arrays. It builds the pages on the UI thread. Changing tab shows and refreshes only the
 * chosen page, and destroys the others. Tapping the "all" tab while it is already current opens a
 * filter dialog whose result goes to that page. Voice state lives in plain fields and reaches the
 * views through uiHandler messages; pause() and tab changes stop playback.
 */
package com.torleto.client.ui.audio.userlist;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.torleto.client.constant.AppController;
import com.torleto.client.constant.ChannelVersionGate;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.AccountManager;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.model.MatchCondition;
import com.torleto.client.model.overt.ClientShieldInfo;
import com.torleto.client.model.page.ContentFilter;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.tools.player.SoundPlayer;
import com.torleto.client.tools.player.SoundStateListener;
import com.torleto.client.ui.adapter.social.HomeChildrenViewAdapter;
import com.torleto.client.ui.comment.SelectDialog;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.CallStateManager;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.SlidingUpViewPager;
import com.torleto.client.widget.layout.HotSlidingTabLayout;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomePage extends BaseUiView {

    private SlidingUpViewPager viewPager;
    private HotSlidingTabLayout tabLayout;

    private HomeChildrenViewAdapter adapter;
    private List<UserListFragment> pages;

    /**
     * True until the first loadFirstTime call, so later calls never build the page again.
     */
    private boolean firstLoad = true;
    boolean dataLoaded = false;

    /**
     * Pager position last reported by onPageSelected; the tab-click check compares it with
     * allTabIndex.
     */
    private int currentTab = 0;
    /**
     * Set by the loader thread and read by buildTabs; only a list built from the local arrays is
     * subject to the main shield switch.
     */
    private boolean fromServer = false;
    /**
     * Category index of the "all" entry while loading, then rewritten by buildTabs to that entry's
     * page index; -1 means no such page, and then the filter dialog's result is ignored.
     */
    private int allTabIndex = -1;

    /**
     * Cached record of the signed-in user, read in buildTabs for its memberType.
     */
    UserDetail coterie;
    /**
     * Created on the first qualifying tab click and reused afterwards, so the filter choices are
     * filled only once.
     */
    private SelectDialog optionDialog;

    public HomePage(BaseActivity activity) {
        super(activity);
    }

    /**
     * Builds the page only on the first call, and only if bindData has not already run; firstLoad
     * is cleared either way.
     */
    public void loadFirstTime() {
        if (firstLoad) {
            if (!dataLoaded) {
                bindData(null);
            }
        }
        firstLoad = false;
    }

    /**
     * The order matters: the views must exist before loadCategories queues the tab build and
     * before bindListeners attaches to tabLayout.
     */
    @Override
    public void bindData(Object data) {
        inflateLayout(R.layout.widget_home_page);

        initViews();
        loadCategories();

        bindListeners();
        dataLoaded = true;
    }

    private void initViews() {
        viewPager=(SlidingUpViewPager) findView(R.id.coterie_pager);
        tabLayout =(HotSlidingTabLayout) findView(R.id.coterie_tabs);
        adapter = new HomeChildrenViewAdapter(getBaseActivity());
        viewPager.setAdapter(adapter);
        tabLayout.setViewPager(viewPager);
    }

    /**
     * The user record is loaded on the calling thread. The category list is assembled off it, and
     * only the hand-off to buildTabs runs on the UI thread.
     */
    private void loadCategories(){
        coterie = ChatCache.getInstance().loadUser(UserSession.userId, true);
        new Thread() {
            @Override
            public void run() {
                if (PlatformContext.isLoggedIn()) {
                    setName("JTY-MHomePage");
                }
                List<ContentFilter> itemList = ConfigStore.getItemList();
                // A null or empty server list falls back to the built-in arrays. The category
                // array must be at least as long as the title array, because both are read with
                // the same index.
                if (itemList == null || itemList.size() <= 0) {
                    itemList = new ArrayList<>();
                    List<String> arrayLst = Arrays.asList(UiUtils.getStringArray(com.torleto.jtycore.R.array.main_home_page_lst_title));
                    List<String> arrayCate = Arrays.asList(UiUtils.getStringArray(com.torleto.jtycore.R.array.main_home_page_lst_cate));
                    for (int i = 0; i < arrayLst.size(); i++) {
                        if(arrayCate.get(i).equals("all")){
                            allTabIndex=i;
                        }
                        ContentFilter contentItem = new ContentFilter();
                        contentItem.type = arrayCate.get(i);
                        contentItem.label = arrayLst.get(i);
                        // Only the fifth and sixth fallback entries are flagged as having more.
                        if (i == 4 || i == 5) {
                            contentItem.hasMore = true;
                        }

                        // Fixed page sizes for the first eight fallback entries; any entry past
                        // index 7 keeps the default of ContentFilter.
                        switch (i) {
                            case 0:
                                contentItem.pageSize = 5;
                                break;
                            case 1:
                                contentItem.pageSize = 2;
                                break;
                            case 2:
                                contentItem.pageSize = 1;
                                break;
                            case 3:
                                contentItem.pageSize = 3;
                                break;
                            case 4:
                                contentItem.pageSize = 3;
                                break;
                            case 5:
                                contentItem.pageSize = 4;
                                break;
                            case 6:
                                contentItem.pageSize = 1;
                                break;
                            case 7:
                                contentItem.pageSize = 1;
                                break;
                            default:
                                break;
                        }

                        itemList.add(contentItem);
                    }
                    fromServer = false;
                } else {//服务器存在数据
                    // Server categories are kept as they come, except that the "all" entry gets a
                    // ▼ suffix on its label and its index recorded.
                    for(int i=0;i<itemList.size();i++){
                        if(itemList.get(i).isAll()){
                            itemList.get(i).label+="▼";
                            allTabIndex=i;
                        }
                    }
                    fromServer = true;
                }

                // 生成页面列表
                List<ContentFilter> tabsReady = itemList;
                // The pages are views, so they are built and handed to the adapter on the UI
                // thread once the list is ready.
                getBaseActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean published = buildTabs(tabsReady);
                        if (published) {
                            adapter.setPages(pages);
                            // The first page is refreshed directly, because selecting item 0 when
                            // the pager is already there may not raise onPageSelected.
                            if (pages.size() > 0) {//首次加载默认显示第一页
                                pages.get(0).refreshIfNeeded();
                                viewPager.setCurrentItem(0);
                            }
                            tabLayout.notifyDataSetChanged();
                        }
                    }
                });
            }
        }.start();
    }

    private void bindListeners(){
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            // Switching tabs stops any clip first, so the icon and duration of an item on the old
            // page are restored before it goes out of view.
            @Override
            public void onPageSelected(int position) {
                if (playing) {
                    resetPlaying();
                    playingId = "";
                    playingDuration = 0;
                    SoundPlayer.releaseInstance();
                }
                currentTab = position;
                // Only the selected page stays alive; every other page is hidden and destroyed,
                // and it reloads through refreshIfNeeded when chosen again.
                if (pages != null) {
                    for (int i = 0; i < pages.size(); i++) {
                        if (i == position) {
                            pages.get(i).setVisibility2(View.VISIBLE);
                            //处理索引，刷新对应的数据
                            pages.get(i).refreshIfNeeded();
                        } else {
                            pages.get(i).setVisibility2(View.GONE);
                            //处理索引，销毁最近不访问的页面数据
                            pages.get(i).destroy();
                        }
                    }
                }
            }
        });

        tabLayout.setOnClickListener(new IntEventCallback() {
            @Override
            public void onIntEvent(int msgId, Object param1) {
                // msgId 1 carries the tapped tab index. The dialog opens only on a second tap of
                // the "all" tab, never when first switching to it.
                if(msgId==1&&param1 instanceof Integer){
                    int index=(Integer)param1;
                    if(index==allTabIndex&&currentTab==allTabIndex){//点击all选项的时候
                        if(optionDialog==null){
                            optionDialog=new SelectDialog(getBaseActivity(),1);
                            optionDialog.fillType1(AccountManager.getAccountFilter(1));
                            optionDialog.setListener(dialogListener);
                            optionDialog.show();
                        }else{
                            optionDialog.show();
                        }
                    }
                }

            }
        });

    }


    TripleArgEventCallback dialogListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int msgId, final Object param1, final Object param2, Object param3) {
            if (msgId == 1) {
                // The "all" page may have been skipped in buildTabs, leaving allTabIndex at -1.
                // The filter in param1 is applied with true as the second argument.
                if (allTabIndex >= 0) {
                    MatchCondition userFilter = (MatchCondition) param1;
                    pages.get(allTabIndex).applyFilter(userFilter, true);
                }
            }
        }
    };

    /**
     * Runs on the UI thread and builds pages only when none exist yet. It returns true only if at
     * least one page was created; a second call returns false and leaves the pages as they are.
     */
    private boolean buildTabs(List<ContentFilter> itemList) {
        boolean updated = false;
        if (this.pages == null) {
            int pageCount = 0;
            int allPageIndex = -1;
            this.pages = new ArrayList<UserListFragment>();
            ClientShieldInfo shieldInfo = AppController.getShieldInfo();

            for (int i = 0; i < itemList.size(); i++) {
                // 按屏蔽设置跳过精选或视频分类
                if (itemList.get(i).isExcellent() || itemList.get(i).isVideo()) {
                    // Only "excellent" and video categories can be skipped: either kind when the
                    // local list is in use and the main shield is on, and video also for
                    // memberType 2 or when the channel gate reports shielding.
                    if ((fromServer == false && shieldInfo.m_mainShield == true) || (coterie.memberType == 2 && itemList.get(i).isVideo()) || (itemList.get(i).isVideo() && !ChannelVersionGate.isNotShieldedA())) {
                        continue;
                    }
                }
                UserListFragment page = new UserListFragment(getBaseActivity(), itemList.get(i));
                page.registerListener(playClickListener);
                // Category and page indexes drift apart once a tab is skipped. For example,
                // categories 0-5 with 1 skipped and "all" at 3 puts the "all" page at index 2.
                if (i == allTabIndex) {
                    allPageIndex = pageCount;
                }
                pages.add(page);
                pageCount++;
            }
            allTabIndex = allPageIndex;

            if (pageCount> 0) {
                updated = true;
            }
        }

        return updated;
    }


    // 音频播放器
    private SoundPlayer audioPlayer = null;
    /**
     * Set true by the player state 100 or by handler message 2, and cleared by resetPlaying.
     */
    private boolean playing = false;
    /**
     * Voice url of the last clip started; it is kept after a stop so a second tap on the same clip
     * resumes it instead of restarting.
     */
    private String playingId = "";
    /**
     * Length of the current clip, divided by 1000 for display, so it is treated as milliseconds.
     */
    private long playingDuration = 0;
    private View soundItemView;
    private TextView durationText;

    /**
     * Items report taps with msgId 1, the UserDetail in param2 and the item view in param3. A tap
     * while anything is playing stops it, whichever item was tapped.
     */
    TripleArgEventCallback playClickListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int msgId, final Object param1, final Object param2, final Object param3) {
            if (param3 == null || !(param3 instanceof View)) {
                return;
            }
            if (msgId == 1) {
                UserDetail user = (UserDetail) param2;
                if (playing) {
                    resetPlaying();
                } else {
                    soundItemView = (View) param3;
                    durationText = soundItemView.findViewById(R.id.tv_sound_duration);
                    // Same url as before: only auto-resume is turned back on. A new url releases
                    // the shared player singleton and creates a fresh one with this page's
                    // listener before playing.
                    if (playingId.equals(user.voice.url)) {
                        audioPlayer.setAutoResume(true);
                    } else {
                        playingDuration = user.voice.duration;
                        playingId = user.voice.url;
                        SoundPlayer.releaseInstance();
                        initPlayer();
                        audioPlayer.play(playingId);
                    }
                    // The playing icons are set through the handler, only when a url is known, so
                    // the view change goes through the UI queue.
                    if (!playing) {
                        notifyPlayingState();
                    }
                }
            }
        }
    };

    /**
     * Routes audio to the earpiece and registers playerListener, which feeds the countdown and the
     * stop handling.
     */
    private void initPlayer() {
        audioPlayer = SoundPlayer.getInstance();
        audioPlayer.setNearEar(true);
        audioPlayer.addListener(playerListener);
    }

    /**
     * Posts message 2, which sets playing and swaps the item to its playing icon.
     */
    private void notifyPlayingState() {
        if (!StringUtils.isEmptySafe(playingId)) {
            uiHandler.sendMessage(uiHandler.obtainMessage(2));
        }
    }


    // 重置播放状态
    private void resetPlaying() {
        // Nothing to restore until a clip has been tapped, since the item view and its duration
        // label come from that tap.
        if (null == soundItemView || null == durationText) {
            return;
        }

        // 停止当前播放声音
        audioPlayer.setAutoResume(false);

        playing = false;
        soundItemView.findViewById(R.id.iv_sound_play).setVisibility(View.VISIBLE);
        soundItemView.findViewById(R.id.iv_sound_playing).setVisibility(View.GONE);

        // The label goes back to the full length. For example, 65000 gives 65 seconds, formatted
        // by formatSeconds.
        long duration = playingDuration / 1000;
        durationText.setText(CallStateManager.formatSeconds(duration));
    }

    // 音频播放器监听器
    SoundStateListener playerListener = new SoundStateListener() {
        // Status 100 is the only state that marks playback as running here.
        @Override
        public void onStateChanged(SoundPlayer mp, int status) {
            if (status == 100) {
                playing = true;
            }
        }

        @Override
        public void onProgress(SoundPlayer mp, long position) {
            // Shows the time left, not the time played. For example, 65000 minus a position of
            // 20000 is 45 seconds. It goes through uiHandler because this callback may not run on
            // the UI thread.
            long seconds = (playingDuration - position) / 1000;
            uiHandler.sendMessage(uiHandler.obtainMessage(1, CallStateManager.formatSeconds(seconds)));
        }

        @Override
        public void onStatusUpdated(SoundPlayer mp, int status) {
            // On these three statuses the item is reset and the url is forgotten, so the next tap
            // on that clip starts a new play instead of resuming.
            if (status == -1 || status == 2 || status == 4) {
                resetPlaying();
                playingId = "";
                playingDuration = 0;
            }
        }
    };

    /**
     * Bound to the looper of the thread that constructs HomePage. Message 1 sets the countdown
     * text and message 2 shows the playing state; both do nothing when the view or url they need
     * is missing.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(@androidx.annotation.NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    if (null != durationText) {
                        String duration = (String) msg.obj;
                        if (!StringUtils.isEmptySafe(duration)) {
                            durationText.setText(duration);
                        }
                    }
                    break;
                case 2:
                    if (!StringUtils.isEmptySafe(playingId)) {
                        playing = true;
                        if (null != soundItemView) {
                            soundItemView.findViewById(R.id.iv_sound_play).setVisibility(View.GONE);
                            soundItemView.findViewById(R.id.iv_sound_playing).setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }

            // The custom handling runs before super, so normal delivery still happens for any
            // message.
            super.dispatchMessage(msg);
        }
    };

    /**
     * Playback is stopped and the player released when the screen pauses, so the clip does not
     * keep playing in the background.
     */
    @Override
    public void pause() {
        super.pause();
            // 取消当前播放，防止出现后台播放声音
            if (playing) {
                resetPlaying();
                playingId = "";
                playingDuration = 0;
                SoundPlayer.releaseInstance();
            }
    }
}

/*
 * Builds a two-tab feed screen (new, follow) inside a sliding-up panel, with a tips gallery above
 * it and a shared sound player bar. ensureLoaded runs bindData while loaded is false; bindData
 * inflates the layout, finds the views, builds the pages, attaches the listeners and subscribes to
 * a pipe event. The selected tab takes over the shared refresh layout, the panel's scrollable view
 * and pageEventListener, and a tab switch resets playback on both tabs. Pages report playback
 * start and stop through soundListener. The player bar reports progress, close, reset and start
 * back, and these reach the current tab only while soundActive is true.
 */
package com.torleto.client.ui.community;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.feed.Stats;
import com.torleto.client.ui.adapter.viewGroupPaper.TabCardPaperAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.ui.dynamic.detail.DynamicPaperListPage;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.PublicSoundPlayLayout;
import com.torleto.client.widget.RoundTabLayout;
import com.torleto.client.widget.SlidingUpViewPager;
import com.torleto.client.widget.TipsGalleryLayout;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.slidingUpPanel.SlidingUpPanelLayout;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class DynamicFragment extends BaseDialogPresenter {

    private SlidingUpViewPager viewPager;
    private TabCardPaperAdapter pagerAdapter;
    private RoundTabLayout tabLayout;
    private ViewPagerSwipeRefreshLayout refreshLayout;
    private SlidingUpPanelLayout slidingPanel;
    private TipsGalleryLayout tipsGallery;
    private PublicSoundPlayLayout soundPlayLayout;

    private List<ViewGroup> pages = null;
    DynamicPaperListPage newTab, followTab;
    /**
     * Guards setupPages so that the pages are created and the first tab is loaded only once per
     * instance.
     */
    boolean initialized = false;

    /**
     * Set to true when a page reports that playback has started. It is cleared on every tab
     * change, on pause and on a resume that consumes attached, and player-bar events are forwarded
     * to a tab only while it is true.
     */
    private boolean soundActive = false;

    private boolean autoLoad = true;
    boolean loaded = false;

    public DynamicFragment(BaseActivity activity) {
        super(activity);
    }

    public void ensureLoaded() {
        if (autoLoad && !loaded) {
            bindData(null);
        }
    }

    @Override
    public void bindData(Object data) {
        inflateLayout(R.layout.widget_community_dynamic);

        initViews();
        setupPages();
        bindListeners();
        registerPipe();

        loaded = true;
    }

    private void initViews() {
        refreshLayout = (ViewPagerSwipeRefreshLayout) findView(R.id.swipeLayout);
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableOverScrollDrag(false);
        slidingPanel = (SlidingUpPanelLayout) findView(R.id.main_content);
        slidingPanel.setShadowHeight(0);
        viewPager = (SlidingUpViewPager) findView(R.id.paper_sub_viewpager);
        tabLayout = (RoundTabLayout) findView(R.id.list_bar_tabs);
        tabLayout.setupWithViewPager(viewPager);
        pagerAdapter = new TabCardPaperAdapter(getBaseActivity(), 14);
        viewPager.setAdapter(pagerAdapter);

        // showTips may register layoutListener, which reads slidingPanel when it fires;
        // slidingPanel is assigned above, so this order is needed.
        showTips();

        soundPlayLayout = (PublicSoundPlayLayout) findView(R.id.layout_sound_play);
    }

    private void setupPages() {
        // initialized is set straight away, so any later call returns without rebuilding or
        // reloading the pages.
        if(!initialized) {
            initialized = true;
            if (pages == null) {
                pages = new ArrayList<ViewGroup>();


                newTab = new DynamicPaperListPage(getBaseActivity(), "new");
                // Each page gets soundListener, so playback started or stopped inside either tab
                // reaches this screen's player bar.
                newTab.setPlayCallback(soundListener);
                pages.add(newTab.getContainer());

                followTab = new DynamicPaperListPage(getBaseActivity(), "follow");
                followTab.setPlayCallback(soundListener);
                pages.add(followTab.getContainer());

                pagerAdapter.setViews(pages);
                initialized = true;
            }

            if(initialized) {
                newTab.loadData();
                viewPager.setCurrentItem(0);
                newTab.setRefreshLayout(refreshLayout);
                // The panel tracks the selected tab's RecyclerView; pageEventListener lets that
                // tab re-enable panel touch after an expansion.
                slidingPanel.setScrollableView(newTab.getRecyclerView());

                newTab.setListener(pageEventListener);
                newTab.addScrollListener();
            }
        }
    }

    TripleArgEventCallback soundListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int id, Object p1, Object p2, Object p3) {
            // Ids of zero or below are ignored, and so is any id other than 1 or 2.
            if (id <= 0) {
                return;
            }
            switch (id) {
                case 1: // 开始播放
                    soundActive = true;
                    soundPlayLayout.setVisibility(View.VISIBLE);
                    // p1 must be a Stats for a start event, or the cast throws ClassCastException;
                    // case 2 hides the bar but leaves soundActive unchanged.
                    Stats paper = (Stats)p1;
                    soundPlayLayout.setUserInfo(paper);
                    break;
                case 2: // 播放停止
                    soundPlayLayout.setVisibility(View.GONE);
                    soundPlayLayout.updatePlayState(false);
                    break;
            }
        }
    };

    private void bindListeners() {
        slidingPanel.addPanelSlideListener(panelSlideListener);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                if(pages == null)return;
                // Cleared before switching, so player-bar events reach the new tab only after that
                // tab reports a fresh playback start.
                soundActive = false;
                switch (position) {
                    case 0:
                        newTab.loadData();
                        // Both tabs reset playback, so audio from the tab being left does not
                        // carry over to the new tab.
                        newTab.resetPlayback();
                        newTab.setRefreshLayout(refreshLayout);
                        followTab.resetPlayback();
                        slidingPanel.setScrollableView(newTab.getRecyclerView());
                        newTab.setListener(pageEventListener);
                        newTab.addScrollListener();
                        break;
                    case 1:
                        // On a refused login, setCurrentItem(0) fires onPageSelected(0), which
                        // rebinds the new tab; the return skips loading the follow tab.
                        if (!UserSession.requireLogin(getBaseActivity(), true, true, 3)) {
                            viewPager.setCurrentItem(0);
                            return;
                        }

                        followTab.loadData();
                        followTab.resetPlayback();
                        followTab.setRefreshLayout(refreshLayout);
                        newTab.resetPlayback();
                        slidingPanel.setScrollableView(followTab.getRecyclerView());
                        followTab.setListener(pageEventListener);
                        followTab.addScrollListener();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });

        // The player bar reports 1 with play progress in p1 as a Long, 2 when closed, 3 to reset,
        // and 4 when playback starts. Except for 2, each event goes only to the tab at
        // getCurrentItem and only while soundActive is true. A p1 that is not a Long throws on the
        // cast, and a null p1 throws on unboxing.
        soundPlayLayout.setListener(new TripleArgEventCallback() {
            @Override
            public void onTripleEvent(int id, Object p1, Object p2, Object p3) {
                if(id <= 0) {return;}
                switch (id) {
                    case 1:
                        if(soundActive) {
                            switch (viewPager.getCurrentItem()) {
                                case 0:
                                    newTab.showPlayTime(((Long) p1).longValue());
                                    break;
                                case 1:
                                    followTab.showPlayTime(((Long) p1).longValue());
                                    break;
                            }
                        }
                        break;
                    case 2:
                        soundPlayLayout.setVisibility(View.GONE);
                        soundPlayLayout.resetPlayer();
                        break;
                    case 3:
                        if(soundActive) {
                            switch (viewPager.getCurrentItem()) {
                                case 0:
                                    newTab.resetPlayback();
                                    break;
                                case 1:
                                    followTab.resetPlayback();
                                    break;
                            }
                        }
                        break;

                    case 4:
                        if(soundActive) {
                            switch (viewPager.getCurrentItem()) {
                                case 0:
                                    newTab.onPlayStarted();
                                    break;
                                case 1:
                                    followTab.onPlayStarted();
                                    break;
                            }
                        }
                        break;
                }

            }
        });
    }



    /**
     * Below half-open the refresh gesture is re-enabled; for example offset 0.3 enables it, while
     * 0.7 changes nothing. Full expansion turns off both panel touch and refresh, and touch comes
     * back only when the current tab sends event 1 to pageEventListener.
     */
    SlidingUpPanelLayout.PanelSlideListener panelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            if (slideOffset < 0.5) {
                refreshLayout.setEnableRefresh(true);
            }
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                slidingPanel.setTouchEnabled(false);

                refreshLayout.setEnableRefresh(false);
            }
        }
    };

    /**
     * True when the gallery shows dynamic tips; when false, the layout listener forces the panel
     * offset to 0 so the panel keeps its full height.
     */
    private boolean tipsMarquee = true;
    IntEventCallback pageEventListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int id, Object p1) {
            if(id == 1) {
                slidingPanel.setTouchEnabled(true);
            }
        }
    };

    private int panelOffset = 0;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // The listener keeps firing on every layout pass until the gallery is taller than 25
            // px, then removes itself. With a panel 1800 px high and a gallery 60 px high, the
            // panel height becomes 1740 and the listener detaches. With a gallery 0 px high, the
            // panel height stays 1800 and the listener stays registered.
            panelOffset = tipsGallery.getHeight();

            if(panelOffset > 25) {
                tipsGallery.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }

            if(!tipsMarquee) {
                panelOffset = 0;
            }

            int h = slidingPanel.getHeight() - panelOffset;
            slidingPanel.setPanelHeight(h);
        }

    };

    private void showTips() {
        // Tips are set up only for a positive user id. The gallery is looked up once, and each
        // call registers layoutListener again so the panel height is measured anew.
        if(UserSession.userId > 0) {
            if (tipsGallery == null) {
                tipsGallery = (TipsGalleryLayout) findView(R.id.layout_tips_gallery);
            }
            if (tipsGallery.showDynamicTips()) {
                tipsGallery.setIsMarquee(true);
                tipsGallery.setHornVisible(true);
                tipsGallery.setTextColor(UiUtils.getColor(R.color.top_tips_text_color));
                tipsMarquee = true;
            } else {
                tipsMarquee = false;
            }

            tipsGallery.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    private void registerPipe() {
        SubscriptionRegistry msgSubscription = new SubscriptionRegistry();
        // Events on id 189 carry a "nofince" extra: 169 sets the attached flag for the next
        // resume, and 170 runs showTips again; any other value, or -1 when the extra is missing,
        // is ignored.
        msgSubscription.subscribe(189, new IdEventCallback() {
            @Override
            public void onEvent(Integer notify, Object parameter, Object tag) {
                if (parameter instanceof Intent) {
                    Intent intent = (Intent)parameter;
                    int messageType = intent.getIntExtra("nofince", -1);
                    switch (messageType) {
                        case 169:
                            attached = true;
                            break;
                        case 170:
                            showTips();
                            break;
                    }
                }
            }
        });
        registerListener(msgSubscription);
    }

    private void hideSoundPlayer() {
        // soundPlayLayout is assigned only in initViews, so the null check lets destroy run before
        // bindData.
        if (soundPlayLayout != null) {
            soundPlayLayout.setVisibility(View.GONE);
            soundPlayLayout.updatePlayState(false);
            soundPlayLayout.resetPlayer();
        }
    }

    @Override
    public void pause() {
        // Pausing resets playback in both tabs and resets the gallery, and it clears soundActive
        // so that player-bar events stop reaching the tabs.
        super.pause();
        if(newTab != null) {
            newTab.resetPlayback();
        }
        if(followTab != null) {
            followTab.resetPlayback();
        }
        if(tipsGallery != null) {
            tipsGallery.reset();
        }
        soundActive = false;
    }

    @Override
    public void resume() {
        super.resume();
        // The attached flag is consumed once here: both tabs reload their lists and soundActive is
        // cleared; the gallery is stopped on every resume.
        if(attached) {
            attached = false;
            if(newTab != null) {
                newTab.refreshList();
            }
            if(followTab != null) {
                followTab.refreshList();
            }
            soundActive = false;
        }
        if(tipsGallery != null) {
            tipsGallery.stopScroll();
        }
    }

    @Override
    public void destroy() {
        // Both tabs are destroyed if they were created, and the sound player is hidden and reset
        // last.
        super.destroy();
        if(newTab != null) {
            newTab.destroy();
        }
        if(followTab != null) {
            followTab.destroy();
        }
        if(tipsGallery != null) {
            tipsGallery.startScroll();
        }
        hideSoundPlayer();
    }

}

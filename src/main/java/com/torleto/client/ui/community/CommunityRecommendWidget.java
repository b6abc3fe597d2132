/*
 * Builds a community screen: a header made of a topic list and ad banners sits above a sliding-up
 * panel that holds a two-page ViewPager with tabs and one shared swipe-refresh layout. bindData
 * inflates the layout and then wires the views, banners, pages, listeners and event subscriptions,
 * in that order. A global layout listener measures the header and sizes the panel and each page's
 * top offset from it; panel state changes later switch that offset between the header height and
 * zero. Play events from the first page drive a shared SoundPlayer, whose listener sends the
 * remaining time back to that page.
 */
package com.torleto.client.ui.community;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.torleto.client.model.feed.Stats;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.tools.HomeNavigator;
import com.torleto.client.tools.player.SoundPlayer;
import com.torleto.client.tools.player.SoundStateListener;
import com.torleto.client.ui.adapter.viewGroupPaper.TabCardPaperAdapter;
import com.torleto.client.ui.dynamic.detail.DynamicPaperListPage;
import com.torleto.client.ui.topic.TopicPaperListPage;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.AdBannerLayout;
import com.torleto.client.widget.CommunityTopicList;
import com.torleto.client.widget.RoundTabLayout;
import com.torleto.client.widget.SlidingUpViewPager;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.slidingUpPanel.SlidingUpPanelLayout;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;

import java.util.ArrayList;
import java.util.List;

public class CommunityRecommendWidget extends BaseUiView {
	private SlidingUpPanelLayout slidingPanel;
	private RoundTabLayout tabLayout;
	private LinearLayout topLayout;
	private SlidingUpViewPager viewPager;
	private TabCardPaperAdapter pagerAdapter;
	private List<ViewGroup> pageViews;
	private CommunityTopicList topicList;
	private ViewPagerSwipeRefreshLayout refreshLayout;
	private AdBannerLayout adBanner;

	private int topHeight = 0;
	private boolean autoLoad = true;
	boolean loaded = false;
	private DynamicPaperListPage commPage;
	private TopicPaperListPage hotPage;

	private boolean adVisible = false;
	/**
	 * Runs on each layout pass of whichever view it was added to, the banner when ads show and the
	 * header otherwise. It removes itself only once the header height falls strictly between 100
	 * and 700; outside that range it keeps recomputing on every pass.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			topHeight = topLayout.getHeight();
			// Stop listening once the header has a plausible height
			if (topHeight > 100 && topHeight < 700) {
				if (adVisible) {
					adBanner.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
				} else {
					topLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
				}
			}
			// The collapsed panel shows everything below the header. For example, a 1800 px panel
			// under a 400 px header gets a 1400 px panel height.
			int panelHeight = slidingPanel.getHeight() - topHeight;
			slidingPanel.setPanelHeight(panelHeight);
			// Pages stay null until setupPages creates them, so each one is checked first.
			if (commPage != null) commPage.setDynamicHeight(topHeight);
			if (hotPage != null) hotPage.setDynamicHeight(topHeight);
		}
	};

	// Playback
	private SoundPlayer audioManager = null;
	private boolean played = false;
	private String currentTopicId = "";
	private long currentTopicTime = 0;
	boolean darkMode = true;

	public CommunityRecommendWidget(BaseActivity baseActivity) {
		super(baseActivity);
	}

	public void load() {
		// Repeated calls do nothing once bindData has set loaded.
		if (autoLoad && !loaded) {
			bindData(null);
		}
	}

	@Override
	public void bindData(Object data) {
		inflateLayout(R.layout.widget_community_recommend);
		// initViews has to run first because every later step uses the fields it fills.
		initViews();
		setupBanner();
		setupPagerListener();
		registerEvents();
		loaded = true;
	}

	private void initViews() {
		refreshLayout = (ViewPagerSwipeRefreshLayout) findView(R.id.swipeLayout);
		refreshLayout.setEnableLoadMore(false);
		refreshLayout.setEnableAutoLoadMore(false);

		topLayout = (LinearLayout) findView(R.id.layout_top);

		viewPager = (SlidingUpViewPager) findView(R.id.paper_sub_viewpager);
		topicList = (CommunityTopicList) findView(R.id.widget_cate_list);
		tabLayout = (RoundTabLayout) findView(R.id.list_bar_tabs);
		tabLayout.setupWithViewPager(viewPager);

		slidingPanel = (SlidingUpPanelLayout) findView(R.id.main_content);
		slidingPanel.setShadowHeight(0);

		pagerAdapter = new TabCardPaperAdapter(getBaseActivity(), 20);
		viewPager.setAdapter(pagerAdapter);

		adBanner = (AdBannerLayout) findView(R.id.wb_ad_layout);
	}

	private void setupBanner() {
		topicList.loadTopics();

		// adVisible becomes true if either banner was added. Both calls always run, so the second
		// banner is tried even when the first one succeeded.
		adVisible = adBanner.addWebBanner(12);
		boolean result = adBanner.addBanner(13, false);
		adVisible = adVisible ? true : result;

		// Listening on the banner when ads show means a change in banner size also triggers a new
		// header measurement.
		if (adVisible) {
			adBanner.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		} else {
			topLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		}

		setupPages();
	}

	private void setupPages() {
		boolean refreshFirst = false;
		// pageViews is null only on the first run, so later calls skip creating the pages and the
		// initial wiring.
		if (pageViews == null) {
			commPage = new DynamicPaperListPage(getBaseActivity(), "comm");
			commPage.setPlayCallback(commEventListener);
			hotPage = new TopicPaperListPage(getBaseActivity(), "hot");
			pageViews = new ArrayList<>();
			pageViews.add(commPage.getContainer());
			pageViews.add(hotPage.getContainer());
			pagerAdapter.setViews(pageViews);

			refreshFirst = true;
		}

		if (refreshFirst) {
			// loadData builds the page's list first; the listeners below need it
			commPage.loadData();
			commPage.addScrollListener();
			commPage.setRefreshLayout(refreshLayout);

			// setupPagerListener runs after this, so the page-change listener never sees this
			// first selection; the first page is wired here directly instead.
			viewPager.setCurrentItem(0);
			slidingPanel.setScrollableView(commPage.getRecyclerView());
			commPage.setListener(pageEventListener);
		}
	}

	/**
	 * States other than COLLAPSED or EXPANDED, such as mid-drag, leave the page offsets unchanged.
	 */
	private void updatePagesHeight() {
		if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
			if (commPage != null) {
				commPage.setDynamicHeight(topHeight);
			}
			if (hotPage != null) {
				hotPage.setDynamicHeight(topHeight);
			}
		} else if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
			if (commPage != null) {
				commPage.setDynamicHeight(0);
			}
			if (hotPage != null) {
				hotPage.setDynamicHeight(0);
			}
		}
	}

	private void setupPagerListener() {
		slidingPanel.addPanelSlideListener(panelListener);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}


			@Override
			public void onPageSelected(int position) {
				if (pageViews != null) {
					switch (position) {
						case 0:
							commPage.addScrollListener();
							commPage.setRefreshLayout(refreshLayout);
							slidingPanel.setScrollableView(commPage.getRecyclerView());
							commPage.setListener(pageEventListener);
							commPage.loadData();
							break;
						case 1:
							hotPage.lazyLoad();
							hotPage.addScrollListener();
							hotPage.setRefreshLayout(refreshLayout);
							slidingPanel.setScrollableView(hotPage.getRecyclerView());
							hotPage.setEventListener(pageEventListener);
							break;
					}
				}
			}


		});
	}


	SlidingUpPanelLayout.PanelSlideListener panelListener = new SlidingUpPanelLayout.PanelSlideListener() {
		@Override
		public void onPanelSlide(View panel, float slideOffset) {
			// Pull-to-refresh comes back once the panel slides below a 0.20 offset. Reaching
			// EXPANDED turns it off again.
			if (slideOffset < 0.20) {
				refreshLayout.setEnableRefresh(true);
			}
		}

		@Override
		public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

			// While expanded, the panel stops taking touch so the inner list can scroll. Event 1
			// from a page, handled by pageEventListener, gives touch back to the panel.
			if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
				slidingPanel.setTouchEnabled(false);
				refreshLayout.setEnableRefresh(false);
			}

			updatePagesHeight();


		}


	};

	IntEventCallback pageEventListener = new IntEventCallback() {
		@Override
		public void onIntEvent(int event, Object arg) {
			switch (event) {
				case 1:
					slidingPanel.setTouchEnabled(true);
					break;
			}
		}
	};

	TripleArgEventCallback commEventListener = new TripleArgEventCallback() {
		@Override
		public void onTripleEvent(int event, Object obj1, Object obj2, Object obj3) {
			// Event 1 starts playback and event 2 stops it; other events are ignored.
			switch (event) {
				case 1:
					initPlayer();
					// obj1 has to be a Stats whose rewards list holds at least one entry. The
					// first reward's url serves as the topic id and its duration as the total
					// time.
					Stats stats = (Stats) obj1;
					// A new topic releases the current player, fetches it again and plays the new
					// url. The same topic only re-enables auto-resume.
					if (!currentTopicId.equals(stats.rewards.get(0).url)) {
						currentTopicId = stats.rewards.get(0).url;
						currentTopicTime = stats.rewards.get(0).duration;
						SoundPlayer player = null;
						if (audioManager != null) {
							player = audioManager;
							player.releaseInstance();
							initPlayer();
							audioManager.play(currentTopicId);
						}
					} else {
						SoundPlayer.setAutoResume(true);
					}
					played = true;
					break;
				case 2:
					updatePlayback(false);
					break;
			}
		}
	};

	SoundStateListener playerListener = new SoundStateListener() {
		@Override
		public void onProgress(SoundPlayer player, long millis) {
			// Integer division truncates. For example, a 90000 ms duration at 30500 ms progress
			// shows 59 seconds.
			long remain = (currentTopicTime - millis) / 1000;
			commPage.showPlayTime(remain);
		}

		@Override
		public void onStatusUpdated(SoundPlayer player, int status) {
			switch (status) {
				// These three statuses share one path. Clearing currentTopicId makes the next play
				// of the same topic count as new, and the page is reset to show the full duration.
				case -1:
				case 2:
				case 4:
					currentTopicId = "";
					long remain = currentTopicTime / 1000;
					commPage.showPlayTime(remain);
					updatePlayback(true);
					break;
			}
		}

		@Override
		public void onStateChanged(SoundPlayer player, int stateCode) {
			if (stateCode == 100) {
				played = true;
			}
		}
	};

	private void initPlayer() {
		// The previous reference is kept so the listener is added only when getInstance returns a
		// different player.
		SoundPlayer player = audioManager;
		audioManager = SoundPlayer.getInstance();
		// The near-ear setting follows the stored user flag each time the player is fetched; the
		// listener is added once to each shared player.
		darkMode = UserSettingsDao.isFlag7();
		audioManager.setNearEar(darkMode);
		if (audioManager != player) audioManager.addListener(playerListener);
	}

	/**
	 * Nothing happens until a player has been fetched. A finished track marks the player as not
	 * playing; a stop that did not come from finishing turns off auto-resume. Both paths reset the
	 * page's playback view and clear played.
	 */
	public void updatePlayback(boolean isFinished) {
		SoundPlayer player = null;
		if (audioManager != null) {
			if (isFinished) {
				player = audioManager;
				player.setPlaying(false);
			} else {
				SoundPlayer.setAutoResume(false);
			}
			commPage.resetPlayback();
			played = false;
		}
	}


	private void registerEvents() {
		// A new registry is built on each call and handed over to registerListener.
		SubscriptionRegistry registry = new SubscriptionRegistry();
		// Subscriptions 173 and 189 behave the same way: a "nofince" extra of 169 sets attached,
		// which resume consumes.
		registry.subscribe(173, intentListener);
		registry.subscribe(194, new IdEventCallback() {
			@Override
			public void onEvent(Integer eventId, Object eventValue, Object dataValue) {
				int what = -1;
				if (eventValue instanceof Intent) {
					Intent intent = (Intent) eventValue;
					what = intent.getIntExtra("nofince", -1);
					// Both banners are added again and adVisible is forced true. The layout
					// listener is re-attached to the banner, so the header is measured again and
					// the panel is resized.
					if (what == 170) {
						if (adBanner != null) {
							adBanner.addWebBanner(12);
							adBanner.addBanner(13, false);
							adVisible = true;
							adBanner.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
						}
					}
				}
			}
		});
		registry.subscribe(189, new IdEventCallback() {
			@Override
			public void onEvent(Integer eventId, Object eventValue, Object dataValue) {
				int what = -1;
				if (eventValue instanceof Intent) {
					Intent intent = (Intent) eventValue;
					what = intent.getIntExtra("nofince", -1);
					if (what == 169) {
						attached = true;
					}
				}
			}
		});

		registerListener(registry);
	}

	IdEventCallback intentListener = new IdEventCallback() {
		@Override
		public void onEvent(Integer eventId, Object eventValue, Object dataValue) {
			int what = -1;
			if (eventValue instanceof Intent) {
				Intent intent = (Intent) eventValue;
				what = intent.getIntExtra("nofince", -1);
				if (what == 169) {
					attached = true;
				}
			}
		}
	};


	/**
	 * Menu is consumed and does nothing. Back goes to home instead of the default handling. All
	 * other keys fall through to the base class.
	 */
	@Override
	public boolean onKey(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				return true;
			case KeyEvent.KEYCODE_BACK:
				HomeNavigator.goToHome();
				return true;
		}
		return super.onKey(keyCode, event);
	}


	@Override
	public void pause() {
		super.pause();
		if (adBanner != null) adBanner.pauseBanners();
		// Pausing resets the first page's playback controls.
		if (commPage != null) commPage.resetPlayback();
	}

	@Override
	public void resume() {
		super.resume();
		if (adBanner != null) adBanner.resumeBanners();

		// attached is consumed once, so each event triggers only one refresh of both pages.
		if (attached) {
			attached = false;
			if (commPage != null) commPage.refreshList();
			if (hotPage != null) hotPage.refreshAdapter();
		}
	}


	@Override
	public void destroy() {
		super.destroy();
		if (commPage != null) commPage.destroy();
		if (hotPage != null) hotPage.destroy();
		if (adBanner != null) adBanner.destroyWebBanner();
		// The listener is removed because the SoundPlayer instance is shared and can outlive this
		// widget.
		if (audioManager != null) audioManager.removeListener(playerListener);
	}
}

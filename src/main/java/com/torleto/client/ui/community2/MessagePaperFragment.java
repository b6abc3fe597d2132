/*
 * Hosts a four-tab message screen: a message list, a relation list, a praise list and a comment
 * list, shown in a pager under a badged tab strip. bindData inflates the layout, builds the pager
 * and pages, hooks the page-change listener and the event subscription, then refreshes the badge
 * counts on a worker thread. Badge numbers come from static counters on CallStateManager. The
 * praise and comment pages report through pageEventListener; tag 1 hands over a Stats model whose
 * first reward is played by a SoundPlayer, and progress is pushed back to whichever of those two
 * pages is showing. reloadPages either rebuilds the pages or tears them down, depending on login
 * state.
 */
package com.torleto.client.ui.community2;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.model.feed.Stats;
import com.torleto.client.tools.HomeNavigator;
import com.torleto.client.tools.player.SoundPlayer;
import com.torleto.client.tools.player.SoundStateListener;
import com.torleto.client.ui.adapter.viewGroupPaper.TabCardPaperAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.ui.chat.CommentListPage;
import com.torleto.client.ui.chat.MessageListPage;
import com.torleto.client.ui.chat.PraiseListPage;
import com.torleto.client.ui.guardrelation.RelationListPage;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.CallStateManager;
import com.torleto.client.widget.SlidingUpViewPager;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.layout.BadgedTabLayout;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;

import java.util.ArrayList;
import java.util.List;

public class MessagePaperFragment extends BaseDialogPresenter {
	private BadgedTabLayout tabLayout;
	private TabCardPaperAdapter tabAdapter;

	private SlidingUpViewPager viewPager;

	MessageListPage messagePage;
	RelationListPage recommendPage;
	PraiseListPage notifyPage;
	CommentListPage chatPage;
	ViewPagerSwipeRefreshLayout refreshLayout;

	private List<ViewGroup> pageViews = null;
	boolean pagesInitialized = false;
	private boolean dataReady = false;


	public MessagePaperFragment(BaseActivity activity) {
		super(activity);
	}


	@Override
	public void bindData(Object model) {
		// The order matters: initViews creates viewPager and tabAdapter, which loadTabPages and
		// registerPageListener both use.
		inflateLayout(R.layout.view_main_message);
		initViews();
		loadTabPages();
		registerPageListener();
		registerPipeEvents();
		loadInBackground();
	}

	/**
	 * Counts are refreshed off the calling thread. refreshBadgeCounts, which touches tabLayout, is
	 * queued through post2 instead of being run on the worker.
	 */
	private void loadInBackground() {
		new Thread() {
			@Override
			public void run() {
				// The worker thread is only renamed when logged in; otherwise it keeps its default
				// name.
				if (PlatformContext.isLoggedIn()) {
					setName("JTY-MMsgLoad");
				}
				CallStateManager.refreshCounts();
				post2(new Runnable() {
					@Override
					public void run() {
						refreshBadgeCounts();
					}
				});
			}
		}.start();
	}

	/**
	 * Index 3 is the comment list page, the fourth page added in loadTabPages.
	 */
	public boolean isMessageTabSelected() {
		return viewPager != null && viewPager.getCurrentItem() == 3;
	}

	/**
	 * Badges are set on tabs 0, 2 and 3 only, so the relation tab at index 1 never gets one here.
	 * A count of 5 shows "5"; zero or less passes null, which removes the badge.
	 */
	public void refreshBadgeCounts() {
		if (CallStateManager.pendingCount > 0) {
			tabLayout.setBadgeText(0, String.valueOf(CallStateManager.pendingCount));
		} else {
			tabLayout.setBadgeText(0, null);
		}
		if (CallStateManager.systemCount > 0) {
			tabLayout.setBadgeText(2, String.valueOf(CallStateManager.systemCount));
		} else {
			tabLayout.setBadgeText(2, null);
		}
		if (CallStateManager.missedCount > 0) {
			tabLayout.setBadgeText(3, String.valueOf(CallStateManager.missedCount));
		} else {
			tabLayout.setBadgeText(3, null);
		}
	}

	private void initViews() {
		// Every refresh, load-more and overscroll gesture is switched off, so the swipe layout
		// only wraps the pager.
		refreshLayout = (ViewPagerSwipeRefreshLayout) findView(R.id.swipeLayout);
		refreshLayout.setEnableRefresh(false);
		refreshLayout.setEnableLoadMore(false);
		refreshLayout.setEnableOverScrollDrag(false);
		refreshLayout.setEnableAutoLoadMore(false);
		viewPager = (SlidingUpViewPager) findView(R.id.paper_sub_viewpager);
		tabLayout = (BadgedTabLayout) findView(R.id.list_bar_tabs);
		tabLayout.setMsgTab(true);
		tabLayout.setisLeftShow(true);
		tabLayout.setIndicator(true);
		tabLayout.setMinItemTextCount(3);
		setupAdapter(true);
	}

	/**
	 * An existing adapter is reused. A new one is only built after the logged-out branch of
	 * reloadPages has nulled it. On a rebuild (isInit false), the old page views are removed and
	 * the current item is reset before the adapter is attached again.
	 */
	private void setupAdapter(boolean isInit) {
		if (tabAdapter == null)
			tabAdapter = new TabCardPaperAdapter(getBaseActivity(), 7);

		if (!isInit) {
			viewPager.removeAllViews();
			viewPager.setCurrentItem(-1);
		}
		viewPager.setAdapter(tabAdapter);
	}

	/**
	 * pagesInitialized makes this run once until the logged-out branch of reloadPages clears it.
	 * The order pages are added fixes their tab index (0 message, 1 relation, 2 praise, 3
	 * comment). The page listener, the badge indices and the lifecycle methods all depend on that
	 * order.
	 */
	private void loadTabPages() {
		if (!pagesInitialized) {
			pagesInitialized = true;
			//第一个页面 私信
			if (pageViews == null) {
				pageViews = new ArrayList<ViewGroup>();
				messagePage = new MessageListPage(getBaseActivity());

				pageViews.add(messagePage.getContainer());
				recommendPage = new RelationListPage(getBaseActivity(), 2, false);

				pageViews.add(recommendPage.getContainer());
				notifyPage = new PraiseListPage(getBaseActivity());
				// Only the praise and comment pages get pageEventListener, since they are the
				// pages that start and stop playback.
				notifyPage.registerListener(pageEventListener);
				pageViews.add(notifyPage.getContainer());
				chatPage = new CommentListPage(getBaseActivity());
				chatPage.registerListener(pageEventListener);
				pageViews.add(chatPage.getContainer());
				tabAdapter.setViews(pageViews);
				pagesInitialized = true;
			}

			if (pagesInitialized) {
				messagePage.reload();
				viewPager.setCurrentItem(0);
			}
			// Tabs are bound after the adapter has its views, so the tab count matches the pages.
			tabLayout.setupWithViewPager(viewPager);
			ScreenAdapter.reserveTabLayoutSpace(tabLayout, 0, 0, 3);
		}
	}

	private void registerPageListener() {
		// Each selection stops the player first, then reloads or shows the new page and calls
		// onPlayStopped on the other sound pages. The pageViews check skips all of this after the
		// logged-out teardown, when every page reference is null.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {

				if (pageViews != null) {
					switch (index) {
						case 0:
							stopPlayer();
							messagePage.reload();
							notifyPage.onPlayStopped();
							chatPage.onPlayStopped();
							break;
						case 1:
							stopPlayer();
							recommendPage.onVisible();
							notifyPage.onPlayStopped();
							chatPage.onPlayStopped();
							break;
						case 2:
							stopPlayer();
							notifyPage.reload();
							chatPage.onPlayStopped();
							break;
						case 3:
							stopPlayer();
							chatPage.reload();
							notifyPage.onPlayStopped();
							break;
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int index) {
			}

			@Override
			public void onPageScrolled(int index,
									   float positionOffset, int positionOffsetPixels) {
			}
		});
	}

	/**
	 * Callbacks from the SoundPlayer. A state of 100 marks playback as running. A progress
	 * callback shows the remaining time: with totalDuration 30000 and current 12000,
	 * updateProgress gets 18.
	 */
	SoundStateListener playerCallback = new SoundStateListener() {

		@Override
		public void onStateChanged(SoundPlayer w, int newState) {
			if (newState == 100) {
				playing = true;
			}
		}

		@Override
		public void onProgress(SoundPlayer w, long current) {
			long time = (totalDuration - current) / 1000;
			updateProgress(time);
		}

		@Override
		public void onStatusUpdated(SoundPlayer w, int status) {
			// Statuses -1, 2 and 4 end playback. The display resets to the full duration, the
			// player is released, and the showing page's timer is stopped.
			if (status == -1
					|| status == 2
					|| status == 4) {
				long time = totalDuration / 1000;
				updateProgress(time);
				playing = false;
				player.destroy();
				stopTabTimer();
				stopPlayer();
			}

		}

	};

	/**
	 * Playback state shared by loadModel, the player callbacks, stopPlayer and pause.
	 */
	private SoundPlayer player = null;
	private Stats currentModel = null;
	private boolean playing = false;
	/**
	 * The last played URL, compared in loadModel to tell a new clip from a replay.
	 */
	private String streamUrl = "";
	private long totalDuration = 0;
	boolean speakerOn = true;

	/**
	 * The speaker flag is re-read from settings each time a player is built. The listener is
	 * attached so that state and progress reach playerCallback.
	 */
	private void initPlayer() {
		player = SoundPlayer.create(getBaseActivity());
		speakerOn = UserSettingsDao.isFlag7();
		player.setNearEar(speakerOn);
		player.addListener(playerCallback);
	}

	/**
	 * A null model does nothing. Otherwise any old player is destroyed and a fresh one is built. A
	 * URL differing from streamUrl takes the URL and duration from the first reward before
	 * playing; the same URL is replayed. rewards must hold at least one entry. playing is set true
	 * at once, before any state callback arrives.
	 */
	public void loadModel(Stats model) {
		this.currentModel = model;
		if (currentModel != null) {
			if (player != null) {
				player.destroy();
			}
			initPlayer();
			if (!streamUrl.equals(this.currentModel.rewards.get(0).url)) {
				streamUrl = this.currentModel.rewards.get(0).url;
				totalDuration = this.currentModel.rewards.get(0).duration;
				if (player != null) {
					player.destroy();
					initPlayer();
					player.play(streamUrl);
				}
			} else {
				player.play(streamUrl);
			}
			playing = true;
		}
	}

	public void stopPlayer() {
		if (player != null) {
			player.stop();
			playing = false;
		}
	}

	/**
	 * Nothing is shown until dataReady, which the first tag-1 event sets. Only pages 2 and 3
	 * display a duration.
	 */
	private void updateProgress(long time) {
		if (dataReady) {
			switch (viewPager.getCurrentItem()) {
				case 2:
					notifyPage.showDuration(time);
					break;
				case 3:
					chatPage.showDuration(time);
					break;
			}
		}
	}

	private void stopTabTimer() {
		if (dataReady) {
			switch (viewPager.getCurrentItem()) {
				case 2:
					notifyPage.onPlayStopped();
					break;
				case 3:
					chatPage.onPlayStopped();
					break;
			}
		}
	}

	/**
	 * When logged in, this re-attaches the adapter and builds pages if they are missing. When
	 * logged out, it stops playback, unbinds the tabs, drops the adapter and destroys and nulls
	 * every page. Clearing pagesInitialized and the references lets the next loadTabPages build
	 * everything afresh.
	 */
	void reloadPages() {
		if (UserSession.isLoggedIn()) {
			setupAdapter(false);
			loadTabPages();
		} else {

			pagesInitialized = false;
			stopPlayer();
			dataReady = false;

			if (tabLayout != null) {
				tabLayout.setupWithViewPager(null);
			}

			if (tabAdapter != null) {
				tabAdapter.setViews(null);
				tabAdapter = null;
			}

			if (pageViews != null) {
				pageViews.clear();
			}

			if (messagePage != null) {
				messagePage.destroy();
			}

			if (notifyPage != null) {
				notifyPage.destroy();
			}
			if (chatPage != null) {
				chatPage.destroy();
			}
			if (recommendPage != null) {
				recommendPage.destroy();
			}

			messagePage = null;
			notifyPage = null;
			chatPage = null;
			recommendPage = null;
			pageViews = null;
		}
	}

	/**
	 * Tag 1 carries a Stats model in param1; it marks data as ready and starts playback. Tag 2
	 * stops the player. Tags 0 or below, and any other tag, are ignored.
	 */
	TripleArgEventCallback pageEventListener = new TripleArgEventCallback() {
		@Override
		public void onTripleEvent(int tag, Object param1,
										  Object param2, Object param3) {
			if (tag > 0) {
				switch (tag) {
					case 1:
						dataReady = true;
						Stats model = (Stats) param1;
						loadModel(model);
						break;
					case 2:
						stopPlayer();
						break;
				}
			}
		}
	};


	/**
	 * The menu key is consumed. The back key goes to the home screen rather than to the base
	 * handling.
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

	/**
	 * The int extra "nofince" chooses the action, with -1 when it is absent. 168 refreshes the
	 * badges, 170 reloads or tears down the pages, and any other value or a non-Intent param1 is
	 * ignored.
	 */
	IdEventCallback intentListener = new IdEventCallback() {

		@Override
		public void onEvent(Integer id, Object param1, Object param2) {
			if (param1 instanceof Intent) {
				int msgId = ((Intent) param1).getIntExtra("nofince", -1);
				switch (msgId) {
					case 168:
						refreshBadgeCounts();
						break;
					case 170:
						reloadPages();
						break;
				}
			}
		}
	};

	/**
	 * The intent listener is subscribed under id 172, and the registry is handed to the base class
	 * through registerListener.
	 */
	private void registerPipeEvents() {
		SubscriptionRegistry sub = new SubscriptionRegistry();
		sub.subscribe(172, intentListener);
		registerListener(sub);
	}

	/**
	 * Only the page at the current pager index is resumed; each page is null-checked because the
	 * logged-out teardown nulls them.
	 */
	@Override
	public void resume() {
		super.resume();
		if (viewPager.getCurrentItem() == 0 && messagePage != null) {
			messagePage.resume();
		}

		if (viewPager.getCurrentItem() == 1 && recommendPage != null) {
			recommendPage.resume();
		}

		if (viewPager.getCurrentItem() == 2 && notifyPage != null) {
			notifyPage.resume();
		}

		if (viewPager.getCurrentItem() == 3 && chatPage != null) {
			chatPage.resume();
		}
	}

	/**
	 * Like resume, this restarts only the page at the current index.
	 */
	@Override
	public void restart() {
		super.restart();
		if (viewPager.getCurrentItem() == 0 && messagePage != null) {
			messagePage.restart();
		}

		if (viewPager.getCurrentItem() == 1 && recommendPage != null) {
			recommendPage.restart();
		}

		if (viewPager.getCurrentItem() == 2 && notifyPage != null) {
			notifyPage.restart();
		}

		if (viewPager.getCurrentItem() == 3 && chatPage != null) {
			chatPage.restart();
		}
	}

	@Override
	public void pause() {
		super.pause();
		// The four pages are paused only when index 0 is current; on any other tab no page is
		// paused here.
		if (viewPager.getCurrentItem() == 0) {

			if (messagePage != null) {
				messagePage.pause();
			}

			if (recommendPage != null) {
				recommendPage.pause();
			}

			if (chatPage != null) {
				chatPage.pause();
			}

			if (notifyPage != null) {
				notifyPage.pause();
			}
		}
		// Playback is stopped on pause, and both sound pages are told it has stopped.
		if (player != null && playing) {
			stopPlayer();
		}

		if (notifyPage != null) {
			notifyPage.onPlayStopped();
		}
		if (chatPage != null) {
			chatPage.onPlayStopped();
		}
	}

	/**
	 * Releases every page and the player; the references themselves are left set.
	 */
	@Override
	public void destroy() {
		super.destroy();
		if (messagePage != null) {
			messagePage.destroy();
		}
		if (chatPage != null) {
			chatPage.destroy();
		}
		if (recommendPage != null) {
			recommendPage.destroy();
		}
		if (notifyPage != null) {
			notifyPage.destroy();
		}
		if (player != null) {
			player.destroy();
		}
	}

}

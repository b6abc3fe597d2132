/*
 * Shows a two-page social screen: HomePage at index 0 and UserListFragment2 at index 1, with a
 * tips gallery above them. The pager opens on page 1. The gallery is hidden on page 0 and
 * re-evaluated on page 1. An event under id 196 jumps to page 1 and refreshes it.
 */
package com.torleto.client.ui.community2;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.ui.adapter.viewGroupPaper.TabCardPaperAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.ui.audio.userlist.HomePage;
import com.torleto.client.ui.audio.userlist.UserListFragment2;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.SlidingUpViewPager;
import com.torleto.client.widget.TipsGalleryLayout;
import com.torleto.client.widget.layout.BadgedTabLayout;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class SocialPaperFragment extends BaseDialogPresenter {
	private BadgedTabLayout tabLayout;

	private SlidingUpViewPager viewPager;
	HomePage activityPage;
	UserListFragment2 friendPage;

	private TipsGalleryLayout tipsGallery;

	private List<ViewGroup> pageViews = null;
	private TabCardPaperAdapter tabAdapter;

	boolean pagesInitialized = false;

	public SocialPaperFragment(BaseActivity activity) {
		super(activity);
	}



	@Override
	public void bindData(Object model) {
		inflateLayout(R.layout.view_main_new_social);
		initTabs();
		loadPages();
		registerPageListener();
		registerEvents();
	}

	private void initTabs() {
		viewPager = (SlidingUpViewPager) findView(R.id.paper_sub_viewpager);
		tabLayout = (BadgedTabLayout) findView(R.id.list_bar_tabs);
		tabLayout.setIndicator(true);
		tabLayout.setupWithViewPager(viewPager);
		// Built before loadPages, which fills it with the two page views.
		tabAdapter = new TabCardPaperAdapter(getBaseActivity(), 21);
		viewPager.setAdapter(tabAdapter);
		tipsGallery = (TipsGalleryLayout) findView(R.id.layout_tips_gallery);
		// Decides the tips gallery's first visibility right after it is looked up.
		updateTipsVisibility();
	}

	/**
	 * pagesInitialized makes this run once. The add order fixes the indices (0 home, 1 friend
	 * list), and startup selects index 1 after refreshing the friend list.
	 */
	private void loadPages() {
		if (!pagesInitialized) {
			pagesInitialized = true;
			if (pageViews == null) {
				pageViews = new ArrayList<ViewGroup>();

				activityPage = new HomePage(getBaseActivity());
				pageViews.add(activityPage.getContainer());

				friendPage = new UserListFragment2(getBaseActivity());
				pageViews.add(friendPage.getContainer());


				tabAdapter.setViews(pageViews);
				pagesInitialized = true;
			}

			// Always true here, since the flag was set on entry.
			if (pagesInitialized) {
				friendPage.refreshIfNeeded();
				viewPager.setCurrentItem(1);
			}
		}
	}

	private void registerPageListener() {
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				// Page 0 loads its first content and hides the gallery. Page 1 refreshes and
				// decides again whether the gallery shows.
				switch (index) {
					case 0:
						activityPage.loadFirstTime();
						tipsGallery.setVisibility(View.GONE);
						break;
					case 1:
						friendPage.refreshIfNeeded();
						updateTipsVisibility();
						break;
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
	 * Only acts when userId is positive; otherwise the gallery keeps its current visibility. When
	 * showPersonalTips returns true, the gallery is switched to marquee mode with the horn and
	 * text color set.
	 */
	private void updateTipsVisibility() {
		if (UserSession.userId > 0) {
			if (tipsGallery.showPersonalTips()) {
				tipsGallery.setIsMarquee(true);
				tipsGallery.setHornVisible(true);
				tipsGallery.setTextColor(UiUtils.getColor(R.color.top_tips_text_color));
				tipsGallery.setVisibility(View.VISIBLE);
			} else {
				tipsGallery.setVisibility(View.GONE);
			}
		}
	}

	private void registerEvents() {
		SubscriptionRegistry sub = new SubscriptionRegistry();
		// An Intent whose "nofince" extra is 173 switches to page 1 and refreshes it. The
		// friendPage check skips this until the pages exist.
		sub.subscribe(196, new IdEventCallback() {
			@Override
			public void onEvent(Integer id, Object param1, Object param2) {
				if (param1 instanceof Intent) {
					int msgId = ((Intent) param1).getIntExtra("nofince", -1);
					switch (msgId) {
						case 173:
							if (friendPage != null) {
								viewPager.setCurrentItem(1);
								friendPage.refreshIfNeeded();
							}
							break;
					}
				}
			}
		});
		registerListener(sub);
	}

	@Override
	public void pause() {
		super.pause();
		// The gallery is null until bindData runs, so it is checked before reset.
		if (tipsGallery != null) {
			tipsGallery.reset();
		}
	}

	@Override
	public void resume() {
		super.resume();
		// As in pause, the gallery is null-checked before stopScroll.
		if (tipsGallery != null) {
			tipsGallery.stopScroll();
		}
	}

	/**
	 * Releases both pages if they were created.
	 */
	@Override
	public void destroy() {
		super.destroy();
		if (friendPage != null) {
			friendPage.destroy();
		}
		if (activityPage != null) {
			activityPage.destroy();
		}
	}
}

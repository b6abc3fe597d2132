/*
 * Shows a ranking screen as pager pages built from RankTabView, each created with a string key.
 * There are four pages, plus a fifth when userSex is 2 and a user is logged in; its key depends on
 * that user's memberType. bindData reads userSex first, then builds the pager and adapter, creates
 * the pages, and hooks page changes and an event subscription. Selecting a tab shows and resumes
 * that page and hides and destroys every other one. An event rebuilds the adapter and pages for
 * the current session.
 */
package com.torleto.client.ui.community2;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.ui.adapter.viewGroupPaper.TabCardPaperAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.ui.guardrelation.RankTabView;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.SlidingUpViewPager;
import com.torleto.client.widget.layout.BadgedTabLayout;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;

import java.util.ArrayList;
import java.util.List;

public class RankPaperFragment extends BaseDialogPresenter {
	private BadgedTabLayout tabLayout;
	private SlidingUpViewPager viewPager;
	private TabCardPaperAdapter tabAdapter;
	private int userSex = 0;
	private RankTabView charmPage;
	private RankTabView wealthPage;
	private RankTabView knowPage;
	private RankTabView startupPage;
	private RankTabView godPage;

	public RankPaperFragment(BaseActivity activity) {
		super(activity);
	}

	boolean pagesLoaded = false;
	private List<ViewGroup> pageViews = null;

	@Override
	public void bindData(Object model) {
		inflateLayout(R.layout.view_main_rank);
		// Read before initViews, because the adapter choice there and the page count in loadPages
		// both depend on it.
		userSex = ConfigStore.getLimit();
		initViews();
		reserved();
		loadPages();
		registerPageListener();
		registerEvents();
	}

	private void initViews() {
		viewPager = (SlidingUpViewPager) findView(R.id.paper_sub_viewpager);
		tabLayout = (BadgedTabLayout) findView(R.id.list_bar_tabs);
		tabLayout.setBigTextSize(16);
		tabLayout.setIndicator(true);
		tabLayout.setMinItemTextCount(4);
		tabLayout.setupWithViewPager(viewPager);
		tabAdapter = new TabCardPaperAdapter(getBaseActivity(), 16);
		// Argument 22 or 23 is chosen when the fifth page will exist, and 16 otherwise. The
		// condition is the same as in loadPages, so the adapter and the page list agree.
		if (userSex == 2 && UserSession.userId > 0) {
			UserDetail user = ChatCache.getInstance().loadUser(UserSession.userId,
					true);
			tabAdapter = new TabCardPaperAdapter(getBaseActivity(),
					user.memberType == 2 ? 22 : 23);
		} else {
			tabAdapter = new TabCardPaperAdapter(
					getBaseActivity(), 16);
		}
		viewPager.setAdapter(tabAdapter);
	}

	private void registerPageListener() {
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				// The chosen page gets VISIBLE and onResume; every other page gets GONE and
				// destroy. For index 2, knowPage is shown, while charm, wealth, startup and, if
				// present, god are hidden and destroyed. godPage is null-checked because it only
				// exists for the fifth-tab case. Index 4 reaches a page only then.
				if (pageViews != null) {
					switch (index) {
						case 0:
							charmPage.setVisibility2(View.VISIBLE);

							wealthPage.setVisibility2(View.GONE);
							wealthPage.destroy();

							knowPage.setVisibility2(View.GONE);
							knowPage.destroy();

							startupPage.setVisibility2(View.GONE);
							startupPage.destroy();

							if (godPage != null) {
								godPage.setVisibility2(View.GONE);
								godPage.destroy();
							}
							charmPage.onResume();
							break;
						case 1:
							charmPage.setVisibility2(View.GONE);
							charmPage.destroy();

							wealthPage.setVisibility2(View.VISIBLE);

							knowPage.setVisibility2(View.GONE);
							knowPage.destroy();

							startupPage.setVisibility2(View.GONE);
							startupPage.destroy();

							if (godPage != null) {
								godPage.setVisibility2(View.GONE);
								godPage.destroy();
							}
							wealthPage.onResume();
							break;
						case 2:
							charmPage.setVisibility2(View.GONE);
							charmPage.destroy();

							wealthPage.setVisibility2(View.GONE);
							wealthPage.destroy();

							knowPage.setVisibility2(View.VISIBLE);

							startupPage.setVisibility2(View.GONE);
							startupPage.destroy();

							if (godPage != null) {
								godPage.setVisibility2(View.GONE);
								godPage.destroy();
							}
							knowPage.onResume();
							break;
						case 3:
							charmPage.setVisibility2(View.GONE);
							charmPage.destroy();

							wealthPage.setVisibility2(View.GONE);
							wealthPage.destroy();

							knowPage.setVisibility2(View.GONE);
							knowPage.destroy();

							startupPage.setVisibility2(View.VISIBLE);

							if (godPage != null) {
								godPage.setVisibility2(View.GONE);
								godPage.destroy();
							}
							startupPage.onResume();
							break;
						case 4:
							charmPage.setVisibility2(View.GONE);
							charmPage.destroy();

							wealthPage.setVisibility2(View.GONE);
							wealthPage.destroy();

							knowPage.setVisibility2(View.GONE);
							knowPage.destroy();

							startupPage.setVisibility2(View.GONE);
							startupPage.destroy();

							if (godPage != null) {
								godPage.setVisibility2(View.VISIBLE);
								godPage.onResume();
							}
							break;
					}
				}

			}

			@Override
			public void onPageScrollStateChanged(int index) {
			}

			@Override
			public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {
			}
		});
	}

	/**
	 * pagesLoaded makes this one-shot until the event handler clears it. The add order sets the
	 * tab indices: 0 charm, 1 wealth, 2 know, 3 startup, 4 god.
	 */
	private void loadPages() {
		if (!pagesLoaded) {
			pagesLoaded = true;
			if (pageViews == null) {
				pageViews = new ArrayList<ViewGroup>();

				charmPage = new RankTabView(getBaseActivity(), "charm");
				pageViews.add(charmPage.getContainer());

				wealthPage = new RankTabView(getBaseActivity(), "wealth");
				pageViews.add(wealthPage.getContainer());

				knowPage = new RankTabView(getBaseActivity(), "know");
				pageViews.add(knowPage.getContainer());

				startupPage = new RankTabView(getBaseActivity(), "startup");
				pageViews.add(startupPage.getContainer());


				// This repeats the adapter condition from initViews. The key is "godman" when
				// memberType is 2 and "goddess" otherwise.
				if (userSex == 2 && UserSession.userId > 0) {
					UserDetail user = ChatCache.getInstance().loadUser(UserSession.userId,
							true);
					godPage = new RankTabView(getBaseActivity(),
							user.memberType == 2
									? "godman"
									: "goddess");
					pageViews.add(godPage.getContainer());
				}

				tabAdapter.setViews(pageViews);
				pagesLoaded = true;
			}

			// Always true at this point, so the first page is resumed and selected.
			if (pagesLoaded) {
				charmPage.onResume();
				viewPager.setCurrentItem(0);
			}
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		if (charmPage != null) {
			charmPage.destroy();
		}
		if (wealthPage != null) {
			wealthPage.destroy();
		}
		if (knowPage != null) {
			knowPage.destroy();
		}
		if (startupPage != null) {
			startupPage.destroy();
		}
		if (godPage != null) {
			godPage.destroy();
		}
	}

	private void reserved() {
	}

	/**
	 * Under id 175, an Intent whose "nofince" extra is 168 rebuilds everything. The flags and page
	 * list are reset, the pager is emptied, and a new adapter is chosen for the current session.
	 * loadPages then creates fresh pages. The viewPager check skips this before bindData has run.
	 */
	private void registerEvents() {
		SubscriptionRegistry sub = new SubscriptionRegistry();
		sub.subscribe(175, new IdEventCallback() {
			@Override
			public void onEvent(Integer id, Object param1, Object param2) {
				if (param1 instanceof Intent) {
					int msgId = ((Intent) param1).getIntExtra("nofince", -1);
					if (msgId == 168) {
						if (viewPager != null) {
							pagesLoaded = false;
							pageViews = null;
							viewPager.removeAllViews();

							if (userSex == 2 && UserSession.userId > 0) {
								UserDetail user = ChatCache.getInstance().loadUser(UserSession.userId,
										true);
								tabAdapter = new TabCardPaperAdapter(getBaseActivity(),
										user.memberType == 2 ? 22 : 23);
							} else {
								tabAdapter = new TabCardPaperAdapter(
										getBaseActivity(), 16);
							}
							viewPager.setAdapter(tabAdapter);
							loadPages();
						}
					}
				}
			}
		});
		registerListener(sub);
	}

	@Override
	public void resume() {
		super.resume();
	}
}

/*
 * Builds a three-tab topic list screen (new, follow, user) whose pages share one pull-to-refresh
 * layout. bindData inflates the layout, wires the views, creates the pages, adds the page-change
 * listener and subscribes to a pipe event, in that order, because each step reads fields the
 * earlier ones set. Selecting tab 1 or 2 asks UserSession.requireLogin first and sends the pager
 * back to tab 0 when it returns false. Pipe events either set the inherited attached flag, which
 * the next resume consumes, or reset and reload the follow page.
 */
package com.torleto.client.ui.community;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.tools.HomeNavigator;
import com.torleto.client.ui.adapter.viewGroupPaper.TabCardPaperAdapter;
import com.torleto.client.ui.topic.TopicPaperListPage;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.RoundTabLayout;
import com.torleto.client.widget.SlidingUpViewPager;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;

import java.util.ArrayList;
import java.util.List;

public class CoterieFragment extends BaseUiView {

    private SlidingUpViewPager viewPager;
    private TabCardPaperAdapter pagerAdapter;
    private RoundTabLayout tabLayout;
    private ViewPagerSwipeRefreshLayout refreshLayout;
    private List<ViewGroup> pages;
    private TopicPaperListPage newPage, followPage, userPage;
    private boolean autoLoad = true;
    /**
     * Set at the end of bindData; loadIfNeeded checks it together with autoLoad, so repeated calls
     * do not inflate and wire the screen a second time.
     */
    boolean loaded = false;

    public CoterieFragment(BaseActivity activity) {
        super(activity);
    }

    public void loadIfNeeded() {
        if (autoLoad && !loaded) {
            bindData(null);
        }
    }

    @Override
    public void bindData(Object data) {
        // Inflated first because initViews looks up its views by ids from this layout.
        inflateLayout(R.layout.widget_community_coterie);

        initViews();
        setupPages();
        bindPageListener();
        registerPipe();
        loaded = true;
    }

    private void initViews() {
        refreshLayout = (ViewPagerSwipeRefreshLayout) findView(R.id.swipeLayout);
        refreshLayout.setEnableLoadMore(false);

        viewPager = (SlidingUpViewPager) findView(R.id.paper_sub_viewpager);
        tabLayout = (RoundTabLayout) findView(R.id.list_bar_tabs);
        tabLayout.setupWithViewPager(viewPager);

        pagerAdapter = new TabCardPaperAdapter(getBaseActivity(), 2);
        viewPager.setAdapter(pagerAdapter);

        ScreenAdapter.adjustTabLayoutPadding(tabLayout, 26);
    }

    private void setupPages() {
        // True only when the pages were just created, so a later call with pages already built
        // neither reloads the first page nor resets the current tab.
        boolean needLazyLoad = false;
        if(pages == null) {
            newPage = new TopicPaperListPage(getBaseActivity(), "new");
            followPage = new TopicPaperListPage(getBaseActivity(), "follow");
            userPage = new TopicPaperListPage(getBaseActivity(), "user");
            pages = new ArrayList<ViewGroup>();
            pages.add(newPage.getContainer());
            pages.add(followPage.getContainer());
            pages.add(userPage.getContainer());
            pagerAdapter.setViews(pages);
            needLazyLoad = true;
        }
        if(needLazyLoad) {
            newPage.lazyLoad();
            // Starts on tab 0 and hands it the shared refresh layout; the other tabs get it only
            // when onPageSelected picks them.
            viewPager.setCurrentItem(0);
            newPage.setRefreshLayout(refreshLayout);
        }
    }

    private void bindPageListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Ignores selection events that arrive before setupPages has built the pages.
                if(pages == null)return;
                switch (position) {
                    case 0:
                        newPage.lazyLoad();
                        newPage.setRefreshLayout(refreshLayout);
                        break;
                    case 1:
                        // When login is refused, setCurrentItem(0) makes the pager fire
                        // onPageSelected(0), which loads the new page instead, and the return
                        // skips loading this tab.
                        if (!UserSession.requireLogin(getBaseActivity(), true, true, 3)) {
                            viewPager.setCurrentItem(0);
                            return;
                        }

                        followPage.lazyLoad();
                        followPage.setRefreshLayout(refreshLayout);
                        break;
                    case 2:
                        if (!UserSession.requireLogin(getBaseActivity(), true, true, 3)) {
                            viewPager.setCurrentItem(0);
                            return;
                        }
                        userPage.lazyLoad();
                        userPage.setRefreshLayout(refreshLayout);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });
    }

    private void registerPipe() {
        SubscriptionRegistry msgSubscription = new SubscriptionRegistry();
        // pipeListener receives the events posted on id 173; registerListener hands the registry
        // to the base view.
        msgSubscription.subscribe(173, pipeListener);
        registerListener(msgSubscription);
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        // Back navigates home and consumes the key; Menu is consumed with no action; every other
        // key goes to the base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                HomeNavigator.goToHome();
                return true;
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        return super.onKey(keyCode, event);
    }

    @Override
    public void resume() {
        super.resume();
        // The attached flag is set by a pipe event and cleared here, so the adapters of the new
        // and follow pages are refreshed once per event, on the next resume.
        if(attached) {
            attached = false;
            if(newPage != null) {
                newPage.refreshAdapter();
            }
            if(followPage != null) {
                followPage.refreshAdapter();
            }
        }
    }

    @Override
    public void destroy() {
        // Only the follow and new pages are destroyed here; both checks allow destroy to run
        // before bindData has created them.
        super.destroy();
        if(followPage != null) {
            followPage.destroy();
        }
        if(newPage != null) {
            newPage.destroy();
        }
    }

    /**
     * 处理通知
     */
    IdEventCallback pipeListener = new IdEventCallback() {
        @Override
        public void onEvent(Integer notify, Object parameter, Object tag) {
            // Only Intent parameters are handled; the message type comes from the "nofince" extra,
            // and a missing extra yields -1, which matches no case.
            if (parameter instanceof Intent) {
                Intent intent = (Intent) parameter;
                int messageType = intent.getIntExtra("nofince", -1);
                switch (messageType) {
                    case 169:
                        attached = true;
                        break;
                    case 168:
                        if (UserSession.isLoggedIn()) {
                            // On tab 0 only followPage.pageState is reset to 0; on any other tab,
                            // including tab 2, followPage is also reloaded at once through
                            // lazyLoad.
                            if (viewPager.getCurrentItem() == 0) {
                                followPage.pageState = 0;
                            } else {
                                followPage.pageState = 0;
                                followPage.lazyLoad();
                            }
                        }
                        break;
                }
            }
        }
    };
}

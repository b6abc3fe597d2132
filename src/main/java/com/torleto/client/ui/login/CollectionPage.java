/*
 * Shows two swipeable tabs in a dialog-style page: position 0 holds a TopicPaperListPage and
 * position 1 a DynamicPaperListPage, both fed into a TabCardPaperAdapter on a SlidingUpViewPager.
 * bindData must run its steps in order: the layout is inflated before views are looked up, and the
 * adapter exists before initTabs hands it the tab containers. One ViewPagerSwipeRefreshLayout is
 * handed to whichever list is selected. Bus events either edit the dynamic list at once or set the
 * inherited attached flag so resume refreshes it later, and destroy releases both lists.
 */
package com.torleto.client.ui.login;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.torleto.client.ui.adapter.viewGroupPaper.TabCardPaperAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.ui.dynamic.detail.DynamicPaperListPage;
import com.torleto.client.ui.topic.TopicPaperListPage;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.SlidingUpViewPager;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.layout.BadgedTabLayout;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;

import java.util.ArrayList;
import java.util.List;

public class CollectionPage extends BaseDialogPresenter {
    private SlidingUpViewPager viewPager;
    private BadgedTabLayout tabLayout;
    private ViewPagerSwipeRefreshLayout refreshLayout;
    private TabCardPaperAdapter pagerAdapter;
    /**
     * Stays null until initTabs builds the two containers; the page listener tests it so a page
     * selected before then touches no list.
     */
    private List<ViewGroup> tabViews = null;
    private TopicPaperListPage coterieList;
    private DynamicPaperListPage dynamicList;

    public CollectionPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object paramObject) {
        // Without permission 1 nothing is inflated and the list fields stay null, which is why
        // resume and destroy check them for null.
        if (!checkPermission(1)) {
            return;
        }
        inflateLayout(R.layout.view_user_collent_index);
        initViews();
        initPageListener();
        initTabs();
        registerEvents();
    }

    private void initViews() {
        viewPager = findView(R.id.layout_content);
        tabLayout = findView(R.id.list_bar_tabs);
        tabLayout.setIndicator(true);
        tabLayout.setupWithViewPager(viewPager);
        refreshLayout = findView(R.id.swipeLayout);
        // Pull-to-refresh is switched off here; the same layout object is later passed to each
        // list through setRefreshLayout.
        refreshLayout.setEnableRefresh(false);

        pagerAdapter = new TabCardPaperAdapter(this.getBaseActivity(), 13);
        viewPager.setAdapter(pagerAdapter);
    }

    private void initPageListener() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.bar_title_action_back)
                    getBaseActivity().finish();
            }
        };

        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Positions follow the order tabViews was filled in initTabs: 0 is the topic list,
                // 1 the dynamic list. Each selection loads that list and moves the shared refresh
                // layout to it, and any other position falls to default and loads nothing.
                if (tabViews != null)
                    switch (position) {
                        case 0:
                            coterieList.lazyLoad();
                            coterieList.setRefreshLayout(refreshLayout);
                            break;
                        case 1:
                            dynamicList.loadData();
                            dynamicList.setRefreshLayout(refreshLayout);
                            break;
                        default:
                            break;
                    }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initTabs() {
        boolean isInitDataPage = false;
        if (tabViews == null) {
            coterieList = new TopicPaperListPage(getBaseActivity(), "CotericePaper");
            dynamicList = new DynamicPaperListPage(getBaseActivity(), "UserDynamic");
            tabViews = new ArrayList<ViewGroup>();
            tabViews.add(coterieList.getContainer());
            tabViews.add(dynamicList.getContainer());
            pagerAdapter.setViews(tabViews);
            isInitDataPage = true;
        }
        // ViewPager does not report selecting the item it already shows, so page 0 is loaded here
        // directly rather than through onPageSelected.
        if (isInitDataPage) {
            coterieList.lazyLoad();
            coterieList.setRefreshLayout(refreshLayout);
            viewPager.setCurrentItem(0);
        }
    }

    private void registerEvents() {
        SubscriptionRegistry registry = new SubscriptionRegistry();
        registry.subscribe(189, new IdEventCallback() {

            @Override
            public void onEvent(Integer key, Object value, Object sender) {
                if (value instanceof Intent) {
                    Intent data = (Intent) value;
                    // Only nofince 169 is handled; any other value, including the -1 default when
                    // the extra is absent, is ignored.
                    int no = data.getIntExtra("nofince", -1);
                    switch (no) {
                        case 169:
                            if (dynamicList != null) {
                                int position = data.getIntExtra("position", -1);
                                // A position such as 3 removes just that item; a missing extra
                                // yields -1 and the whole list is reloaded instead.
                                if (position >= 0)
                                    dynamicList.removeItemAt(position);
                                else
                                    dynamicList.reloadData();
                            }
                            break;
                    }
                }

            }
        });
        registry.subscribe(173, new IdEventCallback() {

            @Override
            public void onEvent(Integer key, Object value, Object sender) {
                if (value instanceof Intent) {
                    Intent data = (Intent) value;
                    int no = data.getIntExtra("nofince", -1);
                    switch (no) {
                        case 169:
                            // Only a flag is set here, so the refresh runs in resume rather than
                            // while the event is being handled.
                            attached = true;
                            break;
                    }

                }

            }
        });
        registerListener(registry);
    }

    @Override
    public void resume() {
        super.resume();
        if (attached) {
            // Cleared before refreshing so that one event causes a single refresh on the next
            // resume.
            attached = false;
            if (dynamicList != null)
            {
                dynamicList.refreshList();
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Either list may be null when bindData returned early at the permission check.
        if (dynamicList != null)
            dynamicList.destroy();
        if (coterieList != null)
            coterieList.destroy();
    }
}

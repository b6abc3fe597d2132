/*
 * Shows two RelationUserFragment lists, kinds 0 and 1, as tabs of a SlidingUpViewPager under a
 * BadgedTabLayout. Both share one ViewPagerSwipeRefreshLayout whose pull-to-refresh is turned off.
 * bindData reads the starting tab from the intent's "content" extra, then builds the pager, the
 * listeners and the tabs in that order, since the listeners need the pager and the tabs need the
 * adapter. A tab loads its data lazily and takes over the shared refresh layout whenever it
 * becomes the selected page.
 */
package com.torleto.client.ui.login;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.torleto.client.ui.adapter.viewGroupPaper.TabCardPaperAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.SlidingUpViewPager;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.layout.BadgedTabLayout;

import java.util.ArrayList;
import java.util.List;

public class RelationTabPage extends BaseDialogPresenter {
    private BadgedTabLayout tabBar;
    private SlidingUpViewPager slidingPager;
    private TabCardPaperAdapter tabAdapter;
    private ViewPagerSwipeRefreshLayout refreshLayout;

    private RelationUserFragment relationTab;
    private RelationUserFragment followTab;

    /**
     * Index of the tab to open first, 0 or 1. Any other value leaves the pager on its default page
     * with nothing loaded.
     */
    int initialTab = 0;
    /**
     * Stays null until initTabs creates the fragments, and the page listener uses this as the sign
     * that the fragments exist.
     */
    private List<ViewGroup> tabViews = null;

    public RelationTabPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object params) {
        if (!checkPermission(1)) {
            getBaseActivity().finish();//完成并销毁当前Activity
        }
        inflateLayout(R.layout.view_user_relation_tab);
        initialTab = getIntent2().getIntExtra("content", 0);
        initPager();
        initListeners();
        initTabs();
    }

    /**
     * 初始化viewPager
     */
    private void initPager() {
        slidingPager = (SlidingUpViewPager) findView(R.id.paper_sub_viewpager);
        tabBar = (BadgedTabLayout) findView(R.id.list_bar_tabs);
        tabBar.setupWithViewPager(slidingPager);
        tabBar.setIndicator(true);
        refreshLayout = (ViewPagerSwipeRefreshLayout) findView(R.id.swipeLayout);
        refreshLayout.setEnableRefresh(false);//设置不可以下拉

        tabAdapter = new TabCardPaperAdapter(getBaseActivity(), 9);
        slidingPager.setAdapter(tabAdapter);
        ScreenAdapter.adjustTabLayout(tabBar);
    }

    private void initListeners() {
        slidingPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Page changes that arrive before initTabs has built the fragments are ignored,
                // because relationTab and followTab would still be null.
                if (tabViews != null) {
                    switch (position) {
                        case 0:
                            relationTab.lazyLoad();
                            relationTab.bindRefreshLayout(refreshLayout);
                            break;
                        case 1:
                            followTab.lazyLoad();
                            followTab.bindRefreshLayout(refreshLayout);
                            break;
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();//完成并销毁当前Activity
                        break;
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
    }

    /**
     * The two tabs are built once. bLoaded is true only on the call that creates them, so a
     * repeated call changes nothing.
     */
    private void initTabs() {
        boolean bLoaded = false;
        if (tabViews == null) {
            relationTab = new RelationUserFragment(getBaseActivity(), 0);
            followTab = new RelationUserFragment(getBaseActivity(), 1);

            tabViews = new ArrayList<>();
            tabViews.add(relationTab.getContainer());
            tabViews.add(followTab.getContainer());
            tabAdapter.setViews(tabViews);
            bLoaded = true;
        }
        if (bLoaded) {
            // The chosen tab is loaded directly rather than through the listener, because
            // setCurrentItem on the page the pager already shows does not fire onPageSelected.
            switch (initialTab) {
                case 0:
                    relationTab.lazyLoad();
                    relationTab.bindRefreshLayout(refreshLayout);
                    slidingPager.setCurrentItem(0);
                    break;
                case 1:
                    followTab.lazyLoad();
                    followTab.bindRefreshLayout(refreshLayout);
                    slidingPager.setCurrentItem(1);
                    break;
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // The fragments exist only after initTabs, so each one is destroyed only if it was
        // created.
        if (relationTab != null) {
            relationTab.destroy();
        }
        if (followTab != null) {
            followTab.destroy();
        }
    }
}

/*
 * Hosts two relation list pages in a swipeable pager linked to a tab bar, closing the activity
 * when permission 1 is not granted. bindData inflates the layout, then wires views, then
 * listeners, then pages, in that order, because the listeners and the pages use the pager and
 * adapter created in setupViews. A page-change listener calls onVisible on whichever list becomes
 * selected. The first page is shown once when the pages are built.
 */
package com.torleto.client.ui.guardrelation;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.google.android.material.tabs.TabLayout;
import com.torleto.client.ui.adapter.viewGroupPaper.TabCardPaperAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.SlidingUpViewPager;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class RelationTabPage extends BaseUiView {

    private SlidingUpViewPager pager;
    private TabLayout tabLayout;
    private ViewPagerSwipeRefreshLayout refreshLayout;
    private TabCardPaperAdapter pagerAdapter;
    private RelationListPage firstPage;
    private RelationListPage secondPage;
    private List<ViewGroup> pages = null;

    public RelationTabPage(BaseActivity baseActivity){
        super(baseActivity);
    }

    @Override
    public void bindData(Object data){

        // Finishing does not stop this method, so the layout and pages are still built when
        // permission is denied.
        if(!checkPermission(1)){
            getBaseActivity().finish();
        }

        inflateLayout(R.layout.view_user_relation_tab);

        setupViews();
        setupListeners();
        loadPages();
    }

    private void setupViews(){
        pager = (SlidingUpViewPager) findView(R.id.paper_sub_viewpager);

        tabLayout = (TabLayout) findView(R.id.list_bar_tabs);
        tabLayout.setupWithViewPager(pager);

        refreshLayout = (ViewPagerSwipeRefreshLayout) findView(R.id.swipeLayout);
        // Pull-to-refresh and load-more are both turned off, so the lists are refreshed only
        // through their own onVisible calls.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(false);

        pagerAdapter = new TabCardPaperAdapter(getBaseActivity(), 18);
        pager.setAdapter(pagerAdapter);


        ScreenAdapter.adjustTabLayout(tabLayout);
    }

    private void setupListeners(){
        //翻页情况的通知
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}

            @Override
            public void onPageSelected(int i) {
                // pages is null until loadPages runs, which stops selection events from reaching
                // pages not yet created; positions other than 0 and 1 are ignored.
                if (pages != null) {
                    switch (i){
                        case 0:
                            firstPage.onVisible();
                            break;
                        case 1:
                            secondPage.onVisible();
                            break;
                        default:
                            break;
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {}
        });

        //返回键
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                if(viewId == R.id.bar_title_action_back) {
                    getBaseActivity().finish();
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(onClickListener);
    }

    private void loadPages(){

        // The flag is read before pages is assigned, so it stays true for the whole first call.
        // Later calls reuse the existing pages and do not reset the selection.
        boolean bInitialPage = pages == null;
        if (pages == null){
            //第一次打开列表首页
            firstPage = new RelationListPage(getBaseActivity(), 1, true);
            secondPage = new RelationListPage(getBaseActivity(), 2, true);
            pages = new ArrayList<>();
            pages.add(firstPage.getContainer());
            pages.add(secondPage.getContainer());
            pagerAdapter.setViews(pages);
        }

        if(bInitialPage){
            // Selecting the item that is already current does not fire onPageSelected, so the
            // first page is told directly that it is visible.
            firstPage.onVisible();
            pager.setCurrentItem(0);
        }

    }
}

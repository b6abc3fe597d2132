/*
 * Shows topic lists grouped by coterie as tabbed pages and returns the topic the user picks to the
 * calling activity. bindData inflates the layout, looks up the views, attaches the listeners and
 * then starts processData. processData reads the list type and a preselected coterie id from the
 * intent on a background thread and loads the cached coterie entries. Back on the UI thread it
 * builds one TopicListPage per entry, with fixed follow and common tabs put in front. Pages load
 * lazily, and follow changes that pages report through onResult are copied into the fixed tabs.
 */
package com.torleto.client.ui.topic;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.config.ListFileCache;
import com.torleto.client.callback.ModelCallback;
import com.torleto.client.callback.ResultCallback;
import com.torleto.client.model.item.entity.ItemEntry;
import com.torleto.client.model.item.entity.TopicInfo;
import com.torleto.client.ui.adapter.viewGroupPaper.CoterieTopicListAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.SlidingUpViewPager;
import com.torleto.client.widget.layout.SlidingTabLayout;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class CoterieTopicPage extends BaseUiView implements ResultCallback {
    private SlidingUpViewPager topicPager;
    private CoterieTopicListAdapter pagerAdapter;
    private ArrayList<ItemEntry> topicTypes;
    private SlidingTabLayout tabLayout;
    private ImageView backButton;
    private ImageView moreButton;
    private List<TopicListPage> pageViews = null;
    /**
     * Read from the intent extra "type"; mode 2 makes every page report follow changes here, and
     * mode 1 also reads a preselected coterie id.
     */
    private int listType = 2;

    /**
     * Set by insertFollowTab and used to find the fixed tabs: follow at 0 and common at 1 when
     * true, common at 0 otherwise.
     */
    private boolean hasFollowTab = false;
    /**
     * Stays -1 unless the list type is 1, and is passed to every page through setCoterieId.
     */
    private long selectedTopicId = -1;

    public CoterieTopicPage(BaseActivity context) {
        super(context);
    }

    @Override
    public void bindData(Object data) {
        // The views must exist before bindClick attaches listeners, and processData later fills
        // the adapter that setupViews created.
        inflateLayout(R.layout.view_coterie_topic_list);
        setupViews();
        bindClick();
        processData();
    }

    private void setupViews() {
        topicPager = (SlidingUpViewPager) findView(R.id.coterie_pager);
        tabLayout = (SlidingTabLayout) findView(R.id.coterie_tabs);
        backButton = (ImageView) findView(R.id.bar_title_action_back);
        moreButton = (ImageView) findView(R.id.coterie_more);
        pagerAdapter = new CoterieTopicListAdapter(getBaseActivity());
        topicPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(topicPager);
    }

    private void processData() {
        // Intent parsing and the cache read run off the UI thread; only page building is posted
        // back, because it touches the adapter and views.
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (PlatformContext.isLoggedIn())
                    setName("JTY-MTopicList");
                Intent param = getIntent2();
                if (param != null && param.hasExtra("type")) {
                    listType = param.getIntExtra("type", 2);
                }
                if (listType == 1) {
                    selectedTopicId = param.getLongExtra("id", 0);
                }
                topicTypes = ListFileCache.loadCoterieList();
                // With a null or empty cache nothing is built, so the pager stays empty and has no
                // fixed tabs either.
                if (topicTypes != null && topicTypes.size() > 0) {
                    getBaseActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // buildPages returns false once pages exist, so the adapter items are
                            // set only the first time.
                            if (CoterieTopicPage.this.buildPages(topicTypes)) {
                                CoterieTopicPage.this.pagerAdapter.setItems(pageViews);
                                if (pageViews.size() > 0) {
                                    // Only the first page is loaded here; every other page loads
                                    // when its tab is selected.
                                    pageViews.get(0).loadIfNeeded();
                                    topicPager.setCurrentItem(0);
                                }
                                tabLayout.refreshTabs();
                            }
                        }
                    });
                }
            }
        };
        thread.start();
    }

    private void bindClick() {
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // pageViews is null until pages are built, so selections before that do nothing;
                // position indexes both lists because the fixed tabs are inserted into topicTypes
                // itself.
                if (pageViews != null) {
                    long topicTypeId = CoterieTopicPage.this.topicTypes.get(position).id;
                    pageViews.get(position).loadIfNeeded();
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }
        });
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                    case R.id.coterie_more:
                        ViewNavigator.getInstance().startView(ViewType.AMoreCoterie, getBaseActivity(), null);
                        break;
                }
            }
        };
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
    }

    /**
     * Builds the pages once and inserts the fixed entries into listData in place, so list index
     * and page index match; e.g. logged in with 3 cached coteries the list becomes follow, common,
     * c1, c2, c3, giving 5 pages.
     */
    private boolean buildPages(ArrayList<ItemEntry> listData) {
        if (pageViews == null) {
            pageViews = new ArrayList<>();
            if (UserSession.isLoggedIn())
                insertFollowTab(listData);
            insertCommTab();
            for (int i = 0; i < listData.size(); i++) {
                TopicListPage topicPage = new TopicListPage(getBaseActivity(), listType);
                topicPage.setParams(listData.get(i));
                topicPage.setCoterieId(selectedTopicId, false);
                if (listType == 2)
                    topicPage.setFollowListener(this);
                // Picking a topic puts its id, title as "name" and coterieId into a RESULT_OK
                // intent and closes the activity.
                topicPage.setTopicClickListener(new ModelCallback() {
                    @Override
                    public void onModelUpdated(TopicInfo model) {
                        if (model != null) {
                            Intent result = new Intent();
                            result.putExtra("", model.id);
                            result.putExtra("name", model.title);
                            result.putExtra("coterieId", model.coterieId);
                            getBaseActivity().setResult(Activity.RESULT_OK, result);
                            getBaseActivity().finish();
                        }
                    }
                });
                pageViews.add(topicPage);
            }
            return true;
        }
        return false;
    }

    /**
     * Follow entry with id 0 and type 1, always put at index 0.
     */
    private void insertFollowTab(ArrayList<ItemEntry> listData) {
        ItemEntry typeInfo = new ItemEntry();
        typeInfo.name = UiUtils.getString(R.string.my_follow);
        typeInfo.desc = "";
        typeInfo.id = 0;
        typeInfo.type = 1;
        listData.add(0, typeInfo);
        hasFollowTab = true;
    }

    /**
     * Common entry with id 0 and type 2, put right after the follow tab when it exists, otherwise
     * first.
     */
    private void insertCommTab() {
        ItemEntry typeInfo = new ItemEntry();
        typeInfo.name = UiUtils.getString(R.string.my_comm);
        typeInfo.desc = "";
        typeInfo.id = 0;
        typeInfo.type = 2;
        if (hasFollowTab)
            topicTypes.add(1, typeInfo);
        else
            topicTypes.add(0, typeInfo);
    }

    /**
     * Syncs the fixed tabs first, then refreshes the empty view of each coterie page whose id
     * matches the topic's coterieId; start skips the 2 or 1 fixed tabs.
     */
    @Override
    public void onResult(boolean isFollow, TopicInfo topicInfo) {
        updatePageData(isFollow, topicInfo);

        // 跳过列表开头固定添加的标签页
        int start = hasFollowTab ? 2 : 1;
        for (int i = start; i < pageViews.size(); i++) {
            if (pageViews.get(i).listParams.id == topicInfo.coterieId)
                pageViews.get(i).updateEmptyView();
        }
    }

    /**
     * Keeps the follow tab's data in sync without a reload: a followed topic is added at the top
     * if absent, an unfollowed one removed if present. The common tab's empty view is refreshed in
     * every case.
     */
    private void updatePageData(boolean isFollow, TopicInfo topicInfo) {
        if (hasFollowTab) {// 关注
            List<TopicInfo> topics = pageViews.get(0).topicAdapter.getData();
            if (isFollow) {// 关注的话，在集合中没有找到，则加到第一个
                int index = indexOfTopic(topicInfo, topics);
                if (index == -1) {
                    pageViews.get(0).topicAdapter.addData(0, topicInfo);
                    pageViews.get(0).loadState = 2;
                    pageViews.get(0).updateEmptyView();
                }
            } else {// 取消关注，集合中找到，则删除，改变加载状态
                int index = indexOfTopic(topicInfo, topics);
                if (index > -1) {
                    pageViews.get(0).topicAdapter.remove(index);
                    pageViews.get(0).loadState = 2;
                    pageViews.get(0).updateEmptyView();
                }
            }
        }
        pageViews.get(hasFollowTab ? 1 : 0).updateEmptyView();
    }

    /**
     * Linear scan by topic id returning the first match or -1, used so a topic is not added twice.
     */
    private int indexOfTopic(TopicInfo topicInfo, List<TopicInfo> data) {
        int index = -1;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).id == topicInfo.id) {
                index = i;
                break;
            }
        }
        return index;
    }
}

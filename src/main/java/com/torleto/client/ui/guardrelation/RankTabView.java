/*
 * Builds a ranking tab whose ViewPager holds one RankPage per period, with a radio row kept in
 * step with the pager. onResume triggers the first bindData. bindData inflates the layout, reads
 * the user's limit from ConfigStore, creates the pages and wires the listeners, in that order:
 * loadCards needs radioLayout and tabAdapter from initViews, and the listeners refer to the
 * created pages. With a positive limit and a type other than "startup", the pages are day, week,
 * month and a combined page at indexes 0 to 3. Otherwise only the combined page exists and the
 * radio row is hidden. Checking a radio moves the pager, and selecting a page re-checks the radios
 * and calls onVisible on the page shown.
 */
package com.torleto.client.ui.guardrelation;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.ui.adapter.viewGroupPaper.TabCardPaperAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行榜 Tab
 */
public class RankTabView extends BaseUiView {
    private RadioGroup timeGroup;
    private RadioButton dayButton;
    private RadioButton weekButton;
    private RadioButton monthButton;
    private RadioButton sumButton;
    private ViewPager viewPager;
    private RelativeLayout radioLayout;
    /**
     * 日 周 月 综合
     */
    private RankPage dayCard;
    private RankPage weekCard;
    private RankPage monthCard;
    private RankPage defaultCard;
    private TabCardPaperAdapter tabAdapter;
    /**
     * Read from ConfigStore.getLimit in bindData; a value above 0 enables the day, week and month
     * pages.
     */
    private int userLevel = 0;
    /**
     * Stays null until loadCards builds it, so onPageSelected ignores any page change that fires
     * earlier.
     */
    private List<ViewGroup> cardViews = null;

    /**
     * 进入排行榜类型
     */
    private String rankType;
    /**
     * Makes onResume bind the view only on its first call; later resumes keep the pages already
     * built.
     */
    private boolean firstShow = true;
    private int showCount = 0;
    /**
     * While true on the first resume, binding is skipped and firstShow is still cleared, so this
     * view is never bound afterwards.
     */
    boolean isHidden = false;
    /**
     * Guards loadCards so a second call cannot build the pages again.
     */
    boolean dataLoaded = false;
    //region UI
    public RankTabView(BaseActivity context, String type) {
        super(context);
        this.rankType = type;
    }

    @Override
    public void bindData(Object param) {
        inflateLayout(R.layout.widget_rank_list);
        userLevel = ConfigStore.getLimit();
        initViews();
        loadCards();
        bindListeners();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        radioLayout = (RelativeLayout) findView(R.id.layout_radioGroup);
        timeGroup = (RadioGroup) findView(R.id.radioGroup_time);
        dayButton = (RadioButton) findView(R.id.radioButton_day);
        weekButton = (RadioButton) findView(R.id.radioButton_weak);
        monthButton = (RadioButton) findView(R.id.radioButton_month);
        sumButton = (RadioButton) findView(R.id.radioButton_sum);
        viewPager = (ViewPager) findView(R.id.viewpager);
        // Pages are supplied later through setViews once loadCards has created them.
        tabAdapter = new TabCardPaperAdapter(getBaseActivity(), 99);
        viewPager.setAdapter(tabAdapter);
    }

    /**
     * 加载各个Card
     */
    private void loadCards() {
        // A "startup" type switches the combined page to the "new" period and leaves out the
        // period pages whatever userLevel is.
        boolean isNew = rankType.equals("startup");
        if (!dataLoaded) {
            dataLoaded = true;
            if (cardViews == null) {
                cardViews = new ArrayList<>();
                // The order of adds fixes the page indexes, which must match the radio-to-index
                // mapping in bindListeners: day 0, week 1, month 2.
                if (userLevel > 0 && !isNew) {
                    dayCard = new RankPage(getBaseActivity(), rankType, "day");
                    cardViews.add(dayCard.getContainer());

                    // The week page is created with an empty period string rather than a named
                    // one.
                    weekCard = new RankPage(getBaseActivity(), rankType, "");
                    cardViews.add(weekCard.getContainer());

                    monthCard = new RankPage(getBaseActivity(), rankType, "month");
                    cardViews.add(monthCard.getContainer());

                    radioLayout.setVisibility(View.VISIBLE);
                } else {
                    radioLayout.setVisibility(View.GONE);
                }
                // Added last, so it sits at index 3 when the period pages exist and at index 0
                // when they don't; for example userLevel 0 gives a one-page pager with no radio
                // row.
                defaultCard = new RankPage(getBaseActivity(), rankType, isNew ? "new" : "all");
                cardViews.add(defaultCard.getContainer());

                tabAdapter.setViews(cardViews);
                dataLoaded = true;
            }
            // 界面首次显示
            if (dataLoaded) {
                // The first visible page is told to load directly, so its data does not depend on
                // a page-change callback for the initial item.
                if (userLevel > 0 && !isNew) {
                    dayCard.onVisible();
                } else {
                    defaultCard.onVisible();
                }
                viewPager.setCurrentItem(0);
            }
        }
    }

    /**
     * 添加点击事件监听器
     */
    private void bindListeners() {
        // 点击切换页面
        timeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Radio ids map to fixed pager indexes; the pager's own listener then reloads the
                // chosen page.
                switch (checkedId) {
                    case R.id.radioButton_day:
                        viewPager.setCurrentItem(0);
                        break;
                    case R.id.radioButton_weak:
                        viewPager.setCurrentItem(1);
                        break;
                    case R.id.radioButton_month:
                        viewPager.setCurrentItem(2);
                        break;
                    case R.id.radioButton_sum:
                        viewPager.setCurrentItem(3);
                        break;
                    default:
                        break;
                }
            }
        });

        // 滑动viewpager，切换RadioButton的选中状态
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (cardViews != null) {
                    // Re-syncs the radios when the change came from a swipe; the switch below uses
                    // the four-page index layout built in loadCards.
                    selectTab(position);

                    switch (position) {
                        // 更新数据
                        case 0:
                            dayCard.onVisible();
                            break;
                        case 1:
                            weekCard.onVisible();
                            break;
                        case 2:
                            monthCard.onVisible();
                            break;
                        case 3:
                            defaultCard.onVisible();

                            break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * 选择Tab
     *
     * @param position 位置
     */
    private void selectTab(int position) {
        // Exactly one radio ends up checked for indexes 0 to 3; any other index leaves all four
        // unchecked.
        dayButton.setChecked(position == 0);
        weekButton.setChecked(position == 1);
        monthButton.setChecked(position == 2);
        sumButton.setChecked(position == 3);
    }
    //endregion

    //region 生命周期
    public void onResume() {
        // Binding happens only on the first resume and only if the view is not hidden at that
        // moment.
        if (firstShow && !isHidden) {
            bindData(null);
        }
        firstShow = false;
        if (showCount == 0) {
            showCount = 1;
        }
    }

    @Override
    public void destroy() {
        // Each page is null-checked because the period pages exist only when userLevel was
        // positive, and no page exists if bindData never ran.
        if (dayCard != null)
            dayCard.destroy();
        if (weekCard != null)
            weekCard.destroy();
        if (monthCard != null)
            monthCard.destroy();
        if (defaultCard != null)
            defaultCard.destroy();

        super.destroy();
    }

    //end region
}

/*
 * Supplies a ViewPager with caller-built ViewGroup pages and picks tab titles from a fixed table
 * chosen by tabType. setViews installs the page list and refreshes the pager; instantiateItem adds
 * the page view and returns it as its key, so isViewFromObject matches by identity and destroyItem
 * removes it again. getPageTitle dispatches on tabType to a private helper that maps a position to
 * a string resource through UiUtils, and any unmatched tabType or position yields an empty title.
 * Titles depend only on tabType and position, so the views list must follow the helper's order.
 */
package com.torleto.client.ui.adapter.viewGroupPaper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.raldedor.packet.R;
import com.torleto.client.vip.VipHelper;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

/**
 * 通用的分页适配器，按tabType返回各分页标题
 */
public class TabCardPaperAdapter extends PagerAdapter {

    private Context context;
    private List<ViewGroup> views;

    /**
     * Read only by titleInfoDynamicPublish; when true, position 2 there is shifted to 3, which has
     * no case, so that tab's title comes back empty.
     */
    public boolean skipMiddleTab = false;
    /**
     * Selects the title table in getPageTitle; the default 0 and any value outside 1 to 23 match
     * no case and give empty titles. It is package-private, so code in the same package can change
     * it after construction.
     */
    int tabType = 0;

    public TabCardPaperAdapter(Context context, int tabType) {
        this.context = context;
        this.tabType = tabType;
    }

    public void setViews(List<ViewGroup> views) {
        this.views = views;
        // Required after replacing the list: ViewPager throws an IllegalStateException if it sees
        // getCount change without this notification.
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return views == null ? 0 : views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The ViewGroup itself is the page key, so a view must not still have a parent when added;
        // addView throws IllegalStateException for a child already attached elsewhere.
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Rank titles share one helper: tabType 16, 22 and 23 call titleRank with type 0, 1 and 2,
        // which only changes the fifth tab's title. Every other case has its own helper.
        switch (tabType) {
            case 1:
                return titleCommandHotNew(position);
            case 2:
                return titleNewFollowTa(position);
            case 3:
                return titleCommandNewFine(position);
            case 4:
                return titleInfoDynamicPublish(position);
            case 5:
                return titleCollectDynamicComment(position);
            case 6:
                return titlePraiseGratuityGift(position);
            case 7:
                return titleChatFriendPraise(position);
            case 8:
                return titleLevelName(position);
            case 9:
                return titleFollowFans(position);
            case 10:
                return titlePraiseMeTa(position);
            case 11:
                return titleLookMeTa(position);
            case 12:
                return titlePublishPaperReplay(position);
            case 13:
                return titleCollectCoterieDynamic(position);
            case 14:
                return titleNewFollowDynamic(position);
            case 15:
                return titleSocialTabs(position);
            case 16:
                return titleRank(position, 0);
            case 17:
                return titleLoginMode(position);
            case 18:
                return titleGuard(position);
            case 19:
                return titleCommunityTabs(position);
            case 20:
                return titleCommunitySubTabs(position);
            case 21:
                return titleSocialHomeRecommend(position);
            case 22:
                return titleRank(position, 1);
            case 23:
                return titleRank(position, 2);
        }

        // Reached for tabType 0, the field's default, or any unmatched value, giving an empty
        // title rather than null.
        return "";
    }

    /**
     * Two sub-tabs at positions 0 and 1; every other position, as in the helpers below, falls
     * through to an empty string.
     */
    private String titleCommunitySubTabs(int position) {
        switch (position) {
            case 0:
                return UiUtils.getString(R.string.community_tab_0_0);
            case 1:
                return UiUtils.getString(R.string.community_tab_0_1);
        }
        return "";
    }

    private String titleCommunityTabs(int position) {
        switch (position) {
            case 0:
                return UiUtils.getString(R.string.community_tab_0);
            case 1:
                return UiUtils.getString(R.string.community_tab_1);
            case 2:
                return UiUtils.getString(R.string.community_tab_2);
        }
        return "";
    }

    private String titleCommandHotNew(int position) {
        switch (position) {
            case 0:
                return UiUtils.getString(R.string.card_item_title_command);
            case 1:
                return UiUtils.getString(R.string.card_item_title_hot);
            case 2:
                return UiUtils.getString(R.string.card_item_title_new);
        }
        return "";
    }

    private String titleNewFollowTa(int position) {
        switch (position) {
            case 0:
                return UiUtils.getString(R.string.card_item_title_new);
            case 1:
                return UiUtils.getString(R.string.card_item_title_follow);
            case 2:
                return UiUtils.getString(R.string.card_item_title_Ta);
        }
        return "";
    }

    /**
     * Uses the same command and new resources as titleCommandHotNew, with new moved to position 1
     * and a third entry at position 2.
     */
    private String titleCommandNewFine(int position) {
        switch (position) {
            case 0:
                return UiUtils.getString(R.string.card_item_title_command);
            case 1:
                return UiUtils.getString(R.string.card_item_title_new);
            case 2:
                return UiUtils.getString(R.string.card_item_title_fine);
        }
        return "";
    }

    /**
     * Position 0 is answered before the skip check, so it is never shifted. Without skipMiddleTab,
     * 1 gives the dynamic title and 2 the publish-paper title; with it, 1 still gives dynamic
     * while 2 becomes 3, matching no case, so the title is empty.
     */
    private String titleInfoDynamicPublish(int position) {
        if (position == 0) {
            return UiUtils.getString(R.string.card_item_title_info);
        }
        if (skipMiddleTab && position == 2) {
            position++;
        }
        switch (position) {
            case 1:
                return UiUtils.getString(R.string.card_item_title_dynamic);
            case 2:
                return UiUtils.getString(R.string.card_item_title_publish_paper);
        }
        return "";
    }

    /**
     * Reuses userinfo_collent_coterice, which titleCollectCoterieDynamic also shows at position 0.
     */
    private String titleCollectDynamicComment(int position) {
        switch (position) {
            case 0:
                return UiUtils.getString(R.string.userinfo_collent_coterice);
            case 1:
                return UiUtils.getString(R.string.userinfo_me_dynamic);
            case 2:
                return UiUtils.getString(R.string.card_item_title_publish_comm);
        }
        return "";
    }

    private String titlePraiseGratuityGift(int position) {
        switch (position) {
            case 0:
                return UiUtils.getString(R.string.work_userlist_praise);
            case 1:
                return UiUtils.getString(R.string.album_userlist_tab_gratuity);
            case 2:
                return UiUtils.getString(R.string.album_userlist_tab_gift);
        }
        return "";
    }

    /**
     * One of the two helpers with four entries, positions 0 to 3; the views list needs a matching
     * length for every tab to get a title.
     */
    private String titleChatFriendPraise(int position) {
        switch (position) {
            case 0:
                return UiUtils.getString(R.string.message_tag_chat);
            case 1:
                return UiUtils.getString(R.string.friend);
            case 2:
                return UiUtils.getString(R.string.card_item_title_praise);
            case 3:
                return UiUtils.getString(R.string.message_tag_comment);
        }
        return "";
    }

    /**
     * Titles run in descending grade order: gradeId is 3 - position, so position 0 asks VipHelper
     * for grade 3, 1 for grade 2 and 2 for grade 1. There is no range check here, so position 3
     * passes grade 0 and higher positions pass negative ids to VipHelper.getGradeName.
     */
    private String titleLevelName(int position) {
        int gradeId = 2 - position;
        gradeId++;
        return VipHelper.getGradeName(gradeId, true);
    }

    private String titleFollowFans(int position) {
        switch (position) {
            case 0:
                return UiUtils.getString(R.string.relation_follow);
            case 1:
                return UiUtils.getString(R.string.relation_fans);
        }
        return "";
    }

    private String titlePraiseMeTa(int position) {
        switch (position) {
            case 0:
                return UiUtils.getString(R.string.relation_praiseme);
            case 1:
                return UiUtils.getString(R.string.relation_praiseta);
        }
        return "";
    }

    private String titleLookMeTa(int position) {
        switch (position) {
            case 0:
                return UiUtils.getString(R.string.relation_lookme);
            case 1:
                return UiUtils.getString(R.string.relation_lookta);
        }
        return "";
    }

    private String titlePublishPaperReplay(int position) {
        switch (position) {
            case 0:
                return UiUtils.getString(R.string.userinfo_publish_paper);
            case 1:
                return UiUtils.getString(R.string.userinfo_publish_replay);
        }
        return "";
    }
    private String titleCollectCoterieDynamic(int position) {
        switch (position) {
            case 0:
                return UiUtils.getString(R.string.userinfo_collent_coterice);
            case 1:
                return UiUtils.getString(R.string.userinfo_collent_dynamic);
        }
        return "";
    }

    private String titleNewFollowDynamic(int position) {
        switch (position) {
            case 0:
                return UiUtils.getString(R.string.dynamic_tag_new);
            case 1:
                return UiUtils.getString(R.string.dynamic_tag_follow);
        }
        return "";
    }

    /**
     * Four entries like titleChatFriendPraise; positions 4 and up give an empty title.
     */
    private String titleSocialTabs(int position) {
        switch (position) {
            case 0:
                return UiUtils.getString(R.string.social_command);
            case 1:
                return UiUtils.getString(R.string.social_get_along_cp);
            case 2:
                return UiUtils.getString(R.string.social_nearby_user);
            case 3:
                return UiUtils.getString(R.string.social_tag_find_user);
        }
        return "";
    }

    /**
     * @param type
     *            0量，1男神，2女神
     */
    private String titleRank(int position, int type) {
        // Positions 0 to 3 are the same for every type. At position 4, type 0 breaks out to the
        // empty-string return, types 1 and 2 each return their own list title, and any other type
        // falls past the if chain to the same empty return. Example: tabType 22 gives type 1, so
        // position 4 yields the rank_mangod_list string.
        switch (position) {
            case 0:
                return UiUtils.getString(R.string.rank_charm_list);
            case 1:
                return UiUtils.getString(R.string.rank_wealth_list);
            case 2:
                return UiUtils.getString(R.string.rank_know_list);
            case 3:
                return UiUtils.getString(R.string.rank_startup_list);
            case 4:
                if (type == 0) {
                    break;
                } else if (type == 1) {
                    return UiUtils.getString(R.string.rank_mangod_list);
                } else if (type == 2) {
                    return UiUtils.getString(R.string.rank_womengod_list);
                }
        }
        return "";
    }

    private String titleLoginMode(int position) {
        switch (position) {
            case 0:
                return UiUtils.getString(R.string.pwd_login);
            case 1:
                return UiUtils.getString(R.string.code_login);
        }
        return "";
    }

    private String titleGuard(int position) {
        switch (position) {
            case 0:
                return UiUtils.getString(R.string.guard_my);
            case 1:
                return UiUtils.getString(R.string.my_guard);
        }
        return "";
    }

    private String titleSocialHomeRecommend(int position) {
        switch (position) {
            case 0:
                return UiUtils.getString(R.string.social_home_page);
            case 1:
                return UiUtils.getString(R.string.social_recommend);
        }
        return "";
    }
}

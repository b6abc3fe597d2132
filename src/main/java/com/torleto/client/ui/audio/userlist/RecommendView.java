/*
 * Hosts one of three recommendation pages, chosen by the intent's integer "type" extra: 1 shows a
 * CpCardPage, 2 a NearbyUserPage, 3 a NearbyUserView under a tag header, and any other value
 * finishes the activity. bindData sets things up in a fixed order: inflate, look up views, build
 * the page, wire clicks, subscribe to event 172. Each later step uses views or pages made by an
 * earlier one. The filter button opens a lazily built SelectDialog for the current type, and
 * filterListener passes the chosen MatchCondition to the active page. For type 3, tags are fetched
 * through an EventDispatcher and kept in tagList in the same order as the header's names.
 */
package com.torleto.client.ui.audio.userlist;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.storage.AccountManager;
import com.torleto.client.storage.UserTagStore;
import com.torleto.client.model.MatchCondition;
import com.torleto.client.model.overt.UserPersonalityTagInfo;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.ui.comment.SelectDialog;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.SelectTagHeaderLayout;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;

import java.util.ArrayList;
import java.util.List;

public class RecommendView extends BaseUiView {
    private TextView titleText;
    private RelativeLayout contentLayout;
    private SelectTagHeaderLayout tagHeader;
    private ImageView filterButton;
    /**
     * Only the page matching viewType is ever created; the other two stay null. filterListener
     * reaches a page only through a dialog built for that same type, and the event-172 handler
     * checks cpView for null.
     */
    CpCardPage cpView;
    NearbyUserPage nearbyView;
    NearbyUserView tagView;

    /**
     * Filled from the intent in setupByType. The click handler switches on the same 1, 2, 3
     * values, so the filter dialog always matches the page on screen.
     */
    private int viewType = 0;
    // 滤镜弹框
    private SelectDialog cpFilterDialog;
    /**
     * Each dialog is built on the first filter click and then reused, so AccountManager's saved
     * condition is read into it only once per view.
     */
    private SelectDialog tagFilterDialog;
    private SelectDialog nearbyFilterDialog;

    /**
     * Position i here is tag i in the header, because applyTagData hands over names in list order.
     * The header callback depends on this to turn a selected index back into a tag.
     */
    private List<UserPersonalityTagInfo> tagList = new ArrayList<UserPersonalityTagInfo>();

    public RecommendView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object tag) {
        inflateLayout(R.layout.view_douta_recommend);
        initViews();
        // Must run after initViews because it writes to titleText, contentLayout and tagHeader,
        // and before bindClicks' dialogs can refer to the page it creates.
        setupByType();
        bindClicks();
        registerEvents();
    }

    private void initViews() {
        titleText = (TextView) findView(R.id.bar_title_text);
        contentLayout = (RelativeLayout) findView(R.id.layout_content);
        tagHeader = (SelectTagHeaderLayout) findView(R.id.layout_select_tag_header);
        filterButton = (ImageView) findView(R.id.iv_select_flow);
    }

    private void setupByType() {
        // A missing extra gives 0, which hits the default branch and closes the activity without
        // adding any page.
        viewType = getIntent2().getIntExtra("type", 0);
        switch (viewType) {
            case 1:
                titleText.setText(R.string.social_get_along_cp);
                cpView = new CpCardPage(getBaseActivity());
                cpView.reload();
                contentLayout.addView(cpView.getContainer());
                break;
            case 2:
                titleText.setText(R.string.social_nearby_user);
                nearbyView = new NearbyUserPage(getBaseActivity());
                nearbyView.loadIfNeeded();
                contentLayout.addView(nearbyView.getContainer());
                break;
            case 3:
                titleText.setText(R.string.social_tag_find_user);
                tagView = new NearbyUserView(getBaseActivity());
                tagView.refreshIfNeeded();
                tagHeader.setItemListener(new TripleArgEventCallback() {
                    @Override
                    public void onTripleEvent(int what, Object arg1, Object arg2, Object arg3) {
                        // Event 1 carries the selected header index in arg1. Index 0 is always the
                        // synthetic id-0 tag. setTargetUser is passed true here, while
                        // applyTagData passes false for the initial selection.
                        if (what == 1) {
                            int selectedIndex = (Integer) arg1;
                            tagView.setTargetUser(tagList.get(selectedIndex), true);
                        }
                    }
                });
                // The tag header is made visible only for type 3; event 174 later hides it.
                tagHeader.setVisibility(View.VISIBLE);
                contentLayout.addView(tagView.getContainer());
                // Tags are requested only after the header listener is set, so the header has a
                // listener by the time applyTagData fills it.
                loadTags();
                break;
            default:
                getBaseActivity().finish();
                break;
        }
    }

    private void bindClicks() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int viewId = v.getId();
                if (viewId == R.id.bar_title_action_back) {
                    getBaseActivity().finish();
                } else if (viewId == R.id.iv_select_flow) {
                    // Page type 1 opens dialog type 6, while 2 and 3 keep their numbers. The same
                    // number goes to the SelectDialog constructor and to
                    // AccountManager.loadMatchCondition, and filterListener switches on these
                    // dialog numbers.
                    switch (viewType) {
                        case 1:
                            // Contents and listener are set only when the dialog is first created.
                            // Later clicks reshow the same instance with whatever selection it
                            // kept.
                            if (cpFilterDialog == null) {
                                cpFilterDialog = new SelectDialog(
                                        getBaseActivity(),
                                        6);
                                cpFilterDialog.fillType6(AccountManager.loadMatchCondition(6));
                                cpFilterDialog.setListener(filterListener);
                                cpFilterDialog.show();
                            } else {
                                cpFilterDialog.show();
                            }
                            break;
                        case 2:
                            if (nearbyFilterDialog == null) {
                                nearbyFilterDialog = new SelectDialog(
                                        getBaseActivity(),
                                        2);
                                nearbyFilterDialog.fillType2(AccountManager.loadMatchCondition(2));
                                nearbyFilterDialog.setListener(filterListener);
                                nearbyFilterDialog.show();
                            } else {
                                nearbyFilterDialog.show();
                            }
                            break;
                        case 3:
                            if (tagFilterDialog == null) {
                                tagFilterDialog = new SelectDialog(
                                        getBaseActivity(),
                                        3);
                                tagFilterDialog.fillType3(AccountManager.loadMatchCondition(3));
                                tagFilterDialog.setListener(filterListener);
                                tagFilterDialog.show();
                            } else {
                                tagFilterDialog.show();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        filterButton.setOnClickListener(clickListener);
    }

    private void loadTags() {
        // Each call builds a fresh dispatcher with userListener as both callbacks. The method runs
        // once for type 3 and again whenever event 172 brings notify id 168.
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(userListener, userListener);
        dispatcher.dispatchDeferred();
    }

    private EventCallback userListener = new EventCallback() {

        @Override
        public void onEvent(EventMessage event) {
            // The non-sticky branch calls UserApi and enqueues its result message on the same
            // dispatcher. The sticky branch below handles a result: first value false means
            // failure, with the second value shown as a tip, and true means success.
            if (!event.sticky) {
                final EventMessage eventMessage = UserApi.fetchUserListByTab("user");
                event.getDispatcher().enqueue(eventMessage);
                event.getDispatcher().sendToHandler();
            } else if (event.getFirst() != null) {
                if (event.getFirst().equals(false)) {
                    DialogHelper.showTip(getBaseActivity(), event.getSecond().toString());
                } else if (event.getFirst().equals(true)) {
                    // A synthetic tag with id 0 always goes first, so header index 0 always maps
                    // to it, whatever the stores return.
                    UserPersonalityTagInfo tagInfoV = new UserPersonalityTagInfo();
                    tagInfoV.m_id = 0;
                    tagInfoV.m_name = "全部";
                    // Clearing first means a reload from notify id 168 replaces the list instead
                    // of adding the tags again.
                    tagList.clear();
                    tagList.add(tagInfoV);
                    List<UserPersonalityTagInfo> tagList5 = AccountManager.loadTagList();
                    if (tagList5 != null && tagList5.size() > 0) {
                        tagList.addAll(tagList5);
                    }
                    // Tags from AccountManager (when non-empty) come before those from
                    // UserTagStore, and the header shows them in this order.
                    tagList.addAll(UserTagStore.loadPersonalityTags());
                    applyTagData();
                }
            }
        }
    };

    private void applyTagData() {
        if (tagList != null && tagList.size() > 0) {
            List<String> tagNames = new ArrayList<String>();
            for (int i = 0; i < tagList.size(); i++) {
                tagNames.add(tagList.get(i).m_name);
            }
            tagHeader.setTagData(tagNames);
            // tagView exists only for type 3. After each load it is pointed at the first entry,
            // the synthetic id-0 tag.
            if (tagView != null) {
                tagView.setTargetUser(tagList.get(0), false);
            }
        }
    }

    TripleArgEventCallback filterListener = new TripleArgEventCallback() {

        @Override
        public void onTripleEvent(int what, Object arg1, Object arg2, Object arg3) {

            // what is the dialog type given to the SelectDialog constructor (6, 3 or 2), and arg1
            // is cast to the chosen MatchCondition.
            switch (what) {
                case 6:
                    MatchCondition matchCp = (MatchCondition) arg1;
                    cpView.onCpUpdated(matchCp);
                    break;
                case 3:
                    MatchCondition matchTag = (MatchCondition) arg1;
                    tagView.setFilter(matchTag, true);
                    break;
                case 2:
                    MatchCondition matchNearby = (MatchCondition) arg1;
                    nearbyView.setUserFilter(matchNearby, true);
                    break;
            }
        }
    };

    private void registerEvents() {
        SubscriptionRegistry subscriptionRegistry = new SubscriptionRegistry();

        // The Intent's "nofince" extra picks the action. When the extra is absent it defaults to
        // -1, which matches no case and is ignored, as are non-Intent payloads.
        subscriptionRegistry.subscribe(172, new IdEventCallback() {

            @Override
            public void onEvent(Integer eventId, Object arg1, Object arg2) {
                if (arg1 instanceof Intent) {
                    Intent intent = (Intent) arg1;
                    int notifyId = intent.getIntExtra("nofince", -1);
                    switch (notifyId) {
                        case 168:
                            loadTags();
                            break;
                        // Reloads the card page and reapplies the saved type-6 condition, the same
                        // one the cp filter dialog starts from, then hides the tag header.
                        case 174:
                            if (cpView != null) {
                                cpView.reload();
                                MatchCondition matchCp = AccountManager.loadMatchCondition(6);
                                cpView.onCpUpdated(matchCp);
                                if (tagHeader != null) {
                                    tagHeader.setVisibility(View.GONE);
                                }
                            }
                            break;
                        case 175:
                            if (cpView != null) {
                                cpView.refreshUserCard();
                            }
                            break;
                    }
                }
            }

        });
        super.registerListener(subscriptionRegistry);
    }

}

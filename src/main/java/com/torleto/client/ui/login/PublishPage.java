/*
 * Shows the topic list for UserSession.userId in one container, with a back button and a button
 * that opens ACoterieContribute. bindData inflates, wires clicks, builds the list and registers
 * bus events in that order, and skips all of it when permission 1 is missing. A bus event 173
 * carrying nofince 169 only sets the inherited attached flag; resume later refreshes the list
 * adapter once.
 */
package com.torleto.client.ui.login;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.ui.topic.TopicPaperListFragment;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;

public class PublishPage extends BaseUiView {
    private LinearLayout contentLayout;
    private ViewPagerSwipeRefreshLayout swipeLayout;
    private TopicPaperListFragment publishList;

    public PublishPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object paramObject) {
        if (!checkPermission(1)) {
            return;
        }
        inflateLayout(R.layout.view_user_publish_index);
        initViews();
        initClicks();
        initPublishList();
        registerEvents();
    }

    private void initViews() {
        contentLayout = findView(R.id.layout_content);
        swipeLayout = findView(R.id.swipeLayout);
        // Pull-to-refresh is off; the layout is still handed to the list in initPublishList.
        swipeLayout.setEnableRefresh(false);
    }

    private void initClicks() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = v.getId();
                if (i == R.id.bar_title_action_back) {
                    getBaseActivity().finish();

                } else if (i == R.id.publish_buttom_ico) {
                    ViewNavigator.getInstance().startView(ViewType.ACoterieContribute, getBaseActivity(), null);
                }
            }
        };

        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        findView(R.id.publish_buttom_ico).setOnClickListener(clickListener);
    }

    private void initPublishList() {
        // The null check means the list, and its view in contentLayout, are created only once even
        // if this runs again.
        if (publishList == null) {
            publishList = new TopicPaperListFragment(getBaseActivity(), "new", 1);
            // The user's own coterie papers (the publish list), set before lazyLoad so that the first load uses it.
            publishList.reloadWithId(UserSession.userId);
            // The container joins contentLayout before onVisible and setRefreshLayout are called
            // on the list.
            contentLayout.addView(publishList.getContainer());
            publishList.onVisible();
            publishList.setRefreshLayout(swipeLayout);
        }
    }

    private void registerEvents() {
        SubscriptionRegistry registry = new SubscriptionRegistry();

        registry.subscribe(173, new IdEventCallback() {

            @Override
            public void onEvent(Integer key, Object value, Object sender) {
                if (value instanceof Intent) {
                    Intent data = (Intent) value;
                    // Values other than 169, and the -1 returned when nofince is absent, leave the
                    // flag unchanged.
                    int no = data.getIntExtra("nofince", -1);
                    switch (no) {
                        case 169:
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
            // Cleared first so one event gives exactly one refreshAdapter call on the next resume.
            attached = false;
            if (publishList != null)
            {
                publishList.refreshAdapter();
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // publishList is null when bindData stopped at the permission check.
        if (publishList != null)
            publishList.destroy();
    }
}

/*
 * Shows one topic's header and a paged list of its hot users; tapping a user opens that user's
 * profile. bindData takes the topic from the intent, either as JSON in "info" or as separate
 * extras, and closes the activity when no positive id is found. initViews sets up the list and
 * empty view and requests the first page. Each request creates an EventDispatcher with
 * eventListener as both callbacks. The non-sticky call queues a statistics load built from
 * userParam, and the sticky call delivers a success flag and either an ItemBundle or an error.
 * canRequestPage writes the paging mode and cursor into userParam before each request, and
 * applyUserPage uses that mode to replace or extend the list.
 */
package com.torleto.client.ui.topic;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.service.DataLoader;
import com.torleto.client.model.item.ItemBundle;
import com.torleto.client.model.item.entity.CycleStats;
import com.torleto.client.model.item.entity.TopicInfo;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.ui.adapter.coterie.TopicHotUserListAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.CircleImageView;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class HotUserListPage extends BaseDialogPresenter {
    private TextView topicTextView;
    private TextView followTextView;
    private TextView todayTextView;
    private CircleImageView topicIconView;
    private EmptyDataDuideUser emptyView = null;

    private RecyclerView userRecyclerView;
    private TopicHotUserListAdapter userAdapter = null;
    /**
     * Taken from info.enabled of the last response; once false, canRequestPage refuses every
     * request, including a first-page reload.
     */
    private boolean hasMoreUsers = true;

    private TopicInfo topicInfo;
    /**
     * Shared request state: the topic id comes from parseIntent and sort, offset and lastId from
     * canRequestPage, and it is read when the load is built, so canRequestPage must run before
     * requestTopicUsers.
     */
    protected PageParamInfo userParam = new PageParamInfo();

    private EventCallback eventListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            // The same callback serves both phases; a non-sticky message only builds and queues
            // the load from the current userParam, then returns.
            if (!msg.sticky) {
                EventMessage request = DataLoader.loadStatistics(userParam);
                msg.getDispatcher().enqueue(request);
                msg.getDispatcher().sendToHandler();
                return;
            }
            if (msg.getFirst() != null) {
                // On failure with users already shown, only a tip is shown so the list stays; with
                // no users, the empty view shows the error with a retry hint, and tapping it
                // retries.
                if (msg.getFirst().equals(false)) {// 失败
                    if (userAdapter != null && userAdapter.getUserCount() > 0) {
                        if (msg.getSecond() == null) {
                            DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.http_network_response));
                        } else {
                            DialogHelper.showTip(getBaseActivity(), msg.getSecond().toString());
                        }
                    } else {
                        if (msg.getSecond() == null) {
                            emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
                        } else {
                            emptyView.setMessage(msg.getSecond().toString());
                        }
                        emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
                        emptyView.setDuideType(1, false);

                    }
                } else if (msg.getFirst().equals(true)) {// 成功
                    ItemBundle resp = (ItemBundle) msg.getSecond();
                    // The adapter is created on the first success only, so before that
                    // getDataCount is 0 and load-more is not wired.
                    if (userAdapter == null) {
                        userAdapter = new TopicHotUserListAdapter(getBaseActivity(), null);
                        userAdapter.setOnItemClickListener(itemClickListener);
                        userAdapter.setOnLoadMoreListener(loadMoreListener, userRecyclerView);
                        userRecyclerView.setAdapter(userAdapter);
                    }
                    // The sort is read back from userParam, so the response is applied in the mode
                    // of the last canRequestPage call.
                    applyUserPage(userParam.getSort(), resp);
                }
                // Called after both outcomes so the load-more footer always leaves its loading
                // state.
                if (userAdapter != null) {
                    userAdapter.loadMoreComplete();
                }

            }
        }
    };

    public HotUserListPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object data) {
        // The layout is only inflated when parseIntent succeeds; otherwise the activity is already
        // finishing.
        if (parseIntent()) {
            inflateLayout(R.layout.view_coterie_topic_hot_user_list);
            initViews();
            bindTopicHeader(topicInfo);
        }
    }

    private void initViews() {
        topicIconView = (CircleImageView) findView(R.id.iv_topic_ico);
        topicTextView = (TextView) findView(R.id.iv_topic_text);
        followTextView = (TextView) findView(R.id.iv_topic_follow);
        todayTextView = (TextView) findView(R.id.iv_topic_today);
        emptyView = (EmptyDataDuideUser) findView(R.id.rv_user_list_duide);
        userRecyclerView = (RecyclerView) findView(R.id.rv_user_list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getBaseActivity());
        userRecyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(getBaseActivity(), RecyclerView.VERTICAL);
        divider.setDrawTop(true);
        userRecyclerView.addItemDecoration(divider);
        emptyView.setLinkedView(userRecyclerView);
        emptyView.clear();
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptyView.clear();
                // A retry reuses whatever paging values userParam holds from the last
                // canRequestPage call.
                requestTopicUsers();
            }
        });

        emptyView.clear();
        emptyView.setVisibility(View.VISIBLE);
        // Resets offset and lastId to 0 with sort -1 for the first page; hasMoreUsers starts true,
        // so this always succeeds here.
        canRequestPage(-1);
        requestTopicUsers();

        findView(R.id.bar_title_action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBaseActivity().finish();
            }
        });

    }

    /**
     * The JSON extra wins; when it is missing or fails to parse, "id" is used instead. E.g. no
     * "info" and id 42 builds a TopicInfo from the title, remark and icoUrl extras, while parsed
     * JSON with id 0 closes the page.
     */
    private boolean parseIntent() {
        String topicInfoJson = getIntent2().getStringExtra("info");
        long topicId = 0;
        if (!TextUtils.isEmpty(topicInfoJson)) {
            topicInfo = JsonUtils.parseObject(topicInfoJson, TopicInfo.class);
            if (topicInfo != null)
                topicId = topicInfo.id;
        }
        if (topicInfo == null)
            topicId = getIntent2().getLongExtra("id", 0);
        if (topicId <= 0) {
            DialogHelper.showTipById(getBaseActivity(), R.string.coterie_topic_error);
            getBaseActivity().finish();
            return false;
        }
        if (topicInfo == null) {
            topicInfo = new TopicInfo();
            topicInfo.id = topicId;
            topicInfo.title = getIntent2().getStringExtra("title");
            topicInfo.resume = getIntent2().getStringExtra("remark");
            topicInfo.icoUrl = getIntent2().getStringExtra("icoUrl");
        }
        userParam.id = topicInfo.id;
        return true;
    }

    private void bindTopicHeader(TopicInfo topicInfo) {
        FaceHelper.setDefaultText(topicTextView, topicInfo.title);
        followTextView.setText(UiUtils.formatString(R.string.topic_follow_text, topicInfo.followNum));
        todayTextView.setText(UiUtils.formatString(R.string.topic_todypaper_text, new Object[]{}));
        ImageLoaderUtil.loadUrl(getBaseActivity(), topicIconView, this.topicInfo.icoUrl);
    }

    /**
     * Returns 0 when the adapter does not exist yet or holds no data.
     */
    private int getDataCount() {
        if (userAdapter != null) {
            List<CycleStats> dataList = userAdapter.getData();
            if (dataList != null && dataList.size() > 0) {
                return dataList.size();
            }
        }
        return 0;
    }

    // 更新话题下所有用户信息数据
    private void requestTopicUsers() {
        // A new dispatcher per request, with eventListener handling both the request phase and the
        // result phase.
        EventDispatcher event = new EventDispatcher();
        event.setCallbacks(eventListener, eventListener);
        event.dispatchDeferred();
    }

    /**
     * Mode -1 replaces the list, 0 prepends and any other value appends. Items are applied only
     * when info.count is positive and items are non-empty, but hasMoreUsers is updated regardless.
     * With no users at all, the empty view switches to the empty-list message.
     */
    private synchronized void applyUserPage(int type, ItemBundle param) {
        if (param != null && param.info != null) {
            hasMoreUsers = param.info.enabled;
            if (param.info.count > 0 && param.items != null && param.items.size() > 0) {
                if (type == -1) {
                    userAdapter.setNewData(param.items);
                } else if (type == 0) {
                    userAdapter.addData(0, param.items);
                } else {
                    userAdapter.addData(param.items);
                }
            }
        }
        if (userAdapter.getUserCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setMessage(R.string.topic_hot_user_list_empty);
            emptyView.setMessage2(0);
            emptyView.setDuideType(3, false);
        }
    }

    /**
     * Returns false when no more pages exist, for any mode other than -1 and 1, or for mode 1 with
     * nothing loaded yet.
     */
    private boolean canRequestPage(int type) {
        if (!hasMoreUsers) {
            return false;
        }
        userParam.setSort(type);
        switch (type) {
            case -1:
                userParam.offset = 0;
                userParam.lastId = 0;
                break;
            case 1:
                userParam.offset = getDataCount();
                userParam.lastId = 0;
                if (userParam.offset <= 0)
                    return false;
                // 以最后一条数据的hot值作为翻页依据
                int size = getDataCount();
                if (size > 0) {
                    CycleStats hotUser = (CycleStats) userAdapter.getItem(size - 1);
                    if (hotUser != null)
                        userParam.lastId = hotUser.sequence;
                }
                break;
            default:
                return false;
        }

        return true;
    }

    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener =
            new BaseQuickAdapter.RequestLoadMoreListener() {
                @Override
                public void onLoadMoreRequested() {
                    // When no further page can be requested, load-more is ended for this list
                    // instead of sending a request.
                    if (canRequestPage(1)) {
                        requestTopicUsers();
                    } else {
                        userAdapter.loadMoreEnd(true);
                    }
                }
            };
    /**
     * Opens the tapped user's info through DeepLinkRouter using the item's uid; a null item is
     * ignored.
     */
    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            CycleStats item = (CycleStats) adapter.getItem(position);
            if (item != null)
                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.idIndexIntent(item.uid, 0));
        }
    };
}

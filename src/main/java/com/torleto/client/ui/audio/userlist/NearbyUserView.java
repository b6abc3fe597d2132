/*
 * Shows a paged, pull-to-refresh list of nearby users. The results depend on a match filter and an
 * optional target user id. Each load goes through prepareLoad, which sets the paging fields of
 * requestParam, and then requestData, whose dispatcher calls eventListener twice: once to issue
 * FeedApi.loadFeedById and once, with a sticky message, to hand back the result. applyResult
 * merges that result into the adapter, which is created only on the first successful response, and
 * updateEmptyView then shows or hides the empty view. refreshIfNeeded triggers the first load only
 * once, while setFilter and setTargetUser restart from offset zero.
 */
package com.torleto.client.ui.audio.userlist;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.service.FeedApi;
import com.torleto.client.storage.AccountManager;
import com.torleto.client.model.MatchCondition;
import com.torleto.client.model.cp.ChatItem;
import com.torleto.client.model.cp.ChatListInfo;
import com.torleto.client.model.overt.UserPersonalityTagInfo;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.adapter.social.NearbyUserHomeListAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.tools.UiUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.List;

public class NearbyUserView extends BaseUiView {
	protected ViewPagerSwipeRefreshLayout refreshLayout;
	protected EmptyDataDuideUser emptyView;
	private RecyclerView recyclerView;
	private NearbyUserHomeListAdapter adapter = null;
	/**
	 * Copied from pageInfo.enabled on each result that carries a pageInfo; when false,
	 * prepareLoad(1) refuses to load more.
	 */
	private boolean hasMore = true;
	protected PageParamInfo requestParam = new PageParamInfo();
	private boolean firstShow = true;
	private int loadState = 0;// 0-表示未初始化过 1-初始化中 2-初始化ok
	boolean dataLoaded = false;
	/**
	 * Sent with the feed request; it is true only for a pull-to-refresh started by the user,
	 * because onRefresh leaves it false when filterChanged marks an automatic refresh.
	 */
	boolean refreshing = false;
	private boolean filterChanged = false;
	MatchCondition userFilter;
	private long targetUserId = 0;

	public NearbyUserView(BaseActivity activity) {
		super(activity);
	}

	@Override
	public void bindData(Object extra) {
		inflateLayout(R.layout.widget_refresh_relation);
		initViews();
		initEmptyState();
		bindListeners();
		// Marks the layout as built so refreshIfNeeded does not inflate it a second time.
		dataLoaded = true;
	}

	private void initViews() {
		refreshLayout = (ViewPagerSwipeRefreshLayout) findView(R.id.swipeLayout);
		refreshLayout.setOnRefreshListener(refreshListener);
		emptyView = (EmptyDataDuideUser) findView(R.id.rv_list_empty_duide);
		recyclerView = (RecyclerView) findView(R.id.rv_list);
		LinearLayoutManager manager = new LinearLayoutManager(getBaseActivity());
		recyclerView.setLayoutManager(manager);
		DividerItemDecoration decoration = new DividerItemDecoration(getBaseActivity(), 1);
		decoration.setDrawTop(true);
		recyclerView.addItemDecoration(decoration);
		emptyView.setLinkedView(recyclerView);
	}

	private void initEmptyState() {
		userFilter = AccountManager.getMatchCondition(3);
		emptyView.clear();
		emptyView.setVisibility(View.VISIBLE);
	}

	private void bindListeners() {
		emptyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int type = emptyView.getViewType(v);
				// Type 3 is the value updateEmptyView passes to setDuideType when a load returns
				// no users, so tapping that state reloads the list from the start.
				if (type == 3) {
					emptyView.clear();
					prepareLoad(-1);
					requestData();
				}
			}

		});
	}

	/**
	 * 加载更多
	 */
	BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
		@Override
		public void onLoadMoreRequested() {
			// prepareLoad(1) fails when hasMore is false or nothing is loaded yet; in that case
			// the adapter is told loading has ended and no request is sent.
			if (prepareLoad(1)) {
				requestData();
			} else {
				adapter.loadMoreEnd(true);
			}
		}
	};
	private com.scwang.smartrefresh.layout.listener.OnRefreshListener refreshListener = new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
		@Override
		public void onRefresh(RefreshLayout layout) {
			prepareLoad(-1);
			// prepareLoad has just set refreshing to false. It becomes true for a user pull and
			// stays false when setFilter or setTargetUser set filterChanged before calling
			// autoRefresh. The flag is then cleared so the next pull counts as a user pull.
			refreshing = !filterChanged;
			filterChanged = false;
			requestData();
		}
	};
	private EventCallback eventListener = new EventCallback() {

		@Override
		public void onEvent(EventMessage msg) {
			// Non-sticky pass: build the feed request from the current target id, paging fields
			// and filter, and queue it on the same dispatcher; its result comes back to this
			// callback as a sticky message.
			if (!msg.sticky) {
				EventMessage msg2 = FeedApi.loadFeedById(targetUserId, requestParam, userFilter, refreshing);
				msg.getDispatcher().enqueue(msg2);
				msg.getDispatcher().sendToHandler();
			} else {
				// The sticky pass carries the result: getFirst is the Boolean success flag and
				// getSecond holds the ChatListInfo or, on failure, an error text or null, which
				// falls back to the default network message.
				if (refreshLayout != null) refreshLayout.finishRefresh();
				if (msg.getFirst() != null) {
					if (msg.getFirst().equals(false)) {
						// With no users shown, the error goes into the empty view with a retry
						// message. With users already listed, it appears as a tip and only the
						// load-more footer reports the failure.
						if ((adapter == null) || (adapter.getUserCount() <= 0)) {
							if (msg.getSecond() == null) {
								emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
							} else {
								emptyView.setMessage(msg.getSecond().toString());
							}
							emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
							emptyView.setDuideType(10, false);
							emptyView.setVisibility(View.VISIBLE);
						} else {
							DialogHelper.showTip(getBaseActivity(), msg.getSecond() == null
									? UiUtils.getString(R.string.http_network_response) : msg.getSecond().toString());
							adapter.loadMoreFail();
						}
					} else if (msg.getFirst().equals(true)) {
						ChatListInfo info = (ChatListInfo) msg.getSecond();
						if (recyclerView != null) {
							// The adapter and its listeners are created on the first successful
							// result only, so load more cannot start before one page has arrived;
							// loadState 2 marks initialisation as done.
							if (adapter == null) {
								adapter = new NearbyUserHomeListAdapter(getBaseActivity(), null);
								adapter.setOnItemClickListener(itemClickListener);
								adapter.setOnLoadMoreListener(loadMoreListener, recyclerView);
								recyclerView.setAdapter(adapter);
								loadState = 2;
							}
							// getLoadType returns the type last stored by prepareLoad, so the
							// result is merged the same way the request was prepared.
							applyResult(requestParam.getLoadType(), info);
						}
					}
				}
			}
		}
	};
	private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
			ChatItem item = (ChatItem) adapter.getItem(position);
			if (item != null) {
				DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo, IntentFactory.entityInfoIntent(item.sender, 0));
			}
		}
	};

	/**
	 * 请求列表数据
	 */
	private void requestData() {
		// A fresh dispatcher is used for each request, with eventListener as both callbacks;
		// dispatchDeferred starts the non-sticky pass.
		EventDispatcher dispatcher = new EventDispatcher();
		dispatcher.setCallbacks(eventListener, eventListener);
		dispatcher.dispatchDeferred();
	}

	void updateEmptyView() {
		// Needs the adapter to exist; it is called only from applyResult, after the adapter has
		// been created.
		if (adapter.getUserCount() > 0) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setMessage(UiUtils.getString(R.string.social_tag_find_user_no));
			emptyView.setMessage2(0);
			emptyView.setDuideType(3, false);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 获取用户后，初始化页面
	 *
	 * @param from 加载类型：-1 重新加载，0 插入到顶部，其它追加
	 * @param info 获取到的用户数据
	 */
	private synchronized void applyResult(final int from, final ChatListInfo info) {
		if ((info != null) && (info.pageInfo != null)) {
			hasMore = info.pageInfo.enabled;
			// A page with failures at zero or below, or with no items, changes the list only on a
			// full reload, where setNewData replaces the list and may empty it; on other load
			// types such a page adds nothing.
			if ((info.pageInfo.failures <= 0) || (info.items == null) || (info.items.size() <= 0)) {
				if (from == -1) {
					adapter.setNewData(info.items);
				}
			} else {
				// -1 replaces the list, 0 inserts the page at the top, and any other type appends
				// it.
				if (from == -1) {
					adapter.setNewData(info.items);
				} else if (from == 0) {
					adapter.addData(0, info.items);
				} else {
					adapter.addData(info.items);
				}
			}
			// When the server reports more pages, the footer is reset for the next load. A null
			// info or pageInfo, or enabled false, falls through to loadMoreEnd, and a null info or
			// pageInfo leaves hasMore unchanged.
			if (info.pageInfo.enabled) {
				adapter.loadMoreComplete();
				updateEmptyView();
				return;
			}
		}
		adapter.loadMoreEnd();
		updateEmptyView();
	}

	/**
	 * 刷新列表内容
	 */
	public void refreshIfNeeded() {
		// The first call builds the layout if bindData has not run yet and shows a cleared empty
		// view as a placeholder.
		if (firstShow) {
			if (!dataLoaded) {
				bindData(null);
			}
			emptyView.clear();
			emptyView.setVisibility(View.VISIBLE);
		}
		firstShow = false;
		// loadState moves to 1 so later calls do not repeat the initial request while it is
		// outstanding; it becomes 2 when the adapter is created.
		if (loadState == 0) {// 未初始化过
			loadState = 1;
			prepareLoad(-1);
			requestData();
		}
	}

	/**
	 * 初始化分页状态（-1 重新加载，1 加载更多）
	 */
	private boolean prepareLoad(final int loadType) {
		if (loadType == 1) {
			if (!hasMore) return false;
		}
		requestParam.setLoadType(loadType);
		// Full reload: offset and lastId go back to zero so the server returns the first page.
		if (loadType == -1) {
			refreshing = false;
			requestParam.offset = 0;
			requestParam.lastId = 0;
		} else if (loadType == 1) {
			// Load more: offset is the number of items shown and lastId is the id of the last one;
			// with 20 items loaded, offset is 20 and lastId is the id of the item at index 19.
			int loadedCount = getLoadedCount();
			requestParam.offset = loadedCount;
			refreshing = false;
			requestParam.lastId = 0;
			// With nothing loaded there is no page to continue from, so no request is made.
			if (requestParam.offset <= 0) return false;
			if (loadedCount > 0) {
				ChatItem lastItem = (ChatItem) adapter.getItem(loadedCount - 1);
				if (lastItem != null) {
					requestParam.lastId = lastItem.id;
				}
			}
		} else {
			// Any other type is refused here, although it has already been stored in requestParam.
			return false;
		}
		return true;
	}

	private int getLoadedCount() {
		if (adapter != null) {
			List<ChatItem> data = adapter.getData();
			if ((data != null) && (data.size() > 0)) {
				return data.size();
			}
		}
		return 0;
	}

	public void setFilter(MatchCondition filter, boolean delayRequest) {
		if (filter != null) {
			userFilter = filter;
			// Paging is reset first so the new filter starts at the first page. With delayRequest,
			// the request comes from the refresh layout's automatic refresh, and filterChanged
			// makes it send refreshing as false.
			prepareLoad(-1);
			if (delayRequest) {
				filterChanged = delayRequest;
				if (refreshLayout != null) refreshLayout.autoRefresh();
			} else {
				requestData();
			}
		}
	}

	public void setTargetUser(UserPersonalityTagInfo targetUser, boolean delayRequest) {
		if (targetUser != null) {
			// Same flow as setFilter, but it changes the target user id sent with each feed
			// request.
			targetUserId = targetUser.m_id;
			prepareLoad(-1);
			if (delayRequest) {
				filterChanged = delayRequest;
				if (refreshLayout != null) refreshLayout.autoRefresh();
			} else {
				requestData();
			}
		}
	}
}

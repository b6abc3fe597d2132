/*
 * Shows a topic's paper list in a RecyclerView, loading pages through UserApi.fetchCoteriePapers
 * with pull-to-refresh, load-more and a first-load replace. Each load goes through prepareLoad,
 * which records loadType and fills the shared requestParam cursor, then requestData, whose
 * requestListener fetches and later routes the result through handleResult to a prepend, append or
 * replace handler. bindData must run before any load because the load code uses the recycler,
 * adapter and empty view; refresh() calls it on first use if needed. Tapping the like icon or text
 * toggles a praise in the background and reports back through handler24.
 */
package com.torleto.client.ui.login;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.cache.ItemSettings;
import com.torleto.client.cache.StoreHolder;
import com.torleto.client.model.item.ItemPage;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.item.entity.PaperListItem;
import com.torleto.client.model.param.ContentTypeParam;
import com.torleto.client.model.param.PaperParamInfo;
import com.torleto.client.service.DataLoader;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.ui.adapter.coterie.TopicPaperListAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class TopicPaperListPage extends BaseUiView {

	protected RecyclerView recyclerView;
	protected EmptyDataDuideUser emptyView;
	protected TopicPaperListAdapter adapter;
	protected ViewPagerSwipeRefreshLayout refreshLayout;
	protected ItemPage pageData;
	/**
	 * Set by prepareLoad and read by handleResult after the response arrives to pick prepend,
	 * append or replace.
	 */
	private int loadType = -1; // 0 refresh, 1 more, else replace
	protected PaperParamInfo requestParam = new PaperParamInfo();
	private boolean forceRefresh = false, firstLoad = true;
	/**
	 * Set to 1 while a request runs, 2 after success and back to 0 on failure, so refresh() only
	 * issues a request from state 0.
	 */
	public int loadState = 0; // 0 未加载, 1,加载中 2,已加载过
	/**
	 * Acts as a generation stamp: resetLoadState changes it, and a fetch that started under an
	 * older stamp drops its result.
	 */
	private long lastLoadTime = 0;
	private boolean viewInited = false;

	/**
	 * The chatId becomes requestParam.id, the key the server query uses for this list.
	 */
	public TopicPaperListPage(BaseActivity parent, long chatId) {
		super(parent);
		requestParam.id = chatId;
	}

	@Override
	public void bindData(Object param) {
		// Order matters: the adapter's load-more hook attaches to the recycler, and initEmptyView
		// needs the empty view found in initRecyclerView.
		inflateLayout(R.layout.widget_scroll_recycle_view);
		initRecyclerView();
		initAdapter();
		initEmptyView();
		viewInited = true;
	}

	/**
	 * Returns 0 when there is no adapter or its data is null or empty.
	 */
	private int getDataSize() {
		if (adapter != null) {
			List<ItemDetail> datas = adapter.getData();
			if (datas != null && datas.size() > 0) {
				return datas.size();
			}
		}
		return 0;
	}

	public PaperListItem getFirstItem() {
		if (getDataSize() >= 0) {
			return (PaperListItem) adapter.getItem(0);
		}
		return null;
	}

	public PaperListItem getLastItem() {
		if (getDataSize() > 0) {
			return (PaperListItem) adapter.getItem(getDataSize() - 1);
		}
		return null;
	}

	/**
	 * A refresh (0) uses the first item's sortTime and a next page (1) the last item's; 0 when
	 * that item is missing or for any other type.
	 */
	private long getCursorTime(int type) {
		PaperListItem item = null;
		if (type == 0) {
			item = getFirstItem();
		} else if (type == 1) {
			item = getLastItem();
		}
		// The cursor is the chosen item's updateAt value.
		return item != null ? item.updateAt : 0;
	}

	/**
	 * Clears the paging cursor and renews lastLoadTime, so any fetch still in flight is ignored
	 * when it returns.
	 */
	void resetLoadState() {
		previousPage = false;
		lastLoadTime = System.currentTimeMillis();
		requestParam.offset = 0;
		requestParam.lastId = 0;
		requestParam.page = 0;
		loadState = 0;
	}

	public void refresh() {
		// Only the first call binds views (if bindData has not already run), resets paging and
		// shows the empty view; later calls skip this setup.
		if (firstLoad) {
			if (!viewInited)
				bindData(null);
			resetLoadState();
			emptyView.clear();
			emptyView.setVisibility(View.VISIBLE);
		}
		firstLoad = false;
		// After one successful load loadState stays 2, so later refresh() calls do nothing; a
		// failure resets it to 0 so the next call retries.
		if (loadState == 0) {
			loadState = 1;
			prepareLoad(-1);
			requestData();
		}
	}

	public void refreshAdapter() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	private void initRecyclerView() {
		recyclerView = (RecyclerView) findView(R.id.rv_list);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
		recyclerView.addItemDecoration(new DividerItemDecoration(getBaseActivity(), 1));
		emptyView = (EmptyDataDuideUser) findView(R.id.rv_list_empty_duide);
		emptyView.setLinkedView(recyclerView);
		// Applies any height stored earlier through setDynamicHeight or setHeaderView, since the
		// empty view does not exist until this point.
		emptyView.setDynamicHeight(dynamicHeight);
		emptyView.clear();
	}

	public void bindRefreshLayout(ViewPagerSwipeRefreshLayout refreshLayout) {
		this.refreshLayout = refreshLayout;
		this.refreshLayout.setOnRefreshListener(refreshListener);
	}

	private void initAdapter() {
		// pageData.items is the list the adapter is built on, and onReplaceData refills this same
		// list.
		pageData = new ItemPage();
		pageData.items = new ArrayList<>();
		if (adapter == null) {
			adapter = new TopicPaperListAdapter(pageData.items, 0);
			adapter.openLoadAnimation();
			adapter.setOnLoadMoreListener(loadMoreListener, recyclerView);
			recyclerView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		adapter.setOnItemChildClickListener(itemChildClickListener);
		adapter.setOnItemClickListener(itemClickListener);
	}

	private void initEmptyView() {
		// Tapping the empty view retries with the current loadType and requestParam.
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emptyView.clear();
				requestData();
			}
		});
	}

	boolean previousPage = false;

	// type 0: 刷新 type 1: 加载更多 type -1:替换
	private boolean prepareLoad(int type) {
		// Load-more is refused while the server marks paging disabled and its lastTime is within
		// 300000 ms; for example, 100000 ms after lastTime the call returns false and the caller
		// ends load-more.
		if (type == 1 && pageData.info != null && !pageData.info.enabled
				&& System.currentTimeMillis() - pageData.info.lastTime <= 300000) {
			return false;
		}
		loadType = type;
		if (pageData != null && pageData.info != null)
			requestParam.setVersion(pageData.info.limit);
		switch (loadType) {
		case 0:
			// 0获取新的上一页最前
			previousPage = true;
			requestParam.offset = 0;
			requestParam.lastId = getCursorTime(loadType);
			break;
		case 1:
			// 1获取更多的下一页，这里为旧的记录
			previousPage = false;
			// The offset is the number of items already shown, e.g. 20 items gives offset 20, with
			// the last item's updateAt as lastId.
			requestParam.offset = getDataSize();
			requestParam.lastId = getCursorTime(loadType);
			break;
		case -1:
			// -1 第一次加载自动替换
			previousPage = false;
			requestParam.offset = 0;
			requestParam.lastId = 0;
			break;
		default:
			return false;
		}
		return true;
	}

	private void handleResult(ItemPage data) {
		// 去掉重复
		if (loadType > 0 && data.size() > 0 && adapter != null && adapter.getPaperCount() > 0) {
			for (ItemDetail entry : adapter.getData()) {
				for (ItemDetail entry2 : data.items) {
					if (entry2.id == entry.id) {
						data.items.remove(entry2);
						break;
					}
				}
			}
		}
		if (loadType == 0) {
			onRefreshData(data);
		} else if (loadType == 1) {
			onLoadMoreData(data);
		} else {
			onReplaceData(data);
		}
		// The empty view takes over only when the adapter holds no papers after the merge.
		if (adapter.getPaperCount() > 0) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setMessage(R.string.user_info_article_empty);
			emptyView.setMessage2(0);
			emptyView.setDuideType(3, false);
		}
	}

	private synchronized void onRefreshData(ItemPage data) {
		pageData.info = data.info;
		if (pageData.info.count >= 0 && data.items != null)
			adapter.addData(0, data.items);
		adapter.loadMoreComplete();
	}

	private synchronized void onLoadMoreData(ItemPage data) {
		pageData.info = data.info;
		// Items are appended only when the reported count is positive.
		if (pageData.info.count > 0){
			if(data.items != null){
				adapter.addData(data.items);
			}
		}
		adapter.loadMoreComplete();
	}

	private synchronized void onReplaceData(ItemPage data) {
		pageData.info = data.info;
		// Clears the list and refills it with the new page before handing it to setNewData;
		// forceRefresh is cleared after this.
		pageData.items.clear();
		if (pageData.info.count >= 0 && data.items != null) {
			pageData.items.addAll(data.items);
		}
		adapter.setNewData(pageData.items);
		forceRefresh = false;
		adapter.loadMoreComplete();
	}

	private void requestData() {
		// The same listener serves both callback slots; the sticky flag tells the fetch step from
		// the result step.
		loadState = 1;
		EventDispatcher d = new EventDispatcher();
		d.setCallbacks(requestListener, requestListener);
		d.dispatchDeferred();
	}

	private void onLoadFail() {
		if (adapter != null)
			adapter.loadMoreFail();
	}

	// 请求回调
	private EventCallback requestListener = new EventCallback() {
		@Override
		public void onEvent(EventMessage d) {
			if (!d.sticky) {
				// Captures the stamp before the fetch so a resetLoadState during the request makes
				// this result stale and it is dropped.
				long requestTime = lastLoadTime;
				requestParam.useCotericePaper();
				EventMessage result = UserApi.fetchCoteriePapers(requestParam, previousPage);
				if (requestTime != lastLoadTime) {
					return;
				}
				d.getDispatcher().enqueue(result);
				d.getDispatcher().sendToHandler();
			} else {
				// getFirst is a Boolean success flag and getSecond is either the ItemPage or an
				// error message.
				if (d.getFirst() != null) {
					if (d.getFirst().equals(false)) {
						// fail
						loadState = 0;
						onLoadFail();
						// With papers on screen the error is shown as a tip; with none, the empty
						// view shows the message and a tap-to-retry hint.
						if (adapter != null && adapter.getPaperCount() > 0) {
							DialogHelper.showTip(getBaseActivity(), d.getSecond() == null
									? UiUtils.getString(R.string.http_network_response) : d.getSecond().toString());
						}else{
							emptyView.setVisibility(View.VISIBLE);
							if (d.getSecond() == null)
								emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
							else
								emptyView.setMessage(d.getSecond().toString());
							emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
							emptyView.setDuideType(1, false);
						}
					} else if (d.getFirst().equals(true)) {
						// success
						loadState = 2;
						ItemPage entry = (ItemPage) d.getSecond();
						handleResult(entry);
					}
				}
				// The refresh spinner is stopped whatever the outcome.
				refreshLayout.finishRefresh();
			}
		}
	};

	private void praise(final PaperListItem item, final int pos) {
		EventDispatcher d = new EventDispatcher();
		d.setCallback(new EventCallback() {
			@Override
			public void onEvent(EventMessage d_sub) {
				// Uses the stored praise entry for this item, seeding its count from praiseNum
				// when the stored count is zero or less.
				ItemSettings entry = StoreHolder.getLevelStore().getEntry(item.id, true);
				if (entry.count <= 0)
					entry.count = item.praiseNum;
				ContentTypeParam parameter = new ContentTypeParam();
				parameter.setId(item.id);
				parameter.setPaper();
				parameter.count = entry.count;
				// Requests the opposite of the current active state, so one tap likes and the next
				// unlikes.
				parameter.setSelected(!entry.active);
				d_sub = DataLoader.adjustCount(parameter);
				// Success posts what 1 with the parameter and position; failure posts what 0 with
				// the error text.
				if ((Boolean) d_sub.getFirst()) {
					item.praiseNum = entry.count;
					Message msg = handler24.obtainMessage(1, parameter);
					msg.arg1 = pos;
					handler24.sendMessage(msg);
				} else {
					handler24.sendMessage(handler24.obtainMessage(0, d_sub.getSecond().toString()));
				}
			}
		});
		d.dispatchDeferred();
	}

	/**
	 * what 0 shows the error text; what 1 shows like or unlike confirmation from the selected flag
	 * and redraws the whole list.
	 */
	Handler handler24 = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0: // error
				DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
				break;
			case 1: // 成功返回
				ContentTypeParam param2 = (ContentTypeParam) msg.obj;
				DialogHelper.showTipById(getBaseActivity(), param2.getSelected() ? R.string.praise_success : R.string.praise_cancel_success);
				int pos = msg.arg1;
				adapter.notifyDataSetChanged();
				break;
			}
			super.dispatchMessage(msg);
		};
	};

	BaseQuickAdapter.OnItemChildClickListener itemChildClickListener = new BaseQuickAdapter.OnItemChildClickListener() { // 列表中子项点击事件
		@Override
		public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
			int id = view.getId();
			// Only the like icon and text react, and only after isLoginRequired returns true.
			if (id == R.id.iv_like || id == R.id.tv_like) {
				if (!isLoginRequired()) {
					return;
				}
				PaperListItem addItem = (PaperListItem) TopicPaperListPage.this.adapter.getItem(position);
				if (addItem != null) {
					praise(addItem, position);
				}
			}
		}
	};

	private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
			// Opens the detail view with the item's id and the item itself.
			ItemDetail obj = TopicPaperListPage.this.adapter.getData().get(position);
			if (obj != null) {// 打开文章详情
				ViewNavigator.getInstance().startView(ViewType.ATopicPaperDetail, getBaseActivity(), IntentFactory.idDetailIntent(obj.id, obj));
			}
		}
	};

	// 加载更多回调 在recycleview刷到最底部时触发
	BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
		@Override
		public void onLoadMoreRequested() {// 加载更多新数据
			// Both branches try the next page the same way; the second also clears forceRefresh
			// first.
			if (!forceRefresh) {
				if (prepareLoad(1))
					requestData();
				else
					adapter.loadMoreEnd(true);
			} else {// 刷新数据
				forceRefresh = false;
				if (prepareLoad(1))
					requestData();
				else
					adapter.loadMoreEnd(true);
			}
		}
	};

	// 刷新事件回调
	private com.scwang.smartrefresh.layout.listener.OnRefreshListener refreshListener = new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
		@Override
		public void onRefresh(com.scwang.smartrefresh.layout.api.RefreshLayout refreshLayout) {
			// Pull-to-refresh fetches items newer than the first shown one; if prepareLoad
			// declines, the spinner is stopped at once.
			if (prepareLoad(0))
				requestData();
			else
				TopicPaperListPage.this.refreshLayout.finishRefresh();
		}
	};

	/**
	 * Stored so initRecyclerView can apply it to the empty view when that view is created later.
	 */
	private int dynamicHeight = 0;

	public void setDynamicHeight(int dynamicHeight) {
		this.dynamicHeight = dynamicHeight;
		if (emptyView != null)
			emptyView.setDynamicHeight(dynamicHeight);
	}

	public void setHeaderView(View headerView) {
		// Uses the header's current measured height, or 0 for no header, and pushes it to the
		// empty view if it already exists.
		this.dynamicHeight = headerView == null ? 0 : headerView.getHeight();
		if (emptyView != null)
			emptyView.setDynamicHeight(dynamicHeight);
	}
}

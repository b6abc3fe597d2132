/*
 * Shows one topic or coterie's papers in a RecyclerView with pull-to-refresh, load-more, like
 * toggling and a per-item menu. Loading follows one path: prepareLoad sets listType and the offset
 * and cursor in requestParam, requestData runs requestCallback, and onDataLoaded prepends, appends
 * or replaces rows according to that listType. loadState tracks progress (0 idle or failed, 1
 * loading, 2 loaded), and lastRequestTime lets resetParams discard answers to requests that were
 * already in flight. Views are built lazily on the first onVisible; setRefreshLayout must be
 * called before a response arrives, because the result branch calls refreshLayout.finishRefresh().
 */
package com.torleto.client.ui.topic;

import android.content.Intent;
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
import com.torleto.client.ui.comment.ItemMenu;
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
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.tools.UiUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class TopicPaperListFragment extends BaseUiView {

  protected RecyclerView recyclerView;
  protected EmptyDataDuideUser emptyView;
  protected TopicPaperListAdapter adapter;
  protected ViewPagerSwipeRefreshLayout refreshLayout;

  protected ItemPage dataSet;
  /**
   * Passed to requestParam.setAction in the constructor and not changed afterwards.
   */
  private String coterieId = "";
  /** 数据列表类型：-1 初始加载, 0 加载较新, 1 加载更多 */
  private int listType = -1;
  /** 数据请求类型 */
  private int requestType = 0;
  /** 帖子请求参数 */
  protected PaperParamInfo requestParam = new PaperParamInfo();

  /**
   * Cleared by replaceData and by the load-more listener; nothing here sets it to true.
   */
  private boolean loadingMore = false; 
  private boolean firstLoad = true;
  /** 加载标志位 */
  public int loadState = 0;
  /**
   * Snapshot checked by requestCallback; any resetParams call while a request is running changes
   * it, and that request's result is dropped.
   */
  private long lastRequestTime = 0;
  /** 视图是否已初始化 */
  private boolean dataLoaded = false;

  boolean refreshing = false;
  
   /* 保存列表项操作弹窗 */
  private ItemMenu morePopup = null;
  /*
   * 话题的类型
   */
  private int topicType = 0;

  public TopicPaperListFragment(BaseActivity activity, String coterieId, int topicType) {
    super(activity);
    this.coterieId = coterieId;
    // The action is set once here; reloadWithId changes only the paper kind and id.
    this.requestParam.setAction(this.coterieId);
    this.topicType = topicType;
  }

  @Override
  public void bindData(Object data) {
    inflateLayout(R.layout.widget_recycler_view);
    initRecycler();
    initAdapter();
    initEmptyClick();

    registerEvents();
    dataLoaded = true;
  }

  public void reloadWithId(long newId) {

	// From now on requestCallback calls UserApi.fetchCoteriePaperComments instead of
	// DataLoader.loadByParam.
	requestType = 1;

    // The publish list is asked for coterie papers of the new id. No request is started here.
    requestParam.useCotericePaper();
    setParamId(newId);
  }

  public void setParamId(long id) {
    requestParam.id = id;
  }

  /**
   * Returns 0 when there is no adapter or its data list is null or empty.
   */
  private int getItemCount() {
    if (adapter != null) {
      List<ItemDetail> papers = adapter.getData();
      if (papers != null && papers.size() > 0) {
        return papers.size();
      }
    }
    return 0;
  }

  public PaperListItem getFirstItem() {
    if (getItemCount() >= 0) {
      return (PaperListItem)adapter.getItem(0);
    }
    return null;
  }

  public PaperListItem getLastItem() {
    if (getItemCount() > 0) {
      return (PaperListItem)adapter.getItem(getItemCount() - 1);
    }
    return null;
  }

  /**
   * Besides clearing paging, stamping lastRequestTime makes any reply still in flight fail the
   * time check in requestCallback. Setting loadState to 0 lets onVisible start a new load.
   */
  void resetParams() {
    refreshing = false;
    lastRequestTime = System.currentTimeMillis();
    requestParam.offset = 0;
    requestParam.lastId = 0;
    requestParam.page = 0;

    loadState = 0;
  }

  /* 首次显示时初始化，未加载过数据时开始加载 */
  public void onVisible() {
  	// Runs only on the first call: views are bound if bindData has not run yet, paging is reset
  	// and the empty view is shown.
  	if (firstLoad) {
  		if (!dataLoaded) {
  			bindData(null);
  		}
  		resetParams();
  		emptyView.clear();
  		emptyView.setVisibility(View.VISIBLE);
  	}
  	firstLoad = false;
  	// A load starts only from state 0, so a later onVisible reloads after a failure (state 0) but
  	// not while loading (1) or after success (2).
  	if (loadState == 0) {
  		loadState = 1;
  		prepareLoad(-1);
  		requestData();
  	}
  }

  public void refreshAdapter() {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }
  
  private void initRecycler() {
    recyclerView = (RecyclerView) findView(R.id.rv_list);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseActivity());
    recyclerView.setLayoutManager(linearLayoutManager);
    recyclerView.addItemDecoration(new DividerItemDecoration(getBaseActivity(), 1));

    emptyView = (EmptyDataDuideUser) findView(R.id.rv_list_empty_duide);
    emptyView.setLinkedView(recyclerView);
    emptyView.setDynamicHeight(dynamicHeight);
    emptyView.clear();
  }

  public void setRefreshLayout(ViewPagerSwipeRefreshLayout refreshLayout) {
    this.refreshLayout = refreshLayout;
    this.refreshLayout.setOnRefreshListener(refreshListener);
  }
  
  private void initAdapter() {
    dataSet = new ItemPage();
    dataSet.items = new ArrayList<>();
    // A fresh ItemPage is built on each call; a new adapter receives its items list, which
    // replaceData later refills and hands back with setNewData.
    if (adapter == null) {
      adapter = new TopicPaperListAdapter(dataSet.items, topicType);
      adapter.openLoadAnimation();
      adapter.setOnLoadMoreListener(loadMoreListener, recyclerView);
      recyclerView.setAdapter(adapter);
    } else {
      //adapter 已存在则刷新
      adapter.notifyDataSetChanged();
    }
    adapter.setOnItemChildClickListener(childClickListener);
    adapter.setOnItemClickListener(itemClickListener);
  }

  private void initEmptyClick(){
    emptyView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A tap on the empty view retries with the current requestParam and listType as they
        // stand.
        emptyView.clear();
        requestData();
      }
    });
  }

  /**
   * Check which method to use for data loading.
   * Possible values:
   * -1 initial load
   * 0 load newer items
   * 1 load older items
   *
   * @param queryType the load type.
   *
   * @return true if data loading needed
   */
  private boolean prepareLoad(int queryType) {
    // Example: if the last info has enabled false and lastTime was two minutes ago, 120000 ms is
    // at most 300000, so no request is made and the adapter is told loading has ended.
    if (queryType == 1) {
      if (dataSet.info != null && !dataSet.info.enabled) {
        long date = dataSet.info.lastTime;
        if (System.currentTimeMillis() - date <= 300000L) { // in interval of 5 minutes
          return false;
        }
      }
    }

    // listType is stored before the switch, so even an unknown queryType changes how the next
    // result is merged.
    listType = queryType;

    if (dataSet != null && dataSet.info != null) {
      // Once a response with info has arrived, its page version goes with the next request.
      requestParam.setVersion(dataSet.info.limit);
    }

    switch (queryType) {
      case -1:
        refreshing = false;
        requestParam.offset = 0;
        requestParam.lastId = 0;
        break;
      case 0:
        refreshing = true;
        requestParam.offset = 0;
        // For a refresh, offset 0 and the first item's updateAt act as the cursor; for load-more,
        // the offset is the current row count and the cursor is the last item's updateAt.
        requestParam.lastId = getCursorTime(listType);
        break;
      case 1:
        refreshing = false;
        requestParam.offset = getItemCount();
        requestParam.lastId = getCursorTime(listType);
        break;
      default:
        return false;
    }
    return true;
  }

  private void onDataLoaded(ItemPage data) {
    // The branch depends on the listType of the last prepareLoad.
    if (listType == 0) {
      prependData(data);
    } else if (listType == 1) {
      appendData(data);
    } else {
      replaceData(data);
    }
    // no data
    if (adapter.getPaperCount() > 0) {
      emptyView.setVisibility(View.GONE);
    } else {
      emptyView.setVisibility(View.VISIBLE);
      emptyView.setMessage(R.string.user_follow_topic_paper_empty);
      emptyView.setMessage2(0);
      emptyView.setDuideType(3, false);
    }
  }

  private synchronized void prependData(ItemPage data) {
    dataSet.info = data.info;
    // Prepend and replace accept a count of 0, but append adds rows only when count is above 0.
    if (dataSet.info.count >= 0 && data.items != null) {
      adapter.addData(0, data.items);
    }
    adapter.loadMoreComplete();
  }

  private synchronized void appendData(ItemPage data) {
    dataSet.info = data.info;
    if (dataSet.info.count > 0 && data.items != null) {
      adapter.addData(data.items);
    }
    adapter.loadMoreComplete();
  }

	private synchronized void replaceData(ItemPage data) {
		dataSet.info = data.info;
		dataSet.items.clear();
		if (dataSet.info.count >= 0 && data.items != null) {
			dataSet.items.addAll(data.items);
		}
		adapter.setNewData(dataSet.items);
		loadingMore = false;
		adapter.loadMoreComplete();
	}

	private void requestData() {
		loadState = 1;
		// The same callback is passed for both steps; requestCallback tells them apart with
		// event.sticky.
		EventDispatcher event = new EventDispatcher();
		event.setCallbacks(requestCallback, requestCallback);
		event.dispatchDeferred();
	}

  private EventCallback requestCallback = new EventCallback() {
    @Override
    public void onEvent(EventMessage event) {
      // Non-sticky step: fetch the data, then enqueue the result and send it on; it comes back as
      // the sticky step.
      if (!event.sticky) {
        long requestTime = lastRequestTime;
        EventMessage result;
        if (requestType == 1) {
          result = UserApi.fetchCoteriePaperComments(requestParam, refreshing);
        }else{
          result = DataLoader.loadByParam(requestParam, refreshing);
        }

        // A reply that is out of date is dropped before it is enqueued, so the sticky step never
        // runs and loadState stays 1.
        if (requestTime != lastRequestTime) { // if requestTime changed. return directly 
          return;
        }
        
        event.getDispatcher().enqueue(result);
        event.getDispatcher().sendToHandler();
      } else {
        if (event.getFirst() != null) {
          // On failure with rows already shown, the error is a tip; with an empty list, it goes
          // into the empty view with a retry prompt.
          if (event.getFirst().equals(false)) {
            loadState = 0;
            failLoadMore();
            if (adapter != null && adapter.getPaperCount() > 0) {
              DialogHelper.showTip(getBaseActivity(), event.getSecond() == null
                  ? UiUtils.getString(R.string.http_network_response) : event.getSecond().toString());
            } else {
              if (event.getSecond() == null) {
                emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
              } else {
                emptyView.setMessage(event.getSecond().toString());
              }
              emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
              emptyView.setDuideType(1, false);
            }
          } else if (event.getFirst().equals(true)) {
            // Success sets loadState to 2, so onVisible does not reload until resetParams or a
            // failure sets it back to 0.
            loadState = 2;
            ItemPage data = (ItemPage) event.getSecond();
            onDataLoaded(data);
          }
        }
        refreshLayout.finishRefresh();
      }
    }
  };

  // on like & more click
  BaseQuickAdapter.OnItemChildClickListener childClickListener = new BaseQuickAdapter.OnItemChildClickListener() {
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int i) {
      switch (view.getId()) {
        case R.id.iv_like:
        case R.id.tv_like:
          // Liking needs a login; isLoginRequired() false ends the click with no request.
          if (!isLoginRequired()) {
            return;
          }
          PaperListItem listItem = (PaperListItem)TopicPaperListFragment.this.adapter.getItem(i);
          if (listItem != null) {
          	praiseItem(listItem, i);
          }
          break;
        case R.id.iv_more:
        	ItemDetail item = (ItemDetail)TopicPaperListFragment.this.adapter.getItem(i);
        	if (item != null) {
        		getMorePopup().showPostMenu(view, item, false);
        	}
          break;
        default:
          break;
      }
    }
  };

  // praise post item，the adapter of item click
  private void praiseItem(final PaperListItem item, final int index) {
  	EventDispatcher dispatcher = new EventDispatcher();
  	dispatcher.setCallback(new EventCallback() {
  		@Override
  		public void onEvent(EventMessage event) {
  			// getEntry is called with true, and a count of 0 or below is filled from
  			// item.praiseNum, so the request starts from the list's own number.
  			ItemSettings itemSettings = StoreHolder.getLevelStore().getEntry(item.id, true);
  	    if (itemSettings.count <= 0) {
  	      itemSettings.count = item.praiseNum;
  	    }

  	    ContentTypeParam param = new ContentTypeParam();
  	    param.setId(item.id);
  	    param.setPaper();
  	    param.count = itemSettings.count;
  	    // The requested state is the opposite of the entry's active flag, so repeated taps
  	    // alternate between like and unlike.
  	    param.setSelected(!itemSettings.active); // toggle result

  	    EventMessage result = DataLoader.adjustCount(param);
  	    if ((Boolean)result.getFirst()) {
  	      // item.praiseNum takes itemSettings.count as it is after adjustCount returns.
  	      item.praiseNum = itemSettings.count;

  	      Message msg = praiseHandler.obtainMessage(1, param);
  	      msg.arg1 = index;
  	      praiseHandler.sendMessage(msg);

  	      Intent refreshStore = new Intent();
  	      refreshStore.putExtra("nofince", 169);
  	      // Posts 173 with "nofince" 169; registerEvents here reloads only on 170, so this list
  	      // does not reload itself.
  	      EventBus.getDefault().postTo(173, refreshStore);
  	    } else {
  	    	praiseHandler.sendMessage(praiseHandler.obtainMessage(0, result.getSecond().toString()));
  	    }
  		}
  	});
  	dispatcher.dispatchDeferred();
  }
  
  /**
   * Bound to the thread that builds the fragment; message 0 carries error text, and message 1
   * carries the ContentTypeParam with the row index in arg1.
   */
  Handler praiseHandler = new Handler() {
    @Override
    public void dispatchMessage(Message message) {
      switch (message.what) {
        case 0:
        	DialogHelper.showTip(getBaseActivity(), message.obj.toString());
          break;
        case 1:
        	ContentTypeParam param	= (ContentTypeParam)message.obj;
        	DialogHelper.showTipById(getBaseActivity(), param.getSelected() ? R.string.praise_success : R.string.praise_cancel_success);
          int index = message.arg1;
          // The whole list is redrawn rather than only the row at index.
          adapter.notifyDataSetChanged();
        	break;
        default:
          break;
      }
      super.dispatchMessage(message);
    }
  };

  // on item click
  private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int i) {
      ItemDetail item = (ItemDetail)TopicPaperListFragment.this.adapter.getData().get(i);
      if (item != null) {
      	// Items with status 0 show a tip and do not open the detail view.
      	if (item.status == 0) {
      		DialogHelper.showTip(getBaseActivity(), getBaseActivity().getResources().getString(R.string.coterie_paper_examine_no_open));
      		return;
      	}
        ViewNavigator.getInstance().startView(ViewType.ATopicPaperDetail, getBaseActivity(),
            IntentFactory.idDetailIntent(item.id, item));
      }
    }
  };

  BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
    @Override
    public void onLoadMoreRequested() {
      // loadingMore ends up false whether or not a request follows.
      if (loadingMore) {
        loadingMore = false;
      }

      if (prepareLoad(1)) {
        requestData();
      } else {
        adapter.loadMoreEnd(true);
      }
    }
  };
  
  private OnRefreshListener refreshListener = new OnRefreshListener() {
    @Override
    public void onRefresh(RefreshLayout refreshlayout) {
      // A refresh loads newer items, with the cursor taken from the first item.
      // finishRefresh runs now and again when the result arrives.
      prepareLoad(0);
      requestData();
      refreshLayout.finishRefresh();
    }
  };
  
  public void setDynamicHeight(int dynamicHeight){
    // Also passed to the empty view when it exists; initRecycler applies the stored value when the
    // view is built later.
    this.dynamicHeight = dynamicHeight;
    if(emptyView != null){
      emptyView.setDynamicHeight(dynamicHeight);
    }
  }
  
  private int dynamicHeight = 0;
  
  public ItemMenu getMorePopup() {
		if (morePopup == null) {
			ItemMenu moreMenu = new ItemMenu();
			morePopup = moreMenu.create(getBaseActivity());
		}
		return morePopup;
	}

  /**
   * Returns 0 when the list is empty or listType is neither 0 nor 1, such as -1 for an initial
   * load.
   */
  private long getCursorTime(int listType) {
  	PaperListItem item = null;
  	if (listType == 0) {
  		item = getFirstItem();
  		if (item != null) {
  			return item.updateAt;
  		}
  	} else if (listType == 1) {
  		item = getLastItem();
  		if (item != null) {
  			return item.updateAt;
  		}
  	}
  	return 0;
  }

  private void failLoadMore() {
  	if (adapter != null) {
  		adapter.loadMoreFail();
  	}
  }

	public void setHeaderView(final View view) {
		if (view == null) {
			dynamicHeight = 0 ;
		} else {
			// View.getHeight() is 0 until the header has been laid out, so calling this too early
			// gives the same result as passing null.
			dynamicHeight = view.getHeight();
		}
		if (emptyView != null) {
			emptyView.setDynamicHeight(dynamicHeight);
		}
	}

	private void registerEvents() {
		SubscriptionRegistry subscriber = new SubscriptionRegistry();
  	subscriber.subscribe(173, new IdEventCallback() {
  		@Override
  		public void onEvent(Integer id, Object extra1, Object extra2) { // extra1: Intent object
  			if (extra1 instanceof Intent) {
				  Intent intent = (Intent)extra1;
  				int what = intent.getIntExtra("nofince", -1);
  				// Only "nofince" 170 triggers a full reload through prepareLoad(-1); any other
  				// value or a non-Intent extra is ignored.
  				if (what == 170) {
            prepareLoad(-1);
            requestData();
          }
        }
      }
    });
  	// The subscription is handed to registerListener on the base view, which takes care of it from
  	// here.
  	registerListener(subscriber);
	}
  
}

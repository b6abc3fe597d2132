/*
 * Shows one user's album as a two-column staggered grid, read from the intent extra "content",
 * with paging, pull-to-refresh, deletion of one's own items and paid unlocking of other users'
 * items. Loads go through prepareLoad, which sets the paging fields of userParam, then loadAlbum,
 * whose shared dataListener first runs the fetch and then applies the result in handleLoadResult.
 * Delete and purchase work runs through EventDispatcher callbacks that report back to handler4
 * with message codes 0, 1 and 2. Events on bus id 177 can trigger a fresh reload or a removal from
 * outside.
 */
package com.torleto.client.ui.album;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.api.ApiResponse;
import com.torleto.client.service.PaymentService;
import com.torleto.client.service.RecordApi;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.AccountRepository;
import com.torleto.client.storage.ItemCache;
import com.torleto.client.model.album.AlbumItem;
import com.torleto.client.model.album.ItemList;
import com.torleto.client.model.asset.AmountInfo;
import com.torleto.client.model.param.AlbumParamInfo;
import com.torleto.client.model.param.ItemParam;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ShareRouter;
import com.torleto.client.ui.adapter.user.UserAlbumListAdapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.TipsGalleryLayout;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.layout.SpacesItemDecoration;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.tools.UiUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;

public class UserAlbumPage extends BaseUiView {

	protected TextView titleText;

	protected ImageView publishButton;

	protected RecyclerView recyclerView;

	protected EmptyDataDuideUser emptyView;

	protected UserAlbumListAdapter adapter;

	protected ViewPagerSwipeRefreshLayout swipeLayout;

	protected ItemList albumData;

	private long userId;

	/**
	 * Last load mode given to prepareLoad: -1 initial, 0 refresh, 1 load more.
	 */
	private int loadType = -1; // 加载方式

	/**
	 * Carries the album owner's id plus offset, lastId and load mode for each fetch; dataListener
	 * reads the mode back from here, not from loadType.
	 */
	protected PageParamInfo userParam = new PageParamInfo();// 请求的的参数对象

	/**
	 * Its type string is compared with the "method" extra of incoming bus events to decide whether
	 * an event concerns this album.
	 */
	protected AlbumParamInfo requestParam = new AlbumParamInfo();

	private boolean isFirstLoad = true;

	/**
	 * Set to 1 when a load starts, 0 when it fails and 2 when it succeeds.
	 */
	public int loadState = 0; // 加载状态

	/**
	 * Snapshotted before each fetch and compared afterwards; a changed value makes dataListener
	 * drop the result.
	 */
	private long requestToken = 0;

	/**
	 * Set to 1 in initHeader; chooses the fetch kind, the share label and which empty message
	 * handler4 shows.
	 */
	private int albumType = 0;

	/**
	 * Sent as the order code when buying an item; set in initHeader.
	 */
	private int payCategory = 0;

	private boolean isRefreshing = false;

	private TipsGalleryLayout tipsGallery;

	/**
	 * Passed to the fetch call; true only for pull-to-refresh.
	 */
	boolean isRefresh = false;

	// Dialog
	ProgressDialog progressDialog = null;

	/**
	 * Cached balance, read lazily from UserSession and reduced locally after a successful
	 * purchase.
	 */
	AmountInfo walletInfo = null;

	/**
	 * Built once by initTipDialog and reused for recharge and for order-failure sharing.
	 */
	ShareRouter.ShareState shareState = null;

	StaggeredGridLayoutManager layoutManager = null;

	private int emptyHeight = 0;

	public UserAlbumPage(BaseActivity activity) {
		super(activity);
	}

	@Override
	public void bindData(Object data) {
		inflateLayout(R.layout.view_userinfo_album);
		this.userId = getIntent2().getLongExtra("content", 0L);
		initViews();
		initHeader();
		initListeners();
		initAdapter();
		loadAlbum();
		registerPipingListener();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		recyclerView = (RecyclerView) findView(R.id.rv_list);
		titleText = (TextView) findView(R.id.bar_title_text);
		publishButton = (ImageView) findView(R.id.publish_buttom_ico);
		// Two vertical columns; gap handling off, with span assignments recomputed whenever scroll
		// state changes, so items keep their columns instead of being shuffled by the layout
		// manager.
		layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
		SpacesItemDecoration decoration = new SpacesItemDecoration(6);
		recyclerView.addItemDecoration(decoration);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setPadding(0, 0, 0, 0);
		// RecyclerView 滚动的时候调用 invalidateSpanAssignments 方法
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				layoutManager.invalidateSpanAssignments();
			}
		});
		swipeLayout = (ViewPagerSwipeRefreshLayout) findView(R.id.swipeLayout);
		// Load-more is disabled on the refresh layout because paging is driven by the adapter's
		// own load-more listener.
		swipeLayout.setEnableLoadMore(false);
		emptyView = (EmptyDataDuideUser) findView(R.id.rv_list_empty_duide);
		// The empty view is linked to the list and sized with emptyHeight, which is 0 here.
		emptyView.setLinkedView(recyclerView);
		emptyView.setDynamicHeight(emptyHeight);
		emptyView.clear();
		tipsGallery = (TipsGalleryLayout) findView(R.id.layout_tips_gallery);
	}

	/**
	 * 初始化标题栏与请求参数
	 */
	private void initHeader() {
		// Owner mode: own album title, visible publish button, and the tips banner only for users
		// whose cached detail has type 2 and whose banner reports it should show.
		if (userId == UserSession.userId) {
			UserDetail detail = ChatCache.getInstance().getUser(userId);
			titleText.setText(R.string.main_me_setting_item_album);
			publishButton.setVisibility(View.VISIBLE);
			if (detail.type == 2) {
				if (tipsGallery.showAlbumTips()) {
					tipsGallery.setIsMarquee(true);
					tipsGallery.setHornVisible(true);
					tipsGallery.setTextColor(UiUtils.getColor(R.color.top_tips_text_color));
					tipsGallery.setVisibility(View.VISIBLE);
				} else {
					tipsGallery.setVisibility(View.GONE);
				}
			} else {
				tipsGallery.setVisibility(View.GONE);
			}
		} else {
			titleText.setText(R.string.main_me_setting_item_ta_album);
			publishButton.setVisibility(View.GONE);
		}
		userParam.id = userId;
		albumType = 1;
		payCategory = 56;
		requestParam.setPhotoType();
	}

	/**
	 * 添加事件
	 */
	private void initListeners() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.bar_title_action_back:
					getBaseActivity().finish();
					break;
				case R.id.publish_buttom_ico:
					// The owner check is repeated so the publish page opens only for the user's
					// own album.
					if (userId == UserSession.userId) {
						ViewNavigator.getInstance().startView(ViewType.APublishUserAlbumPhoto, getBaseActivity(), null);
					}
					break;
				}
			}
		};
		// 退出
		findView(R.id.bar_title_action_back).setOnClickListener(listener);
		publishButton.setOnClickListener(listener);

		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry reuses the paging values left in userParam by the last prepareLoad call.
				emptyView.clear();

				loadAlbum();
			}
		});
		swipeLayout.setOnRefreshListener(refreshListener);
	}

	/**
	 * 初始化适配器
	 */
	private void initAdapter() {
		albumData = new ItemList();
		albumData.entries = new ArrayList<AlbumItem>();
		// The adapter is built once; owner mode tells it whether to show the delete control.
		if (adapter == null) {
			adapter = new UserAlbumListAdapter(albumData.entries, userParam.getId() == UserSession.userId);
			adapter.openLoadAnimation();
			adapter.setOnLoadMoreListener(loadMoreListener, recyclerView);
			recyclerView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		adapter.setOnItemChildClickListener(childClickListener);
		adapter.setOnItemClickListener(itemClickListener);
	}

	private boolean prepareLoad(int loadType) {
		// 刷新频次设置
		if (loadType == 1 && albumData.info != null && !albumData.info.enabled
				&& System.currentTimeMillis() - albumData.info.lastTime <= 5 * 60 * 1000) {
			return false;
		}
		// Mode is stored before the switch, so even a rejected unknown mode replaces it.
		this.loadType = loadType;
		userParam.setLoadType(loadType);
		switch (loadType) {
		case -1: // 初始化加载方式
			isRefresh = false;
			userParam.offset = 0;
			userParam.lastId = 0;
			break;
		case 0: // 下拉刷新
			isRefresh = true;
			userParam.offset = 0;
			// Refresh asks for items newer than the first shown one, by its updateAt.
			userParam.lastId = getRequestTime(this.loadType);
			break;
		case 1: // 加载更多
			isRefresh = false;
			// Load more sends offset photoCount - 1 and the updateAt of the second-to-last item;
			// with 10 photos that is offset 9 and the item at index 8.
			userParam.offset = getLastIndex();
			userParam.lastId = getRequestTime(this.loadType);
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * 处理加载数据
	 */
	private void handleLoadResult(int loadType, ItemList result) {
		// A null result or null info falls through to loadMoreEnd, which stops further paging.
		if (result != null) {
			albumData.copyInfo(result.info);
			if (result.info != null) {
				// Before merging, each incoming id is matched against the adapter data and the
				// first matching row is removed, so an item already on screen is replaced rather
				// than shown twice.
				if (result.info.count > 0 && result.size() > 0) {
					if (adapter.getPhotoCount() > 0) {
						for (int i = 0; i < result.size(); i++) {
							for (int j = 0; j < adapter.getData().size(); j++) {
								if (result.entries.get(i).id == ((AlbumItem) adapter.getItem(j)).id) {
									adapter.remove(j);
									break;
								}
							}
						}
					}
					// 处理数据
					if (loadType == -1) {
						adapter.setNewData(result.entries);
					} else if (loadType == 0) {
						adapter.addData(0, result.entries);
					} else {
						adapter.addData(result.entries);
					}
				}
				// The enabled flag means more pages exist: the footer is reset for the next page;
				// otherwise loadMoreEnd closes paging.
				if (result.info.enabled) {
					adapter.loadMoreComplete();
					updateEmptyView();
					return;
				}
			}
		}
		adapter.loadMoreEnd();
		updateEmptyView();
	}

	void updateEmptyView() {
		// With no photos the empty view is set up as a guide: the owner gets the "my album is
		// empty" text, a visitor a visitor-style guide.
		if (adapter.getPhotoCount() > 0) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setMessage2(0);
			if (userParam.getId() == UserSession.userId) {
				emptyView.setMessage(R.string.duide_album_photo_empty_me);
				emptyView.setDuideType(5, false);
			} else {
				emptyView.setDuideType(5, true);
			}
		}
	}

	/**
	 * 加载数据集
	 */
	private void loadAlbum() {
		loadState = 1;
		// The same listener is passed as both callbacks; it tells the fetch step from the result
		// step by msg.sticky.
		EventDispatcher eventDispatcher = new EventDispatcher();
		eventDispatcher.setCallbacks(dataListener, dataListener);
		eventDispatcher.dispatchDeferred();
	}

	/**
	 * 加载错误
	 */
	private void onLoadFailed() {
		if (adapter != null)
			adapter.loadMoreFail();
	}

	/**
	 * 数据回调
	 */
	private EventCallback dataListener = new EventCallback() {
		@Override
		public void onEvent(EventMessage msg) {
			// Fetch step: runs the album request with the current userParam and forwards the
			// returned message to the dispatcher's handler, where it comes back as a sticky
			// message.
			if (!msg.sticky) { // 请求数据并交回处理
				long requestToken = UserAlbumPage.this.requestToken;
				EventMessage messageModel = RecordApi.fetchMediaItem(albumType, userParam, isRefresh);
				// Result from a superseded request; nothing is delivered.
				if (requestToken != UserAlbumPage.this.requestToken) // 过时数据
					return;

				msg.getDispatcher().enqueue(messageModel);
				msg.getDispatcher().sendToHandler();
			} else {
				// Result step: getFirst() holds a success flag and getSecond() either the error
				// text or the ItemList.
				if (msg.getFirst() != null) {
					if (msg.getFirst().equals(false)) {
						loadState = 0;
						onLoadFailed();
						// With photos already on screen the error is only a tip, so the list
						// stays; with an empty list the error text and a tap-to-retry hint go into
						// the empty view.
						if (adapter != null && (adapter.getPhotoCount() > 0)) {
							String tip = msg.getSecond() == null ? UiUtils.getString(R.string.http_network_response)
									: msg.getSecond().toString();
							DialogHelper.showTip(getBaseActivity(), tip);
						} else {
							if (msg.getSecond() == null) {
								emptyView.setMessage(UiUtils.getString(R.string.http_network_response));
							} else {
								emptyView.setMessage(msg.getSecond().toString());
							}
							emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
							emptyView.setDuideType(1, false);
						}
					} else if (msg.getFirst().equals(true)) {
						loadState = 2;
						ItemList result = (ItemList) msg.getSecond();
						handleLoadResult(userParam.getLoadType(), result);
					}
				}
				// Ends the pull-to-refresh spinner on both success and failure.
				swipeLayout.finishRefresh();
			}
		}
	};

	BaseQuickAdapter.OnItemChildClickListener childClickListener = new BaseQuickAdapter.OnItemChildClickListener() {
		@Override
		public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
			switch (view.getId()) {
			case R.id.album_item_del:
				// Stops here when the login check fails.
				if (!isLoginRequired()) {
					return;
				}
				PickDialog pickDialog = new PickDialog(getBaseActivity());
				pickDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
					@Override
					public void onPick(DialogPick pick, PickDialog dialog, Object first, Object second) {
						if (pick.equals(DialogPick.ok)) {
							// The progress dialog is created lazily and shared with buyItem and
							// handler4.
							if (progressDialog == null) {
								progressDialog = new ProgressDialog(getBaseActivity());
								progressDialog.setMode(0);
							}
							progressDialog.setTitle(R.string.delete_ing);
							progressDialog.show();
							// The item is looked up by the position captured when the delete
							// control was tapped; the same position is later removed by handler4.
							AlbumItem item = (AlbumItem) UserAlbumPage.this.adapter.getItem(position);
							if (item != null) {
								deleteItem(item, position);
							}
						}
					}
				});
				pickDialog.setMessageRes(R.string.album_delete_tip);
				pickDialog.show();
				break;
			}
		}
	};

	private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
			final AlbumItem item = (AlbumItem) UserAlbumPage.this.adapter.getData().get(position);
			if (item != null) {
				// Only another user's charged items need unlocking; the owner and free items go
				// straight to the detail page.
				if (userParam.getId() != UserSession.userId && item.isCharge) { // 不是自己查看有付费
					if (!isLoginRequired()) {
						return;
					}
					boolean isBuy = false;
					String tip = "";
					// Types 1, 2 and 3 check the local purchase flag and build a price prompt with
					// item.money; types 1 and 2 differ only in the photo or video label.
					switch (item.type) {
					case 1:
						isBuy = ItemCache.isFlagSet(item.id);
						if (!isBuy) {
							tip = UiUtils.formatString(R.string.album_chare_tip,
									UiUtils.getString(R.string.album_neet_user_photo), item.money);
						}
						break;
					case 2:
						isBuy = ItemCache.isFlagSet(item.id);
						if (!isBuy) {
							tip = UiUtils.formatString(R.string.album_chare_tip,
									UiUtils.getString(R.string.album_neet_user_video), item.money);
						}
						break;
					case 3:
						isBuy = ItemCache.isFlagSet(item.id);
						if (!isBuy) {
							tip = UiUtils.formatString(R.string.album_chare_sound_tip, item.money);
						}
						break;
					}
					// Unbought items show a confirm dialog whose OK starts buyItem, and the detail
					// page is not opened.
					if (!isBuy) {
						PickDialog dialog = new PickDialog(getBaseActivity());
						dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
							@Override
							public void onPick(DialogPick pick, PickDialog dialog, Object first, Object second) {
								if (pick.equals(DialogPick.ok)) {
									buyItem(item);
								}
							}
						});
						dialog.setMessage(tip);
						dialog.show();
						return;
					}
				}
				ViewNavigator.getInstance().startView(ViewType.AAlbumItemDetail, getBaseActivity(),
						IntentFactory.imageIndexIntent(item, position));
			}
		}
	};

	BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
		@Override
		public void onLoadMoreRequested() {
			// A rejected load more calls loadMoreEnd(true), the library's variant that ends paging
			// with the footer hidden.
			if (prepareLoad(1)) {
				loadAlbum();
			} else {
				adapter.loadMoreEnd(true);
			}
		}
	};

	private com.scwang.smartrefresh.layout.listener.OnRefreshListener refreshListener = new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
		@Override
		public void onRefresh(RefreshLayout refreshlayout) {
			if (prepareLoad(0)) {
				loadAlbum();
			} else {
				// A rejected refresh still has to stop the spinner.
				swipeLayout.finishRefresh();
			}
		}
	};

	/**
	 * Created with no explicit looper, so it runs on the looper of the thread that built the page;
	 * background callbacks post here to touch views.
	 */
	Handler handler4 = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			// Code 2, purchase succeeded: opens the bought item in the detail page and redraws the
			// list so it shows as unlocked.
			case 2:
				progressDialog.cancel();
				if (msg.obj != null && msg.obj instanceof AlbumItem) {
					AlbumItem item = (AlbumItem) msg.obj;
					ViewNavigator.getInstance().startView(ViewType.AAlbumItemDetail, getBaseActivity(),
							IntentFactory.imageDefaultSlideIntent(item));
				}
				adapter.notifyDataSetChanged();
				break;
			// Code 1, removal: the position arrives boxed in obj; the dialog check is needed
			// because bus event 170 sends this code without any dialog having been shown.
			case 1:
				if (progressDialog != null) {
					progressDialog.cancel();
				}
				adapter.remove((Integer) msg.obj);
				DialogHelper.showTipById(getBaseActivity(), R.string.delete_success);
				adapter.notifyDataSetChanged();
				// When the last photo is gone the empty view is shown with the photo or video
				// guide matching albumType.
				if (adapter.getPhotoCount() < 1) {
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setMessage2(0);
					switch (albumType) {
					case 1:
						if (userParam.getId() == UserSession.userId) {
							emptyView.setMessage(R.string.duide_album_photo_empty_me);
							emptyView.setDuideType(5, false);
						} else {
							emptyView.setDuideType(5, true);
						}
						break;
					case 2:
						if (userParam.getId() == UserSession.userId) {
							emptyView.setMessage(R.string.duide_album_video_empty_me);
							emptyView.setDuideType(6, false);
						} else {
							emptyView.setDuideType(6, true);
						}
						break;
					}
				}
				break;
			// Code 0, failure: closes the dialog and shows the error text when one was sent; an
			// empty message only closes the dialog.
			case 0:
				progressDialog.cancel();
				if (msg.obj != null) {
					DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
				}
				break;
			}
			super.dispatchMessage(msg);
		}
	};

	// 初始化tipDialog
	private void initTipDialog() {
		// Built only once; extra holds the content label for the current albumType.
		if (shareState == null) {
			shareState = ShareRouter.getState(true);
			shareState.context = getBaseActivity();
			shareState.sourceType = 1;
			switch (albumType) {
			case 1:
				shareState.extra = UiUtils.getString(R.string.album_neet_user_photo);
				break;
			case 2:
				shareState.extra = UiUtils.getString(R.string.album_neet_user_video);
				break;
			case 3:
				shareState.extra = UiUtils.getString(R.string.album_neet_user_sound);
				break;
			}
		}
	}

	/**
	 * 购买某图
	 */
	private void buyItem(AlbumItem item) {
		if (item == null) {
			return;
		}
		initTipDialog();
		if (walletInfo == null) {
			// A null profile skips the balance check and the purchase goes ahead.
			walletInfo = UserSession.getUserProfile(false);
		}
		if (walletInfo != null) {
			// Not enough gold beans: opens the recharge flow instead of ordering, e.g. a balance
			// of 20 for an item costing 30.
			if (walletInfo.goldBean < item.money) {
				ShareRouter.openRecharge(null, shareState);
				return;
			}
		}

		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getBaseActivity());
			progressDialog.setMode(0);
		}
		progressDialog.setTitle(R.string.pay_ing);
		progressDialog.show();
		EventDispatcher eventDispatcher = new EventDispatcher();
		// The item travels in the EventMessage given as data and is read back from getFirst()
		// inside the callback.
		eventDispatcher.setDeferredCallback(new EventCallback() {
			@Override
			public void onEvent(EventMessage msg) {
				AlbumItem item = (AlbumItem) msg.getFirst();
				ItemParam param = new ItemParam();
				param.code = payCategory;
				// The order is keyed by payCategory and the item id, which goes in the amount
				// field.
				param.amount = item.id;
				// 获取订单
				EventMessage messageModel = PaymentService.fetchOrderDetail(param);
				if ((boolean) messageModel.getFirst()) {
					if (walletInfo == null) {
						walletInfo = UserSession.getUserProfile(false);
					}
					if (walletInfo != null) {
						// Deducts the price locally and persists it, e.g. 100 - 30 leaves 70, then
						// marks the item as bought so later taps skip the prompt.
						walletInfo.goldBean -= item.money;
						AccountRepository.saveBalance(walletInfo.goldBean);
					}
					ItemCache.setFlag(item.id, true);
					handler4.sendMessage(handler4.obtainMessage(2, item));
				} else {
					initTipDialog();
					shareState.shareInfo = (ApiResponse) messageModel.getThird();
					// On order failure the response is handed to the share router; if it handles
					// it, the dialog just closes, otherwise the error text is shown.
					if (!ShareRouter.shareContent(shareState)) {
						handler4.sendMessage(handler4.obtainMessage(0, messageModel.getSecond().toString()));
					} else {
						handler4.sendEmptyMessage(0);
					}
				}
			}
		}, new EventMessage(item));
		eventDispatcher.dispatchDeferred();
	}

	/**
	 * 删除某张图片
	 */
	private void deleteItem(final AlbumItem item, final int position) {
		EventDispatcher eventDispatcher = new EventDispatcher();
		eventDispatcher.setCallback(new EventCallback() {
			@Override
			public void onEvent(EventMessage msg) {
				AlbumParamInfo param = new AlbumParamInfo();
				param.setId(item.id);
				param.setPhotoType();
				EventMessage messageModel = RecordApi.deleteItem(param);
				// Success broadcasts event 184 on the bus before handler4 removes the row at the
				// captured position.
				if ((boolean) messageModel.getFirst()) {// 成功
					Intent intent = new Intent();
					intent.putExtra("nofince", 184);
					EventBus.getDefault().postTo(184, intent);
					handler4.sendMessage(handler4.obtainMessage(1, position));
				} else {
					handler4.sendMessage(handler4.obtainMessage(0, messageModel.getSecond().toString()));
				}
			}
		});
		eventDispatcher.dispatchDeferred();
	}

	/**
	 * loadType 为 0 取第一个对象的时间, 为 1 取倒数第二个对象的时间
	 */
	private long getRequestTime(int loadType) {
		// Returns 0 when there is no item or the mode is neither 0 nor 1, which the fetch receives
		// as lastId.
		if (loadType == 0) { // 第一个
			AlbumItem musicItem = getFirstItem();
			if (musicItem != null)
				return musicItem.updateAt;
		} else if (loadType == 1) {
			AlbumItem musicItem = getLastItem();
			if (musicItem != null)
				return musicItem.updateAt;
		}
		return 0;
	}

	private int getLastIndex() {
		// Returns photoCount - 1, or 0 when there are no photos; one photo and none both give 0.
		if (adapter != null && adapter.getPhotoCount() > 0) {
			return adapter.getPhotoCount() - 1;
		}
		return 0;
	}

	/**
	 * 获取头部对象
	 */
	public AlbumItem getFirstItem() {
		if (getLastIndex() >= 0) {
			return (AlbumItem) adapter.getItem(0);
		}
		return null;
	}

	/**
	 * 获取尾部对象
	 */
	public AlbumItem getLastItem() {
		int length = getLastIndex();
		// length is photoCount - 1, so this needs at least two photos and returns the
		// second-to-last: with 5 photos, the item at index 3.
		if (length > 0) {
			return (AlbumItem) adapter.getItem(length - 1);
		}
		return null;
	}

	// 观察者监听
	private void registerPipingListener() {
		SubscriptionRegistry subscriptionRegistry = new SubscriptionRegistry();
		// Bus id 177 carries an Intent whose "nofince" extra picks the action; the intent's
		// "method" extra must match requestParam.type for events 168 and 169.
		subscriptionRegistry.subscribe(177, new IdEventCallback() {
			@Override
			public void onEvent(Integer id, Object first, Object second) {
				if (first instanceof Intent) {
					Intent intent = (Intent) first;
					int nofince = intent.getIntExtra("nofince", -1);
					switch (nofince) {
					case 168:
						String method = intent.getStringExtra("method");
						if (requestParam.type.equals(method)) {
							attached = true;
						}
						break;
					case 169:
						String string = intent.getStringExtra("method");
						if (requestParam.type.equals(string)) {
							// Event 169 reloads from the start, as an initial load.
							if (prepareLoad(-1)) {
								loadAlbum();
							}
						}
						break;
					case 170:
						int position = intent.getIntExtra("content", -1);
						// Event 170 removes the row at the given position through handler4's code
						// 1 path.
						if (position > -1) {
							handler4.sendMessage(handler4.obtainMessage(1, position));
						}
						break;
					}
				}
			}
		});
		// Hands the registry to the base view, which holds the subscription for this page.
		registerListener(subscriptionRegistry);
	}

}

/*
 * Builds the list header for an article or Q&A detail page: it shows the paper's flags, title,
 * read, comment and collect counts and topic card, and lets the user toggle collecting. bindData
 * inflates the layout, finds the views and attaches click listeners, so it must run before
 * setPaper, whose refreshPaperInfo writes into those views. Counts and pressed states are read
 * from StoreHolder.getLevelStore() keyed by paper.id. toggleCollect runs its request inside an
 * EventDispatcher callback and passes the outcome to handler13, which updates the tip, the count
 * and the icon.
 */
package com.torleto.client.ui.topic;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.cache.StoreHolder;
import com.torleto.client.storage.ExtraInfoStore;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.param.PushTypeParamInfo;
import com.torleto.client.model.user.UserProfile;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.PaperTitleFlagList;
import com.torleto.client.widget.RoundImageView;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;

/**
 * 文章／问答详情页 list header view
 */
public class ArticleHeaderView extends BaseUiView {

	/**
	 * Set by setPaper from paper.price only when that is non-null, so a paper without one keeps
	 * the previous value.
	 */
	UserProfile author = null;

	ArticleDetailPage headerData = null;
	
	/**
	 * Grows to the tallest content height seen by layoutListener and never shrinks.
	 */
	private int maxHeight = 0;
	
	/** 头布局view */
	private RoundImageView topicIcon;
	/** 文件详情 */
	private ItemDetail paper;

	/** 小组／话题相关 */
	private TextView classifyName, classifyContent;
	
	private RelativeLayout topicInfoLayout;
	/** 文件等级 */
	private PaperTitleFlagList tagList;
	/** 文章标题 */
	private TextView titleView;
	/** 评论数量 */
	private TextView commentCountView;
	/** 观看人数 */
	private TextView lookCountView;
	/** 收藏图标 */
	private ImageView collectIcon;
	/** 收藏数量 */
	private TextView collectCountView;
	
	public ArticleHeaderView(BaseActivity context) {
		super(context);
	}

	@Override
	public void bindData(Object data) {
		// The layout is inflated before initViews and initListeners, because both look views up
		// inside it.
		inflateLayout(R.layout.article_user_info_header);
		headerData = (ArticleDetailPage)data;
		initViews();
		initListeners();
	}
	
	public void setPaper(ItemDetail paper) {
		if (paper.price != null) {
			author = paper.price;
		}
		this.paper = paper;
		refreshPaperInfo();
	}

	/**
	 * Only positive values are shown; 0 or a negative count leaves the text already there.
	 */
	public void setCommentCount(int arg) {
		if (arg > 0) {
			if (commentCountView != null) {
				commentCountView.setText(String.valueOf(arg));
			}
		}
	}
	
	private void initViews() {
		topicIcon = (RoundImageView) findView(R.id.iv_topic_item_ico);
		topicIcon.setCornerRadius(6, 6, 6, 6);
		
		classifyName = (TextView) findView(R.id.tv_classify_name);
		classifyContent = (TextView) findView(R.id.tv_classify_content);
		
		topicInfoLayout = (RelativeLayout) findView(R.id.rl_topic_info);
		
		tagList = (PaperTitleFlagList) findView(R.id.tv_article_tag);
		titleView = (TextView) findView(R.id.tv_article_title);
		
		commentCountView = (TextView) findView(R.id.tv_article_comm_num);
		lookCountView = (TextView) findView(R.id.tv_article_look_num);
		
		collectIcon = (ImageView) findView(R.id.iv_collect);
		collectCountView = (TextView) findView(R.id.tv_collect);
	}
	
	private void refreshPaperInfo() {
		if (paper != null) {
			// All flags are hidden first so a paper reused after a refresh does not keep flags it
			// no longer has; each flag is then shown only when its field is exactly 1.
			tagList.hide();
			if (paper.isRecomm == 1) {
				tagList.showRecommFlag();
			}
			if (paper.isTop == 1) {
				tagList.showTopFlag();
			}
			if (paper.isFine == 1) {
				tagList.showFindFlag();
			}
			FaceHelper.setDefaultText(titleView, paper.title);
			
			lookCountView.setText(String.valueOf(paper.readNum));
			if(paper.meta != null && paper !=null){
				topicInfoLayout.setVisibility(View.VISIBLE);
				ImageLoaderUtil.loadUrl(getBaseActivity(), topicIcon, paper.meta.icoUrl);
				classifyName.setText(paper.meta.title);
				// A null or empty resume shows R.string.none instead of a blank line.
				classifyContent.setText((paper.meta.resume == null || paper.meta.resume.isEmpty()) ? getResources2().getString(R.string.none) : paper.meta.resume);
			}else{
				topicInfoLayout.setVisibility(View.GONE);
			}
			// The collect and comment counts shown come from the level store, which is given the
			// paper's own collectionNum and commentNum along with paper.id.
			collectCountView.setText(String.valueOf(StoreHolder.getLevelStore().getLevel(this.paper.id, this.paper.collectionNum)));
			commentCountView.setText(String.valueOf(StoreHolder.getLevelStore().queryRemote(paper.id, paper.commentNum)));
			setCollectState(StoreHolder.getLevelStore().isLocked(paper.id));
			setCommentState(StoreHolder.getLevelStore().checkRemote(paper.id));
		}
	}
	
	private void initListeners() {
		View.OnClickListener ibClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves the collect icon and count, the avatar and nickname, and the
				// topic card, told apart by view id.
				switch (v.getId()) {
				case R.id.iv_collect:
				case R.id.tv_collect:
					toggleCollect();
					break;
				case R.id.iv_user_icon:
				case R.id.tv_user_nickname:
					if (paper != null) {
						// When paper.price is present the full profile goes into the intent;
						// otherwise only paper.uid is sent.
						if(paper.price != null){
							DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo,
								IntentFactory.entityInfoIntent(paper.price, 0));
						}else{
							DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo,
									IntentFactory.idIndexIntent(paper.uid, 0));
						}
						
					}
					break;
				case R.id.rl_topic_info:
					if (paper != null && paper.meta != null) {
						Intent intent = IntentFactory.topicWithInfoIntent(paper.meta);
						DeepLinkRouter.navigate(getBaseActivity(), ServerTag.ui_coteric_topic, intent);
						}
					break;
				default:
					break;
				}
			}
		};
		topicInfoLayout.setOnClickListener(ibClickListener);
		findView(R.id.iv_user_icon).setOnClickListener(ibClickListener);
		findView(R.id.tv_user_nickname).setOnClickListener(ibClickListener);

		collectIcon.setOnClickListener(ibClickListener);
		collectCountView.setOnClickListener(ibClickListener);

		getContentView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}
	
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			int curHeight = getContentView().getHeight();
			if (curHeight > maxHeight) {
				maxHeight = curHeight;
			}
		}
	};
	
	/**
	 * Returns early when isLoginRequired() gives false or there is no paper; otherwise the request
	 * runs in a deferred dispatcher callback.
	 */
	public void toggleCollect() {
		if (!isLoginRequired()) {
			return;
		}
		if (this.paper == null) {
			return;
		}
		EventDispatcher dispatcher = new EventDispatcher();
		dispatcher.setCallback(new EventCallback() {
			@Override
			public void onEvent(EventMessage event) {
				// The requested state is the opposite of the store's current locked state, so each
				// call flips it.
				boolean isRightState = StoreHolder.getLevelStore().isLocked(paper.id);
				int collectCount = StoreHolder.getLevelStore().getLevel(paper.id, paper.collectionNum);

				PushTypeParamInfo param = new PushTypeParamInfo();
				param.markCotericePaper();
				param.setId(paper.id);
				param.setSelected(!isRightState);
				EventMessage result = UserApi.submitPushType(param);
				if ((Boolean)result.getFirst()) {
					if (ArticleHeaderView.this.paper != null) {
						// The count moves by one and never below zero: 3 becomes 4 when
						// collecting, and 0 stays 0 when un-collecting.
						if (param.getSelected()){
							collectCount ++;
						}else{
							if(collectCount>0){
								collectCount--;
							}
						}
						// Written before message 5 is sent, because the handler shows
						// paper.collectionNum.
						ArticleHeaderView.this.paper.collectionNum = collectCount;
						ExtraInfoStore.setInt4(paper.id, collectCount);
					}
					// The level store is updated after the paper, so the next refreshPaperInfo
					// reads the new count and state.
					StoreHolder.getLevelStore().setLevel(paper.id, collectCount, false);
					StoreHolder.getLevelStore().setLocked(paper.id, param.getSelected());
					Message msg = handler13.obtainMessage(5, param.getSelected());
					handler13.sendMessage(msg);
				} else {
					// The server text is attached, but the what-4 branch of handler13 always shows
					// the fixed R.string.collection_fail tip.
					handler13.sendMessage(handler13.obtainMessage(4, result.getSecond().toString()));
				}
				
			}
		});
		dispatcher.dispatchDeferred();
	}

	/**
	 * A Handler made with no Looper is bound to the thread that builds this view, so its branches
	 * run there and may touch views.
	 */
	Handler handler13 = new Handler() {
		@Override
		public void dispatchMessage(Message message) {
			switch (message.what) {
				case 4:
					DialogHelper.showTipById(getBaseActivity(), R.string.collection_fail);
					break;
				case 5:
					boolean isCollect = (Boolean)message.obj;
					DialogHelper.showTipById(getBaseActivity(), isCollect ? R.string.collection_success : R.string.collection_cancel_success);
					if (paper != null) {
						collectCountView.setText(String.valueOf(paper.collectionNum));
					}
					setCollectState(isCollect);
					break;
				default:
					break;
			}
			super.dispatchMessage(message);
		}
	};
	
	/**
	 * Lowers commentNum by one, turns the comment icon off and saves the new count to
	 * ExtraInfoStore and the level store. It then posts event 173 with "nofince" 169;
	 * TopicPaperListFragment only reloads on 170.
	 */
	public void onCommentRemoved() {
		paper.commentNum--;
		commentCountView.setText(String.valueOf(paper.commentNum));
		setCommentState(false);
		ExtraInfoStore.setInt5(paper.id, paper.commentNum);
		StoreHolder.getLevelStore().sendRemote(paper.id, paper.commentNum, true);
		StoreHolder.getLevelStore().sendRemoteFlag(paper.id, false);

		Intent refreshStore = new Intent();
		refreshStore.putExtra("nofince", 169);
		EventBus.getDefault().postTo(173, refreshStore);
	}
	
	public void setCollectState(boolean isdone) {
		collectIcon.setImageResource(isdone ? R.drawable.ico_collect_press : R.drawable.ico_collect_normal);
	}
	
	/**
	 * The comment icon is looked up on each call rather than stored in a field.
	 */
	public void setCommentState(boolean isdone) {
		((ImageView) findView(R.id.iv_article_comm_num)).setImageResource(isdone ? R.drawable.ico_discuss_press : R.drawable.ico_discuss_normal);
	}


}

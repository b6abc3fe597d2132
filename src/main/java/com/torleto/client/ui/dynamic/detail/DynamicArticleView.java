/*
 * Builds and drives the body of a post detail screen: bindData inflates the layout, looks up the
 * views, sets up the sound player and click handlers, and subscribes to bus channel 188, while
 * setArticle fills the header, media, counters and location line from a Stats record. Comments
 * load in pages: loadComments prepares commentQuery, requestComments runs DataService.loadList
 * through a deferred EventDispatcher, and commentCallback drops stale replies by comparing
 * requestTime before appendComments feeds the adapter. Praise requests for the post and for single
 * comments also run through dispatchDeferred and report back through the shared handler, which
 * makes the view updates for sound progress and praise results. setArticle's first call binds
 * views again and relies on the layout inflated in bindData.
 */
package com.torleto.client.ui.dynamic.detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.cache.BasicStores;
import com.torleto.client.cache.FlagEntry;
import com.torleto.client.cache.ItemSettings;
import com.torleto.client.config.CoterieVotePrefs;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.chat.ChatRecord;
import com.torleto.client.model.chat.ChatSession;
import com.torleto.client.model.feed.Stats;
import com.torleto.client.model.location.ActionResult;
import com.torleto.client.model.param.ContentTypeParam;
import com.torleto.client.model.param.NewOldParamInfo;
import com.torleto.client.platform.location.DistanceUtils;
import com.torleto.client.service.DataService;
import com.torleto.client.storage.LocationTable;
import com.torleto.client.storage.TagInfoStore;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.order.OrderLauncher;
import com.torleto.client.tools.player.SoundPlayer;
import com.torleto.client.tools.player.SoundStateListener;
import com.torleto.client.ui.adapter.comment.CommentListApapter;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.CallStateManager;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.widget.CommentHeaderLayout;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.ImageNineLayout;
import com.torleto.client.widget.PaperVoteLayout;
import com.torleto.client.widget.UserLoginStatusLayout;
import com.torleto.client.widget.dialog.SayHelloDialog;
import com.torleto.client.widget.dialog.TipsDialog;
import com.torleto.client.widget.layout.DividerItemDecoration;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

/**
 * Displays a dynamic article with the author header, media content,
 * comment list, and interaction buttons.
 */
public class DynamicArticleView extends BaseUiView {

	private LinearLayout bodyLayout;
	private ImageView userIcon;
	private TextView nicknameText;
	private TextView sexText;
	private TextView levelText;
	private ImageView payIcon;
	private ImageView realIcon;
	private TextView contentText;

	private UserLoginStatusLayout onlineStatus;
	private RelativeLayout soundLayout;
	private TextView soundDurationText;
	private ImageView itemImage;
	private ProgressBar itemProgress;

	private ImageNineLayout imageLayout;

	private TextView locationText;
	private TextView dateTimeText;

	private CommentHeaderLayout commentHeader;
	public RecyclerView commentList;
	CommentListApapter commentAdapter;
	private LinearLayoutManager layoutManager;

	private EmptyDataDuideUser emptyView;
	private RelativeLayout sayHelloLayout;
	private RelativeLayout likeLayout;

	private ImageView sayHelloIcon;
	private ImageView voteIcon;
	private ImageView likeIcon;
	private TextView sayHelloText;
	private TextView voteText;
	private TextView likeText;

	private PaperVoteLayout paperVote;
	private TextView anonymText;

	/**
	 * Set from the bindData parameter; used for the keyboard switch, the comment options popup and
	 * mirroring the post's praise state.
	 */
	DynamicDetailView detailView = null;

	private int pendingType = 0;
	SoundPlayer soundPlayer = null;
	/**
	 * Becomes true only in the TYPE_SOUND_COMPLETE handler case and false in stopSound; the sound
	 * click toggles on it.
	 */
	private boolean soundPlaying = false;
	/**
	 * Read from UserSettingsDao.isFlag7 and handed to the player's setNearEar.
	 */
	boolean soundEnabled = true;
	/**
	 * Stays null until the first non-null setArticle; that first arrival triggers binding and the
	 * first comment load.
	 */
	private Stats article;
	/**
	 * Milliseconds, copied from the first reward when playback starts; divided by 1000 for every
	 * on-screen time.
	 */
	private long soundDurationMs = 0;
	private String soundUrl = null;
	/**
	 * Taken from article.target.userId only when positive; used as the uid filter for author-only
	 * comments and passed to the image viewers.
	 */
	private long authorId = 0;
	/**
	 * Fixed in the constructor; serves as the comment query's topic id and as the key into the
	 * value store for vote and like state.
	 */
	public long dynamicId;

	/**
	 * Shared paging state for every comment request: topic id, sort direction, uid filter, load
	 * type, offset and lastId.
	 */
	protected NewOldParamInfo commentQuery = new NewOldParamInfo();
	/**
	 * Copied from info.info.enabled of the latest reply; loadComments(1) prepares nothing while it
	 * is false.
	 */
	private boolean hasMore = true;
	/**
	 * 1 while a comment request is in flight, 0 otherwise; the load-more listener starts no new
	 * page while it is 1.
	 */
	private int loadState = 0;
	/**
	 * Stamp of the newest comment request; both callback phases compare against it to discard
	 * replies that were overtaken.
	 */
	long requestTime = 0;


	public DynamicArticleView(BaseActivity baseActivity, long objectId) {
		super(baseActivity);
		dynamicId = objectId;
		// The player is created here so that initSound, called from bindData, can attach the
		// listener.
		soundPlayer = SoundPlayer.create(getBaseActivity());
	}

	public void setArticle(Stats article) {
		// A null argument leaves the current article in place; calling with null before any
		// article returns without touching the views.
		if (article != null) {
			// Only the first article does the full setup; later ones just replace the reference
			// and fall through to refreshHeader.
			if (this.article == null) {
				this.article = article;
				bindViews();
				bindListeners();
				// Resets offset and lastId to 0 so the first request starts at the top of the
				// list.
				loadComments(-1);
				requestComments();
			} else {
				this.article = article;
			}
			// authorId is only overwritten with a positive id, so a later article without a target
			// keeps the earlier value.
			if (this.article.target != null && this.article.target.userId > 0) {
				authorId = this.article.target.userId;
			}
		}
		if (this.article == null) {
			return;
		}

		refreshHeader();
	}

	// ── Lifecycle ───────────────────────────────────────────────────────────

	@Override
	public void bindData(Object param) {
		// The parameter must be a DynamicDetailView, otherwise the cast throws.
		detailView = (DynamicDetailView) param;
		inflateLayout(R.layout.view_dynamic_article_body);
		// Newest-first sort and the topic id are set before any request so the first query is
		// complete.
		commentQuery.markNewTopic();
		commentQuery.setTopicId(dynamicId);


		bindViews();
		initSound();
		bindListeners();
		registerEvents();
	}

	private void bindViews() {
		// Post Header
		bodyLayout       = (LinearLayout) findView(R.id.ll_dynamic_body);
		userIcon         = (ImageView) findView(R.id.iv_user_icon);
		nicknameText     = (TextView) findView(R.id.tv_user_nickname);
		sexText          = (TextView) findView(R.id.tv_user_sex);
		levelText        = (TextView) findView(R.id.tv_user_level);
		payIcon          = (ImageView) findView(R.id.iv_pay_ico);
		realIcon         = (ImageView) findView(R.id.iv_real_ico);
		anonymText  = (TextView) findView(R.id.tv_is_anonym);

		// Post Body
		contentText = (TextView) findView(R.id.tv_content);
		// Sound
		soundLayout = (RelativeLayout) findView(R.id.rl_sound_play);
		soundDurationText = (TextView) findView(R.id.tv_sound_duration);
		itemImage = (ImageView) findView(R.id.dynamic_item);
		itemProgress = (ProgressBar) findView(R.id.dynamic_item_progressbar);
		//ImagePost
		imageLayout = (ImageNineLayout) findView(R.id.inl_imagelayout);

		//LocationDatetime
		locationText = (TextView) findView(R.id.publish_location);
		dateTimeText    = (TextView) findView(R.id.tv_date_time);

		// Comments
		commentHeader = (CommentHeaderLayout) findView(R.id.user_comment_header_lyout);
		commentList = (RecyclerView) findView(R.id.recyclerView);
		// The comment list lays out vertically with a divider, and nested scrolling is turned off
		// so it does not scroll on its own inside the enclosing body.
		layoutManager = new LinearLayoutManager(getBaseActivity());
		commentList.setLayoutManager(layoutManager);
		commentList.addItemDecoration(new DividerItemDecoration(getBaseActivity(), 1));
		commentList.setNestedScrollingEnabled(false);
		emptyView = (EmptyDataDuideUser) findView(R.id.rv_list_empty_duide);
		// The empty view is tied to the list and cleared, so it shows nothing until the first
		// reply decides its state.
		emptyView.setLinkedView(commentList);
		emptyView.clear();
		emptyView.setDynamicHeight(50);

		//Button
		sayHelloLayout = (RelativeLayout) findView(R.id.rl_sayhello);
		sayHelloIcon = (ImageView) findView(R.id.iv_sayhello);
		sayHelloText = (TextView) findView(R.id.tv_sayhello);
		voteIcon = (ImageView) findView(R.id.iv_vote);
		voteText = (TextView) findView(R.id.tv_vote);
		likeLayout = (RelativeLayout) findView(R.id.rl_like);
		likeIcon = (ImageView) findView(R.id.iv_like);
		likeText = (TextView) findView(R.id.tv_like);
		//Vote Layout
		paperVote = (PaperVoteLayout)findView(R.id.paper_vote);
		//OnlineStatus
		this.onlineStatus = (UserLoginStatusLayout)this.findView(R.id.tv_online_status);

	}

	private void initSound() {
		soundEnabled = UserSettingsDao.isFlag7();
		soundPlayer.setNearEar(soundEnabled);
		soundPlayer.addListener(soundListener);
	}

	private void bindListeners() {
		// One listener serves the avatar, nickname, sound, say-hello and like views and dispatches
		// on the clicked view's id.
		View.OnClickListener buttonClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.iv_user_icon:
					case R.id.tv_user_nickname:
						// The profile opens only under the same condition refreshHeader uses to
						// show the real avatar: flagB is 0, or updateTime equals the session user
						// id.
						if (article != null && (article.flagB==0 ||
								article.updateTime == UserSession.userId)) {
							if (article.target != null) {
								DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo,
										IntentFactory.entityInfoIntent(article.target, 0));
							} else {
								DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo,
										IntentFactory.idIndexIntent(article.target.userId, 0));
							}
						}
						break;
					case R.id.rl_sayhello:
						//打招呼
						sayHello();
						break;
					case R.id.rl_like:
						//喜欢-评论
						praiseArticle();
						break;
					case R.id.rl_sound_play:
						//语音播放
						if (article.rewards != null && article.rewards.size() > 0 ) {
							if (soundPlaying || soundPlayer == null){
								stopSound();
							} else {
								playSound();
							}
						}
						break;
					default:
						break;
				}
			}
		};


		userIcon.setOnClickListener(buttonClickListener);
		nicknameText.setOnClickListener(buttonClickListener);
		soundLayout.setOnClickListener(buttonClickListener);
		sayHelloLayout.setOnClickListener(buttonClickListener);
		likeLayout.setOnClickListener(buttonClickListener);

		bodyLayout.setOnTouchListener(new View.OnTouchListener () {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the body stops the keyboard switch; returning false lets the touch
				// continue to child views.
				if (detailView.getKeyboardSwitch() != null) {
					detailView.getKeyboardSwitch().onStop();
				}
				return false;
			}
		});

		commentHeader.setListener(new IntEventCallback(){
			@Override
			public void onIntEvent(int type,Object data) {
				// Type 0 toggles the author-only filter: with authorId 42 and data true,
				// commentQuery.uid becomes 42, and false sets it back to 0. Type 1 switches the
				// sort to match the header. Both clear loadState and restart from offset 0.
				if (type == 0) {
					commentQuery.uid = ((Boolean) data) ? authorId : 0;
					loadState = 0;
					loadComments(-1);
					requestComments();
				} else if (type == 1) {
					if(commentHeader.getSortModel()){
						commentQuery.markNewTopic();
					}else {
						commentQuery.markOldTopic();
					}
					loadState = 0;
					loadComments(-1);
					requestComments();
				}
			}
		});
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only view type 3 of the empty view triggers a reload; other clicks on it do
				// nothing.
				if(emptyView.getViewType(v)==3){
					emptyView.clear();
					loadComments(-1);
					requestComments();

				}
			}
		});
	}

	private void refreshHeader() {
		if (article != null) {
			if (article.target != null) {
				// The real avatar and name appear only when flagB is 0 or the viewer is the one
				// matched by updateTime; everyone else sees the anonymous placeholder.
				if (article.flagB==0 || article.updateTime == UserSession.userId){
					ImageLoaderUtil.loadWithType((Context) getBaseActivity(), 1, userIcon, (Object) article.target.nickname);
					FaceHelper.setDefaultText(nicknameText, article.target.name);
				}else {
					userIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.bg_anonym_header));
					nicknameText.setText(UiUtils.getString(R.string.anonym_user_name));
				}

				//Vip
				if (GuardPermission.isActiveGuard(article.target.privacy)){
					nicknameText.setTextColor(getResources2().getColor(R.color.app_default_user_vip));
				} else {
					nicknameText.setTextColor(getResources2().getColor(R.color.DCCellTextColor));
				}

				VipHelper.setLevelView(this.levelText, article.target, false, true);

				//Sex
				Drawable drawable;
				// memberType 1 gets the male icon and background; every other value, including 0,
				// gets the female ones.
				if (article.target.memberType == 1) {
					drawable = getBaseActivity().getResources().getDrawable(R.drawable.ico_sex_male_while);
					sexText.setBackgroundResource(R.drawable.shape_round_sex_man);
				} else {
					drawable = getBaseActivity().getResources().getDrawable(R.drawable.ico_sex_female_while);
					sexText.setBackgroundResource(R.drawable.shape_round_sex_women);
				}

				// setCompoundDrawables draws with the drawable's own bounds, so they must be set
				// first; a 40x40 minimum size becomes 32x32.
				drawable.setBounds(0, 0, (int)(drawable.getMinimumWidth() * 0.8),
						(int)(drawable.getMinimumHeight() * 0.8));
				sexText.setCompoundDrawables(drawable, null, null, null);
				sexText.setText(article.target.getAge());

				// The say-hello button is hidden on the viewer's own post; for others its icon and
				// label depend on the author's memberType.
				if (UserSession.userId != article.target.userId) {
					if (article.target.memberType == 1) {
						//男用户招呼-----女用户点赞
						sayHelloIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.btn_ico_say_hello));
						sayHelloText.setText(UiUtils.getString(R.string.fate_say_hello));
					} else {
						sayHelloIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.tar_menu_say_love));
						sayHelloText.setText(UiUtils.getString(R.string.accosted));
					}
					sayHelloLayout.setVisibility(View.VISIBLE);
				} else {
					sayHelloLayout.setVisibility(View.GONE);
				}
				this.onlineStatus.setType(article.target);
			}else {
				ImageLoaderUtil.loadWithType((Context) getBaseActivity(), -1,  userIcon, (Object) null);
			}
			//Vote Praise
			voteText.setText(String.valueOf(BasicStores.getValueStore().queryRemote(this.article.createTime,article.score)));
			likeText.setText(String.valueOf(BasicStores.getValueStore().getCount(this.article.createTime,article.count)));

			setVoteState(BasicStores.getValueStore().checkRemote(dynamicId));
			setLikeState(BasicStores.getValueStore().isActive(dynamicId));

			//location (the parser keeps "location" in nickname)
			if(StringUtils.isEmptySafe(article.nickname)){
				locationText.setVisibility(View.GONE);
			}else{
				locationText.setText(article.nickname);
				locationText.setVisibility(View.VISIBLE);
			}

			// Without a stored own location, only the relative time is shown and no distance is
			// calculated.
			ActionResult actionResult = LocationTable.loadLocation();
			if (actionResult != null) {
				// a coordinate of 200 means the position is unknown
				if (this.article.rate == 200 || this.article.ratio == 200 ||
						actionResult.getLatitude() == 200 || actionResult.getLongitude() == 200) {
					dateTimeText.setText(UiUtils.getString(R.string.loction_text_hide) + "·" + DateUtils.formatRelativeSeconds(this.article.endTime));
				} else {
					// The distance is computed from the stored own position to the article's ratio
					// and rate, passed in that order as latitude and longitude.
					double dis = DistanceUtils.distance(actionResult.getLatitude(), actionResult.getLongitude(), this.article.ratio, this.article.rate);
					String disStr = DistanceUtils.formatDistance(dis);
					dateTimeText.setText(disStr + "·" + DateUtils.formatRelativeSeconds(this.article.endTime));
				}
			} else {
				dateTimeText.setText(DateUtils.formatRelativeSeconds(this.article.endTime));
			}

			FaceHelper.setDefaultText(contentText, article.name);

			//vote list
			if(this.article.tags!=null&&this.article.tags.size()>0){
				paperVote.setVisibility(View.VISIBLE);
				paperVote.bindData(this, this.article.createTime, this.article.tags,
						CoterieVotePrefs.isVoted( this.dynamicId),2);
			}

			//anonymous
			if (article.flagB == 1){
				if (article.updateTime == UserSession.userId){
					anonymText.setVisibility(View.VISIBLE);
				}else{
					anonymText.setVisibility(View.GONE);
				}
			}else{
				anonymText.setVisibility(View.GONE);
			}

			//DoublelateAccount and RealName
			if (this.article.target != null && this.article.target.isStatusNormal()) {
				realIcon.setVisibility(View.VISIBLE);
			}else {
				realIcon.setVisibility(View.GONE);
			}
			//Pay Tag
			if (this.article.target != null && this.article.target.isMemberActive()){
				payIcon.setVisibility(View.VISIBLE);
			} else {
				payIcon.setVisibility(View.GONE);
			}
		} else {
			Drawable drawable = getBaseActivity().getResources().getDrawable(R.drawable.ico_location);
			this.locationText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			this.locationText.setTextColor(getBaseActivity().getResources().getColor(R.color.DCBlackTextColor));
			this.locationText.setText(getBaseActivity().getResources().getString(R.string.loction_text_hide));
		}
		//Voice
		if (this.article.rewards != null && this.article.rewards.size() > 0) {
			soundLayout.setVisibility(View.VISIBLE);
			long duration = this.article.rewards.get(0).duration/1000;
			soundDurationText.setText(duration + "s");
		} else {
			soundLayout.setVisibility(View.GONE);
		}
		//Image
		if(this.article.goods!=null){
			imageLayout.setVisibility(View.VISIBLE);
			imageLayout.setImages(this.article.goods,this.dynamicId,
					authorId);
		}else{
			imageLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 播放声音
	 */
	private void playSound() {
		// URL and duration come from the first reward; soundPlaying is not set here but only once
		// the listener reports state 100.
		soundUrl = article.rewards.get(0).url;
		soundDurationMs = article.rewards.get(0).duration;

		if (StringUtils.isEmptySafe(soundUrl) == false) {
			soundPlayer.play(soundUrl);
		}
	}

	/**
	 * 停止播放声音
	 */
	private void stopSound() {
		// Resets the play icon and progress, then posts the full length; 15300 ms posts
		// formatSeconds(15).
		soundPlayer.stop();
		soundPlaying = false;
		itemImage.setVisibility(View.VISIBLE);
		itemProgress.setVisibility(View.GONE);

		long lDuration = soundDurationMs / 1000;
		handler.sendMessage(handler.obtainMessage(TYPE_SOUND_UPDATE, CallStateManager.formatSeconds(lDuration))); //显示总时间

	}

	SoundStateListener soundListener = new SoundStateListener() {
		@Override
		public void onStateChanged(SoundPlayer player, int state) {
			// State 100 posts TYPE_SOUND_COMPLETE, and the handler case for it marks playback as
			// running and shows the progress bar.
			if (state == 100) {
				handler.sendMessage(handler.obtainMessage(TYPE_SOUND_COMPLETE));
			}
		}

		@Override
		public void onProgress(SoundPlayer player, long time) {
			if (handler != null) {
				//发送进度更新消息
				long lDuration = (soundDurationMs - time) / 1000;
				handler.sendMessage(handler.obtainMessage(TYPE_SOUND_UPDATE, CallStateManager.formatSeconds(lDuration)));
			}
		}

		@Override
		public void onStatusUpdated(SoundPlayer player, int status) {
			// Statuses -1, 2 and 4 end playback and reset the label to the full length.
			if (status == -1 ||
					status == 2 ||
					status == 4) {
				stopSound();
				//显示总时间
				long lDuration = (soundDurationMs) / 1000;
				handler.sendMessage(handler.obtainMessage(TYPE_SOUND_UPDATE, CallStateManager.formatSeconds(lDuration)));
			}
		}
	};

	/**
	 * Prepares the comment query; -1 reloads from the start, 1 loads the next older page.
	 */
	private boolean loadComments(int loadType) {
		// Returns true when the query is ready to send. Type -1 always resets to offset 0. Type 1
		// needs hasMore and at least one loaded comment: with 20 loaded, offset becomes 20 and
		// lastId the sequence of item 19. With none loaded, or any other type, it returns false.
		if (loadType == -1 || this.hasMore) {
			this.commentQuery.setLoadType(loadType);
			if (loadType == 1) {
				commentQuery.offset = this.getCommentCount();
				commentQuery.lastId = 0;
				if (commentQuery.offset > 0 && commentAdapter != null) {
					int size = getCommentCount();
					if (size > 0) {
						ChatRecord record = (ChatRecord) commentAdapter.getItem(size - 1);
						if (record != null) {
							commentQuery.lastId = record.sequence;
						}
					}
					return true;
				}
			} else if (loadType == -1) {
				commentQuery.offset = 0;
				commentQuery.lastId = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns 0 when there is no adapter or the list is null or empty.
	 */
	private int getCommentCount() {
		if (this.commentAdapter != null) {
			List<ChatRecord> list = this.commentAdapter.getData();
			if (list != null && list.size() > 0) {
				return list.size();
			}
		}
		return 0;
	}

	public void requestComments() {
		// loadState and the new stamp are set before dispatch, so a reply from any earlier request
		// fails the stamp check.
		loadState = 1;
		requestTime = System.currentTimeMillis();
		EventDispatcher dispatcher = new EventDispatcher();
		dispatcher.setCallbacks(commentCallback, commentCallback);
		dispatcher.dispatchDeferred();
	}

	/**
	 * The same callback serves both phases: a non-sticky message performs the load, and the sticky
	 * message that follows delivers the result.
	 */
	private EventCallback commentCallback = new EventCallback() {
		@Override
		public void onEvent(EventMessage message) {
			if (!message.sticky) {
				// The stamp is captured before the load; if another request started during
				// loadList, this result is dropped and never queued.
				long myTime = requestTime;
				EventMessage message2 = DataService.loadList(commentQuery);
				if (myTime != requestTime) {
					return;
				}
				// The reply carries its request's stamp in the third slot so the second phase can
				// check it again.
				message2.setThird((Long)myTime);
				message.getDispatcher().enqueue(message2);
				message.getDispatcher().sendToHandler();
			} else {
				// A reply whose stamp is no longer the newest is ignored, so switching filter or
				// sort mid-request shows only the latest list.
				if (((Long) message.getThird()) != requestTime) {
					return;
				}

				loadState = 0;

				if (message.getFirst()!= null) {
					// On failure, a tip is shown when comments are already listed; otherwise the
					// empty view is switched to its retry state.
					if (message.getFirst().equals(false)) {
						onLoadFailed();
						if (commentAdapter != null && commentAdapter.getDataCount() > 0) {
							DialogHelper.showTip(getBaseActivity(), message.getSecond().toString());
						} else {
							emptyView.setMessage2(com.torleto.jtycore.R.string.dialog_tautology_click);
							emptyView.setDuideType(8, false);
						}
					} else if (message.getFirst().equals(true)) {
						ChatSession info = (ChatSession) message.getSecond();
						// On success, the second slot holds the ChatSession, and the load type
						// recorded in the query decides between replacing and appending.
						appendComments(commentQuery.getLoadType(), info);
					}
				}
			}
		}
	};

	private final BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
		@Override
		public void onLoadMoreRequested() {
			// While a request is pending, the adapter is told the load completed so it can ask
			// again later instead of stacking requests.
			if (loadState == 0) {
				if (loadComments(1)) {
					requestComments();
				} else {
					// If no query could be prepared, hasMore decides between completing and
					// permanently ending load-more.
					if (hasMore) {
						commentAdapter.loadMoreComplete();
					} else {
						commentAdapter.loadMoreEnd();
					}
				}
			} else {
				commentAdapter.loadMoreComplete();
			}
		}
	};

	private void onLoadFailed() {
		if (this.commentAdapter != null) {
			commentAdapter.loadMoreFail();
		}
	}

	/**
	 * The adapter is created lazily on the first reply. Type -1 replaces the data and other types
	 * append it, and hasMore follows info.info.enabled.
	 */
	private synchronized void appendComments(int loadType, ChatSession info) {
		ensureAdapter();
		if (info != null && info.info != null) {
			this.hasMore = info.info.enabled;
			if (info.info.count >= 0 && info.records != null && info.records.size() >= 0) {
				if (loadType == -1) {
					commentAdapter.setNewData(info.records);
				} else {
					commentAdapter.addData(info.records);
				}
			}
			// When the server reports more pages, load-more stays open; otherwise, and when the
			// reply has no info, it is ended.
			if (info.info.enabled) {
				commentAdapter.loadMoreComplete();
				updateEmptyState();

				return;
			}
		}
		getCommentCount();
		commentAdapter.loadMoreEnd();
		updateEmptyState();
	}

	private void ensureAdapter() {
		if (this.commentAdapter == null) {
			// The adapter is created with argument 3, gets the load-more and item listeners, and
			// is then attached to the list.
			this.commentAdapter = new CommentListApapter(getBaseActivity(), 3);
			commentAdapter.setOnLoadMoreListener(loadMoreListener, commentList);
			commentAdapter.setListener(commentClickListener);
			this.commentList.setAdapter(commentAdapter);
		}
	}

	void updateEmptyState() {
		if (this.commentAdapter.getDataCount() > 0) {
			this.emptyView.setVisibility(View.GONE);
		} else {
			this.emptyView.setVisibility(View.VISIBLE);
			// The empty message depends on whether the author-only filter (uid above 0) is active.
			if (commentQuery.getUid() > 0) {
				this.emptyView.setMessage(R.string.louzhu_comment_empty);
			} else {
				this.emptyView.setMessage(R.string.duide_comment_empty);
			}
			this.emptyView.setMessage2(0);
			this.emptyView.setDuideType(8, false);
		}
	}

	// 1: thumbs-up, 2: options popup, 3: image click
	TripleArgEventCallback commentClickListener = new TripleArgEventCallback() {
		@Override
		public void onTripleEvent(int type, Object first, Object second, Object third) {
			switch (type) {
				case 1:
					// Praising a comment requires login; the position in first selects the record.
					if (!isLoginRequired())
						return;
					int position = (int)first;
					ChatRecord record = (ChatRecord) commentAdapter.getItem(position);
					if( record!=null){
						praiseComment(record,position);
					}
					break;
				case 3:
					openImages((ChatRecord)commentAdapter.getItem((int)first));
					break;
				case 2:
					int position2 = (int)first;
					View anchorView = ((View)second);
					// The anchor view is tagged with the position, and the record gets priority 28
					// before it goes to the options popup.
					anchorView.setTag(position2);
					ChatRecord removeRecord = (ChatRecord) commentAdapter.getItem(position2);
					removeRecord.priority=28;
					if( removeRecord!=null){
						detailView.showOptionsPopup(anchorView,removeRecord);
					}
					break;
				default:
					break;
			}
		}
	};

	private void openImages(ChatRecord record) {
		// Only records with images open the viewer, starting at index 0 with authorId passed
		// along.
		if (record.images != null && record.images.size() > 0 ) {
			Intent intent = IntentFactory.urlListIntent(record.images, 0, authorId);
			DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_image, intent);
		}
	}

	/**
	 * 打招呼
	 */
	public void sayHello() {
		// For memberType 1, the say-hello dialog opens for the user in updateTime. Otherwise an
		// order is sent either directly, when UserTipsPrefs allows it, or after a TipsDialog
		// confirms through chatListener.
		if (article.target.memberType == 1) {
			//男用户招呼-----女用户点赞
			SayHelloDialog shdlg = new SayHelloDialog(getContext());
			shdlg.bindUser(article.updateTime);
			shdlg.show();
		} else {
			if (article.updateTime > 0) {
				if (UserTipsPrefs.isUserAccstedGift()) {
					OrderLauncher.getInstance().sendOrder(article.updateTime, getBaseActivity());
				} else {
					TipsDialog dialog = new TipsDialog(getContext(), 5);
					dialog.setData(article.updateTime);
					dialog.setListener(chatListener);
					dialog.show();
				}
			}
		}
	}

	TripleArgEventCallback chatListener = new TripleArgEventCallback() {

		@Override
		public void onTripleEvent(int t1, Object arg1, Object arg2, Object arg3) {
			// Only event 7 with a positive user id sends the order.
			if (t1 == 7) {
				long userID = (long)arg1;
				if (userID > 0) {
					OrderLauncher.getInstance().sendOrder(userID, getBaseActivity());
				}
			}
		}
	};

	/**
	 * 点赞
	 */
	public void praiseArticle(){
		if(!isLoginRequired())
			return;
		EventDispatcher dispatcher = new EventDispatcher();
		dispatcher.setCallback(new EventCallback() {
			@Override
			public void onEvent (EventMessage message) {
				// The entry is seeded from the article's count when its stored count is 0 or less,
				// then read again so the request carries a count.
				ItemSettings itemSettings = BasicStores.getValueStore().getEntry(dynamicId, true);
				if (itemSettings.count <= 0) {
					BasicStores.getValueStore().setValue(article.createTime, article.count, false);
					itemSettings = BasicStores.getValueStore().getEntry(dynamicId, true);
				}
				ContentTypeParam param = new ContentTypeParam();
				param.setId(dynamicId);
				param.setPaper();
				param.count = itemSettings.count;
				// The request asks for the opposite of the stored active state, making each press
				// a toggle.
				param.setSelected(!itemSettings.active);
				message = DataService.adjustCount(param);
				if ((boolean)message.getFirst()) {
					// On success the article's count is synchronized to the store before the
					// handler updates the like label from it.
					if (article != null) {
						article.count = itemSettings.count;
					}
					Message msg = handler.obtainMessage(TYPE_PRAISE_PAPER, param);
					handler.sendMessage(msg);
				} else {
					// The failure message carries the server text, but the handler shows the fixed
					// praise_fail string.
					handler.sendMessage(handler.obtainMessage(TYPE_PRAISE_FAIL, message.getSecond().toString()));
				}
			}
		});
		dispatcher.dispatchDeferred();
	}

	/**
	 * Message codes for handler; the two praise kinds share one case and are told apart by what.
	 */
	private static final int TYPE_PRAISE_PAPER = 5;
	private static final int TYPE_PRAISE_COMMENT = 4;
	private static final int TYPE_PRAISE_FAIL = 3;
	private static final int TYPE_SOUND_COMPLETE = 2;
	private static final int TYPE_SOUND_UPDATE = 1;

	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Each message is handled here and then passed to super.dispatchMessage so normal
			// handling still takes place.
			switch (msg.what) {
				case TYPE_SOUND_UPDATE:
					//更新时间
					String time = (String)msg.obj;
					if (time != null) {
						soundDurationText.setText(time);
					}
					break;
				case TYPE_SOUND_COMPLETE:
					//切换
					if(!StringUtils.isEmptySafe(soundUrl)) {

						soundPlaying = true;
						itemImage.setVisibility(View.GONE);
						itemProgress.setVisibility(View.VISIBLE);
					}
					break;
				case TYPE_PRAISE_PAPER:
				case TYPE_PRAISE_COMMENT:
					ContentTypeParam param =  (ContentTypeParam) msg.obj;
					DialogHelper.showTipById(getBaseActivity(), param.getSelected() ?
							R.string.praise_success : R.string.praise_cancel_success);
					int position = msg.arg1;
					// A post praise updates the like count, the icon, the detail view and bus
					// channel 189; a comment praise only redraws the list.
					if (msg.what == TYPE_PRAISE_PAPER) {
						Intent intent = new Intent().putExtra("nofince", 169);
						EventBus.getDefault().postTo(189 , intent);
						if (article != null) {
							likeText.setText(String.valueOf(article.count));
						}
						setLikeState(param.getSelected());
						if (detailView != null) {
							detailView.setPraiseState(param.getSelected());
						}
					} else {
						commentAdapter.notifyDataSetChanged();
					}
					break;
				case TYPE_PRAISE_FAIL:
					DialogHelper.showTipById(getBaseActivity(), R.string.praise_fail);
					break;
				default:
					break;

			}
			super.dispatchMessage(msg);
		}
	};

	private void praiseComment(final ChatRecord record, final int position){
		EventDispatcher dispatcher = new EventDispatcher();
		dispatcher.setCallback(new EventCallback() {
			@Override
			public void onEvent (EventMessage message) {
				// The comment's flag entry is keyed by its createTime and seeded from record.type
				// when its value is 0 or less.
				FlagEntry entry = BasicStores.getFlagStore().getEntry(record.createTime, true);
				if (entry.value <= 0) {
					entry.value = record.type;
				}
				ContentTypeParam param = new ContentTypeParam();
				// The request id is the comment's updateTime when positive, otherwise the post id.
				param.setId(record.updateTime > 0 ? record.updateTime : dynamicId);
				param.setContentId(record.createTime);
				param.setComment();
				param.count = entry.value;
				param.setSelected(!entry.enabled);
				message = DataService.adjustCount(param);
				if ((boolean)message.getFirst()) {
					// On success the record takes the entry's value so the redraw shows the new
					// count.
					record.type = entry.value;
					Message msg = handler.obtainMessage(TYPE_PRAISE_COMMENT, param);
					msg.arg1 = position;
					handler.sendMessage(msg);
				} else {
					handler.sendMessage(handler.obtainMessage(TYPE_PRAISE_FAIL, message.getSecond().toString()));
				}
			}
		});
		dispatcher.dispatchDeferred();
	}

	/**
	 * 设置投票状态
	 * @param value boolean
	 */
	public void setVoteState(boolean value){
		voteIcon.setImageResource(value ?
				R.drawable.ico_discuss_press : R.drawable.ico_discuss_normal);
	}

	public void setVoteCount(int count){
		// Counts of 0 or less are ignored, as are calls made before voteText is bound.
		if(count >0 &&voteText!=null) {
			setVoteState(true);
			voteText.setText(String.valueOf(count));
		}
	}
	/**
	 * 设置点赞状态
	 * @param praise boolean
	 */
	public void setLikeState(boolean praise){
		likeIcon.setImageResource(praise ?
				R.drawable.ico_thumbsup_press : R.drawable.ico_thumbsup_normal);
	}

	public void deleteComment(int position) {
		// The comment count drops by one, for example 5 to 4, and is saved both in TagInfoStore
		// and in the value store before the row is removed.
		article.score--;
		voteText.setText(String.valueOf(article.score));
		setVoteState(false);
		TagInfoStore.setInt5(article.createTime, article.score);
		BasicStores.getValueStore().sendRemote(article.createTime, article.score, false);
		BasicStores.getValueStore().sendRemoteFlag(article.createTime,false);
		Intent intent = new Intent().putExtra("nofince", 169);
		EventBus.getDefault().postTo(189, intent);
		commentAdapter.remove(position);
		commentAdapter.notifyDataSetChanged();
		updateEmptyState();
	}

	/*
	 * 处理消息事件
	 */
	private void registerEvents() {
		// The registry is handed to the base class, which manages the subscription from then on.
		SubscriptionRegistry registry = new SubscriptionRegistry();
		registry.subscribe(188, new IdEventCallback() {

			@Override
			public void onEvent(Integer id, Object message, Object data) {
				if (message instanceof Intent) {
					int finceType = ((Intent)message).getIntExtra("nofince", -1);
					// Code 170 on channel 188 (a comment was sent) reloads the list while it is
					// sorted newest first, as the paper and topic detail pages do.
					if (finceType  == 170 && commentQuery.isNewTopic()) {
						loadState = 0;
						loadComments(-1);
						requestComments();
					}
				}
			}
		});
		super.registerListener(registry);
	}


	@Override
	public void pause() {
		// Only active playback is stopped, so pausing while idle leaves the sound label untouched.
		if (soundPlayer != null && soundPlaying)  {
			stopSound();
		}
		super.pause();
	}

	@Override
	public void destroy() {
		// Releases the player, clears the adapter and releases the OrderLauncher instance before
		// the base teardown.
		if (soundPlayer != null) {
			soundPlayer.destroy();
		}
		if (commentAdapter != null) {
			commentAdapter.reset();
		}
		OrderLauncher.release();
		super.destroy();
	}

}

/*
 * Builds a screen for posting a contribution to a chosen circle: a title edit, a rich-media body
 * holding up to 30 images, circle and location pickers, option toggles and an attached vote list.
 * bindData checks login, inflates the layout, then wires views and listeners; picker screens
 * report back through onActivityResult under request codes 170, 178, 180 and 182. Tapping OK
 * validates the input, sets submitting and publishState to 1, shows a progress dialog and runs
 * sendCallback through an EventDispatcher. sendCallback fetches an upload token when there is
 * media, uploads each media part, then posts the JSON content, reporting through handler messages
 * 1 to 4. publishState is rechecked between steps, so cancelling or stopping from onBack halts
 * further work.
 */
package com.torleto.client.ui.topic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.PoiItem;
import com.raldedor.packet.R;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.UserSession;
import com.torleto.client.service.ConfigService;
import com.torleto.client.service.DataLoader;
import com.torleto.client.model.TextInputParam;
import com.torleto.client.model.ListEntry;
import com.torleto.client.model.item.entity.TopicInfo;
import com.torleto.client.model.location.SearchPoi;
import com.torleto.client.model.media.AuthToken;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.model.param.PollParamInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.SensitiveWordChecker;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.ui.activity.ImageSelect.ImageSelectGridActivity;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.ui.comment.SelectDialog;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.ImageSelect.ImageSelectHelper;
import com.torleto.client.widget.ImageSelect.ImageSelectSession;
import com.torleto.client.widget.RichMediaScrollView;
import com.torleto.client.widget.TipsGalleryLayout;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.client.widget.dialog.TipsDialog;
import com.torleto.client.widget.face.EmojiEditText;
import com.torleto.client.widget.face.EmojiFaceLayout;
import com.torleto.client.widget.layout.KeyBoardSwitchControl;
import com.torleto.client.widget.layout.KeyboardSwitchLayout;
import com.torleto.client.callback.IndexCallback;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.Media.ImageCompressor;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

/*
 * 圈子投稿界面
 */
public class ContributeView extends BaseDialogPresenter {

	public ContributeView(BaseActivity activity) {
		super(activity);
	}

	@Override
	public void bindData(Object data) {

		// If the login check fails, nothing is inflated and none of the view fields are set, so
		// the rest of the screen is not set up.
		if (!UserSession.requireLogin(getBaseActivity(), true, true, 1)) {
			return;
		}

		inflateLayout(R.layout.view_coterie_contribute);

		initViews();
		showTips();
		bindListeners();
		// The circle rules dialog appears on every open until the agreement flag in UserTipsPrefs
		// is set.
		if (!UserTipsPrefs.isCoterieContributeAgree())
			showCoterieHint();


	}

	private void initViews() {

		mediaScroll = findView(R.id.richMediaLayout);
		mediaScroll.setCoverNum(3);

		topicText = findView(R.id.publish_topic);
		locationText = findView(R.id.publish_location);

		// 完成
		this.okButton = findView(R.id.bar_title_action_ok);

		titleEdit = findView(R.id.et_title);
		titleEdit.setDefaultBaseFace(true);
		titleEdit.setMaxLengthHit(R.string.paper_title_max_tip);

		moreButton = findView(R.id.btn_content_more);

		emojiLayout = findView(R.id.keyboard_layout_emoji);
		emojiLayout.setAttachEditText(titleEdit);

		switchControl = findView(R.id.keyboard_switch_control);
		switchControl.keepVisible = true;


		switchLayout = findView(R.id.keyboard_switch_layout);
		switchLayout.bindActivity(getBaseActivity());
		switchLayout.setSwitchCallback(switchControl);
		switchLayout.bindEditText(titleEdit);

		// Slot 1 is tied to the emoji panel, and slot 2 has no panel (-1) because the keyboard
		// listener turns index 2 into pickImages; the vote button's clicks reach that listener as
		// index 4, which opens the vote editor.
		switchControl.addItem(0);
		switchControl.addItem(1, R.id.keyboard_layout_emoji);
		switchControl.addItem(2, -1); //选择图片
		switchControl.setButtonText(UiUtils.getString(R.string.vote));//投票

		switchControl.bindSwitchLayout(switchLayout);

		//获取圈子详情
		Intent intent = getIntent2();
		// A circle passed in as JSON under "topicInfo" preselects the topic; an empty extra or a
		// failed parse leaves topicId at 0, so OK will ask for a circle.
		String topicInfo = intent.getStringExtra("topicInfo");
		if (!TextUtils.isEmpty(topicInfo)) {
			TopicInfo info = JsonUtils.parseObject(topicInfo, TopicInfo.class);
			if (info != null) {
				this.topicId = info.id;
				this.topicName = info.title;
				topicText.setText(this.topicName);
				topicText.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
			}
		}

	}

	private void bindListeners() {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int id = v.getId();
				switch (id) {

					case R.id.bar_title_action_back:
						onBack(true);
						break;

					case R.id.bar_title_action_ok:// 完成

						// Checks run in order: network, title length, title content, sensitive
						// words, chosen circle, then the submitting guard; each failure shows a
						// tip and stops.
						if (NetworkState.isNetworkReady()) {
							// A title of 3 or fewer units by the widget's own count fails here,
							// before checkTitle applies its trimmed 4-character test.
							if (titleEdit.getCurrentLength() <= 3) {
								DialogHelper.showTipById(getBaseActivity(), R.string.publish_title_empty);
								titleEdit.requestFocus();
							} else if (!checkTitle()) {
								DialogHelper.showTipById(getBaseActivity(), R.string.publish_title_have_empty);
							} else {

								if (SensitiveWordChecker.containsSensitive(titleEdit.getText().toString())) {
									DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.Contribute_content_sensitive_tips));
									return;
								}

								if (ContributeView.this.topicId <= 0) {
									DialogHelper.showTipById(getBaseActivity(), R.string.selectTopicCate);
									return;
								}

								// Ignores a second tap while a publish runs; submitting is cleared
								// by handler messages 1 and 2, by resetPublishState, or by the
								// stop dialog in onBack.
								if (submitting)
									return;

								submitting = true;
								// publishState 1 marks an active publish; sendCallback returns at
								// its next check once it changes, and onBack uses it to ask before
								// leaving.
								publishState = 1;
								// The cached user's birthday is copied into the request only when
								// it is not empty.
								UserDetail user = ChatCache.getInstance().loadUser(UserSession.userId, true);
								if (!StringUtils.isEmptySafe(user.birthday))
									publishParam.userBirthday = user.birthday;


								showProgress();//弹出peogress

								showProgress();

								// The publish work lives in sendCallback and gets a fresh
								// dispatcher on each submit; results reach the UI only through
								// handler messages.
								EventDispatcher dispatcher = new EventDispatcher();
								dispatcher.setCallback(sendCallback);
								dispatcher.dispatchDeferred();

							}
						} else {
							com.torleto.client.tools.UiUtils.showNetworkPromptDefault(getBaseActivity());
						}
						break;


					case R.id.btn_content_more: { // 更多选择
						// Option 0 is preselected when goRecomm is 1 and option 1 when original is
						// 1, matching how pickListener maps the returned ids back.
						List<Integer> chose = new ArrayList<>();
						if (publishParam.goRecomm == 1)
							chose.add(0);
						if (publishParam.original == 1)
							chose.add(1);

						SelectDialog dialog = new SelectDialog(getBaseActivity(), 4);
						dialog.setWindowPosition(1);
						dialog.setSelectedIds(chose);
						dialog.setListener(pickListener);
						dialog.show();
					}
					break;

					case R.id.publish_topic: { // 选择圈子
						// Opens the circle list with the current id; the chosen circle comes back
						// under request 178.
						Intent intent = IntentFactory.typeIdIntent(1, ContributeView.this.topicId);

						ViewNavigator.getInstance().startViewForResult(ViewType.VCircleTopicList, getBaseActivity(), intent, 178);
					}
					break;
					case R.id.publish_location: { // 位置选择
						Intent intent = IntentFactory.locationIntent(publishParam.topic, false, false);
						DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_location_select, intent);
						break;
					}
				}

			}
		};
		findView(R.id.bar_title_action_back).setOnClickListener(listener);

		okButton.setOnClickListener(listener);
		topicText.setOnClickListener(listener);
		locationText.setOnClickListener(listener);
		moreButton.setOnClickListener(listener);

		// When the title regains focus, the keyboard switcher and emoji panel are rebound to it,
		// since body text blocks take them over through the media view's event 0.
		titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					switchLayout.bindEditText(titleEdit);
					emojiLayout.setAttachEditText(titleEdit);
				}
			}
		});

		mediaScroll.setOperateListener(new IntEventCallback() {

			@Override
			public void onIntEvent(int eventType, Object eventData) {
				// Event 0 carries an EmojiEditText from the body, which then receives keyboard and
				// emoji input; event 1 carries an Integer shown as the badge on slot 2.
				if (eventType == 0) {
					switchLayout.attachEditText((EmojiEditText) eventData, true);
					emojiLayout.setAttachEditText((EmojiEditText) eventData);
				} else if (eventType == 1) {
					switchControl.setBadgeCount(2, (Integer) eventData);
				}
			}
		});

		switchControl.setKeyboardListener(new IndexCallback() {

			@Override
			public void onIndexChanged(int index) {
				switch (index) {
					case 2:
						pickImages();
						break;

					case 4:

						// The current vote entries go to the editor; the edited list returns under
						// request 180.
						Intent intent = IntentFactory.listIntent(publishParam.rewards);
						ViewNavigator.getInstance().startViewForResult(ViewType.VVoteEdit, getBaseActivity(), intent, 180);
						break;
				}
			}

		});

		switchLayout.setLayoutVisibilityListener(new KeyboardSwitchLayout.VisibilityListener() {

			@Override
			public void onVisibilityChanged(int newState) {
				// Applies only while a body block rather than the title owns the keyboard: state 0
				// hides the location/category and title rows, and any other state shows them.
				if (!titleEdit.equals(switchLayout.getBindEditText())) {
					setTipsVisible(newState == 0);
				}
			}
		});

	}

	private boolean checkTitle() {
		// Emoji become plain text and surrounding whitespace is trimmed, so for example "  ab  "
		// trims to "ab", length 2, and fails.
		String plainText = FaceHelper.toPlainText(titleEdit.getText());

		if (Validator.trimWhitespace(plainText).length() < 4) {
			DialogHelper.showTipById(getBaseActivity(), R.string.publish_title_empty);
			titleEdit.requestFocus();
			return false;
		}
		return true;
	}

	private void setTipsVisible(boolean visible) {
		// Passing true hides both rows and passing false shows them.
		if (visible) {
			findView(R.id.contribute_locat_cate_layout).setVisibility(View.GONE);
			findView(R.id.rl_topic_title).setVisibility(View.GONE);
		} else {
			findView(R.id.contribute_locat_cate_layout).setVisibility(View.VISIBLE);
			findView(R.id.rl_topic_title).setVisibility(View.VISIBLE);
		}
	}

	private void pickImages() {
		// With 25 images the picker may add up to 5; at exactly 30 the check still passes and the
		// selector's limit becomes 0.
		if (mediaScroll.getMediaCount() <= 30) { //最多30张图片
			// The session is created once and reused; setMaxCount refreshes its limit on each call
			// because images may have been added or removed since.
			if (imageSelector == null)
				imageSelector = ImageSelectHelper.createSession(30 - mediaScroll.getMediaCount());

			imageSelector.setMaxCount(30 - mediaScroll.getMediaCount());
			imageSelector.prepare();

			Intent intent = new Intent(getBaseActivity(), ImageSelectGridActivity.class);
			// The picker finds the session by this id, and its selections are read back from
			// imageSelector under request 170.
			intent.putExtra("pick_instance_id", imageSelector.getInstanceId());
			getBaseActivity().startActivityForResult(intent, 170);
		} else
			DialogHelper.showTip(getBaseActivity(), UiUtils.formatString(R.string.select_image_limit));

	}

	@Override
	public boolean onKey(int keyCode, KeyEvent event) {

		// Back goes to onBack(false), which first closes an open keyboard instead of leaving;
		// other keys go to the base class.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKey(keyCode, event);

		onBack(false);

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Result code 1004 is handled only for request 170: each selected media item is inserted
		// in order, then the hidden rows are shown again.
		if (resultCode == 1004) {
			if (data != null && requestCode == 170) {
				for (MediaInfo media : imageSelector.getSelectedMedia()) {
					mediaScroll.insertMedia(media);
				}

				setTipsVisible(false);
			}

		} else if (resultCode == Activity.RESULT_OK) {

			if (requestCode == 178) {
				// 选择圈子
				if (data != null) {
					String name = data.getStringExtra("name");
					// A circle id of 0 or less is ignored, keeping the previous choice.
					long topicId = data.getLongExtra("", 0);
					if (topicId > 0) {
						this.topicId = topicId;
						this.topicName = name;
						topicText.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
						topicText.setText(this.topicName);
					}
				}
			} else if (requestCode == 180) {
				if (data != null) {
					String list = data.getStringExtra("list");
					// A missing or empty list clears the votes; the slot 4 badge then shows the
					// entry count, so 3 entries show 3 and a cleared list shows 0.
					if (list != null && !list.isEmpty()) {
						publishParam.rewards = JsonUtils.parseList(list, ListEntry.class);
					} else {
						publishParam.rewards = null;
					}

					int badge = publishParam.rewards != null ? publishParam.rewards.size() : 0;
					switchControl.setBadgeCount(4, badge);
				}
			} else if (requestCode == 182) {

				if (data != null) {
					int selectedType = data.getIntExtra("model", 0);
					Parcelable parcelableExtra = data.getParcelableExtra("poiItem");

					// Only a PoiItem is accepted; it is wrapped with selectedType (default 0) in a
					// SearchPoi, stored as the request's location, and its name is shown in the
					// location row.
					if (parcelableExtra != null && parcelableExtra instanceof PoiItem) {

						PoiItem poiItem = (PoiItem) parcelableExtra;
						SearchPoi mCurrentPoi = new SearchPoi(selectedType, poiItem);
						publishParam.topic = mCurrentPoi;

						locationText.setText(mCurrentPoi.getName());
						locationText.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
					}
				}

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	private RichMediaScrollView mediaScroll;
	private TextView topicText;
	private Button okButton;
	private EmojiEditText titleEdit;
	private TextView locationText;
	private ImageView moreButton;
	private int mediaIndex = -1;
	private String pendingText = "";

	private ImageSelectSession imageSelector;
	private KeyboardSwitchLayout switchLayout;
	private EmojiFaceLayout emojiLayout;
	private KeyBoardSwitchControl switchControl;



	/**
	 * Fetched once on the first publish that has media and cleared only by success message 2, so a
	 * failed publish reuses it on retry.
	 */
	AuthToken uploadToken = null;
	/**
	 * Request object sent on every publish step; option toggles, votes, location and birthday are
	 * written into it before submit.
	 */
	PollParamInfo publishParam = new PollParamInfo();
	/**
	 * 0 is idle, 1 is publishing and 2 is leaving; sendCallback stops as soon as it is no longer
	 * 1.
	 */
	private int publishState = 0;
	private long topicId = 0;
	private String topicName = "";
	private boolean submitting = false; //标记点击了提交，防止重复提交

	private ProgressDialog progressDialog = null;
	private PickDialog cancelDialog = null;

	private DialogInterface.OnCancelListener cancelListener = null;

	TripleArgEventCallback pickListener = new TripleArgEventCallback() {

		@Override
		public void onTripleEvent(int eventType, Object eventData1, Object eventData2, Object eventData3) {

			if (eventType == 1) {
				// Ids 0 and 1 set goRecomm and original to 1 when present and to 0 when absent; a
				// null list leaves both unchanged.
				List<Integer> selectList = (List<Integer>) eventData1;

				if (selectList != null) {
					publishParam.goRecomm = selectList.indexOf(0) != -1 ? 1 : 0; //是否禁止评论
					publishParam.original = selectList.indexOf(1) != -1 ? 1 : 0; //是否匿名
				}
			}

		}
	};

	EventCallback sendCallback = new EventCallback() {

		@Override
		public void onEvent(EventMessage msg) {

			// Sticky messages are ignored; only a normal dispatch does the work.
			if (!msg.sticky) {

				// If the body cannot be formatted, the work stops here without sending any handler
				// message.
				if (!mediaScroll.buildFormatResult())
					return;

				ArrayList<TextInputParam> formatList = mediaScroll.getFormatResult();
				// An empty body is reported through message 1, which closes the dialogs and resets
				// the state.
				if (formatList == null || formatList.size() <= 0) {
					handler.sendMessage(handler.obtainMessage(1, UiUtils.getString(R.string.publish_body_empty)));
					return;
				}

				int mediaCount = mediaScroll.getFormatMediaCount();

				// With media, a step-1 request fetches the upload token unless one is already
				// held, and its userId becomes publishParam.id; without media, only circle and
				// title are set, and step 3 later publishes directly.
				if (mediaCount > 0) {
					if (uploadToken == null) {
						publishParam.step = 1; // 1只获取Token
						publishParam.topicId = topicId;//圈子id
						publishParam.title = titleEdit.getFaceText();
						EventMessage result = DataLoader.loadInfo(publishParam);
						if (!(Boolean) result.getFirst()) {
							handler.sendMessage(handler.obtainMessage(1, result.getSecond().toString()));
							return;
						}

						uploadToken = (AuthToken) result.getThird();
						publishParam.id = uploadToken.userId;
					}

					// Message 3 sets the progress maximum to the media count, so 4 images give a
					// bar from 0 to 4.
					handler.sendMessage(handler.obtainMessage(3, mediaCount, 1));
				} else {
					publishParam.topicId = topicId;
					publishParam.title = titleEdit.getFaceText();
				}

				// Cancelled while the token was being fetched.
				if (publishState != 1)
					return;

				JSONArray array = new JSONArray();
				int uploadIndex = 0;

				ImageCompressor compressor = new ImageCompressor();
				// Each body part becomes one JSON object: text parts get type and body, media
				// parts get type and url, and images also get cover.
				for (TextInputParam text : formatList) {
					if (publishState != 1)
						return;
					JSONObject jObj = new JSONObject();
					//如果是多媒体
					if (!text.isText()) {

						// uploadIndex counts media parts, so the message after the second media
						// part reports progress 2.
						uploadIndex++;
						// Parts whose hasCoins is true skip the upload and are written with the
						// token they already carry.
						if (!text.hasCoins()) {
							//上传到服务器
							text.setKey(uploadToken.server);
							text.setName(uploadToken.token);
							text.setStartTime(uploadToken.userId);

							// Images are compressed to fit 1600x1600 when the compressor accepts
							// the source; only a compress result of 1 switches the upload to the
							// compressed file, which is deleted after the request.
							if (compressor.setSource(text.localPath)) {  //压缩处理
								compressor.setMaxSize(1600, 1600);
								if (compressor.compress() == 1) {
									text.setCustomPath(compressor.getOutputPath());
								}
							}
							// Uploads with no progress handler, then checks for cancellation
							// before reading the result.
							EventMessage result = ConfigService.sendParamRequest(text, (Handler) null);
							if (text.isCustomPathSet())
								compressor.deleteOutputFile();
							if (publishState != 1)
								return;

							if (!(Boolean) result.getFirst()) {
								handler.sendMessage(handler.obtainMessage(1, result.getSecond().toString()));
								return;
							}

							// Message 4 carries arg1 = uploadIndex and arg2 = 100 to advance the
							// bar.
							handler.sendMessage(handler.obtainMessage(4, uploadIndex, 100));
						}

						try {
							jObj.put("type", text.getMediaType());
							jObj.put("url", text.getToken());// 媒体的url
							if (text.getMediaType().equals("image")) {// content类型为image时才有 多媒体封面
								// cover is 1 when the part's required flag is set; each image url
								// is also added to publishParam.tags.
								jObj.put("cover", text.required ? 1 : 0);// 是否封面图片，0：否；1：是。
								publishParam.tags.add(text.getToken());//图片地址
							}
							array.add(jObj);
						} catch (JSONException e) {
							AppLogs.logException(e);
						}
					} else {
						try {
							jObj.put("type", text.getMediaType());
							jObj.put("body", text.value);
							array.add(jObj);
						} catch (JSONException e) {
							AppLogs.logException(e);
						}
					}
				}

				if (publishState != 1)
					return;

				// Final request: step 2 after media uploads, 3 for text only; success sends
				// message 2 with the server's text.
				publishParam.content = array.toString();
				publishParam.step = mediaCount > 0 ? 2 : 3; //2发布，3无图片直接发布
				EventMessage result = DataLoader.loadInfo(publishParam);

				if (publishState != 1)
					return;

				if (!(Boolean) result.getFirst()) {
					handler.sendMessage(handler.obtainMessage(1, result.getSecond().toString()));
					return;
				}

				handler.sendMessage(handler.obtainMessage(2, result.getSecond().toString()));
			}

		}
	};

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {

			// 1 is an error: close the dialogs, show the text, reset the state. 2 is success: the
			// same, plus clearing the token and finishing the activity after 1800 ms. 3 sets the
			// progress maximum, or mode 0 when arg1 is 0. 4 sets the progress to arg1 with arg2.
			switch (msg.what) {
				case 1:
					if (cancelDialog != null)
						cancelDialog.dismiss2(false);

					progressDialog.cancel();
					DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
					publishState = 0;
					submitting = false;
					break;
				case 2:
					if (cancelDialog != null)
						cancelDialog.dismiss2(false);

					progressDialog.cancel();
					DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
					uploadToken = null;
					publishState = 0;
					submitting = false;

					getBaseActivity().finishDelayed(1800);
					break;
				case 3:
					if (msg.arg1 > 0) {
						progressDialog.setMaxProgress(msg.arg1);
						progressDialog.setProgress(0, 0);
					} else
						progressDialog.setMode(0);
					break;
				case 4:
					progressDialog.setProgress(msg.arg1, msg.arg2);
					break;

			}

			super.dispatchMessage(msg);
		}
	};

	/**
	 * Clearing the state makes a running sendCallback stop at its next check.
	 */
	public void resetPublishState() {
		publishState = 0;
		submitting = false;
	}

	private void showProgress() {
		// The dialog and its cancel listener are built once and reused; each call resets the
		// progress to 0 of 1 and resets the title.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getBaseActivity());
			progressDialog.setMode(2);
		}

		if (cancelListener == null) {
			cancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					// Cancelling asks for confirmation; OK resets the publish state and closes the
					// progress dialog, while declining leaves the work running.
					if (cancelDialog == null) {
						cancelDialog = new PickDialog(getBaseActivity());
						cancelDialog.setMessageRes(R.string.comment_cancel_tip);
						cancelDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {

							@Override
							public void onPick(DialogPick dialogPick, PickDialog dialog, Object pickObject, Object eventArgs) {
								if (dialogPick == DialogPick.ok) {
									resetPublishState();
									progressDialog.cancel();
								}
							}
						});
					}

					cancelDialog.show();
				}
			};
		}

		progressDialog.setMaxProgress(1);
		progressDialog.setCancelable(false);
		progressDialog.setOnCancelListener(cancelListener);
		progressDialog.setProgress(0, 0);

		progressDialog.setTitle(R.string.publish_sending);
		progressDialog.show();
	}

	/**
	 * @param standBack means go backward rather than hide keyboard
	 */
	void onBack(boolean standBack) {
		// While publishing, back asks whether to stop; OK resets the state so sendCallback halts,
		// and the page stays open.
		if (publishState == 1) {
			PickDialog dialog2 = getConfirmDialog();

			dialog2.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {

				@Override
				public void onPick(DialogPick pick, PickDialog dialog, Object item, Object data) {
					if (pick == DialogPick.ok) {
						publishState = 0;
						submitting = false;
					}
				}
			});

			dialog2.setMessageRes(R.string.publish_stop_topic_tip);
			dialog2.show();
		} else {
			// Otherwise hardware back first closes an open keyboard through beginSwitch; toolbar
			// back (standBack true) leaves at once, setting publishState to 2 first.
			if (!standBack && switchLayout.isKeyboardVisible()) {
				switchControl.beginSwitch();
			} else {
				publishState = 2;
				getBaseActivity().finish();
			}
		}

	}

	void showCoterieHint() {
		TipsDialog taputauDialog = new TipsDialog(getContext(), 2);
		taputauDialog.show();
	}

	private TipsGalleryLayout tipsGallery;

	private void showTips() {
		// Tips show only for a signed-in user; the gallery is looked up once, and showCoterieTips'
		// result picks between a marquee in the tip color and hiding the gallery.
		if (UserSession.userId > 0) {
			if (tipsGallery == null)
				tipsGallery = findView(R.id.layout_tips_gallery);
			if (tipsGallery.showCoterieTips()) {
				tipsGallery.setIsMarquee(true);
				tipsGallery.setHornVisible(true);
				tipsGallery.setTextColor(UiUtils.getColor(R.color.top_tips_text_color));
				tipsGallery.setVisibility(View.VISIBLE);
			} else {
				tipsGallery.setVisibility(View.GONE);
			}
		}

	}
}

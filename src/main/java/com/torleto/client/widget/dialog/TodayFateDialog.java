/*
 * Shows a dialog that lists users in a three-column grid and lets the current user greet, invite
 * or send a voice message to the ones selected. The constructor inflates the layout, applies the
 * per-type layout, then loadState reads the current user and a server config string to decide
 * which buttons and greeting texts appear. Taps on the grid toggle entries in selectedUsers, which
 * every send and invite path reads. The refresh button fetches the next page through an
 * EventDispatcher and replaces the grid. Every closing path goes through cancel, which records
 * that the dialog was seen and resumes the task dispatcher.
 */
package com.torleto.client.widget.dialog;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldedor.packet.R;
import com.torleto.client.service.FeedApi;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.model.DialogButton;
import com.torleto.client.model.asset.AmountInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.task.dispatch.TaskDispatcher;
import com.torleto.client.tools.ChatActions;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ShareRouter;
import com.torleto.client.tools.ShareRouter.ShareState;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.adapter.dialog.DialogTodayFateItemAdapter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.widget.layout.SpacesItemDecoration;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TodayFateDialog extends BaseDialog {

	/**
	 * Set only when the constructor gets a non-null context. It is reused to inflate views, build
	 * the grid, open the phrase list and recharge flow, and cast to Activity when placing orders.
	 */
	private Context context3; 
	private RelativeLayout rootView = null;
	private TextView myTaskText;
	private ImageView refreshButton;
	private boolean sayHelloExpanded = false;
	private ImageView sayHelloOpenIcon;
	/**
	 * Stays null unless loadState fills it, which happens only for type 0 with a non-zero
	 * memberType, or for type 2. The phrase list that reads it can only be opened from
	 * layoutSayHello, which type 1 hides.
	 */
	List<String> sayHelloTexts = null;
	/**
	 * Holds the users that the greeting, invite and voice actions target. showUsers fills it with
	 * every user shown, and item taps then remove or re-add entries.
	 */
	List<UserDetail> selectedUsers = new ArrayList<>(); 

	private RecyclerView recyclerView;
	private DialogTodayFateItemAdapter adapter;
	private TextView hintText;
	private EditText sayHelloEdit;

	private RelativeLayout layoutBtn;
	private RelativeLayout layoutSayHello;
	private TextView btnText;

	private RelativeLayout layoutBtn2;

	private RelativeLayout layoutBtn3;

	private ImageView closeButton;

	private TextView btn3Text;
	
	public TodayFateDialog(Context paramContext, int type) {
		super(paramContext);

		// Must be set before updateLayoutForType and loadState below, because both branch on it.
		dialogType = type;

		if (rootView == null) {
		Context localContext = paramContext;
		if (localContext != null) {
				context3 = localContext;
				LayoutInflater mInflater = LayoutInflater.from(localContext);
				rootView = (RelativeLayout) mInflater.inflate(
						 R.layout.dialog_today_fate, null);
				
				myTaskText = (TextView) rootView
						.findViewById(R.id.tv_my_task);
				refreshButton = (ImageView) rootView
						.findViewById(R.id.tv_refresh);
				layoutBtn =  rootView
						.findViewById(R.id.layout_btn);
				btnText =  rootView
						.findViewById(R.id.tv_btn);
				layoutBtn2  =  rootView.findViewById(R.id.layout_btn2);
				layoutBtn3  =  rootView.findViewById(R.id.layout_btn3);
				btn3Text =  rootView.findViewById(R.id.tv_btn3);
				closeButton = (ImageView) rootView
						.findViewById(R.id.btn_close);
				hintText = (TextView) rootView
						.findViewById(R.id.tv_dialog_hint);
				layoutSayHello = rootView.findViewById(R.id.layout_say_hello);
				sayHelloOpenIcon = rootView.findViewById(R.id.iv_say_hello_open);
				sayHelloEdit = rootView.findViewById(R.id.et_say_hello);
				// Starts disabled; loadState enables it only when the premium state is 0.
				sayHelloEdit.setEnabled(false);
				
				recyclerView = (RecyclerView) rootView
						.findViewById(R.id.view_recycler);
				// Adds 10dp of item spacing, disables nested scrolling so the grid scrolls with
				// the dialog body, and lays the users out three per row.
				recyclerView.addItemDecoration(new SpacesItemDecoration(0, 0, 0, ScreenAdapter.dpToPxInt(10)));
			
				recyclerView .setNestedScrollingEnabled(false);
				GridLayoutManager mLinearLayoutManager = new GridLayoutManager(
						context3, 3);
				recyclerView.setLayoutManager(mLinearLayoutManager);
				 

				
				updateLayoutForType();

		}
		loadState();

		bindClickListeners();
		}
	}

	/**
	 * One shared listener handles all six clickable views by switching on the view id, so adding a
	 * button takes both a new case and a setOnClickListener call at the end.
	 */
	private void bindClickListeners() {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				switch (v.getId()) {
				case R.id.btn_close : {
					cancel();
					break;
				}
				case R.id.tv_refresh : {
					requestRefresh();
					break;
				}
				case R.id.layout_say_hello : {
					// When collapsed, the icon points up and bobs. Expanding stops the bob, flips
					// the icon and opens the phrase list, whose pick handler collapses it again.
					if (sayHelloExpanded) {
						sayHelloOpenIcon.setImageResource(R.drawable.btn_more_super_up_a);

						if (arrowAnimator != null) {
							arrowAnimator.start();
						}

						sayHelloExpanded = false;
					} else {
						if (arrowAnimator != null) {
							arrowAnimator.cancel();
						}
						sayHelloOpenIcon.setImageResource(R.drawable.btn_more_super_down_a);

						sayHelloExpanded = true;
						showSayHelloList();
					}
					break;
				} 
				case R.id.layout_btn : {
					// The loading toast is shown only for type 1, but the success callback
					// dismisses it whenever it exists.
					if (dialogType == DIALOG_TYPE_1To1) {
						showLoading();
					}

					EventDispatcher dispatcher = new EventDispatcher();
					// The second callback does the sending and then re-enqueues the same message
					// and hands it to the handler. The first callback handles that message: it
					// hides the loading toast, shows a success tip and closes the dialog.
					dispatcher.setCallbacks(new EventCallback() {
						@Override
						public void onEvent(EventMessage message) {
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
							DialogHelper.showTipById(getContext(), R.string.send_msg_success);
							cancel();
						}
					}, new EventCallback() {
						@Override
						public void onEvent(EventMessage message) {
							// With nothing selected, nothing is sent but the message is still
							// passed on, so the success tip still appears. For type 2 the batch is
							// wrapped in two EventBus posts to the same target, sent before and
							// after the loop.
							if (selectedUsers.size() > 0) {
								if (dialogType == DIALOG_TYPE_1Yuan) {
									Intent intent = new Intent();
									intent.putExtra("nofince", 174);
									EventBus.getDefault().postTo(180, intent);
								}
								for (UserDetail user : selectedUsers) {
									// Any chat that already has valid messages is marked before
									// the new text goes out. The text is read from the edit box
									// for each user, so every selected user gets the same
									// greeting.
									long chatCount = MessageDao.countValidMessages(user.timestamp);
									if (chatCount > 0) {
										MessageDao.updateStatusByChat(user.timestamp, true);
									}
									String text = sayHelloEdit.getText().toString();
									ChatActions.sendTextMessage(user.timestamp, text);
								}
								if (dialogType == DIALOG_TYPE_1Yuan) {
									Intent intent = new Intent();
									intent.putExtra("nofince", 175);
									EventBus.getDefault().postTo(180, intent);
								}
							}
							message.getDispatcher().enqueue(message);
							message.getDispatcher().sendToHandler();
						}
					});
					// The dialog is cancelled right after the work is queued; the callbacks still
					// run and call cancel again when they finish.
					dispatcher.dispatchDeferred();
					cancel();
					break;
				}
				case R.id.layout_btn2 : {
					if (selectedUsers.size() > 0) {
						AmountInfo profile = UserSession.getUserProfile(true);
						// The user needs at least one gold bean per selected user. For example, 3
						// beans and 5 selected opens recharge and returns without cancel, so the
						// dialog stays open. A null profile skips the check.
						if (profile != null && profile.goldBean < selectedUsers.size()) {
							// 充值
							ShareState sharedState = ShareRouter.getState(true);
							sharedState.context = context3;
							sharedState.sourceType = 1;
							ShareRouter.openRecharge(null, sharedState);
							return;
						}

						inviteUsers(selectedUsers);
					}
					cancel();
					break;
				}
				case R.id.layout_btn3 : {
					// Voice greetings need two checks in order. First, if real-name auth is
					// required and the user's status is not normal, the user is offered the auth
					// page and nothing else happens. Then the user's rank must reach
					// requiredLevel, or they are offered the anchor application page instead.
					if (requireRealAuth) {
						if (!user.isStatusNormal()) {
							PickDialog dialog = new PickDialog(getContext());
							dialog.disableCancel(false);
							dialog.setTitle(R.string.diao_title_string);
							dialog.setMessageRes(R.string.sysatuh_sound_recording_send_need_real);
							dialog.setCancelable(true);
							dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
								@Override
								public void onPick(DialogPick result, PickDialog dialog, Object first, Object second) {
									if (result == DialogPick.ok) {
										DeepLinkRouter.navigate(getContext(), ServerTag.open_auth_real, null);
									}
								}
							});
							dialog.setButtonTextRes(R.string.get_certified_right_away3,R.string.dialog_cancel);
							dialog.show();
							return;
						}
					}
					if (user.rank >= requiredLevel) {
						RecordingDialog dialog = new RecordingDialog(getContext());
						dialog.setListener(new TripleArgEventCallback() {
							@Override
							public void onTripleEvent(int taskType, Object first, Object second, Object third) {
								// Only taskType 1 with both a path and a duration sends anything.
								// The cast shows the duration arrives as a Long. The dialog closes
								// only after a recording is delivered, and the voice message goes
								// out per user the same way the text path sends text.
								if (taskType == 1) {
									if (first != null && second != null) {
										String path = (String) first;
										long duration = (Long) second;

										if (selectedUsers.size() > 0) {
											if (dialogType == DIALOG_TYPE_1Yuan) {
												Intent intent = new Intent();
												intent.putExtra("nofince", 174);
												EventBus.getDefault().postTo(180, intent);
											}
											for (UserDetail user : selectedUsers) {
												long chatCount = MessageDao.countValidMessages(user.timestamp);
												if (chatCount > 0) {
													MessageDao.updateStatusByChat(user.timestamp, true);
												}
												ChatActions.sendVoiceMessage(user.timestamp, path, duration);
											}
											if (dialogType == DIALOG_TYPE_1Yuan) {
												Intent intent = new Intent();
												intent.putExtra("nofince", 175);
												EventBus.getDefault().postTo(180, intent);
											}
										}
										cancel();
									}
								}

							}
						});
						dialog.show();
					} else {
						PickDialog dialog = new PickDialog(getContext());
						dialog.disableCancel(false);
						dialog.setTitle(R.string.diao_title_string);
						dialog.setMessageRes(R.string.sysatuh_sound_recording_send);
						dialog.setCancelable(true);
						dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
							@Override
							public void onPick(DialogPick result, PickDialog dialog, Object first, Object second) {
								if (result == DialogPick.ok) {
									DeepLinkRouter.navigate(getContext(), ServerTag.open_applyAnchor, null);
								}
							}
						});
						dialog.setButtonTextRes(R.string.get_certified_right_away3,R.string.dialog_cancel);
						dialog.show();
					}
					break;
				}
				default:
					break;
				}
			}
		};
		closeButton.setOnClickListener(clickListener);
		refreshButton.setOnClickListener(clickListener);
		layoutSayHello.setOnClickListener(clickListener);

		layoutBtn.setOnClickListener(clickListener);
		layoutBtn2.setOnClickListener(clickListener);
		layoutBtn3.setOnClickListener(clickListener);
	}

	/**
	 * These three defaults (no audio button, auth required, level 6) stay in force unless
	 * loadState finds at least three '|'-separated fields in the config.
	 */
	private boolean showAudioOption = false;
	private boolean requireRealAuth = true;
	private int requiredLevel = 6;
	private void loadState() {

		// Caches the current user in the field that the voice button later reads for status and
		// rank.
		user = ChatCache.getInstance().loadUser(UserSession.userId, true);
		if (user.memberType == 2) {
			String cfg = ConfigStore.getSecondaryText();
			// For example, "1|0|8" shows the audio button, drops the auth requirement and sets the
			// level to 8. A field that fails to parse falls back to 0, or to 6 for the level. With
			// two or fewer fields the defaults are kept, but showAudioOption is still evaluated.
			String [] token = cfg.split("\\|");
			if (token.length > 2) {
				showAudioOption = StringUtils.parseIntegerOr(token[0], 0) == 1;
				requireRealAuth = StringUtils.parseIntegerOr(token[1], 0) == 1;
				requiredLevel = StringUtils.parseIntegerOr(token[2], 6);
			}
			if (showAudioOption) {
				if (dialogType == DIALOG_TYPE_5Yuan) {
					btn3Text.setText(R.string.one_click_audio_say_hello);
				}
				layoutBtn3.setVisibility(View.VISIBLE);
			} else {
				layoutBtn3.setVisibility(View.GONE);
			}
		} else {
			layoutBtn3.setVisibility(View.GONE);
		}

		int premiumState = GuardPermission.getPremiumState(UserSession.getUserSettings(true));
		if (premiumState == 0) {
			sayHelloEdit.setEnabled(true);
		} else {
			sayHelloEdit.setEnabled(false);
		}

		// Type 0 picks its phrases by memberType: 1 gets one array and hint, any other non-zero
		// value gets the other. memberType 0 closes the dialog at once.
		if (dialogType == DIALOG_TYPE_5Yuan) {
			if (user.memberType != 0) {
				if (user.memberType == 1) {
					sayHelloTexts = Arrays.asList(UiUtils.getStringArray(R.array.say_hello_man));
					hintText.setText(R.string.say_hello_dialog_hint2);
				} else {
					sayHelloTexts = Arrays.asList(UiUtils.getStringArray(R.array.say_hello_woman));
					hintText.setText(R.string.say_hello_dialog_hint1);
				}

				// Math.random is in [0,1), so with 5 phrases the product runs from 0 up to just
				// under 5 and the cast yields an index from 0 to 4, never out of range for a
				// non-empty array.
				int index = (int) (Math.random() * sayHelloTexts.size());
				sayHelloEdit.setText(sayHelloTexts.get(index));
			} else {
				cancel();
			}
		} else if (dialogType == DIALOG_TYPE_1Yuan) {
			sayHelloTexts = Arrays.asList(UiUtils.getStringArray(com.torleto.jtycore.R.array.one_click_reply_list));

			int index = (int) (Math.random() * sayHelloTexts.size());
			sayHelloEdit.setText(sayHelloTexts.get(index));
		}
		
		startArrowAnimation();
	}

	/**
	 * The adapter passes the position as the first argument and the user as the second. The
	 * checked state at that position decides whether the tap adds the user to selectedUsers or
	 * removes them, and only that one item is redrawn.
	 */
	TripleArgEventCallback itemClickListener = new TripleArgEventCallback() {
		@Override
		public void onTripleEvent(int taskType, Object first, Object second, Object third) {
			int position = (Integer) first;

			UserDetail user = (UserDetail) second;
			if (adapter.checkedStates.get(position) == false) {
				adapter.checkedStates.put(position, true);
				adapter.notifyItemChanged(position);
				if (user != null) {
					selectedUsers.add(user);
				}
			} else {
				adapter.checkedStates.put(position, false);
				adapter.notifyItemChanged(position);
				if (user != null && selectedUsers.contains(user)) {
					selectedUsers.remove(user);
				}
			}
		}
	};

	/**
	 * When true, cancel resumes the TaskDispatcher. Callers can turn this off with
	 * setAutoStopTask.
	 */
	private boolean autoStopTask = true;

	private ObjectAnimator arrowAnimator = null;
	/**
	 * Page number for the next refresh request; it goes up only after a page loads successfully.
	 */
	private int pageIndex = 1;

	@SuppressLint("WrongConstant")
	private void startArrowAnimation() {
		arrowAnimator = ObjectAnimator.ofFloat(sayHelloOpenIcon, "translationY",
				-10, 10, -10);
		arrowAnimator.setDuration(450);
		/* 动画无限循环 */
		arrowAnimator.setRepeatCount(-1);
		arrowAnimator.setRepeatMode(-1);
		arrowAnimator.start();
	}
 
	private int dialogType = 0;
	/**
	 * The literal cases in updateLayoutForType use these same values: 0 is mass greeting, 1 is
	 * invite only, 2 is one-tap reply.
	 */
	private static final int DIALOG_TYPE_5Yuan = 0;
	private static final int DIALOG_TYPE_1To1 = 1;
	private static final int DIALOG_TYPE_1Yuan = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Restarts the bob only while the list is collapsed, matching the rule that an open list
		// stops the arrow.
		if (arrowAnimator != null && !sayHelloExpanded) {
			arrowAnimator.start();
		}
	}

	@Override
	protected void onStop() {
		if (arrowAnimator != null) {
			arrowAnimator.cancel();
		}
		super.onStop();
	}

	@Override
	public void show() {
		// Set before super.show. The width has to be applied to the window attributes after show
		// to take effect, so the dialog spans the screen.
		setCanceledOnTouchOutside(false);
		super.show();
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.width = ScreenAdapter.screenWidth; 
		getWindow().setAttributes(layoutParams);
	}

	/**
	 * Replaces the adapter instead of updating it, and preselects every user shown, so a refresh
	 * drops the earlier selection.
	 */
	public void showUsers(List<UserDetail> source) {
		selectedUsers.clear();
		selectedUsers.addAll(source);
		this.adapter = new DialogTodayFateItemAdapter(context3, source);
		adapter.setOnItemActionListener(itemClickListener);
		recyclerView.setAdapter(adapter);
	}

	private void showSayHelloList() {

		// Each button's id is its index, so the position returned by the list maps straight back
		// into sayHelloTexts.
		ArrayList<DialogButton> buttons = new ArrayList<>(4);

		for (int i = 0; i < sayHelloTexts.size(); i++) {
			buttons.add(new DialogButton(i, sayHelloTexts.get(i)));
		}

		DriftListDialog listDialog = new DriftListDialog(context3);
		listDialog.setPanelBackground(R.drawable.dialog_white_drift_list_layout);
		listDialog.setCellTextColor(R.color.DCAppBlackColor);
		listDialog.setSlideFromTop(false);
		listDialog.setItems(buttons);

		listDialog.setListener(new DriftListDialog.PickListener() {
			@Override
			public void onPick(DialogPick result, int position, DriftListDialog dialog, Object else1) {
				// A negative position leaves the current text unchanged, but the arrow still
				// collapses and starts bobbing again.
				if (position >= 0) {
					sayHelloEdit.setText(sayHelloTexts.get(position));
				}		
				
				sayHelloExpanded = false;

				sayHelloOpenIcon.setImageResource(R.drawable.btn_more_super_up_a);

				if (arrowAnimator != null) {
					arrowAnimator.start();
				}
			}
		});

		listDialog.showAnchored(layoutSayHello);
	}

	private void requestRefresh() {
		EventDispatcher dispatcher = new EventDispatcher();
		// The same listener serves both roles. A non-sticky message triggers the page fetch, and
		// the sticky result message updates the grid.
		dispatcher.setCallbacks(refreshListener, refreshListener);
		dispatcher.dispatchDeferred();
	}

	private EventCallback refreshListener = new EventCallback() {
		@Override
		public void onEvent(EventMessage message) {
			if (!message.sticky) {
				EventMessage nextMessage = FeedApi.loadArticles(pageIndex);
				message.getDispatcher().enqueue(nextMessage);
				message.getDispatcher().sendToHandler();
			} else if (message.getFirst() != null && !message.getFirst().equals(false) && message.getFirst().equals(true)) {
				pageIndex += 1;
				List<UserDetail> list  = (List<UserDetail>) message.getSecond();
				showUsers(list);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
 
	@Override
	public void cancel() {
		// Every closing path goes through here, so the seen-mark is always recorded. The super
		// call comes last so the mark and the resume happen before the dialog goes away.
		UserTipsPrefs.markFateSayHello();
		if (autoStopTask) {
			TaskDispatcher.getInstance().resume();
		}
		super.cancel();
	}

	private UserDetail user;
	/**
	 * A lastScore of 0, 2, 3 or 4 blocks inviting and shows the disabled-call dialog instead.
	 * Otherwise the selected users' timestamps are sent as one order, which requires context3 to
	 * be an Activity or the cast throws.
	 */
	private void inviteUsers(List<UserDetail> selectedUsers) {
		UserDetail user = ChatCache.getInstance().loadUser(UserSession.userId, true);
		if (user.lastScore == 0 || user.lastScore == 2
				|| user.lastScore == 3
				|| user.lastScore == 4) {
			showCallDisabledDialog();
			return;
		}
		List<Long> data = new ArrayList<>();
		for (UserDetail item : selectedUsers) {
			data.add(item.timestamp);
		}
		ChatActions.placeOrder(data, (Activity) context3);
	}
	
	public  void showCallDisabledDialog() {
		if (PlatformContext.getApplication() != null) {
			// The dialog's own context is used when the application is available. Otherwise only
			// a tip is shown.
			PickDialog dialog = new PickDialog(context3);
			dialog.setTitle(R.string.diao_title_string);
			dialog.setMessageRes(R.string.calling_error_user_disable_call_mishu);
			dialog.setCancelable(true);
			dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
				@Override
				public void onPick(DialogPick result, PickDialog dialog, Object first, Object second) {
					if (result == DialogPick.ok) {
						// Confirming opens a chat and closes this dialog; cancelling leaves both
						// dialogs as they were.
						DeepLinkRouter.navigate(PlatformContext.getApplication(), ServerTag.open_chat, IntentFactory.uidWithEmptyNameIntent(70L));
						cancel();
					}
				}
			});
			dialog.setButtonTextRes(R.string.title_sure, R.string.dialog_cancel);
			dialog.show();
		} else {
			DialogHelper.showTip(getContext(), UiUtils.getString(R.string.calling_error_user_disable_call_mishu));
		}
	}

	ToastBuilder loadingDialog;
	
	public void updateLayoutForType() {
		// Type 1 hides the greeting row and the send button and shows only the invite button. Type
		// 2 uses type 0's layout but hides refresh and the hint and renames the title and button.
		switch (dialogType) {
			case 0: // 纯群发
			{
				layoutSayHello.setVisibility(View.VISIBLE);
				layoutBtn.setVisibility(View.VISIBLE);
				layoutBtn2.setVisibility(View.GONE);
				break;
			} 
			case 1: // 纯邀请
			{
				layoutSayHello.setVisibility(View.GONE);
				layoutBtn.setVisibility(View.GONE);
				layoutBtn2.setVisibility(View.VISIBLE);
				break;
		}
			case 2: // 一键回复
			{
				layoutSayHello.setVisibility(View.VISIBLE);
				layoutBtn.setVisibility(View.VISIBLE);
				layoutBtn2.setVisibility(View.GONE);
				refreshButton.setVisibility(View.INVISIBLE);
				myTaskText.setText(UiUtils.getString(R.string.one_click_reply));
				btnText.setText(UiUtils.getString(R.string.one_click_reply));
				hintText.setVisibility(View.GONE);
				break;
			}
			default:
				break;
		}
	}

	private void showLoading() {
		// The toast is built once and reused, so later sends show the same instance.
		if (loadingDialog == null) {
			loadingDialog = new ToastBuilder(getContext(), false);
			loadingDialog.setIconType(DialogsIco.LoadIng);
			loadingDialog.setText3(UiUtils.getString(R.string.send_loading));
		}
		loadingDialog.show();
	}

	public void setAutoStopTask(boolean value) {
		this.autoStopTask = value;
	}
}

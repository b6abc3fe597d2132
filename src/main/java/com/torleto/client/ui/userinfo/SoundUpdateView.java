/*
 * Drives a screen for recording, playing back and uploading the user's voice signature. bindData
 * checks permission, creates the recorder and player, inflates the layout, loads the saved voice
 * from UserProfileDao and wires the listeners; the click handlers depend on the views and players
 * it sets up. Recording and playback callbacks and the upload callback post numbered messages to
 * uiHandler, which applies the matching UI change. The codes are 1 upload failed, 2 upload
 * succeeded, 3 progress, 5 time text, 6 downloaded playback running, and 7 recording hit its cap.
 * The flags recording, playing and uploading, together with voicePath and voiceDuration, are the
 * shared state that decides what each button does.
 */
package com.torleto.client.ui.userinfo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.service.DataLoader;
import com.torleto.client.service.UserApi;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.model.param.IntParamInfo;
import com.torleto.client.model.param.SessionParam;
import com.torleto.client.model.user.CallSettings;
import com.torleto.client.model.user.VoiceMessage;
import com.torleto.client.platform.device.PermissionManager;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ShareRouter;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.player.AudioController;
import com.torleto.client.tools.player.RecordListener;
import com.torleto.client.tools.player.SoundPlayer;
import com.torleto.client.tools.player.SoundStateListener;
import com.torleto.client.tools.player.VoiceRecorder;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.TimeFormat;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.platform.account.NetworkState;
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

public class SoundUpdateView extends BaseDialogPresenter {
	private TextView timeText,vipText,vipHintText;
	private ImageView playButton, soundIcon, recordButton, okButton;
	VoiceMessage userInfo = null;
	int recordPermission = 0;
	private boolean recording = false;
	private boolean playing = false;
	AudioController recorder = null;
	SoundPlayer player = null;
	private String voicePath = null;
	private String voiceUrl = null;
	/**
	 * Upload model reused across submits; its isValid and hasCoins results decide which steps of
	 * uploadListener run, and getToken supplies the uploaded URL.
	 */
	IntParamInfo signatureModel = new IntParamInfo();
	/**
	 * Holds 1 while an upload is live; confirming the cancel dialog sets 0, and uploadListener
	 * returns at its next check of this field.
	 */
	private int uploadState = 0;
	/**
	 * Blocks a second submitVoice until uiHandler message 1 or 2 clears it.
	 */
	private boolean uploading = false;
	private ProgressDialog progressDialog = null;
	private PickDialog cancelDialog = null;
	boolean enabled = true;
	/**
	 * Recording cap in seconds passed to startRecording: 180 when the user settings have flag >= 1
	 * and mode 1, otherwise 60.
	 */
	private int maxSeconds = 60;
	/**
	 * Milliseconds, as the /1000 conversions and the 5000 minimum in onRecordSuccess show.
	 */
	private long voiceDuration = 0;
	public SoundUpdateView(BaseActivity context) {
		super(context);
	}

	@Override
	public void bindData(Object data) {
		// This one-argument checkPermission is an inherited overload, distinct from the private
		// no-argument method below.
		if (!checkPermission(1)) {
			getActivity().finish();
		}
		recorder = new AudioController(getActivity());
		player=SoundPlayer.create(getActivity());
		inflateLayout(R.layout.view_user_update_sound);
		initViews();
		loadData();
		bindListeners();
	}

	private void initViews() {
		timeText = (TextView) findView(R.id.view_time_text);
		playButton = (ImageView) findView(R.id.view_update_button_play);
		soundIcon = (ImageView) findView(R.id.view_update_sound_icon);
		recordButton = (ImageView) findView(R.id.view_update_sound_btn);
		okButton = (ImageView) findView(R.id.view_update_button_ok);
		vipText = (TextView) findView(R.id.tv_open_vip);
		vipHintText = (TextView) findView(R.id.tv_open_vip_hint);
		// OK stays disabled until a recording of at least 5 seconds exists.
		setButtonEnabled(okButton, false);
	}

	private void loadData() {
		userInfo = UserProfileDao.loadTag();
		voiceDuration = userInfo.duration;
		voiceUrl=userInfo.url;
		// Without a saved URL the play button is only dimmed, not disabled. With one, a saved
		// duration of 12000 ms is shown as formatSecondsTime(12).
		if (StringUtils.isEmptySafe(voiceUrl)){
			playButton.setAlpha(0.5f);
		}else {
			if (voiceDuration!=0){
				uiHandler.sendMessage(uiHandler.obtainMessage(5, TimeFormat.formatSecondsTime(voiceDuration/1000)));
			}
		}
		checkPermission();
		CallSettings callSettings=UserSession.getUserSettings(true);
		// Same rule as isVipUser: VIP users get a 180-second cap and the VIP prompts are hidden.
		if (callSettings.flag>=1&&callSettings.mode==1){
			maxSeconds=180;
			vipText.setVisibility(View.GONE);
			vipHintText.setVisibility(View.GONE);
		}else{
			maxSeconds=60;
			vipText.setVisibility(View.VISIBLE);
			vipHintText.setVisibility(View.VISIBLE);
		}

	}

	// recordPermission: 0 unknown, 1 granted, 2 denied
	private void checkPermission() {
		if (recordPermission != 1) {
			// Asks for storage and microphone together; the listener maps what == 1 to granted and
			// any other value to denied.
			PermissionManager permissionManager = PermissionManager.from(getActivity()).withStorage().withMicrophone();
			if (permissionManager.hasAllPermissions()) {
				recordPermission = 1;
			} else {
				permissionManager.setListener(new TripleArgEventCallback() {
					@Override
					public void onTripleEvent(int what, Object objParam, Object objParam2, Object objParam3) {
						if (what == 1) {
							recordPermission = 1;
						} else {
							recordPermission = 2;
						}
					}
				}).request();
			}
		}
	}

	private void bindListeners() {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int id = view.getId();
				switch (id) {
					case R.id.bar_title_action_back: {
						getActivity().finish();
						break;
					}
					case R.id.tv_open_vip: {
							DeepLinkRouter.navigate(getContext(), ServerTag.open_vip,IntentFactory.typeTargetIntent(1,false));
						break;
					}
					case R.id.view_update_button_play: {
						if (playing) {
							stopPlaying();
						} else {
							playVoice();
						}
						break;
					}
					case R.id.view_update_sound_btn: {
						// Stops an active recording. Otherwise it re-requests permission when the
						// state is unknown or denied, asks for confirmation before overwriting an
						// existing recording, or starts a new one.
						if (recording) {
							stopRecord();
						} else {
							if (recordPermission == 2 || recordPermission == 0) {
								checkPermission();
							} else {
								if (!StringUtils.isEmptySafe(voicePath)) {
									confirmRecord();
								} else {
									if (playing) {
										stopPlaying();
									}
									startRecord();
								}
							}
						}
						break;
					}
					case R.id.view_update_button_ok: {
						// Upload starts only with a ready network; otherwise a default network
						// prompt is shown.
						if (NetworkState.isNetworkReady()) {
							submitVoice();
						} else {
							com.torleto.client.tools.UiUtils.showNetworkPromptDefault(getActivity());
						}
						break;
					}
				}
			}
		};

		findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
		playButton.setOnClickListener(clickListener);
		recordButton.setOnClickListener(clickListener);
		okButton.setOnClickListener(clickListener);
		vipText.setOnClickListener(clickListener);

		// playerListener receives recording events from the AudioController, and recorderListener
		// receives playback events from the SoundPlayer.
		recorder.recordListener = playerListener;
		// The flag7 setting is passed straight to setNearEar.
		enabled=UserSettingsDao.isFlag7();
		player.setNearEar(enabled);
		player.addListener(recorderListener);

	}

	private void playVoice() {
		// A fresh local recording wins over the saved URL. Local playback sets playing at once and
		// disables OK; URL playback leaves playing false until the player reports state 100 and
		// message 6 sets it.
		if (!TextUtils.isEmpty(voicePath)) {
			player.playExisting(voicePath);
			playing = true;
			playButton.setImageResource(R.drawable.btn_record_play_stop);
			setButtonEnabled(okButton, false);
		} else if (!TextUtils.isEmpty(voiceUrl)){
			player.play(voiceUrl);
		}
	}

	private void stopPlaying() {
		player.stop();
		playing = false;
		playButton.setImageResource(R.drawable.btn_record_play);
		// OK is re-enabled only when a local recording exists.
		if (!StringUtils.isEmptySafe(voicePath)) {
			setButtonEnabled(okButton, true);
		}
	}

	void confirmRecord() {
		PickDialog dialog = getConfirmDialog();
		dialog.setTitle(R.string.diao_title_string);
		dialog.setIcoType(DialogsIco.Logo);
		dialog.setMessageRes(R.string.userinfo_edit_voice_signature_dialog);
		dialog.setCancelable(true);
		dialog.setButtonsWithListener(DialogType.ok_cancel,
				new PickDialog.PickListener() {
					@Override
					public void onPick(DialogPick buttonType,
									   PickDialog dialog, Object selectDate, Object ext) {
						// Only the OK choice proceeds; any other choice keeps the existing
						// recording.
						if (buttonType != DialogPick.ok) {
							return;
						}
						if (playing) {
							stopPlaying();
						}
						startRecord();
					}
				});
		dialog.show();
	}

	private void startRecord() {
		if (playing) {
			stopPlaying();
		}
		// Resets the time text to zero, then starts with the current cap; play and OK stay
		// disabled until recording stops.
		recording = true;
		soundIcon.setImageResource(R.drawable.btn_record_stop);
		uiHandler.sendMessage(uiHandler.obtainMessage(5, TimeFormat.formatSecondsTime(0L)));
		if (recorder != null) {
			recorder.startRecording(maxSeconds);
			setButtonEnabled(playButton, false);
			setButtonEnabled(okButton, false);
		}
	}

	private void stopRecord() {
		recording = false;
		soundIcon.setImageResource(R.drawable.btn_record_mic);
		if (recorder != null) {
			// Re-enables play only; onRecordSuccess decides whether OK is enabled.
			recorder.stopRecording();
			setButtonEnabled(playButton, true);
		}
	}

	private void submitVoice() {

		if (uploading) {
			return;
		}
		// uploadState is set to 1 before the dispatcher runs, so the listener's cancel checks see
		// a live upload.
		uploading = true;
		uploadState = 1;
		showProgress();

		EventDispatcher dispatcher = new EventDispatcher(); dispatcher.enqueueDeferred(new EventMessage(uploadListener));

		dispatcher.setCallbacks(uploadListener,uploadListener);
		dispatcher.dispatchDeferred();
	}


	private void showProgress() {
		// The progress dialog and its cancel confirmation are built once and reused on later
		// submits; confirming the cancel sets uploadState to 0 before cancelling the progress
		// dialog.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMode(2);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if (cancelDialog == null) {
						cancelDialog = new PickDialog(getActivity());
						cancelDialog
								.setMessageRes(R.string.comment_cancel_tip);
						cancelDialog
								.setButtonsWithListener(
										DialogType.ok_cancel,
										new PickDialog.PickListener() {
											@Override
											public void onPick(
													DialogPick buttonType,
													PickDialog dialog,
													Object selectDate,
													Object ext) {
												if (buttonType != DialogPick.ok) {
													return;
												}
												uploadState = 0;
												progressDialog.cancel();
											}
										});
					}
					cancelDialog.show();
				}
			});
		}
		progressDialog.setCancelable(false);
		progressDialog.setMode(3);
		// Progress starts at (0, 0); uiHandler message 3 later updates it with the pairs (0, 10),
		// (0, 40) and (1, 100) sent by uploadListener.
		progressDialog.setMaxProgress(1);
		progressDialog.setProgress(0, 0);
		progressDialog.setTitle(R.string.please_wait);
		progressDialog.show();
	}

	private RecordListener playerListener = new RecordListener() {
		@Override
		public void onRecordReady(VoiceRecorder recorder) {
		}

		@Override
		public void onRecordProgress(VoiceRecorder recorder, long duration,
                                     boolean maxReached) {
			// Whole seconds for display: 7450 ms becomes 7.
			int time = (int) (duration / 1000);
			if (uiHandler != null) {
				uiHandler.sendMessage(uiHandler.obtainMessage(5, TimeFormat.formatDurationShort((long) time)));
			}
			// Message 7 is sent only when the reported duration equals the cap exactly, e.g. 60000
			// ms for a 60-second cap.
			if (duration==maxSeconds*1000){
				uiHandler.sendMessage(uiHandler.obtainMessage(7));
			}
		}

		@Override
		public void onRecordSuccess(VoiceRecorder recorder) {
			// Recordings shorter than 5000 ms are discarded: 4999 ms clears voicePath and
			// voiceDuration, disables OK and shows a tip, while 5000 ms is kept.
			if (recorder.getDuration()>=5000){
				voicePath = recorder.getFilePath();
				voiceDuration=recorder.getDuration();
				setButtonEnabled(okButton, true);
			}else{
				voicePath="";
				voiceDuration=0L;
				setButtonEnabled(okButton, false);
				stopRecord();
				DialogHelper.showTip(getActivity(), getResources2().getString(
						R.string.userinfo_edit_voice_signature_time_short));
			}
		}

		@Override
		public void onRecordAborted(boolean misShort) {
		}

	};

	/**
	 * Disabled buttons are also drawn at half opacity.
	 */
	private void setButtonEnabled(ImageView button, boolean enabled) {
		if (enabled) {
			button.setAlpha(1.0f);
			button.setEnabled(true);
		} else {
			button.setAlpha(0.5f);
			button.setEnabled(false);
		}
	}

	@Override
	public void pause() {
		// Stops recording and playback only when the recorder exists, resetting their UI flags
		// before the page pauses.
		if (recorder != null) {
			if (recording) {
				stopRecord();
			}
			if (playing) {
				stopPlaying();
			}
		}
		super.pause();
	}

	@Override
	public void destroy() {
		// Releases the recorder and player and cancels any open progress dialog.
		super.destroy();
		if (recorder != null) {
			recorder.release();
		}
		if (player != null) {
			player.destroy();
		}
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	SoundStateListener recorderListener = new SoundStateListener() {

		@Override
		public void onStatusUpdated(SoundPlayer p, int status) {
			// Statuses -1, 2 and 4 are handled as the end of playback: the playback UI resets and
			// the time text returns to the full length in seconds.
			if (status == -1 || status == 2
					|| status == 4) {
				stopPlaying();
				long second=voiceDuration/1000;
				uiHandler.sendMessage(uiHandler.obtainMessage(5, TimeFormat.formatSecondsTime(second)));
			}
		}

		@Override
		public void onStateChanged(SoundPlayer p, int newState) {
			// State 100 supplies the player's local file path; message 6 then marks playback as
			// running if that path is non-empty.
			if (newState == 100) {
				voicePath = p.getLocalPath();
				uiHandler.sendMessage(uiHandler.obtainMessage(6));
			}
		}

		@Override
		public void onProgress(SoundPlayer p, long duration) {
			if (uiHandler != null) {
				// Counts down: with voiceDuration 30000 and progress 12000, 18 seconds are shown.
				long timer=(voiceDuration-duration)/1000;
				uiHandler.sendMessage(uiHandler.obtainMessage(5, TimeFormat.formatSecondsTime(timer)));
			}
		}

	};

	private EventCallback uploadListener = new EventCallback() {
		@Override
		public void onEvent(EventMessage event) {
			// Only non-sticky events do work. If the model is not valid, it submits a type 1 edit
			// and stops on a false result. If hasCoins is false, it uploads the file with user id,
			// path and duration and takes its token as voiceUrl. Finally it submits a type 2 edit,
			// posting message 2 on true or 1 on false. The uploadState checks between steps let a
			// confirmed cancel end the chain.
			if (!event.sticky) {
				EventMessage response;
				if (!signatureModel.isValid()) {
					signatureModel.setType(1);
					response = UserApi.submitCommentEdit(signatureModel);
					if (response.getFirst() != null) {
						if (response.getFirst().equals(false)) {
							uiHandler.sendMessage(uiHandler.obtainMessage(
									1, response.getSecond().toString()));
							return;
						}
					}
				}
				uiHandler.sendMessage(uiHandler.obtainMessage(
						3, 0, 10));
				if (uploadState != 1) {
					return;
				}
				if (uploadState != 1) {
					return;
				}
				if (!signatureModel.hasCoins()) {
					signatureModel.setStartTime(UserSession.userId.longValue());
					signatureModel.setLocalPath(voicePath);
					signatureModel.setSoundType();
					signatureModel.duration=voiceDuration;

					// Progress 40 is posted before the upload request, and (1, 100) only after it
					// succeeds.
					uiHandler.sendMessage(uiHandler.obtainMessage(
							3, 0, 40));
					response = DataLoader.sendParamRequest((SessionParam) signatureModel, (Handler) null);
					if (!((Boolean) response.getFirst())) {
						uiHandler.sendMessage(uiHandler.obtainMessage(
								1, response.getSecond().toString()));
						return;
					}

					signatureModel.duration=voiceDuration;
					voiceUrl = signatureModel.getToken();
					uiHandler.sendMessage(uiHandler.obtainMessage(
							3, 1, 100));
				}
				if (uploadState != 1) {
					return;
				}
				signatureModel.setType(2);
				response = UserApi.submitCommentEdit(signatureModel);
				if (uploadState != 1) {
					return;
				}
				if (response.getFirst() != null) {
					if (response.getFirst().equals(false)) {
						uiHandler.sendMessage(uiHandler.obtainMessage(
								1, response.getSecond().toString()));
						return;
					} else if (response.getFirst().equals(true)) {
						uiHandler.sendMessage(uiHandler.obtainMessage(
								2, response.getSecond().toString()));
					}
				}

			}
		}
	};

	/**
	 * Overrides dispatchMessage and still calls super, so handleMessage and any Message callback
	 * also run.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void dispatchMessage(Message message) {
			switch (message.what) {
				case 1: {
					// Failure path: clears uploading, closes the progress dialog and shows the
					// error text.
					uploading = false;
					progressDialog.cancel();
					DialogHelper.showTip(getActivity(), message.obj.toString());
					break;
				}
				case 2: {
					uploading = false;
					progressDialog.cancel();

					// Success posts two intents on EventBus, each with an int extra, then shows
					// the message and finishes the activity.
					Intent intent=new Intent();
					intent.putExtra("nofince",174);
					EventBus.getDefault().postTo(184,intent);
					Intent intent2=new Intent();
					intent2.putExtra("nofince",171);
					EventBus.getDefault().postTo(176,intent2);
					DialogHelper
							.showTip(getActivity(), message.obj.toString());
					getActivity().finish();
					break;
				}
				case 3:
					// Falls into case 5; progress messages carry no obj, so stringTime is null and
					// the time text is left as is.
					progressDialog.setProgress(message.arg1, message.arg2);
					// fall through
				case 5: {
					String stringTime = (String) message.obj;
					if (stringTime != null) {
						timeText.setText(stringTime);
					}
					break;
				}
				case 6: {
					if (!StringUtils.isEmptySafe(voicePath)) {
						playing = true;
						playButton.setImageResource(R.drawable.btn_record_play_stop);
						setButtonEnabled(okButton, false);
					}
					break;
				}
				case 7: {
					// Stops recording at the cap; on the 60-second cap, checkVipForRecord may open
					// the VIP flow.
					stopRecord();
					if (maxSeconds==60){
						checkVipForRecord();
					}
					break;
				}
				default:
					break;
			}
			super.dispatchMessage(message);
		}
	};

	private boolean isVipUser() {
		CallSettings callSettings = UserSession.getUserSettings(true);
		return callSettings.flag >= 1 && callSettings.mode == 1;
	}

	/**
	 * Returns false for non-VIP users. For VIP users, gift state 0 returns true; any other state
	 * opens the VIP flow through ShareRouter, with that state as type and a hint string, and
	 * returns false.
	 */
	private boolean checkVipForRecord(){
		if (!isVipUser()){
			return false;
		}
		CallSettings callSettings=UserSession.getUserSettings(true);
		int type = GuardPermission.getGiftState(callSettings);
		if (type == 0){
			return true;
		}else{
			ShareRouter.ShareState shareState= ShareRouter.getState(true);
			shareState.context=getActivity();
			shareState.type=type;
			shareState.hasVip=true;
			shareState.extra= UiUtils.getString(R.string.userinfo_edit_voice_signature_open_vip_hint);
			ShareRouter.openVip(null,shareState);
			return false;
		}
	}
}

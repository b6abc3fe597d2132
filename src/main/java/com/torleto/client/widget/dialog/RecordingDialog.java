/*
 * Records a short voice clip in a dialog, lets the user play it back, and hands the saved file
 * path and duration to a TripleArgEventCallback when OK is pressed. The constructor inflates the
 * layout, creates an AudioController and a SoundPlayer, and routes every button to one click
 * listener. That listener drives recording through requestRecordPermission, beginRecording and
 * stopRecording, while recorderListener and playerListener report back and update savedPath and
 * duration. Timer text and the playing look are changed through handler messages 5 and 6. The
 * flags recording, playing and recordState, together with savedPath, are shared by the click,
 * callback and handler code and decide which action a tap takes.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.player.AudioController;
import com.torleto.client.tools.player.RecordListener;
import com.torleto.client.tools.player.SoundPlayer;
import com.torleto.client.tools.player.SoundStateListener;
import com.torleto.client.tools.player.VoiceRecorder;
import com.torleto.client.vip.CallStateManager;
import com.torleto.client.platform.device.PermissionManager;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.StringUtils;

public class RecordingDialog extends BaseDialog {
    private RelativeLayout root = null;
    private ImageView closeButton;
    /**
     * 0 before any permission check, 1 once microphone and storage permissions are granted, and 2
     * after a refusal; both 0 and 2 make the next mic tap request permissions again.
     */
    private int recordState = 0;
    private ImageView micButton, playButton;

    private Context context;
    private AudioController recorder = null;
    private SoundPlayer player = null;
    /**
     * Copied from a user setting and passed to the player's near-ear mode; it does not enable or
     * disable any button.
     */
    private boolean enabled = true;

    private boolean recording = false;
    private boolean playing = false;
    /**
     * Path of the last recording that lasted at least one second; while it is empty there is
     * nothing to play or send, and OK refuses.
     */
    private String savedPath = "";
    /**
     * Length of that recording in milliseconds as reported by the recorder; the timer texts divide
     * it by 1000.
     */
    private long duration = 0;
    private TextView timeText;
    private ImageView okButton;
    private ImageView soundButton;
    /**
     * Receives event 1 with the saved path and duration when OK is accepted.
     */
    TripleArgEventCallback setListener;
    public void setListener(TripleArgEventCallback callback){
        setListener = callback;
    }

    public RecordingDialog(Context context) {
        super(context);
        // Field initializers have already run at this point, so root is still null and the layout
        // is inflated once per instance.
        if (root == null) {
            if (context != null) {
                this.context = context;
                LayoutInflater inflater = LayoutInflater.from(context);
                root = (RelativeLayout) inflater.inflate(R.layout.dialog_sound_recording, null);

                closeButton = root.findViewById(R.id.iv_close);
                timeText = root.findViewById(R.id.record_time_text);
                playButton = root.findViewById(R.id.view_update_button_play);
                micButton = root.findViewById(R.id.view_update_sound_icon);
                soundButton = root.findViewById(R.id.view_update_sound_btn);
                okButton = root.findViewById(R.id.view_update_button_ok);
                // Play and OK start dimmed and disabled until a recording exists.
                setButtonEnabled(playButton, false);
                setButtonEnabled(okButton, false);
            }
            // This also creates the recorder and the player, so both exist from construction
            // onwards.
            bindClicks();
        }
    }

    private void bindClicks() {
        initRecorder();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iv_close:
                        cancel();
                        break;
                    case R.id.view_update_sound_btn:
                    case R.id.view_update_sound_icon: {
                        if (recording) {
                            stopRecording();
                        } else if (recordState == 2 || recordState == 0) {
                            requestRecordPermission();
                        } else {
                            // An existing clip is replaced only after the user confirms.
                            if (! StringUtils.isEmptySafe(savedPath)){
                                showConfirmDialog();
                            }else {
                                if (playing) stopPlay();
                                beginRecording();
                            }
                        }
                    } break;
                    case R.id.view_update_button_play: {
                        if (playing) {
                            stopPlay();
                        } else {
                            playRecord();
                        }
                    } break;
                    case R.id.view_update_button_ok: {
                        // The result is delivered only for a kept clip; otherwise a too-short tip
                        // is shown and the break keeps the dialog open instead of reaching
                        // cancel().
                        if (! StringUtils.isEmptySafe(savedPath) && duration >0 ) {
                            if (setListener != null) setListener.onTripleEvent(1, savedPath, duration, null);
                        } else {
                            DialogHelper.showTipById(getContext(), R.string.sound_recording_send_time_short);
                            break;
                        }
                        cancel();
                    } break;
                    default:
                        break;
                }
            }
        };
        closeButton.setOnClickListener(listener);
        playButton.setOnClickListener(listener);
        micButton.setOnClickListener(listener);
        soundButton.setOnClickListener(listener);
        okButton.setOnClickListener(listener);
    }

    void showConfirmDialog(){
        PickDialog dialog = new PickDialog(context);
        dialog.setTitle(R.string.diao_title_string);
        dialog.setIcoType(DialogsIco.Logo);
        dialog.setMessageRes(R.string.userinfo_edit_voice_signature_dialog);
        dialog.setCancelable(true);
        dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick pick, PickDialog dialog, Object data1, Object data2) {
                // Only OK starts a new recording; dismissing the prompt leaves the old clip in
                // place.
                if(pick == DialogPick.ok){
                    if (playing) stopPlay();
                    beginRecording();
                }
            }
        });
        dialog.show();
    }

    private void requestRecordPermission() {
        // Both storage and microphone access are required before recording starts.
        PermissionManager permMan = PermissionManager.from(context).withStorage().withMicrophone();
        if (permMan.hasAllPermissions()) {
            recordState = 1;
            if (! StringUtils.isEmptySafe(savedPath)){
                showConfirmDialog();
            }else {
                if (playing) stopPlay();
                beginRecording();
            }
        } else {
            // The request answers through this callback: event 1 means granted and continues like
            // the granted branch above, and any other event records the refusal in recordState.
            permMan.setListener(new TripleArgEventCallback() {
                @Override
                public void onTripleEvent(int event, Object data1, Object data2, Object data3) {
                    if (event == 1) {
                        recordState = 1;
                        if (! StringUtils.isEmptySafe(savedPath)){
                            showConfirmDialog();
                        }else {
                            if (playing) stopPlay();
                            beginRecording();
                        }
                    } else {
                        recordState = 2;
                    }
                }
            }).request();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Width fills the parent, and height wraps the inflated layout.
        super.setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void show() {
        setCanceledOnTouchOutside(false);
        super.show();

        // After showing, the window is widened to the full screen width held by ScreenAdapter.
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ScreenAdapter.screenWidth;
        window.setAttributes(params);

    }

    @Override
    public void cancel() {
       // Frees the recorder and the player on every cancel path, whether close, OK or any other
       // cancel.
       if (recorder != null) recorder.release();
        if (player != null) player.destroy();
        super.cancel();
    }


    private void initRecorder() {
        recorder = new AudioController(context);
        recorder.setAmrFormat(true);
        player = SoundPlayer.create(context);
        recorder.recordListener = recorderListener;
        player.addListener(playerListener);
        // Read once here, so later changes to the setting do not reach this dialog.
        enabled = UserSettingsDao.isFlag7();
        player.setNearEar(enabled);
    }

    private void beginRecording(){
        if (playing) stopPlay();
        recording = true;
        micButton.setImageResource(R.drawable.btn_record_stop);
        // The timer is reset to zero through message 5 before the recorder starts.
        handler.sendMessage(handler.obtainMessage(5, CallStateManager.formatSecondsTime(0)));
        if (recorder != null) {
            recorder.startRecording(60);
            // While recording, Play and OK are disabled so the older clip cannot be played or
            // sent.
            setButtonEnabled(playButton, false);
            setButtonEnabled(okButton, false);
        }
    }

    private void stopRecording() {
        recording = false;
        micButton.setImageResource(R.drawable.btn_record_mic);
        if (recorder != null) {
            recorder.stopRecording();
            // Only Play is enabled here; OK waits for onRecordSuccess to confirm the clip is long
            // enough.
            setButtonEnabled(playButton, true);
        }
    }


    private void playRecord() {
        // Plays the saved file and marks playing; OK stays disabled until stopPlay.
        if (!TextUtils.isEmpty(savedPath)) {
             player.playExisting(savedPath);
            playing = true;
            playButton.setImageResource(R.drawable.btn_record_play_stop);
            setButtonEnabled(okButton, false);
        } else if (!TextUtils.isEmpty(savedPath)) {
            player.play(savedPath);
        }
    }

    private void stopPlay() {
        player.stop();
        playing = false;
        playButton.setImageResource(R.drawable.btn_record_play);
        // OK comes back only when there is a clip to send.
        if (! StringUtils.isEmptySafe(savedPath)) {
            setButtonEnabled(okButton, true);
        }
    }


    private void setButtonEnabled(ImageView button, boolean enabled) {
        if (enabled) {
            // Alpha shows the state: 1 when enabled and 0.5 when disabled.
            button.setAlpha(1f);
            button.setEnabled(true);
        } else {
            button.setAlpha(0.5f);
            button.setEnabled(false);
        }
    }

    RecordListener recorderListener = new RecordListener() {
        @Override
        public void onRecordReady(VoiceRecorder recorder) {
        }

        @Override
        public void onRecordSuccess(VoiceRecorder recorder) {
            // Clips shorter than 1000 ms are dropped: an 800 ms clip clears savedPath and
            // duration, keeps OK disabled and resets the mic icon through stopRecording.
            if (recorder.getDuration() >= 1000) {
                savedPath = recorder.getFilePath();
                duration = recorder.getDuration();
                setButtonEnabled(okButton, true);
            } else {
                savedPath = "";
                duration = 0;
                setButtonEnabled(okButton, false);
                stopRecording();
            }
        }

        @Override
        public void onRecordProgress(VoiceRecorder recorder, long currentDuration, boolean stopState) {
            // Progress arrives in milliseconds and is shown in whole seconds, so 4700 ms shows as
            // 4.
            int duration = (int) (currentDuration / 1000);
            if (handler != null)
                handler.sendMessage(handler.obtainMessage(5, CallStateManager.formatDurationShort(duration)));
        }

        @Override
        public void onRecordAborted(boolean emptyFile) {
        }
    };

    SoundStateListener playerListener = new SoundStateListener() {
        @Override
        public void onStateChanged(SoundPlayer player, int newState) {
            // On state 100 the player's local path replaces savedPath, and message 6 switches the
            // buttons to the playing look.
            if (newState == 100) {
                savedPath = player.getLocalPath();
                handler.sendMessage(handler.obtainMessage(6));
            }
        }

        @Override
        public void onProgress(SoundPlayer player, long millis) {
            if (handler != null) {
                // Counts down the remaining playback: a 12500 ms clip at 4000 ms shows (12500 -
                // 4000) / 1000 = 8 seconds.
                long duration = (RecordingDialog.this.duration - millis) / 1000;
                handler.sendMessage(handler.obtainMessage(5, CallStateManager.formatSecondsTime(duration)));
            }
        }

        @Override
        public void onStatusUpdated(SoundPlayer player, int status) {
            // Statuses -1, 2 and 4 end playback: the play button is reset and the timer shows the
            // full length again, for example 12 for a 12500 ms clip.
            if (status == -1 || status == 2 || status == 4) {
                stopPlay();
                long duration = RecordingDialog.this.duration / 1000;
                handler.sendMessage(handler.obtainMessage(5, CallStateManager.formatSecondsTime(duration)));
            }
        }
    };

    /** 消息处理 **/
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 5 carries the formatted time string in obj; a null obj leaves the text
            // unchanged.
            switch (msg.what) {
                case 5: {
                    String time = (String) msg.obj;
                    if (time != null) {
                        timeText.setText(time);
                    }
                }
                break;
                case 6: {
                    // Message 6 switches to the playing look only when a clip path is known.
                    if (! StringUtils.isEmptySafe(savedPath)) {
                        playing = true;
                        playButton.setImageResource(R.drawable.btn_record_play_stop);
                        setButtonEnabled(okButton, false);
                    }
                }
                break;

            }
            super.handleMessage(msg);
        }
    };

}

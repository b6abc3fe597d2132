/*
 * Records a voice clip of up to one minute, then plays it back or deletes it, keeping a time
 * readout and the button states in step. Taps on the record, play and delete views all go through
 * one click listener. The recorder's success callback stores the file path and duration and sends
 * event 9103 with true, the path and the duration, while a confirmed delete sends 9103 with false.
 * Recorder and player callbacks post messages to a Handler, which updates the readout (1), stops
 * recording at the limit (2) or marks playback as started (3). Whether audioPath is empty decides
 * if a record tap starts at once or first asks to replace the clip.
 */
package com.torleto.client.widget.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.config.AppSettings;
import com.torleto.client.platform.device.PermissionManager;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.tools.player.AudioController;
import com.torleto.client.tools.player.RecordListener;
import com.torleto.client.tools.player.SoundPlayer;
import com.torleto.client.tools.player.SoundStateListener;
import com.torleto.client.tools.player.VoiceRecorder;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.vip.CallStateManager;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.StringUtils;

@SuppressWarnings("unused")
public class UploadSoundRecordLayout extends FrameLayout {

    private Context context;

    int recordState = 0;    //0-未请求权限,1-已授权,2-未授权
    private boolean recording = false;
    private boolean playing = false;
    AudioController recorder = null;
    SoundPlayer recordManager = null;
    private String audioPath = null;
    /**
     * Length of the last finished recording in milliseconds, or 0 when there is none; playback
     * progress counts down from it.
     */
    private long durationMillis = 0;

    /**
     * Read from user settings in bindListeners and passed to the player's setNearEar.
     */
    boolean speakerOn = true;

    TripleArgEventCallback listener = null;

    private TextView timeText;
    private ImageView playButton;
    private ImageView recordButton;
    private ImageView recordIcon;
    private ImageView deleteButton;

    private int measuredWidth;
    private int measuredHeight;


    /**
     * Attached to the SoundPlayer in bindListeners, so these events come from playback.
     */
    SoundStateListener recordCallback = new SoundStateListener() {
        @Override
        public void onStateChanged(SoundPlayer player, int state) {

            // State 100 posts message 3, which sets playing and shows the stop icon.
            if (state == 100) {
                handler.sendMessage(handler.obtainMessage(3));
            }
        }

        @Override
        public void onProgress(SoundPlayer player, long time) {
            if (handler != null) {
                // Remaining playback time: a duration of 12000 ms with 4500 ms played gives 7500
                // ms, which is truncated to 7 seconds for the readout.
                long progress = durationMillis - time;
                long remaining = progress / 1000;
                handler.sendMessage(handler.obtainMessage(1, CallStateManager.formatSecondsTime(remaining)));
            }

        }

        @Override
        public void onStatusUpdated(SoundPlayer player, int status) {
            // Statuses -1, 2 and 4 end playback here and reset the readout to the full length, so
            // a 12000 ms clip shows 12 seconds.
            if (status == -1 || status == 2 || status == 4) {
                stopPlayback();
                long remaining = durationMillis / 1000;
                handler.sendMessage(handler.obtainMessage(1, CallStateManager.formatSecondsTime(remaining)));
            }
        }
    };

    @SuppressWarnings("ALL")
    RecordListener playCallback = new RecordListener() {
        @Override
        public void onRecordSuccess(VoiceRecorder recorder) {
            audioPath = recorder.getFilePath();
            durationMillis = recorder.getDuration();
            if (listener != null) {
                // The arguments are boxed as true, the path and the duration; the delete path
                // sends false with nulls, so listeners can tell the two apart by arg1.
                listener.onTripleEvent(9103, true, audioPath, durationMillis);
            }
        }

        @Override
        public void onRecordProgress(VoiceRecorder recorder, long progressTime, boolean would_cancel) {

            // Whole elapsed seconds: 59999 ms shows 59.
            int second = (int) (progressTime / 1000);
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(1, CallStateManager.formatDurationShort(second)));
            }
            // Only a progress value of exactly 60000 ms posts message 2, which calls stopRecording
            // to restore the icon and re-enable play and delete.
            if (progressTime == 60000) {
                handler.sendMessage(handler.obtainMessage(2));
            }
        }

        @Override
        public void onRecordReady(VoiceRecorder recorder) {

        }

        @Override
        public void onRecordAborted(boolean playAlarm) {

        }
    };

    /**
     * super measures the children, and then the view's own size is replaced with the values
     * computed below.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = measureWidth(widthMeasureSpec);
        measuredHeight = measureHeight(heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Exact specs are used as given; AT_MOST is capped at 200dp, so 120dp available gives 120dp,
     * and UNSPECIFIED gets 200dp.
     */
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Without an exact size, fall back to the default width
        if (specMode != MeasureSpec.EXACTLY) {
            int textWidth = ScreenAdapter.dpToPxInt(200);

            int max = textWidth;

            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value
                specSize = Math.min(max, specSize);
            } else {
                // If unspecified, just go with our size
                specSize = (int) max;
            }

        }
        return (int) specSize;
    }

    /**
     * Same rule as the width, but the default is the stored SysKeyboardHeight value, with 270dp
     * passed as its fallback.
     */
    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Without an exact size, fall back to the saved keyboard height
        if (specMode != MeasureSpec.EXACTLY) {

            int textHeight = AppSettings.getInt("SysKeyboardHeight", ScreenAdapter.dpToPxInt(270));
            int max = textHeight;

            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value
                specSize = Math.min(max, specSize);
            } else {
                // If unspecified, just go with our size
                specSize = (int) max;
            }

        }
        return (int) specSize;
    }

    /**
     * The only constructor that calls initView; the other two delegate here.
     */
    public UploadSoundRecordLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    public UploadSoundRecordLayout(Context context) {
        this(context, null);
        this.context = context;
    }

    public UploadSoundRecordLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    @SuppressWarnings("all")
    private void initView() {

        // The layout is inflated with this view as its parent, so its views become children and
        // the findViewById calls below search them.
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.widget_sound_record_layout, this);

        // Recorder and player are created once per view, here, and freed only by release.
        recorder = new AudioController(this.context);
        recordManager = SoundPlayer.create(this.context);

        this.timeText = view.findViewById(R.id.view_time_text);
        this.timeText.setText("00:00");

        this.playButton = view.findViewById(R.id.view_button_play);
        // Play starts dimmed and delete starts disabled until a recording exists; startPlayback
        // also returns early when there is no path.
        playButton.setAlpha(0.4f);

        this.recordButton = view.findViewById(R.id.view_sound_record_btn);
        this.recordIcon = view.findViewById(R.id.view_sound_record_icon);
        this.recordButton.setImageResource(R.color.app_default_main_color_s);
        recordIcon.setImageResource(R.drawable.btn_record_mic);

        this.deleteButton = view.findViewById(R.id.view_sound_record_del);
        deleteButton.setEnabled(false);

        bindListeners();
    }

    /**
     * Reached while the permission is not known to be granted. If storage or microphone permission
     * is missing, a request is made whose callback only updates recordState, with action 1 meaning
     * granted, so recording waits for the next tap. When both are already held, it marks them as
     * granted and goes on like a normal record tap.
     */
    private void tryStartRecord() {

        if (recordState != 1) {
            PermissionManager permissions = PermissionManager.from(context).withStorage().withMicrophone();
            if (!permissions.hasAllPermissions()) {
                permissions.setListener(new TripleArgEventCallback() {
                    @Override
                    public void onTripleEvent(int action, Object arg1, Object arg2, Object arg3) {
                        if (action == 1) {
                            recordState = 1;
                        } else {
                            recordState = 2;
                        }
                    }
                }).request();
            } else {

                recordState = 1;

                if (StringUtils.isEmptySafe(audioPath)) {
                    if (playing) {
                        stopPlayback();
                    }
                    startRecording();
                } else {
                    showConfirmDialog(DIALOG_REPLACE_CONFIRM);
                }
            }
        }
    }

    private void bindListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // One listener serves all three buttons and branches on the view id.
                int i = v.getId();
                if (i != R.id.view_button_play) {
                    switch (i) {
                        case R.id.view_sound_record_btn:
                            // The record button toggles: a tap while recording stops it.
                            if (recording) {
                                stopRecording();
                            } else {
                                // States 0 and 2 go through the permission check, and state 1
                                // skips it.
                                if (recordState == 2 || recordState == 0) {
                                    tryStartRecord();
                                } else {
                                    // With no clip yet, any playback is stopped and recording
                                    // starts; with a clip, the user is asked before it is
                                    // replaced.
                                    if (StringUtils.isEmptySafe(audioPath)) {
                                        if (playing) {
                                            stopPlayback();
                                        }
                                        startRecording();
                                    } else {
                                        showConfirmDialog(DIALOG_REPLACE_CONFIRM);
                                    }
                                }
                            }

                            break;
                        case R.id.view_sound_record_del:
                            // Delete asks for confirmation only when a clip exists.
                            if (!StringUtils.isEmptySafe(audioPath)) {
                                showConfirmDialog(DIALOG_DELETE_CONFIRM);
                            }
                            break;
                    }
                } else {
                    if (playing) {
                        stopPlayback();
                    } else {
                        startPlayback();
                    }
                }
            }
        };
        this.playButton.setOnClickListener(listener);
        this.recordButton.setOnClickListener(listener);
        this.deleteButton.setOnClickListener(listener);

        // Recorder events go to playCallback and player events go to recordCallback; isFlag7
        // supplies the speaker flag.
        this.recorder.recordListener = playCallback;
        this.speakerOn = UserSettingsDao.isFlag7();
        this.recordManager.setNearEar(speakerOn);
        this.recordManager.addListener(this.recordCallback);

    }

    /**
     * Does nothing without a recorded path, so the dimmed play button has no effect before the
     * first recording.
     */
    private void startPlayback() {
        if (!StringUtils.isEmptySafe(audioPath)) {
            recordManager.playExisting(this.audioPath);
            playing = true;
            playButton.setImageResource(R.drawable.btn_record_play_stop);
        }
    }

    private void stopPlayback() {
        recordManager.stop();
        playing = false;
        playButton.setImageResource(R.drawable.btn_record_play);
    }

    /**
     * Sets the flag and icon first and posts a zero readout, then starts a capture limited to 60
     * and disables play and delete while it runs.
     */
    private void startRecording() {
        recording = true;
        recordIcon.setImageResource(R.drawable.btn_record_stop);
        handler.sendMessage(handler.obtainMessage(1, CallStateManager.formatSecondsTime(0)));

        if (recorder != null) {
            recorder.startRecording(60);  //录制一分钟
            playButton.setAlpha(0.4f);
            playButton.setEnabled(false);
            deleteButton.setAlpha(0.4f);
            deleteButton.setEnabled(false);
        }
    }

    /**
     * Clears the flag and restores the mic icon, then stops the recorder and re-enables play and
     * delete.
     */
    private void stopRecording() {
        recording = false;
        recordIcon.setImageResource(R.drawable.btn_record_mic);

        if (recorder != null) {
            recorder.stopRecording();
            playButton.setAlpha(1.0f);
            playButton.setEnabled(true);
            deleteButton.setAlpha(1.0f);
            deleteButton.setEnabled(true);
        }
    }

    /************************************** 确认对话框 *****************************************/
    private static final int DIALOG_DELETE_CONFIRM = 2;        //删除录制内容确认
    private static final int DIALOG_REPLACE_CONFIRM = 1;    //重复录制确认
    /**
     * DIALOG_REPLACE_CONFIRM selects the replace message and any other type the delete message;
     * only the ok button acts, so cancel or dismiss leaves the state as it was.
     */
    void showConfirmDialog(final int type) {
        PickDialog pickDialog = new PickDialog(this.context);
        pickDialog.setTitle(R.string.diao_title_string);
        pickDialog.setIcoType(DialogsIco.Logo);
        pickDialog.setMessageRes(type == DIALOG_REPLACE_CONFIRM ? R.string.dynamic_sound_record_dialog : R.string.dynamic_sound_record_del_dialog);
        pickDialog.setCancelable(true);
        pickDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick from, PickDialog dialog, Object arg1, Object arg2) {
                if (from == DialogPick.ok) {
                    if (type == DIALOG_REPLACE_CONFIRM) {
                        if (playing) {
                            stopPlayback();
                        }
                        // Replacing starts a new recording, and the old path stays until
                        // onRecordSuccess overwrites it.
                        startRecording();
                    } else {
                        // Clearing the path and duration means the next record tap skips the
                        // replace dialog, and the readout resets to zero.
                        audioPath = null;
                        durationMillis = 0;
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(1, CallStateManager.formatDurationShort(0)));
                        }
                        if (UploadSoundRecordLayout.this.listener != null) {
                            UploadSoundRecordLayout.this.listener.onTripleEvent(9103, false, null, null);
                        }
                    }
                }
            }
        });
        pickDialog.show();

    }

    /**
     * A Handler created without a Looper argument binds to the thread that constructs the view,
     * and the view updates run there. dispatchMessage handles codes 1 to 3 before passing the
     * message on to the default dispatch.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // obj carries the preformatted time string; a null leaves the readout
                    // unchanged.
                    String content = (String) msg.obj;
                    if (content != null) {
                        timeText.setText(content);
                    }
                    break;
                case 2:
                    stopRecording();
                    break;
                case 3:
                    playing = true;
                    playButton.setImageResource(R.drawable.btn_record_play_stop);
                    break;
            }
            super.dispatchMessage(msg);
        }
    };


    public void setListener(TripleArgEventCallback listener) {
        this.listener = listener;
    }

    public TripleArgEventCallback getListener() {
        return listener;
    }

    /**
     * True while a clip is playing or a recording is in progress.
     */
    public boolean isBusy(){
        return playing || recording;
    }

    /**
     * Stops only what is active, each through the same method the buttons use, so icons and
     * enabled states reset too.
     */
    public void stopAll(){
        if (recorder != null && recording){
            stopRecording();
        }
        if (recordManager != null && playing){
            stopPlayback();
        }
    }

    /**
     * Frees the recorder and destroys the player; they are created only in initView, so nothing
     * here recreates them.
     */
    public void release(){
        if (recorder != null){
            recorder.release();
        }
        if (recordManager != null){
            recordManager.destroy();
        }
    }

}

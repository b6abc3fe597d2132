/*
 * Shows a user's name, a gender badge with age and play/close buttons for that user's first reward
 * clip, played through the shared SoundPlayer. setUserInfo must be called first: it binds the
 * player, registers playerListener and starts the clip, and startPlayback does nothing while
 * soundPlayer is null or the URL is empty. playerListener and the click handler share isPlaying,
 * currentSoundUrl and soundDuration and keep the play icon in step with them. Both report to the
 * callback given to setListener as numbered events: 1 carries a seconds count, and 2, 3 and 4
 * carry no arguments.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.raldedor.packet.R;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.model.feed.Stats;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.player.SoundPlayer;
import com.torleto.client.tools.player.SoundStateListener;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.StringUtils;

public class PublicSoundPlayLayout extends RelativeLayout {
    /**
     * Kept for inflating the layout and for loading the gender drawables in setUserInfo.
     */
    private Context context;
    private TextView userNameView, userSexView;
    private ImageView playButton, closeButton;

    private Stats userInfo = null;
    private SoundPlayer soundPlayer = null;
    /**
     * Tracks whether the stop icon is showing; the click handler reads it to decide between
     * pausing and starting.
     */
    private boolean isPlaying = false;

    private String currentSoundUrl = "";
    /**
     * Clip length as read from the reward; every use divides it by 1000 to report whole seconds.
     */
    private long soundDuration = 0;
    /**
     * Overwritten from UserSettingsDao.isFlag7 on every setupPlayer call and passed to setNearEar.
     */
    boolean autoPlayEnabled = true;

    TripleArgEventCallback playCallback = null;

    // Listener for player events
    SoundStateListener playerListener = new SoundStateListener() {
        @Override
        public void onStateChanged(SoundPlayer sp, int nState) {
            // Only state 100 is handled; any other state leaves the flag and icon unchanged.
            if (nState == 100) {
                isPlaying = true;
                playButton.setImageResource(R.drawable.btn_record_play_stop);
            }
        }

        @Override
        public void onProgress(SoundPlayer sp, long duration) {
            if (playCallback != null) {
                // duration is the progress value from the player, and integer division drops the
                // fraction, e.g. soundDuration 15000 and progress 4200 give 10800 / 1000 = 10.
                long remainingSeconds = (soundDuration - duration) / 1000;
                playCallback.onTripleEvent(1, remainingSeconds, null, null);
            }
        }

        @Override
        public void onStatusUpdated(SoundPlayer sp, int status) {
            // Stop on these player states
            if (status == -1 ||
                    status == 2 ||
                    status == 4) {
                // Sends events 1 (with the full length in seconds), 2 and 3 in that order, the
                // same sequence the close button sends.
                if (playCallback != null) {
                    long totalSeconds = soundDuration / 1000;
                    playCallback.onTripleEvent(1, totalSeconds, null, null);
                    playCallback.onTripleEvent(2, null, null, null);
                    playCallback.onTripleEvent(3, null, null, null);
                }
                // true routes to SoundPlayer.setPlaying(false) rather than setAutoResume(false),
                // and resets the icon to play.
                updatePlayState(true);
            }
        }
    };

    public PublicSoundPlayLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public PublicSoundPlayLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public PublicSoundPlayLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflates with this as the root, so the inflated views become children of this layout.
        View layoutView = View.inflate(context, R.layout.layout_public_sound_play, this);

        userNameView = (TextView) layoutView.findViewById(R.id.tv_user_name);
        userSexView = (TextView) layoutView.findViewById(R.id.tv_user_sex);
        playButton = (ImageView) layoutView.findViewById(R.id.iv_sound_play);
        closeButton = (ImageView) layoutView.findViewById(R.id.iv_close);

        // Must run after the findViewById calls, because it sets listeners on playButton and
        // closeButton.
        bindListeners();
    }

    private void bindListeners() {
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    // Sends events 1, 2 and 3 only; the player itself and isPlaying are not
                    // touched here.
                    case R.id.iv_close:
                        if (playCallback != null) {
                            long totalSeconds = soundDuration / 1000;
                            playCallback.onTripleEvent(1, totalSeconds, null, null);
                            playCallback.onTripleEvent(2, null, null, null);
                            playCallback.onTripleEvent(3, null, null, null);
                        }
                        break;

                    case R.id.iv_sound_play:
                        // The click toggles on isPlaying, not on what the player reports.
                        if (isPlaying) {
                            isPlaying = false;
                            playButton.setImageResource(R.drawable.btn_record_play);
                            // false makes updatePlayState call SoundPlayer.setAutoResume(false)
                            // before event 3 goes out.
                            updatePlayState(false);

                            if (playCallback != null) {
                                playCallback.onTripleEvent(3, null, null, null);
                            }
                        } else {
                            // The flag and icon change before startPlayback runs, so they switch
                            // even if startPlayback's null or empty-URL check skips playback;
                            // event 4 goes out either way.
                            isPlaying = true;
                            playButton.setImageResource(R.drawable.btn_record_play_stop);

                            if (playCallback != null) {
                                playCallback.onTripleEvent(4, null, null, null);
                            }
                            startPlayback();
                        }
                        break;
                }
            }
        };

        playButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
    }

    private void setupPlayer() {
        // getInstance returns the shared instance, so after releaseInstance the next call binds
        // whatever new instance it returns.
        soundPlayer = SoundPlayer.getInstance();
        autoPlayEnabled = UserSettingsDao.isFlag7();

        soundPlayer.setNearEar(autoPlayEnabled);
        // Registers playerListener on the current instance; setUserInfo calls this again after
        // releasing the old one.
        soundPlayer.addListener(playerListener);
    }

    private void startPlayback() {
        // Needs setUserInfo to have run, since that sets both soundPlayer and currentSoundUrl.
        if (soundPlayer != null && !StringUtils.isEmptySafe(currentSoundUrl)) {
            // Resumes through the static flag rather than calling play, so it relies on a clip
            // already loaded by setUserInfo.
            SoundPlayer.setAutoResume(true);
            isPlaying = true;
            playButton.setImageResource(R.drawable.btn_record_play_stop);
        }
    }

    /**
     * Stops playback and resets the play button icon.
     *
     * @param shouldResume true when the player reported a finishing state, false when paused by the user
     */
    public void updatePlayState(boolean shouldResume) {
        // The field only gates the call; setPlaying and setAutoResume are static and act on
        // SoundPlayer itself. While it is null, even the icon stays unchanged.
        if (soundPlayer != null) {
            if (shouldResume) {
                SoundPlayer.setPlaying(false);
            } else {
                SoundPlayer.setAutoResume(false);
            }

            isPlaying = false;
            playButton.setImageResource(R.drawable.btn_record_play);
        }
    }

    public void setUserInfo(Stats info) {
        this.userInfo = info;

        // A null info leaves the view as it was and does not touch the player.
        if (this.userInfo != null) {
            // Runs before the URL check so that soundPlayer is assigned when the branch below
            // tests it.
            setupPlayer();

            FaceHelper.setDefaultText(userNameView, userInfo.target.name);

            Drawable genderIcon;
            // memberType 1 picks the male icon and background; any other value picks the female
            // pair. Needs userInfo.target to be non-null.
            if (userInfo.target.memberType == 1) {
                genderIcon = context.getResources().getDrawable(R.drawable.ico_sex_male_while);
                userSexView.setBackgroundResource(R.drawable.shape_round_sex_man);
            } else {
                genderIcon = context.getResources().getDrawable(R.drawable.ico_sex_female_while);
                userSexView.setBackgroundResource(R.drawable.shape_round_sex_women);
            }

            // Scale down the drawable
            genderIcon.setBounds(0, 0, (int) (genderIcon.getMinimumWidth() * 0.8),
                    (int) (genderIcon.getMinimumHeight() * 0.8));

            // setCompoundDrawables draws using the drawable's bounds, so the setBounds call above
            // must come first; a 40 by 40 icon is drawn at 32 by 32.
            userSexView.setCompoundDrawables(genderIcon, null, null, null);
            userSexView.setText(userInfo.target.getAge());

            // Setup audio
            if (!currentSoundUrl.equals(userInfo.rewards.get(0).url)) {
                // Reached when the first reward's URL differs from the last one, e.g. the first
                // call after construction or after resetPlayer; rewards must hold at least one
                // entry.
                currentSoundUrl = userInfo.rewards.get(0).url;
                soundDuration = userInfo.rewards.get(0).duration;

                // Releasing and rebinding gives the new clip a fresh player instance with
                // playerListener attached before play starts.
                if (soundPlayer != null) {
                    // Restart player with new URL
                    SoundPlayer.releaseInstance();
                    setupPlayer();
                    soundPlayer.play(currentSoundUrl);
                }
            } else {
                // Same URL, resume playback
                SoundPlayer.setAutoResume(true);
            }

            // Set on both branches, so the stop icon shows even when only auto-resume was switched
            // on.
            isPlaying = true;
            playButton.setImageResource(R.drawable.btn_record_play_stop);
        }
    }

    public void setListener(TripleArgEventCallback callback) {
        this.playCallback = callback;
    }
    public void resetPlayer() {
        if (soundPlayer != null) {
            // Clearing the URL makes the next setUserInfo treat its clip as new and restart the
            // player. The soundPlayer field stays set, so updatePlayState still passes its null
            // check afterwards.
            currentSoundUrl = "";
            soundDuration = 0;
            isPlaying = false;
            SoundPlayer.releaseInstance();
        }
    }
}

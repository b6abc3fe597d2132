/*
 * Audio-only call screen that fills in and drives the call layout shared with CallChatBase. The
 * constructor inflates the audio layout, binds its control buttons and refreshes state. After
 * that, call events arrive through onMessage, which switches the screen between dialing, incoming,
 * connected and ended views. Button presses and releases come in through ViewActionListener and
 * are dispatched by menu id to mute, speaker, gift, hang-up or answer actions. The switch button
 * moves the app to the background behind a floating ball from a bound service, and onResume
 * unbinds that service when the screen comes back.
 */
package com.torleto.client.ui.activity.callchat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.BaseParam;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.platform.device.OverlayPermissionUtil;
import com.torleto.client.platform.p2pCall.CallStateEnum;
import com.torleto.client.platform.p2pCall.bridge.CallBridgeMarker;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.SettingsNavigator;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.ui.activity.UiCallChatMain;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.widget.CallControlBtn;
import com.torleto.client.widget.SuspensionBall.AudioSuspensionBallService;
import com.torleto.client.widget.dialog.PaymentDialog;
import com.torleto.platform.enums.ToggleState;
import com.torleto.platform.events.ViewActionListener;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioCallChat extends CallChatBase implements CallChatBase.CallChatCallback, ViewActionListener {

    /**
     * Set once the floating-ball service connects; serviceConnection is non-null from binding
     * until onResume unbinds or hangUp clears it.
     */
    AudioSuspensionBallService suspensionBall = null;
    ServiceConnection serviceConnection = null;

    @Override
    public CallChatBase getOwner(){
        return getSelf();
    }

    /**
     * Order matters: isVideoLayout inflates rootView, initViews looks up views inside it, and
     * refreshState runs only after isLayoutReady is set.
     */
    public AudioCallChat(UiCallChatMain chatView, CallBridgeMarker callBridgeMarker) {
        super(chatView);
        this.callBridge = callBridgeMarker;
        isVideoLayout();
        initViews();
        super.refreshState();
    }

    @Override
    protected boolean isVideoLayout() {
        // Inflates only once, so repeated calls reuse the same root view; the method always
        // returns true.
        if (rootView == null)
            rootView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_callchat_audio_layout, null, true);
        return true;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Menu ids decide behaviour in handleControlToggle: id 1 on this button toggles mic mute,
        // and id 2 on cameraBtn toggles the speaker.
        speakerBtn = (CallControlBtn) rootView.findViewById(R.id.callchat_btn_mute);
        speakerBtn.setMenuItem(false, 1);
        cameraBtn = (CallControlBtn) rootView.findViewById(R.id.callchat_btn_speak);
        cameraBtn.setMenuItem(false, 2);
        bindButtonListeners();

        isLayoutReady = true;
    }

    private void bindButtonListeners() {
        speakerBtn.setOnSelectListener(this);
        cameraBtn.setOnSelectListener(this);
        refuseBtn.setOnSelectListener(this);
        acceptBtn.setOnSelectListener(this);
        // The hang-up button is optional in the layout, so it is checked for null here and in
        // enableSwitchOnce.
        if (hangupBtn != null) {
            hangupBtn.setOnSelectListener(this);
        }
        giftBtn.setOnSelectListener(this);
        switchUiView.setOnClickListener(this);
    }

    @Override
    public void hangUp() {
        // Hides the floating ball and stops the album slideshow before the base class ends the
        // call.
        if (suspensionBall != null) {
            suspensionBall.hideBall();
        }
        if (serviceConnection != null) {
            serviceConnection = null;
        }
        if (albumView != null) {
            albumView.stop();
        }
        super.hangUp();
    }


    @Override
    protected void setupLayout() {
        // Nothing can be shown until the peer's details have loaded; a later message with code 906
        // calls this again.
        if (userDetail == null)
            return;
        UserDetail currentUser = ChatCache.getInstance().loadUser(UserSession.userId.longValue(), false);

        List<BaseParam> hintItems = new ArrayList<>();
        BaseParam item = new BaseParam();
        item.name = UiUtils.getString(R.string.chating_call_audio_green);
        hintItems.add(item);
        // The audio hint is always listed, and the gift hint is added only when the logged-in
        // user's memberType is 1.
        if (currentUser.memberType == 1) {
            item = new BaseParam();
            item.name = UiUtils.getString(R.string.chating_call_gift_green);
            hintItems.add(item);
        }
        hintGallery.loadItems(hintItems, serverTagCallback);
        hintGallery.setTextColor(UiUtils.getColor(R.color.white));

        if (GuardPermission.isActiveGuard(userDetail.privacy)) {
            vipIconView.setImageResource(VipHelper
                    .getVipIcon((userDetail.privacy).level));
            vipIconView.setVisibility(View.VISIBLE);
        } else {
            vipIconView.setVisibility(View.GONE);
        }

        ImageLoaderUtil.loadWithType(getContext(),2, (ImageView) avatarView, (Object) userDetail.avatarUrl);
        FaceHelper.setDefaultText(nicknameView, userDetail
                .getDisplayName(false));
        VipHelper.setLevelViewDefault(levelView, userDetail, true);

        // ---------- set hint view text ----------
        if (userDetail.chatPrice == null || (userDetail.chatPrice).voiceMoney <= 0) {
            hintView.setText(UiUtils.getString(R.string.chating_view_charge_tip2));
        } else {

            if ((userDetail.chatPrice).voiceMoney > 0) {
                hintView.setText(UiUtils.formatString(R.string.chating_view_charge_tip, (userDetail.chatPrice).voiceMoney));
            }
        }

        if (callSession != null) {
            // Before connecting, a peer with memberType 2 gets the album view in place of the
            // avatar; once connected, the avatar is restored.
            if (!callSession.isConnected()) {
                if ((userDetail.memberType) == 2) {
                    albumView.setAlbum(userDetail);
                    albumView.setVisibility(View.VISIBLE);

                    avatarView.setVisibility(View.GONE);

                }
            } else {
                albumView.setVisibility(View.GONE);
                avatarView.setVisibility(View.VISIBLE);
            }
        }

    }


    @Override
    public void showIncomingControls() {
        super.showIncomingControls();
        // A call already connected goes straight to the connected view; otherwise the incoming
        // prompt is shown and the in-call controls stay hidden.
        if (callSession.callData.connected) {
            onRefresh();
        } else {
            showStatus(UiUtils.getFormatted(R.string.calling_incomecall_request, R.string.calling_chat_model_audio));
            setControlsVisible(false);
        }
    }

    @Override
    public void onCallEnd() {
        // Resets the screen to its ended state: avatar back, album stopped, controls and switch
        // button shown, and only the refuse button left to act on.
        avatarView.setVisibility(View.VISIBLE);
        albumView.stop();
        albumView.setVisibility(View.GONE);
        isRunning = false;
        showNetworkWarning(true, 1);
        hideStatus();
        setControlsVisible(true);
        setRefuseVisible(true);
        setAcceptVisible(false);
        setSwitchVisible(true);
    }

    @Override
    public void onRefresh() {
        enableSwitchOnce();
        setChargeTipVisible(true);
    }

    // Begin to Call
    @Override
    public void onUpdate() {
        showStatus(UiUtils.getFormatted(R.string.calling_dial_start, R.string.calling_chat_model_audio));
        showNetworkWarning(false, 1);
        setControlsVisible(false);
        setRefuseVisible(true);
        setAcceptVisible(false);
    }

    private void setControlsVisible(boolean visible) {
        speakerBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        cameraBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        giftBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    private void setChargeTipVisible(boolean visible) {
        timeView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * isConnected makes this one-shot, so the hang-up button is enabled only on the first
     * transition to connected.
     */
    private void enableSwitchOnce() {
        if (!isConnected && hangupBtn != null) hangupBtn.setEnabled(true);
        isConnected = true;
    }

    public AudioCallChat getSelf(){
        return this;
    }

    //On click buttons
    @Override
    public void onViewCancelled(View view) {
    }

    @Override
    public void onViewPressed(View view) {
        // A press means ON and a release means OFF, so mute and speaker follow the button's toggle
        // state.
        if (view instanceof CallControlBtn) {
            handleControlToggle((CallControlBtn)view, ToggleState.ON);
        }
    }

    @Override
    public void onViewReleased(View view) {
        if (view instanceof CallControlBtn) {
            handleControlToggle((CallControlBtn)view, ToggleState.OFF);
        }
    }

    public void handleControlToggle(CallControlBtn item, ToggleState toggle) {
        // Dispatches on the menu id set on each button; mic and speaker changes are skipped when
        // there is no call session.
        switch (item.getMenuId()) {
            case 1:
                if (callSession != null) {
                    callSession.setMicMuted(toggle.equals(ToggleState.ON));
                }
                break;
            case 2:
                if (callSession != null)
                    callSession.setSpeakerOn(toggle.equals(ToggleState.ON));
                break;
            case 3:
                showGiftDialog();
                break;

            case 4:
                endCallFlow();
                break;
            case 5:

                // calcChargeMinutes picks the answer path: 0 answers, 1 opens a payment dialog,
                // and 2 ends the call.
                int canCharge = calcChargeMinutes();
                switch (canCharge) {
                    case 0:
                        answerIncomingCall();
                        break;
                    case 1:
                        PaymentDialog chargeDialog = new PaymentDialog(
                                getContext(), 1);
                        chargeDialog
                                .setTitleText(UiUtils.getString(R.string.chating_talk_no_meny_tip));
                        chargeDialog.show();
                        break;
                    case 2:
                        endCallFlow();
                        break;

                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.callchat_btn_switch_ui) {
            // From API 23 the platform overlay check is used, and below it a helper check; either
            // way, without the permission a tip is shown and the overlay settings screen is opened
            // instead of binding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //Check overlay permission
                if (Settings.canDrawOverlays(getContext())) {
                    bindSuspensionBall();
                } else {
                    DialogHelper.showTip(getContext(), UiUtils.getString(com.torleto.jtycore.R.string.permission_suspension_ball_hint));
                    SettingsNavigator.openOverlaySettings(getContext());
                }
            } else {
                //Below API 23
                if (OverlayPermissionUtil.canDrawOverlays(getContext())) {
                    bindSuspensionBall();
                } else {
                    DialogHelper.showTip(getContext(), UiUtils.getString(com.torleto.jtycore.R.string.permission_suspension_ball_hint));
                    SettingsNavigator.openOverlaySettings(getContext());
                }
            }
        } else {
            super.onClick(v);
        }
    }

    public void bindSuspensionBall() {

        // The connection object is created once and reused; when the service binds, it receives
        // the host context and shows the ball.
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    AudioSuspensionBallService.AudioBallBinder binder = (AudioSuspensionBallService.AudioBallBinder)service;
                    suspensionBall = binder.getService();
                    suspensionBall.setHostContext(getContext());
                    suspensionBall.showBall();
                }
            };
        }

        Intent bindIntent = new Intent(getContext(), AudioSuspensionBallService.class);
        getActivity().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Sends the whole task to the background so only the floating ball stays on screen during
        // the call.
        getActivity().moveTaskToBack(true);

    }

    private void answerIncomingCall() {
        // Answers only in the plain incoming-audio state, showing the connecting status before
        // accepting.
        if(callSession.callState == CallStateEnum.INCOMING_AUDIO_CALLING){
            showStatusRes(R.string.calling_chat_connecting);
            callSession.acceptCall();

        } else{
            if(callSession.callState == CallStateEnum.INCOMING_AUDIO_TO_VIDEO){

            }
        }

    }

    @Override
    public void onMessage(Message msg) {
        // The base class gets the first chance, and codes it consumes never reach the switch
        // below.
        if (handleMessage(msg))
            return;
        switch (msg.what) {
            case 896:
                onCallEnd();
                break;

            case 903:
                onRefresh();
                break;

            case 912:
                onCallEnd();
                break;
            case 906:
                setupLayout();
                break;
            case 907:
                // The warning level is taken from msg.obj only when an Integer is attached;
                // otherwise the message is ignored.
                if (msg.obj != null && msg.obj instanceof Integer) {
                    showNetworkWarning(true, (int) msg.obj);
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the screen hides the ball and unbinds the service, and clearing the
        // connection lets the next switch bind again.
        if (serviceConnection != null) {
            if (suspensionBall != null) {
                suspensionBall.hideBall();
            }
            getActivity().unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

}

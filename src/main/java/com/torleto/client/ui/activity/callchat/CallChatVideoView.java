/*
 * Builds and drives the video screen of a one-to-one call: it inflates the video layout, holds two
 * surface renderers (local camera preview and remote video), and moves them between a full-size
 * container and a draggable small container. Call-state messages from the base class arrive in
 * onMessage and choose among the ringing, dialing, connected and refresh layouts. Control buttons
 * and clicks route through handleControlButton and onClick, covering gifts, hang-up, paid accept,
 * camera mute, the beauty panel and a floating-window mode. Beauty settings are read from and
 * saved to user settings, and are pushed to the call session whenever one exists. The constructor
 * must inflate the root view before initViews looks anything up.
 */
package com.torleto.client.ui.activity.callchat;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.BaseParam;
import com.torleto.client.model.asset.ItemDetail;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.platform.device.OverlayPermissionUtil;
import com.torleto.client.platform.p2pCall.CallStateEnum;
import com.torleto.client.platform.p2pCall.bridge.CallBridgeMarker;
import com.torleto.client.platform.p2pCall.bridge.CallChatSurfaceViewRenderer;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.SettingsNavigator;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.ui.activity.UiCallChatMain;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.widget.BeautyLayout;
import com.torleto.client.widget.CallControlBtn;
import com.torleto.client.widget.ChatGiftAnimation;
import com.torleto.client.widget.CircleImageView;
import com.torleto.client.widget.SuspensionBall.VideoSuspensionBallService;
import com.torleto.client.widget.dialog.PaymentDialog;
import com.torleto.platform.enums.CallChatTypeEnum;
import com.torleto.platform.enums.ToggleState;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.ViewActionListener;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;
import com.netease.vcloud.video.effect.VideoEffect;

import java.util.ArrayList;
import java.util.List;

public class CallChatVideoView extends CallChatBase implements CallChatBase.CallChatCallback, ViewActionListener{

    /**
     * Raw screen coordinates of the last ACTION_DOWN on the small preview, used to tell a tap from
     * a drag.
     */
    private int touchDownX;
    private int touchDownY;
    /**
     * Offset of the finger inside the small preview at ACTION_DOWN, so dragging keeps the same
     * point of the preview under the finger.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Margins in pixels that keep the dragged preview away from the screen edges; built lazily on
     * the first real drag.
     */
    private Rect edgeMargins;

	private LinearLayout smallPreviewLayout;
    private LinearLayout largePreviewLayout;
	
	private CallChatSurfaceViewRenderer previewRenderer;
	private CallChatSurfaceViewRenderer videoRenderer;
    private BeautyLayout beautyLayout;
	
	RelativeLayout mainLayout;

    LinearLayout refuseLayout;

    //第二组用户信息视图
    protected CircleImageView avatarView2;
    protected TextView nicknameView2;
    protected TextView levelView2;
    protected ImageView vipIconView2;
    protected ImageView switchCameraView;

    RelativeLayout userTopLayout;

    LinearLayout userMainLayout;

	/**
	 * True while the local preview is in the small container and the remote video in the large
	 * one; false when they are the other way round. It starts true to match the order used in
	 * bindListeners.
	 */
	boolean swapped = true;
    /**
     * Set once the floating-window service binds; read on hang-up and on resume to hide its video.
     */
    VideoSuspensionBallService ballService = null;
    /**
     * Non-null only between bindSuspensionBall and the unbind in onResume; onResume uses it as the
     * sign that the screen is coming back from floating mode.
     */
    ServiceConnection ballConnection = null;
	
	public CallChatVideoView(UiCallChatMain activity, CallBridgeMarker callBridge)
	{
		super(activity);
		this.callBridge = callBridge;
		// Called for its side effect: it inflates rootView, which initViews needs before it can
		// find any view.
		isVideoLayout();
		initViews();
        // Runs only after initViews has set isLayoutReady, so the base state refresh sees a
        // complete layout.
        super.refreshState();
	}

	/**
	 * Inflates the video layout only on the first call, so later calls keep the same view tree,
	 * and always reports true because this view is the video variant.
	 */
	@Override
	protected boolean isVideoLayout() {
		if (this.rootView == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE);
            this.rootView = inflater.inflate(R.layout.view_callchat_video_layout, null, true);
        }
		return true;
	}

	@Override
	protected void initViews() {
		super.initViews();

		// The button found here gets menu id 8, which handleControlButton maps to the beauty
		// panel; the button below gets id 1, which toggles the camera.
		switchCameraBtn = (CallControlBtn)rootView.findViewById(R.id.callchat_btn_filter);
		switchCameraBtn.setMenuItem(false, 8);
		cameraBtn = (CallControlBtn) rootView.findViewById(R.id.callchat_btn_speak);
		cameraBtn.setMenuItem(false, 1);

		// Below KitKat this button is hidden, so the beauty panel cannot be opened there.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			switchCameraBtn.setVisibility(View.INVISIBLE);
		}

        this.mainLayout = (RelativeLayout) rootView.findViewById(R.id.call_chat_main_layout);
        refuseLayout = (LinearLayout) rootView.findViewById(R.id.callchat_btn_refuse_layout);
		largePreviewLayout = (LinearLayout) rootView.findViewById(R.id.large_size_preview);
		smallPreviewLayout = (LinearLayout) rootView.findViewById(R.id.small_size_preview);

        userMainLayout = (LinearLayout) rootView.findViewById(R.id.callchat_user_main_layout);
        userTopLayout = (RelativeLayout)rootView.findViewById(R.id.callchat_user_top_layout);

        avatarView2 = (CircleImageView)rootView.findViewById(R.id.callchat_user_header2);
        nicknameView2 = (TextView)rootView.findViewById(R.id.callchat_user_nickname2);
        levelView2 = (TextView)rootView.findViewById(R.id.callchat_user_level2);
        vipIconView2 = (ImageView)rootView.findViewById(R.id.callchat_user_vip_ico2);
        this.switchCameraView = (ImageView)rootView.findViewById(R.id.callchat_btn_switch_carmer);

        this.beautyLayout = (BeautyLayout)rootView.findViewById(R.id.bl_layout);
        this.beautyLayout.setBg(1);

		this.giftAnimation = (ChatGiftAnimation)rootView.findViewById(R.id.chat_gift_animation);

        // Must run after beautyLayout is found, because it writes the stored values into its seek
        // bars and registers beautyListener.
        loadBeautySettings();

		// Both renderers are created here but only attached to containers in bindListeners: remote
		// video large, local preview small.
		previewRenderer = new CallChatSurfaceViewRenderer(getContext());
		videoRenderer = new CallChatSurfaceViewRenderer(getContext());

        bindListeners();
        
        this.isLayoutReady = true;

	}

    /**
     * Registers this view as the select listener for every call button; hangupBtn is optional in
     * the layout and so is null-checked.
     */
    private void bindListeners() {
        switchCameraBtn.setOnSelectListener(this);
        cameraBtn.setOnSelectListener(this);
        refuseBtn.setOnSelectListener(this);
        acceptBtn.setOnSelectListener(this);
        if (hangupBtn != null){
            hangupBtn.setOnSelectListener(this);
        }

        giftBtn.setOnSelectListener(this);
        
        attachLargeRenderer(videoRenderer);
        attachSmallRenderer(previewRenderer);

        // The small preview uses a touch listener instead of a click listener so it can be
        // dragged; a short tap is passed on to onClick by that listener.
        smallPreviewLayout.setOnTouchListener(previewTouchListener);
        largePreviewLayout.setOnClickListener(this);
        switchCameraView.setOnClickListener(this);
        
        this.switchUiView.setOnClickListener(this);
    }

    /**
     * Stops the session, hides any floating video and drops the connection reference, then stops
     * the album slideshow before the base class finishes the hang-up.
     */
    @Override
    public void hangUp(){

        if (callSession != null){
            callSession.destroy();
        }

        if (this.ballService != null){
            this.ballService.hideVideo();
        }
        
        if (this.ballConnection != null){
            this.ballConnection = null;
        }
        if (albumView != null){
            albumView.stop();
        }
        super.hangUp();
    }

    /**
     * Fills the peer's info from userDetail and does nothing while it is null. The hint gallery
     * always gets the video hint and also gets the gift hint when the current user's cached
     * memberType is 1. The second info group is filled only for an incoming call that is not yet
     * connected. The charge tip shows the per-minute video price when it is above zero, otherwise
     * a generic tip.
     */
    @Override
    protected void setupLayout() {
        if (userDetail == null){
            return;
        }

        UserDetail myDetail = ChatCache.getInstance().loadUser(UserSession.userId.longValue(), false);

        List<BaseParam> list = new ArrayList<>();
        BaseParam param = new BaseParam();
        param.name = UiUtils.getString(R.string.chating_call_video_green);
        list.add(param);

        if (myDetail.memberType == 1){
            param = new BaseParam();
            param.name = UiUtils.getString(R.string.chating_call_gift_green);
            list.add(param);
        }

        this.hintGallery.loadItems(list, this.serverTagCallback);
        this.hintGallery.setTextColor(UiUtils.getColor(R.color.white));
        
        if (GuardPermission.isActiveGuard(userDetail.privacy)){
            vipIconView.setImageResource(VipHelper.getVipIcon(userDetail.privacy.level));

            vipIconView.setVisibility(View.VISIBLE);
        } else{
            vipIconView.setVisibility(View.GONE);
        }

        ImageLoaderUtil.loadWithType(getContext(), 2, avatarView, userDetail.avatarUrl);
        FaceHelper.setDefaultText(nicknameView, userDetail.getDisplayName(false));
        VipHelper.setLevelViewDefault(levelView, userDetail,true);

        if (!callSession.isOutgoing() && !callSession.isConnected()) {
            if (GuardPermission.isActiveGuard(userDetail.privacy)) {
                vipIconView2.setImageResource(VipHelper.getVipIcon(userDetail.privacy.level));

                vipIconView2.setVisibility(View.VISIBLE);
            } else {
                vipIconView2.setVisibility(View.GONE);
            }

            ImageLoaderUtil.loadWithType(getContext(), 2, avatarView2, userDetail.avatarUrl);
            FaceHelper.setDefaultText(nicknameView2, userDetail.getDisplayName(false));
            VipHelper.setLevelViewDefault(levelView2, userDetail, true);
        }

        if (this.userDetail.chatPrice != null && this.userDetail.chatPrice.videoMoney > 0){
            this.hintView.setText(UiUtils.formatString(R.string.chating_view_charge_tip, this.userDetail.chatPrice.videoMoney));
        } else{
            this.hintView.setText(UiUtils.getString(R.string.chating_view_charge_tip2));
        }

        // For outgoing calls the avatar replaces the album; for incoming calls the album is shown
        // only when the peer's memberType is 2, otherwise visibility is left as it was.
        if (this.callSession != null){
            if (callSession.isOutgoing()){
                this.albumView.setVisibility(View.GONE);
                this.avatarView2.setVisibility(View.VISIBLE);
            } else{
                if (this.userDetail.memberType == 2){
                    this.albumView.setAlbum(this.userDetail);
                    this.albumView.setVisibility(View.VISIBLE);
                    this.avatarView2.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Ringing layout: hides camera switch, both previews and the top user bar. If the call data
     * already says connected, it goes straight to the active layout and a full refresh instead of
     * showing the request text.
     */
    @Override
	public void showIncomingControls()
	{
		super.showIncomingControls();
		
		setSwitchCameraVisible(false);

		setSmallPreviewVisible(false);
        setLargePreviewVisible(false);
		
		setUserTopVisible(false);
		
		if (callSession.callData.connected){
            onCallEnd();
            this.onRefresh();
        } else{
            this.showStatus(UiUtils.getFormatted(R.string.calling_incomecall_request,
                R.string.calling_chat_model_video));
		    setControlsVisible(false);
        }
	}

    /**
     * Switches from the ringing or dialing layout to the active layout: stops and hides the album,
     * shows network warning level 1, camera switch and controls, keeps only the refuse button,
     * enables hang-up on first use, and moves user info to the top bar.
     */
    @Override
	public void onCallEnd() {
        albumView.stop();
        albumView.setVisibility(View.GONE);
        isRunning = false;

        showNetworkWarning(true, 1);

        setSwitchCameraVisible(true);
        setSwitchVisible(true);

        hideStatus();

        setControlsVisible(true);
        //终态设置相应的按钮显示状态
        setRefuseVisible(true);
        setAcceptVisible(false);

        //首次进入通话时启用挂断按钮
        enableOverlayOnce();

        setUserTopVisible(true);
	}

    /**
     * Shows both containers and reattaches renderers from the session's current state. When local
     * video exists, swapPreviews(false) puts it in the large container, and if the camera is muted
     * or local video hidden, whichever container holds it (judged by swapped) is hidden. Remote
     * video is bound only when the session reports it.
     */
    @Override
    public void onRefresh()
    {
        setBottomVisible(true);

        setSmallPreviewVisible(true);
        setLargePreviewVisible(true);
        
        //状态显示
        callSession.refreshStatus();

        //本地渲染
        if (callSession.hasLocalVideo())
        {
            callSession.setLocalRenderer(previewRenderer);
            swapPreviews(false);
            if (callSession.isCameraMuted() || callSession.isLocalVideoHidden())
            {
                if (swapped){
                    setSmallPreviewVisible(false);
                } else {
                    setLargePreviewVisible(false);
                }
            }
        }

        //远端渲染
        if (callSession.hasRemoteVideo())
        {
            callSession.setRemoteRenderer(videoRenderer);
        }
    }

    
    /**
     * Dialing layout for an outgoing call: status text, controls off, refuse only, previews hidden
     * until the session reports remote video, which then fills the large container.
     */
    @Override
    public void onUpdate(){
        setSwitchCameraVisible(false);

        showStatus(UiUtils.getFormatted(R.string.calling_dial_start, R.string.calling_chat_model_video));

        showNetworkWarning(false, 1);
        
        setControlsVisible(false);

        setRefuseVisible(true);
        setAcceptVisible(false);

        setUserTopVisible(true);

        setSmallPreviewVisible(false);
        setLargePreviewVisible(false);
        
        callSession.refreshStatus();

        if (callSession.hasRemoteVideo()){
            setLargePreviewVisible(true);
            callSession.setRemoteRenderer(videoRenderer);
        }
    }

    /**
     * The top bar and the centred user block are shown one at a time; the centred block goes
     * INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    private void setUserTopVisible(boolean isVisible){
        if (isVisible){
            this.userTopLayout.setVisibility(View.VISIBLE);
            this.userMainLayout.setVisibility(View.INVISIBLE);
        } else{
            this.userTopLayout.setVisibility(View.GONE);
            this.userMainLayout.setVisibility(View.VISIBLE);
        }
    }
    
    private void setSmallPreviewVisible(boolean isVisible){
        this.smallPreviewLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void setLargePreviewVisible(boolean isVisible){
        this.largePreviewLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * true puts the local preview small and the remote video large; false does the reverse. The
     * flag is stored in swapped, which toggleCamera, onRefresh and the small-preview click all
     * read.
     */
    private void swapPreviews(boolean val)
    {
        if (val) {
            attachSmallRenderer(previewRenderer);
            attachLargeRenderer(videoRenderer);
        }
        else
        {
            attachSmallRenderer(videoRenderer);
            attachLargeRenderer(previewRenderer);
        }
        swapped = val;
    }

    private void setSwitchCameraVisible(boolean isVisible){
        if (this.switchCameraView != null){
            this.switchCameraView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void setControlsVisible(boolean isVisible){
        switchCameraBtn.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        giftBtn.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void setBottomVisible(boolean isVisible){
        this.mainLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }


    /**
     * Enables hang-up only on the first call while isConnected is still false; later calls just
     * keep isConnected true.
     */
    private void enableOverlayOnce(){
        if (!isConnected && hangupBtn != null){
            hangupBtn.setEnabled(true);
        }
        isConnected = true;
    }

    /**
     * A SurfaceView can have only one parent, so it is removed from its current container before
     * being added. Media overlay is off so the large surface sits below the small one.
     */
    private void attachLargeRenderer(SurfaceView renderer) {
        if (renderer.getParent() != null){
            ((ViewGroup)renderer.getParent()).removeView(renderer);
        }
        largePreviewLayout.addView(renderer);
        renderer.setZOrderMediaOverlay(false);
    }

    /**
     * Media overlay is on so this surface is drawn above the large surface. The small container is
     * also made visible here, whatever its previous state.
     */
    private void attachSmallRenderer(SurfaceView renderer) {
        if (renderer.getParent() != null){
            ((ViewGroup)renderer.getParent()).removeView(renderer);
        }
        smallPreviewLayout.addView(renderer);
        renderer.setZOrderMediaOverlay(true);
        this.smallPreviewLayout.setVisibility(View.VISIBLE);
    }

    
    @Override
    public void onViewCancelled(View v)
    {
    }

    /**
     * Press and release of a CallControlBtn both go to handleControlButton, with ON and OFF; other
     * views are ignored.
     */
    @Override
    public void onViewPressed(View v)
    {
        if (v instanceof CallControlBtn)
        {
            handleControlButton((CallControlBtn)v, ToggleState.ON);
        }
    }

    @Override
    public void onViewReleased(View v)
    {
        if (v instanceof CallControlBtn)
        {
            handleControlButton((CallControlBtn) v, ToggleState.OFF);
        }
    }

    // toggle camera
    private void toggleCamera()
    {
        // Flips the mute state, opens or closes the camera to match, and shows or hides the
        // container that holds the local preview: the small one when swapped is true, the large
        // one otherwise.
        if (callSession != null)
        {
            if (callSession.isCameraMuted())
            {
                callSession.setCameraMuted(false);
                this.callSession.openCamera();
                if (swapped){
                    setSmallPreviewVisible(true);
                } else {
                    setLargePreviewVisible(true);
                }
            }
            else
            {
                callSession.setCameraMuted(true);
                this.callSession.closeCamera();
                if (swapped){
                    setSmallPreviewVisible(false);
                } else {
                    setLargePreviewVisible(false);
                }
            }
        }
    }

    // onPress or onRelease for control btns
    public void handleControlButton(CallControlBtn button, ToggleState state)
    {
        // isOn is used only by id 8, so the beauty panel follows the button's toggle state; the
        // other ids act on both press and release.
        boolean isOn = (state == ToggleState.ON);
        
        switch (button.getMenuId()) {
            case 3:
                showGiftDialog();
                break;
            case 4:
                finishCall();
                break;
            case 5:
                // Accept (id 5) depends on calcChargeMinutes: 0 accepts, 1 opens a payment dialog
                // with a low-balance title, 2 ends the call. Any other value does nothing.
                switch (this.calcChargeMinutes()){
                    case 0: {
                        acceptIncomingVideo();
                        break;
                    }
                    case 1: {
                        PaymentDialog dlg = new PaymentDialog(getContext(), 1);
                        dlg.setTitleText(UiUtils.getString(R.string.chating_talk_no_meny_tip));
                        dlg.show();
                        break;
                    }
                    case 2:
                        this.finishCall();
                        break;
                }
                break;
            case 1:
                toggleCamera();
                break;
            case 8:
                setBeautyPanelVisible(isOn);
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onClick(View v){
    	switch (v.getId())
    	{
            //切换摄像头
            case R.id.callchat_btn_switch_carmer:
                // Camera switching is ignored until the session is connected.
                if (this.callSession != null && this.callSession.isConnected()){
                    this.callSession.switchCamera();
                }
                break;
            // Floating-window mode needs the draw-over-apps permission. From Android M it is
            // checked with Settings.canDrawOverlays, on older versions with OverlayPermissionUtil.
            // If missing, a hint is shown and the overlay settings screen opened; the user must
            // tap again after granting it.
            case R.id.callchat_btn_switch_ui:
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                {
                    if (Settings.canDrawOverlays(getContext())){
                        this.bindSuspensionBall();
                    }
                    else {
                        DialogHelper.showTip(getContext(), UiUtils.getString(com.torleto.jtycore.R.string.permission_suspension_ball_hint));
                        SettingsNavigator.openOverlaySettings(getContext());
                    }
                } else {
                    boolean isGranted = OverlayPermissionUtil.checkPermission(getContext());

                    if (isGranted){
                        this.bindSuspensionBall();
                    }else {
                        DialogHelper.showTip(getContext(), UiUtils.getString(com.torleto.jtycore.R.string.permission_suspension_ball_hint));
                        SettingsNavigator.openOverlaySettings(getContext());
                    }
                }
                break;
    		// 控制显示隐藏按钮布局显示
    		case R.id.large_size_preview:
                if (this.callSession != null && this.callSession.isConnected()){
                    if (mainLayout.getVisibility() == View.VISIBLE){
                        mainLayout.setVisibility(View.GONE);
                    } else{
                        mainLayout.setVisibility(View.VISIBLE);
                    }
                }
    			break;
    		// While connected, each tap on the small preview swaps the two renderers by inverting
    		// swapped.
    		case R.id.small_size_preview:
                if (this.callSession != null && this.callSession.isConnected()){
                    //大小屏交换
                    if (swapped)
                    {
                        swapPreviews(false);
                    }
                    else
                    {
                        swapPreviews(true);
                    }
                }
    			break;
    		default:
    		    // Ids not handled here, such as the base class's own buttons, fall through to the
    		    // base click handling.
    		    super.onClick(v);
    			break;
    	}
    }
    
    /**
     * Creates the connection once and reuses it on later binds. When the service connects it is
     * given the host context and the peer's timestamp, then shows the floating video.
     * BIND_AUTO_CREATE starts the service if needed, and moving the task to the back leaves only
     * the floating window visible.
     */
    public void bindSuspensionBall(){
        if (this.ballConnection == null){
            this.ballConnection =  new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    VideoSuspensionBallService.VideoBallBinder binder1 = (VideoSuspensionBallService.VideoBallBinder)binder;
                    ballService = binder1.getService();
                    ballService.setHostContext(getContext());
                    ballService.setPeerId(userDetail.timestamp);
                    ballService.showVideo();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            };
        }
        Intent it = new Intent(getContext(), VideoSuspensionBallService.class);
        getActivity().bindService(it, this.ballConnection, Service.BIND_AUTO_CREATE);
        getActivity().moveTaskToBack(true);
    }

    /**
     * Only an incoming video call in the INCOMING_VIDEO_CALLING state is accepted here, with a
     * connecting status shown first; the audio-to-video state currently takes no action.
     */
    private void acceptIncomingVideo() {
        if (callSession.callState == CallStateEnum.INCOMING_VIDEO_CALLING) {
            this.showStatusRes(R.string.calling_chat_connecting);
            callSession.acceptCall();
        } else{
            CallStateEnum cse = CallStateEnum.INCOMING_AUDIO_TO_VIDEO;

            if (callSession.callState == cse) {
                //客户端请求从音频转份到视频
            }
        }
    }
    
    @Override
    public void onMessage(Message msg)
    {
        // The base class gets the first chance; only messages it leaves unhandled reach the codes
        // below.
        if (handleMessage(msg))
        {
            return;
        }

        // 910 binds and shows remote video large; 911 binds local video and puts it large; 907
        // shows the network warning at the Integer level in obj; 906 redraws peer info; 903
        // refreshes renderers; 896 moves to the active layout; 912 does that and also rebinds
        // remote video.
        switch (msg.what)
        {
            case 910:
                callSession.setRemoteRenderer(videoRenderer);
                setLargePreviewVisible(true);
                break;
            case 911:
                callSession.setLocalRenderer(previewRenderer);
                swapPreviews(false);
                break;
            case 907:
                if (msg.obj != null && msg.obj instanceof Integer) {
                    this.showNetworkWarning(true, (int) msg.obj);
                }
                break;
            case 906:
                setupLayout();
                break;
            case 903:
                this.onRefresh();
                break;
            case 896:
                this.onCallEnd();
                break;
            case 912:
                this.onCallEnd();
                callSession.setRemoteRenderer(videoRenderer);
                break;
        }
    }

    //***************美颜相关
    private VideoEffect.FilterType filterType = VideoEffect.FilterType.none;
    private float smoothLevel = 0.5f;// 磨皮等级
    private int faceLevel = 5;// 瘦脸等级
    private float brightnessLevel = 1.0f;// 美白等级（亮度）

    /**
     * Events from the beauty panel: 1 saves all four values and closes the panel, 2–3 and 5–6
     * apply smoothing, face, filter or brightness to the session live, 4 closes without saving.
     * Closing also resets the beauty button to OFF so its toggle matches the hidden panel.
     */
    IntEventCallback beautyListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int event, Object obj) {
            switch (event){
                case 1:
                    UserSettingsDao.setText14(CallChatVideoView.this.filterType.name());
                    // smoothLevel is kept on the 0–10 seek bar scale and stored divided by 10;
                    // e.g. bar 5 is stored and sent as 0.5, and loadBeautySettings multiplies it
                    // back to 5.
                    UserSettingsDao.setValue12(smoothLevel / 10f);
                    UserSettingsDao.setLevel13(faceLevel);
                    UserSettingsDao.setValue15(brightnessLevel);

                    DialogHelper.showTip(getContext(), UiUtils.getString(R.string.tip_save_success));
                    //回收美颜按键状态
                    switchCameraBtn.setState(ToggleState.OFF);
                    setBeautyPanelVisible(false);
                    break;
                //磨皮
                case 2:
                    smoothLevel = (float) obj;
                    if (CallChatVideoView.this.callSession != null){
                        CallChatVideoView.this.callSession.setSmoothLevel(smoothLevel / 10f);
                    }
                    break;
                //瘦脸
                case 3:
                    faceLevel = (int)obj;
                    if (CallChatVideoView.this.callSession != null){
                        CallChatVideoView.this.callSession.setFaceLevel(faceLevel);
                    }
                    break;
                case 4:
                    //回收美颜按键状态
                    switchCameraBtn.setState(ToggleState.OFF);
                    setBeautyPanelVisible(false);
                    break;
                case 5:
                    if (obj != null && obj instanceof VideoEffect.FilterType){
                        filterType = (VideoEffect.FilterType) obj;
                        if (CallChatVideoView.this.callSession != null){
                            CallChatVideoView.this.callSession.setFilterType(CallChatVideoView.this.filterType);
                        }
                    }
                    break;
                //美白
                case 6:
                    // Maps the seek bar to brightness as value/10 + 0.5; e.g. bar 5 gives 1.0, bar
                    // 0 gives 0.5. loadBeautySettings inverts this with (level − 0.5) × 10.
                    brightnessLevel = ((float)obj)/10f + 0.5f;

                    if (CallChatVideoView.this.callSession != null){
                        CallChatVideoView.this.callSession.setBrightness(brightnessLevel);
                    }
                    break;
            }
        }
    };

    /**
     * Restores stored beauty values into the fields and seek bars and registers the panel
     * listener. The filter name is parsed with Enum.valueOf, so the stored text must match a
     * FilterType constant. The face seek bar is set one below the stored face level. The session
     * is updated only if it already exists.
     */
    private void loadBeautySettings(){
        filterType = VideoEffect.FilterType.valueOf(UserSettingsDao.getText14());
        beautyLayout.setSeekBarLayout(filterType.name());
        beautyLayout.setFilterType(filterType);
        if (this.callSession != null){
            this.callSession.setFilterType(this.filterType);
        }
        smoothLevel = UserSettingsDao.getValue12()*10f;
        beautyLayout.setSeekBar1((int)smoothLevel);
        faceLevel = UserSettingsDao.getLevel13();
        beautyLayout.setSeekBar2(faceLevel - 1);
        brightnessLevel = UserSettingsDao.getValue15();
        beautyLayout.setSeekBar3((int)((brightnessLevel - 0.5)*10));
        beautyLayout.setListener(beautyListener);
    }

    private void setBeautyPanelVisible(boolean isVisible){
        this.beautyLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Drags the small preview around the screen, keeping it inside edgeMargins, and treats a short
     * touch as a click. The listener always returns true, so it consumes every event of the
     * gesture.
     */
    private View.OnTouchListener previewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int rawX = (int) event.getRawX();
            int rawY = (int) event.getRawY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = rawX;
                    touchDownY = rawY;

                    int[] locates = new int[2];
                    smallPreviewLayout.getLocationOnScreen(locates);
                    touchOffsetX = rawX - locates[0];
                    touchOffsetY = rawY - locates[1];

                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves of under 10 px from the down point in both axes are ignored, so a
                    // slightly shaky tap does not move the preview.
                    if (Math.max(Math.abs(touchDownX - rawX), Math.abs(touchDownY - rawY)) < 10){
                        break;
                    }
                    // Margins are 10 dp left and right, 20 dp top and 70 dp bottom, converted to
                    // pixels once.
                    if (edgeMargins == null) {
                        edgeMargins = new Rect(ScreenAdapter.dpToPxInt(10), ScreenAdapter.dpToPxInt(20),
                            ScreenAdapter.dpToPxInt(10), ScreenAdapter.dpToPxInt(70));
                    }

                    // Clamps horizontally: e.g. with a 1080 px screen, 300 px preview and 30 px
                    // right margin, the left edge can go no further than 1080 − 300 − 30 = 750.
                    int left = 0;
                    if (rawX - touchOffsetX <= edgeMargins.left) {
                        left = edgeMargins.left;
                    } else if (rawX - touchOffsetX + v.getWidth() >= ScreenAdapter.screenWidth - edgeMargins.right) {
                        left = ScreenAdapter.screenWidth - v.getWidth() - edgeMargins.right;
                    } else {
                        left = rawX - touchOffsetX;
                    }

                    int top = 0;
                    if (rawY - touchOffsetY <= edgeMargins.top) {
                        top = edgeMargins.top;
                    } else if (rawY - touchOffsetY + v.getHeight() >= ScreenAdapter.screenHeight - edgeMargins.bottom) {
                        top = ScreenAdapter.screenHeight - v.getHeight() - edgeMargins.bottom;
                    } else {
                        top = rawY - touchOffsetY;
                    }

                    // The cast assumes the small preview's parent is a FrameLayout. Clearing
                    // gravity makes the margins position it from the top-left corner.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
                    layoutParams.gravity = Gravity.NO_GRAVITY;
                    layoutParams.leftMargin = left;
                    layoutParams.topMargin = top;

                    v.setLayoutParams(layoutParams);
                    break;
                case MotionEvent.ACTION_UP:
                    // A release more than 5 px from the down point ends a drag and is not a tap; a
                    // release within 5 px runs the same swap as a click on the small preview.
                    if (Math.max(Math.abs(touchDownX - rawX), Math.abs(touchDownY - rawY)) > 5){
                        break;
                    }
                    onClick(smallPreviewLayout);
                    break;
                default:
                    break;
            }
            return true;
        }
    };
    
    public CallChatVideoView getCallView(){
    	return this;
    }

    /**
     * Plays the gift animation only in video chats and only when the gift has a non-empty
     * animation URL. oneShot is cleared before each show.
     */
    public void onGiftInfo(ItemDetail gift)  {
        if (this.callSession.callData.chatType.equals(CallChatTypeEnum.VIDEO)
                && !StringUtils.isEmptySafe(gift.animUrl)){
            if (this.giftAnimation != null){
                this.giftAnimation.oneShot = false;
                this.giftAnimation.showGift(gift.animUrl, false);
            }
        }
    }

    /**
     * When returning from floating mode while connected, a new local renderer is created and
     * bound, remote video goes small and local preview large, and swapped is set to false to
     * match. The floating video is then hidden, the service unbound and the connection cleared, so
     * this runs once per floating session.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (this.ballConnection != null){
            if (this.callSession != null && this.callSession.isConnected()){
                this.previewRenderer = new CallChatSurfaceViewRenderer(getContext());
                this.callSession.setLocalRenderer(previewRenderer);
                this.smallPreviewLayout.removeAllViews();
                this.attachSmallRenderer(videoRenderer);
                this.largePreviewLayout.removeAllViews();
                this.attachLargeRenderer(previewRenderer);
                swapped = false;
                setLargePreviewVisible(true);
            }
            //关闭绑定
            if (this.ballService != null){
                this.ballService.hideVideo();
            }
            getActivity().unbindService(this.ballConnection);
            this.ballConnection = null;
        }
    }

    @Override
    public CallChatBase getOwner(){
        return this.getCallView();
    }
}

/*
 * Shows a live front-camera preview with beauty, filter and contrast effects and saves the chosen
 * values to user settings. Once camera permission is granted, startPreview loads the saved values
 * into the slider panel, starts the AVChat engine and installs frameFilter, which runs every
 * captured frame through a lazily created VideoEffect. Slider events arrive in layoutListener and
 * update both the fields and the live effect. The UI thread and the frame thread share
 * videoEffect, effectReady, filterApplied and framesToSkip, so the page's monitor guards creating
 * and releasing the effect. markFinished undoes the engine setup and releases the effect.
 */
package com.torleto.client.ui.userinfo;

import android.content.res.Configuration;
import android.os.Build;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.raldedor.packet.R;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.platform.device.PermissionManager;
import com.torleto.client.platform.p2pCall.bridge.CallChatSurfaceViewRenderer;
import com.torleto.client.platform.p2pCall.bridge.CallStateAdapter;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.BeautyLayout;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.tools.UiUtils;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.nimlib.sdk.avchat.video.AVChatCameraCapturer;
import com.netease.nimlib.sdk.avchat.video.AVChatVideoCapturerFactory;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.VideoEffectFactory;

/**
 * 美颜/滤镜
 */
public class BeautyFilterPage extends BaseUiView {

    /**
     * Current filter, read by the frame thread whenever filterApplied is false; it is stored by
     * its enum name.
     */
    VideoEffect.FilterType filterType = VideoEffect.FilterType.none;
    /**
     * Kept on the slider's 0–10 scale; the effect and the settings store get it divided by 10, so
     * 5 becomes 0.5.
     */
    private float filterLevel = 0.5f;
    private int beautyLevel = 5;
    private float contrast = 1.0f;
    /**
     * False means the next processed frame must first push filterType into the effect, and that
     * frame is passed through unfiltered.
     */
    private boolean filterApplied = false;

    private int frameWidth;
    private int frameHeight;
    /**
     * Set only after initVideoEffect finishes; the frame filter returns frames untouched until
     * then.
     */
    private boolean effectReady = false;
    /**
     * Counts frames still to drop after a resolution change; resetSkipFrames sets it to 2 and the
     * frame filter decrements it.
     */
    private int framesToSkip = 0;
    private VideoEffect videoEffect = null;

    private BeautyLayout beautyLayout;
    private LinearLayout layoutShow;

    private CallChatSurfaceViewRenderer previewRenderer;
    /**
     * The next click on the preview sets the panel to this state and then flips it, so the first
     * click hides the panel and the second shows it again.
     */
    private boolean beautyVisible = false;

    public BeautyFilterPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object object) {
        inflateLayout(R.layout.view_user_beauty);

        // 初始化视图
        initViews();

        // 初始化美颜滤镜
        PermissionManager permissionManager = PermissionManager.from(this);
        // Only the camera is requested. The listener's event 1 means it was granted; any other
        // event shows the permission hint and never starts the preview.
        permissionManager.withCamera();
        if (permissionManager.hasAllPermissions()) {
            startPreview();
        }else {
            permissionManager.setListener(new TripleArgEventCallback() {
                @Override
                public void onTripleEvent(int event, Object a, Object b, Object c) {
                    if (event == 1) {
                        startPreview();
                    }else {
                        DialogHelper.showTip(getContext(), UiUtils.getString(com.torleto.jtycore.R.string.jurisdiction_hint));
                    }
                }
            }).request();
        }

        // 绑定事件
        bindListeners();
    }

    private void initViews() {
        beautyLayout  = (BeautyLayout) findView(R.id.bl_layout);
        beautyLayout.setBg(2);
        layoutShow    = (LinearLayout) findView(R.id.layout_show);
    }

    private void startPreview() {
        // valueOf throws if the stored text is not a FilterType name, so the store must hold a
        // name written by the confirm branch below.
        filterType = VideoEffect.FilterType.valueOf(UserSettingsDao.getText14());
        beautyLayout.setSeekBarLayout(filterType.name());
        beautyLayout.setFilterType(filterType);
        filterLevel = UserSettingsDao.getValue12() * 10;
        beautyLayout.setSeekBar1((int)filterLevel);
        beautyLevel = UserSettingsDao.getLevel13();
        // The slider is zero-based, so beauty level 5 shows as position 4.
        beautyLayout.setSeekBar2(beautyLevel - 1);
        contrast = UserSettingsDao.getValue15();
        // Inverse of the contrast mapping in layoutListener: contrast 1.0 gives position 10 × 0.5
        // = 5.
        beautyLayout.setSeekBar3((int) (10 * (contrast - 0.5)));

        // RTC is enabled first, and the capturer and parameters are installed before video is
        // enabled and the preview starts.
        AVChatManager.getInstance().enableRtc();

        // 配置采集参数
        AVChatCameraCapturer mVideoCapturer = AVChatVideoCapturerFactory.createCameraCapturer(true);
        AVChatManager.getInstance().setupVideoCapturer(mVideoCapturer);

        AVChatParameters avChatParameters = new AVChatParameters();
        avChatParameters.setString(AVChatParameters.KEY_VIDEO_ENCODER_MODE, "media_codec_software");
        avChatParameters.setString(AVChatParameters.KEY_VIDEO_DECODER_MODE, "media_codec_auto");
        // Writes the quality straight to the manager rather than into avChatParameters.
        setVideoQuality();
        avChatParameters.setInteger(AVChatParameters.KEY_VIDEO_FRAME_RATE, 15);
        avChatParameters.setInteger(AVChatParameters.KEY_VIDEO_FIXED_CROP_RATIO, 1);
        avChatParameters.setBoolean(AVChatParameters.KEY_VIDEO_ROTATE_IN_RENDING, false);

        // Portrait gives orientation 0 and every other orientation gives 1.
        int videoOrientation = getResources2().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 1;
        avChatParameters.setInteger(AVChatParameters.KEY_VIDEO_CAPTURE_ORIENTATION, videoOrientation);

        // Without this flag frameFilter would not be called, and no effect would reach the
        // preview.
        avChatParameters.setBoolean(AVChatParameters.KEY_VIDEO_FRAME_FILTER, true);

        AVChatManager.getInstance().setParameters(avChatParameters);
        // frameFilter is registered before the preview starts so that the first frames already
        // pass through it.
        AVChatManager.getInstance().observeAVChatState(frameFilter, true);
        AVChatManager.getInstance().enableVideo();
        AVChatManager.getInstance().startVideoPreview();

        previewRenderer = new CallChatSurfaceViewRenderer(getContext());
        addPreviewView(previewRenderer);
        // markFinished calls this again with 0 to detach the renderer.
        AVChatManager.getInstance().setupLocalVideoRender(previewRenderer, false, 2);
    }

    IntEventCallback layoutListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int event, Object obj) {
            switch (event) {
                case 1: // 确认
                    // 添加数据
                    UserSettingsDao.setText14(filterType.name());
                    UserSettingsDao.setValue12(filterLevel / 10);
                    UserSettingsDao.setLevel13(beautyLevel);
                    UserSettingsDao.setValue15(contrast);
                    DialogHelper.showTip(getContext(), UiUtils.getString(R.string.tip_save_success));
                    getBaseActivity().finish();
                    break;
                case 4: // 返回
                    getBaseActivity().finish();
                    break;
                case 5: // 滤镜
                    // Choosing none releases the effect under the page lock. The next frame then
                    // builds a new one through initVideoEffect. Clearing filterApplied makes the
                    // frame thread apply the new type on its next processed frame.
                    if (obj != null && obj instanceof VideoEffect.FilterType) {
                        filterType = (VideoEffect.FilterType) obj;
                        if (filterType == VideoEffect.FilterType.none) {
                            synchronized (BeautyFilterPage.this) {
                            if (videoEffect != null) {
                                videoEffect.filterUnInit();
                                videoEffect.unInit();
                                videoEffect = null;
                            }
                            effectReady = false;
                            }
                        }
                        filterApplied = false;
                    }
                    break;
                case 2: // 滤镜等级
                    // Slider values arrive as a boxed Float or Integer, so the casts here must
                    // match what BeautyLayout sends.
                    filterLevel = (float) obj;
                    if (videoEffect != null) {
                        videoEffect.setFilterLevel(filterLevel / 10);
                    }
                    break;
                case 3: // 美颜等级
                    beautyLevel = (int) obj;
                    if (videoEffect != null) {
                        videoEffect.setBeautyLevel(beautyLevel);
                    }
                    break;
                case 6: // 对比度
                    // Maps slider position p to 0.5 + p/10, so position 5 gives contrast 1.0.
                    contrast = 0.5f + ((float) obj / 10);
                    if (videoEffect != null) {
                        videoEffect.setContrast(contrast);
                    }
                    break;
            }
        }
    };

    /** ************************ 逻辑业务 ****************************/


    private void bindListeners() {
        // 为顶部bar设置监听器
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                    case R.id.layout_show:
                        beautyLayout.setVisibility(beautyVisible ? View.VISIBLE : View.GONE);
                        beautyVisible = !beautyVisible;
                        break;
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(listener);
        layoutShow.setOnClickListener(listener);

        beautyLayout.setListener(layoutListener);
    }


    /**
     * Detaches the view from any former parent first, because addView throws if the view already
     * has one.
     */
    private void addPreviewView(SurfaceView view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        layoutShow.addView(view);

        view.setZOrderMediaOverlay(false);
    }

    private CallStateAdapter frameFilter = new CallStateAdapter() {
        @Override
        public boolean onVideoFrameFilter(AVChatVideoFrame frame, boolean maybeDualInput) {
            try {
                // Returning true with no other change leaves the frame as it was; this also covers
                // null frames and versions before KitKat.
                if (frame == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    return true;
                }

                // The effect is created lazily on the frame thread, so it is built on the thread
                // that uses it.
                if (videoEffect == null) {
                    // 延迟效果初始化
                    initVideoEffect();
                }

                if (!effectReady) {
                    return true;
                }

                synchronized (BeautyFilterPage.this) {
                if (videoEffect != null) {
                    // A size change makes the next two converted frames return false before their
                    // data is copied back.
                    if (frameWidth != frame.width || frameHeight != frame.height) {
                        // 分辨率改变
                        frameWidth = frame.width;
                        frameHeight = frame.height;
                        resetSkipFrames();
                    }

                    VideoEffect.DataFormat dataFormat = toDataFormat(frame.format);
                    if (dataFormat != null) {
                        // Converts the camera frame to RGBA with the effect applied; toDataFormat
                        // limits the input to formats 13 and 1.
                        byte[] rgbaData = videoEffect.filterBufferToRGBA(dataFormat, frame.data, frame.width, frame.height);

                        if (!filterApplied) {
                            // 首次设置滤镜类型，本帧不做处理
                            filterApplied = true;
                            videoEffect.setFilterType(filterType);
                            return true;
                        }

                        if (rgbaData != null) {
                            VideoEffect.YUVData[] yuvData = videoEffect.TOYUV420(rgbaData, VideoEffect.DataFormat.RGBA,
                                    frame.width, frame.height, frame.rotation, 90, frame.width, frame.height, false, true);
                            if (yuvData != null) {
                                synchronized (this) {
                                    // Post-decrement: with a value of 2, two frames return false,
                                    // and after that the counter goes below zero and every frame
                                    // goes through.
                                    if (framesToSkip-- > 0) {
                                        return false;
                                    }
                                }

                                // 将处理后的图像拷贝到原来的数据结构
                                System.arraycopy(yuvData[0].data, 0, frame.data, 0, yuvData[0].data.length);
                                frame.width = yuvData[0].width;
                                frame.height = yuvData[0].height;
                                frame.dataLen = yuvData[0].data.length;
                                frame.rotation = 0;
                                frame.format = 1;
                            }
                        }
                    }
                }
                }
            } catch (Exception e) {
            }

            return true;
        }
    };

    /**
     * Runs on the frame thread while holding the page monitor, so it cannot overlap the release in
     * layoutListener. It seeds the effect from the current fields, with the filter level scaled
     * down by 10.
     */
    private synchronized void initVideoEffect() {
        if (videoEffect == null) {
            videoEffect = VideoEffectFactory.getVCloudEffect();
            videoEffect.init(getBaseActivity(), true, false);
            videoEffect.setFilterLevel(filterLevel / 10);
            videoEffect.setBeautyLevel(beautyLevel);
            videoEffect.setContrast(contrast);
            effectReady = true; // 特效初始化完成
        }
    }

    /**
     * Unknown format codes return null, and the frame filter then skips processing.
     */
    private VideoEffect.DataFormat toDataFormat(int format) {
        switch (format) {
            case 13:
                return VideoEffect.DataFormat.NV21;
            case 1:
                return VideoEffect.DataFormat.YUV420;
        }
        return null;
    }

    protected synchronized void resetSkipFrames() {
        framesToSkip = 2;
    }

    private void setVideoQuality() {
        // The stored value is matched against 480 and 720; any other value, 0 included, takes the
        // default branch.
        int resolution = ConfigStore.getDelay();
        switch (resolution) {
            case 480:
                AVChatManager.getInstance().setParameter(AVChatParameters.KEY_VIDEO_QUALITY, 4);
                break;
            case 720:
                AVChatManager.getInstance().setParameter(AVChatParameters.KEY_VIDEO_QUALITY, 5);
                break;
            default:
                AVChatManager.getInstance().setParameter(AVChatParameters.KEY_VIDEO_QUALITY, 6);
                break;
        }

    }

    @Override
    public void markFinished() {
        super.markFinished();

        // Undoes startPreview in roughly reverse order; the observer is removed last and the
        // effect released after that.
        AVChatManager.getInstance().setupLocalVideoRender(previewRenderer, false, 0);
        AVChatManager.getInstance().setParameter(AVChatParameters.KEY_VIDEO_FRAME_FILTER, false);
        AVChatManager.getInstance().stopVideoPreview();
        AVChatManager.getInstance().disableVideo();
        AVChatManager.getInstance().disableRtc();
        AVChatManager.getInstance().observeAVChatState(frameFilter, false);
        if (videoEffect != null) {
            videoEffect.filterUnInit();
            videoEffect.unInit();
            videoEffect = null;
        }
    }
}

/*
 * Drives the start screen: it shows the splash, may fade in a stored ad with a skip countdown,
 * loads settings and upgrade info, and then opens the main page. bindData inflates the layout,
 * finds the views, wires the clicks, reads the stored ad and calls initStartup. initStartup works
 * out the splash delay and calls startFlow with the stored core-data state. startFlow schedules
 * navigation, calls checkUpdateAndLoad, or both, and the load callback reports back only by
 * posting numbered messages to handler6. Navigation, animation, countdown and retry dialogs all
 * run in handler6, and onDestroy clears its queue.
 */
package com.torleto.client.ui.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.R;
import com.torleto.client.config.AppSettings;
import com.torleto.client.constant.AppController;
import com.torleto.client.constant.ChannelVersionGate;
import com.torleto.client.model.RetryPolicy;
import com.torleto.client.model.overt.ClientUpgrateInfo;
import com.torleto.client.platform.push.PushManager;
import com.torleto.client.service.ConfigService;
import com.torleto.client.storage.ParamTable;
import com.torleto.client.task.TaskFactory;
import com.torleto.client.task.TaskManager;
import com.torleto.client.tools.ConnectionUtils;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.StatusBarUtils;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.TextTagHelper;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.StringUtils;

public class SplashPresenter extends BaseUiView {

    //region Fields
    ImageView channelIcon, channelIconLong;


    RelativeLayout splashLayout;
    RelativeLayout adLayout;
    RelativeLayout jumpButton;
    ImageView adImage;
    TextView jumpText;
    ProgressBar progressBar;


    /**
     * Link opened when the ad image is tapped; it stays unset when there is no ad.
     */
    String adUrl;
    long delayMillis = 0;
    /**
     * Counts the retry dialogs shown after failed loads. It is reset to 0 when the alternative
     * dialog is shown or the exit prompt's callback reopens the retry dialog.
     */
    int retryCount = 0;

    boolean createShortcutFlag = false;

    /**
     * Set by message 0 and by onDestroy; once it is true, later loads do not post message 0 again.
     */
    boolean skipped = false;

    /**
     * Decides in startFlow between fading in the ad (message 5) and opening the main page directly
     * (message 1).
     */
    boolean hasAd = false;
    /**
     * Countdown length in seconds; replaced by the stored ad's maxRetries when that value is
     * positive.
     */
    int jumpSeconds = 3;

    LinearLayout rootLayout = null;

    public SplashPresenter(BaseActivity context) {
        super(context);
    }


    @Override
    public void bindData(Object obj) {
        // The views must exist before loadAdSplash loads into adImage, and hasAd must be set
        // before initStartup reaches startFlow.
        inflateLayout(R.layout.activity_start);
        initViews();
        initListeners();

        loadAdSplash();
        initStartup();
    }

    //region 生命周期

    Handler handler6 = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Message codes: 0 marks the start as skipped, 1 opens the main page, 2 shows a retry
            // dialog, 3 opens the main page and checks for an upgrade, 4 only checks for an
            // upgrade, 5 fades in the ad, 6 ticks the countdown and 7 hides the progress bar. The
            // no-argument Handler is bound to the looper of the thread that builds the presenter,
            // so these steps run there wherever they are posted from.
            switch (message.what) {
                case 0:
                    skipped = true;
                    break;
                case 1:
                    AppController.AppNavigator.openMainPage();
                    break;
                case 2:
                    int flow = message.arg1;
                    // Trace: the first failure shows the retry dialog and sets retryCount to 1,
                    // the second sets it to 2, and the third shows the alternative dialog and
                    // resets it to 0.
                    if (retryCount >= 2) {
                        SplashPresenter.this.showMiuiRetryDialog();
                        retryCount = 0;
                    } else {
                        SplashPresenter.this.showRetryDialog(flow);
                        retryCount++;
                    }
                    break;

                case 3:
                    AppController.AppNavigator.openMainPage();
                    AppController.AppNavigator.checkUpgrade();
                    break;
                case 4:
                    AppController.AppNavigator.checkUpgrade();
                    break;
                case 5:
                    adLayout.setAlpha(0f);
                    adLayout.setVisibility(View.VISIBLE);
                    // The ad fades in over 800 ms on top of the splash; the splash is hidden and
                    // the countdown starts only after the fade ends.
                    adLayout.animate().alpha(1f).setDuration(800).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            splashLayout.setVisibility(View.GONE);
                            handler6.sendMessage(handler6.obtainMessage(6, jumpSeconds));//开始倒计时
                        }
                    });
                    break;
                case 6:
                    int countdown = (int) message.obj;
                    // Trace with jumpSeconds 3: the first tick shows 2 and re-posts, one second
                    // later the next tick shows 1, and the tick after that opens the main page,
                    // about two seconds after the fade ends.
                    if (countdown > 1) {
                        countdown--;
                        jumpText.setText(com.torleto.platform.tools.UiUtils.formatString(R.string.app_jump, countdown));
                        handler6.sendMessageDelayed(handler6.obtainMessage(6, countdown), 1000);
                    } else {
                        handler6.sendEmptyMessage(1);//倒计时结束，进入首页
                    }
                    break;
                case 7:
                    progressBar.setVisibility(View.GONE);
                    break;
            }
            super.handleMessage(message);
        }
    };


    private void initViews() {
        splashLayout = (RelativeLayout) findView(R.id.layout_app_splash);
        adLayout = (RelativeLayout) findView(R.id.ad_layout);
        adImage = (ImageView) findView(R.id.iv_ad_img);
        jumpText = (TextView) findView(R.id.tv_jump);
        jumpButton = (RelativeLayout) findView(R.id.btn_jump);
        progressBar = (ProgressBar) findView(R.id.widgetview_dialogs_toast_load);

    }

    private void initListeners() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.btn_jump) {
                    // Clearing the queue first means no queued countdown tick or delayed
                    // navigation fires after this.
                    handler6.removeCallbacksAndMessages(null);//立即停止定时器
                    handler6.sendEmptyMessage(1);
                } else if (id == R.id.iv_ad_img) {
                    // A tap on the image does nothing unless the stored ad supplied a link.
                    if (!StringUtils.isEmptySafe(adUrl)) {
                        handler6.removeCallbacksAndMessages(null);//立即停止定时器
                        AppController.AppNavigator.openMainPage();//the next page, under the link page
                        DeepLinkRouter.handleLinkFull(getContext(), TextTagHelper.buildBaseUrl(adUrl), true, true, null);
                    }
                }
            }
        };

        adImage.setOnClickListener(onClickListener);
        jumpButton.setOnClickListener(onClickListener);

    }


    @Override
    public void onDestroy() {
        // Setting the flag also stops a load that finishes later from posting message 0.
        skipped = true;
        handler6.removeCallbacksAndMessages(null);//页面已销毁，不再跳转或倒计时
    }

    // endregion

    void startFlow(final int flow) {
        // Flows 1 and 2 schedule navigation after delayMillis whatever the load result; flows 0
        // and 1 load settings. So flow 1 does both, flow 2 only navigates, flow 0 navigates only
        // when the load reports back, and any other value does nothing.
        if (flow == 1 || flow == 2) {
            if (hasAd) {
                handler6.sendEmptyMessageDelayed(5, delayMillis);
            } else {
                handler6.sendEmptyMessageDelayed(1, delayMillis);//跳转UI
            }
        }
        if (flow == 0 || flow == 1) {
            // Only flow 0 can wait on the network prompt; its callback goes on with the load
            // whatever event it reports.
            if (flow == 0 && !NetworkState.isNetworkReady()) {
                UiUtils.showNetworkPrompt(getBaseActivity(), new IntEventCallback() {
                    @Override
                    public void onIntEvent(int e, Object tag) {
                        checkUpdateAndLoad(flow);
                    }
                }, 1);
            } else {
                checkUpdateAndLoad(flow);
            }
        }
    }

    /**
     * The work runs in the dispatcher's callback, started by dispatchDeferred, and reaches the
     * views only through messages to handler6.
     */
    void checkUpdateAndLoad(final int flow) {
        EventDispatcher pub = new EventDispatcher();
        pub.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage tls) {
                EventMessage resultTls = ConfigService.loadSettings(flow == 0);
                // Posted before the result is checked, so the progress bar hides on success and on
                // failure.
                handler6.sendEmptyMessage(7);//关闭进度条动画

                if ((Boolean) resultTls.getFirst()) {
                    if (ChannelVersionGate.isNotShieldedB()) {
                        ClientUpgrateInfo newClient = ConfigService.parseUpgradeInfo((JSONObject) null, true);
                        // Update states 1 and 2 lead to an upgrade check. Flow 0 also opens the
                        // main page itself (message 3); other flows rely on the navigation
                        // startFlow has already scheduled (message 4).
                        if (newClient != null && (newClient.m_updateState == 1 || newClient.m_updateState == 2)) {
                            if (flow == 0) {
                                handler6.sendEmptyMessage(3);
                            } else {
                                handler6.sendEmptyMessage(4);
                            }
                        } else {//无更新，立即启动
                            // With no update, flow 0 opens the main page now because startFlow
                            // scheduled nothing for it; other flows only mark the start as
                            // skipped.
                            if (flow == 0) {
                                handler6.sendEmptyMessage(1);
                            } else {
                                if (!skipped) {
                                    handler6.sendEmptyMessage(0);
                                }
                            }
                        }
                    } else {
                        if (flow == 0) {
                            handler6.sendEmptyMessage(1);
                        } else {
                            if (!skipped) {
                                handler6.sendEmptyMessage(0);
                            }
                        }
                    }
                    // the ad slots: the splash shows its ad from them at the next start
                    ConfigService.requestConfig(ParamTable.loadParam());


                } else {//网络错误提示重试
                    // On failure, flow 0 has no navigation scheduled, so it asks for a retry;
                    // other flows are already on their way to the main page.
                    TaskManager.getInstance().submitTask(TaskFactory.createCollectTask());
                    if (flow == 0) {
                        handler6.sendMessage(handler6.obtainMessage(2, flow));
                    } else {
                        if (!skipped) {
                            handler6.sendEmptyMessage(0);
                        }
                    }
                }
            }
        });
        pub.dispatchDeferred();
    }

    //endregion


    void initStartup() {
        // When push is disabled, the loading view and channel icon are shown. If updateChannelIcon
        // did not already set a positive delay, the splash then waits 2500 ms on special platforms
        // or 2000 ms otherwise. With push enabled, delayMillis stays 0 and navigation is posted
        // with no delay.
        if (!PushManager.isPushEnabled()) {
            findView(R.id.view_user_login_load).setVisibility(View.VISIBLE);
            updateChannelIcon(View.VISIBLE);
            if (delayMillis <= 0) {
                if (ChannelVersionGate.isPlatformSpecial()) {
                    delayMillis = 2500;
                } else {
                    delayMillis = 2000;
                }
            }
        }

        int state = AppSettings.getCoreDataState();
        startFlow(state);

        // The stored "shortcut" flag lets this step run only once while the flag is kept.
        if (createShortcutFlag && !AppSettings.getBoolean("shortcut", false)) {
            createShortcut();
            AppSettings.putBoolean("shortcut", true);//标记桌面快捷方式已添加
        }
    }

    void updateChannelIcon(int state) {
        if (channelIcon == null) {
            channelIcon = (ImageView) findView(R.id.view_user_login_channel_ico);
        }
        if (channelIconLong == null) {
            channelIconLong = (ImageView) findView(R.id.view_user_login_channel_ico_long);
        }
        // The connection code doubles as a drawable resource id. When it is positive, delayMillis
        // is also replaced by the retry delay, and isNoNetwork picks the long icon over the short
        // one. In every other case both icons are hidden.
        if (ConnectionUtils.isOffline()) {
            int resId = ConnectionUtils.getConnectionCode();
            if (resId > 0) {
                delayMillis = ConnectionUtils.getRetryDelay();
                if (ConnectionUtils.isNoNetwork()) {
                    channelIconLong.setImageResource(resId);
                    channelIconLong.setVisibility(state);
                } else {
                    channelIcon.setImageResource(resId);
                    channelIcon.setVisibility(state);
                }

                return;
            }
        }
        channelIcon.setVisibility(View.GONE);
        channelIconLong.setVisibility(View.GONE);

    }

    void showRetryDialog(final int flow) {
        PickDialog confirmDialog = new PickDialog(getBaseActivity());
        // The dialog can't be cancelled, so the user must pick retry or cancel; cancel leads to
        // the exit prompt.
        confirmDialog.setCancelable(false);
        confirmDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick dialogPick, PickDialog pickDialog, Object data, Object obj) {
                if (dialogPick == DialogPick.ok) {
                    startFlow(flow);
                } else {
                    showConfirmRetry();
                }
            }
        });
        confirmDialog.setButtonTextRes(com.torleto.jtycore.R.string.dialog_tautology, R.string.dialog_cancel);
        confirmDialog.setMessageRes(R.string.http_network_response);
        confirmDialog.show();
    }

    void showConfirmRetry() {
        AppController.showExitConfirm(getBaseActivity(), new IntEventCallback() {
            @Override
            public void onIntEvent(int e, Object tag) {
                // Returning from the exit prompt reopens the retry dialog for flow 0 with a fresh
                // count.
                showRetryDialog(0);
                retryCount = 0;
            }
        });
    }

    void showMiuiRetryDialog() {
        // Only MIUI gets the dialog with the alternative message; elsewhere the ordinary retry
        // dialog for flow 0 is shown and the count is reset.
        if (StatusBarUtils.isMiui()) {
            PickDialog confirmDialog = new PickDialog(getBaseActivity());
            confirmDialog.setCancelable(false);
            confirmDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                @Override
                public void onPick(DialogPick dialogPick, PickDialog pickDialog, Object data, Object obj) {
                    if (dialogPick == DialogPick.ok) {
                        startFlow(0);
                    } else {
                        showConfirmRetry();
                    }
                }
            });
            confirmDialog.setButtonTextRes(com.torleto.jtycore.R.string.dialog_tautology, R.string.dialog_cancel);
            confirmDialog.setMessageRes(R.string.http_network_response_miui);
            confirmDialog.show();
        } else {
            showRetryDialog(0);
            retryCount = 0;
        }
    }

    private void loadAdSplash() {
        RetryPolicy adSplash = AppSettings.getAppAdSplash();
        // An ad counts only when a stored entry exists with a non-empty tag. The tag is loaded as
        // the image, maxRetries sets the countdown seconds and endpoint becomes the tap link.
        if (adSplash != null && !StringUtils.isEmptySafe(adSplash.tag)) {
            hasAd = true;
            ImageLoaderUtil.loadUserHeaderWithSize(getContext(), adImage, adSplash.tag, 0, 0);
            if (adSplash.maxRetries > 0) {
                jumpSeconds = adSplash.maxRetries;
            }
            adUrl = adSplash.endpoint;
        }

    }

    private void createShortcut() {
    }
}

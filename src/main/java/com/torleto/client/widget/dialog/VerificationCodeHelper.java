/*
 * Runs the image-captcha step that must pass before an SMS code is sent, and drives the countdown
 * on the send button (anchorView). The constructor inflates the captcha input view and configures
 * a VerificationCodeSender; the captcha image is sized to the anchor's height once the anchor is
 * laid out. When the sender reports success, its info is decoded as a bitmap file and posted as
 * handler message 1, which shows a reusable PickDialog. Pressing OK runs verifyRequest, which asks
 * ConfigService to verify the typed code: success posts message 2 (tip, close, 60 s countdown) and
 * failure posts message 3. Message 5 ticks once per second and message 4 ends the countdown.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torleto.client.storage.UserInfoDao;
import com.torleto.client.model.param.VerificationCodeModelEnum;
import com.torleto.client.model.param.CodeRequest;
import com.torleto.client.model.param.PhoneLoginInfo;
import com.torleto.client.service.ConfigService;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.VerificationCodeSender;
import com.torleto.jtycore.R;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.Media.BitmapUtils;
import com.torleto.platform.tools.UiUtils;

/**
 * 获取图形验证码
 *
 */
public class VerificationCodeHelper {
    private Context context;
    // 获取短信验证码按钮，跟随倒计时更新文字和颜色
    private View anchorView;
    // 图形验证码输入布局
    private View codeView;
    /**
     * Filled from UserInfoDao.getCurrentData3 when the loader is set up; setAccount replaces it.
     * It is the phone number sent with each verification request.
     */
    private String account;
    // 编辑框
    private EditText codeEdit;
    // 图形验证码图片
    private ImageView codeImage;
    private ProgressBar loadingBar;
    /**
     * Created on the first successful image load and reused for later images.
     */
    private PickDialog imageCodeDialog;
    private VerificationCodeModelEnum codeModel;
    /**
     * Called with event 1 every time the loader answers, whether it succeeded or failed.
     */
    TripleArgEventCallback resultListener = null;

    /**
     * Remains 0 until the anchor's first layout pass.
     */
    private int imageHeight = 0;
    VerificationCodeSender imageCodeLoader = null;
    PhoneLoginInfo verifySettings = null;

    /**
     * 60 marks the first countdown tick, 0 means idle or finished, and values in between are
     * ticking.
     */
    int countdownSeconds = 0;

    /**
     * 创建并初始化相关组件
     */
    public VerificationCodeHelper(Context context, View anchorView, VerificationCodeModelEnum codeModel) {
        this.context = context;
        this.anchorView = anchorView;
        this.codeModel = codeModel;
        // Must exist before initView, because the layout listener registered there calls into this
        // loader.
        imageCodeLoader = new VerificationCodeSender();
        initView();
        initImageCodeLoader();
        bindImageClick();
    }

    /**
     * Returns this, so it can be chained onto the constructor.
     */
    public VerificationCodeHelper setResultListener(TripleArgEventCallback resultListener) {
        this.resultListener = resultListener;
        return this;
    }

    private void initView() {
        codeView = LayoutInflater.from(context).inflate(com.raldedor.packet.R.layout.layout_input_code, null);
        codeEdit = codeView.findViewById(com.raldedor.packet.R.id.layout_code_edit);
        codeImage = codeView.findViewById(com.raldedor.packet.R.id.layout_code_img);
        loadingBar = codeView.findViewById(com.raldedor.packet.R.id.widget_load);
        // The listener removes itself on first call, so sizing happens once. A 48 px anchor gives
        // a 48 px tall image, 110 px wide (48 × 2.3 = 110.4, truncated), and the loader is
        // prepared with 16.
        anchorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                imageHeight = anchorView.getMeasuredHeight();
                ViewGroup.LayoutParams params = codeImage.getLayoutParams();
                params.height = imageHeight;
                params.width = (int)(imageHeight * 2.3);
                codeImage.setLayoutParams(params);
                imageCodeLoader.prepareRequest(imageHeight / 3);
            }
        });
    }

    private void initImageCodeLoader() {
        account = UserInfoDao.getCurrentData3();
        verifySettings = new PhoneLoginInfo();
        // At construction the layout has not happened yet, so this receives 0; the layout listener
        // later calls prepareRequest again with a third of the real height.
        imageCodeLoader.prepareRequest(imageHeight);
        imageCodeLoader.setPhoneNumber(account);
        imageCodeLoader.setCountdown(1, 1);
        imageCodeLoader.setCodeModel(codeModel);
        imageCodeLoader.setCallback(new IntEventCallback() {
            @Override
            public void onIntEvent(int result, Object info) {
                // The progress bar is hidden and the image restored on both outcomes, undoing what
                // a tap on the image set.
                if (resultListener != null) {
                    resultListener.onTripleEvent(1, null, null, null);
                }
                loadingBar.setVisibility(View.GONE);
                codeImage.setVisibility(View.VISIBLE);
                if (result == 1) {
                    // On result 1, info holds a file path; the decoded bitmap goes through the
                    // handler, so the dialog is built in the handler's message processing.
                    Bitmap bit = BitmapUtils.decodeFile(info.toString());
                    handler.sendMessage(handler.obtainMessage(1, bit));
                } else {
                    // A failure with null info shows no tip.
                    if (info != null) {
                        DialogHelper.showTip(context, info.toString());
                    }
                }
            }
        });
        if (imageCodeLoader.isCounting()) {
            return;
        }
    }

    private void bindImageClick() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the captcha image requests a new one and shows the spinner until the
                // loader callback fires.
                if (view.getId() == com.raldedor.packet.R.id.layout_code_img) {
                    loadingBar.setVisibility(View.VISIBLE);
                    codeImage.setVisibility(View.GONE);
                    imageCodeLoader.sendCode();
                }
            }
        };
        codeImage.setOnClickListener(clickListener);
    }

    /**
     * 刷新验证码请求，通过回调刷新图片
     */
    public void refreshImageCode() {
        // Unlike tapping the image, this does not show the spinner; the result arrives through the
        // same callback.
        imageCodeLoader.sendCode();
    }

    public void setAccount(String account) {
        this.account = account;
        // Keeps the loader's phone number in step with the account used in the verify request.
        imageCodeLoader.setPhoneNumber(account);
    }

    /**
     * Messages: 1 shows a new captcha image, 2 handles a verified code, 3 handles a rejected code,
     * 4 resets the send button, and 5 is a countdown tick.
     */
    Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Bitmap bmp = (Bitmap) msg.obj;
                    // A null or recycled bitmap is skipped, but the dialog is still shown with the
                    // previous image.
                    if (bmp != null && !bmp.isRecycled()) {
                        codeImage.setImageBitmap(bmp);
                    }
                    if (imageCodeDialog == null) {
                        imageCodeDialog = new PickDialog(context);
                        imageCodeDialog.disableCancel(false);
                        imageCodeDialog.setTitle(R.string.dialog_input_image_code);
                        imageCodeDialog.setContentView(codeView);
                        imageCodeDialog.setCancelable(true);
                        imageCodeDialog.setCanceledOnTouchOutside(false);
                        // OK does not close the dialog by itself; it closes only after successful
                        // verification in message 2, or when the user cancels.
                        imageCodeDialog.setCloseOnPick(false);
                        imageCodeDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                            @Override
                            public void onPick(DialogPick pick, PickDialog dialog, Object what, Object extra) {
                                if (pick == DialogPick.ok) {
                                    // Verification runs through an EventDispatcher instead of
                                    // inline here; its outcome returns as message 2 or 3.
                                    EventDispatcher dispatcher = new EventDispatcher();
                                    dispatcher.setCallback(verifyRequest);
                                    dispatcher.dispatchDeferred();
                                }
                            }
                        });
                    }
                    // If the dialog is already open, a refreshed image only swaps the bitmap.
                    if (!imageCodeDialog.isShowingState()) {
                        imageCodeDialog.show();
                    }
                    // Old input belongs to the previous image, so it is cleared and focus returns
                    // to the field.
                    codeEdit.setText("");
                    codeEdit.requestFocus();
                    break;

                case 2:
                    DialogHelper.showTip(context, msg.obj.toString());
                    // Message 2 only follows an OK press in this dialog, so the dialog already
                    // exists here.
                    imageCodeDialog.cancel();
                    // 开始倒计时
                    countdownSeconds = 60;
                    handler.sendMessage(handler.obtainMessage(5));
                    break;

                case 3:
                    DialogHelper.showTip(context, msg.obj.toString());
                    codeEdit.setText("");
                    break;

                case 4:
                    if (anchorView != null) {
                        anchorView.setEnabled(true);
                        ((TextView) anchorView).setTextColor(UiUtils.getColor(com.raldedor.packet.R.color.app_default_focus_text));
                        ((TextView) anchorView).setText(UiUtils.getString(com.raldedor.packet.R.string.verification_code_send_try));
                    }
                    // Marks the countdown as finished.
                    countdownSeconds = 0;
                    break;

                case 5:
                    // 倒计时
                    if (countdownSeconds == 60) {
                        // 首次倒计时
                        if (anchorView != null) {
                            anchorView.setEnabled(false);
                            ((TextView) anchorView).setTextColor(UiUtils.getColor(R.color.disable));
                            ((TextView) anchorView).setText(UiUtils.formatString(com.raldedor.packet.R.string.verification_code_send_try_code, countdownSeconds));
                        }
                        countdownSeconds--;
                        handler.sendEmptyMessageDelayed(5, 1000);
                    }else if (countdownSeconds == 0) {
                        handler.sendMessage(handler.obtainMessage(4));
                    } else {
                        ((TextView) anchorView).setText(UiUtils.formatString(com.raldedor.packet.R.string.verification_code_send_try_code, countdownSeconds));
                        countdownSeconds--;
                        handler.sendEmptyMessageDelayed(5, 1000);
                    }
                    break;
            }
            // Called after the switch so normal handleMessage dispatch still happens.
            super.dispatchMessage(msg);
        }
    };

    /**
     * 验证请求，发送成功或者失败
     */
    private EventCallback verifyRequest = new EventCallback() {
        @Override
        public void onEvent(EventMessage data) {
            // Built from the current account and trimmed input each time OK is pressed, with local
            // set to false.
            CodeRequest codeReq = new CodeRequest();
            codeReq.model = codeModel;
            codeReq.phone = account;
            codeReq.code = codeEdit.getText().toString().trim();
            codeReq.local = false;
            EventMessage result = ConfigService.requestVerificationCode(codeReq);
            // getFirst carries a Boolean success flag, and getSecond's text is shown as the tip in
            // both branches.
            if ((Boolean) result.getFirst()) {
                handler.sendMessage(handler.obtainMessage(2, result.getSecond().toString()));
            } else {
                // 验证失败，清空输入
                handler.sendMessage(handler.obtainMessage(3, result.getSecond().toString()));
            }
        }
    };
}

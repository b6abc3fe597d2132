/*
 * Shows a full-width sign-in result sheet filled from an ActivityDetail: an optional icon, a
 * title, a button label, optional hint text and a spinning background behind the icon. The action
 * button follows the stored tag link through DeepLinkRouter when it is not empty and then closes
 * the dialog; the close icon only closes it. Each cancel resumes the TaskDispatcher before the
 * base cancel.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.activity.ActivityDetail;
import com.torleto.client.task.dispatch.TaskDispatcher;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.TextTagHelper;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.libs.StringUtils;

/**
 * 签到成功对话框
 */
public class SignInSuccessDialog extends BaseDialog {
    private ImageView icoView, icoBgView, closeIcon;
    private TextView remarkText, shareHintText, buttonText;
    private RelativeLayout contentView = null, buttonLayout;
    private Context hostContext;
    /**
     * Link followed by the action button; it starts empty and each bindData call replaces it.
     */
    private String linkUrl = "";

    public SignInSuccessDialog(Context context) {
        super(context);
        if (contentView == null) {
            if (context != null) {
                hostContext = context;
                contentView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_signin_success, null);
                icoView = (ImageView) contentView.findViewById(R.id.iv_ico);
                icoBgView = (ImageView) contentView.findViewById(R.id.iv_ico_bg);
                remarkText = (TextView) this.contentView.findViewById(R.id.tv_remark);
                shareHintText = (TextView) this.contentView.findViewById(R.id.tv_share_hint);
                buttonLayout = (RelativeLayout) this.contentView.findViewById(R.id.layout_btn);
                buttonText = (TextView) this.contentView.findViewById(R.id.tv_btn);
                closeIcon = (ImageView) contentView.findViewById(R.id.btn_close);
            }
            bindListeners();
        }
    }

    private void bindListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.layout_btn:
                        // The link is expanded by TextTagHelper.buildBaseUrl before routing; with
                        // an empty link the button only closes the dialog.
                        if (!StringUtils.isEmptySafe(linkUrl))
                            DeepLinkRouter.handleLinkFull(getContext(), TextTagHelper.buildBaseUrl(linkUrl), true, true, null);
                        SignInSuccessDialog.this.cancel();
                        break;
                    case R.id.btn_close:
                        SignInSuccessDialog.this.cancel();
                        break;
                }
            }
        };

        buttonLayout.setOnClickListener(listener);
        closeIcon.setOnClickListener(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void show() {
        // Outside taps never close this dialog, and the window width is set to the screen width
        // after showing.
        setCanceledOnTouchOutside(false);
        super.show();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = ScreenAdapter.screenWidth;
        getWindow().setAttributes(layoutParams);
    }

    @Override
    public void cancel() {
        TaskDispatcher.getInstance().resume();
        super.cancel();
    }

    public void bindData(ActivityDetail detail) {

        // The icon is loaded only when a URL is present; otherwise the icon view keeps what it
        // already shows.
        if (!StringUtils.isEmptySafe(detail.getIcoUrl()))
            ImageLoaderUtil.loadUserHeader(hostContext, icoView, detail.getIcoUrl());

        remarkText.setText(detail.getTitle());

        buttonText.setText(detail.getBtnName());

        // Stored for the action button's click handler.
        linkUrl = detail.getTagLink();

        // The hint shows only when the plain text is not empty.
        if (!StringUtils.isEmptySafe(detail.getPlainText())) {
            shareHintText.setVisibility(View.VISIBLE);
            shareHintText.setText(detail.getPlainText());
        } else shareHintText.setVisibility(View.GONE);

        // Each call starts a new rotation on the background view.
        startIconRotation();
    }

    /**
     * Rotates the background image around its own center from 0 to 360 degrees every 5000 ms at
     * constant speed, since the interpolator returns its input, and repeats without end because -1
     * is Animation.INFINITE.
     */
    private void startIconRotation() {
        Animation rotateAnimation = new RotateAnimation(
                0.0f,
                360.0f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnimation.setDuration(5000);
        rotateAnimation.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                return input;
            }
        });
        rotateAnimation.setRepeatCount(-1);
        icoBgView.startAnimation(rotateAnimation);
    }
}

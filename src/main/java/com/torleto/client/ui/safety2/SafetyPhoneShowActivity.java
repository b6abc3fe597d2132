/*
 * Shows the user's bound phone number and decides where the confirm button leads. bindData
 * inflates the layout and shows the number from the "phone" intent extra. A background thread then
 * reads the fund-password state and the stored phone and posts a refresh to the UI thread; an
 * empty stored number sends the user to the bind-phone page. Confirm opens a dialog leading to the
 * fund-password page when that state is 0, and otherwise opens the bind-phone page with the
 * current number.
 */
package com.torleto.client.ui.safety2;

import android.view.View;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.storage.UserInfoDao;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

/**
 * 手机号码显示
 */
public class SafetyPhoneShowActivity extends BaseDialogPresenter {
    private TextView phoneView;
    private TextView confirmButton;

    /**
     * Stays -1 until the background read finishes; onConfirmClick only tests for 0, so a tap
     * before then opens the bind-phone page.
     */
    private int bindState = -1;
    private String phoneNumber;

    public SafetyPhoneShowActivity(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object data) {
        if (!checkPermission(1)) {
            getBaseActivity().finish();
            return;
        }

        inflateLayout(R.layout.view_safety_phone_show);

        bindViews();
        loadPhoneNumber();
        bindClickListeners();
    }

    private void bindViews() {
        phoneView = (TextView) findView(R.id.view_bindphone_num);

        confirmButton = (TextView) findView(R.id.dialogs_btn_ok);
    }

    private void loadPhoneNumber() {
        // The intent value is shown at once and replaced by the stored number once the thread has
        // read it.
        phoneNumber = getBaseActivity().getIntent().getStringExtra("phone").trim();

        showBindStatus(false);

        new Thread() {
            public void run() {
                // The thread is named only when logged in; the reads below run either way.
                if (PlatformContext.isLoggedIn()) {
                    setName("Acme-MBindPhone");
                }

                bindState = UserInfoDao.getMoneyPwdState(true);
                phoneNumber = UserInfoDao.getCurrentData3();
                getBaseActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Passes true when the stored number is empty, which selects the redirect
                        // in showBindStatus.
                        showBindStatus(StringUtils.isEmptySafe(phoneNumber));
                    }
                });
            }

        }.start();
    }

    /**
     * With a number it shows the formatted text. With none, true opens the bind-phone page with an
     * empty phone and closes this page after 500 ms, while false formats the empty value into the
     * text.
     */
    private void showBindStatus(boolean isLoaded) {
        if (!StringUtils.isEmptySafe(phoneNumber)) {
            phoneView.setText(UiUtils.formatString(R.string.safety_phone_binding_num, phoneNumber));
        } else if(isLoaded) {
            ViewNavigator.getInstance().startView(ViewType.VBindPhone, getBaseActivity(), IntentFactory.emptyPhoneIntent());
            getBaseActivity().finishDelayed(500L);
        }else {
            phoneView.setText(UiUtils.formatString(R.string.safety_phone_binding_num, phoneNumber));
        }
    }

    private void bindClickListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.bar_title_action_back: {
                        getBaseActivity().finish();
                    }
                    break;
                    case R.id.dialogs_btn_ok: {
                        onConfirmClick();
                    }
                    break;
                }
            }
        };

        findView(R.id.bar_title_action_back).setOnClickListener(listener);
        confirmButton.setOnClickListener(listener);
    }

    /**
     * 确定按钮点击，转到下一个页面
     */
    private void onConfirmClick() {
        if (bindState == 0) {
            // Cancels the dialog getConfirmDialog returns before one is set up with title, logo
            // icon, an OK button and the empty-phone message.
            getConfirmDialog().cancel();
            PickDialog confirm = getConfirmDialog();
            confirm.setTitle(R.string.diao_title_string);
            confirm.setIcoType(DialogsIco.Logo);
            confirm.setCancelable(true);

            confirm.setButtonsWithListener(DialogType.ok,new PickDialog.PickListener() {
                @Override
                public void onPick(DialogPick pickResult, PickDialog dialog, Object param2, Object param3) {
                    if (pickResult == DialogPick.ok) {
                        // On OK this page closes and the fund-password page opens with the current
                        // number.
                        getBaseActivity().finish();
                        ViewNavigator.getInstance()
                                .startView(ViewType.VMoneyPwd, getBaseActivity(), IntentFactory.phoneIntent(phoneNumber));
                    }
                }
            });
            confirm.setMessageRes(R.string.safety_money_pwd_empty_phone);
            confirm.show();
        } else {
            ViewNavigator.getInstance().startView(ViewType.VBindPhone, getBaseActivity(), IntentFactory.phoneIntent(phoneNumber));
        }
    }
}

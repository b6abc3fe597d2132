/*
 * Runs a phone-number login page: the commit button validates the typed number, then an
 * EventDispatcher calls loginCallback twice, once to run ConfigService.checkStatus and enqueue its
 * result and once to act on that result. Depending on the result, the page opens a code-entry view
 * for result, jumps to registration, or shows a message. A RESULT_OK for request code 173 or 184
 * ends in onLoginSuccess, which notifies other components, opens the main tab and closes this
 * activity. Back presses use a two-second confirm window kept in the submitting flag.
 */
package com.torleto.client.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.AppController;
import com.torleto.client.platform.BRExt;
import com.torleto.client.service.ConfigService;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;

public class PhoneLoginPage extends BaseDialogPresenter {
    private TextView pwdLoginView;
    private TextView commitView;
    private EditText usernameInput;
    private String username;
    /**
     * Used only by onKey and messageHandler: true while the two-second window after a first back
     * press is open.
     */
    private boolean submitting = false;

    public PhoneLoginPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object paramObject) {
        inflateLayout(R.layout.view_phone_msg_login);
        initViews();
        initClicks();
    }

    private void initViews() {
        pwdLoginView = findView(R.id.tv_pwd_login);
        commitView = findView(R.id.commit);
        usernameInput = findView(R.id.sys_login_username_input);
    }

    private void initClicks() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = v.getId();
                if (i == R.id.commit) {
                    submitLogin();

                } else if (i == R.id.tv_pwd_login) {
                    // Opens the password login page and closes this one, so back does not return
                    // here.
                    DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_login, null);
                    getBaseActivity().finish();
                }
            }
        };

        pwdLoginView.setOnClickListener(clickListener);
        commitView.setOnClickListener(clickListener);
    }

    private void submitLogin() {
        // Stored untrimmed; the callback re-reads and trims the input field rather than using this
        // value.
        username = usernameInput.getText().toString();

        // Checks run in order: an empty entry shows the input tip, a non-phone entry the format
        // tip, and only a valid number with a ready network goes on.
        if (StringUtils.isEmptySafe(username)) {
            DialogHelper.showTipById(getBaseActivity(), R.string.user_reg_input_username_tip);
            return;
        }

        if (!Validator.isMobilePhone(username)) {
            DialogHelper.showTipById(getBaseActivity(), R.string.user_login_username_error);
            return;
        }

        if (NetworkState.isNetworkReady()) {
            // Disabled so a second tap cannot start another request; the sticky branch of
            // loginCallback enables it again. When the network is not ready it is never disabled.
            commitView.setEnabled(false);
            requestLogin();
        } else {
            UiUtils.showNetworkPromptDefault(getBaseActivity());
        }
    }

    void requestLogin() {
        EventDispatcher d = new EventDispatcher();
        d.setCallbacks(loginCallback, loginCallback);
        d.dispatchDeferred();
    }

    private EventCallback loginCallback = new EventCallback() {

        @Override
        public void onEvent(EventMessage d) {
            // The same callback fills both slots given to setCallbacks, so the sticky field is
            // what tells the two calls apart.
            if (!d.sticky) {
                // Before message
                EventMessage msg = ConfigService.checkStatus(usernameInput.getText().toString().trim());
                d.getDispatcher().enqueue(msg);
                d.getDispatcher().sendToHandler();
            } else {
                // After message
                commitView.setEnabled(true);
                // getFirst and getThird are cast straight to Boolean. First true with third true
                // opens VInputLoginCode with request code 184; first true with third false opens
                // registration with the number and closes this page; first false shows getSecond
                // as text if it is non-null.
                if (((Boolean) d.getFirst())) {
                    if ((Boolean) d.getThird()) {
                        ViewNavigator.getInstance().startViewForResult(ViewType.VInputLoginCode, getBaseActivity(), IntentFactory.usernameIntent(usernameInput.getText().toString().trim()), 184);
                    } else {
                        DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_reg, IntentFactory.contentIntent(usernameInput.getText().toString().trim()));
                        getBaseActivity().finish();
                    }
                } else if (d.getSecond() != null) {
                    DialogHelper.showTip(getContext(), d.getSecond().toString());
                }
            }
        }
    };

    private void onLoginSuccess() {
        Intent event = new Intent(BRExt.APP_SERVICE_ACTION);
        // The same nofince value 168 goes out twice: as a broadcast with check set to true, and on
        // a fresh Intent posted to bus id 169.
        event.putExtra("nofince", 168);
        event.putExtra("check", true);
        BRExt.sendAuthBroadcast(getBaseActivity(), event);
        event = new Intent();
        event.putExtra("nofince", 168);
        EventBus.getDefault().postTo(169, event);
        AppController.showMainTab(getContext());
        getBaseActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Both request codes lead to the same success path; other codes, and any result other
            // than RESULT_OK, do nothing here.
            switch (requestCode) {
                case 173:
                    onLoginSuccess();
                    break;
                case 184:
                    onLoginSuccess();
                    break;
                default:
                    break;
            }
        }
    }

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                submitting = false;
            }
        }
    };

    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A first press shows the exit tip, sets the flag, schedules message 2 to clear it
            // after 2000 ms and consumes the key. A second press within that window finishes
            // AppController.mainTab and still passes the key to super.
            if (!submitting) {
                submitting = true;
                DialogHelper.showTipById(getContext(), R.string.app_exit);
                messageHandler.sendEmptyMessageDelayed(2, 2 * 1000);
                return true;
            } else {
                AppController.mainTab.finish();
            }
        }
        return super.onKey(keyCode, event);
    }
}

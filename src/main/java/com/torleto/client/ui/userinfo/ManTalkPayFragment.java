/*
 * Sets a paid-chat status for the current user. loadStatus reads the cached user's onlineFlag into
 * payStatus and shows it on a switch, and the switch listener then keeps payStatus at 1 when on
 * and 2 when off. The OK tap needs a ready network. A user without an active membership who has
 * the switch on gets a payment dialog instead. Every other case sends payStatus through a deferred
 * dispatch whose sticky pass closes the screen on success or shows the returned text on failure.
 */
package com.torleto.client.ui.userinfo;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.dialog.PaymentDialog;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;

// 设置付费聊天
public class ManTalkPayFragment extends BaseUiView {
    private Switch manTalkSwitch;
    private UserDetail userInfo;

    ToastBuilder loadingDialog;

    /**
     * 1 means on and 2 means off; 2 is also the value before loadStatus runs.
     */
    private int payStatus = 2;

    public ManTalkPayFragment(BaseActivity context) {
        super(context);
    }

    @Override
    public void bindData(Object params) {

        if (!checkPermission(1)) {
            getBaseActivity().finish();
        }

        inflateLayout(R.layout.view_user_update_man_talk_pay);

        bindViews();

        loadStatus();

        bindClicks();
    }

    private void bindViews() {
        manTalkSwitch = (Switch) findView(R.id.switch_man_update_status);
    }

    private void loadStatus() {
        userInfo = ChatCache.getInstance().loadUser(UserSession.userId, true);

        payStatus = userInfo.onlineFlag;

        // Any stored value other than 1, such as 0 or 2, shows the switch off. payStatus keeps the
        // raw stored value until the switch is toggled.
        manTalkSwitch.setChecked(payStatus == 1);
    }

    private void bindClicks() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;

                    case R.id.bar_title_action_ok:
                        if (NetworkState.isNetworkReady()) {
                            // Only a checked switch is gated by membership; with the switch off,
                            // the status is sent whatever the membership.
                            if (!userInfo.isMemberActive() && manTalkSwitch.isChecked()) {
                                PaymentDialog payDialog = new PaymentDialog(getContext(), 1);
                                payDialog.setTitleText(com.torleto.platform.tools.UiUtils.getString(R.string.chating_man_me_no_pay));
                                payDialog.show();
                            } else {
                                savePayStatus();
                            }
                        } else {
                            UiUtils.showNetworkPromptDefault(getBaseActivity());
                        }
                        break;
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(listener);
        findView(R.id.bar_title_action_ok).setOnClickListener(listener);

        manTalkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    payStatus = 1;
                } else {
                    payStatus = 2;
                }
            }
        });
    }

    private void savePayStatus() {
        if(loadingDialog == null){
            loadingDialog = new ToastBuilder(getBaseActivity() ,false);
            loadingDialog.setIconType(DialogsIco.LoadIng);
            loadingDialog.setText3(getResources2().getString(R.string.talk_loading));
        }
        loadingDialog.show();
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(saveCallback, saveCallback);
        dispatcher.dispatchDeferred();
    }

    private EventCallback saveCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage message) {
            if (!message.sticky) {
                // Non-sticky pass: sends the current payStatus through UserApi.removeTagById and
                // hands the result back to the dispatcher for the sticky pass.
                EventMessage result = UserApi.removeTagById(payStatus);
                message.getDispatcher().enqueue(result);
                message.getDispatcher().sendToHandler();
            } else {
                loadingDialog.dismiss();
                if (message.getFirst().equals(true)) {
                    // A 500 ms pause after the loading dialog closes, before the activity
                    // finishes.
                    getBaseActivity().finishDelayed(500L);
                } else {
                    DialogHelper.showTip(getBaseActivity(), message.getSecond().toString());
                }
            }
        }
    };

    @Override
    public void destroy() {
        // loadingDialog exists only once savePayStatus has run.
        if(loadingDialog!=null){
            loadingDialog.dismiss();
        }
        super.destroy();
    }
}

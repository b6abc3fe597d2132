/*
 * Presents the page where a signed-in user enters an Alipay account for submission. bindData first
 * checks permission and the stored identity record. For some record states it shows a tip, may
 * open another page, and closes this one, before any layout is inflated. Submitting validates the
 * account field, checks the network, disables the button and runs submitListener through an
 * EventDispatcher. Its non-sticky branch calls UserApi.submitAuthText and queues the reply, and
 * its sticky branch closes the progress dialog and shows the outcome. When no identity record is
 * stored, identityListener fetches it the same way and calls bindData again for the blocking
 * states.
 */
package com.torleto.client.ui.safety2;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.user.AuthInfo;
import com.torleto.client.service.UserApi;
import com.torleto.client.storage.UserInfoDao;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.StringUtils;

public class SafetyAlipayActivity extends BaseDialogPresenter {

    private EditText accountEdit;
    private TextView nameView;
    private TextView submitButton;

    /**
     * Created on the first submit and reused; cancelled in submitListener's result branch and
     * again in destroy.
     */
    ProgressDialog progressDialog11;

    /**
     * Identity record from local storage or from the fetch in identityListener; value2 and value3
     * pick which of the early exits in bindData applies.
     */
    private AuthInfo identityInfo;
    public SafetyAlipayActivity(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object data) {
        if (!checkPermission(1)) {
            getBaseActivity().finish();
            return;
        }

        // A null result starts an asynchronous fetch, so the state checks below are skipped and
        // the form is shown; identityListener calls bindData again if the fetched record is in a
        // blocking state.
        identityInfo = UserInfoDao.loadPlayerInfo(UserSession.userId);
        if(identityInfo == null){
            requestIdentityInfo();
        }

        // Each blocking state ends with a tip, finish and return so the layout is never inflated:
        // value2 of 0 also opens the identity page, while value2 of 2 or value3 of 2 only show a
        // waiting tip.
        if(identityInfo != null && identityInfo.value2 == 0){
            DialogHelper.showTip(getBaseActivity(),getResources2().getString(R.string.safety_alipay_no_identity));
            ViewNavigator.getInstance().startView(ViewType.VIdentity,getBaseActivity(),null);
            getBaseActivity().finish();
            return;
        }
        if(identityInfo != null &&identityInfo.value2 == 2){
            DialogHelper.showTipById(getBaseActivity(), R.string.alipay_identity_wait);
            getBaseActivity().finish();
            return;
        }
        if(identityInfo != null && identityInfo.value3 == 2){
            DialogHelper.showTipById(getBaseActivity(), R.string.alipay_examineing_please_wait);
            getBaseActivity().finish();
            return;
        }

        inflateLayout(R.layout.view_safety_alipay);
        bindViews();
        showSavedName();
        bindClickListeners();
    }

    private void bindViews() {
        accountEdit = (EditText) findView(R.id.safety_alipay_1);
        nameView = (TextView) findView(R.id.safety_name);


        submitButton = (TextView) findView(R.id.dialogs_btn_ok);
    }

    private void showSavedName() {
        // The stored name is only displayed; an empty value leaves the layout's own text in place.
        String name = UserInfoDao.getCurrentData5();
        if (!StringUtils.isEmptySafe(name)) {
            nameView.setText(name);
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
                        onSubmitClick();
                    }
                    break;
                }
            }
        };

        findView(R.id.bar_title_action_back).setOnClickListener(listener);
        submitButton.setOnClickListener(listener);
    }

    /**
     * 确定按钮点击
     */
    private void onSubmitClick() {
        if (!validateInput()) {
            return;
        }

        // The button is disabled before the request so repeated taps cannot start a second
        // submission; the failure path in submitListener enables it again.
        if (NetworkState.isNetworkReady()) {
            submitButton.setEnabled(false);
            requestSubmit();
        } else {
            UiUtils.showNetworkPromptDefault(getBaseActivity());
        }
    }

    /**
     * 验证输入
     *
     * @return true: 验证成功，false：验证失败
     */
    boolean validateInput() {


        // 支付宝账号
        String accNum = accountEdit.getText().toString().trim();
        // The text is trimmed first, so an account of only spaces counts as empty; the cursor is
        // moved to the end of the field after focusing it.
        if (StringUtils.isEmptySafe(accNum)) {
            DialogHelper.showTipById(getBaseActivity(), R.string.safety_alipay_num_hint);
            accountEdit.requestFocus();
            accountEdit.setSelection(accountEdit.getText().length());
            return false;
        }

        return true;
    }

    /**
             * 请求绑定
             */
    void requestSubmit() {
        showProgressDialog();

        // One listener serves both callbacks and tells the two phases apart by message.sticky.
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(submitListener, submitListener);
        dispatcher.dispatchDeferred();
    }

    private EventCallback submitListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage message) {

            // Result phase: getFirst is the success flag, and on success getSecond is an optional
            // server text, with the generic submitted message used when it is null.
            if (message.sticky) {
                // 回到主线程
                progressDialog11.cancel();

                if (!message.isSuccess()) {
                    DialogHelper.showTip(getBaseActivity(), message.getSecond().toString());
                    submitButton.setEnabled(true);
                } else {
                    boolean result = (Boolean) message.getFirst();
                    if (result) {
                        if (message.getSecond() != null) {
                            DialogHelper.showTip(getBaseActivity(), message.getSecond().toString());
                        } else {
                            DialogHelper.showTip(getBaseActivity(),
                                    com.torleto.platform.tools.UiUtils.getString(R.string.me_submitted));
                        }
                        getBaseActivity().finish();
                    }
                }
            } else {
                // 请求提交
                EventMessage msg = UserApi.submitAuthText(accountEdit.getText().toString().trim());

                // The API reply is queued unchanged on the same dispatcher and sendToHandler is
                // called to hand it on to the result branch.
                message.getDispatcher().enqueue(msg);
                message.getDispatcher().sendToHandler();
            }
        }

    };

    private void showProgressDialog() {
        if (progressDialog11 == null) {
            progressDialog11 = getProgressDialog();
            progressDialog11.setTitle(R.string.public_process);
            progressDialog11.setCancelable(true);
            progressDialog11.show();
        }
    }

    @Override
    public void destroy() {
        if (progressDialog11 != null) {
            progressDialog11.cancel();
        }
        super.destroy();
    }

    private void requestIdentityInfo() {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(identityListener, identityListener);
        dispatcher.dispatchDeferred();
    }

    private EventCallback identityListener = new EventCallback() {

        @Override
        public void onEvent(EventMessage message) {
            if (message.sticky) {
                // A third value of 304 while no record is held ends with an edit-error tip; if a
                // record is already held, processing continues to the checks below.
                if(message.getThird() != null && message.getThird().equals(304)){
                    if(identityInfo == null){
                        DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.userinfo_edit_error));
                        return;
                    }
                }

                if (message.getFirst() != null) {
                    // getFirst is compared with Boolean values, so any other first value is
                    // ignored; on true, getSecond is cast to AuthInfo.
                    if (message.getFirst().equals(false)) {
                        DialogHelper.showTip(getBaseActivity(), message.getSecond().toString());
                    } else if (message.getFirst().equals(true)) {
                        identityInfo = (AuthInfo) message.getSecond();
                        // fetchSelfInfo has stored the record, so bindData runs its checks on it
                        if (identityInfo != null && (identityInfo.value2 == 0 || identityInfo.value2 == 2 || identityInfo.value3 == 2))
                            bindData(null);
                    }
                }
            } else {
                // Request phase: fetches the user's own info and queues the reply for the sticky
                // branch.
                message.getDispatcher().enqueue(UserApi.fetchSelfInfo());

                message.getDispatcher().sendToHandler();
            }
        }

    };
}

/*
 * Lets the user edit a short text through an API call. The field starts out with the stored
 * signature text, and a counter shows the length against a limit of 15. Submit checks that the
 * field is not empty, shows a loading toast and starts an EventDispatcher with requestListener.
 * That listener first queues the update request and then handles the result. On success it posts
 * an event and closes the page.
 */
package com.torleto.client.ui.userinfo;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.StringUtils;

/**
 * 车辆信息修改
 */
public class CarInfoEditPage extends BaseUiView {
    /**
     * Used here only in the counter text, which reads, for example, "3/15".
     */
    private int maxLength = 15;

    private EditText carInfoInput;
    private TextView countText;

    ToastBuilder progressDialog;

    public CarInfoEditPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object object) {
        // finish() does not return from this method, so the layout and listeners are still set up
        // after a failed check.
        if (!checkPermission(1))
            getBaseActivity().finish();
        inflateLayout(R.layout.view_user_update_carinfo);

        // 初始化视图
        initViews();

        // 绑定事件
        bindListeners();
    }

    private void initViews() {
        carInfoInput = (EditText) findView(R.id.et_title);
        // The field is filled only when the stored text is non-empty; otherwise the counter starts
        // at "0/15".
        if (!StringUtils.isEmptySafe(UserProfileDao.loadSignatureText())) {
            carInfoInput.setText(UserProfileDao.loadSignatureText());
        }
        carInfoInput.requestFocus();

        countText = (TextView) findView(R.id.text_num);
        countText.setText(carInfoInput.getText().length() + "/" + maxLength);
    }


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
                    case R.id.bar_title_action_ok:
                        // Without a network, only a prompt is shown, and nothing is sent.
                        if (NetworkState.isNetworkReady()) {
                            submit(); // 提交数据
                        } else {
                            com.torleto.client.tools.UiUtils.showNetworkPromptDefault(getBaseActivity());
                        }
                        break;
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(listener);
        findView(R.id.bar_title_action_ok).setOnClickListener(listener);

        carInfoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The counter is rebuilt from the field on every edit, so pasted text updates it
                // too.
                countText.setText(carInfoInput.getText().length() + "/" + maxLength);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private void submit() {
        // 获取数据
        if (carInfoInput.getText().length() <= 0) {
            DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.userinfo_carinfo_no_zero));
            carInfoInput.requestFocus();
            return;
        }
        showProgress();
        // 网络请求
        EventDispatcher dispatcher = new EventDispatcher();
        // The same listener handles both phases: a non-sticky message means the request still has
        // to be queued, and a sticky one carries the result.
        dispatcher.setCallbacks(requestListener, requestListener);
        dispatcher.dispatchDeferred();
    }

    private void showProgress() {
        // The toast is built once and then reused for later submissions.
        if (progressDialog == null) {
            progressDialog = new ToastBuilder(getBaseActivity(), false);
            progressDialog.setIconType(DialogsIco.LoadIng);
            progressDialog.setText3(getResources2().getString(R.string.talk_loading));
        }
        progressDialog.showForSeconds(0);
    }

    private EventCallback requestListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            // 队列化
            if (!msg.sticky) {
                // The text is read at send time, so edits made after tapping OK are included.
                EventMessage request = UserApi.updateStatus(carInfoInput.getText().toString().trim());
                msg.getDispatcher().enqueue(request);
                msg.getDispatcher().sendToHandler();
            } else {
                progressDialog.dismiss();
                // getFirst() is the success flag. On false, getSecond() holds the message shown to
                // the user, and a null flag only closes the toast.
                if (msg.getFirst() != null ) {
                    if (msg.getFirst().equals(false)) {
                        DialogHelper.showTip(getBaseActivity(), msg.getSecond().toString());
                    } else if (msg.getFirst().equals(true)) {
                        DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.update_ok));
                        Intent intent = new Intent();
                        intent.putExtra("nofince", 177);
                        // Other parts of the app listen for event 184 with extra value 177.
                        EventBus.getDefault().postTo(184, intent);
                        // 成功则返回
                        getBaseActivity().finish();
                    }
                }
            }
        }
    };

    @Override
    public void destroy() {
        // Closes a toast that is still showing, so that it does not outlast the page.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.destroy();
    }
}

/*
 * Runs a four-step registration flow in one activity, each step a page class held by a PageManager
 * inside a frame layout. onCreate builds the pages, shows step 0, creates an empty LoginParam, and
 * then, if the intent carries a JSON "obj", replaces that model with the parsed one and jumps to
 * the "index" step. submit runs submitListener twice through an EventDispatcher: the non-sticky
 * call logs in with groupModel and queues the result, and the sticky call acts on it. Back
 * navigation moves one step back, or on the first step either asks for confirmation or opens the
 * login screen.
 */
package com.torleto.client.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.api.ClientSession;
import com.torleto.client.service.UserApi;
import com.torleto.client.config.AppSettings;
import com.torleto.client.constant.AppController;
import com.torleto.client.model.param.LoginParam;
import com.torleto.client.tools.StatusBarUtils;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.login.BindPhonePage;
import com.torleto.client.ui.login.RegisterCodeView;
import com.torleto.client.ui.login.RegisterNicknameView;
import com.torleto.client.ui.login.RegisterProfileView;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.PageEntry;
import com.torleto.platform.ui.PageManager;

public class UiRegisiterGroup extends ApiBaseActivity {
    private FrameLayout tabBody;
    private ImageView backButton;
    private TextView titleText;

    public PageManager tabHost = null;
    public LoginParam groupModel = null;
    private TextView submitView;
    /**
     * Highest step index shown so far; it only grows, and a value above 0 makes back on step 0 ask
     * for confirmation instead of leaving.
     */
    private int maxStep = 0;

    /**
     * Set true only when login fails with code 100002, just before jumping to step 2; this class
     * never reads it.
     */
    public boolean loginRequired = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.applyDefaultStatusBar(this);
        setContentView(R.layout.activity_regisiter_group);
        initViews();
        setupTabs();
        goToStep(0);
        // Must come before loadFromIntent, or a model parsed from the intent would be overwritten
        // by this empty one.
        groupModel = new LoginParam();
        loadFromIntent();
    }


    private void initViews() {
        tabHost = new PageManager(this);
        tabBody = findViewById(R.id.reggroup_tabhost_body);
        backButton = findViewById(R.id.bar_title_action_back);
        titleText = findViewById(R.id.bar_title_text);
        tabHost.setContainer(tabBody);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
    }

    private void loadFromIntent() {
        String str = getIntent().getStringExtra("obj");
        if (!StringUtils.isEmptySafe(str)) {
            // Replaces the default model only when the extra is non-empty. An out-of-range "index"
            // falls back to step 0 in goToStep: index 7 shows step 0.
            groupModel = JsonUtils.parseObject(getIntent().getStringExtra("obj"), LoginParam.class);
            goToStep(getIntent().getIntExtra("index", 0));
        }
    }

    private void setupTabs() {
        tabHost.releaseAll();
        PageEntry entry = null;
        // Entries i_0 to i_3 are added in this order, so the step index used by goToStep is the
        // position here. The four cases cover every loop value, so each addEntry gets a fresh
        // entry.
        for (int i = 0; i < 4; i++) {
            switch (i) {

                case 0:
                    entry = tabHost.createEntry("i_" + i);
                    entry.setPageClass(RegisterNicknameView.class);
                    break;

                case 1:
                    entry = tabHost.createEntry("i_" + i);
                    entry.setPageClass(RegisterProfileView.class);
                    break;

                case 2:
                    entry = tabHost.createEntry("i_" + i);
                    entry.setPageClass(BindPhonePage.class);
                    break;

                case 3:
                    entry = tabHost.createEntry("i_" + i);
                    entry.setPageClass(RegisterCodeView.class);
                    break;
                default:
                    break;
            }
            tabHost.addEntry(entry);
        }
    }


    /**
     * Steps 0 and 2 show an empty title rather than keeping the previous one.
     */
    private void updateTitle(int index) {
        switch (index) {

            case 0:
                titleText.setText("");
                break;

            case 1:
                titleText.setText(R.string.user_register_input_replenish_title);
                break;

            case 2:
                titleText.setText("");
                break;

            case 3:
                titleText.setText(R.string.user_register_input_input_phonecode_title);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when it moved back one step or showed the confirmation dialog. Every other
     * branch returns false, so onKeyDown also runs the default back handling.
     */
    public boolean handleBack() {

        if (tabHost != null) {
            int index = tabHost.getCurrentIndex();
            // Trace: on step 3, back shows step 2. On step 0 after reaching step 1, the dialog
            // appears. On step 0 with maxStep 0, the login screen opens and this activity
            // finishes.
            if (index != 0) {
                goToStep(index - 1);
                return true;
            }else if (maxStep > 0){
                PickDialog pd = new PickDialog(this);
                pd.setMessageRes(R.string.reg_submit_callback);
                pd.setCancelable(false);
                pd.setPickOnCancel(true);
                pd.setButtonTextRes(com.torleto.jtycore.R.string.dialog_think, com.torleto.jtycore.R.string.dialog_ok);
                pd.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                    @Override
                    public void onPick(DialogPick which, PickDialog pickDialog, Object arg1, Object arg2) {
                        // Only the cancel pick leaves for the login screen; the other button just
                        // closes the dialog and keeps the user on step 0.
                        if (which == DialogPick.cancel) {//不提交回退
                            DeepLinkRouter.navigate(UiRegisiterGroup.this, ServerTag.open_login, null);///跳轉
                            finish();
                        }
                    }
                });
                pd.show();
                return true;
            }else {
                DeepLinkRouter.navigate(this, ServerTag.open_login, null);///跳轉
                finish();
            }
        }else {
            DeepLinkRouter.navigate(this, ServerTag.open_login, null);///跳轉
            finish();
        }
        return false;
    }

    public boolean goToStep(int index) {
        UiUtils.hideKeyboard(this);
        // Out-of-range indexes are clamped to 0, e.g. -1 or 4 become 0, so the title and page
        // always match a real entry.
        if (index < 0 || index >= 4) {
            index = 0;
        }
        updateTitle(index);
        if (index > maxStep) {
            maxStep = index;
        }
        try {
            // Showing the page that is already current is skipped. Errors from the manager are
            // logged rather than thrown, and the method returns false in every case.
            if (tabHost.getCurrentIndex() != index) {tabHost.showPage(index);}
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return false;
    }

    public void submit() {
        UiUtils.hideKeyboard(this);

        EventDispatcher sd = new EventDispatcher();
        // The same listener is registered for both callbacks; message.sticky tells the login call
        // apart from the result-handling call.
        sd.setCallbacks(submitListener, submitListener);
        sd.dispatchDeferred();
    }

    private EventCallback submitListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage message) {

            //连个线程都调用了的函数 但是加了不同的!message.sticky条件。
            if (!message.sticky) {
                //将用户登入
                EventMessage result = UserApi.loginByCode(groupModel);
                // On success the login code is saved and the platform callback flag is cleared
                // before the invitation code is checked.
                if (result.isSuccess()) {
                    ClientSession.saveCode(groupModel.code);
                    PlatformContext.getInstance().callback.setFlag(false);

                    // 检查如果获取到了邀请码 就提交邀请码
                    String code = AppSettings.getCopiedInvitationCode();
                    // "inputed" and an empty code take the same path: an intent with "nofince" set
                    // to 177 is posted to target 169. Any other copied code goes to
                    // ClientSession.saveCode, the same call used for groupModel.code above.
                    if ("inputed".equals(code)) {
                        Intent intent = new Intent();
                        intent.putExtra("nofince", 177);
                        EventBus.getDefault().postTo(169, intent);
                    } else if (StringUtils.isEmptySafe(code)) {
                        Intent intent = new Intent();
                        intent.putExtra("nofince", 177);
                        EventBus.getDefault().postTo(169, intent);
                    } else {
                        ClientSession.saveCode(code);
                    }
                }

                // The result is queued and sent whether or not login succeeded, so the sticky
                // branch also handles failures.
                message.getDispatcher().enqueue(result);
                message.getDispatcher().sendToHandler();
            } else {
                // Re-enables the view registered through setSubmitView; nothing happens if none
                // was set.
                if (submitView != null) {submitView.setEnabled(true);}

                // The first value is treated as a Boolean success flag. True opens the main tab,
                // sets RESULT_OK and finishes after 500 ms. False shows the second value as a
                // two-second toast, and a third value of 100002 sends the user back to step 2.
                if (message.getFirst() != null) {
                    if ((boolean) message.getFirst()) {
                        AppController.showMainTab(getApplicationContext());
                        setResult(Activity.RESULT_OK, null);
                        finishDelayed(500L);
                    } else {
                        if (message.getSecond() != null) {
                            showProgressDialog(false).
                                    setText3(message.getSecond().toString()).
                                    showForSeconds(2);
                        }

                        if (message.getThird() != null && (int) message.getThird() == 100002) {
                            loginRequired = true;
                            goToStep(2);
                        }
                    }
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A true result consumes the key; otherwise the event falls through to the default
            // handling in super.onKeyDown.
            if (handleBack()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the view that the sticky submit branch re-enables once a result arrives.
     */
    public void setSubmitView(TextView view) {
        submitView = view;
    }
}

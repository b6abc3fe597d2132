/*
 * Lets the user edit their name on a dialog-style screen. bindData inflates the layout, initViews
 * fills the emoji-capable field from UserProfileDao.loadNote and wires the keyboard/emoji
 * switcher, and bindListeners attaches the title-bar buttons and a live character counter. The OK
 * button runs submitName, which validates the trimmed text and, if it passes, shows a loading
 * toast and starts an EventDispatcher. submitListener handles both phases of that dispatch: a
 * non-sticky event builds and enqueues the UserApi request, and a sticky event carries the result.
 * The back key either hands control to the keyboard switcher or closes the screen.
 */
package com.torleto.client.ui.userinfo;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.service.UserApi;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.SensitiveWordChecker;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.client.widget.face.EmojiEditText;
import com.torleto.client.widget.face.EmojiFaceLayout;
import com.torleto.client.widget.layout.KeyBoardSwitchControl;
import com.torleto.client.widget.layout.KeyboardSwitchLayout;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.Validator;

/**
 * 修改用户名
 */
public class UpdateNameView extends BaseDialogPresenter {

    private EmojiEditText nameEdit;
    private TextView countView;

    private KeyboardSwitchLayout switchLayout;
    private KeyBoardSwitchControl switchControl;
    private EmojiFaceLayout emojiLayout;

    /**
     * Created lazily by showLoading and reused on later submits; it stays null until the first
     * submit, which is why handleBack and destroy check for null before dismissing.
     */
    ToastBuilder loadingDialog;

    public UpdateNameView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object object) {
        // If the permission check fails, the hosting activity is finished.
        if (!checkPermission(1)) {
            getBaseActivity().finish();
        }

        // The layout must be inflated before initViews can call findView, and initViews must run
        // before bindListeners, because the listeners use nameEdit and countView.
        inflateLayout(R.layout.view_user_update_name);
        initViews();
        bindListeners();
    }

    private void initViews() {

        nameEdit = (EmojiEditText) findView(R.id.et_title);
        nameEdit.setDefaultMaxLength(true);
        // Prefills the stored value, then puts focus and the cursor at its end so typing appends
        // to the existing name.
        FaceHelper.setTextWithSpacing(nameEdit, UserProfileDao.loadNote());
        nameEdit.requestFocus(nameEdit.getText().toString().length());
        nameEdit.setSelection(nameEdit.getText().toString().length());
        countView = (TextView) findView(R.id.text_num);
        // Shows current length over the limit; for example, 5 characters with a limit of 16
        // displays "5/16".
        countView.setText(nameEdit.getCurrentLength() + "/" + nameEdit.getMaxLength());

        emojiLayout = (EmojiFaceLayout) findView(R.id.keyboard_layout_emoji);
        emojiLayout.setAttachEditText(nameEdit);

        switchControl = (KeyBoardSwitchControl) findView(R.id.keyboard_switch_control);
        switchControl.keepVisible = true;

        switchLayout = (KeyboardSwitchLayout) findView(R.id.keyboard_switch_layout);
        switchLayout.bindActivity(getBaseActivity());
        switchLayout.setSwitchCallback(switchControl);
        switchLayout.bindEditText(nameEdit);

        // Item 1 is tied to the emoji panel and item 0 to no panel; the items are registered
        // before bindSwitchLayout links the control back to the layout.
        switchControl.addItem(0);
        switchControl.addItem(1, R.id.keyboard_layout_emoji);
        switchControl.bindSwitchLayout(switchLayout);
    }

    private void bindListeners() {

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;

                    case R.id.bar_title_action_ok:
                        // The submit runs only when the network is ready; otherwise a
                        // network-settings dialog opens and nothing is sent.
                        if (NetworkState.isNetworkReady())
                            submitName();
                        else
                            UiUtils.showNetworkSettingsDialog(getBaseActivity());
                        break;
                }
            }
        };

        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        findView(R.id.bar_title_action_ok).setOnClickListener(clickListener);

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed on every edit, so the counter tracks typing, deletion and inserted
                // emoji.
                countView.setText(nameEdit.getText().length() + "/" + nameEdit.getMaxLength());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


    }

    private void submitName() {

        // The checks run in order and the first failure shows a tip and returns. Every check
        // except the sensitive-word one also refocuses the field.
        String name = Validator.trimWhitespace(nameEdit.getText().toString());

        if(name.length() <= 0){
            DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.userinfo_name_no_zero));
            nameEdit.requestFocus();
            return;
        }
        if(Validator.isMobilePhone(name)){
            DialogHelper.showTipById(getBaseActivity(), R.string.userinfo_name_is_phone);
            nameEdit.requestFocus();
            return;
        }
        if (com.torleto.platform.tools.UiUtils.toBoolean(name)) {
            DialogHelper.showTipById(getBaseActivity(), R.string.userinfo_name_is_num);
            nameEdit.requestFocus();
            return;
        }
        // Applied after trimming, so "  A " has length 1 and is rejected, while "Al" passes.
        if (name.length() < 2) {
            DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.userinfo_name_greater_than_two));
            nameEdit.requestFocus();
            return;
        }
        if (SensitiveWordChecker.containsSensitive(name)) {
            DialogHelper.showTip(getBaseActivity(), com.torleto.platform.tools.UiUtils.getString(R.string.userinfo_content_sensitive_tips));
            return;
        }

        // The loading toast is shown before dispatch; the sticky branch of submitListener
        // dismisses it, relying on this call having created it.
        showLoading();

        EventDispatcher dispatcher = new EventDispatcher();
        // The same callback serves both slots and tells the request phase from the result phase by
        // event.sticky.
        dispatcher.setCallbacks(submitListener, submitListener);
        dispatcher.dispatchDeferred();
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ToastBuilder(getBaseActivity(), false);
            loadingDialog.setIconType(DialogsIco.LoadIng);
            loadingDialog.setText3(getResources2().getString(R.string.talk_loading));
        }

        loadingDialog.show();
    }

    private EventCallback submitListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            if (!event.sticky) {
                // The value sent is rebuilt from the field at send time: emoji spans are turned
                // into plain text by FaceHelper.toPlainText and then trimmed, instead of reusing
                // the string validated in submitName.
                EventMessage message = UserApi.setUserTagByText(Validator.trimWhitespace(FaceHelper.toPlainText(nameEdit.getText()).toString()));
                event.getDispatcher().enqueue(message);
                event.getDispatcher().sendToHandler();
            } else {

                loadingDialog.dismiss();

                // A null result closes the loading toast without any message and leaves the screen
                // open.
                if(event.getFirst() == null) return;
                if(event.getFirst().equals(false)){
                    // On failure, the second value is shown as the tip text and the user can edit
                    // and retry.
                    DialogHelper.showTip(getBaseActivity(), event.getSecond().toString());
                }else if(event.getFirst().equals(true)){

                    // On success, five intents carrying fixed extras are posted to separate
                    // EventBus targets before the confirmation tip and finish.
                    Intent musicInent = new Intent();
                    musicInent.putExtra("nofince",170);
                    EventBus.getDefault().postTo(184,musicInent);

                    Intent intent = new Intent();
                    intent.putExtra("nofince",170);
                    EventBus.getDefault().postTo(176,intent);

                    Intent moment = new Intent();
                    moment.putExtra("nofince",171);
                    EventBus.getDefault().postTo(175,moment);

                    Intent photoPack = new Intent();
                    photoPack.putExtra("nofince",170);
                    EventBus.getDefault().postTo(189,photoPack);

                    Intent refresh = new Intent();
                    refresh.putExtra("nofince",172);
                    EventBus.getDefault().postTo(172,refresh);

                    DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.update_ok));
                    getBaseActivity().finish();
                }
            }
        }
    };

    @Override
    public boolean onKey(int keyCode, android.view.KeyEvent event) {
        // The back key is always consumed here, so the superclass never sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack(false);
            return true;
        }

        return super.onKey(keyCode, event);
    }

    /**
     * With ok false, as onKey passes it, the screen closes only when the keyboard is hidden;
     * otherwise beginSwitch is called and the screen stays open.
     */
    void handleBack(boolean ok) {
        if (ok || !switchLayout.isKeyboardVisible())
        {
            if (loadingDialog != null)
                loadingDialog.dismiss();

            getBaseActivity().finish();
        }
        else
        {
            switchControl.beginSwitch();
        }
    }

    @Override
    public void destroy() {
        // Dismisses a toast left showing by an unfinished submit before the base teardown runs.
        if (loadingDialog != null)
            loadingDialog.dismiss();

        super.destroy();
    }
}

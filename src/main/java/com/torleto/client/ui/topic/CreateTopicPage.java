/*
 * Lets a logged-in user create a topic within a chosen coterie. After an optional level gate, the
 * page reads an initial coterie from the intent, collects a title, a summary and an icon picked
 * through a separate image grid, and validates them. Submission runs through an EventDispatcher
 * callback in three steps: a step-1 record load, an optional compressed icon upload and a step-2
 * record load. Results come back through a Handler, using code 1 for failure, 2 for success and 3
 * for progress. The field state is shared between the callback and the exit logic, and the
 * callback checks it between steps so that a user's stop takes effect at the next check.
 */
package com.torleto.client.ui.topic;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.model.param.UserParamInfo;
import com.torleto.client.service.DataLoader;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.SensitiveWordChecker;
import com.torleto.client.ui.activity.ImageSelect.ImageSelectGridActivity;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.ImageSelect.ImageSelectHelper;
import com.torleto.client.widget.ImageSelect.ImageSelectSession;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.Media.ImageCompressor;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

public class CreateTopicPage extends BaseDialogPresenter {
    private ImageView iconView;
    private ImageView photoView;
    private RelativeLayout topicLayout;
    private EditText titleInput;
    private EditText hintInput;
    private TextView nextButton;
    private RelativeLayout coterieTypeLayout;
    private TextView coterieTypeText;
    private ProgressDialog progressDialog = null;
    private PickDialog cancelDialog = null;

    //upload image logic
    String iconPath = "";
    /**
     * Assigned only in pickImage, and iconPath can only be filled after a pick, so it is set by
     * the time the upload step reads its maximum width and height.
     */
    ImageSelectSession imageSelector;

    /**
     * One parameter object is reused across all submit steps and across retries, so fields set by
     * an earlier attempt are still present when isValid and hasCoins decide which steps run again.
     */
    UserParamInfo topicParam = new UserParamInfo();
    /**
     * 0 means idle or stopped by the user, 1 means a submit is running, 2 means the page is being
     * left.
     */
    private int state = 0;
    /**
     * Guards submitTopic against a second run; cleared by handler codes 1 and 2 and by confirming
     * the stop dialog in handleExit.
     */
    private boolean submitting = false;
    /**
     * Holds -1 when no coterie has been chosen; validateInput rejects any negative value.
     */
    private long coterieId;

    public CreateTopicPage(BaseActivity activity) {
        super(activity);
    }


    @Override
    public void bindData(Object data) {
        // When requireLogin returns false the page stops here and builds no views.
        if (!UserSession.requireLogin(getBaseActivity(), true, true, 1))
        {
            return;
        }
        // A value of -1 means no minimum level is stored, so the level gate is skipped.
        int cMaxLv = UserTipsPrefs.getInt("cTopicLevel", -1);
        if (cMaxLv != -1)
        {
            // A stored value greater than the one read from the current user's cached record shows
            // a tip with that value and finishes the activity.
            if (cMaxLv > ChatCache.getInstance().getUser(UserSession.userId).gender)
            {
                DialogHelper.showTip(getBaseActivity(), UiUtils.formatString(R.string.topic_create_level_not_reached, cMaxLv));
                getBaseActivity().finish();
            }
        }
        // Order matters: the views must exist before loadIntentExtras writes the coterie name and
        // before bindClicks attaches listeners.
        initViews();
        loadIntentExtras();
        bindClicks();
    }



    private void initViews(){
        inflateLayout(R.layout.view_create_topic);
        iconView = (ImageView) findView(R.id.topic_icon);
        photoView = (ImageView) findView(R.id.topic_photo);
        topicLayout = (RelativeLayout) findView(R.id.topic_layout);
        titleInput = (EditText) findView(R.id.topic_title);
        hintInput = (EditText) findView(R.id.topic_hint);
        nextButton = (TextView)findView(R.id.tv_next);

        coterieTypeLayout = (RelativeLayout) findView(R.id.topic_coterie_type_custom);
        coterieTypeText = (TextView) findView(R.id.topic_coterie_type_content);
    }

    private void loadIntentExtras(){
        Intent intent = getIntent2();
        // The name extra is shown only when an id was passed and the name is not empty; otherwise
        // the label keeps its layout text.
        coterieId = intent.getLongExtra("id", -1);
        if(coterieId != -1){
            String typeStr = intent.getStringExtra("name");
            if(!StringUtils.isEmptySafe(typeStr)){
                coterieTypeText.setText(typeStr);
            }
        }
    }

    private void bindClicks(){
        // One listener dispatches by view id; the two text inputs are registered too but match no
        // branch, so clicks on them do nothing.
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if(id == R.id.bar_title_action_back){
                    getBaseActivity().finish();
                }else if (id == R.id.topic_layout){
                    pickImage();
                }else if (id == R.id.tv_next) {
                    // Checks run in this order: field validation, network, then the summary and
                    // the title against the sensitive word list. Any failure shows a tip and
                    // leaves the button enabled.
                    if(validateInput())
                    {
                        if (NetworkState.isNetworkReady())
                        {
                            boolean amb = SensitiveWordChecker.containsSensitive(hintInput.getText()
                                    .toString());
                            if (amb)
                            {
                                DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.Contribute_content_sensitive_tips));
                                return;
                            }
                            amb = SensitiveWordChecker.containsSensitive(titleInput.getText()
                                    .toString());
                            if (amb)
                            {
                                DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.Contribute_content_sensitive_tips));
                                return;
                            }
                            // The button stays disabled until a failure message, the cancel
                            // confirmation, or a state check in the callback enables it again.
                            nextButton.setEnabled(false);
                            submitTopic();
                        }
                        else
                        {
                            com.torleto.client.tools.UiUtils.showNetworkPromptDefault(getBaseActivity());
                        }
                    }
                }else if(id == R.id.topic_coterie_type_custom){
                    // Opens the coterie type picker with request code 183, which onActivityResult
                    // matches to read back the chosen id and name.
                    ViewNavigator.getInstance().startViewForResult(ViewType.VTopicItemSelect, getBaseActivity(), IntentFactory.idContentIntent(coterieId,null),183);
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(ocl);
        titleInput.setOnClickListener(ocl);
        hintInput.setOnClickListener(ocl);
        topicLayout.setOnClickListener(ocl);
        nextButton.setOnClickListener(ocl);
        coterieTypeLayout.setOnClickListener(ocl);
    }

    /**
     * Stops at the first missing item, in the order coterie, title, summary, icon. Title and
     * summary are trimmed first, so input made only of spaces counts as empty.
     */
    private boolean validateInput(){
        String title = titleInput.getText().toString().trim();
        String hint = hintInput.getText().toString().trim();
        if(coterieId < 0){
            DialogHelper.showTipById(getBaseActivity(),R.string.topic_coterie_hint);
            return false;
        }
        if(title.isEmpty()){
            DialogHelper.showTipById(getBaseActivity(), R.string.create_topic_title);
            titleInput.requestFocus();
            return false;
        }
        if(hint.isEmpty()){
            DialogHelper.showTipById(getBaseActivity(), R.string.create_topic_input_hint);
            hintInput.requestFocus();
            return false;
        }
        if(StringUtils.isEmptySafe(iconPath)){
            DialogHelper.showTipById(getBaseActivity(), R.string.create_topic_icon_hint);
            return false;
        }
        return true;
    }


    /**
     * The dialog and its cancel handler are built once and reused; the settings after the null
     * check are reapplied on every show, so a second submit starts again from progress 0.
     */
    private void showProgressDialog()
    {
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(getBaseActivity());
            progressDialog.setMode(2);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling asks for confirmation through a lazily created PickDialog.
                    // Choosing ok sets state to 0, so the running callback stops at its next state
                    // check, and it re-enables the button.
                    if (cancelDialog == null)
                    {
                        cancelDialog = new PickDialog(getBaseActivity());
                        cancelDialog.setMessageRes(R.string.comment_cancel_tip);
                        cancelDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener()
                        {
                            @Override
                            public void onPick(DialogPick result, PickDialog dlg, Object sender,
                                               Object data)
                            {
                                if (result == DialogPick.ok)
                                {
                                    state = 0;
                                    progressDialog.cancel();
                                    nextButton.setEnabled(true);
                                }
                            }
                        });
                    }
                    cancelDialog.show();
                }
            });
        }
        progressDialog.setCancelable(false);
        progressDialog.setMode(3);
        progressDialog.setMaxProgress(1);
        progressDialog.setProgress(0, 0);
        progressDialog.setTitle(R.string.create_topicing);
        progressDialog.show();
    }

    /**
     * Returns at once while a submit is still running, so repeated taps don't start a second
     * dispatcher.
     */
    private void submitTopic(){
        if (submitting) {
            return;
        }
        submitting = true;
        state = 1;
        showProgressDialog();

        // A fresh dispatcher is created for each submit, with mediaEventListener as its callback.
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(mediaEventListener);
        dispatcher.dispatchDeferred();
    }

    private EventCallback mediaEventListener = new EventCallback() {

        @Override
        public void onEvent(EventMessage event) {
            // Sticky events are ignored; only a non-sticky event runs the submit steps.
            if (event.sticky) {
                return;
            }
            // Step 1 runs only while topicParam isn't valid. It copies the coterie id, title and
            // summary into the parameters and loads the record; a false first value ends the
            // submit with a code 1 message carrying the second value as text.
            if (!topicParam.isValid()) {
                topicParam.step = 1;
                topicParam.coterieId = coterieId;
                topicParam.setName3(titleInput.getEditableText().toString());
                topicParam.resume = hintInput.getEditableText().toString();

                EventMessage msg = DataLoader.loadRecord(topicParam);
                if (msg.getFirst() != null && msg.getFirst().equals(false)) {
                    handler.sendMessage(handler.obtainMessage(1, msg
                            .getSecond().toString()));
                    nextButton.setEnabled(true);
                    return;
                }
            }
            // 按果显示进度
            handler.sendMessage(handler.obtainMessage(3, 0, 10));

            // Each state check after a step ends the run quietly and re-enables the button once
            // the user has stopped the submit.
            if (state != 1) {
                nextButton.setEnabled(true);
                return;
            }
            // upload the topic icon
            if (!topicParam.hasCoins()) {
                topicParam.setLocalPath(iconPath);
                topicParam.setImageType();
                ImageCompressor ic = new ImageCompressor();
                if (ic.setSource(topicParam.localPath)) {
                    ic.setMaxSize(imageSelector.getMaxWidth(),
                            imageSelector.getMaxHeight());
                    int cr = ic.compress();
                    if (cr == 1) {
                        topicParam.setCustomPath(ic.getOutputPath());
                    }
                }
                // Progress messages carry the current value in arg1 and the total in arg2: 0 of 10
                // after step 1, 0 of 40 before the upload, and 1 of 100 after it succeeds.
                handler.sendMessage(handler.obtainMessage(3, 0, 40));
                EventMessage msg = DataLoader.sendParamRequest(topicParam, null);
                if (topicParam.isCustomPathSet()) {
                    ic.deleteOutputFile();
                }
                // A false first value ends the submit by reporting its second value through code
                // 1.
                if (!((Boolean) msg.getFirst())) {
                    handler.sendMessage(handler.obtainMessage(1, msg
                            .getSecond().toString()));
                    return;
                }
                handler.sendMessage(handler.obtainMessage(3, 1, 100));
            }

            if (state != 1) {
                nextButton.setEnabled(true);
                return;
            }

            // Step 2 loads the record again. True in the first value sends code 2, false sends
            // code 1, and a null or any other value ends the callback without a message.
            topicParam.step = 2;
            EventMessage msg = DataLoader.loadRecord(topicParam);
            if (state != 1) {
                nextButton.setEnabled(true);
                return;
            }
            if (msg.getFirst() != null) {
                if (msg.getFirst().equals(false)) {
                    handler.sendMessage(handler.obtainMessage(1, msg
                            .getSecond().toString()));
                    return;
                } else if (msg.getFirst().equals(true)) {
                    handler.sendMessage(handler.obtainMessage(2, msg
                            .getSecond().toString()));
                    return;
                }
            }
        }
    };

    /**
     * Messages sent from the callback are handled here on the thread whose looper this Handler was
     * created with, so the dialog and button changes for each code happen on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Failure: clears submitting, closes the progress dialog, re-enables the
                    // button and shows the message text as a tip.
                    submitting = false;
                    progressDialog.cancel();
                    nextButton.setEnabled(true);
                    String errorInfo = msg.obj.toString();
                    DialogHelper.showTip(getBaseActivity(), errorInfo);
                }
                break;
                case 2: {
                    // Success: posts an intent with nofince set to 181 to event bus target 184,
                    // shows the message, and finishes the activity after 1800 milliseconds.
                    submitting = false;
                    progressDialog.cancel();
                    String infoInfo = msg.obj.toString();

                    Intent intent = new Intent();
                    intent.putExtra("nofince", 181);
                    EventBus.getDefault().postTo(184,intent);

                    DialogHelper.showTip(getBaseActivity(), infoInfo);
                    getBaseActivity().finishDelayed(1800);
                }
                break;
                // Progress: arg1 and arg2 go straight to the dialog; the case falls through to
                // default, which only breaks.
                case 3: {
                    int curProgress = msg.arg1;
                    int totalProgress = msg.arg2;
                    progressDialog.setProgress(curProgress, totalProgress);
                }
                default:
                    break;
            }
            // The base dispatch still runs after the switch for every message.
            super.dispatchMessage(msg);
        }
    };

    /**
     * While a submit is running the user is asked to confirm. Ok clears submitting and sets state
     * to 0, so the callback stops at its next check, but the page stays open. When no submit runs,
     * state becomes 2 and the activity finishes.
     */
    void handleExit()
    {
        if (state == 1)
        {
            PickDialog dlg = getConfirmDialog();
            dlg.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener()
            {
                @Override
                public void onPick(DialogPick result, PickDialog dlg, Object sender,
                                   Object data)
                {
                    if (result == DialogPick.ok)
                    {
                        submitting = false;
                        state = 0;
                    }
                }
            });
            dlg.setMessageRes(R.string.create_topic_stop);
            dlg.show();
        }
        else
        {
            state = 2;
            getBaseActivity().finish();
        }
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                handleExit();
                return true;
        }
        return super.onKey(keyCode, event);
    }


    /**
     * A new selection session is fetched on each pick and its instance id is passed to the grid,
     * so onActivityResult reads the selection from the same session.
     */
    private void pickImage(){
        imageSelector = ImageSelectHelper.getSession();
        Intent intent = new Intent(getBaseActivity(), ImageSelectGridActivity.class);
        intent.putExtra("pick_instance_id", imageSelector.getInstanceId());
        getBaseActivity().startActivityForResult(intent, 170);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1004 is the image grid's result. Only the first selected item becomes the icon; a
        // null intent or an empty selection leaves the previous icon in place.
        if (resultCode == 1004 ) {
            // 选择图片
            if (data == null) {
                return;
            }
            if (requestCode == 170) {
                int cc = imageSelector.getSelectedCount();
                if (cc > 0) {
                    MediaInfo media = (MediaInfo) imageSelector.getSelectedItems().get(0);
                    iconPath = media.localPath;
                    ImageLoaderUtil.loadObjectWithSize(getBaseActivity(), photoView,
                            iconPath, 0, 0);
                }
            }
        }
        // -1 is Activity.RESULT_OK. For the coterie picker, a missing id extra defaults to 0,
        // which passes the non-negative check in validateInput.
        if(resultCode == -1){
            if(requestCode==183)
            {
                if(data != null){
                    coterieId = data.getLongExtra("id",0);
                    coterieTypeText.setText(data.getStringExtra("content"));
                }
            }
        }
    }


}

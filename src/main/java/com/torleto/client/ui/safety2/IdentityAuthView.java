/*
 * Lets the user submit a real name, an ID number and photos of both sides of an ID card for
 * identity verification. bindData checks permission and the cached user record, and may start a
 * deferred user-info query before it inflates the form. The click listener routes the image tiles
 * to the picker and the OK button to submit. Submission runs through submitCallback: a first
 * request for an upload token, two image uploads, then a final request. It reports to the screen
 * only through uiHandler messages. The shared fields state and submitting let the progress
 * dialog's cancel path stop a run between steps.
 */
package com.torleto.client.ui.safety2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.UserInfoDao;
import com.torleto.client.model.media.AuthToken;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.model.param.TextParamInfo;
import com.torleto.client.model.user.AuthInfo;
import com.torleto.client.service.DataLoader;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.ui.activity.ImageSelect.ImageSelectGridActivity;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.ImageSelect.ImageSelectHelper;
import com.torleto.client.widget.ImageSelect.ImageSelectSession;
import com.torleto.client.widget.TipsLayout;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.Media.ImageCompressor;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter for the verification screen; the hosting BaseActivity supplies views, resources and
 * the activity result forwarded to onActivityResult.
 */
public class IdentityAuthView extends BaseDialogPresenter {
    private TipsLayout tipsLayout;
    private EditText nameEdit;
    private EditText idNumberEdit;
    private RelativeLayout positiveLayout;
    private RelativeLayout oppositeLayout;
    private ImageView positiveImage;
    private ImageView oppositeImage;
    private ImageSelectSession imageSelector;
    private TextView okButton;

    private AuthInfo userInfo;
    /**
     * Which card side the next picker result is for: 1 for the front tile, 0 for the back, -1
     * before any tile is tapped.
     */
    private int side = -1;
    private String positivePath = null;
    private String oppositePath = null;

    /**
     * 1 while a submission is running; set back to 0 when the user confirms cancelling, which
     * makes submitCallback stop at its next state check.
     */
    private int state = 0;

    /**
     * Token returned by the first submitMemberOp call; kept across retries so a later submit skips
     * the token request once one is held.
     */
    AuthToken identityInfo = null;
    TextParamInfo positiveRequest = new TextParamInfo();
    TextParamInfo oppositeRequest = new TextParamInfo();
    /**
     * Upload requests that succeeded, passed to the final submitMemberOp call.
     */
    private List<TextParamInfo> uploadedList = new ArrayList<>();

    /**
     * Guards startUpload against a second run while one is active; cleared by uiHandler on error
     * or success and by a confirmed cancel.
     */
    private boolean submitting = false;
    private ProgressDialog progressDialog = null;
    private PickDialog cancelDialog = null;

    public IdentityAuthView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object data) {
        // Without permission 1 the screen closes at once and no layout is inflated.
        if (!checkPermission(1)) {
            getBaseActivity().finish();
            return;
        }

        // If nothing is cached, queryUserInfo fetches it later, so the value2 check below only
        // applies now when a cached record exists.
        userInfo = UserInfoDao.loadPlayerInfo(UserSession.userId);
        if (userInfo == null)
            queryUserInfo();

        // A record with value2 of 2 shows a tip and closes the screen instead of showing the form.
        if (userInfo != null && userInfo.value2 == 2) {
            DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.idcard_examineing_please_wait));
            getBaseActivity().finish();
            return;
        }

        // Views must be bound before listeners, since bindClickListeners uses the layout fields
        // set in bindViews.
        inflateLayout(R.layout.view_safety_identity);
        bindViews();
        bindClickListeners();
    }

    private void bindViews() {
        tipsLayout = (TipsLayout)findView(R.id.layout_tips);
        // The tips banner is shown, as type 1, only when the cached record has value2 of 1.
        if (userInfo != null && userInfo.value2 == 1) {
            tipsLayout.setVisibility(View.VISIBLE);
            tipsLayout.setType(1);
        } else
            tipsLayout.setVisibility(View.GONE);
        nameEdit = (EditText)findView(R.id.safety_identity_1);
        idNumberEdit = (EditText)findView(R.id.safety_identity_2);

        positiveLayout = (RelativeLayout)findView(R.id.view_positive);
        oppositeLayout = (RelativeLayout)findView(R.id.view_opposite);
        positiveImage = (ImageView)findView(R.id.view_positive_img);
        oppositeImage = (ImageView)findView(R.id.view_opposite_img);
        okButton = (TextView)findView(R.id.dialogs_btn_ok);
    }

    private void bindClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;

                    case R.id.dialogs_btn_ok:
                        submit();
                        break;

                    case R.id.view_positive:
                        // side is set before the picker opens so onActivityResult knows which
                        // preview and path to fill.
                        side = 1;
                        openImagePicker();
                        break;

                    case R.id.view_opposite:
                        side = 0;
                        openImagePicker();
                        break;
                }
            }
        };

        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        positiveLayout.setOnClickListener(clickListener);
        oppositeLayout.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
    }

    private void openImagePicker() {
        // The picker session is created on first use and reused afterwards; its max width and
        // height are later used to size compression.
        if (imageSelector == null)
            imageSelector = ImageSelectHelper.obtainSession(1);

        // Clearing the old selection means the result holds only the image picked this time.
        imageSelector.clearSelection();
        Intent intent = new Intent(getBaseActivity(), ImageSelectGridActivity.class);
        intent.putExtra("pick_instance_id", imageSelector.getInstanceId());
        // Request code 170 is the one onActivityResult checks before reading the session's
        // selection.
        getBaseActivity().startActivityForResult(intent, 170);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1004 is handled here whatever the request code and is not passed to the base
        // class; other result codes go to super.
        if (resultCode == 1004) {
            // The selection is read from the picker session, not from the intent, but a null
            // intent still skips it.
            if (data != null && requestCode == 170) {
                List<MediaInfo> mediaInfos = imageSelector.getSelectedList();
                for (MediaInfo mediaInfo : mediaInfos) {
                    // Every selected entry overwrites the path for the current side, so with
                    // several entries the last one wins.
                    if (side == 1) {
                        positivePath = mediaInfo.localPath;
                        if (positivePath != null) {
                            // The preview is stretched to the tile's current size before loading
                            // so the image fills the tile.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) positiveImage.getLayoutParams();
                            params.width = positiveLayout.getWidth();
                            params.height = positiveLayout.getHeight();
                            positiveImage.setLayoutParams(params);
                            ImageLoaderUtil.loadObjectWithSize((Context) getBaseActivity(), positiveImage, (Object) positivePath,
                                    positiveLayout.getWidth(), positiveLayout.getHeight());
                        }
                    } else {
                        oppositePath = mediaInfo.localPath;
                        if (oppositePath != null) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) oppositeImage.getLayoutParams();
                            params.width = positiveLayout.getWidth();
                            params.height = positiveLayout.getHeight();
                            oppositeImage.setLayoutParams(params);
                            ImageLoaderUtil.loadObjectWithSize((Context) getBaseActivity(), oppositeImage, (Object) oppositePath,
                                    oppositeLayout.getWidth(), oppositeLayout.getHeight());
                        }
                    }
                }
            }

            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void submit() {
        // Hides the keyboard from whichever view has focus so tips shown by validation are not
        // hidden behind it.
        InputMethodManager imm = (InputMethodManager)getSystemService2(Context.INPUT_METHOD_SERVICE);
        View v = getBaseActivity().getCurrentFocus();
        if (v != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Upload starts only when every check passes and the network is ready; otherwise a network
        // prompt is shown.
        if (validateInput()) {
            if (NetworkState.isNetworkReady())
                startUpload();
            else
                UiUtils.showNetworkPromptDefault(getBaseActivity());
        }
    }

    boolean validateInput() {
        String nameText = nameEdit.getText().toString().trim();
        String idText = idNumberEdit.getText().toString().trim();
        // Name and ID are trimmed first, so input of only spaces counts as empty.
        if (StringUtils.isEmptySafe(nameText)) {
            DialogHelper.showTipById(getBaseActivity(), R.string.safety_identity_name_hint);
            nameEdit.requestFocus();
            nameEdit.setSelection(nameEdit.getText().length());
            return false;
        }
        // A trimmed name shorter than two characters, such as "A", is rejected with the same tip
        // as an empty one.
        if (nameText.length() < 2) {
            DialogHelper.showTipById(getBaseActivity(), R.string.safety_identity_name_hint);
            nameEdit.requestFocus();
            nameEdit.setSelection(nameEdit.getText().length());
            return false;
        }

        if (StringUtils.isEmptySafe(idText)) {
            DialogHelper.showTipById(getBaseActivity(), R.string.safety_identity_idcard_num_hint);
            idNumberEdit.requestFocus();
            idNumberEdit.setSelection(idNumberEdit.getText().length());
            return false;
        }

        // Both card photos must be picked; their paths stay null until a picker result sets them.
        if (positivePath == null) {
            DialogHelper.showTipById(getBaseActivity(), R.string.safety_identity_upload_idcard1);
            return false;
        }
        if (oppositePath == null) {
            DialogHelper.showTipById(getBaseActivity(), R.string.safety_identity_upload_idcard2);
            return false;
        }

        // The ID format is checked last, after both photos, so a wrong ID is reported only once
        // everything else is filled in.
        int nType = Validator.classifyIdNumber(idText);
        switch (nType) {
            default:
                DialogHelper.showTipById(getBaseActivity(), R.string.safety_identity_idcard_num_error);
                idNumberEdit.requestFocus();
                idNumberEdit.setSelection(idNumberEdit.getText().length());
                return false;

            // Result 1 passes; every value other than 1 or 2 shows the format error and refocuses
            // the ID field.
            case 1:
                break;

            // Result 2 returns false but opens a confirm dialog whose OK button starts the upload
            // itself.
            case 2:
                showConfirmDialog();
                return false;
        }

        return true;
    }

    void startUpload() {
        // A second tap while a run is active is ignored.
        if (submitting)
            return;
        submitting = true;
        // Marks the run active; submitCallback checks this between steps to notice a cancel.
        state = 1;

        // Name and ID are copied into the request here, before dispatch, so the callback never
        // reads the edit fields.
        positiveRequest.fullName = nameEdit.getText().toString().trim();
        positiveRequest.idCard = idNumberEdit.getText().toString().trim();

        showProgressDialog();

        // A new dispatcher for each run; the deferred message carries submitCallback, which then
        // does the requests.
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.enqueueDeferred(new EventMessage(submitCallback));
        dispatcher.setCallbacks(submitCallback, submitCallback);
        dispatcher.dispatchDeferred();
    }

    private void showProgressDialog() {
        // The dialog and its cancel listener are built once and reused for later submits.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getBaseActivity());
            progressDialog.setMode(2);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog does not stop the run by itself; it opens a
                    // confirmation, built once.
                    if (cancelDialog == null) {
                        cancelDialog = new PickDialog(getBaseActivity());
                        cancelDialog.setMessageRes(R.string.comment_cancel_tip);
                        cancelDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                            @Override
                            public void onPick(DialogPick btnIndex, PickDialog src, Object arg1, Object arg2) {
                                // Only OK resets state and submitting; the callback sees state 0
                                // at its next check and returns without posting further results.
                                if (btnIndex == DialogPick.ok) {
                                    state = 0;
                                    submitting = false;
                                    progressDialog.cancel();
                                }
                            }
                        });
                    }
                    cancelDialog.show();
                }
            });
        }

        // Each submit resets the dialog to non-cancelable mode 3 with progress 0 of 2, one step
        // per card image.
        progressDialog.setCancelable(false);
        progressDialog.setMode(3);
        progressDialog.setMaxProgress(2);
        progressDialog.setProgress(0, 0);
        progressDialog.setTitle(R.string.please_wait);
        progressDialog.show();
    }

    /**
     * Fetches the user record in the background path of userInfoCallback; bindData continues
     * without waiting for it.
     */
    private void queryUserInfo() {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(userInfoCallback, userInfoCallback);
        dispatcher.dispatchDeferred();
    }

    private EventCallback submitCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            // The non-sticky branch does all network work and posts results through uiHandler
            // instead of touching views.
            if (!msg.sticky) {
                // The token step runs only when no token is held yet; a false result posts error
                // message 1 and ends the run.
                if (identityInfo == null) {
                    positiveRequest.setStatus(1);
                    EventMessage resp = UserApi.submitMemberOp(positiveRequest, (List<TextParamInfo>) null);
                    if (resp.getFirst() != null) {
                        if (resp.getFirst().equals(false)) {
                            uiHandler.sendMessage(uiHandler.obtainMessage(1, resp.getSecond().toString()));
                            return;
                        }

                        else if (resp.getFirst().equals(true)) {
                            identityInfo = (AuthToken)resp.getThird();
                        }
                    }
                }

                // Progress updates use message 3 with arg1 and arg2 passed to setProgress: after
                // the token step (0,10), then (0,40) and (1,100) around the front upload, then
                // (1,40) and (2,100) around the back.
                uiHandler.sendMessage(uiHandler.obtainMessage(3, 0, 10));

                if (state != 1)
                    return;

                // 提交文件
                if (state != 1)
                    return;
                // When positiveRequest.hasCoins() is true, both uploads are skipped and the final
                // request is sent with uploadedList as it stands.
                if (!positiveRequest.hasCoins()) {
                    // Both requests carry the same token, server key and user id from the token
                    // step.
                    positiveRequest.setName(identityInfo.token);
                    positiveRequest.setKey(identityInfo.server);
                    positiveRequest.setStartTime(identityInfo.userId);
                    positiveRequest.setImageType();

                    oppositeRequest.setName(identityInfo.token);
                    oppositeRequest.setKey(identityInfo.server);
                    oppositeRequest.setStartTime(identityInfo.userId);
                    oppositeRequest.setImageType();

                    // positive
                    ImageCompressor imageCompressor = new ImageCompressor();
                    // The picked file is compressed to the picker's max size; only a compress
                    // result of 1 sets a custom path for the upload.
                    positiveRequest.setLocalPath(positivePath);
                    if (imageCompressor.setSource(positiveRequest.localPath)) {
                        imageCompressor.setMaxSize(imageSelector.getMaxWidth(), imageSelector.getMaxHeight());
                        if (imageCompressor.compress() == 1)
                            positiveRequest.setCustomPath(imageCompressor.getOutputPath());
                    }

                    uiHandler.sendMessage(uiHandler.obtainMessage(3, 0, 40));

                    // The compressed copy is deleted right after sending, whether or not the
                    // upload succeeded.
                    EventMessage resp = DataLoader.sendParamRequest(positiveRequest, (Handler) null);
                    if (positiveRequest.isCustomPathSet()) {
                        imageCompressor.deleteOutputFile();
                    }
                    // A failed front upload ends the run, so the back image is not sent.
                    if (!(Boolean)resp.getFirst()) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(1, resp.getSecond().toString()));
                        return;
                    }
                    // Only successful uploads are recorded for the final request.
                    uploadedList.add(positiveRequest);

                    uiHandler.sendMessage(uiHandler.obtainMessage(3, 1, 100));

                    // opposite
                    imageCompressor = new ImageCompressor();
                    oppositeRequest.setLocalPath(oppositePath);
                    if (imageCompressor.setSource(oppositeRequest.localPath)) {
                        imageCompressor.setMaxSize(imageSelector.getMaxWidth(), imageSelector.getMaxHeight());
                        if (imageCompressor.compress() == 1)
                            oppositeRequest.setCustomPath(imageCompressor.getOutputPath());
                    }

                    uiHandler.sendMessage(uiHandler.obtainMessage(3, 1, 40));

                    resp = DataLoader.sendParamRequest(oppositeRequest, (Handler) null);
                    if (oppositeRequest.isCustomPathSet()) {
                        imageCompressor.deleteOutputFile();
                    }
                    if (!(Boolean)resp.getFirst()) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(1, resp.getSecond().toString()));
                        return;
                    }
                    uploadedList.add(oppositeRequest);

                    uiHandler.sendMessage(uiHandler.obtainMessage(3, 2, 100));
                }

                // Checks for a cancel before and after the final request, so a cancelled run posts
                // neither success nor error.
                if (state != 1)
                    return;
                // Status 2 marks the final request, versus status 1 for the token step; it carries
                // the uploaded image records.
                positiveRequest.setStatus(2);
                EventMessage resp = UserApi.submitMemberOp(positiveRequest, uploadedList);

                if (state != 1)
                    return;
                if (resp.getFirst() != null) {
                    if (resp.getFirst().equals(false)) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(1, resp.getSecond().toString()));
                        return;
                    }

                    else if (resp.getFirst().equals(true)) {
                        // Success posts message 2 with the server's text, which uiHandler shows
                        // before closing the screen.
                        uiHandler.sendMessage(uiHandler.obtainMessage(2, resp.getSecond()));
                    }
                }
            }
        }
    };

    private EventCallback userInfoCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            // The non-sticky branch fetches the record; a response with a non-null second value is
            // queued back through sendToHandler and handled in the sticky branch below.
            if (!msg.sticky) {
                EventMessage resp = UserApi.fetchSelfInfo();
                // When no record is returned, a third value of 304 with nothing cached shows an
                // edit-error tip.
                if (resp.getSecond() != null) {
                    msg.getDispatcher().enqueue(resp);
                    msg.getDispatcher().sendToHandler();
                } else if (resp.getThird() != null && resp.getThird().equals(304) &&
                        userInfo == null) {
                    DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.userinfo_edit_error));
                }
            } else {
                // The sticky branch handles the queued response: false shows its message text,
                // true stores the returned record.
                if (msg.getFirst() != null) {
                    if (msg.getFirst().equals(false)) {
                        DialogHelper.showTip(getBaseActivity(), msg.getSecond().toString());
                    } else if (msg.getFirst().equals(true)) {
                        userInfo = (AuthInfo)msg.getSecond();
                        // fetchSelfInfo has stored the record, so bindData runs its check on it
                        if (userInfo != null && userInfo.value2 == 2)
                            bindData(null);
                    }
                }
            }
        }
    };

    /**
     * Every view change during submission goes through this handler: 1 shows an error, 2 shows
     * success and closes the screen, 3 updates progress.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Clearing submitting lets the user tap OK again after an error; identityInfo
                    // is kept, so the retry skips the token step.
                    submitting = false;
                    progressDialog.cancel();
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    break;

                case 2:
                    // Success falls back to a local message when the server sends no text, then
                    // closes the screen.
                    submitting = false;
                    progressDialog.cancel();
                    if (msg.obj != null)
                        DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    else
                        DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.identity_update_ok));
                    getBaseActivity().finish();
                    break;

                case 3:
                    progressDialog.setProgress(msg.arg1, msg.arg2);
                    break;
            }
            super.dispatchMessage(msg);
        }
    };

    /**
     * Asks for confirmation when the ID was classified as 2; OK checks the network and starts the
     * upload directly, since the other checks have already passed.
     */
    public void showConfirmDialog() {
        PickDialog dlg = getConfirmDialog();
        dlg.setTitle(R.string.diao_title_string);
        dlg.setMessage(com.torleto.platform.tools.UiUtils.getString(R.string.safety_identity_hint3));
        dlg.setCancelable(true);
        dlg.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick btnIndex, PickDialog src, Object arg1, Object arg2) {
                if (btnIndex == DialogPick.ok) {
                    if (NetworkState.isNetworkReady())
                        startUpload();
                    else
                        UiUtils.showNetworkPromptDefault(getBaseActivity());
                }
            }
        });
        dlg.setButtonTextRes(R.string.get_certified_right_away, R.string.dialog_cancel);
        dlg.show();
    }

}

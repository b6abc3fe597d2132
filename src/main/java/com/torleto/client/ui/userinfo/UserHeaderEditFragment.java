/*
 * Replaces the user's avatar. The current image comes from the cached user record, and tapping the
 * header opens an image grid. A returned pick that is at least 500 pixels on each side is
 * previewed and marks the header as changed. OK then runs a multi-step update on a deferred
 * dispatch: an optional first profile submit, compressing and uploading the picked file, and a
 * final profile submit. Each step reports progress or the outcome to a Handler by message code,
 * and the Handler drives the progress dialog and, on success, posts to the EventBus and closes.
 * Cancelling the progress dialog asks for confirmation; if confirmed, updateStep is zeroed so the
 * worker stops at its next check.
 */
package com.torleto.client.ui.userinfo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.media.MediaRequest;
import com.torleto.client.model.param.IntParamInfo;
import com.torleto.client.model.param.SessionParam;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.service.DataLoader;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.ui.activity.ImageSelect.ImageSelectGridActivity;
import com.torleto.client.ui.base.BaseDialogPresenter;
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

import java.util.ArrayList;

/**
 * 更新用户头像
 */
public class UserHeaderEditFragment extends BaseDialogPresenter {

    private RelativeLayout headerContainer;
    private ImageView headerImage;
    private TextView womenTipsView;

    /**
     * Starts as the cached user's nickname field, used as the image to display. After a pick it
     * holds the chosen file's local path, which is what gets uploaded.
     */
    private String headerUrl = null;
    /**
     * Set only after a picked image passes the size check. While false, OK just shows the success
     * tip and closes without sending anything.
     */
    private boolean headerChanged = false;

    /**
     * Request parameters shared by every step of the update. The field is never recreated, so
     * values set on one attempt, such as type and paths, are still present on a later one.
     */
    IntParamInfo userParam = new IntParamInfo();
    /**
     * 1 while an update runs. A confirmed cancel sets it to 0, and the worker checks it between
     * steps to stop early.
     */
    private int updateStep = 0;
    /**
     * Keeps a second OK tap from starting another update while one is running. The handler
     * clears it on a final failure or success message, and a confirmed cancel clears it too.
     */
    private boolean updating = false;

    private ProgressDialog progressDialog = null;
    private PickDialog confirmDialog = null;
    private ImageSelectSession imageSelectManager;
    /**
     * Reused list with room for one image; extractResult fills it from the selection session.
     */
    private ArrayList<MediaRequest> selectedImages;

    public UserHeaderEditFragment(BaseActivity context) {
        super(context);
    }

    @Override
    public void bindData(Object params) {

        if (!checkPermission(1)) {
            getBaseActivity().finish();
        }

        inflateLayout(R.layout.view_user_update_header);

        bindViews();

        loadUserInfo();

        bindClicks();
    }

    private void bindViews() {
        headerContainer = (RelativeLayout) findView(R.id.view_user_header);
        headerImage = (ImageView) findView(R.id.ui_user_header);
        womenTipsView = (TextView) findView(R.id.tv_women_tips);
    }

    private void loadUserInfo() {
        UserDetail userInfo = ChatCache.getInstance().loadUser(UserSession.userId, true);
        headerUrl = userInfo.nickname;
        if (!StringUtils.isEmptySafe(headerUrl)) {
            ImageLoaderUtil.loadWithType((Context) getBaseActivity(), 2, headerImage, (Object) headerUrl);
        }

        // memberType 2 shows the extra tips view; any other value hides it.
        if(userInfo.memberType == 2){
            womenTipsView.setVisibility(View.VISIBLE);
        }else{
            womenTipsView.setVisibility(View.GONE);
        }
    }

    /**
     * 修改响应事件
     */
    private void bindClicks() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                    case R.id.bar_title_action_ok:
                        if (headerChanged) {
                            if (NetworkState.isNetworkReady()) {
                                startUpdate();
                            } else {
                                UiUtils.showNetworkPromptDefault(getBaseActivity());
                            }
                        } else {
                            DialogHelper.showTip(getBaseActivity(), getBaseActivity().getResources().getString(R.string.userinfo_edit_header_update_ok));
                            getBaseActivity().finish();
                        }
                        break;
                    case R.id.view_user_header:
                        pickHeaderImage();
                        break;
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(listener);
        findView(R.id.bar_title_action_ok).setOnClickListener(listener);
        headerContainer.setOnClickListener(listener);
    }

    private void pickHeaderImage() {
        // The session and list are created on the first tap. Later taps clear any earlier
        // selection, so the result holds only the new pick.
        if (imageSelectManager == null) {
            imageSelectManager = ImageSelectHelper.createSession();
            selectedImages = new ArrayList<>(1);
        } else if (imageSelectManager.getSelectedCount() > 0) {
            imageSelectManager.clearSelection();
            selectedImages.clear();
        }

        Intent intent = new Intent(getBaseActivity(), ImageSelectGridActivity.class);
        // The grid activity finds the session by this id, and 170 is the request code that
        // onActivityResult checks for.
        intent.putExtra("pick_instance_id", imageSelectManager.getInstanceId());
        getBaseActivity().startActivityForResult(intent, 170);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only result code 1004 is handled here, and only with request code 170 and non-null data.
        // Any other result code goes to the base class.
        if (resultCode == 1004) {
            if (data != null && requestCode == 170) {
                if (ImageSelectHelper.extractResult(selectedImages, imageSelectManager)) {
                    if (selectedImages.size() > 0) {
                        // 判断照片的大小是否大于500px
                        if (selectedImages.get(0).width < 500 || selectedImages.get(0).height < 500) {
                            // Either side under 500 rejects the image; for example, 800 by 480
                            // fails on height. The earlier preview and headerChanged stay as they
                            // were.
                            DialogHelper.showTipById(getContext(), R.string.image_select_err);
                            return;
                        }

                        // Only the first selected image is used.
                        headerUrl = selectedImages.get(0).localPath;
                        if (headerUrl != null) {
                            ImageLoaderUtil.loadWithType((Context) getBaseActivity(), -1, headerImage, (Object) headerUrl);
                            headerChanged = true;
                        }
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void startUpdate() {
        if (updating)
            return;
        updating = true;
        // Must be 1 before dispatch, because the worker returns at each check where it isn't.
        updateStep = 1;
        showProgressDialog();

        EventDispatcher dispatcher = new EventDispatcher();
        // The callback is both enqueued as a deferred message and set as the dispatcher's
        // callbacks. Only its non-sticky branch does work, and it reports through the Handler
        // rather than back through the dispatcher.
        dispatcher.enqueueDeferred(new EventMessage(updateCallback));
        dispatcher.setCallbacks(updateCallback, updateCallback);
        dispatcher.dispatchDeferred();
    }

    private EventCallback updateCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage message) {
            if (!message.sticky) {
                // When userParam is not yet valid, a type 1 profile submit runs first. A false
                // result ends the update with message 1 carrying the returned text.
                if (!userParam.isValid()) {
                    userParam.setType(1);
                    message = UserApi.submitProfileEdit(userParam);
                    if (message.getFirst() != null && message.getFirst().equals(false)) {
                        handler.sendMessage(handler.obtainMessage(1, message.getSecond().toString()));
                        return;
                    }
                }

                // Message 3 carries progress in arg1 and arg2: here 0 and 10, later 0 and 40, then
                // 1 and 100.
                handler.sendMessage(handler.obtainMessage(3, 0, 10));

                // Returns quietly once a confirmed cancel has set updateStep to 0, so no result
                // message follows a cancel.
                if (updateStep != 1) return;
                if (updateStep != 1) return;

                // The upload runs only when hasCoins is false; otherwise the flow goes straight to
                // the final submit.
                if (!userParam.hasCoins()) {
                    userParam.setLocalPath(headerUrl);

                    userParam.setImageType();

                    ImageCompressor compressor = new ImageCompressor();
                    // The picked file is scaled to the session's maximum width and height. Only a
                    // compress result of 1 sets a custom path; otherwise userParam keeps just the
                    // original local path.
                    if (compressor.setSource(userParam.localPath)) {
                        compressor.setMaxSize(imageSelectManager.getMaxWidth(), imageSelectManager.getMaxHeight());
                        if (compressor.compress() == 1) {
                            userParam.setCustomPath(compressor.getOutputPath());
                        }
                    }

                    handler.sendMessage(handler.obtainMessage(3, 0, 40));

                    message = DataLoader.sendParamRequest((SessionParam) userParam, (Handler) null);

                    // The compressed copy is deleted right after the request returns, before its
                    // result is checked, but only when a custom path was set.
                    if (userParam.isCustomPathSet()) {
                        compressor.deleteOutputFile();
                    }

                    if (!(Boolean) message.getFirst()) {
                        handler.sendMessage(handler.obtainMessage(1, message.getSecond().toString()));
                        return;
                    }

                    handler.sendMessage(handler.obtainMessage(3, 1, 100));
                }

                if (updateStep != 1) return;

                // Type 2 is the final profile submit. True sends message 2 with getSecond as
                // optional tip text, and false sends message 1 with the returned text.
                userParam.setType(2);
                message = UserApi.submitProfileEdit(userParam);

                if (updateStep != 1) return;

                if (message.getFirst() != null) {
                    if (message.getFirst().equals(false))
                        handler.sendMessage(handler.obtainMessage(1, message.getSecond().toString()));
                    else if (message.getFirst().equals(true))
                        handler.sendMessage(handler.obtainMessage(2, message.getSecond()));
                }
            }
        }
    };

    /**
     * Receives the worker's messages: 1 is failure (clear updating, close progress, show the
     * text), 2 is success and 3 updates progress. super.dispatchMessage still runs after each
     * code.
     */
    Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message message) {
            switch (message.what) {
                case 1:
                    updating = false;
                    progressDialog.cancel();
                    DialogHelper.showTip(getBaseActivity(), message.obj.toString());
                    break;
                case 2:
                    // 发送用户头像修改成功广播
                    updating = false;
                    progressDialog.cancel();
                    // Posts five intents, to EventBus targets 184, 176, 175, 189 and 172, each
                    // with its own nofince value, before the tip and finish.
                    Intent intent2 = new Intent();
                    intent2.putExtra("nofince", 168);
                    EventBus.getDefault().postTo(184, intent2);
                    Intent intent4 = new Intent();
                    intent4.putExtra("nofince", 169);
                    EventBus.getDefault().postTo(176, intent4);
                    Intent intent3 = new Intent();
                    intent3.putExtra("nofince", 170);
                    EventBus.getDefault().postTo(175, intent3);
                    Intent intent7 = new Intent();
                    intent7.putExtra("nofince", 170);
                    EventBus.getDefault().postTo(189, intent7);

                    Intent intent6 = new Intent();
                    intent6.putExtra("nofince", 172);
                    EventBus.getDefault().postTo(172, intent6);

                    // A non-null success payload is shown as the tip; otherwise the generic
                    // update_ok string is used.
                    if (message.obj != null) {
                        DialogHelper.showTip(getBaseActivity(), message.obj.toString());
                    } else {
                        DialogHelper.showTip(getBaseActivity(), com.torleto.platform.tools.UiUtils.getString(R.string.update_ok));
                    }

                    getBaseActivity().finish();
                    break;
                case 3:
                    progressDialog.setProgress(message.arg1, message.arg2);
                    break;
            }
            super.dispatchMessage(message);
        }
    };

    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getBaseActivity());
            progressDialog.setMode(2);
            // The cancel listener and confirm dialog are each built once and reused by later
            // updates.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface arg0) {
                    if (confirmDialog == null) {
                        confirmDialog = new PickDialog(getBaseActivity());
                        confirmDialog.setMessageRes(R.string.comment_cancel_tip);
                        confirmDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {

                            @Override
                            public void onPick(DialogPick pickState, PickDialog picked, Object pickedParam, Object param) {
                                // Only OK stops the update; any other choice leaves updateStep and
                                // updating unchanged, so the worker carries on.
                                if (pickState == DialogPick.ok) {
                                    updateStep = 0;
                                    updating = false;
                                    progressDialog.cancel();
                                }
                            }
                        });
                    }
                    confirmDialog.show();
                }
            });
        }

        // These settings are reapplied on every show, so a dialog reused from an earlier attempt
        // starts again from zero progress with the please-wait title.
        progressDialog.setCancelable(false);
        progressDialog.setMode(3);
        progressDialog.setMaxProgress(1);
        progressDialog.setProgress(0, 0);
        progressDialog.setTitle(R.string.please_wait);

        progressDialog.show();
    }
}

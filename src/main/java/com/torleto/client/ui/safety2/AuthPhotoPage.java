/*
 * Lets the user pick one photo and submits it in up to three steps on a background callback. The
 * first is a type 1 edit request, sent only while authPhotoParam is not yet valid. The second
 * uploads the possibly compressed image, and the third is a type 2 edit request. submitPhoto
 * blocks double submission with submitting and starts the dispatcher. The worker reports through
 * uiHandler: message 1 for failure, 2 for success and 3 for progress. The worker checks
 * submitState between steps, so confirming cancel in the wait dialog, which sets submitState to 0,
 * stops the remaining steps. On success the page posts Intents to event ids 191, 189 and 172 and
 * closes the activity.
 */
package com.torleto.client.ui.safety2;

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
import com.torleto.client.storage.UserInfoDao;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.media.MediaRequest;
import com.torleto.client.model.param.IntParamInfo;
import com.torleto.client.model.param.SessionParam;
import com.torleto.client.model.user.AuthInfo;
import com.torleto.client.service.DataLoader;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.ui.activity.ImageSelect.ImageSelectGridActivity;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.ImageSelect.ImageSelectHelper;
import com.torleto.client.widget.ImageSelect.ImageSelectSession;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.Media.ImageCompressor;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

/**
 * 用户选择形象照
 */
public class AuthPhotoPage extends BaseDialogPresenter {

    private ImageView headerBgView;
    private RelativeLayout photoContainer;
    private ImageView photoView;
    private ImageView realExpImage;

    private TextView womenTipsText;

    private TextView commitButton;

    /**
     * Created on the first pick and reused afterwards. In onActivityResult,
     * ImageSelectHelper.syncSelection fills selectedImages from this session.
     */
    private ImageSelectSession imageSelector;
    private ArrayList<MediaRequest> selectedImages;

    private String headerUrl = "";
    /**
     * Holds the local path of an accepted pick. It stays null until an image of at least 500 by
     * 500 pixels is chosen, and submitPhoto refuses to start while it is empty.
     */
    private String photoPath = null;

    /**
     * Kept across submissions. Once isValid is true the type 1 request is skipped, and once
     * hasCoins is true the upload is skipped, so a later attempt skips whichever step these checks
     * report as done.
     */
    IntParamInfo authPhotoParam = new IntParamInfo();
    /**
     * Set true when a submission starts and reset by message 1, by message 2 or by a confirmed
     * cancel. While it is true, commit taps do nothing.
     */
    private boolean submitting = false;
    private ProgressDialog waitDialog2 = null;
    private PickDialog cancelConfirmDialog = null;
    /**
     * Set to 1 while a submission runs and to 0 after the user confirms cancel. The worker returns
     * at any check that finds a value other than 1.
     */
    private int submitState = 0;

    public AuthPhotoPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object obj) {
        if (!checkPermission(1)) {
            getBaseActivity().finish();
            return;
        }

        // 判断是否在审核中
        AuthInfo authInfo = UserInfoDao.loadPlayerInfo(UserSession.userId);
        // Value 2 is the state that AuthInfoPage shows as under examination.
        if (authInfo != null && authInfo.value11 == 2) {
            DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.idcard_examineing_please_wait));
            getBaseActivity().finish();
        }

        inflateLayout(R.layout.view_user_authentication_photo);

        findViews();
        refreshHeader();
        setClickListeners();
    }

    private void findViews() {
        headerBgView = (ImageView) findView(R.id.iv_user_header_bg);
        photoContainer = (RelativeLayout) findView(R.id.view_user_photo);
        photoView = (ImageView) findView(R.id.iv_user_photo);
        realExpImage = (ImageView) findView(R.id.user_real_exp_img);
        womenTipsText = (TextView) findView(R.id.tv_women_tips);

        commitButton = (TextView) findView(R.id.commit);
    }

    private void refreshHeader() {
        // loadRemark supplies the header image URL, and nothing is loaded when it is empty.
        headerUrl = UserProfileDao.loadRemark(UserSession.userId);
        if (!StringUtils.isEmptySafe(headerUrl)) {
            ImageLoaderUtil.loadWithType((Context) getBaseActivity(), 2, headerBgView, (Object) headerUrl);
        }

        // memberType 1 swaps in the male example image and hides the tips text. Every other type
        // keeps the layout's example image and shows the tips.
        if (ChatCache.getInstance().loadUser(UserSession.userId, true).memberType == 1) {
            realExpImage.setImageResource(R.drawable.bg_real_exp_man);
            womenTipsText.setVisibility(View.GONE);
        } else {
            womenTipsText.setVisibility(View.VISIBLE);
        }
    }

    private void setClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;

                    case R.id.view_user_photo:
                        openImageSelect();
                        break;

                    case R.id.commit:
                        submitPhoto();
                        break;
                }
            }
        };

        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        photoContainer.setOnClickListener(clickListener);
        commitButton.setOnClickListener(clickListener);
    }

    private void openImageSelect() {
        // The first pick creates the session and a list sized for one item. Later picks clear the
        // previous selection, so the result holds only the new choice.
        if (imageSelector == null) {
            imageSelector = ImageSelectHelper.createSession();
            selectedImages = new ArrayList<>(1);
        } else if (imageSelector.getSelectedCount() > 0) {
            imageSelector.clearSelected();
            selectedImages.clear();
        }

        imageSelector.setMultiSelect(true);
        Intent intent = new Intent(getBaseActivity(), ImageSelectGridActivity.class);
        intent.putExtra("pick_instance_id", imageSelector.getInstanceId());
        // Request code 170 is the code that onActivityResult checks for.
        getBaseActivity().startActivityForResult(intent, 170);
    }

    private void submitPhoto() {
        if (submitting) {
            return;
        }

        // A photo must have been accepted in onActivityResult before anything is sent.
        if (StringUtils.isEmptySafe(photoPath)) {
            DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.user_authentication_photo_commit_error));
            return;
        }

        submitting = true;
        // submitState must be 1 before the dispatcher starts, since every worker check returns
        // when it is not.
        submitState = 1;
        showWaitDialog();

        EventDispatcher dispatcher = new EventDispatcher();
        // The same listener is queued as the deferred message and set as both callbacks. Only its
        // non-sticky branch does any work, so a sticky delivery does nothing.
        dispatcher.enqueueDeferred(new EventMessage(submitListener));
        dispatcher.setCallbacks(submitListener, submitListener);
        dispatcher.dispatchDeferred();
    }

    private EventCallback submitListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            if (!event.sticky) {
                // 先执行第一步提交
                if (!authPhotoParam.isValid()) {
                    authPhotoParam.setType(1);
                    EventMessage response = UserApi.submitMediaEdit(authPhotoParam);
                    if (response.getFirst() != null && response.getFirst().equals(false)) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(1, response.getSecond().toString()));
                        return;
                    }
                }

                // 提交上传请求，上传照片
                uiHandler.sendMessage(uiHandler.obtainMessage(3, 0, 10));
                if(submitState != 1){
                    return;
                }

                if (submitState == 1) {

                    if(submitState != 1){
                        return;
                    }

                    // Before uploading, the picked path is set. If the compressor accepts the
                    // source, it is limited to the selector's maximum width and height, and a
                    // compress result of 1 makes its output the custom path.
                    if (!authPhotoParam.hasCoins()) {
                        authPhotoParam.setLocalPath(photoPath);
                        authPhotoParam.setImageType();
                        ImageCompressor imageCompressor = new ImageCompressor();
                        if (imageCompressor.setSource(authPhotoParam.localPath)) {
                            imageCompressor.setMaxSize(imageSelector.getMaxWidth(), imageSelector.getMaxHeight());
                            if (imageCompressor.compress() == 1) {
                                authPhotoParam.setCustomPath(imageCompressor.getOutputPath());
                            }
                        }

                        uiHandler.sendMessage(uiHandler.obtainMessage(3, 0, 40));
                        // The request gets a null Handler, and its response is read at once on
                        // this worker.
                        EventMessage response = DataLoader.sendParamRequest((SessionParam) authPhotoParam, (Handler) null);

                        // The compressed file is deleted whatever the response was, but only when
                        // a custom path was set.
                        if (authPhotoParam.isCustomPathSet()) {
                            imageCompressor.deleteOutputFile();
                        }

                        // The first value is unboxed to a boolean here, so the upload response
                        // must carry a non-null flag.
                        if (!(Boolean) response.getFirst()) {
                            uiHandler.sendMessage(uiHandler.obtainMessage(1, response.getSecond().toString()));
                            return;
                        }
                        uiHandler.sendMessage(uiHandler.obtainMessage(3, 1, 100));
                    }

                    // A cancel confirmed during the upload stops the run before the final request.
                    if (submitState != 1) {
                        return;
                    }

                    // 执行第二步提交
                    authPhotoParam.setType(2);
                    EventMessage response = UserApi.submitMediaEdit(authPhotoParam);
                    // A cancel confirmed while the type 2 request was in flight discards its
                    // result, so no tip or broadcast follows.
                    if (submitState != 1) {
                        return;
                    }

                    // On true, the second value, which may be null, goes to message 2 for the
                    // success tip. On false, the second value goes to message 1 as error text.
                    if (response.getFirst() != null) {
                        if (response.getFirst().equals(false)) {
                            uiHandler.sendMessage(uiHandler.obtainMessage(1, response.getSecond().toString()));
                        } else if (response.getFirst().equals(true)) {
                            uiHandler.sendMessage(uiHandler.obtainMessage(2, response.getSecond()));
                        }
                    }
                }
            }
        }
    };

    Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    submitting = false;
                    // showWaitDialog runs in submitPhoto before the worker starts, so waitDialog2
                    // exists whenever messages 1, 2 or 3 arrive.
                    waitDialog2.cancel();
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    break;

                case 2:
                    submitting = false;
                    waitDialog2.cancel();
                    if (msg.obj != null) {
                        DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    } else {
                        DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.me_submitted));
                    }

                    // Id 191 reaches AuthInfoPage's subscription, which sets the cached record to
                    // state 2. Id 189 receives the same nofince value of 170, and id 172 receives
                    // nofince 172.
                    Intent intent2 = new Intent();
                    intent2.putExtra("nofince", 170);
                    EventBus.getDefault().postTo(191, intent2);

                    Intent intent3 = new Intent();
                    intent3.putExtra("nofince", 170);
                    EventBus.getDefault().postTo(189, intent3);

                    Intent intent4 = new Intent();
                    intent4.putExtra("nofince", 172);
                    EventBus.getDefault().postTo(172, intent4);

                    getBaseActivity().finish();

                    break;

                case 3:
                    waitDialog2.setProgress(msg.arg1, msg.arg2);
                    break;
            }

            super.dispatchMessage(msg);
        }
    };

    private void showWaitDialog() {

        // The dialog and its cancel listener are built once and reused by every later submission.
        if (waitDialog2 == null) {
            waitDialog2 = new ProgressDialog(getBaseActivity());
            waitDialog2.setMode(2);
            waitDialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the wait dialog only opens a confirmation. Choosing ok there is
                    // what resets submitState and submitting. The confirmation dialog itself is
                    // built once.
                    if (cancelConfirmDialog == null) {
                        cancelConfirmDialog = new PickDialog(getBaseActivity());
                        cancelConfirmDialog.setMessageRes(R.string.comment_cancel_tip);
                        cancelConfirmDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                            @Override
                            public void onPick(DialogPick pick, PickDialog dialog, Object data1, Object data2) {
                                if (pick == DialogPick.ok) {
                                    submitState = 0;
                                    submitting = false;
                                    waitDialog2.cancel();
                                }
                            }
                        });
                    }

                    cancelConfirmDialog.show();
                }
            });
        }

        waitDialog2.setCancelable(false);
        waitDialog2.setMode(3);
        // Progress is reset on each show, so a repeated submission starts from zero.
        waitDialog2.setMaxProgress(1);
        waitDialog2.setProgress(0, 0);
        waitDialog2.setTitle(R.string.please_wait);
        waitDialog2.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1004 marks a returned picker selection, and any other result code is passed
        // to the base class.
        if (resultCode == 1004) {
            if (data != null && requestCode == 170) {
                if (ImageSelectHelper.syncSelection(selectedImages, imageSelector)) {
                    if (selectedImages.size() > 0) {
                        // Only the first selected image is used. If its width or height is under
                        // 500, an error tip is shown and the previous photoPath is kept. For
                        // example, 480 by 640 is rejected and 500 by 500 passes.
                        if (selectedImages.get(0).width < 500 || selectedImages.get(0).height < 500) {
                            DialogHelper.showTipById(getContext(), R.string.image_select_err);
                            return;
                        }
                        photoPath = selectedImages.get(0).localPath;
                        if (photoPath != null) {
                            ImageLoaderUtil.loadWithType((Context) getBaseActivity(), -1, photoView, (Object) photoPath);
                        }
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}

/*
 * Runs a feedback/report screen that gathers a reason type, free text, an optional phone number
 * and up to six photos, then sends them. After bindData sets up the views and intent values, a
 * valid commit sets sendState to 1, stamps startTime, shows the progress dialog and posts
 * sendListener through an EventDispatcher. sendListener can make a first step-1 request, then
 * compresses and uploads each photo, then sends the final request. It reports back only through
 * uiHandler message codes 1 to 4. sendState and startTime are shared, and each stage compares them
 * with its own copy so that a cancelled or replaced run stops without posting results.
 */
package com.torleto.client.ui.feedback;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.R;
import com.torleto.client.data.options.UserInfoOptions;
import com.torleto.client.model.DialogButton;
import com.torleto.client.model.media.MediaRequest;
import com.torleto.client.model.param.ParamInfo;
import com.torleto.client.model.param.SessionParam;
import com.torleto.client.service.ConfigService;
import com.torleto.client.service.ContentApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.ui.activity.ImageSelect.ImageSelectGridActivity;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.ImageSelect.ImageSelectHelper;
import com.torleto.client.widget.ImageSelect.ImageSelectSession;
import com.torleto.client.widget.dialog.DriftListDialog;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.ResultCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.Media.ImageCompressor;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The presenter keeps all form state in fields, so the click handlers, the picker result and the
 * send callback all read and write the same reportParam and photoItems.
 */
public class ReportPage extends BaseDialogPresenter {
                    /* member */
    private TextView customContent;
    private ImageView customIcon;
    private EditText contentEdit, phoneEdit;
    private TextView commitButton;
    private ImageView photoView;
    private RelativeLayout customPanel;
    private LinearLayout photoLayout;
    private ImageSelectSession imageSelect;
    /**
     * Both the child index and the view id of the next photo thumbnail. It restarts at 1 because
     * child 0 of photoLayout is always kept.
     */
    private int nextViewId = 1;
    /**
     * Number of thumbnails on screen: createPhotoThumb adds one, a delete click subtracts one, and
     * a new picker result resets it to 0. It is also sent as the progress maximum.
     */
    int photoCount = 0;
    /**
     * Marks the current send run: sendListener copies it at the start and gives up if it has
     * changed since.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Photos chosen for the report. It is set to null after a successful send, which is why the
     * send code checks it for null.
     */
    private ArrayList<MediaRequest> photoItems = new ArrayList<MediaRequest>();

    ParamInfo reportParam = null;
    /**
     * 1 while a send is running. Cancel, failure and success all reset it to 0, which makes a
     * running sendListener return at its next check.
     */
    private int sendState = 0;
    boolean sending = false;
    ProgressDialog progressDialog4 = null;
    PickDialog cancelDialog = null;
    DialogInterface.OnCancelListener progressCancelListener = null;
    /**
     * When set, it is told 999005 for each progress step, 999004 on failure and 999002 on success.
     */
    TripleArgEventCallback resultListener = null;

    /* member */
    private List<String> customReasons = new ArrayList<>();

                /* Presenter */
    public ReportPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object p) {
        if (!checkPermission(3))
            getBaseActivity().finish();
        inflateLayout(R.layout.view_report);

        // Must exist before readIntentArgs, which writes source, key and possibly type into it.
        reportParam = new ParamInfo();
        bindViews();
        readIntentArgs();
        bindClickListeners();
    }

    private void bindViews() {
        photoLayout = (LinearLayout) findView(R.id.report_photo_layout);
        customPanel = (RelativeLayout) findView(R.id.view_report_custom);
        customContent = (TextView) findView(R.id.view_report_custom_content);
        customIcon = (ImageView) findView(R.id.view_report_custom_icon);
        photoView = (ImageView) findView(R.id.report_photo);
        contentEdit = (EditText) findView(R.id.report_content);
        phoneEdit = (EditText) findView(R.id.report_phone);
        commitButton = (TextView) findView(R.id.commit);
    }

    private void readIntentArgs() {
        // A missing "source" or "key" extra gives 0.
        int source = getBaseActivity().getIntent().getIntExtra("source", 0);
        long key = getBaseActivity().getIntent().getLongExtra("key", 0);
        reportParam.source = source;
        reportParam.key = key;
        UserInfoOptions getReportOption = new UserInfoOptions();
        customReasons.addAll(getReportOption.getReportOptions());
        // Source 76 preselects reason index 8 as type 8, which needs at least nine report options
        // or get(8) throws.
        if (source == 76) {
            customContent.setText(customReasons.get(8));
            reportParam.type = 8;
        }
    }

    private void bindClickListeners() {
        // One listener serves all four clickable views and tells them apart by view id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                    case R.id.view_report_custom:
                        showReasonPicker(customPanel);
                        // The arrow points up while the picker is open; the pick and cancel
                        // callbacks in showReasonPicker turn it back down.
                        customIcon.setImageResource(R.drawable.btn_more_up);
                        break;
                    case R.id.report_photo:
                        openImagePicker();
                        break;
                    case R.id.commit:
                        if (isInputValid()) {
                            reportParam.content = contentEdit.getText().toString().trim();
                            reportParam.phone = phoneEdit.getText().toString().trim();
                            // sendState and startTime must be set before dispatch, because
                            // sendListener compares against these values at every stage.
                            sendState = 1;
                            startTime = System.currentTimeMillis();
                            showProgressDialog();
                            EventDispatcher dispatcher = new EventDispatcher();
                            dispatcher.setCallback(sendListener);
                            dispatcher.dispatchDeferred();
                        }
                }
            }
        };

        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        customPanel.setOnClickListener(clickListener);
        commitButton.setOnClickListener(clickListener);
        photoView.setOnClickListener(clickListener);
    }

    private EventCallback sendListener = new EventCallback() {
            @Override
        public void onEvent(EventMessage e) {
            // Sticky events are ignored, so only a fresh dispatch starts a send.
            if (e.sticky)
                return;
            // Local copy of the run's start time. If sendState is no longer 1 or startTime has
            // moved on, the run was cancelled or replaced, and it returns without touching the UI.
            long st = startTime;
            int hasMedia = 0;
            if (photoItems != null && photoItems.size() > 0) {
                // Message 3 sets the progress maximum to photoCount, the thumbnail count, which
                // should match photoItems when the thumbnails were built from it.
                uiHandler.sendMessage(uiHandler.obtainMessage(3, photoCount));
                hasMedia = photoItems.size() > 0 ? 1 : 0;
            }

            // step 1 is used for the first request, 2 while media is attached, and 3 when there is
            // no media. With photos, the final request goes out with step 2; without photos, with
            // step 3.
            if (hasMedia > 0) {
                reportParam.step = 1;
                // When the report has no valid upload target yet, a request with step 1
                // comes first. Its key, name and start time are copied into each MediaRequest
                // below.
                if (!reportParam.isValid()) {
                    // getFirst() holds the success flag and getSecond() the message shown on
                    // failure (message 1).
                    e = ConfigService.requestByType(reportParam, 1);
                    if (sendState != 1 || st != startTime)
                        return;
                    if (!(boolean) e.getFirst()) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(1, e.getSecond().toString()));
                        return;
                    }
                }
            }else
                reportParam.step = 3;
            if(sendState != 1 || st != startTime)
                return;
            if (hasMedia > 0) {
                reportParam.step = 2;
                ImageCompressor compressImage = new ImageCompressor();
                JSONArray array = new JSONArray();
                try {
                    int index = 0;
                    for (MediaRequest mediaRequest : photoItems) {
                        // Items flagged forceRefresh are skipped entirely: they do not advance
                        // index and add no url entry.
                        if (mediaRequest.forceRefresh)
                            continue;
                        // 1-based position among the items being processed, sent as arg1 of
                        // message 4. For example, the second photo reports (2, 30) and then (2,
                        // 100).
                        index++;
                        // Items for which hasCoins() is true skip compression and upload, but
                        // still report 100 and contribute their token below.
                        if (!mediaRequest.hasCoins()) {
                            mediaRequest.setKey(((SessionParam) reportParam).key);
                            mediaRequest.setName(reportParam.name);
                            mediaRequest.setStartTime(reportParam.getStartTime());
                            uiHandler.sendMessage(uiHandler.obtainMessage(4, index, 0));
                            mediaRequest.setImageType();
                            //压缩
                            if (compressImage.setSource(mediaRequest.localPath)) {
                                // Limits are 3,000,000 bytes and 1600x1600. The compressed file is
                                // used only when compress() returns 1; otherwise the item keeps
                                // its localPath.
                                compressImage.setMaxBytes(3000000);
                                compressImage.setMaxSize(1600, 1600);
                                if (compressImage.compress() == 1)
                                    mediaRequest.setCustomPath(compressImage.getOutputPath());
                            }
                            uiHandler.sendMessage(uiHandler.obtainMessage(4, index, 30));
                            //上传
                            e = ContentApi.sendParamRequest(mediaRequest, null);
                            if (sendState != 1 || st != startTime)
                                return;

                            if (!(boolean) e.getFirst()) {
                                uiHandler.sendMessage(uiHandler.obtainMessage(1, e.getSecond().toString()));
                                return;
                            }
                            // The temporary compressed file is removed once its upload has
                            // succeeded.
                            if (mediaRequest.isCustomPathSet()) {
                                compressImage.deleteOutputFile();
                            }
                            uiHandler.sendMessage(uiHandler.obtainMessage(4, index, 100));
                        } else {
                            uiHandler.sendMessage(uiHandler.obtainMessage(4, index, 100));
                        }

                        // Each photo adds {"url": token}, so two photos give a two-element array
                        // that becomes reportParam.mediaList.
                        JSONObject urlObject = new JSONObject();
                        try {
                            urlObject.put("url", mediaRequest.getToken());
                            array.add(urlObject);
                        } catch (JSONException ex) {
                            AppLogs.logException(ex);
                        }
                    }

                    reportParam.mediaList = array.toString();

                } catch (Exception ex1) {
                    if (sendState != 1 || st != startTime)
                        return;
                    uiHandler.sendMessage(uiHandler.obtainMessage(1, UiUtils.getString(R.string.report_exception)));
                    return;
                }
            }

            if (sendState != 1 || st != startTime)
                return;
            // The final request carries content, phone, type, step and, when there are photos,
            // mediaList.
            EventMessage messageEvent = ConfigService.requestByType(reportParam, 1);
            if (sendState != 1 || st != startTime)
                return;
            if (!(boolean) messageEvent.getFirst()) {
                uiHandler.sendMessage(uiHandler.obtainMessage(1, messageEvent.getSecond().toString()));
                return;
            }
            uiHandler.sendMessage(uiHandler.obtainMessage(2, messageEvent.getSecond().toString()));
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1004 paired with request 170 is the image picker result from openImagePicker. 1004 with
        // any other request code is ignored, and other result codes go to the base class.
        if (resultCode == 1004) {
            if (data != null && requestCode == 170) {
                // The thumbnails are rebuilt from scratch, so both counters restart:
                // createPhotoThumb adds 1 to photoCount for each photo.
                photoCount = 0;
                nextViewId = 1;
                // Copies the picker session's selection into photoItems before the thumbnails are
                // redrawn from that list.
                ImageSelectHelper.collectSelection(photoItems, imageSelect);
                // Removes every old thumbnail but keeps child 0.
                if(photoLayout.getChildCount()>1)
                    photoLayout.removeViews(1, photoLayout.getChildCount()-1);
                for (MediaRequest mediaRequest : photoItems) {
                    // createPhotoThumb runs before nextViewId++, so the first thumbnail gets id 1
                    // and is inserted at index 1, the next gets id 2, and so on.
                    photoLayout.addView(createPhotoThumb(mediaRequest.localPath),nextViewId++);
                }
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void openImagePicker() {
        // The picker can still open when photoCount is 6; the session itself is created with a
        // limit of 6.
        if (photoCount <= 6) {
            if (imageSelect == null) {
                // The session is created once. On later openings, the current photoItems (which
                // may have shrunk through delete clicks) are pushed back into it, but only if it
                // already has a selection.
                imageSelect = ImageSelectHelper.createSession(6);
                imageSelect.init();
            } else if (imageSelect.getSelectedCount() > 0)
                ImageSelectHelper.restoreSelection(photoItems, imageSelect);
            Intent intent = new Intent(getBaseActivity(), ImageSelectGridActivity.class);
            intent.putExtra("pick_instance_id", imageSelect.getInstanceId());
            getBaseActivity().startActivityForResult(intent, 170);
        }
    }

    private RelativeLayout createPhotoThumb(final String imagePath) {
        photoCount++;
        RelativeLayout addParent;
        // Each thumbnail has the same size as photoView, with a 20 px left margin.
        LinearLayout.LayoutParams localLayoutParams2 = new LinearLayout.LayoutParams(photoView.getLayoutParams().width, photoView.getLayoutParams().height);
        localLayoutParams2.setMargins(20, 0, 0, 0);
        addParent = new RelativeLayout(getBaseActivity());
        addParent.setId(nextViewId);
        addParent.setLayoutParams(localLayoutParams2);
        ImageView photo = new ImageView(getBaseActivity());
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photo.setLayoutParams(localLayoutParams2);
        addParent.addView(photo, localLayoutParams2);

        int margin = ScreenAdapter.dpToPxInt(5);
        RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ImageView deleteImg = new ImageView(getBaseActivity());
        deleteParams.topMargin = margin;
        deleteParams.rightMargin = margin;
        deleteImg.setImageResource(R.drawable.ico_deletepic_b);
        deleteImg.setLayoutParams(deleteParams);
        // The tag holds the image path so that the delete click can find and remove the first
        // photoItems entry with that path.
        deleteImg.setTag(imagePath);
        addParent.addView(deleteImg);

        deleteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < photoItems.size(); i++) {
                    if (v.getTag().equals(photoItems.get(i).localPath)) {
                        photoItems.remove(i);
                        break;
                    }
                }
                photoLayout.removeView(addParent);
                // nextViewId is not changed here; it is only reset on the next picker result.
                photoCount--;
            }
        });

        ImageLoaderUtil.loadObjectWithSize(getBaseActivity(), photo, imagePath, 0, 0);
        return addParent;
    }

                /* UI */
    private void showReasonPicker(View anchor) {
        // With no reasons loaded, nothing opens.
        if (customReasons.size() <= 0)
            return;
        ArrayList<DialogButton> dialogButtons = new ArrayList<DialogButton>(customReasons.size() + 1);
        for (int i = 0; i < customReasons.size(); i++)
            dialogButtons.add(new DialogButton(i, customReasons.get(i)));
        DriftListDialog listDialog = new DriftListDialog(getContext());
        listDialog.setItems(dialogButtons, false);
        listDialog.setListener(new DriftListDialog.PickListener() {
            @Override
            public void onPick(DialogPick dialogPick, int resId, DriftListDialog dialog, Object param) {
                DialogButton dialogButton = dialog.findItem(resId);
                if (dialogButton != null) {
                    customContent.setText(dialogButton.message);
                    reportParam.type = resId;
                }
                customIcon.setImageResource(R.drawable.btn_more_down);
            }
        });
        listDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                customIcon.setImageResource(R.drawable.btn_more_down);
            }
        });
        listDialog.showAnchored(anchor);
    }

    boolean isInputValid() {
        // A type below 1 means no reason has been chosen.
        if (reportParam.getType()<1) {
            DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.report_custom_reason));
            return false;
        }

        // Reason type 1 needs non-empty text.
        if(reportParam.getType()==1 && (contentEdit.getText().toString().trim().equals("") || contentEdit.getText().toString().trim() == null)){
            DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.report_custom_error));
            contentEdit.requestFocus();
            return false;
        }

        // The phone number is optional, but if it is filled in it must pass
        // Validator.isMobilePhone.
        if (phoneEdit.getText().toString().trim() != null && !phoneEdit.getText().toString().trim().equals("") && (!Validator.isMobilePhone(phoneEdit.getText().toString().trim()))) {
            DialogHelper.showTipById(getBaseActivity(), R.string.user_login_username_error);
            phoneEdit.requestFocus();
            return false;
        }

        // Reason types above 1 need either text or at least one photo. For example, type 3 with
        // empty text and no photos fails, and the same with one photo passes.
        if(reportParam.getType()>1 && (StringUtils.isEmptySafe(contentEdit.getText().toString().trim())
                && photoItems != null && photoItems.size() <=0 )){
            DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.report_custom_error));
            contentEdit.requestFocus();
            return false;
        }
        return true;
    }

    private void showProgressDialog() {
        // The dialog is created once and reused. Its mode, cancel listener and progress are set
        // again on every send.
        if (progressDialog4 == null)
            progressDialog4 = new ProgressDialog(getBaseActivity());
        if (photoItems != null && photoItems.size() > 0)
            progressDialog4.setMode(3);
        else
            progressDialog4.setMode(0);
        // The cancel listener and the confirmation dialog are each built once. Choosing OK sets
        // sendState to 0, which stops the running sendListener at its next check, and then closes
        // the progress dialog.
        if (progressCancelListener == null) {
            progressCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (cancelDialog == null) {
                        cancelDialog = new PickDialog(getBaseActivity());
                        cancelDialog.setMessageRes(R.string.report_cancel_tip);
                        cancelDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                            @Override
                            public void onPick(DialogPick dialogPick, PickDialog pickDialog, Object o1, Object o2) {
                                if (dialogPick == DialogPick.ok) {
                                    sendState = 0;
                                    sending = false;
                                    progressDialog4.cancel();
                                }
                            }
                        });
                    }
                    cancelDialog.show();
                }
            };
        }
        progressDialog4.setCancelable(false);
        progressDialog4.setOnCancelListener(progressCancelListener);
        // Progress starts again from zero for each run.
        progressDialog4.setProgress(0, 0);
        progressDialog4.setTitle(R.string.report_sending);
        progressDialog4.show();
    }

    /**
     * Message codes: 1 means failure with the text in obj; 2 means success; 3 gives the progress
     * maximum as an Integer in obj; 4 gives progress with the photo index in arg1 and the percent
     * in arg2. Code 1 and code 2 both reset sendState.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //发送失败
                    if (cancelDialog != null)
                        cancelDialog.dismiss2(false);
                    // On failure the progress dialog closes, the error text is shown, and the form
                    // stays filled in so the user can send again.
                    progressDialog4.cancel();
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    sendState = 0;
                    sending = false;
                    if (resultListener != null)
                        resultListener.onTripleEvent(999004, null, null, null);
                    break;
                case 2:
                    //发送成功
                    if (cancelDialog != null)
                        cancelDialog.dismiss2(false);
                    progressDialog4.setTitle(getBaseActivity().getResources().getString(R.string.report_custom_ok));
                    progressDialog4.showResult(new ResultCallback() {
                        @Override
                        public void onResult(boolean b, Object o) {
                            progressDialog4.cancel();
                        }
                    });
                    sendState = 0;
                    sending = false;
                    // photoItems is cleared after success, and the screen closes 1800 ms later,
                    // once the result has been shown.
                    photoItems = null;
                    if (resultListener != null)
                        resultListener.onTripleEvent(999002, null, null, null);
                    //finish
                    getBaseActivity().finishDelayed(1800);
                    break;
                case 3:
                    //图片总数
                    progressDialog4.setMaxProgress((int) msg.obj);
                    break;
                case 4:
                    //图片上传进度
                    progressDialog4.setProgress(msg.arg1, msg.arg2);
                    if (resultListener != null)
                        resultListener.onTripleEvent(999005, msg.arg1, msg.arg2, null);
                    break;
            }
            super.dispatchMessage(msg);
        }
    };
}

/*
 * Collects a user report and sends it to the server while a progress dialog is shown. The report
 * holds a reason picked from a drop-down list, optional text, an optional phone number and photos
 * from a picker session capped at six. onCreate copies the source page and key from the intent
 * into reportParams. The commit click then validates the input, shows progress and dispatches
 * uploadListener. That listener may make a preliminary request, uploads each photo and sends the
 * report, posting coded messages to messageHandler, which updates the dialog and then finishes or
 * shows the error. reportState and sessionStamp are shared between the listener and the cancel
 * confirmation, so a cancelled send stops at its next check.
 */
package com.torleto.client.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.activity.EntityActivity;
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

public class UiUserReport extends EntityActivity {
    private LinearLayout photoLayout;
    private RelativeLayout customReasonView;
    private TextView customReasonText;
    private ImageView customReasonIcon;
    private ImageView photoButton;
    private EditText contentInput;
    private EditText phoneInput;
    private TextView commitButton;

    /**
     * Serves as both the child position and the view ID of the next photo view; it is reset to 1
     * on each picker result, so rebuilt views start after the first child.
     */
    private int nextViewId = 1;
    /**
     * Number of photo views currently shown; it grows in addPhotoView and shrinks when a photo's
     * delete icon is tapped.
     */
    int photoCount = 0;
    /**
     * Captured by uploadListener when it starts; each later stage compares it against the current
     * value and quits if they differ.
     */
    private long sessionStamp = System.currentTimeMillis();
    private ImageSelectSession imagePicker;
    /**
     * Photos chosen for the report; its size decides whether the upload stage runs, and it is set
     * to null after a successful send.
     */
    private ArrayList<MediaRequest> selectedMedia = new ArrayList<>();
    ParamInfo reportParams = null;
    /**
     * Set to 1 while a send is running and back to 0 on success, failure or a confirmed cancel,
     * which makes uploadListener stop at its next check.
     */
    private int reportState = 0;
    boolean sending = false;

    ProgressDialog progressDialog = null;
    PickDialog cancelDialog = null;
    DialogInterface.OnCancelListener cancelListener = null;
    /**
     * When non-null, receives per-photo progress and the success or failure events from
     * messageHandler.
     */
    TripleArgEventCallback statListener = null;

    // 原因列表
    private List<String> reasons = new ArrayList<>();
    /**
     * onPause finishes the activity while this is true; it is cleared only while the image picker
     * is open, so leaving for the picker does not close the report.
     */
    private boolean finishOnPause = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_report);
        // reportParams must exist before initData runs, because initData writes the source and key
        // into it.
        reportParams = new ParamInfo();

        initController();
        initData();
        initListeners();
    }

    private void initController() {
        photoLayout = (LinearLayout) findViewById(R.id.report_photo_layout);
        customReasonView = (RelativeLayout) findViewById(R.id.view_report_custom);
        customReasonText = (TextView) findViewById(R.id.view_report_custom_content);
        customReasonIcon = (ImageView) findViewById(R.id.view_report_custom_icon);
        photoButton = (ImageView) findViewById(R.id.report_photo);
        contentInput = (EditText) findViewById(R.id.report_content);
        phoneInput = (EditText) findViewById(R.id.report_phone);
        commitButton = (TextView) findViewById(R.id.commit);
    }

    private void initData() {
        int source = getIntent().getIntExtra("source", 0); //从哪个页面跳转
        long key = getIntent().getLongExtra("key", 0);

        reportParams.source = source;
        reportParams.key = key;
        UserInfoOptions uiOptions = new UserInfoOptions();
        // Reason labels come from UserInfoOptions, and their list positions double as report type
        // values.
        reasons.addAll(uiOptions.getReportOptions());

        // 来源为76时预选第9个原因
        if (source == 76) {
            // Requires at least nine options; index 8 is also stored as the report type, the same
            // index-to-type mapping that showReasons uses.
            customReasonText.setText(reasons.get(8));
            reportParams.type = 8;
        }
    }

    private void initListeners() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves the back button, reason selector, photo button and commit
                // button, and tells them apart by view ID.
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        UiUserReport.this.finish();
                        break;

                    case R.id.view_report_custom:
                        // 下拉列表
                        showReasons(customReasonView);
                        customReasonIcon.setImageResource(R.drawable.btn_more_up);
                        break;
                    case R.id.report_photo:
                        // 选图片
                        pickImages();
                        break;
                    case R.id.commit:
                        if(validateInput()) {
                            reportParams.content = contentInput.getText().toString().trim();
                            reportParams.phone = phoneInput.getText().toString().trim();
                            // Marks the send as live; both the upload listener and the cancel
                            // confirmation read this value.
                            reportState = 1;
                            showSendProgress();

                            // 上传到服务器
                            EventDispatcher dispatcher = new EventDispatcher();
                            dispatcher.setCallback(uploadListener);
                            // Delivers an event to uploadListener, which runs the whole upload and
                            // posts its results to messageHandler.
                            dispatcher.dispatch();
                        }
                        break;
                }
            }

        };

        findViewById(R.id.bar_title_action_back).setOnClickListener(onClickListener);
        customReasonView.setOnClickListener(onClickListener);
        commitButton.setOnClickListener(onClickListener);
        photoButton.setOnClickListener(onClickListener);
    }

    /**
     * Returns false and shows a tip on the first rule that fails: a reason must be set (type 1 or
     * more), type 1 needs text, a non-empty phone must pass Validator.isMobilePhone, and a type
     * above 1 needs either text or at least one photo. Example: type 3 with empty text and no
     * photos fails at the last check.
     */
    boolean validateInput() {
        // 核对各种地方信息是否为空
        if(reportParams.getType() < 1) {
            DialogHelper.showTip(getApplicationContext(), getResources().getString(R.string.report_custom_reason));
            return false;
        }

        String content = contentInput.getText().toString().trim();
        if(reportParams.getType() == 1 && (content.equals("") || content == null)) {
            DialogHelper.showTip(getApplicationContext(), getResources().getString(R.string.report_custom_error));
            contentInput.requestFocus();
            return false;
        }

        if(phoneInput.getText().toString().trim() != null && !phoneInput.getText().toString().trim().equals("") && !Validator.isMobilePhone(phoneInput.getText().toString().trim())) {
            DialogHelper.showTipById(getApplicationContext(), R.string.user_login_username_error);
            phoneInput.requestFocus();
            return false;
        }

        if (reportParams.getType() > 1 && StringUtils.isEmptySafe(contentInput.getText().toString().trim())) {
            if (selectedMedia != null && selectedMedia.size() <= 0) {
                DialogHelper.showTip(getApplicationContext(), getResources().getString(R.string.report_custom_error));
                contentInput.requestFocus();
                return false;
            }
        }

        return true;
    }

    /**
     * Opens the grid picker with request code 170 and creates the selection session only once,
     * with room for six images. On later calls it loads the current selectedMedia back into the
     * session so earlier picks still appear selected.
     */
    private void pickImages() {
        if (photoCount <= 6) {
            if(imagePicker == null) {
                imagePicker = ImageSelectHelper.createSession(6 - 0);
                imagePicker.prepare();
            } else {
                if(imagePicker.getCount() > 0)
                    ImageSelectHelper.restoreSelection(selectedMedia, imagePicker);
            }
            // Keeps onPause from finishing this activity while the picker is in front;
            // onActivityResult sets it back.
            finishOnPause = false;
            Intent intent = new Intent(getApplicationContext(), ImageSelectGridActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("pick_instance_id", imagePicker.getInstanceId());
            startActivityForResult(intent, 170);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1004 is handled here; any other result goes to the superclass.
        if (resultCode == 1004) {
            finishOnPause = true;
            if (data != null) {
                if (requestCode == 170) {
                    photoCount = 0;
                    nextViewId = 1;

                    // Copies the picker session into selectedMedia before the views are rebuilt
                    // from it.
                    ImageSelectHelper.saveSelection(selectedMedia, imagePicker);

                    // Removes every photo view but keeps the first child, so the list is rebuilt
                    // from scratch without duplicates.
                    if (photoLayout.getChildCount() > 1)
                        photoLayout.removeViews(1, photoLayout.getChildCount() - 1);

                    for (MediaRequest item : selectedMedia) {
                        RelativeLayout layout = addPhotoView(item.localPath);
                        // addPhotoView has already given the layout the ID nextViewId, and the
                        // same value is used as its position. For example, two photos become IDs 1
                        // and 2 at positions 1 and 2, with photoCount back at 2.
                        photoLayout.addView(layout, nextViewId++);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Shows the reasons as an anchored list whose item values are their list indices. A pick
     * stores that index as reportParams.type, and both a pick and a cancel turn the arrow icon
     * back down. Returns without showing a dialog when there are no reasons.
     */
    private void showReasons(final View anchor) {
        if(reasons.size() <= 0) return;

        ArrayList<DialogButton> items = new ArrayList<>(reasons.size() + 1);

        for(int index = 0; index < reasons.size(); index ++) {
            items.add(new DialogButton(index, reasons.get(index)));
        }

        DriftListDialog dialog = new DriftListDialog(UiUserReport.this);
        dialog.setItems(items, false);
        dialog.setListener(new DriftListDialog.PickListener() {
            @Override
            public void onPick(DialogPick pick, int value, DriftListDialog dialog, Object tag) {
                DialogButton button = dialog.findItem(value);
                if (button != null) {
                    customReasonText.setText(button.message);
                    reportParams.type = value;
                }
                customReasonIcon.setImageResource(R.drawable.btn_more_down);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                customReasonIcon.setImageResource(R.drawable.btn_more_down);
            }
        });
        dialog.showAnchored(anchor);
    }

    // 根据图片地址添加当前界面显示的照片
    private RelativeLayout addPhotoView(final String url) {
        // Counted here, before the view is attached, so photoCount matches the views the caller
        // adds.
        photoCount += 1;
        // Each photo takes the photo button's size and sits 20 pixels from the item before it.
        LinearLayout.LayoutParams paramsNormal = new LinearLayout.LayoutParams(photoButton.getLayoutParams().width,
                photoButton.getLayoutParams().height);
        paramsNormal.setMargins(20, 0, 0, 0);

        // 绘制照片 RelativeLayout
        final RelativeLayout layout = new RelativeLayout(getApplicationContext());
        layout.setId(nextViewId);
        layout.setLayoutParams(paramsNormal);

        // 显示照片的 ImageView
        ImageView img = new ImageView(getApplicationContext());
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setLayoutParams(paramsNormal);
        layout.addView(img, paramsNormal);

        // 照片右上角的 删除图片的 ImageView
        final int space = ScreenAdapter.dpToPxInt(5);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        ImageView viewRemove = new ImageView(getApplicationContext());
        lp.topMargin = space;
        lp.rightMargin = space;
        viewRemove.setImageResource(R.drawable.ico_deletepic_b);
        viewRemove.setLayoutParams(lp);
        // The URL tag is how the click handler finds the matching entry in selectedMedia.
        viewRemove.setTag(url);
        layout.addView(viewRemove);

        viewRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove from selected list
                for (int i = 0; i < selectedMedia.size(); i++) {
                    // Only the first entry with the same local path is removed, so a duplicated
                    // path leaves its other copies in the list.
                    if (v.getTag().equals(selectedMedia.get(i).localPath)) {
                        selectedMedia.remove(i);
                        break;
                    }
                }
                photoLayout.removeView(layout);
                photoCount -= 1;
            }
        });
        ImageLoaderUtil.loadObjectWithSize(getApplicationContext(), img, (Object) url, 0, 0);

        return layout;
    }


    /**
     * Prepares and shows the send dialog, creating the dialog and its cancel listener once and
     * reusing them on later sends. Mode 3 is used when photos are attached and mode 0 otherwise.
     */
    private void showSendProgress() {
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(getApplicationContext());
        }

        if(selectedMedia != null && selectedMedia.size() > 0) {
            progressDialog.setMode(3);
        } else {
            progressDialog.setMode(0);
        }

        if(cancelListener == null) {
            // On cancel, asks for confirmation; confirming resets reportState and sending so the
            // running upload stops at its next check, then cancels the progress dialog.
            cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (cancelDialog == null) {
                        cancelDialog = new PickDialog(getApplicationContext());
                        cancelDialog.setMessageRes(R.string.report_cancel_tip);
                        cancelDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener()  {

                            @Override
                            public void onPick(DialogPick pick, PickDialog pickDialog, Object data, Object tag) {
                                if (pick == DialogPick.ok) {
                                    reportState = 0;
                                    sending = false;
                                    progressDialog.cancel();
                                }
                            }
                        });
                    }
                    cancelDialog.show();
                }
            };
        }

        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(cancelListener);
        // Progress starts again at item 0, 0 percent on every send.
        progressDialog.setProgress(0, 0);
        progressDialog.setTitle(R.string.report_sending);
        progressDialog.show();
    }

    /**
     * Runs the send in stages, checking after each blocking call that reportState is still 1 and
     * the session stamp is unchanged, and returning without a message if not. Every outcome goes
     * through messageHandler: code 3 sets the photo count as the progress maximum, 4 carries the
     * photo index and percent, 1 a failure text and 2 the success text.
     */
    private EventCallback uploadListener = new EventCallback() {

        @Override
        public void onEvent(EventMessage message) {
            // Sticky events are ignored; only a fresh dispatch starts a send.
            if(message.sticky) return;
            long stamp = sessionStamp;
            boolean hasPhoto = selectedMedia != null && selectedMedia.size() > 0;
            if(hasPhoto) {
                messageHandler.sendMessage(messageHandler.obtainMessage(3, Integer.valueOf(photoCount)));
                hasPhoto = selectedMedia.size() > 0;
            }

            if(hasPhoto) {
                // step is 1 while a preliminary request is made for parameters not yet
                // valid. It is 3 when there are no photos and 2 while photos upload.
                reportParams.step = 1;
                // The preliminary request is made only when the parameters are not yet valid, and
                // a failed result posts its second element as the error text.
                if (!reportParams.isValid()) {
                    EventMessage configMessage = ConfigService.requestByType(reportParams, 1);

                    // 主动取消
                    if(reportState != 1 || stamp != sessionStamp) return;
                    if (!(boolean) configMessage.getFirst()) {
                        messageHandler.sendMessage(messageHandler.obtainMessage(1, configMessage.getSecond().toString()));
                        return;
                    }
                }
            } else {
                reportParams.step = 3;
            }

            if(reportState != 1 || stamp != sessionStamp) return;
            if(hasPhoto) {
                reportParams.step = 2;
                ImageCompressor compressor = new ImageCompressor();
                JSONObject obj;
                JSONArray array = new JSONArray();
                try {
                    int index = 0;
                    for (MediaRequest media : selectedMedia) {
                        // Entries flagged forceRefresh are skipped entirely: they get no progress
                        // index and no entry in mediaList.
                        if (media.forceRefresh) continue;
                        index += 1;

                        // Media without coins are compressed and uploaded; the others only report
                        // 100 percent and add their existing token.
                        if (!media.hasCoins()) {
                            // 压缩上传
                            media.setKey(((SessionParam) reportParams).key);
                            media.setName(reportParams.name);
                            media.setStartTime(reportParams.getStartTime());

                            // This photo's progress goes to 0 percent, then 30 after compression
                            // and 100 after upload; index counts only the photos that are not
                            // skipped.
                            messageHandler.sendMessage(messageHandler.obtainMessage(4, index, 0));

                            media.setImageType();

                            // The compressed copy replaces the upload path only when compress
                            // returns 1, with limits of 3,000,000 bytes and 1600 by 1600;
                            // otherwise the original local path is sent.
                            if (compressor.setSource(media.localPath)) {
                                compressor.setMaxBytes(3000000);
                                compressor.setMaxSize(1600, 1600);
                                if (compressor.compress() == 1) {
                                    media.setCustomPath(compressor.getOutputPath());
                                }
                            }
                            messageHandler.sendMessage(messageHandler.obtainMessage(4, index, 30));

                            // 接口上传
                            EventMessage uploadMessage = ContentApi.sendParamRequest((SessionParam) media, (Handler) null);
                            if(reportState != 1 || stamp != sessionStamp) return;
                            if (!(boolean) uploadMessage.getFirst()) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(1, uploadMessage.getSecond().toString()));
                                return;
                            }

                            // The temporary compressed file is deleted only after a successful
                            // upload, since a failure returns before this point.
                            if (media.isCustomPathSet()) {
                                compressor.deleteOutputFile(); //删除压缩文件
                            }

                            messageHandler.sendMessage(messageHandler.obtainMessage(4, index, 100));
                        } else {
                            messageHandler.sendMessage(messageHandler.obtainMessage(4, index, 100));
                        }

                        // Each photo adds {"url": token}, so two photos give a two-element array
                        // string for mediaList.
                        obj = new JSONObject();
                        try {
                            obj.put("url", media.getToken());
                            array.add(obj);
                        } catch (JSONException e) {
                            AppLogs.logException(e);
                        }
                    }

                    // 每张图片添加进去 token字段
                    reportParams.mediaList = array.toString();
                } catch (Exception e) {
                    // Any exception in the photo stage becomes a generic error tip, unless the
                    // send was already cancelled.
                    if(reportState != 1 || stamp != sessionStamp) return;
                    messageHandler.sendMessage(messageHandler.obtainMessage(1, UiUtils.getString(R.string.report_exception)));
                    return;
                }
            }

            // 请求举报
            if(reportState != 1 || stamp != sessionStamp) return;
            // Same request call as above, now sent with step 2 or 3 and any collected media
            // URLs.
            EventMessage reportMessage = ConfigService.requestByType(reportParams, 1);

            // A cancel during the request discards its result without posting any message.
            if(reportState != 1 || stamp != sessionStamp) return;
            if (!(boolean) reportMessage.getFirst()) {
                messageHandler.sendMessage(messageHandler.obtainMessage(1, reportMessage.getSecond().toString()));
                return;
            }

            // 上传结束
            messageHandler.sendMessage(messageHandler.obtainMessage(2, reportMessage.getSecond().toString()));
        }
    };

    /**
     * Applies upload results on the thread that created the handler. Code 3 sets the maximum
     * progress, 4 updates per-photo progress, 2 shows success and finishes after 1.8 seconds, and
     * 1 closes the dialogs and shows the error text.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    progressDialog.setMaxProgress((int) msg.obj);
                    break;
                case 4:
                    progressDialog.setProgress(msg.arg1, msg.arg2);
                    if (statListener != null) {
                        statListener.onTripleEvent(999005, msg.arg1, msg.arg2, null);
                    }
                    break;
                case 2:
                    // Closes an open cancel confirmation so it cannot act on a send that has
                    // already finished.
                    if (cancelDialog != null) cancelDialog.dismiss2(false);

                    progressDialog.setTitle(UiUtils.getString(R.string.report_custom_ok));
                    progressDialog.showResult(new ResultCallback() {

                        @Override
                        public void onResult(boolean success, Object data) {
                            progressDialog.cancel();
                        }
                    });

                    reportState = 0;
                    sending = false;
                    selectedMedia = null;
                    if (statListener != null) {
                        statListener.onTripleEvent(999002, null, null, null);
                    }
                    finishDelayed(1800L);
                    break;
                case 1:
                    if (cancelDialog != null) cancelDialog.dismiss2(false);
                    progressDialog.cancel();

                    DialogHelper.showTip(getApplicationContext(), msg.obj.toString());
                    reportState = 0;
                    sending = false;
                    if (statListener != null) {
                        statListener.onTripleEvent(999004, null, null, null);
                    }
                    break;
                default:
                    break;
            }
            // The base dispatch still runs, so callbacks attached to messages are handled as well.
            super.dispatchMessage(msg);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen for anything other than the image picker closes the report.
        if(finishOnPause) {
            finish();
        }
    }
}

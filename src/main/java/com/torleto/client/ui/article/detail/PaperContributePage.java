/*
 * Runs the screen for writing and publishing an article that has a title, a category, an optional
 * location and a body of text and images. A tap on OK checks the title and category, shows a
 * progress dialog and dispatches publishListener. publishListener builds the body from the media
 * scroll view, gets upload credentials when there are images, uploads each image, then sends the
 * whole article. All results reach the UI through uiHandler messages. The shared publishState
 * field lets the back and cancel dialogs stop the work: every step checks that it is still 1
 * before going on. Category and location picks, and added images, come back through
 * onActivityResult.
 */
package com.torleto.client.ui.article.detail;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.PoiItem;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.callback.IndexCallback;
import com.torleto.client.model.TextInputParam;
import com.torleto.client.model.location.SearchPoi;
import com.torleto.client.model.media.AuthToken;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.model.param.ExtraParam;
import com.torleto.client.model.param.SessionParam;
import com.torleto.client.service.ContentApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.activity.ImageSelect.ImageSelectGridActivity;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.ImageSelect.ImageSelectHelper;
import com.torleto.client.widget.ImageSelect.ImageSelectSession;
import com.torleto.client.widget.RichMediaScrollView;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.client.widget.face.EmojiEditText;
import com.torleto.client.widget.face.EmojiFaceLayout;
import com.torleto.client.widget.layout.KeyBoardSwitchControl;
import com.torleto.client.widget.layout.KeyboardSwitchLayout;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.Media.ImageCompressor;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

/**
 * The body editor, the title editor, the emoji panel and the keyboard switcher are wired so that
 * whichever editor has focus receives emoji input.
 */
public class PaperContributePage extends BaseDialogPresenter {
    private RichMediaScrollView mediaScrollView;
    private TextView topicText;
    private Button okButton;
    private TextView locationText;
    private EmojiEditText titleEdit;
    private EmojiFaceLayout emojiLayout;
    private KeyboardSwitchLayout switchLayout;
    private KeyBoardSwitchControl switchControl;
    private ImageSelectSession imageSelector;
    private long cateId = 0L;

    /**
     * Upload credentials from the first server call; they are kept after a failed attempt so a
     * retry skips that call, and are cleared only on success.
     */
    AuthToken uploadResult = null;
    ExtraParam publishParam = new ExtraParam();
    /**
     * 0 means idle, 1 means publishing, 2 means the page is being left; any value other than 1
     * stops publishListener at its next check.
     */
    private int publishState = 0;
    /**
     * Blocks a second tap on OK from starting another publish while one is running.
     */
    private boolean publishing = false;

    private ProgressDialog progressDialog = null;
    private PickDialog confirmDialog = null;
    private DialogInterface.OnCancelListener cancelListener = null;

    public PaperContributePage(BaseActivity context) {
        super(context);
    }

    @Override
    public void bindData(Object data) {
        // Without a login the layout is never inflated, so none of the view fields are set.
        if (!UserSession.requireLogin(getBaseActivity(), true, true, 1)) {
            return;
        }
        inflateLayout(R.layout.view_paper_contribute);
        initViews();
        initHook();
        bindListeners();
    }

    private void initViews() {
        mediaScrollView = (RichMediaScrollView) findView(R.id.richMediaLayout);
        topicText = (TextView) findView(R.id.publish_topic);
        locationText = (TextView) findView(R.id.publish_location);
        okButton = (Button) findView(R.id.bar_title_action_ok);
        titleEdit = (EmojiEditText) findView(R.id.et_title);
        titleEdit.setDefaultBaseFace(true);
        titleEdit.setMaxLengthHit(R.string.paper_title_max_tip);
        emojiLayout = (EmojiFaceLayout) findView(R.id.keyboard_layout_emoji);
        emojiLayout.setAttachEditText(titleEdit);
        switchControl = (KeyBoardSwitchControl) findView(R.id.keyboard_switch_control);
        switchControl.keepVisible = true;
        switchLayout = (KeyboardSwitchLayout) findView(R.id.keyboard_switch_layout);
        switchLayout.bindActivity(getBaseActivity());
        switchLayout.setSwitchCallback(switchControl);
        switchLayout.bindEditText(titleEdit);
        // Switch slots: 0 is the plain keyboard, 1 shows the emoji panel, 2 has no panel (-1) and
        // opens the image picker through the keyboard listener below.
        switchControl.addItem(0);
        // 表情
        switchControl.addItem(1, R.id.keyboard_layout_emoji);
        // 图片
        switchControl.addItem(2, -1);
        switchControl.bindSwitchLayout(switchLayout);
    }

    private void bindListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        handleBack(true);
                        break;
                    case R.id.bar_title_action_ok:
                        // A title of three characters or fewer counts as missing, and focus moves
                        // back to the title field.
                        if (titleEdit.getCurrentLength() <= 3) {
                            DialogHelper.showTipById(getBaseActivity(), R.string.publish_title_empty);
                            titleEdit.requestFocus();
                            break;
                        }
                        // 话题和美文是否选择过一个
                        if (cateId <= 0L) {
                            DialogHelper.showTipById(getBaseActivity(), R.string.selectPaperCate);
                            break;
                        }
                        if (publishing) {
                            break;
                        }
                        // Both flags are set before dispatching, so the back key and the cancel
                        // dialog can see that a publish is running.
                        publishing = true;
                        publishState = 1;
                        showProgressDialog();
                        // The upload and publish steps run inside publishListener and talk to the
                        // UI only through uiHandler messages.
                        final EventDispatcher publishDispatcher = new EventDispatcher();
                        publishDispatcher.setCallback(publishListener);
                        publishDispatcher.dispatchDeferred();
                        break;
                    case R.id.publish_location:
                        Intent location = IntentFactory.locationIntent(publishParam.location, false, false);
                        DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_location_select, location);
                        break;
                    case R.id.publish_topic:
                        Intent intent = new Intent();
                        intent.putExtra("", cateId);
                        // Request code 177 matches the branch in onActivityResult that reads the
                        // chosen category's id and name.
                        ViewNavigator.getInstance().startViewForResult(ViewType.VFinePushCateSelect, getBaseActivity(), intent, 177);
                        break;
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(listener);
        okButton.setOnClickListener(listener);
        topicText.setOnClickListener(listener);
        locationText.setOnClickListener(listener);
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    switchLayout.bindEditText(titleEdit);
                    emojiLayout.setAttachEditText(titleEdit);
                }
            }
        });
        // Event 0 means a body text field took focus, so the keyboard and emoji panel follow it;
        // event 1 carries the media count shown as a badge on the image slot.
        mediaScrollView.setOperateListener(new IntEventCallback() {
            @Override
            public void onIntEvent(int what, Object data) {
                if (what == 0) {
                    switchLayout.attachEditText((EmojiEditText) data, true);
                    emojiLayout.setAttachEditText((EmojiEditText) data);
                } else if (what == 1) {
                    switchControl.setBadgeCount(2, (Integer) data);
                }
            }
        });
        switchControl.setKeyboardListener(new IndexCallback() {
            @Override
            public void onIndexChanged(int index) {
                switch (index) {
                    case 2:
                        openImageSelect();
                        break;
                }
            }
        });

        switchLayout.setLayoutVisibilityListener(new KeyboardSwitchLayout.VisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                // The location and topic rows are toggled only while a body field, not the title,
                // owns the keyboard area.
                if (!titleEdit.equals(switchLayout.getBindEditText())) {
                    setLocationVisible(View.VISIBLE == visibility);
                }
            }
        });
    }

    private void initHook() {
    }

    /**
     * The flag is inverted: true hides the location/category row and the topic row, and false
     * shows them.
     */
    private void setLocationVisible(boolean visible) {
        if (visible) {
            findView(R.id.contribute_locat_cate_layout).setVisibility(View.GONE);
            findView(R.id.rl_topic_title).setVisibility(View.GONE);
        } else {
            findView(R.id.contribute_locat_cate_layout).setVisibility(View.VISIBLE);
            findView(R.id.rl_topic_title).setVisibility(View.VISIBLE);
        }
    }

    private void openImageSelect() {
        // The limit is 30 media in total; with 12 already inserted the picker allows 18 more, and
        // with exactly 30 it opens with a maximum of 0.
        if (mediaScrollView.getMediaCount() <= 30) {
            if (imageSelector == null) {
                // The session is made once and reused, so the remaining count must be set again on
                // every open.
                imageSelector = ImageSelectHelper.createSession(30 - mediaScrollView.getMediaCount());
            }
            imageSelector.setMaxCount(30 - mediaScrollView.getMediaCount());
            imageSelector.prepare();
            Intent intent = new Intent(getBaseActivity(), ImageSelectGridActivity.class);
            intent.putExtra("pick_instance_id", imageSelector.getInstanceId());
            // Request code 170 brings the picked media back through imageSelector in
            // onActivityResult.
            getBaseActivity().startActivityForResult(intent, 170);
        } else {
            DialogHelper.showTip(getBaseActivity(), UiUtils.formatString(R.string.select_image_limit, new Object[]{}));
        }
    }

    /**
     * Called when the user confirms cancelling; the worker sees publishState 0 at its next check
     * and returns.
     */
    public void resetPublishState() {
        publishState = 0;
        publishing = false;
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getBaseActivity());
            progressDialog.setMode(2);
        }
        if (cancelListener == null) {
            cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (confirmDialog == null) {
                        confirmDialog = new PickDialog(getBaseActivity());
                        confirmDialog.setMessageRes(R.string.comment_cancel_tip);
                        confirmDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                            @Override
                            public void onPick(DialogPick operate, PickDialog dialog, Object attach, Object userData) {
                                if (operate == DialogPick.ok) {
                                    resetPublishState();
                                    progressDialog.cancel();
                                }
                            }
                        });
                    }
                    confirmDialog.show();
                }
            };
        }
        // The maximum starts at the editor's media count; UI_UPDATE_SEND_STATE later replaces it
        // with the count of formatted media.
        progressDialog.setMaxProgress(mediaScrollView.getMediaCount());
        // The dialog cannot be dismissed by touch or back, so stopping a publish goes through the
        // confirm dialog.
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.setProgress(0, 0);
        progressDialog.setTitle(R.string.publish_sending);
        progressDialog.show();
    }

    private EventCallback publishListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            // Sticky events are ignored; only the deferred dispatch from the OK button runs the
            // publish.
            if (!event.sticky) {
                // The body is formatted first, and a failed format ends the attempt with no
                // message sent.
                if (!mediaScrollView.buildFormatResult()) {
                    return;
                }
                int mCount = 0;
                ArrayList<TextInputParam> result = mediaScrollView.getFormatResult();
                if (result == null || result.size() <= 0) {
                    // 内容为空
                    uiHandler.sendMessage(uiHandler.obtainMessage(UI_SEND_FAIL, UiUtils.getString(R.string.publish_body_empty)));
                    return;
                }
                // mCount is the number of media items; a body with media needs upload credentials
                // before any image can be sent.
                if ((mCount = mediaScrollView.getFormatMediaCount()) > 0) {
                    // 需要上传图片文件
                    if (uploadResult == null) {
                        // Type 1 asks the server for upload credentials; the reply's second value
                        // is the AuthToken, and its third value is the error text on failure.
                        publishParam.type = 1;
                        publishParam.cateId = cateId;
                        publishParam.title = titleEdit.getFaceText();

                        event = ContentApi.loadItem(publishParam);
                        if (!(Boolean) event.getFirst()) {
                            uiHandler.sendMessage(uiHandler.obtainMessage(UI_SEND_FAIL, event.getThird().toString()));
                            return;
                        }

                        uploadResult = (AuthToken) event.getSecond();
                        // The id from the credentials call is attached so that the final publish
                        // is tied to it.
                        publishParam.id = uploadResult.userId;
                    }
                    uiHandler.sendMessage(uiHandler.obtainMessage(UI_UPDATE_SEND_STATE, mCount, 1));
                } else {
                    publishParam.cateId = cateId;
                    publishParam.title = titleEdit.getFaceText();
                }
                // publishState is checked before the loop, between items, after each upload and
                // after the final send, so a cancel takes effect at the next network boundary.
                if (publishState != 1) {
                    return;
                }
                int imgIndex = 0;
                JSONArray jmeds = new JSONArray();
                ImageCompressor compressor = new ImageCompressor();
                for (TextInputParam param : result) {
                    if (publishState != 1) {
                        return;
                    }
                    JSONObject jmed = new JSONObject();
                    // imgIndex counts only media items, so the progress numbers run from 1 to
                    // mCount and skip text blocks.
                    if (!param.isText()) {
                        imgIndex++;
                        // Items whose hasCoins() is true skip the upload and only add their stored
                        // token to the JSON; the others are uploaded with the shared credentials.
                        if (!param.hasCoins()) {
                            // Per-image progress moves 0, then 30 before the upload, then 100
                            // after a successful upload.
                            uiHandler.sendMessage(uiHandler.obtainMessage(UI_UPDATE_UPLOAD_STATE, imgIndex, 0));
                            param.setKey(uploadResult.server);
                            param.setName(uploadResult.token);
                            param.setStartTime(uploadResult.userId);

                            // Images are scaled to fit 1600 by 1600; only a compress result of 1
                            // points the upload at the compressed copy, otherwise the original
                            // file is sent.
                            if (compressor.setSource(param.localPath)) {
                                compressor.setMaxSize(1600, 1600);
                                int ret = compressor.compress();
                                if (ret == 1) {
                                    param.setCustomPath(compressor.getOutputPath());
                                }
                            }
                            uiHandler.sendMessage(uiHandler.obtainMessage(UI_UPDATE_UPLOAD_STATE, imgIndex, 30));
                            event = ContentApi.sendParamRequest((SessionParam) param, (Handler) null);
                            // The temporary compressed file is deleted right after the upload,
                            // whether the upload worked or not.
                            if (param.isCustomPathSet()) {
                                compressor.deleteOutputFile();
                            }
                            if (publishState != 1) {
                                return;
                            }
                            if (!(Boolean) event.getFirst()) {
                                uiHandler.sendMessage(uiHandler.obtainMessage(UI_SEND_FAIL, event.getSecond().toString()));
                                return;
                            }
                            uiHandler.sendMessage(uiHandler.obtainMessage(UI_UPDATE_UPLOAD_STATE, imgIndex, 100));
                        }
                        try {
                            jmed.put("type", param.getMediaType());
                            jmed.put("url", param.getToken());
                            // Each image carries a cover flag from param.required, and coverUrl
                            // takes every image's token in turn, so it ends on the last image in
                            // the body.
                            if (param.getMediaType().equals("image")) {
                                jmed.put("cover", param.required ? 1 : 0);
                                publishParam.coverUrl = param.getToken();
                            }
                            jmeds.add(jmed);
                        } catch (JSONException e) {
                            AppLogs.logException(e);
                        }
                    } else {
                        try {
                            jmed.put("type", param.getMediaType());
                            jmed.put("body", param.value);
                            jmeds.add(jmed);
                        } catch (JSONException e) {
                            AppLogs.logException(e);
                        }
                    }
                }
                if (publishState != 1) {
                    return;
                }
                publishParam.content = jmeds.toString();
                // Type 2 publishes an article that has media and type 3 one that is text only,
                // sent with the same call used for the credentials.
                publishParam.type = mCount > 0 ? 2 : 3;
                event = ContentApi.loadItem(publishParam);
                if (publishState != 1) {
                    return;
                }
                // On this call the failure text comes from the second value, unlike the
                // credentials call, which reads the third.
                if (!(Boolean) event.getFirst()) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(UI_SEND_FAIL, event.getSecond().toString()));
                    return;
                }
                uiHandler.sendMessage(uiHandler.obtainMessage(UI_SEND_SUCC, event.getSecond().toString()));
            }
        }
    };

    /**
     * Message codes that publishListener posts to uiHandler.
     */
    private static final int UI_SEND_SUCC = 2;
    private static final int UI_SEND_FAIL = 1;
    private static final int UI_UPDATE_SEND_STATE = 3;
    private static final int UI_UPDATE_UPLOAD_STATE = 4;
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case UI_SEND_FAIL:
                    if (confirmDialog != null) {
                        confirmDialog.dismiss2(false);
                    }
                    // Both failure and success close the progress dialog and any open confirm
                    // dialog, then reset the flags so OK can be pressed again.
                    progressDialog.cancel();
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    publishState = 0;
                    publishing = false;
                    break;
                case UI_SEND_SUCC:
                    if (confirmDialog != null) {
                        confirmDialog.dismiss2(false);
                    }
                    progressDialog.cancel();
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    // Credentials are dropped only here, so the next article asks for new ones
                    // while a failed attempt keeps the old ones.
                    uploadResult = null;
                    publishState = 0;
                    publishing = false;
                    // The 1800 ms delay keeps the success tip on screen before the activity
                    // closes.
                    getBaseActivity().finishDelayed(1800L);
                    break;
                case UI_UPDATE_SEND_STATE:
                    // arg1 carries mCount; a positive count makes the dialog a 0..mCount progress
                    // bar, otherwise it switches to mode 0.
                    if (msg.arg1 > 0) {
                        progressDialog.setMaxProgress(msg.arg1);
                        progressDialog.setProgress(0, 0);
                    } else {
                        progressDialog.setMode(0);
                    }
                    break;
                case UI_UPDATE_UPLOAD_STATE:
                    progressDialog.setProgress(msg.arg1, msg.arg2);
                    break;
            }
            super.dispatchMessage(msg);
        }
    };

    void handleBack(boolean force) {
        // During a publish, back asks for confirmation and only an OK answer resets the state so
        // the worker stops; the screen stays open either way.
        if (publishState == 1) {
            PickDialog dialog = getConfirmDialog();
            dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                @Override
                public void onPick(DialogPick operate, PickDialog dialog, Object attach, Object userData) {
                    if (operate == DialogPick.ok) {
                        publishState = 0;
                        publishing = false;
                    }
                }
            });
            dialog.setMessageRes(R.string.publish_stop_tip);
            dialog.show();
        } else {
            // The title-bar back passes force=true and closes at once; the hardware back first
            // hides a visible keyboard or panel.
            if (force || !switchLayout.isKeyboardVisible()) {
                // Setting 2 before finishing makes any worker still running stop at its next state
                // check.
                publishState = 2;
                getBaseActivity().finish();
            } else {
                switchControl.beginSwitch();
            }
        }
    }

    @Override
    public boolean onKey(int key, KeyEvent event) {
        if (key == KeyEvent.KEYCODE_BACK) {
            handleBack(false);
            return true;
        }
        return super.onKey(key, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1004 comes from the image picker; every selected item is inserted, and then
        // the location and topic rows are shown.
        if (resultCode == 1004) {
            if (data != null) {
                switch (requestCode) {
                    case 170:
                        for (MediaInfo item : imageSelector.getSelected()) {
                            mediaScrollView.insertMedia(item);
                        }
                        setLocationVisible(false);
                        break;
                }
            }
        } else if (resultCode == -1) {                  // 处理返回的结果数据
            if (requestCode == 177) {
                if (data != null) {
                    String name = data.getStringExtra("name");
                    cateId = data.getLongExtra("", 0L);
                    // A returned id above 0 shows the category name in the accent color; otherwise
                    // the prompt text is restored in gray.
                    if (cateId > 0L) {
                        topicText.setText(name);
                        topicText.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
                    } else {
                        topicText.setTextColor(UiUtils.getColor(com.torleto.jtycore.R.color.gray));
                        topicText.setText(UiUtils.getString(R.string.selectPaperCate));
                    }
                }
                return;
            } else if (requestCode == 182) {
                // Request 182 returns a mode int and a POI parcelable; only a real PoiItem is
                // wrapped and stored as the publish location.
                int pick = data.getIntExtra("model", 0);
                Parcelable parcelable = data.getParcelableExtra("poiItem");
                if (parcelable != null && parcelable instanceof PoiItem) {
                    SearchPoi wrap = new SearchPoi(pick, (PoiItem) parcelable);
                    publishParam.location = wrap;
                    locationText.setText(wrap.getName());
                    locationText.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

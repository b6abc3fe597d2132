/*
 * Presents a screen for composing and publishing a dynamic post made of text, up to nine images,
 * one voice recording, a location and vote options. bindData requires login, inflates the layout
 * and wires the views; the keyboard switch control swaps between the soft keyboard and the emoji,
 * image and sound panels, while the media listener keeps badge counts and the recorded sound path
 * current. Tapping the ok action runs publish(), which checks membership, permission, sensitive
 * words and length, then snapshots the state and dispatches uploadCallback deferred. That callback
 * obtains an upload token, uploads each image and the recording, and submits the post, reporting
 * progress, failure or success to uiHandler, which drives the progress dialog and finishes the
 * activity on success. publishState and startTime are shared with the callback, which re-checks
 * them after every blocking step so a cancelled or superseded publish stops early.
 */
package com.torleto.client.ui.dynamic.detail;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.PoiItem;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.callback.IndexCallback;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.model.ListEntry;
import com.torleto.client.model.location.SearchPoi;
import com.torleto.client.model.media.AuthToken;
import com.torleto.client.model.media.MediaRequest;
import com.torleto.client.model.param.ChoiceParam;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.service.ParamService;
import com.torleto.client.service.DataService;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.SensitiveWordChecker;
import com.torleto.client.tools.ShareRouter;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.ui.comment.SelectDialog;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.TipsGalleryLayout;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.client.widget.dialog.TipsDialog;
import com.torleto.client.widget.face.EmojiEditText;
import com.torleto.client.widget.face.EmojiFaceLayout;
import com.torleto.client.widget.layout.KeyBoardSwitchControl;
import com.torleto.client.widget.layout.KeyboardSwitchLayout;
import com.torleto.client.widget.layout.UploadImageListLayout;
import com.torleto.client.widget.layout.UploadSoundRecordLayout;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.Media.ImageCompressor;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.tools.AppLogs;

import java.util.ArrayList;
import java.util.List;

public class PublishDynamicView extends BaseDialogPresenter {
    private EmojiEditText contentEdit;
    private TextView textNum;
    private TextView locationView;
    private ImageView moreButton;
    private TipsGalleryLayout tipsGallery;
    private KeyboardSwitchLayout keyboardSwitch;
    private KeyBoardSwitchControl keyboardSwitchControl;
    private EmojiFaceLayout emojiLayout;
    private UploadSoundRecordLayout soundLayout;
    private UploadImageListLayout imageListLayout;
    /**
     * Path of the recording reported by mediaListener event 9103; null while no recording is
     * attached.
     */
    private String soundPath = null;
    /**
     * Length of that recording, reset to 0 together with soundPath when the recording is removed.
     */
    private long soundDuration = 0;
    /**
     * Snapshot of the image list taken in publish() and read by uploadCallback, so later edits in
     * the panel do not change a running upload.
     */
    private ArrayList<MediaRequest> selectedMedia = null;
    /**
     * Token for the current publish attempt: publish() renews it, and uploadCallback copies it at
     * start and compares it after each step, so a run from an earlier attempt returns once a newer
     * attempt has begun.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * 1 while a publish is running, 0 otherwise; success, failure and a confirmed cancel all reset
     * it to 0, which makes uploadCallback stop at its next check.
     */
    private int publishState = 0;
    /**
     * Upload credentials from the first loadStatus call; kept across failed attempts and cleared
     * only on success, so a retry skips the token request.
     */
    AuthToken uploadInfo = null;
    /**
     * Collects everything the post submits: text, birthday, the count and type flags from the tag
     * dialog, location, vote options, the image JSON, the sound JSON and the stage level set by
     * uploadCallback.
     */
    ChoiceParam publishParam = new ChoiceParam();
    private ProgressDialog progressDialog = null;
    /**
     * Confirmation shown when the progress dialog is cancelled; created once and reused.
     */
    private PickDialog cancelDialog = null;

    public PublishDynamicView(BaseActivity baseActivity) {
        super(baseActivity);
    }

    @Override
    public void bindData(Object data) {
        // When login is not satisfied this returns before inflating, leaving every view field
        // null; pause, resume, destroy and onKey null-check the fields they touch first.
        if (!UserSession.requireLogin(getBaseActivity(), true, true, 1)) return;
        inflateLayout(R.layout.view_dynamic_contribute);
        initViews();
        initListeners();
        // The notice dialog appears on each open until the agreement flag in UserTipsPrefs is set.
        if (!UserTipsPrefs.isDynamicContributeAgree()) {
            showNoticeDialog();
        }
    }

    private void initViews() {
        contentEdit = findView(R.id.emoji_edit_text);
        contentEdit.setDefaultMaxLength(true);
        moreButton = findView(R.id.btn_content_more);
        textNum = findView(R.id.text_num);
        locationView = findView(R.id.publish_location);
        emojiLayout = findView(R.id.keyboard_layout_emoji);
        emojiLayout.setAttachEditText(contentEdit);
        imageListLayout = findView(R.id.keyboard_layout_imagelist);
        // Leftover unselected entries are cleared and the image picker is capped at nine entries.
        imageListLayout.clearUnselected();
        imageListLayout.setMaxCount(9);
        imageListLayout.setActivity(getBaseActivity());
        soundLayout = findView(R.id.keyboard_layout_sound);
        keyboardSwitchControl = findView(R.id.keyboard_switch_control);
        keyboardSwitchControl.keepVisible = true;
        keyboardSwitch = findView(R.id.keyboard_switch_layout);
        keyboardSwitch.bindActivity(getBaseActivity());
        keyboardSwitch.setSwitchCallback(keyboardSwitchControl);
        keyboardSwitch.bindEditText(contentEdit);

        // Panels are registered by index: 0 is the plain keyboard, 1 emoji, 2 images, 5 sound;
        // refreshImageCount and refreshSoundCount use the same indices for badges. Index 4 has no
        // panel here: the keyboard listener opens the vote editor for it and onActivityResult sets
        // its badge.
        keyboardSwitchControl.addItem(0);
        keyboardSwitchControl.addItem(1, R.id.keyboard_layout_emoji);
        keyboardSwitchControl.addItem(2, R.id.keyboard_layout_imagelist);
        keyboardSwitchControl.addItem(5, R.id.keyboard_layout_sound);
        keyboardSwitchControl.setButtonText(com.torleto.platform.tools.UiUtils.getString(R.string.vote));//投票
        keyboardSwitchControl.bindSwitchLayout(keyboardSwitch);
        refreshTips();
    }

    private void initListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back, ok, more and location taps share this one listener and are told apart by
                // view id.
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                    case R.id.bar_title_action_ok:
                        // 上传投稿
                        if (NetworkState.isNetworkReady()) {
                            publish();
                        } else {
                            UiUtils.showNetworkSettingsDialog(getBaseActivity());
                        }
                        break;
                    case R.id.btn_content_more:
                        // The tag dialog is preselected from the current flags: id 0 when count is
                        // 1 and id 1 when type is 1, so both flags set give [0, 1].
                        List<Integer> list = new ArrayList<>();
                        if (publishParam.getCount() == 1) {
                            list.add(0);
                        }
                        if (publishParam.getType() == 1) {
                            list.add(1);
                        }
                        SelectDialog s = new SelectDialog(getBaseActivity(), 5);
                        s.setWindowPosition(1);
                        s.setSelectedIds(list);
                        s.setListener(tagListener);
                        s.show();
                        break;
                    case R.id.publish_location:
                        // Opens the location picker with the current selection; its result returns
                        // to onActivityResult under request code 182.
                        Intent intent = IntentFactory.locationIntent(publishParam.selected, false, false);
                        DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_location_select, intent);
                        break;
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        findView(R.id.bar_title_action_ok).setOnClickListener(clickListener);
        locationView.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        keyboardSwitchControl.setKeyboardListener(new IndexCallback() {
            @Override
            public void onIndexChanged(int index) {
                switch (index) {
                    case 2:
                        // Choosing the image panel initialises its adapter each time index 2 is
                        // selected.
                        imageListLayout.initAdapter();
                        break;
                    case 4:
                        // Index 4 opens the vote editor with the current options; request code 180
                        // routes its result back to onActivityResult.
                        Intent intent = IntentFactory.listIntent(publishParam.options);
                        ViewNavigator.getInstance().startViewForResult(ViewType.VVoteEdit, getBaseActivity(), intent, 180);
                        break;
                }
            }
        });
        imageListLayout.setListener(mediaListener);
        soundLayout.setListener(mediaListener);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length over the edit's limit, e.g. 12 characters gives "12/"
                // followed by getMaxLength().
                textNum.setText(contentEdit.getText().length() + "/" + contentEdit.getMaxLength());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    TripleArgEventCallback tagListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int id, Object object, Object object1, Object object2) {
            // Event 1 carries the id list chosen in SelectDialog and each flag follows presence of
            // its id: a selection of [1] gives count 0 and type 1. A null list leaves both flags
            // unchanged.
            if (id == 1) {
                List<Integer> selectList = (List<Integer>) object;
                if (selectList != null) {
                    publishParam.setCount(selectList.indexOf(0) != -1 ? 1 : 0);
                    publishParam.setType(selectList.indexOf(1) != -1 ? 1 : 0);
                }
            }
        }
    };
    TripleArgEventCallback mediaListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int id, Object object, Object object1, Object object2) {
            switch (id) {
                // 9102 means the image selection changed; the badge is recounted from the layout
                // rather than taken from the event.
                case 9102:
                    refreshImageCount();
                    break;
                // 9103 reports a recording added as (true, path, duration) or removed as (false);
                // the sound badge becomes 1 or 0 to match.
                case 9103:
                    if ((Boolean) object) {
                        refreshSoundCount(1);
                        soundPath = (String) object1;
                        soundDuration = (long) object2;
                    } else {
                        refreshSoundCount(0);
                        soundPath = null;
                        soundDuration = 0;
                    }
                    break;
            }
        }
    };

    private EventCallback uploadCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            // Sticky messages are ignored, so only a fresh dispatch starts an upload.
            if (msg.sticky) return;
            // Local copy of the attempt token; every check of publishState and currentTime below
            // ends this run when the user cancelled or a newer publish replaced it.
            long currentTime = startTime;
            EventMessage eventMessage;
            int uploadCount = 0;
            // uploadCount decides whether an upload token is needed. A single image counts 1
            // unless it has forceRefresh; a longer list counts its size minus one when its first
            // or last entry has forceRefresh, e.g. three entries ending with one such entry give
            // 2. A recording adds one more.
            if ((selectedMedia != null && selectedMedia.size() > 0) || !StringUtils.isEmptySafe(soundPath)) {
                if (selectedMedia != null && selectedMedia.size() > 0) {
                    if (selectedMedia.size() == 1) {
                        if (!selectedMedia.get(0).forceRefresh) {
                            uploadCount = 1;
                        }
                    } else {
                        if (selectedMedia.get(0).forceRefresh) {
                            uploadCount = selectedMedia.size() - 1;
                        } else if (selectedMedia.get(selectedMedia.size() - 1).forceRefresh) {
                            uploadCount = selectedMedia.size() - 1;
                        }
                    }
                }
                if (!StringUtils.isEmptySafe(soundPath)) {
                    ++uploadCount;
                }
            }
            if (uploadCount > 0) {
                // level marks the stage sent with loadStatus: 1 while fetching the token, 2 while
                // uploading media, 3 when there is nothing to upload and the post goes straight to
                // submission.
                publishParam.level = 1;
                if (uploadInfo == null) {
                    eventMessage = DataService.loadStatus(publishParam);
                    // The token request blocks, so the attempt is checked again before its result
                    // is used.
                    if (publishState != 1 || currentTime != startTime) return;
                    if (!(Boolean) eventMessage.getFirst()) {
                        // Message 2 carries the failure text to uiHandler, which closes the dialog
                        // and resets publishState.
                        uiHandler.sendMessage(uiHandler.obtainMessage(2, eventMessage.getSecond().toString()));
                        return;
                    }
                    uploadInfo = (AuthToken) eventMessage.getThird();
                }
                // The token's userId is copied into the post's time and, below, into each media
                // item's start time.
                publishParam.setTime(uploadInfo.userId);
            } else {
                publishParam.level = 3;
            }

            if (publishState != 1 || currentTime != startTime) return;
            if (uploadCount > 0) {
                publishParam.level = 2;

                // index counts uploaded items from 1 and is sent as progress arg1 with arg2 fixed
                // at 100.
                int index = 0;   // 上传轮数累加
                if (selectedMedia != null && selectedMedia.size() > 0) {
                    ImageCompressor compressor = new ImageCompressor();
                    JSONArray jsonArray = new JSONArray();
                    try {
                        for (MediaRequest media : selectedMedia) {
                            // Entries with forceRefresh are neither uploaded nor added to the JSON
                            // array.
                            if (media.forceRefresh) continue;
                            index++; // index:从1开始
                            // Items that already have coins skip the upload and go into the JSON
                            // with their existing url and size.
                            if (!media.hasCoins()) {
                                media.setKey(uploadInfo.server);
                                media.setName(uploadInfo.token);
                                media.setStartTime(uploadInfo.userId);
                                media.setImageType();
                                // The compressor is asked to fit the image within 1600 by 1600,
                                // and only when compress() returns 1 is its output path used as
                                // the upload source.
                                if (compressor.setSource(media.localPath)) {
                                    compressor.setMaxSize(1600, 1600);
                                    if (compressor.compress() == 1) {
                                        media.setCustomPath(compressor.getOutputPath());
                                    }
                                }
                                // The upload runs synchronously here, returning a success flag
                                // first and a message second.
                                eventMessage = ParamService.sendParamRequest(media, (Handler) null);
                                if (publishState != 1 || currentTime != startTime) return;
                                if (!(Boolean) eventMessage.getFirst()) {
                                    uiHandler.sendMessage(uiHandler.obtainMessage(2, eventMessage.getSecond().toString()));
                                    return;
                                } else {
                                    uiHandler.sendMessage(uiHandler.obtainMessage(3, index, 100));
                                }
                                // The compressed temporary file is removed once its upload has
                                // succeeded, since a failure returns before this point.
                                if (media.isCustomPathSet()) {
                                    compressor.deleteOutputFile();
                                }
                            }
                            // Each image becomes an object with url and wh, e.g. a 1080 by 1920
                            // image gives wh "1080*1920".
                            JSONObject item = new JSONObject();
                            try {
                                item.put("url", media.url);                        // 上传的文件完整URL
                                item.put("wh", media.width + "*" + media.height);       // 尺寸
                                jsonArray.add(item);
                            } catch (JSONException e) {
                                AppLogs.logException(e);
                            }
                        }
                        // The array is stored only after the loop finishes, so the post never
                        // carries a partial image list.
                        publishParam.setExtra(jsonArray);
                    } catch (Exception e) {
                        return;
                    }
                }
                // 处理语音文件
                if (!StringUtils.isEmptySafe(soundPath)) {
                    // The recording is uploaded after all images, so its progress index follows
                    // theirs.
                    ++index;
                    MediaRequest media = new MediaRequest();
                    media.setKey(uploadInfo.server);
                    media.setName(uploadInfo.token);
                    media.setStartTime(uploadInfo.userId);
                    media.setSoundType();
                    media.setLocalPath(soundPath);
                    media.duration = soundDuration;
                    eventMessage = ParamService.sendParamRequest(media, (Handler) null);
                    if (publishState != 1 || currentTime != startTime) return;
                    if (!(Boolean) eventMessage.getFirst()) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(2, eventMessage.getSecond().toString()));
                        return;
                    }
                    JSONObject item = new JSONObject();
                    try {
                        // The sound entry takes the form {"t":2,"url":...,"d":duration} and is
                        // stored through setResult.
                        item.put("t", 2);                              // 类型用唯一的字段标识：t
                        item.put("url", media.url);                        // 上传的文件完整URL
                        item.put("d", media.duration);                          // 持续时间
                        publishParam.setResult(item);
                        uiHandler.sendMessage(uiHandler.obtainMessage(3, index, 100));
                    } catch (JSONException e) {
                        AppLogs.logException(e);
                    }
                }
            }
            if (publishState != 1 || currentTime != startTime) return;
            // The same loadStatus call that returned the token now submits the post at level 2 or
            // 3; on success its second value, possibly null, becomes the tip shown.
            eventMessage = DataService.loadStatus(publishParam);
            if (publishState != 1 || currentTime != startTime) return;
            if (!(Boolean) eventMessage.getFirst()) {
                uiHandler.sendMessage(uiHandler.obtainMessage(2, eventMessage.getSecond().toString()));
            } else {
                uiHandler.sendMessage(uiHandler.obtainMessage(1, eventMessage.getSecond()));
            }
        }
    };
    /**
     * Message 1 is success with optional server text, 2 is failure with text, and 3 is progress
     * with arg1 done out of arg2.
     */
    Handler uiHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // On success the tip is shown, the token and state are cleared, an intent with
                    // nofince 168 is posted to EventBus channel 189, and the activity finishes
                    // after 1.5 seconds.
                    progressDialog.cancel();
                    if (msg.obj != null) {
                        DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    } else {
                        DialogHelper.showTip(getBaseActivity(), getBaseActivity().getResources().getString(R.string.comment_sending_ok));
                    }
                    uploadInfo = null;
                    publishState = 0;
                    Intent intent = new Intent();
                    intent.putExtra("nofince", 168);
                    EventBus.getDefault().postTo(189, intent);
                    getBaseActivity().finishDelayed(1500);
                    break;
                // With no break, a failure also runs case 3; a message built from a what and an
                // object carries arg1 and arg2 of 0, so the progress resets to 0 of 0.
                case 2:
                    progressDialog.cancel();
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    publishState = 0;
                case 3:
                    progressDialog.setProgress(msg.arg1, msg.arg2);
                    break;
            }
            // Every message is still passed on to the base Handler after the switch.
            super.dispatchMessage(msg);
        }
    };

    private void publish() {
        // Members whose memberType is 2 must attach at least one image unless a recording with a
        // non-empty path and positive duration is present.
        if (ChatCache.getInstance().loadUser(UserSession.userId, true).memberType == 2) {
            if (StringUtils.isEmptySafe(soundPath) || soundDuration <= 0) {
                if (imageListLayout.getSelectCount() <= 0) {
                    DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.dynamic_image_empty));
                    return;//动态发布时必须包含图片
                }
            }
        }

        // 检查动态发布权限
        if (publishParam != null && publishParam.isTypeOne()) {
            // When the type flag is set, a non-zero default guard state from the user settings
            // opens the VIP page with a hint instead of publishing.
            int type = GuardPermission.getDefaultState(UserSession.getUserSettings(true));
            if (type != 0) {
                ShareRouter.ShareState state = ShareRouter.getState(true);
                state.context = this.getBaseActivity();
                state.type = type;
                state.hasVip = true;
                state.extra = com.torleto.platform.tools.UiUtils.getString(R.string.anonym_dynamic_vip_hint);
                ShareRouter.openVip(null, state);
                return;
            }
        }

        // Emoji spans are turned into plain text and whitespace is trimmed before checking, so the
        // length below counts plain characters.
        String content = Validator.trimWhitespace(FaceHelper.toPlainText(contentEdit.getText()));
        if (SensitiveWordChecker.containsSensitive(content)) {
            DialogHelper.showTip(getBaseActivity(), com.torleto.platform.tools.UiUtils.getString(R.string.Contribute_content_sensitive_tips));//投稿内容无法提交
            return;
        }
        // A body of five characters or fewer is accepted only with a valid recording or at least
        // one image; e.g. "hello" alone is rejected with the under-six tip and focus returns to
        // the edit.
        if (content.length() <= 5) { // 文字描述小于6个字
            if (StringUtils.isEmptySafe(soundPath) || soundDuration <= 0) {
                if (imageListLayout.getSelectCount() <= 0) {
                    if (content.length() > 5) {
                        DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.dynamic_body_empty));
                    } else {
                        DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.dynamic_body_content_less6));
                    }
                    contentEdit.requestFocus();
                    return;
                }
            }
        }
        // publishState and a fresh startTime are set before dispatch, which makes any earlier
        // uploadCallback run still in progress return at its next check.
        publishState = 1;
        startTime = System.currentTimeMillis();
        // The image selection is captured now; uploadCallback works only from this snapshot.
        selectedMedia = imageListLayout.getUserSelectList();
        publishParam.setText(content);
        UserDetail userDetail = ChatCache.getInstance().loadUser(UserSession.userId, true);
        // The birthday comes from the cached user record and is sent with the post.
        publishParam.birthday = userDetail.birthday;
        showProgressDialog();
        EventDispatcher eventDispatcher = new EventDispatcher();
        eventDispatcher.setCallback(uploadCallback);
        // The upload runs through EventDispatcher's deferred dispatch, with uploadCallback as the
        // callback.
        eventDispatcher.dispatchDeferred();
    }

    private void showProgressDialog() {
        // The progress dialog and its cancel handler are built once and reused by later publishes.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getBaseActivity());
            progressDialog.setMode(2);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog only asks for confirmation; choosing ok sets
                    // publishState to 0, which stops uploadCallback at its next check, then closes
                    // the dialog.
                    if (cancelDialog == null) {
                        cancelDialog = new PickDialog(getBaseActivity());
                        cancelDialog.setMessageRes(R.string.comment_cancel_tip);
                        cancelDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                            @Override
                            public void onPick(DialogPick pick, PickDialog d, Object object, Object object1) {
                                if (pick == DialogPick.ok) {
                                    publishState = 0;
                                    progressDialog.cancel();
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
        // The progress maximum is the image count plus one for a recording, or 1 when no image is
        // selected; e.g. three images and a recording give 4.
        if (imageListLayout != null && imageListLayout.getSelectCount() > 0) {
            if (!StringUtils.isEmptySafe(soundPath)) {
                progressDialog.setMaxProgress(imageListLayout.getSelectCount() + 1);
            } else {
                progressDialog.setMaxProgress(imageListLayout.getSelectCount());
            }
        } else {
            progressDialog.setMaxProgress(1);
        }
        progressDialog.setProgress(0, 0);
        progressDialog.setTitle(R.string.public_process);
        progressDialog.show();
    }

    public void refreshImageCount() {
        // Badge index 2 matches the image panel registered in initViews.
        keyboardSwitchControl.setBadgeCount(2, imageListLayout.getSelectCount());
    }

    public void refreshSoundCount(int count) {
        keyboardSwitchControl.setBadgeCount(5, count);
    }

    private void refreshTips() {
        // Tips are shown only for a logged-in user id above zero, and the gallery view is looked
        // up once.
        if (UserSession.userId > 0) {
            if (tipsGallery == null) {
                tipsGallery = findView(R.id.layout_tips_gallery);
            }
            if (tipsGallery.showContributeTips()) {
                tipsGallery.setIsMarquee(true);
                tipsGallery.setHornVisible(true);
                tipsGallery.setTextColor(com.torleto.platform.tools.UiUtils.getColor(R.color.top_tips_text_color));
                tipsGallery.setVisibility(View.VISIBLE);
            } else {
                tipsGallery.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 182 is the location picker: a PoiItem result is wrapped with its model in a
        // SearchPoi, stored on publishParam and shown in pink.
        if (requestCode == 182) {
            if (data != null) {
                int model = data.getIntExtra("model", 0);
                Parcelable poiItem = data.getParcelableExtra("poiItem");
                if (poiItem != null && poiItem instanceof PoiItem) {
                    SearchPoi location = new SearchPoi(model, (PoiItem) poiItem);
                    publishParam.selected = location;
                    locationView.setText(location.getName());
                    locationView.setTextColor(com.torleto.platform.tools.UiUtils.getColor(R.color.DCPinkColor));
                }
            }
        } else if (requestCode == 180) {
            // Request 180 is the vote editor, which returns a JSON list under "list"; a missing or
            // empty list clears the options and the badge at index 4 shows their count.
            if (data != null) {
                String options = data.getStringExtra("list");
                if (options != null && !options.isEmpty()) {
                    publishParam.options = JsonUtils.parseList(options, ListEntry.class);
                } else {
                    publishParam.options = null;
                }
                keyboardSwitchControl.setBadgeCount(4, publishParam.options != null ? publishParam.options.size() : 0);
            }
        }
        // Every result that has data is also forwarded to the image list so it can handle its own
        // picker results.
        if (data != null) {
            imageListLayout.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void showNoticeDialog() {
        TipsDialog s = new TipsDialog(getContext(), 1);
        s.show();
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        // Back while a panel or keyboard is showing stops any recording and switches the panel
        // away instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                keyboardSwitch != null &&
                keyboardSwitch.isKeyboardVisible()) {
            if (soundLayout.isBusy())
                soundLayout.stopAll();
            keyboardSwitchControl.beginSwitch();
            return true;
        }
        return super.onKey(keyCode, event);
    }

    @Override
    public void pause() {
        // Pausing stops any recording in progress and resets the tips gallery.
        if (soundLayout != null && soundLayout.isBusy()) {
            soundLayout.stopAll();
        }
        if (tipsGallery != null) {
            tipsGallery.reset();
        }
        super.pause();
    }

    @Override
    public void resume() {
        super.resume();
        // Resuming halts the tips gallery scroll after the base resume.
        if (tipsGallery != null) {
            tipsGallery.stopScroll();
        }
    }

    @Override
    public void destroy() {
        // Destroy releases the sound layout, closes any open progress dialog and clears unselected
        // images before dropping the image layout reference.
        if (soundLayout != null) {
            soundLayout.release();
        }
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        if (imageListLayout != null) {
            imageListLayout.clearUnselected();
            imageListLayout = null;
        }
        if (tipsGallery != null) {
            tipsGallery.startScroll();
        }
        super.destroy();
    }
}

/*
 * Shows the signed-in user's card from cached profile fields, with a square header photo and a
 * review hint, and lets the user pick a new header photo and submit it. bindData builds the views,
 * fills them from ChatCache, wires clicks, shows any stored card from UserProfileDao, requests a
 * fresh one from FeedApi through cardEvent, and subscribes to channel 184 so single fields refresh
 * when other edit screens report changes. A photo is picked through ImageSelectGridActivity under
 * request code 170, and onActivityResult keeps its local path in headPath. Submitting runs
 * submitEvent through an EventDispatcher, which compresses and uploads the image and then updates
 * the card, reporting progress, errors and success to uiHandler; the submitting and submitState
 * flags tie these steps to the cancel dialog.
 */
package com.torleto.client.ui.userinfo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.cp.CpInfo;
import com.torleto.client.model.media.MediaRequest;
import com.torleto.client.model.param.SessionParam;
import com.torleto.client.model.param.TokenParamInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.service.DataLoader;
import com.torleto.client.service.FeedApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.ui.activity.ImageSelect.ImageSelectGridActivity;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.ImageSelect.ImageSelectHelper;
import com.torleto.client.widget.ImageSelect.ImageSelectSession;
import com.torleto.client.widget.RoundImageView;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.Media.ImageCompressor;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

public class UserCardUpdateView extends BaseUiView {
    private LinearLayout contentLayout;
    private RelativeLayout headerLayout;
    private RoundImageView userHeader;
    private ImageView defaultIcon;
    private ImageView realIcon;
    private TextView nameView;
    private TextView sexView;
    private TextView constellationView;
    private TextView signView;
    private TextView examineHintView;
    /**
     * Local path of the picked header photo; submitUpdate refuses to start while it is null or
     * empty.
     */
    private String headPath = null;


    /**
     * Created on the first picker open and checked together with selectedImages in
     * onActivityResult.
     */
    private ImageSelectSession imageSelectHelper;
    private ArrayList<MediaRequest> selectedImages;
    /**
     * 1 while a submit may go on; submitEvent rechecks it between steps, and a confirmed cancel
     * sets it to 0 so later steps are skipped.
     */
    private int submitState = 0;
    /**
     * Request parameters reused across the steps of a submit; the type switches from 1 to 2 before
     * the final update.
     */
    TokenParamInfo updateParam = new TokenParamInfo();
    private boolean submitting = false;
    private ProgressDialog progressDialog = null;
    /**
     * Confirmation shown when the progress dialog is cancelled; built once.
     */
    private PickDialog cancelDialog = null;


    public UserCardUpdateView(final BaseActivity activity) {
        super(activity);
    }


    @Override
    public void bindData(Object in) {
        // Check code 1 gates the screen; on failure the host activity is asked to finish.
        if (!checkPermission(1)) {
            getBaseActivity().finish();
        }
        inflateLayout(R.layout.view_user_update_card);
        initViews();
        showUserInfo();
        bindClickListeners();
        loadCardData();
        registerPipeListener();
    }


    private void initViews() {
        contentLayout = (LinearLayout) findView(R.id.layout_content);


        headerLayout = (RelativeLayout) findView(R.id.layout_user_header);
        userHeader = (RoundImageView) findView(R.id.ui_user_header);
        userHeader.setCornerRadius(10, 10, 0, 0);
        defaultIcon = (ImageView) findView(R.id.iv_default_ico);
        realIcon = (ImageView) findView(R.id.iv_real_ico);
        nameView = (TextView) findView(R.id.tv_user_name);
        sexView = (TextView) findView(R.id.tv_user_sex);
        constellationView = (TextView) findView(R.id.tv_user_constellation);
        signView = (TextView) findView(R.id.tv_user_sign);
        examineHintView = (TextView) findView(R.id.tv_examine_hint);

    }

    private void showUserInfo() {
        // This listener stays registered, so the header follows the width on every layout pass; it
        // asks for a new layout only when the width changed (else each layout asks for the next).
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // keep the header square: height follows the content width
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentLayout.getWidth());
                if (headerLayout.getLayoutParams().height != contentLayout.getWidth())
                    headerLayout.setLayoutParams(param);
            }
        });
        // The fields below are filled from the cached record of UserSession.userId.
        UserDetail user = ChatCache.getInstance().loadUser(UserSession.userId, true);

        //用户名称
        FaceHelper.setFaceText(nameView, user.name);

        //用户标签
        Drawable drawable;
        // A sortOrder below 1 shows the age computed from birthday when one is stored, otherwise
        // sortOrder itself, e.g. 0 with no birthday shows " 0".
        if (user.sortOrder < 1) {
            if (!StringUtils.isEmptySafe(user.birthday)) {
                sexView.setText(" " + StringUtils.getAgeFromDate(user.birthday));
            } else {
                sexView.setText(" " + String.valueOf(user.sortOrder));
            }
        } else {
            sexView.setText(" " + String.valueOf(user.sortOrder));
        }


        // memberType 1 selects the male icon and background; any other value selects the female
        // ones.
        if (user.memberType == 1) {
            drawable = UiUtils.getDrawable(R.drawable.ico_sex_male_while);
            sexView.setBackgroundResource(R.drawable.shape_round_sex_man);
        } else {
            drawable = UiUtils.getDrawable(R.drawable.ico_sex_female_while);
            sexView.setBackgroundResource(R.drawable.shape_round_sex_women);
        }
        // setCompoundDrawables draws nothing without bounds, so they are set from the drawable's
        // minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        sexView.setCompoundDrawables(drawable, null, null, null);

        //用户星座
        if (!StringUtils.isEmptySafe(user.backgroundUrl)) {
            constellationView.setText(user.backgroundUrl);
            constellationView.setVisibility(View.VISIBLE);
        } else {
            constellationView.setVisibility(View.GONE);
        }

        //个性签名
        if (user.voice != null && !StringUtils.isEmptySafe(user.voice.url)) {
            FaceHelper.setFaceText(signView, user.voice.url);
        } else {
            signView.setText(R.string.card_user_lazy);
        }

        //认证标签
        if (user.isStatusNormal()) {
            realIcon.setVisibility(View.VISIBLE);
        } else {
            realIcon.setVisibility(View.GONE);
        }

    }

    private void bindClickListeners() {

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_btn_more:
                        ViewNavigator.getInstance().startView(ViewType.VUserInfoEdit, getBaseActivity(), null);
                        break;

                    case R.id.layout_user_header:
                    case R.id.ui_user_header:
                        openImageSelect();
                        break;
                    case R.id.bar_title_action_back: // 返回键
                        getBaseActivity().finish();
                        break;

                    case R.id.bar_title_action_ok: // 确定键
                        submitUpdate();
                        break;


                    default:
                        break;
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(listener);
        findView(R.id.bar_title_action_ok).setOnClickListener(listener);
        findView(R.id.tv_btn_more).setOnClickListener(listener);
        // Both the header container and its image take clicks, so a tap anywhere on the header
        // opens the picker.
        headerLayout.setOnClickListener(listener);
        userHeader.setOnClickListener(listener);

    }


    /**
     * 加载数据
     */
    private void loadCardData() {
        // A stored card is shown first so the view is filled while the server call runs.
        CpInfo cpInfo = UserProfileDao.loadRank();
        if (cpInfo != null) {
            showCard(cpInfo);
        }
        EventDispatcher dispatcher = new EventDispatcher();
        // cardEvent serves both callbacks: its non-sticky call queues the FeedApi request and its
        // sticky call shows the result.
        dispatcher.setCallbacks(cardEvent, cardEvent);
        dispatcher.dispatchDeferred();
    }

    private void showCard(CpInfo cpInfo) {
        // Only a non-empty cover url replaces the image and hides the placeholder icon; an empty
        // one keeps what is shown.
        if (!StringUtils.isEmptySafe(cpInfo.coverUrl)) {
            ImageLoaderUtil.loadSpecialWithRadius(getBaseActivity(), 2, userHeader, cpInfo.coverUrl, 0);
            defaultIcon.setVisibility(View.GONE);
        }
        // examineStatus 2 or 3 shows the review hint; any other value hides it.
        if (cpInfo.examineStatus == 2 || cpInfo.examineStatus == 3) {
            examineHintView.setVisibility(View.VISIBLE);
        } else {
            examineHintView.setVisibility(View.GONE);
        }
    }


    /**
     * 打开图片选择
     */
    private void openImageSelect() {


        // A session is made on first use; later opens clear any earlier selection so the result
        // holds only the new pick.
        if (imageSelectHelper == null) {
            imageSelectHelper = ImageSelectHelper.createSession();
            selectedImages = new ArrayList<>(1);
        } else if (imageSelectHelper.getSelectedCount() > 0) {
            imageSelectHelper.clear();
            selectedImages.clear();
        }

        Intent intent = new Intent(getBaseActivity(), ImageSelectGridActivity.class);
        // The picker finds this session by its instance id, and its result is read in
        // onActivityResult under request code 170.
        intent.putExtra("pick_instance_id", imageSelectHelper.getInstanceId());
        getBaseActivity().startActivityForResult(intent, 170);
    }

    /**
     * 提交编辑信息
     */
    private void submitUpdate() {
        // Blocks a second submit while one is running; uiHandler messages 1 and 2 and a confirmed
        // cancel reset the flag.
        if (submitting) {
            return;
        }
        // Without a picked photo only an error tip is shown and no submit starts.
        if (StringUtils.isEmptySafe(headPath)) {
            DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.user_authentication_photo_commit_error));
            return;
        }
        submitting = true;
        submitState = 1;
        showProgress();
        EventDispatcher dispatcher = new EventDispatcher();
        // submitEvent is queued as the first message and also set as both callbacks, so its
        // non-sticky branch runs the upload steps.
        dispatcher.enqueueDeferred(new EventMessage(submitEvent));
        dispatcher.setCallbacks(submitEvent, submitEvent);
        dispatcher.dispatchDeferred();

    }

    private void showProgress() {
        // The dialog and its cancel listener are built once and reused for each submit.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getBaseActivity());
            progressDialog.setMode(2);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling asks for confirmation; on ok the flags are reset so submitEvent
                    // stops at its next submitState check, and the progress dialog is cancelled.
                    if (cancelDialog == null) {
                        cancelDialog = new PickDialog(getBaseActivity());
                        cancelDialog.setMessageRes(R.string.comment_cancel_tip);
                        cancelDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                            @Override
                            public void onPick(DialogPick pick, PickDialog dialog, Object param2, Object param3) {
                                if (pick == DialogPick.ok) {
                                    submitState = 0;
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
        // Each show resets the dialog to not cancelable, mode 3, max 1 and progress (0, 0);
        // uiHandler message 3 later moves it with values such as (0, 10), (0, 40) and (1, 100).
        progressDialog.setCancelable(false);
        progressDialog.setMode(3);
        progressDialog.setMaxProgress(1);
        progressDialog.setProgress(0, 0);
        progressDialog.setTitle(R.string.please_wait);
        progressDialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1004 is handled here; other codes go to the base class.
        if (resultCode == 1004) {
            if (data != null) {
                if (requestCode == 170 && ImageSelectHelper.isValidResult(selectedImages, imageSelectHelper) && selectedImages.size() > 0) {
                    // Images under 500 pixels on either side are rejected with a tip and headPath
                    // stays unchanged, e.g. 800x400 fails.
                    if (selectedImages.get(0).width < 500 || selectedImages.get(0).height < 500) {
                        DialogHelper.showTipById(getContext(), R.string.image_select_err);
                        return;
                    }
                    headPath = selectedImages.get(0).localPath;
                    if (headPath != null) {
                        // Previews the local file in the header and hides the placeholder icon.
                        ImageLoaderUtil.loadWithType((Context) getBaseActivity(), -1, (ImageView) userHeader, (Object) headPath);
                        defaultIcon.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    private EventCallback cardEvent = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            CpInfo cpInfo;
            // The non-sticky call queues the card request and hands it to the handler.
            if (!event.sticky) {
                EventMessage param = FeedApi.loadCpInfo();
                event.getDispatcher().enqueue(param);
                event.getDispatcher().sendToHandler();
            } else {
                // Only a true flag with a CpInfo payload updates the card and posts nofince 171 on
                // channel 172.
                if (event.getFirst() != null && event.getFirst().equals(true)) {
                    if (event.getSecond() != null && event.getSecond() instanceof CpInfo) {
                        cpInfo = (CpInfo) event.getSecond();
                        if (cpInfo != null) {
                            showCard(cpInfo);
                            Intent intent = new Intent();
                            intent.putExtra("nofince", 171);
                            EventBus.getDefault().postTo(172, intent);
                        }
                    }
                }
            }
        }
    };


    private void registerPipeListener() {
        SubscriptionRegistry registry;
        registry = new SubscriptionRegistry();
        // Each nofince code refreshes one field from UserProfileDao: 171 the signature, 170 the
        // name, 173 the tag text; other codes are ignored.
        registry.subscribe(184, new IdEventCallback() {
            @Override
            public void onEvent(Integer componentId, final Object sender, Object param) {
                if (sender instanceof Intent) {
                    Intent intent = (Intent) sender;
                    int code = intent.getIntExtra("nofince", -1);
                    switch (code) {
                        case 171:
                            String data = UserProfileDao.loadTextByType(1);
                            FaceHelper.setFaceText(signView, data);
                            break;
                        case 170:
                            String note = UserProfileDao.loadNote();
                            FaceHelper.setFaceText(nameView, note);
                            break;
                        case 173:
                            sexView.setText(" " + UserProfileDao.loadGroup());
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        // The registry is handed to the base class, which holds the subscription.
        super.registerListener(registry);
    }


    private EventCallback submitEvent = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            // All submit work runs in the non-sticky call and reports only through uiHandler.
            if (!event.sticky) {
                // When updateParam is not valid, a type-1 status request goes first; a false flag
                // reports its text through message 1 and stops.
                if (!updateParam.isValid()) {
                    updateParam.setType(1);
                    EventMessage param = FeedApi.updateCpStatus(updateParam);
                    if (param.getFirst() != null && param.getFirst().equals(false)) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(1, param.getSecond().toString()));
                        return;
                    }
                }
                uiHandler.sendMessage(uiHandler.obtainMessage(3, 0, 10));
                if (submitState == 1) {
                    if (submitState == 1) {
                        // The compress and upload step runs only when updateParam reports no
                        // coins; otherwise the flow goes straight to the type-2 update.
                        if (!updateParam.hasCoins()) {
                            updateParam.setLocalPath(headPath);
                            updateParam.setImageType();
                            // The picked file is compressed to the session's max size, and a
                            // custom path is set only when compress returns 1.
                            ImageCompressor compressor = new ImageCompressor();
                            if (compressor.setSource(updateParam.localPath)) {
                                compressor.setMaxSize(imageSelectHelper.getMaxWidth(), imageSelectHelper.getMaxHeight());
                                if (compressor.compress() == 1) {
                                    updateParam.setCustomPath(compressor.getOutputPath());
                                }
                            }

                            uiHandler.sendMessage(uiHandler.obtainMessage(3, 0, 40));
                            // Sent directly with no handler; the first value of the result is read
                            // as a Boolean success flag.
                            EventMessage param = DataLoader.sendParamRequest((SessionParam) updateParam, (Handler) null);
                            // The compressed copy is deleted only when a compressed path was set;
                            // otherwise it stays on disk.
                            if (updateParam.isCustomPathSet()) {
                                compressor.deleteOutputFile();
                            }
                            if (!(Boolean) param.getFirst()) {
                                uiHandler.sendMessage(uiHandler.obtainMessage(1, param.getSecond().toString()));
                                return;
                            } else {
                                uiHandler.sendMessage(uiHandler.obtainMessage(3, 1, 100));
                            }
                        }
                        if (submitState == 1) {

                            // Type 2 carries the final update, and the token from the upload, when
                            // present, becomes the avatar.
                            updateParam.setType(2);
                            if (!StringUtils.isEmptySafe(updateParam.getToken())) {
                                updateParam.setAvatar(updateParam.getToken());
                            }

                            EventMessage param = FeedApi.updateCpStatus(updateParam);
                            // Rechecked so a cancel during the request suppresses both the error
                            // and the success messages.
                            if (submitState == 1) {
                                if (param.getFirst() != null) {
                                    if (param.getFirst().equals(false)) {
                                        if (param.getSecond() != null) {
                                            uiHandler.sendMessage(uiHandler.obtainMessage(1, param.getSecond().toString()));
                                        }
                                        return;
                                    } else if (param.getFirst().equals(true) && param.getSecond() != null) {
                                        // Message 2 is sent only for a true flag with a non-null
                                        // payload.
                                        uiHandler.sendMessage(uiHandler.obtainMessage(2));
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }

    };

    /**
     * Bound to the looper of the thread that constructs this view; message 1 shows an error, 2
     * finishes with success, 3 updates progress.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Clearing the flag lets a new submit start after an error.
                    submitting = false;
                    progressDialog.cancel();
                    DialogHelper.showTip(getBaseActivity(), msg.obj.toString());
                    break;
                case 2:
                    submitting = false;
                    progressDialog.cancel();
                    DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.card_my_card_update_ok));
                    Intent intent = new Intent();
                    intent.putExtra("nofince", 175);
                    // Posts nofince 175 on channel 172 before the screen closes.
                    EventBus.getDefault().postTo(172, intent);
                    getBaseActivity().finish();
                    break;


                case 3:
                    progressDialog.setProgress(msg.arg1, msg.arg2);
                    break;

                default:
                    break;
            }

            // The base dispatch still runs after the switch, so any callback or handleMessage also
            // sees each message.
            super.dispatchMessage(msg);
        }
    };


}

/*
 * Shows a greeting dialog for one target user, with that user's avatar and name, a greeting hint,
 * and buttons that send a text greeting, clear the chat or record a voice greeting. bindUser must
 * run before the dialog is used: it loads the target profile, picks a greeting list and a random
 * hint, and then calls applyConfig, which loads the current user and decides whether the voice
 * button shows. The single click listener built in bindClicks reads myInfo and targetInfo, so
 * clicks before bindUser find them null. The greeting popup and the recording and prompt dialogs
 * all report back through listeners that update this dialog or cancel it.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.DialogButton;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.tools.ChatActions;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.widget.CircleImageView;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 打招呼界面
 */
public class SayHelloDialog extends BaseDialog {
    private RelativeLayout rootLayout = null;
    private CircleImageView avatar;
    private TextView nameView;
    private RelativeLayout moreLayout;
    private ImageView moreIcon;
    private EditText helloEdit;
    private TextView button1;
    private TextView button2;
    private TextView button3;
    private ImageView closeButton;
    /**
     * Tracks whether the greeting popup is open, so that the arrow icon and the toggle on the more
     * layout stay in step.
     */
    private boolean moreOpened = false;
    /**
     * Filled by bindUser from a string-array resource; the random hint and the popup items both
     * index into it.
     */
    List<String> greetings = null;
    /**
     * The current user, loaded in applyConfig; the send and voice checks read lastScore, rank and
     * status from it.
     */
    UserDetail myInfo;
    /**
     * The user being greeted; its timestamp field is what the chat actions receive as the target.
     */
    UserDetail targetInfo;

    private Context context;

    public SayHelloDialog(Context context) {
        super(context);
        if (rootLayout == null) {
            if (context != null) {
                this.context = context;
                rootLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_say_hello, null);
                avatar = (CircleImageView) rootLayout.findViewById(R.id.iv_user_header);
                nameView = (TextView) rootLayout.findViewById(R.id.tv_name);
                moreLayout = (RelativeLayout) rootLayout.findViewById(R.id.layout_say_hello);
                moreIcon = (ImageView) rootLayout.findViewById(R.id.iv_say_hello_open);
                helloEdit = (EditText) rootLayout.findViewById(R.id.et_say_hello);
                // The edit cannot be typed into, so the greeting chosen as the hint is normally
                // what gets sent.
                helloEdit.setEnabled(false);
                button1 = (TextView) rootLayout.findViewById(R.id.tv_btn1);
                button2 = (TextView) rootLayout.findViewById(R.id.tv_btn2);
                button3 = (TextView) rootLayout.findViewById(R.id.tv_btn3);
                closeButton = (ImageView) rootLayout.findViewById(R.id.btn_close);
            }
            // Wires all five clickable views to one shared listener that switches on the view id.
            bindClicks();
        }
    }

    /**
     * Defaults apply until applyConfig parses the config: voice button hidden, the auth check
     * required, and a rank threshold of 6.
     */
    private boolean extraEnabled = false;
    private boolean authRequired = true;
    private int threshold = 6;

    private void applyConfig() {
        myInfo = ChatCache.getInstance().loadUser(UserSession.userId, true);
        // The config only applies when the current user's memberType is 2 and the target's is 1;
        // every other pair hides the voice button.
        if (myInfo.memberType == 2 && targetInfo.memberType == 1) {
            String config = ConfigStore.getSecondaryText();
            // The config is split on the pipe character and needs at least three parts; for
            // example, "1|0|8" enables the voice button, drops the auth check and sets the
            // threshold to 8.
            String[] parts = config.split("\\|");
            if (parts.length > 2) {
                // Unparsable parts fall back to 0, 0 and 6, which disables the button, does not
                // require auth and keeps the default threshold.
                int n1 = StringUtils.parseIntegerOr(parts[0], 0);
                extraEnabled = (n1 == 1);
                int n2 = StringUtils.parseIntegerOr(parts[1], 0);
                authRequired = (n2 == 1);
                threshold = StringUtils.parseIntegerOr(parts[2], 6);
            }
            if (extraEnabled) {
                button3.setVisibility(View.VISIBLE);
            } else {
                button3.setVisibility(View.GONE);
            }
        } else {
            button3.setVisibility(View.GONE);
        }
    }

    private void bindClicks() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_close: {
                        cancel();
                    }
                    break;
                    case R.id.layout_say_hello: {
                        // Closing only resets the arrow; opening also shows the popup, whose own
                        // listener sets the flag back to closed when a pick arrives.
                        if (moreOpened) {
                            moreIcon.setImageResource(R.drawable.btn_more_super_down_a);
                            moreOpened = false;
                        } else {
                            moreIcon.setImageResource(R.drawable.btn_more_super_up_a);
                            moreOpened = true;
                            showGreetingPopup();
                        }
                    }
                    break;
                    case R.id.tv_btn1: {
                        // A lastScore of 0, 2, 3 or 4 blocks sending and shows the call-error
                        // prompt instead; any other value proceeds.
                        if (myInfo.lastScore == 0
                                || myInfo.lastScore == 2
                                || myInfo.lastScore == 3
                                || myInfo.lastScore == 4) {
                            showCallError();
                            return;
                        }
                        String content;
                        // An empty edit sends the current hint, which the greeting popup can
                        // change.
                        if (StringUtils.isEmptySafe(helloEdit.getText().toString()))
                        {
                            content = helloEdit.getHint().toString();
                        }
                        else
                        {
                            content = helloEdit.getText().toString();
                        }
                        // The dialog closes right after the message is handed to the chat actions.
                        ChatActions.sendTextMessage(targetInfo.timestamp, content);

                        cancel();
                    }
                    break;
                    case R.id.tv_btn2: {
                        ChatActions.clearChat(targetInfo.timestamp);

                        cancel();
                    }
                    break;
                    case R.id.tv_btn3: {
                        // The voice path is open when the config does not require auth or the
                        // current user's status is normal; otherwise the else branch prompts for
                        // real-name verification.
                        if (!authRequired || myInfo.isStatusNormal()) {
                            // Ranks below the threshold get a prompt that leads to the apply page
                            // instead of recording; with a threshold of 6, rank 5 is prompted and
                            // rank 6 may record.
                            if (myInfo.rank < threshold) {
                                PickDialog dialog = new PickDialog(getContext());
                                dialog.disableCancel(false);
                                dialog.setTitle(R.string.diao_title_string);
                                dialog.setMessageRes(R.string.sysatuh_sound_recording_send);
                                dialog.setCancelable(true);
                                dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                                    @Override
                                    public void onPick(DialogPick pick, PickDialog dialog, Object tag, Object data) {
                                        if (pick == DialogPick.ok) {
                                            DeepLinkRouter.navigate(getContext(), ServerTag.open_applyAnchor, null);
                                        }
                                    }
                                });
                                dialog.setButtonTextRes(R.string.get_certified_right_away3, R.string.dialog_cancel);
                                dialog.show();

                                return;
                            }

                            RecordingDialog recordingDialog = new RecordingDialog(getContext());
                            recordingDialog.setListener(new TripleArgEventCallback() {
                                @Override
                                public void onTripleEvent(int event, Object tag, Object data2, Object data3) {
                                    // Only event 1 with a non-null path (tag) and duration (data2)
                                    // sends a voice message; data2 must hold a boxed Long for the
                                    // cast to succeed.
                                    if (event == 1) {
                                        if (tag != null && data2 != null) {
                                            String path = (String) tag;
                                            long duration = (long) data2;
                                            ChatActions.sendVoiceMessage(targetInfo.timestamp, path, duration);
                                            // Cancels this greeting dialog after the voice message
                                            // has been handed off.
                                            cancel();
                                        }
                                    }
                                }
                            });
                            recordingDialog.show();
                        } else {
                            PickDialog dialog = new PickDialog(getContext());
                            dialog.disableCancel(false);
                            dialog.setTitle(R.string.diao_title_string);
                            dialog.setMessageRes(R.string.sysatuh_sound_recording_send_need_real);
                            dialog.setCancelable(true);
                            dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                                @Override
                                public void onPick(DialogPick pick, PickDialog dialog, Object tag, Object data) {
                                    if (pick == DialogPick.ok) {
                                        DeepLinkRouter.navigate(getContext(), ServerTag.open_auth_real, null);
                                    }
                                }
                            });
                            dialog.setButtonTextRes(R.string.get_certified_right_away3, R.string.dialog_cancel);
                            dialog.show();
                        }
                    }
                    break;
                }
            }
        };
        closeButton.setOnClickListener(listener);
        moreLayout.setOnClickListener(listener);
        button1.setOnClickListener(listener);
        button2.setOnClickListener(listener);
        button3.setOnClickListener(listener);
    }

    public void bindUser(long userTid) {
        // Loads the target profile first, because the avatar, name, greeting list, name color and
        // applyConfig all depend on it.
        targetInfo = ChatCache.getInstance().loadUser(userTid, true);
        ImageLoaderUtil.loadWithType(getContext(), 2, (ImageView) avatar, (Object) targetInfo.nickname);
        FaceHelper.setFaceText(nameView, targetInfo.name);
        // memberType 1 uses the say_hello_woman array; 0, 2 and every other value use
        // say_hello_man.
        switch (targetInfo.memberType) {
            case 0:
                greetings = Arrays.asList(UiUtils.getStringArray(R.array.say_hello_man));
                break;
            case 1:
                greetings = Arrays.asList(UiUtils.getStringArray(R.array.say_hello_woman));
                break;
            case 2:
            default:
                greetings = Arrays.asList(UiUtils.getStringArray(R.array.say_hello_man));
                break;
        }
        // Targets with an active guard in their privacy field get the VIP text color, and all
        // others get white.
        if (GuardPermission.isActiveGuard(targetInfo.privacy)) {
            nameView.setTextColor(UiUtils.getColor(R.color.text_user_vip_text));
        } else {
            nameView.setTextColor(UiUtils.getColor(R.color.white));
        }
        // Math.random is in the range [0, 1), so the truncated product is a valid index when the
        // list is not empty; with 5 greetings, 0.93 gives 4.65, which becomes index 4.
        int index = (int) (Math.random() * greetings.size());
        helloEdit.setHint(greetings.get(index));

        // Runs last because it reads targetInfo.memberType and loads myInfo.
        applyConfig();
    }

    private void showGreetingPopup() {
        ArrayList<DialogButton> buttons = new ArrayList<DialogButton>(4);
        // Each button's id is its index in the list, so the tag returned by the popup maps
        // straight back into greetingList.
        for (int i = 0; i < greetings.size(); i++) {
            buttons.add(new DialogButton(i, greetings.get(i)));
        }

        DriftListDialog dialog = new DriftListDialog(context);
        dialog.setSlideFromTop(true);
        dialog.setItems(buttons);
        final List<String> greetingList = this.greetings;
        dialog.setListener(new DriftListDialog.PickListener() {
            @Override
            public void onPick(DialogPick pick, int tag, DriftListDialog listDialog, Object data) {
                // A negative tag keeps the current hint, while the arrow and the flag are reset in
                // every case.
                if (tag >= 0) {
                    helloEdit.setHint(greetingList.get(tag));
                }
                moreOpened = false;
                moreIcon.setImageResource(R.drawable.btn_more_super_down_a);
            }
        });
        // The popup is shown at a quarter of the screen height from the more layout; on a
        // 1920-pixel screen that gives 480.
        int height = (ScreenAdapter.screenHeight / 4);
        dialog.showAt(moreLayout, height);
    }

    public void showCallError() {
        // With an application object present, a confirm dialog offers to open a chat with user id
        // 70 and cancels this dialog on OK; without one, only a plain tip is shown.
        if (PlatformContext.getApplication() != null) {
            PickDialog dialog = new PickDialog(context);
            dialog.setTitle(R.string.diao_title_string);
            dialog.setMessageRes(R.string.calling_error_user_disable_call_mishu);
            dialog.setCancelable(true);
            dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                @Override
                public void onPick(DialogPick pick, PickDialog dialog, Object tag, Object data) {
                    if (pick == DialogPick.ok) {
                        DeepLinkRouter.navigate(PlatformContext.getApplication(), ServerTag.open_chat,
                                IntentFactory.uidWithEmptyNameIntent(70L));
                        cancel();
                    }
                }
            });
            dialog.setButtonTextRes(R.string.title_sure, R.string.dialog_cancel);
            dialog.show();
        } else {
            DialogHelper.showTip(getContext(), UiUtils.getString(R.string.calling_error_user_disable_call_mishu));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full width and wrap-content height, so the layout decides the dialog's height.
        super.setContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void show() {
        // Outside touches are disabled before showing, so only the close button or an action
        // closes the dialog.
        setCanceledOnTouchOutside(false);
        super.show();
        // The width is applied after super.show, once the window is showing, so it spans the full
        // screen width recorded by ScreenAdapter.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = ScreenAdapter.screenWidth;// 宽度设置
        getWindow().setAttributes(lp);
    }

    @Override
    public void cancel() {
        super.cancel();
    }
}

/*
 * Tracks whether a call is active through a lazily created static instance. The instance also
 * holds the call's chat type and a waiting flag. The static start, end, cancel and hang-up methods
 * each register a callback on a new EventDispatcher that submits a PlayStateInfo to FeedApi,
 * marked started or stopped. They also post an Intent to EventBus channel 195 whose "nofince"
 * extra is 170 on start and 171 on stop. handleCallEvent routes numeric result codes to these
 * methods, to a confirmation dialog, or to a 188 notification. redialCall rebuilds a started
 * PlayStateInfo and reports success or failure through a two-callback dispatcher.
 */
package com.torleto.client.platform.p2pCall;

import android.app.Activity;
import android.content.Intent;

import com.torleto.client.AppConfig;
import com.torleto.client.constant.ActivityStackBase;
import com.torleto.client.model.param.PlayStateInfo;
import com.torleto.client.service.FeedApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.tools.UiUtils;

public class CallManager2 {
    /**
     * Makes handleCallEvent post 188 instead of showing the confirm dialog. A successful redial
     * resets it to false.
     */
    public boolean waiting = false;

    public static CallManager2 getInstance() {
        if (instance == null) instance = new CallManager2();
        return instance;
    }

    static CallManager2 instance;
    /**
     * Clearing the instance makes isInCall false from here on. The stop form is submitted only
     * when an instance existed, but the 171 intent is posted in every case.
     */
    public static void endCall(){
        if (instance != null) {
            instance = null;
            EventDispatcher ed = new EventDispatcher();
            ed.setCallback(new EventCallback() {
                @Override
                public void onEvent(EventMessage message) {
                    PlayStateInfo info = new PlayStateInfo();
                    info.markStop();
                    FeedApi.submitForm(info);
                }
            });
            ed.dispatchDeferred();
        }
        Intent intent = new Intent();
        intent.putExtra("nofince", 171);
        EventBus.getDefault().postTo(195, intent);

    }

    /**
     * Unlike endCall, this keeps the instance, so isInCall stays true and callState is kept.
     */
    public static void cancelCall(){
        if (instance != null) {
            final EventDispatcher ed = new EventDispatcher();
            ed.setCallback(new EventCallback() {
                @Override
                public void onEvent(EventMessage message) {
                    PlayStateInfo info = new PlayStateInfo();
                    info.markStop();
                    FeedApi.submitForm(info);
                }
            });
            ed.dispatchDeferred();
        }

        Intent intent = new Intent();
        intent.putExtra("nofince", 171);
        EventBus.getDefault().postTo(195, intent);

    }

    public static boolean isInCall(){
        return instance!=null;
    }

    /**
     * Holds the chat type of the current call. getCallState reads it, falling back to 0 when there
     * is no instance.
     */
    public int callState =0 ;
    /**
     * info1 must be non-null: getChatType() is called before the callback's null check.
     */
    public static void startCall(final PlayStateInfo info1) {
        // Reuses an existing instance, so a repeated start only overwrites callState.
        if (instance == null) {
            instance = new CallManager2();
        }
        instance.callState = info1.getChatType();
        EventDispatcher ed = new EventDispatcher();
        ed.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage message) {
                if (info1 != null) {
                    info1.markStart();
                    info1.setMode(1);
                    FeedApi.submitForm(info1);
                }
            }
        });
        ed.dispatchDeferred();

        Intent intent = new Intent();
        intent.putExtra("nofince", 170);
        EventBus.getDefault().postTo(195, intent);
    }

    /**
     * Submits the stop form and posts 171 whether or not an instance exists, and leaves the
     * instance untouched.
     */
    public static void sendHangup(){
        EventDispatcher ed = new EventDispatcher();
        ed.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage message) {
                PlayStateInfo info = new PlayStateInfo();
                info.markStop();
                FeedApi.submitForm(info);
            }
        });
        ed.dispatchDeferred();

        Intent intent = new Intent();
        intent.putExtra("nofince", 171);
        EventBus.getDefault().postTo(195, intent);
    }

    /**
     * For example, with res true and code 20: an unconfirmed info1 posts 188 when needRequest is
     * true, or starts the call otherwise. A null or confirmed info1 posts 188 while the manager is
     * waiting, or shows the dialog otherwise. Code 5 needs a non-null info1. With res false, only
     * code 2 with a live instance starts the call, and info1 must then be non-null.
     */
    public static void handleCallEvent(boolean res,final int code,final PlayStateInfo info1,boolean needRequest){
        if (res) {
            switch (code) {
                case 891:
                case 892:
                case 893:
                case 897:
                case 905:
                case 913:
                case 917:
                    sendHangup();
                    break;

                case 19:
                case 894:
                case 895:
                    startCall(info1);
                    break;
                case 2:
                case 20:

                    if (info1 != null && !info1.confirmed) {

                        if (needRequest){
                            Intent intent = new Intent();
                            intent.putExtra("nofince", 188);
                            EventBus.getDefault().postTo(195, intent);
                        }else {
                            startCall(info1);
                        }

                        break;
                    }

                    if (instance != null && instance.waiting) {
                        Intent intent = new Intent();
                        intent.putExtra("nofince", 188);
                        EventBus.getDefault().postTo(195, intent);
                    } else
                        showConfirmDialog(info1 != null ? info1.getChatType() : getCallState(), false);
                    break;

                case 5:
                    redialCall(info1.getChatType(), true);
                    break;
            }
        } else if (instance != null && code == 2) {
            startCall(info1);
        }
    }

    /**
     * Anchored to the previous activity on the stack. OK redials with the same chat type, and
     * cancel does nothing.
     */
    private static void showConfirmDialog(final int oldState, final boolean isUpdate){
        PickDialog dialog = new PickDialog((Activity)ActivityStackBase.getInstance().peekPrevious());
        dialog.disableCancel(true);
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessage(UiUtils.formatString(R.string.soul_match_start_err, PlatformContext.getInstance().appConfig.formatArg));
        dialog.setCancelable(true);
        dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick choice, PickDialog dialog, Object tag, Object tag2) {
                if (choice == DialogPick.ok) {
                    redialCall(oldState, isUpdate);
                }
            }
        });
        dialog.setButtonTextRes(R.string.title_sure, R.string.dialog_cancel);
        dialog.show();
    }

    /**
     * The dialog path passes isUpdate false and code 5 passes true, so only code 5 sets mode 1 on
     * the new info.
     */
    private static void redialCall(final int oldState,boolean isUpdate){
        if (instance == null) instance = new CallManager2();

        final PlayStateInfo info1 = new PlayStateInfo();
        info1.markStart();
        if (isUpdate) {
            info1.setMode(1);
        }

        instance.callState = oldState;
        info1.setChatType(oldState);
        EventDispatcher ed = new EventDispatcher();
        // The second callback submits the form, queues the resulting event on the same dispatcher
        // and hands it over. The first callback treats a message whose first value equals Boolean
        // true as success.
        ed.setCallbacks(new EventCallback() {
            @Override
            public void onEvent(EventMessage message) {
                // Success clears waiting and posts the 170 start intent. Any other result,
                // including a null message, shows the network tip instead.
                if (message != null && message.getFirst() != null && message.getFirst().equals(true)) {
                    // success
                    CallManager2.getInstance().waiting = false;
                    Intent intent = new Intent();
                    intent.putExtra("nofince", 170);
                    EventBus.getDefault().postTo(195, intent);
                } else {
                    DialogHelper.showTipById((Activity)ActivityStackBase.getInstance().peekPrevious(), R.string.http_network_response);

                }
            }
        }, new EventCallback() {
            @Override
            public void onEvent(EventMessage message) {
                EventMessage event = FeedApi.submitForm(info1);
                message.getDispatcher().enqueue(event);
                message.getDispatcher().sendToHandler();
            }
        });
        ed.dispatchDeferred();
    }

    public static int getCallState(){
        return instance!=null?instance.callState:0;
    }
}

/*
 * Builds the pop-up action menus for posts, dynamics, comments, follows, album shares and
 * publishing, and turns each picked entry into one of four things: a confirm-then-request flow, a
 * report screen, or an event sent back to the caller. A caller gets an instance from create,
 * attaches a TripleArgEventCallback with setListener, then calls a show method. Each show method
 * fills a list of DialogButton entries whose ids are the values its dialog callback switches on,
 * so an id and its case must always change together. Deletes and set-top requests go through an
 * EventDispatcher whose callback builds the request and then reads a reply carrying a Boolean
 * success flag first. All menus of one instance share a single lazily created progress dialog, and
 * a static Handler closes an Activity or shows a tip after an album delete.
 */
package com.torleto.client.ui.comment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.raldedor.packet.R;
import com.torleto.client.cache.BasicStores;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.DialogButton;
import com.torleto.client.model.album.AlbumItem;
import com.torleto.client.model.article.FeedItem;
import com.torleto.client.model.chat.ChatRecord;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.feed.Stats;
import com.torleto.client.model.param.AlbumParamInfo;
import com.torleto.client.service.DataService;
import com.torleto.client.service.RecordApi;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ShareRouter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.widget.dialog.DriftDialog;
import com.torleto.client.widget.dialog.DriftMenuDialog;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

/**
 * Holds only the context, the listener and the shared progress dialog, so one instance can serve
 * every menu on a screen without rebuilding anything between calls.
 */
public class ItemMenu {

    /**
     * Used for most dialogs, tips and the shared progress dialog; the two album menus use their
     * Activity argument instead. It stays null if the instance is built with the implicit
     * constructor rather than create, and showToast then shows nothing.
     */
    Context context;
    /**
     * Shared by every delete flow. getProgressDialog creates it from context, while
     * showShareDeleteMenu creates it from its Activity with a loading icon when it is still null.
     * Whichever flow runs first decides which one exists, and later flows reuse it with whatever
     * text and icon it already has.
     */
    ToastBuilder progressDialog = null;


    /**
     * Static, so one handler serves every instance. The no-argument Handler constructor binds it
     * to the Looper of the thread that loads this class, and dispatchMessage runs on that Looper.
     * Only showShareDeleteMenu posts to it.
     */
    static Handler messageHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {

            // Every message posted here must carry an Activity in obj. The cast runs before the
            // switch, so a message with any other obj fails even for codes the switch ignores.
            Activity activity = (Activity) msg.obj;

            switch (msg.what) {

                // Code 1 is posted after a successful album delete and closes the Activity that
                // showed the entry.
                case 1:
                    activity.finish();
                    break;

                // Code 2 is posted when the album delete reports failure; the Activity stays open
                // and shows the failure tip.
                case 2:
                    DialogHelper.showTip(activity, activity.getResources().getString(R.string.delete_fail));
                    break;

                default:
                    break;
            }

            // Passing the message on to the base class keeps normal Runnable and handleMessage
            // delivery for anything else posted to this handler.
            super.dispatchMessage(msg);
        }

    };

    /**
     * Factory that only sets the context. The instance has no listener until setListener is
     * called, so every menu action that just forwards an event is dropped until then.
     */
    public static ItemMenu create(Context context) {

        ItemMenu tool = new ItemMenu();
        tool.context = context;
        return tool;
    }

    /**
     * Receives every result the menus do not handle themselves. The first argument is an event
     * code chosen by the method, for example 999006 after a delete or 999007 after set-top. The
     * remaining arguments carry the item, a flag or count, the anchor's tag, or null.
     */
    TripleArgEventCallback listener = null;

    /**
     * Returns this so it can be chained after create.
     */
    public ItemMenu setListener(TripleArgEventCallback l) {
        listener = l;
        return this;
    }

    /**
     * Shows a tip through DialogHelper and does nothing when no context was set.
     */
    public void showToast(String msg) {
        if (context != null)
            DialogHelper.showTip(context, msg);

    }

    /**
     * Creates the shared progress dialog on first use; synchronized so two callers cannot each
     * create one. Callers set its text and then call showForSeconds on the field directly, which
     * is non-null once this method has run.
     */
    protected synchronized ToastBuilder getProgressDialog() {

        if (progressDialog == null) {
            progressDialog = new ToastBuilder(context, false);
        }
        return progressDialog;
    }


    /**
     * Menu for a post, which must be an ItemDetail or a Stats; any other type returns before a
     * dialog is built. Entry ids: 1 delete, 2 report, 3 collect, 0 cancel.
     */
    public void showPostMenu(View anchor, Object item, boolean canShare) {

        // The capacity is only a size hint. At most three entries are added: delete or report, an
        // optional collect entry, and cancel.
        ArrayList<DialogButton> dialogItems = new ArrayList<DialogButton>(3);

        boolean show_delete = false;
        boolean show_collect = false;

        // For an ItemDetail, delete is offered only when its uid equals the logged-in user id.
        // show_collect is set to true unconditionally, so the collect entry always carries the
        // cancel-collection label.
        if (item instanceof ItemDetail) {

            // UserSession.userId is unboxed with longValue, so it must be non-null whenever this
            // menu is shown.
            if (((ItemDetail) item).uid == UserSession.userId.longValue())
                show_delete = true;
            show_collect = true;


        } else if (item instanceof Stats) {

            // For a Stats, ownership is decided by updateTime matching the user id. The collect
            // label depends on whether the value store reports createTime as locked.
            Stats f = (Stats) item;
            if (f.updateTime == UserSession.userId.longValue())
                show_delete = true;

            show_collect = BasicStores.getValueStore().isLocked(f
                    .createTime);

        } else {
            // Unknown item types get no menu at all.
            return;
        }
        // Delete and report exclude each other: the owner never sees report, and anyone else never
        // sees delete.
        if (show_delete) {
            dialogItems.add(new DialogButton(1, UiUtils.getString(R.string.menu_del),
                    R.drawable.ico_menu_delete));

        } else {
            dialogItems.add(new DialogButton(2, UiUtils.getString(R.string.menu_report),
                    R.drawable.ico_report));
        }
        // Without canShare no collect entry is added. Example: a Stats not owned by the user, with
        // canShare false, yields only report and cancel.
        if (canShare) {

            if (show_collect) {

                dialogItems.add(new DialogButton(3, UiUtils.getString(R.string.collection_cancel),
                        R.drawable.ico_collect_normal));
            } else {
                dialogItems.add(new DialogButton(3, UiUtils.getString(R.string.collection),
                        R.drawable.ico_collect_normal));
            }


        }
        // Cancel has id 0, which no case handles, so picking it only closes the menu.
        dialogItems.add(new DialogButton(0, UiUtils.getString(R.string.dialog_cancel),
                R.drawable.ico_cancel));

        DriftDialog dialog = new DriftDialog(context);
        dialog.setItems(dialogItems);
        dialog.setTextWidth(6);
        dialog.setCallback(new DriftDialog.Callback() {

            @Override
            public void onPick(DialogPick action, int which, DriftDialog dialog, Object retData) {
                // Only the report case assigns this; the other cases leave it null.
                Intent toIntent = null;

                switch (which) {


                    // Delete first asks for confirmation, and nothing is sent unless the user gets
                    // past the confirm dialog.
                    case 1:

                        final PickDialog confirmDialog = new PickDialog(context);
                        confirmDialog.setTitle(R.string.diao_title_string);
                        confirmDialog.setIcoType(DialogsIco.Logo);
                        confirmDialog.setMessageRes(R.string.adwall_app_manager_menu_del_chose);

                        confirmDialog.setButtonText(UiUtils.getString(R.string.pickerview_cancel),
                                UiUtils.getString(R.string.pickerview_submit));

                        // Not cancelable, so the confirm dialog closes only through one of its two
                        // buttons.
                        confirmDialog.setCancelable(false);
                        confirmDialog.setButtonsWithListener(
                                DialogType.ok_cancel,
                                new PickDialog.PickListener() {

                                    @Override
                                    public void onPick(DialogPick pick,
                                                       PickDialog dlg, Object arg1, Object arg2) {
                                        // DialogPick.ok only closes the confirm dialog; any other
                                        // pick runs the delete in the else branch.
                                        if (pick == DialogPick.ok) {

                                            confirmDialog.cancel();
                                        } else {

                                            // Progress is shown before the dispatch starts and is
                                            // dismissed in the reply branch, on success and
                                            // failure alike.
                                            getProgressDialog()
                                                    .setText3(
                                                            UiUtils.getString(R.string.public_process));
                                            progressDialog.showForSeconds(0);

                                            EventDispatcher dp = new EventDispatcher();
                                            // One callback object serves both phases of the
                                            // dispatcher. A non-sticky message means build and
                                            // enqueue the request; a sticky one is treated as the
                                            // reply.
                                            EventCallback cb = new EventCallback() {

                                                @Override
                                                public void onEvent(EventMessage msg) {
                                                    // Request phase. The action name depends on the item
                                                    // type. The request is enqueued on the dispatcher
                                                    // that delivered msg, and sendToHandler passes it
                                                    // on; the outcome is handled in the else branch.
                                                    if (!msg.sticky) {

                                                        EventMessage em = null;

                                                        if (item instanceof ItemDetail) {

                                                            // An ItemDetail is deleted by its id, and a Stats by
                                                            // its createTime.
                                                            em = UserApi.submitUserAction(
                                                                    "CotericePaper",
                                                                    ((ItemDetail) item).id);
                                                        } else if (item instanceof Stats) {

                                                            em = UserApi.submitUserAction(
                                                                    "UserDynamic",
                                                                    ((Stats) item).createTime);
                                                        }

                                                        msg.getDispatcher().enqueue(em);
                                                        msg.getDispatcher().sendToHandler();

                                                    } else {
                                                        // Reply phase. The first value of the message is
                                                        // read as a Boolean success flag, so a null first
                                                        // value would throw on unboxing.
                                                        if (progressDialog != null)
                                                            progressDialog.dismiss();

                                                        if (msg != null
                                                                && (Boolean) msg.getFirst()) {


                                                            // On success, an ItemDetail delete is posted on the
                                                            // EventBus to target 173. A Stats delete is reported
                                                            // to the listener as 999006, with -1 and the
                                                            // anchor's tag.
                                                            if (item instanceof ItemDetail) {

                                                                Intent toIntent = new Intent();
                                                                toIntent.putExtra("nofince", 170);
                                                                EventBus.getDefault().postTo(173, toIntent);

                                                            } else if (item instanceof Stats) {
                                                                if (listener != null) {
                                                                    listener.onTripleEvent(999006, -1,
                                                                            anchor != null ? anchor.getTag() : null, null);
                                                                }


                                                            }
                                                            // The success toast is shown for both types after
                                                            // the type-specific notice.
                                                            showToast(UiUtils.getString(R.string.delete_success));
                                                        } else {

                                                            showToast(UiUtils.getString(R.string.delete_fail));
                                                        }
                                                    }
                                                }
                                            };

                                            // Both callback slots get the same object, which is
                                            // why the callback branches on sticky.
                                            dp.setCallbacks(cb, cb);

                                            // No request exists until this call; building the
                                            // callback alone sends nothing.
                                            dp.dispatchDeferred();

                                        }

                                    }
                                });
                        confirmDialog.show();
                        break;
                    // Report opens the VReport screen with a source-key intent. The code picks the
                    // content kind, and the key is the same id or createTime the delete case uses
                    // for that type.
                    case 2:

                        // report source codes: 63 feed, 66 paper, 80 dynamic
                        if (item instanceof FeedItem) {
                            toIntent = IntentFactory.sourceKeyIntent(
                                    63,
                                    ((FeedItem) item).id);
                        } else if (item instanceof ItemDetail) {
                            toIntent = IntentFactory.sourceKeyIntent(
                                    66,
                                    ((ItemDetail) item).id);

                        } else if (item instanceof Stats) {
                            toIntent = IntentFactory.sourceKeyIntent(
                                    80,
                                    ((Stats) item).createTime);

                        }

                        // When no type branch matched, toIntent stays null and no report screen
                        // opens.
                        if (toIntent != null)
                            ViewNavigator.getInstance()
                                    .startView(ViewType.VReport, context,
                                            toIntent);

                        break;
                    // Collect is forwarded only for a Stats, as event 999008 with the item and the
                    // anchor's tag. For an ItemDetail the entry is shown, but picking it does
                    // nothing in this class.
                    case 3:

                        if (item instanceof Stats) {

                            if (listener != null) {
                                listener.onTripleEvent(999008, item,
                                        anchor != null ? anchor.getTag() : null, null);
                            }

                        }
                        break;

                    default:
                        break;
                }

            }
        });
        // The item is stored on the dialog as its tag.
        dialog.setTag(item);
        // With an anchor the menu is positioned against that view; without one it is shown
        // unanchored.
        if (anchor != null) {
            dialog.showAnchored(anchor);
        } else {
            dialog.show();
        }
    }

    /**
     * Menu for a dynamic, which must be a Stats; any other type returns with no menu. The owner
     * gets set-top or unset-top (1) and delete (2), anyone else gets report (3), and cancel is 0.
     */
    public void showDynamicMenu(View anchor, final Object item) {
        ArrayList<DialogButton> dialogItems = new ArrayList<DialogButton>(4);

        boolean show_delete = false;
        boolean set_top = false;
        boolean set_top_succuss = false;
        if (item instanceof Stats) {

            Stats f = (Stats) item;
            // flagA == 1 marks the dynamic as already on top, so the label offers to unset it and
            // the request asks for the opposite state. Example: flagA 0 gives the set-top label
            // and wantTop true; flagA 1 gives the unset label and wantTop false.
            set_top = f.flagA == 1;
            set_top_succuss = !set_top;
            if (f.updateTime == UserSession.userId.longValue()) {
                show_delete = true;
            }

            if (show_delete) {

                dialogItems.add(new DialogButton(1,
                        UiUtils.getString(set_top ? R.string.menu_noset_top
                                : R.string.menu_set_top),
                        R.drawable.ico_menu_set_top));

                dialogItems.add(new DialogButton(2, UiUtils
                        .getString(R.string.menu_del), R.drawable.ico_menu_delete));

            } else {
                dialogItems.add(new DialogButton(3,
                        UiUtils.getString(R.string.menu_report),
                        R.drawable.ico_report));
            }
            // Cancel is added in both branches, so the owner sees three entries and anyone else
            // sees two.
            dialogItems.add(new DialogButton(0, UiUtils
                    .getString(R.string.dialog_cancel), R.drawable.ico_cancel));

        } else{
            return ;
        }

        // Copied into a final local so the anonymous callback can read it after this method
        // returns.
        final boolean wantTop = set_top_succuss;

        DriftDialog dialog = new DriftDialog(context);
        dialog.setItems(dialogItems);
        dialog.setCallback(new DriftDialog.Callback() {

            @Override
            public void onPick(DialogPick action, int which, DriftDialog dialog, Object retData) {

                Intent toIntent = null;

                switch (which) {
                    case 1:

                        // Set-top needs a logged-in user with no block state. Otherwise
                        // checkUserSetUp has already opened the VIP route, or done nothing when
                        // logged out, and no request is built.
                        if (!checkUserSetUp()) {
                            return;
                        }

                        EventDispatcher dp = new EventDispatcher();
                        EventCallback cb = new EventCallback() {

                            @Override
                            public void onEvent(EventMessage msg) {
                                if (!msg.sticky) {

                                    EventMessage em = null;
                                    if (item instanceof Stats) {

                                        // The request carries the dynamic's createTime, the stored
                                        // set-top id from UserTipsPrefs and the state the user
                                        // picked.
                                        em = DataService.fetchLink(
                                                ((Stats) item).createTime,
                                                UserTipsPrefs.getDynamicSetTopId(),
                                                wantTop);
                                    }

                                    // item is always a Stats here, because the method returns
                                    // early for any other type, so em is always set before it is
                                    // enqueued.
                                    msg.getDispatcher().enqueue(em);
                                    msg.getDispatcher().sendToHandler();

                                } else {
                                    if (progressDialog != null)
                                        progressDialog.dismiss();
                                    // Success sends 999007 with true to the listener and then
                                    // shows the set-up-ok tip.
                                    if (msg != null && (Boolean) msg.getFirst()) {

                                        if (item instanceof ItemDetail) {

                                        } else if (item instanceof Stats) {
                                            if (listener != null) {
                                                listener.onTripleEvent(999007, true, null, null);
                                            }
                                        }


                                        DialogHelper.showTip(
                                                context,
                                                UiUtils.getString(R.string.set_up_ok));
                                    } else {

                                        // On failure the second value is read as a String. When it
                                        // is non-empty, the listener gets 999007 with false and no
                                        // tip is shown. When it is null or empty, only the
                                        // set-up-error tip is shown.
                                        String em = (String) msg.getSecond();
                                        if (!StringUtils.isEmptySafe(em)) {

                                            if (listener != null) {
                                                listener.onTripleEvent(999007, false, null, null);
                                            }
                                        } else {
                                            DialogHelper.showTip(
                                                    context,
                                                    UiUtils.getString(R.string.set_up_error));
                                        }
                                    }
                                }
                            }
                        };

                        dp.setCallbacks(cb, cb);

                        dp.dispatchDeferred();
                        break;


                    // Same confirm-then-delete flow as the post menu, with the same split between
                    // ItemDetail and Stats, reached only by the owner of the dynamic.
                    case 2:
                        final PickDialog confirmDialog = new PickDialog(context);
                        confirmDialog.setTitle(R.string.diao_title_string);
                        confirmDialog.setIcoType(DialogsIco.Logo);
                        confirmDialog.setMessageRes(R.string.adwall_app_manager_menu_del_chose);
                        confirmDialog.setButtonText(UiUtils.getString(R.string.pickerview_cancel),
                                UiUtils.getString(R.string.pickerview_submit));

                        confirmDialog.setCancelable(false);
                        confirmDialog.setButtonsWithListener(
                                DialogType.ok_cancel,
                                new PickDialog.PickListener() {

                                    @Override
                                    public void onPick(DialogPick pick,
                                                       PickDialog dlg, Object arg1, Object arg2) {
                                        // As in the post menu, ok only closes the confirm dialog;
                                        // the other button starts the delete.
                                        if (pick == DialogPick.ok) {

                                            confirmDialog.cancel();
                                        } else {

                                            // Uses the shared progress dialog, so a dialog first
                                            // created by showShareDeleteMenu is reused here with
                                            // its text replaced.
                                            getProgressDialog()
                                                    .setText3(
                                                            UiUtils.getString(R.string.public_process));
                                            progressDialog.showForSeconds(0);

                                            EventDispatcher dp = new EventDispatcher();
                                            EventCallback cb = new EventCallback() {

                                                @Override
                                                public void onEvent(EventMessage msg) {
                                                    if (!msg.sticky) {

                                                        EventMessage em = null;

                                                        if (item instanceof ItemDetail) {

                                                            em = UserApi.submitUserAction(
                                                                    "CotericePaper",
                                                                    ((ItemDetail) item).id);
                                                        } else if (item instanceof Stats) {

                                                            // A Stats is deleted under the user-dynamic action,
                                                            // keyed by its createTime.
                                                            em = UserApi.submitUserAction(
                                                                    "UserDynamic",
                                                                    ((Stats) item).createTime);
                                                        }

                                                        msg.getDispatcher().enqueue(em);
                                                        msg.getDispatcher().sendToHandler();

                                                    } else {
                                                        if (progressDialog != null)
                                                            progressDialog.dismiss();

                                                        if (msg != null
                                                                && (Boolean) msg.getFirst()) {


                                                            if (item instanceof ItemDetail) {

                                                                Intent toIntent = new Intent();
                                                                toIntent.putExtra("nofince", 170);
                                                                EventBus.getDefault().postTo(173, toIntent);

                                                            } else if (item instanceof Stats) {

                                                                // The listener gets 999006 with -1 and the anchor's
                                                                // tag, the same event the post menu sends after a
                                                                // delete.
                                                                if (listener != null) {
                                                                    listener.onTripleEvent(999006, -1,
                                                                            anchor != null ? anchor.getTag() : null, null);
                                                                }


                                                            }
                                                            showToast(UiUtils.getString(R.string.delete_success));
                                                        } else {

                                                            showToast(UiUtils.getString(R.string.delete_fail));
                                                        }
                                                    }
                                                }
                                            };

                                            dp.setCallbacks(cb, cb);

                                            dp.dispatchDeferred();

                                        }

                                    }
                                });
                        confirmDialog.show();

                        break;


                    // Report for a non-owner, keyed by createTime like the delete.
                    case 3:

                        // report source code 80: dynamic
                        if (item instanceof Stats) {
                            toIntent = IntentFactory.sourceKeyIntent(80,
                                    ((Stats) item).createTime);


                        }

                        if (toIntent != null)
                            ViewNavigator.getInstance()
                                    .startView(ViewType.VReport, context,
                                            toIntent);

                        break;

                    default:
                        break;
                }

            }
        });


        dialog.setTag(item);
        if (anchor != null) {
            dialog.showAnchored(anchor);
        } else {
            dialog.show();
        }
    }

    /**
     * Menu for a comment; a null item or one with priority 0 gets no menu. Reply (3) comes first,
     * then delete (1) for the comment's author or report (2) for anyone else, then cancel (0).
     */
    public void showCommentMenu(View anchor, final ChatRecord item) {

        if (item == null || item.priority == 0)
            return;

        boolean show_delete = false;
        ArrayList<DialogButton> dialogItems = new ArrayList<DialogButton>(3);


        // Authorship is decided by expireTime matching the user id.
        if (item.expireTime == UserSession.userId.longValue()) {
            show_delete = true;
        }

        dialogItems.add(new DialogButton(3, UiUtils.getString(R.string.menu_replay),
                R.drawable.ico_comment_num));

        if (show_delete) {


            dialogItems.add(new DialogButton(1, UiUtils
                    .getString(R.string.menu_del), R.drawable.ico_menu_delete));

        } else {

            dialogItems.add(new DialogButton(2, UiUtils.getString(R.string.menu_report),
                    R.drawable.ico_report));

        }
        dialogItems.add(new DialogButton(0, UiUtils.getString(R.string.dialog_cancel),
                R.drawable.ico_cancel));


        DriftDialog dialog = new DriftDialog(context);
        dialog.setItems(dialogItems);
        dialog.setCallback(new DriftDialog.Callback() {

            @Override
            public void onPick(DialogPick action, int which, DriftDialog dialog, Object retData) {

                Intent toIntent = null;

                switch (which) {

                    case 1:

                        final PickDialog confirmDialog = new PickDialog(context);
                        confirmDialog.setTitle(R.string.diao_title_string);
                        confirmDialog.setIcoType(DialogsIco.Logo);
                        confirmDialog.setMessageRes(R.string.adwall_app_manager_menu_del_chose);
                        confirmDialog.setButtonText(UiUtils.getString(R.string.pickerview_cancel),
                                UiUtils.getString(R.string.pickerview_submit));

                        confirmDialog.setCancelable(false);
                        confirmDialog.setButtonsWithListener(
                                DialogType.ok_cancel,
                                new PickDialog.PickListener() {

                                    @Override
                                    public void onPick(DialogPick pick,
                                                       PickDialog dlg, Object arg1, Object arg2) {
                                        if (pick == DialogPick.ok) {

                                            confirmDialog.cancel();
                                        } else {

                                            getProgressDialog()
                                                    .setText3(
                                                            UiUtils.getString(R.string.public_process));
                                            progressDialog.showForSeconds(0);

                                            EventDispatcher dp = new EventDispatcher();
                                            EventCallback cb = new EventCallback() {

                                                @Override
                                                public void onEvent(EventMessage msg) {
                                                    if (!msg.sticky) {

                                                        EventMessage em = null;

                                                        // content types: 10 share, 17 paper, 28 dynamic,
                                                        // 22 photo, 23 video, 24 sound
                                                        if (item.priority == 10) {

                                                            // The delete action name follows the priority table
                                                            // above and is always keyed by createTime. Example:
                                                            // priority 28 sends UserDynamicComment with
                                                            // createTime. A priority outside the table leaves em
                                                            // null.
                                                            em = UserApi.submitUserAction("PaperFinePushComment", item.createTime);
                                                        } else if (item.priority == 17) {

                                                            em = UserApi.submitUserAction("CotericePaperComment", item.createTime);
                                                        } else if (item.priority == 28) {
                                                            em = UserApi.submitUserAction("UserDynamicComment", item.createTime);
                                                        } else if (item.priority == 22) {
                                                            em = UserApi.submitUserAction("AlbumPhotoComment", item.createTime);
                                                        } else if (item.priority == 23) {
                                                            em = UserApi.submitUserAction("AlbumVideoComment", item.createTime);
                                                        } else if (item.priority == 24) {
                                                            em = UserApi.submitUserAction("AlbumSoundComment", item.createTime);
                                                        }

                                                        msg.getDispatcher().enqueue(em);
                                                        msg.getDispatcher().sendToHandler();

                                                    } else {
                                                        if (progressDialog != null)
                                                            progressDialog.dismiss();

                                                        if (msg != null
                                                                && (Boolean) msg.getFirst()) {


                                                            // Only photo comments (22) also post to EventBus
                                                            // target 177. Every successful delete then shows the
                                                            // toast and sends 999006 with the priority and the
                                                            // anchor's tag.
                                                            if (item.priority == 22) {

                                                                Intent toIntent = new Intent();
                                                                toIntent.putExtra("nofince", 171);
                                                                EventBus.getDefault().postTo(177, toIntent);
                                                            }

                                                            showToast(UiUtils.getString(R.string.delete_success));

                                                            if (listener != null) {
                                                                listener.onTripleEvent(999006, item.priority,
                                                                        anchor != null ? anchor.getTag() : null, null);
                                                            }
                                                        } else {
                                                            showToast(UiUtils.getString(R.string.delete_fail));
                                                        }
                                                    }
                                                }
                                            };

                                            dp.setCallbacks(cb, cb);

                                            dp.dispatchDeferred();

                                        }

                                    }
                                });
                        confirmDialog.show();
                        break;
                    case 2:

                        // report source codes per content type
                        if (item.priority == 10) {
                            // Each priority maps to its own report code, keyed by createTime.
                            // Example: priority 22 opens the report with code 69. A priority
                            // outside the six listed leaves toIntent null, and no report opens.
                            toIntent = IntentFactory.sourceKeyIntent(
                                    64,
                                    (item).createTime);
                        } else if (item.priority == 17) {
                            toIntent = IntentFactory.sourceKeyIntent(
                                    67,
                                    (item).createTime);
                        }
                        else if (item.priority == 28) {
                            toIntent = IntentFactory.sourceKeyIntent(
                                    81,
                                    (item).createTime);
                        } else if (item.priority == 22) {
                            toIntent = IntentFactory.sourceKeyIntent(
                                    69,
                                    (item).createTime);
                        } else if (item.priority == 23) {
                            toIntent = IntentFactory.sourceKeyIntent(
                                    71,
                                    (item).createTime);
                        } else if (item.priority == 24) {
                            toIntent = IntentFactory.sourceKeyIntent(
                                    73,
                                    (item).createTime);
                        }

                        if (toIntent != null)
                            ViewNavigator.getInstance()
                                    .startView(ViewType.VReport, context,
                                            toIntent);

                        break;
                    case 3:

                        // Replying is left to the caller, which gets 999001 with the comment.
                        if (listener != null)
                            listener.onTripleEvent(999001, item, null, null);
                        break;

                    default:
                        break;
                }

            }
        });
        dialog.setTag(item);
        if (anchor != null) {
            dialog.showAnchored(anchor);
        } else {
            dialog.show();
        }
    }


    /**
     * Two-entry menu with no cancel entry and no icons. Ids 1 and 2 are passed straight to the
     * listener as event codes 1 and 2 along with follow, so the caller decides what viewing data
     * and unfollowing do.
     */
    public void showFollowMenu(View view, final Object follow) {
        ArrayList<DialogButton> dialogItems = new ArrayList<DialogButton>(4);

        dialogItems.add(new DialogButton(1, UiUtils
                .getString(R.string.look_data), null));
        dialogItems.add(new DialogButton(2, UiUtils
                .getString(R.string.cancel_follow), null));

        DriftDialog dialog = new DriftDialog(context);
        dialog.setItems(dialogItems);
        dialog.setCallback(new DriftDialog.Callback() {

            @Override
            public void onPick(DialogPick action, int which, DriftDialog dialog, Object retData) {

                switch (which) {

                    case 1:

                        if (listener != null) {
                            listener.onTripleEvent(1, follow, null, null);
                        }

                        break;
                    case 2:

                        if (listener != null) {
                            listener.onTripleEvent(2, follow, null, null);
                        }
                        break;


                    default:
                        break;
                }
            }
        });
        dialog.setTag(follow);
        if (view != null) {
            dialog.showAnchored(view);
        } else {
            dialog.show();
        }
    }

    /**
     * Share-and-delete menu for an album entry. Share sends 999009 to the listener; delete asks
     * for confirmation and then removes the entry through RecordApi. The switch has no case for 0,
     * so cancel only closes the menu.
     */
    public void showShareDeleteMenu(final Activity activity, View anchor, final Object item, final int contentId) {

        ArrayList<DialogButton> dialogItems = new ArrayList<DialogButton>(3);


        dialogItems.add(new DialogButton(1, UiUtils
                .getString(R.string.menu_share), R.drawable.ico_menu_share));


        dialogItems.add(new DialogButton(2, UiUtils
                .getString(R.string.menu_del), R.drawable.ico_menu_delete));

        dialogItems.add(new DialogButton(0, UiUtils
                .getString(R.string.dialog_cancel), R.drawable.ico_cancel));

        // Built on the Activity argument rather than context, so these dialogs and the handler
        // messages are tied to that Activity.
        DriftDialog dialog = new DriftDialog(activity);
        dialog.setItems(dialogItems);
        dialog.setCallback(new DriftDialog.Callback() {

            @Override
            public void onPick(DialogPick action, int which, DriftDialog dialog, Object retData) {


                switch (which) {

                    case 1:

                        if (listener != null) {
                            listener.onTripleEvent(999009, item, null, null);
                        }
                        break;

                    case 2:

                        final PickDialog confirmDialog = new PickDialog(activity);
                        confirmDialog.setTitle(R.string.diao_title_string);

                        confirmDialog.setIcoType(DialogsIco.Logo);
                        confirmDialog.setMessageRes(R.string.adwall_app_manager_menu_del_chose);
                        confirmDialog.setButtonText(activity.getResources().getString(R.string.pickerview_cancel),
                                activity.getResources().getString(R.string.pickerview_submit));
                        // Unlike the other confirm dialogs, this one can also be dismissed without
                        // pressing a button.
                        confirmDialog.setCancelable(true);
                        confirmDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {

                            @Override
                            public void onPick(DialogPick pick,
                                               PickDialog dlg, Object arg1, Object arg2) {

                                if (pick == DialogPick.ok) {


                                    confirmDialog.cancel();
                                } else {

                                    // Creates the shared progress dialog with the Activity, a
                                    // loading icon and the processing text only when none exists
                                    // yet; an existing one is reused unchanged.
                                    if (progressDialog == null) {

                                        progressDialog = new ToastBuilder(
                                                activity, false);
                                        progressDialog
                                                .setIconType(DialogsIco.LoadIng);

                                        progressDialog
                                                .setText3(activity
                                                        .getResources()
                                                        .getString(
                                                                R.string.public_process));
                                    }
                                    progressDialog
                                            .showForSeconds(0);

                                    // Cast without a check, so any item that is not an AlbumItem
                                    // throws ClassCastException once delete is confirmed.
                                    final AlbumItem albumItem = (AlbumItem) item;

                                    EventDispatcher ed = new EventDispatcher();

                                    // Registered through setCallback alone, so this callback
                                    // performs the delete directly instead of splitting request
                                    // and reply on sticky.
                                    EventCallback back = new EventCallback() {

                                        @Override
                                        public void onEvent(EventMessage msg) {

                                            AlbumParamInfo info = new AlbumParamInfo();
                                            info.setId(albumItem.id);
                                            // albumId holds the list tag: 1 photo, 2 video
                                            if (albumItem.albumId == 2) info.setVideoType(); else info.setPhotoType();

                                            // The result's first value is read as the Boolean
                                            // success flag.
                                            EventMessage result = RecordApi.deleteItem(info);

                                            // Dismissed before the result is checked, so progress
                                            // ends on success and failure alike.
                                            progressDialog.dismiss();

                                            // On success the intent posted to target 177 carries
                                            // contentId, and the handler is asked to finish the
                                            // Activity. On failure the handler only shows the
                                            // failure tip. Both go through messageHandler, so they
                                            // run on its Looper.
                                            if ((Boolean) result.getFirst()) {

                                                Intent toIntent = new Intent();
                                                toIntent.putExtra("nofince", 170);
                                                toIntent.putExtra("content", contentId);

                                                EventBus.getDefault().postTo(177, toIntent);
                                                messageHandler
                                                        .sendMessage(messageHandler
                                                                .obtainMessage(1,
                                                                        activity));

                                            } else {
                                                messageHandler
                                                        .sendMessage(messageHandler
                                                                .obtainMessage(2,
                                                                        activity));
                                            }

                                        }

                                    };

                                    ed.setCallback(back);

                                    ed.dispatchDeferred();

                                }

                            }
                        });
                        confirmDialog.show();


                        break;
                }

            }
        });
        dialog.setTag(item);
        if (anchor != null) {
            dialog.showAnchored(anchor);
        } else {
            dialog.show();
        }

    }

    /**
     * Share-and-report menu for an album entry. Share sends 999009 with the item. Report opens
     * VReport with code 68 and the AlbumItem id; for any other item type it does nothing.
     */
    public void showShareReportMenu(final Activity activity, View anchor, final Object item) {

        ArrayList<DialogButton> dialogItems = new ArrayList<DialogButton>(3);


        dialogItems.add(new DialogButton(1, UiUtils
                .getString(R.string.menu_share), R.drawable.ico_menu_share));


        dialogItems.add(new DialogButton(2, UiUtils
                .getString(R.string.menu_report), R.drawable.ico_report));

        dialogItems.add(new DialogButton(0, UiUtils
                .getString(R.string.dialog_cancel), R.drawable.ico_cancel));

        // Also built on the Activity argument, which is passed on to the report screen as well.
        DriftDialog dialog = new DriftDialog(activity);
        dialog.setItems(dialogItems);
        dialog.setCallback(new DriftDialog.Callback() {

            @Override
            public void onPick(DialogPick action, int which, DriftDialog dialog, Object retData) {

                Intent toIntent = null;


                switch (which) {

                    case 1:

                        if (listener != null) {
                            listener.onTripleEvent(999009, item, null, null);
                        }
                        break;

                    case 2:



                        // report source code 68: album
                        if (item instanceof AlbumItem) {
                            toIntent = IntentFactory.sourceKeyIntent(
                                    68,
                                    ((AlbumItem) item).id);


                            // Started inside the type check, so the report screen only opens for
                            // an AlbumItem.
                            ViewNavigator.getInstance()
                                    .startView(ViewType.VReport, activity,
                                            toIntent);
                        }
                        break;

                }

            }
        });
        dialog.setTag(item);
        if (anchor != null) {
            dialog.showAnchored(anchor);
        } else {
            dialog.show();
        }

    }

    /**
     * Publish chooser built on DriftMenuDialog. Picking dynamic sends 999010 and picking paper
     * sends 999011, both with no payload, and no tag is set on this dialog.
     */
    public void showPublishMenu(Activity activity, View anchor) {

        ArrayList<DialogButton> dialogItems = new ArrayList<DialogButton>(4);


        dialogItems.add(new DialogButton(1, UiUtils
                .getString(R.string.dynamic_square), R.drawable.menu_publish_dynamic_ico));
        dialogItems.add(new DialogButton(2, UiUtils
                .getString(R.string.comment_publish_paper), R.drawable.menu_publish_paper_ico));

        dialogItems.add(new DialogButton(0, UiUtils.getString(R.string.dialog_cancel),
                R.drawable.ico_cancel));

        DriftMenuDialog dialog = new DriftMenuDialog(activity);
        dialog.setItems(dialogItems);
        dialog.setListener(new DriftMenuDialog.PickListener() {

            @Override
            public void onPick(DialogPick action, int which, DriftMenuDialog dialog, Object retData) {

                switch (which) {

                    case 1:

                        if (listener != null) {
                            listener.onTripleEvent(999010, null, null, null);
                        }
                        break;

                    case 2:

                        if (listener != null) {
                            listener.onTripleEvent(999011, null, null, null);
                        }


                        break;

                }

            }
        });
        if (anchor != null) {
            dialog.showAnchored(anchor);
        } else {
            dialog.show();
        }
    }

    /**
     * Gate for set-top. Returns false without any message when logged out. Returns false after
     * opening the VIP route when the user settings yield a non-zero block state. Returns true only
     * for block 0.
     */
    private boolean checkUserSetUp() {
        if (!UserSession.isLoggedIn())
            return false;
        int block = GuardPermission.getBlockState(UserSession
                .getUserSettings(true));
        // The block value becomes the route type, and the route gets the stored context, hasVip
        // set to true, and the set-up notice as extra text.
        if (block != 0) {
            ShareRouter.ShareState shareState = ShareRouter.getState(true);
            shareState.context = context;
            shareState.type = block;
            shareState.hasVip = true;
            shareState.extra = UiUtils.getString(R.string.neet_user_dynamic_set_up);
            ShareRouter.openVip(null, shareState);
            return false;
        }
        return true;
    }


}

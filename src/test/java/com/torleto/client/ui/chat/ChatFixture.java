package com.torleto.client.ui.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import androidx.viewpager.widget.ViewPager;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.NimStandIn;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.StatusCode;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;

import org.robolectric.shadows.ShadowMediaPlayer;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.ui.MainTabs;
import com.torleto.client.ui.activity.UiChating;
import com.torleto.client.uiBase.IntentFactory;

/** The chat part's test steps: a signed-in user on the phone, a peer, the chat screen and its rows. */
public final class ChatFixture {
    public final AppDriver app;
    public final JSONObject me;

    private ChatFixture(AppDriver app, JSONObject me) {
        this.app = app;
        this.me = me;
    }

    /** A signed-in user whose app started, with the IM logged in. */
    public static ChatFixture signedIn() {
        MainTabs.forget();
        // the phone plays any sound it is given, a second long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // and a sound an earlier start left playing ended with its process
        com.torleto.platform.tools.NotificationHelper.getInstance().stopSound();
        JSONObject me = Accounts.signedIn();
        settle();
        AppDriver app = AppDriver.launch();
        app.waitUntil(() -> app.top() instanceof MainTabUI && NIMClient.getStatus() == StatusCode.LOGINED
                && app.top().findViewById(R.id.widgettview_tabbuttombar_3) != null && AppDriver.loginSettled(), 15000);
        return new ChatFixture(app, me);
    }

    /**
     * The background work the login started (own profile, wallet, daily tasks) finishes before the
     * app starts anew, as it would before a phone's process ends; a request it made after the
     * start cleared the session would sign the user out.
     */
    public static void settle() {
        try {
            java.lang.reflect.Field f = com.torleto.client.task.TaskManager.class.getDeclaredField("runningTasks");
            f.setAccessible(true);
            java.util.Map<?, ?> running = (java.util.Map<?, ?>) f.get(null);
            for (int i = 0; i < 80 && !running.isEmpty(); i++) {
                Thread.sleep(25);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public long uid() {
        return me.getLongValue("uid");
    }

    /** Opens the chat with the user the way the app's links do. */
    ChatingActivity openChat(long peer) {
        DeepLinkRouter.navigate(app.top(), ServerTag.open_chat, IntentFactory.uidWithEmptyNameIntent(peer));
        UiChating screen = app.waitFor(UiChating.class, 5000);
        app.run(1500);
        return (ChatingActivity) screen.getController();
    }

    /** The bottom bar's message tab, on its page of the given index (0 chats, 1 relations, 2 praises, 3 comments). */
    void openMessagesTab(int page) {
        app.top().findViewById(R.id.widgettview_tabbuttombar_3).performClick();
        app.run(500);
        ((ViewPager) app.top().findViewById(R.id.paper_sub_viewpager)).setCurrentItem(page);
        app.run(1000);
    }

    /** Taps the item with the label in the chat's "+" panel. */
    void menu(int label) {
        app.top().findViewById(R.id.view_chating_button_add).performClick();
        app.run(1500);
        String text = app.top().getString(label);
        android.widget.GridView grid = (android.widget.GridView) findClass(app.top().findViewById(R.id.keyboard_layout_icomenu), android.widget.GridView.class);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (find(grid.getChildAt(i), text) != null) {
                grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
                app.run(500);
                return;
            }
        }
        throw new AssertionError("no " + text + " in\n" + app.screen());
    }

    /** A text message from the user arrives through the IM. */
    static void receive(long from, String text) {
        NimStandIn.receive(String.valueOf(from), MessageBuilder.createTextMessage("", SessionTypeEnum.P2P, text));
    }

    /** Types the text and presses send. */
    void send(String text) {
        TextView input = app.top().findViewById(R.id.view_chating_edit_input);
        input.append(text);
        app.top().findViewById(R.id.view_chating_button_send).performClick();
        app.run(1000);
    }

    /** The message row view that shows the text, or null. */
    TextView row(String text) {
        return find(app.top().findViewById(R.id.view_chating_datalist), text);
    }

    /** The view on the screen that shows the text, or null. */
    TextView shown(String text) {
        return find(app.top().getWindow().getDecorView(), text);
    }

    static View findClass(View v, Class<?> cls) {
        if (cls.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = findClass(((ViewGroup) v).getChildAt(i), cls);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    static TextView find(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }
}

/*
 * Opens the main tabs against the fake Backend and checks the daily sign-in and the dialogs that
 * task results and IM custom messages raise. Some tests feed TaskSubmitter directly. Others inject
 * IM messages through NimStandIn after waiting for the IM client to log in. Dialogs are looked up
 * with MainTabs.shown. One test swaps a Backend route and restores it in finally, so later tests
 * see the original handler.
 */
package com.torleto.client.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldedor.packet.AppDriver;
import com.torleto.client.ui.MainTabs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** The daily sign-in, the task and reward dialogs, today's fate. */
@RunWith(RobolectricTestRunner.class)
public class RewardDialogsTest {

    /**
     * Runs MainTabs.forget() after every test, including failed ones.
     */
    @After
    public void forget() {
        MainTabs.forget();
    }

    @Test
    public void aLoginSignsInForTheDayAndTheMeTabShowsIt() {
        MainTabs tabs = MainTabs.open();
        // Opening the tabs alone must have posted to getSignIn.php. The failure message lists
        // every request seen.
        assertTrue(Backend.get().requests.toString(), Backend.get().requests.contains("POST /apps/user/getSignIn.php"));
        // On tab 4, the Sign in entry must open the SignInDialog, showing today's entry for day 1.
        tabs.select(4);
        tabs.clickText("Sign in");
        assertTrue(tabs.app.screen(), MainTabs.shown(SignInDialog.class) != null);
        String shown = tabs.app.texts();
        assertTrue(shown, shown.contains("Signed in today") && shown.contains("Day 1") && shown.contains("Signed"));
    }

    @Test
    public void theDaysSignInCreditsItsRewardToTheCoinsOnce() {
        MainTabs tabs = MainTabs.open();
        // The account holds 10 coins after opening. Holding the same 10 after a second login shows
        // that the reward is not credited again.
        assertEquals(10, tabs.me.getDoubleValue("goldBean"), 0);
        // a second login the same day reads the sign-in again
        java.util.List<String> requests = Backend.get().requests;
        // Only requests after this mark count, so the sign-in read from the first login is not
        // mistaken for the second one.
        int mark = requests.size();
        assertTrue(com.torleto.client.api.ClientSession.getInstance().login(tabs.me.getString("phone"),
                com.raldedor.packet.Accounts.PASSWORD, true, false, false, false, false));
        assertTrue(tabs.app.waitUntil(() -> {
            // Reads the sublist under the list's own lock, because requests may be appended while
            // the wait runs.
            synchronized (requests) {
                return requests.subList(mark, requests.size()).contains("POST /apps/user/getSignIn.php");
            }
        }, 5000));
        // Lets late responses arrive before the balance is read again.
        tabs.settle(1500);
        assertEquals(10, tabs.me.getDoubleValue("goldBean"), 0);
    }

    @Test
    public void aFinishedTaskShowsItsDialogWhichClosesItself() {
        MainTabs tabs = MainTabs.open();
        com.torleto.client.model.task.TaskReward reward = new com.torleto.client.model.task.TaskReward();
        // Builds a task reward from its JSON form: model type 0, a task name and 5 experience.
        reward.parse(com.alibaba.fastjson.JSONObject.parseObject("{\"modelType\":0,\"taskName\":\"Daily sign-in\",\"expValue\":5}"));
        // what the IM layer does with the server's task-done message (custom type 100032)
        com.torleto.client.task.dispatch.TaskSubmitter.submitTask(1, reward, true, false);
        // This wait is not asserted. The assertion that follows checks the result and prints the
        // shown dialogs and the screen if it fails.
        tabs.app.waitUntil(() -> MainTabs.shown(TaskCompleteDialog.class) != null, 1000);
        TaskCompleteDialog done = MainTabs.shown(TaskCompleteDialog.class);
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs() + " " + tabs.app.screen(), done != null);
        assertTrue(((android.widget.TextView) done.findViewById(com.raldedor.packet.R.id.tv_complete_task_name)).getText().toString().equals("Task done: Daily sign-in"));
        // The dialog must dismiss itself within 4 s without any tap.
        tabs.app.waitUntil(() -> !done.isShowing(), 4000);
        assertTrue(tabs.app.screen(), !done.isShowing());
    }

    @Test
    public void aRewardWithNothingInItIsSkippedForTheNextDialog() {
        MainTabs tabs = MainTabs.open();
        // Queues a type 10 task that carries only a string ahead of the task reward. The reward's
        // dialog must still follow within 1.5 s, with no VariedRewardDialog shown.
        com.torleto.client.task.dispatch.TaskSubmitter.submitTask(10, "no reward", false, false);
        com.torleto.client.model.task.TaskReward reward = new com.torleto.client.model.task.TaskReward();
        reward.parse(com.alibaba.fastjson.JSONObject.parseObject("{\"modelType\":0,\"taskName\":\"Daily sign-in\",\"expValue\":5}"));
        com.torleto.client.task.dispatch.TaskSubmitter.submitTask(1, reward, true, false);
        assertTrue(tabs.app.screen(), tabs.app.waitUntil(() -> MainTabs.shown(TaskCompleteDialog.class) != null, 1500));
        assertTrue(MainTabs.shown(VariedRewardDialog.class) == null);
    }

    @Test
    public void aRewardBoxOpensToItsRewardAndTheSignInNewsQueuedAfterItShowsOnceItCloses() {
        MainTabs tabs = MainTabs.open();
        // IM messages are injected only once the client reports LOGINED. This wait is not
        // asserted.
        tabs.app.waitUntil(() -> com.netease.nimlib.sdk.NIMClient.getStatus() == com.netease.nimlib.sdk.StatusCode.LOGINED, 10000);
        // the server's reward box (IM custom type 100034), then its sign-in news (100035)
        com.netease.nimlib.sdk.NimStandIn.receiveCustom("70", "{\"type\":100034,\"result\":{\"title\":\"A box for you\",\"goldBean\":20}}");
        com.netease.nimlib.sdk.NimStandIn.receiveCustom("70", "{\"type\":100035,\"result\":{\"title\":\"Signed in, well done\",\"btnName\":\"Nice\"}}");
        assertTrue(tabs.app.screen(), tabs.app.waitUntil(() -> MainTabs.shown(VariedRewardDialog.class) != null, 3000));
        VariedRewardDialog box = MainTabs.shown(VariedRewardDialog.class);
        android.view.View open = box.findViewById(com.raldedor.packet.R.id.btn_open);
        // The open button must be shown and laid out with a nonzero size, and the sign-in news
        // must still be held back.
        assertTrue(tabs.app.screen(), open.isShown() && open.getWidth() > 0 && open.getHeight() > 0);
        assertTrue(MainTabs.shown(SignInSuccessDialog.class) == null);

        open.performClick();
        tabs.app.waitUntil(() -> box.findViewById(com.raldedor.packet.R.id.layout_main).isShown(), 3000);
        // Collects the texts under layout_main only, after it becomes visible, to find the box's
        // title and Coins: 20.
        String shown = tabs.texts(box.getWindow().getDecorView(), "layout_main");
        assertTrue(shown, !open.isShown() && shown.contains("A box for you") && shown.contains("Coins: 20"));
        // Closing the box releases the queued sign-in news, whose title appears in tv_remark.
        box.findViewById(com.raldedor.packet.R.id.btn_close).performClick();
        assertTrue(tabs.app.screen(), tabs.app.waitUntil(() -> MainTabs.shown(SignInSuccessDialog.class) != null, 3000));
        assertEquals("Signed in, well done", ((android.widget.TextView) MainTabs.shown(SignInSuccessDialog.class)
                .findViewById(com.raldedor.packet.R.id.tv_remark)).getText().toString());
    }

    @Test
    public void aRewardsSecondButtonOpensItsLink() {
        MainTabs tabs = MainTabs.open();
        tabs.app.waitUntil(() -> com.netease.nimlib.sdk.NIMClient.getStatus() == com.netease.nimlib.sdk.StatusCode.LOGINED, 10000);
        // the server's reward (IM custom type 100053) with a second button
        com.netease.nimlib.sdk.NimStandIn.receiveCustom("70", "{\"type\":100053,\"result\":{\"title\":\"A gift\","
                + "\"btnName2\":\"Help\",\"link2\":\"open_help\",\"list\":[{\"goldBean\":20}]}}");
        assertTrue(tabs.app.screen(), tabs.app.waitUntil(() -> MainTabs.shown(VariedRewardDialog.class) != null, 3000));
        android.view.View second = MainTabs.shown(VariedRewardDialog.class).findViewById(com.raldedor.packet.R.id.layout_btn2);
        assertTrue(tabs.app.screen(), second.isShown());
        second.performClick();
        // The open_help link must lead to an activity whose ViewType extra is VReadData.
        assertTrue(tabs.app.screen(), tabs.app.waitUntil(() -> "VReadData".equals(tabs.app.top().getIntent().getStringExtra("ViewType")), 5000));
    }

    @Test
    public void todaysFateFromTheSettingsShowsUsersOfTheOtherSex() {
        // active just now: among the first the server recommends
        com.raldedor.packet.Accounts.registered(2, "Fiona").put("loginAt", System.currentTimeMillis() / 1000);
        com.raldedor.packet.Accounts.registered(1, "Greg").put("loginAt", System.currentTimeMillis() / 1000);
        MainTabs tabs = MainTabs.open();
        tabs.select(4);
        tabs.clickText(tabs.main.getString(com.raldedor.packet.R.string.main_me_setting_item_setting));
        android.app.Activity settings = tabs.app.top();
        // Opens today's fate from the settings page. Its list must name Fiona and not Greg.
        tabs.click(settings, "layout_msg_today_fate");
        TodayFateDialog fate = MainTabs.shown(TodayFateDialog.class);
        assertTrue(tabs.app.screen(), fate != null);
        String names = tabs.texts(fate.getWindow().getDecorView(), "view_recycler");
        assertTrue(names, names.contains("Fiona") && !names.contains("Greg"));
    }

    @Test
    public void withoutTheDaysSignInFromTheServerTheMeTabSaysThereIsNone() {
        Backend b = Backend.get();
        // Keeps the current sign-in handler so that finally can put it back.
        Backend.Handler signIn = b.route("/apps/user/getSignIn.php");
        // From here on, every sign-in read fails with code 100500.
        b.on("/apps/user/getSignIn.php", req -> {
            throw new Backend.Fail(100500, "busy");
        });
        try {
            // a new process: no sign-in kept from before
            com.torleto.client.data.storage.SignInStore.refresh();
            MainTabs tabs = MainTabs.open();
            tabs.select(4);
            tabs.clickText("Sign in");
            // With no sign-in, tapping Sign in opens no dialog, and the app's custom toast layout
            // says there is none.
            assertTrue(tabs.app.screen(), MainTabs.shown(SignInDialog.class) == null);
            android.widget.Toast tip = org.robolectric.shadows.ShadowToast.getLatestToast();
            assertTrue(tabs.app.screen(), tip != null);
            assertEquals("No sign-in yet, try again later", ((android.widget.TextView) tip.getView()
                    .findViewById(com.raldedor.packet.R.id.widgetview_dialogs_toast_text)).getText().toString());
        } finally {
            b.on("/apps/user/getSignIn.php", signIn);
        }
    }
}

package com.torleto.client.widget.dialog;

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

    @After
    public void forget() {
        MainTabs.forget();
    }

    @Test
    public void aLoginSignsInForTheDayAndTheMeTabShowsIt() {
        MainTabs tabs = MainTabs.open();
        assertTrue(Backend.get().requests.toString(), Backend.get().requests.contains("POST /apps/user/getSignIn.php"));
        tabs.select(4);
        tabs.clickText("Sign in");
        assertTrue(tabs.app.screen(), MainTabs.shown(SignInDialog.class) != null);
        String shown = tabs.app.texts();
        assertTrue(shown, shown.contains("Signed in today") && shown.contains("Day 1") && shown.contains("Signed"));
    }

    @Test
    public void aFinishedTaskShowsItsDialogWhichClosesItself() {
        MainTabs tabs = MainTabs.open();
        com.torleto.client.model.task.TaskReward reward = new com.torleto.client.model.task.TaskReward();
        reward.parse(com.alibaba.fastjson.JSONObject.parseObject("{\"modelType\":0,\"taskName\":\"Daily sign-in\",\"expValue\":5}"));
        // what the IM layer does with the server's task-done message (custom type 100032)
        com.torleto.client.task.dispatch.TaskSubmitter.submitTask(1, reward, true, false);
        tabs.app.waitUntil(() -> MainTabs.shown(TaskCompleteDialog.class) != null, 1000);
        TaskCompleteDialog done = MainTabs.shown(TaskCompleteDialog.class);
        assertTrue(tabs.app.screen(), done != null);
        assertTrue(((android.widget.TextView) done.findViewById(com.raldedor.packet.R.id.tv_complete_task_name)).getText().toString().equals("Task done: Daily sign-in"));
        tabs.app.waitUntil(() -> !done.isShowing(), 4000);
        assertTrue(tabs.app.screen(), !done.isShowing());
    }

    @Test
    public void todaysFateFromTheSettingsShowsUsersOfTheOtherSex() {
        Backend.get().reset();
        com.raldedor.packet.Accounts.registered(2, "Fiona");
        com.raldedor.packet.Accounts.registered(1, "Greg");
        MainTabs tabs = MainTabs.open();
        tabs.select(4);
        tabs.clickText(tabs.main.getString(com.raldedor.packet.R.string.main_me_setting_item_setting));
        android.app.Activity settings = tabs.app.top();
        tabs.click(settings, "layout_msg_today_fate");
        TodayFateDialog fate = MainTabs.shown(TodayFateDialog.class);
        assertTrue(tabs.app.screen(), fate != null);
        String names = tabs.texts(fate.getWindow().getDecorView(), "view_recycler");
        assertTrue(names, names.contains("Fiona") && !names.contains("Greg"));
    }
}

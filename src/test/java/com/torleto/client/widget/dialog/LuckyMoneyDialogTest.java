package com.torleto.client.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.model.classify.OrderInfo;
import com.torleto.client.task.dispatch.TaskDispatcher;
import com.torleto.client.task.dispatch.TaskSubmitter;
import com.torleto.client.ui.activity.UiMoneyRecharge;
import com.torleto.client.ui.payment.Wallets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The red packet: queued as a task dialog, opened to its reward, its buttons follow their links. */
@RunWith(RobolectricTestRunner.class)
public class LuckyMoneyDialogTest {

    @Test
    public void redPacketOpensToItsRewardAndItsLink() {
        Wallets.signedIn();
        AppDriver app = Wallets.openMe();
        OrderInfo packet = new OrderInfo();
        packet.title = "Welcome packet";
        packet.description = "A gift for joining";
        packet.coins = 50;
        packet.rightButtonText = "Recharge";
        packet.rightLink = "open_recharge";
        // a button without a link stays hidden
        packet.leftButtonText = "Later";
        // a new process starts with no task dialog showing
        TaskDispatcher.destroy();
        TaskSubmitter.submitTask(5, packet, true, false);
        assertTrue(app.screen(), Wallets.dialogShows(app, "Welcome packet"));
        assertTrue(app.texts().contains("A gift for joining"));
        Wallets.clickText(app, "Open");
        // three flips of the open button, then the reward and the buttons
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Recharge"), 4000));
        assertTrue(app.texts(), app.texts().contains("50聊币"));
        assertEquals(View.GONE, AppDriver.dialog().findViewById(R.id.layout_btn1).getVisibility());
        Wallets.clickText(app, "Recharge");
        assertNotNull(app.screen(), app.waitFor(UiMoneyRecharge.class, 5000));
    }
}

package com.torleto.client.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

/** The red packet: queued as a task dialog, opened to its reward, its buttons follow their links. */
@RunWith(RobolectricTestRunner.class)
public class LuckyMoneyDialogTest {

    /** The showing red packet (other dialogs, such as the permission helper's, may come after it). */
    static Dialog packet() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof LuckyMoneyDialog && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    static String text(int id) {
        return ((TextView) packet().findViewById(id)).getText().toString();
    }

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
        assertTrue(app.screen(), app.waitUntil(() -> packet() != null, 10000));
        assertEquals("Welcome packet", text(R.id.tv_title));
        assertEquals("A gift for joining", text(R.id.tv_remark));
        Wallets.clickText(app, "Open");
        // three flips of the open button, then the reward and the buttons
        assertTrue(app.waitUntil(() -> packet().findViewById(R.id.layout_open).getVisibility() == View.VISIBLE, 10000));
        assertEquals("50聊币", text(R.id.tv_content));
        assertEquals(View.GONE, packet().findViewById(R.id.layout_btn1).getVisibility());
        assertEquals("Recharge", text(R.id.tv_btn2));
        packet().findViewById(R.id.layout_btn2).performClick();
        assertNotNull(app.screen(), app.waitFor(UiMoneyRecharge.class, 10000));
    }
}

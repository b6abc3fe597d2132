package com.torleto.client.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.storage.AccountRepository;
import com.torleto.client.ui.activity.UiDataItemDetailInfo;
import com.torleto.client.ui.community.Community;
import com.torleto.client.ui.payment.Wallets;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** A charged photo in another user's album: its order is paid from the coins. */
@RunWith(RobolectricTestRunner.class)
public class UserAlbumPageTest {

    @Test
    public void chargedPhotoIsPaidFromTheCoins() {
        JSONObject owner = Accounts.registered(2, "Lily");
        JSONObject fields = new JSONObject();
        fields.put("isCharge", 1);
        fields.put("money", 20);
        fields.put("title", "Sunset");
        fields.put("mediaUrl", "https://" + Backend.get().host() + "/files/gift.png?id=1");
        long photo = Community.server().add("photo", owner.getLongValue("uid"), fields).getLongValue("id");
        JSONObject me = Wallets.signedIn("goldBean", 100);
        AppDriver app = Wallets.openMe();
        // the album as the owner's profile card opens it
        ViewNavigator.getInstance().startView(ViewType.VUserInfoAlbum, app.top(), IntentFactory.contentLongIntent(owner.getLongValue("uid")));
        assertTrue(app.screen(), app.waitUntil(() -> app.top().findViewById(R.id.album_item_img) != null, 10000));
        RecyclerView list = app.top().findViewById(R.id.rv_list);

        // coins spent elsewhere: the server refuses the order and the app says so
        Wallets.stored(me).put("goldBean", 5);
        list.getChildAt(0).performClick();
        Wallets.clickText(app, "OK");
        assertTrue(app.waitUntil(() -> "Not enough coins\n".equals(Wallets.toast()), 10000));
        assertEquals(5, Wallets.stored(me).getDoubleValue("goldBean"), 0);

        Wallets.stored(me).put("goldBean", 100);
        list.getChildAt(0).performClick();
        Wallets.clickText(app, "OK");
        assertNotNull(app.screen(), app.waitFor(UiDataItemDetailInfo.class, 10000));
        assertEquals("album", Wallets.lastOrder(me).getString("kind"));
        assertEquals(photo, Wallets.lastOrder(me).getLongValue("goodsId"));
        assertEquals(80, Wallets.stored(me).getDoubleValue("goldBean"), 0);
        assertEquals(10, Wallets.stored(owner).getDoubleValue("profitValue"), 0);
        assertEquals(80, AccountRepository.getBalance(), 0);
    }
}

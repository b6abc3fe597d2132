/*
 * Robolectric tests that drive the album screens against the test backend. One test seeds another
 * user's charged photo and opens that user's album. It then checks a refused purchase and a
 * successful one against the stored coin balances. A second test lists the signed-in user's own
 * photo and deletes it through the confirmation dialog. A third goes through the publish page,
 * picks a device picture, sets a price, and reads the stored post back from the server. Each test
 * creates its own accounts and posts before opening the app, then waits with timeouts on the
 * screen or on server state.
 */
package com.torleto.client.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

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

/** A user's album: a charged photo of another user's is paid from the coins; my own photos listed, one deleted, one uploaded. */
@RunWith(RobolectricTestRunner.class)
public class UserAlbumPageTest {

    @Test
    public void chargedPhotoIsPaidFromTheCoins() {
        JSONObject owner = Accounts.registered(2, "Lily");
        JSONObject fields = new JSONObject();
        // isCharge 1 marks the photo as charged, and money 20 is its price; the confirmation text
        // checked below quotes this 20.
        fields.put("isCharge", 1);
        fields.put("money", 20);
        fields.put("title", "Sunset");
        // The media URL points at the test backend's own host, so loading the album image goes to
        // the same backend the test inspects.
        fields.put("mediaUrl", "https://" + Backend.get().host() + "/files/gift.png?id=1");
        // The new photo's id is kept so the purchase order can be matched to it through goodsId.
        long photo = Community.server().add("photo", owner.getLongValue("uid"), fields).getLongValue("id");
        // The viewer starts with 100 goldBean; the record returned by Wallets.stored(me) is edited
        // directly below to change what the server holds.
        JSONObject me = Wallets.signedIn("goldBean", 100);
        AppDriver app = Wallets.openMe();
        // the album as the owner's profile card opens it
        ViewNavigator.getInstance().startView(ViewType.VUserInfoAlbum, app.top(), IntentFactory.contentLongIntent(owner.getLongValue("uid")));
        // The first album item image must exist before getChildAt(0) is clicked, otherwise the
        // list could still be empty; the wait gives up after 10 s.
        assertTrue(app.screen(), app.waitUntil(() -> app.top().findViewById(R.id.album_item_img) != null, 10000));
        RecyclerView list = app.top().findViewById(R.id.rv_list);

        // coins spent elsewhere: the server refuses the order and the app says so
        Wallets.stored(me).put("goldBean", 5);
        // The server now holds 5 coins against a price of 20, so this first purchase attempt is
        // the one the server must refuse.
        list.getChildAt(0).performClick();
        assertTrue(app.screen(), app.texts().contains("This photo is paid. Pay 20 coins to see it?"));
        Wallets.clickText(app, "OK");
        // The toast text is compared exactly, including its trailing newline.
        assertTrue(app.waitUntil(() -> "Not enough coins\n".equals(Wallets.toast()), 10000));
        // A refused order leaves the stored balance untouched at 5.
        assertEquals(5, Wallets.stored(me).getDoubleValue("goldBean"), 0);

        // Restoring 100 coins lets the same click-and-confirm sequence succeed the second time.
        Wallets.stored(me).put("goldBean", 100);
        list.getChildAt(0).performClick();
        Wallets.clickText(app, "OK");
        // A successful purchase shows up as the photo's detail screen opening.
        assertNotNull(app.screen(), app.waitFor(UiDataItemDetailInfo.class, 10000));
        assertEquals("album", Wallets.lastOrder(me).getString("kind"));
        assertEquals(photo, Wallets.lastOrder(me).getLongValue("goodsId"));
        // 100 coins minus the 20-coin price leaves 80.
        assertEquals(80, Wallets.stored(me).getDoubleValue("goldBean"), 0);
        // The owner's profitValue gains 10 from the 20-coin sale.
        assertEquals(10, Wallets.stored(owner).getDoubleValue("profitValue"), 0);
        // The app's locally held balance also has to follow the server to 80, not stay at the
        // earlier value.
        assertEquals(80, AccountRepository.getBalance(), 0);
    }

    @Test
    public void listsOwnPhotosAndDeletesOne() {
        long me = Community.signIn("Mia");
        JSONObject f = new JSONObject();
        f.put("title", "Sunset at the pier");
        f.put("mediaUrl", "https://" + Backend.get().host() + "/files/a.jpg");
        // The photo belongs to the signed-in user, which is what makes its row carry a delete
        // button.
        Community.server().add("photo", me, f);
        AppDriver app = Wallets.openMe();
        Wallets.clickText(app, app.top().getString(R.string.main_me_setting_item_album));
        assertTrue(app.waitUntil(() -> app.top().findViewById(R.id.rv_list) != null, 3000));
        ViewGroup list = app.top().findViewById(R.id.rv_list);
        // Rows are counted by their delete button, so exactly one deletable photo must be listed.
        assertTrue(app.screen(), app.waitUntil(() -> Community.rows(list, R.id.album_item_del).size() == 1, 3000));

        Community.rows(list, R.id.album_item_del).get(0).findViewById(R.id.album_item_del).performClick();
        // The short run lets the confirmation dialog appear before the shown dialogs are searched.
        app.run(300);
        // the confirmation (a permission request's wait dialog may have shown after it)
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof com.torleto.client.widget.dialog.PickDialog && d.isShowing()).findFirst().get();
        // Only the PickDialog that is still showing is confirmed, so another dialog shown after it
        // does not get the click.
        confirm.findViewById(R.id.dialogs_btn_ok_layout).performClick();
        // The deletion has reached the server once no photo posts remain.
        assertTrue(app.waitUntil(() -> Community.server().posts("photo").isEmpty(), 3000));
        RecyclerView.Adapter<?> shown = ((RecyclerView) list).getAdapter();
        // The adapter's own data list has to empty as well, not just the server's copy.
        assertTrue(app.waitUntil(() -> ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) shown).getData().isEmpty(), 2000));
        assertTrue(Community.tip(), Community.tip().contains(app.top().getString(R.string.delete_success)));
    }

    @Test
    public void uploadsAChargedPhotoFromMyAlbum() throws Exception {
        long me = Community.signIn("Mia");
        // One picture, 60 by 40 pixels, is placed on the device for the picker to offer.
        Community.picturesOnDevice(1, 60, 40);
        AppDriver app = Wallets.openMe();
        Wallets.clickText(app, app.top().getString(R.string.main_me_setting_item_album));
        assertTrue(app.waitUntil(() -> app.top().findViewById(R.id.publish_buttom_ico) != null, 3000));
        android.app.Activity album = app.top();
        Community.click(album, R.id.publish_buttom_ico);
        assertTrue(app.waitUntil(() -> app.top().findViewById(R.id.btn_album_publish) != null, 3000));
        android.app.Activity page = app.top();

        // nothing picked: the page asks for a picture and sends nothing
        Community.click(page, R.id.btn_album_publish);
        // Publishing with no image only shows the select_one_image tip; the assertions further
        // down read the single post that the later publish creates.
        assertTrue(Community.tip(), Community.tip().contains(page.getString(R.string.select_one_image)));

        // Tapping the photo slot opens the image grid, and the wait holds until that grid shows
        // exactly the one seeded picture.
        Community.click(page, R.id.iv_album_photo);
        assertTrue(app.waitUntil(() -> app.top() instanceof com.torleto.client.ui.activity.ImageSelect.ImageSelectGridActivity
                && ((RecyclerView) app.top().findViewById(R.id.recycler)).getChildCount() == 1, 3000));
        ((ViewGroup) ((RecyclerView) app.top().findViewById(R.id.recycler)).getChildAt(0)).getChildAt(0).performClick();
        // Picking the picture returns to the same publish page instance.
        assertTrue(app.waitUntil(() -> app.top() == page, 2000));
        Community.type(page, R.id.et_album_content, "Harbour at dusk");
        // Checking the charge box comes before typing the price, in the order the page is filled
        // by a user.
        Community.click(page, R.id.cb_album_charge);
        Community.type(page, R.id.et_album_money, "30");
        Community.click(page, R.id.btn_album_publish);
        // Publishing must return to the same album activity, which then lists one deletable row.
        assertTrue(app.waitUntil(() -> app.top() == album && Community.rows(album.findViewById(R.id.rv_list), R.id.album_item_del).size() == 1, 5000));

        JSONObject photo = Community.server().posts("photo").get(0);
        assertEquals(me, photo.getLongValue("uid"));
        assertEquals("Harbour at dusk", photo.getString("title"));
        assertEquals(1, photo.getIntValue("isCharge"));
        assertEquals(30, photo.getIntValue("money"));
        // The uploaded file is fetched back from its URL; a width of 60 shows the seeded picture
        // itself was stored.
        java.awt.image.BufferedImage stored = javax.imageio.ImageIO.read(new java.net.URL(photo.getString("mediaUrl")));
        assertEquals(60, stored.getWidth());
    }
}

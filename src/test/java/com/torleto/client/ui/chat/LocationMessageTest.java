package com.torleto.client.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.netease.nimlib.sdk.NimStandIn;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.raldedor.packet.Accounts;
import com.torleto.client.storage.MessageDao;
import com.torleto.platform.tools.MediaManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

/** A place picked on the map goes to the chat: its map picture is uploaded (the task queue's ImUploadTask), then the message. */
@RunWith(RobolectricTestRunner.class)
public class LocationMessageTest {

    @Test
    public void thePickedPlaceGoesOutWithItsUploadedMapPictureAndStaysUnsentWithoutOne() throws Exception {
        ChatFixture f = ChatFixture.signedIn();
        long peer = Accounts.registered(2, "Lily").getLongValue("uid");
        f.openChat(peer);
        File shot = new File(MediaManager.getTempPath("IMG_Map_test.jpg"));
        try (FileOutputStream out = new FileOutputStream(shot)) {   // the map page's picture, as it saves it
            Bitmap.createBitmap(96, 54, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        Backend b = Backend.get();
        int before = b.requests.size();

        // what the map page hands back (MapLocationSelect.returnSelected in screenshot mode)
        Intent picked = new Intent().putExtra("model", 0)
                .putExtra("poiItem", new PoiItem("p1", new LatLonPoint(31.23, 121.47), "People's Square", "Huangpu"))
                .putExtra("screen", shot.getAbsolutePath());
        shadowOf(f.app.top()).callOnActivityResult(182, Activity.RESULT_OK, picked);

        IMMessage[] sent = new IMMessage[1];
        assertTrue(f.app.waitUntil(() -> (sent[0] = ChatSendTest.lastSent()) != null && sent[0].getMsgType() == MsgTypeEnum.location
                && String.valueOf(peer).equals(sent[0].getSessionId())   // not a place an earlier test sent
                && sent[0].getRemoteExtension() != null && sent[0].getRemoteExtension().get("cover") != null, 5000));
        assertEquals(String.valueOf(peer), sent[0].getSessionId());
        synchronized (b.requests) {
            assertTrue(b.requests.subList(before, b.requests.size()).stream().anyMatch(r -> r.contains("/apps/core/upStream.php")));
        }
        String cover = (String) sent[0].getRemoteExtension().get("cover");
        assertTrue(cover, cover.contains("/files/"));
        // the message goes out once, with its picture
        assertEquals(1, NimStandIn.sentMessages().stream().filter(m -> m.getMsgType() == MsgTypeEnum.location
                && String.valueOf(peer).equals(m.getSessionId())).count());

        // the map page could not take its picture: the message stays unsent, marked failed
        picked.putExtra("screen", "").putExtra("poiItem", new PoiItem("p2", new LatLonPoint(31.2, 121.4), "Bund", "Huangpu"));
        shadowOf(f.app.top()).callOnActivityResult(182, Activity.RESULT_OK, picked);
        assertTrue(f.app.waitUntil(() -> MessageDao.loadMessagesByChat(peer, 15).stream()
                .anyMatch(m -> m.extraText != null && m.extraText.contains("Bund") && m.sendStatus == 4), 3000));
        assertEquals(1, NimStandIn.sentMessages().stream().filter(m -> m.getMsgType() == MsgTypeEnum.location
                && String.valueOf(peer).equals(m.getSessionId())).count());
    }
}

package com.torleto.client.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.community.Community;
import com.torleto.client.uiBase.ViewType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** A user's own album: its photos listed, one deleted after the confirmation. */
@RunWith(RobolectricTestRunner.class)
public class UserAlbumPageTest {

    @Test
    public void listsOwnPhotosAndDeletesOne() {
        long me = Community.signIn("Mia");
        JSONObject f = new JSONObject();
        f.put("title", "Sunset at the pier");
        f.put("mediaUrl", "https://" + Backend.get().host() + "/files/a.jpg");
        Community.server().add("photo", me, f);
        AppDriver app = Community.open(ViewType.VUserInfoAlbum, new Intent().putExtra("content", me));
        ViewGroup list = app.top().findViewById(R.id.rv_list);
        assertTrue(app.screen(), app.waitUntil(() -> Community.rows(list, R.id.album_item_del).size() == 1, 3000));

        Community.rows(list, R.id.album_item_del).get(0).findViewById(R.id.album_item_del).performClick();
        app.run(300);
        // the confirmation (a permission request's wait dialog may have shown after it)
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof com.torleto.client.widget.dialog.PickDialog && d.isShowing()).findFirst().get();
        confirm.findViewById(R.id.dialogs_btn_ok_layout).performClick();
        assertTrue(app.waitUntil(() -> Community.server().posts("photo").isEmpty(), 3000));
        RecyclerView.Adapter<?> shown = ((RecyclerView) list).getAdapter();
        assertTrue(app.waitUntil(() -> ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) shown).getData().isEmpty(), 2000));
        assertTrue(Community.tip(), Community.tip().contains(app.top().getString(R.string.delete_success)));
    }
}

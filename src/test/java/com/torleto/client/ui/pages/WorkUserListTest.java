package com.torleto.client.ui.pages;

import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.community.Community;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** The list of the users who liked a paper. */
@RunWith(RobolectricTestRunner.class)
public class WorkUserListTest {

    /** A next page that fails once can be asked for again from the footer, and then comes. */
    @Test
    public void aFailedNextPageCanBeLoadedAgain() {
        long me = Community.signIn("Mia");
        JSONObject f = new JSONObject();
        f.put("title", "Autumn in the hills");
        long paper = Community.server().add("paper", me, f).getLongValue("id");
        for (int i = 0; i < 25; i++) {
            Community.server().mark("paper:" + paper).add(Community.user("Fan" + i));
        }
        String path = "/apps/paper/getThinkUser.php";
        Backend.Handler users = Backend.get().route(path);
        boolean[] failed = {false};
        Backend.get().on(path, req -> {
            if (!failed[0] && req.decodedLong("offset", 0) > 0) {
                failed[0] = true;
                throw new Backend.Fail(500, "server busy");
            }
            return users.handle(req);
        });
        try {
            AppDriver app = Community.open(ViewType.VWorkUserList, IntentFactory.titledInfoIntent(paper, "Autumn in the hills", null));
            RecyclerView list = app.top().findViewById(R.id.rv_user_list);
            assertTrue(app.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 20, 5000));
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            assertTrue(app.waitUntil(() -> failed[0], 5000));
            app.run(1000);
            android.view.View footer = Community.withText(list, "Load failed, tap to retry");
            assertTrue(app.texts(), footer != null);
            footer.performClick();
            assertTrue(app.texts(), app.waitUntil(() -> list.getAdapter().getItemCount() > 25, 5000));
        } finally {
            Backend.get().on(path, users);
        }
    }
}

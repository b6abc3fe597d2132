package com.torleto.client.ui.login;

import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.community.Community;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** The users who carry a personality tag, opened from the tag on a profile. */
@RunWith(RobolectricTestRunner.class)
public class TagFindUserTest {

    /** A next page that fails once can be asked for again from the footer, and then comes. */
    @Test
    public void aFailedNextPageOfATagsUsersCanBeLoadedAgain() {
        Community.signIn("Mia");
        for (int i = 0; i < 25; i++) {
            Accounts.registered(2, "Singer" + i).put("tags", "111");
        }
        String path = "/apps/tags/getUserList.php";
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
            AppDriver app = Community.open(ViewType.VTagFindUser, IntentFactory.tagIntent(111, "Music"));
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

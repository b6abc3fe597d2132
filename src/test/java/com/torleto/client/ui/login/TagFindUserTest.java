package com.torleto.client.ui.login;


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
        AppDriver app = Community.open(ViewType.VTagFindUser, IntentFactory.tagIntent(111, "Music"));
        RecyclerView list = app.top().findViewById(R.id.rv_user_list);
        Community.aFailedNextPageLoadsAgainFromTheFooter(app, list, "/apps/tags/getUserList.php");
    }
}

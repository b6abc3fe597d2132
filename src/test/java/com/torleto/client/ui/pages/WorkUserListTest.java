package com.torleto.client.ui.pages;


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
        AppDriver app = Community.open(ViewType.VWorkUserList, IntentFactory.titledInfoIntent(paper, "Autumn in the hills", null));
        RecyclerView list = app.top().findViewById(R.id.rv_user_list);
        Community.aFailedNextPageLoadsAgainFromTheFooter(app, list, "/apps/paper/getThinkUser.php");
    }
}

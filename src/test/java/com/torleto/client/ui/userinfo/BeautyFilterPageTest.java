/*
 * Robolectric tests for the beauty filter page opened through the view navigator over a started
 * call screen. They pick a filter by its position in the scroll strip, move a level seek bar, and
 * either save or close, then check the user settings store and the page shown the next time. A
 * third test puts a video resolution into the server's config and reads the call SDK's private
 * parameter map to see the quality it was given.
 */
package com.torleto.client.ui.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.raldedor.packet.R;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.ui.activity.CallPhone;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.EntityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The beauty filter page from the call settings: pick a filter, set its levels, save. */
@RunWith(RobolectricTestRunner.class)
public class BeautyFilterPageTest {

    @Test
    public void aPickedFilterAndItsLevelsAreSavedAndShownNextTime() throws Exception {
        // The call screen supplies the activity the navigator starts the beauty page from; the
        // page is looked up as the top EntityActivity after a second of loop time.
        CallPhone phone = CallPhone.start(0);
        ViewNavigator.getInstance().startView(ViewType.VUserBeauty, phone.app.top(), null);
        phone.app.run(1000);
        EntityActivity page = phone.app.top(EntityActivity.class);
        assertNotNull(phone.app.screen(), page.findViewById(R.id.bl_layout));
        // With no saved filter the page shows layout3, which has no level controls.
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout3).getVisibility());   // no filter yet: no levels

        ((ViewGroup) page.findViewById(R.id.scroll_layout)).getChildAt(1).performClick();   // nature
        // Tapping the second child of the filter strip shows layout1, the block that holds the
        // seek bars.
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout1).getVisibility());
        ((SeekBar) page.findViewById(R.id.seekbar2)).setProgress(7);
        // Save finishes the page and writes the filter name and level to the settings store.
        page.findViewById(R.id.tv_btn).performClick();
        phone.app.run(500);
        assertTrue(page.isFinishing());
        assertEquals("nature", UserSettingsDao.getText14());
        // The seek bar was set to 7 and the stored level is 8, so storage holds one more than the
        // bar position; reopening below turns it back into 7.
        assertEquals(8, UserSettingsDao.getLevel13());

        ViewNavigator.getInstance().startView(ViewType.VUserBeauty, phone.app.top(), null);
        phone.app.run(1000);
        EntityActivity again = phone.app.top(EntityActivity.class);
        assertEquals(7, ((SeekBar) again.findViewById(R.id.seekbar2)).getProgress());
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout1).getVisibility());
    }

    @Test
    public void closingLeavesTheSavedFilterAsItWas() throws Exception {
        CallPhone phone = CallPhone.start(0);
        // A filter is stored before the page opens, so closing after tapping another filter can be
        // told apart from saving.
        UserSettingsDao.setText14("calm");
        ViewNavigator.getInstance().startView(ViewType.VUserBeauty, phone.app.top(), null);
        phone.app.run(1000);
        EntityActivity page = phone.app.top(EntityActivity.class);

        ((ViewGroup) page.findViewById(R.id.scroll_layout)).getChildAt(8).performClick();   // brooklyn
        page.findViewById(R.id.tv_btn_close).performClick();
        assertTrue(page.isFinishing());
        assertEquals("calm", UserSettingsDao.getText14());
    }

    @Test
    public void thePreviewTakesTheVideoResolutionTheServerSends() throws Exception {
        // The config settings map is shared by tests, so it is cleared in finally to keep the
        // resolution from reaching other tests.
        backend.ConfigEndpoints.settings.put("videoResolution", 720);
        try {
            CallPhone phone = CallPhone.start(0);
            ViewNavigator.getInstance().startView(ViewType.VUserBeauty, phone.app.top(), null);
            phone.app.run(1000);
            assertNotNull(phone.app.screen(), phone.app.top(EntityActivity.class));
            // The SDK's parameters map is private, so reflection reads it from the singleton to
            // see the video quality the preview was set up with.
            java.lang.reflect.Field f = AVChatManager.class.getDeclaredField("parameters");
            f.setAccessible(true);
            assertEquals(5, ((java.util.Map<?, ?>) f.get(AVChatManager.getInstance())).get(AVChatParameters.KEY_VIDEO_QUALITY));   // 720p
        } finally {
            backend.ConfigEndpoints.settings.clear();
        }
    }
}

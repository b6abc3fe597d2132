/*
 * Robolectric tests that edit the signed-in user's profile through the app against a test backend
 * and read the saved result from ProfileSteps.me. Most tests open the profile editor through the
 * editor helper, go into one row's sub-page or dialog, enter a bad value that must be refused with
 * a tip, then a good one that must reach the server and be shown back on the editor. The pick and
 * wheels helpers find the NumberPicker wheels in a dialog and set them in view order; chatSettings
 * opens the call and price page instead. Tests that change static backend state, such as sensitive
 * words or a route handler, restore it in After or finally.
 */
package com.torleto.client.ui.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.platform.SystemSteps;
import com.torleto.client.ui.ProfileSteps;
import com.torleto.client.ui.community.Community;
import com.torleto.client.storage.CityStore;
import com.torleto.client.ui.activity.util.CitySelect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.SystemEndpoints;

/** Editing my profile, from my profile page on the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    /** Me tab, my profile, its More button: the profile editor. */
    static Activity editor(AppDriver app) {
        // Each step records the current top activity, waits until the button is on screen, clicks
        // it and waits for a new activity: first the background of my profile on the Me tab, then
        // the More button on my profile.
        ProfileSteps.tapText(app, "Me");
        app.run(300);
        for (int id : new int[]{R.id.rll_bg_me_bg, R.id.bar_title_action_more}) {
            // A fresh local per step, so the lambdas below refer to the activity that was on top
            // before this click.
            Activity below = app.top();
            app.waitUntil(() -> below.findViewById(id) != null && below.findViewById(id).isShown(), 5000);
            assertTrue(app.screen(), below.findViewById(id).performClick());
            app.waitUntil(() -> app.top() != below, 5000);
            app.run(300);
        }
        return app.top();
    }

    @After
    public void noWords() {
        // The sensitive word list is static on the test backend, so it is emptied after every test
        // to keep one test's words out of the next.
        SystemEndpoints.sensitiveWords.clear();
    }

    @Test
    public void aNewSignatureIsSavedAndShownInTheEditorButNotOneWithASensitiveWord() {
        SystemEndpoints.sensitiveWords.add("badword");
        SystemSteps.newProcess();
        AppDriver app = ProfileSteps.launchSignedIn();
        Activity hub = editor(app);
        ProfileSteps.tapText(app, hub.getString(R.string.userinfo_edit_usersign));
        assertTrue(app.waitUntil(() -> app.top() != hub, 5000));
        // The text uses a different case from the listed word and is still refused with the
        // sensitive tip, so the check does not depend on case.
        ProfileSteps.type(app, R.id.et_title, "A BadWord day");
        app.top().findViewById(R.id.bar_title_action_ok).performClick();
        assertEquals(hub.getString(R.string.userinfo_content_sensitive_tips), ProfileSteps.lastTip().trim());
        ProfileSteps.type(app, R.id.et_title, "Sunny days");
        app.top().findViewById(R.id.bar_title_action_ok).performClick();
        // The new signature must appear in the profile data from the server and then on the editor
        // once the edit page closes.
        assertTrue(app.waitUntil(() -> "Sunny days".equals(ProfileSteps.me.getString("userSign")), 5000));
        assertTrue(app.screen(), app.waitUntil(() -> app.top() == hub && app.texts().contains("Sunny days"), 5000));
    }

    @Test
    public void aNewNicknameIsSavedButNotOneOfDigitsOnly() {
        AppDriver app = ProfileSteps.launchSignedIn();
        Activity hub = editor(app);
        ProfileSteps.tapText(app, hub.getString(R.string.userinfo_edit_name));
        assertTrue(app.waitUntil(() -> app.top() != hub, 5000));
        // A nickname of digits only is refused with its own tip before anything is saved; a name
        // with letters is then accepted.
        ProfileSteps.type(app, R.id.et_title, "12345");
        app.top().findViewById(R.id.bar_title_action_ok).performClick();
        assertEquals(hub.getString(R.string.userinfo_name_is_num), ProfileSteps.lastTip().trim());
        ProfileSteps.type(app, R.id.et_title, "Sunny Sam");
        app.top().findViewById(R.id.bar_title_action_ok).performClick();
        assertTrue(app.waitUntil(() -> "Sunny Sam".equals(ProfileSteps.me.getString("nickName")), 5000));
        assertTrue(app.screen(), app.waitUntil(() -> app.top() == hub && app.texts().contains("Sunny Sam"), 5000));
    }

    @Test
    public void aCityPickedFromTheShippedCityListIsSaved() {
        AppDriver app = ProfileSteps.launchSignedIn();
        Activity hub = editor(app);
        ProfileSteps.tapText(app, hub.getString(R.string.userinfo_edit_city));
        assertTrue(app.waitUntil(() -> app.top() != hub, 5000));
        Activity city = app.top();
        // The city page's row opens the city selector, which lists cities in levels.
        city.findViewById(R.id.ui_update_list).findViewById(R.id.widget_setting_listview_item_row).performClick();
        assertTrue(app.screen(), app.waitUntil(() -> app.top() instanceof CitySelect, 5000));
        Activity cities = app.top();
        // The first entry is chosen at each of the two levels; after the second choice the
        // selector closes back to the city page.
        for (int level = 0; level < 2; level++) {
            app.run(300);
            ListView list = cities.findViewById(R.id.city_select_list);
            list.performItemClick(list.getChildAt(0), 0, 0);
        }
        assertTrue(app.screen(), app.waitUntil(() -> app.top() == city, 5000));
        city.findViewById(R.id.bar_title_action_ok).performClick();
        assertTrue(app.screen(), app.waitUntil(() -> ProfileSteps.me.getString("areaId") != null, 5000));
        // The saved area id must map to a non-empty parent city name in the city list that ships
        // with the app.
        assertTrue(!CityStore.getParentCityName(ProfileSteps.me.getLongValue("areaId")).isEmpty());
    }

    @Test
    public void aPickedPictureBecomesMyAvatarButNotOneSmallerThan500Pixels() throws Exception {
        AppDriver app = ProfileSteps.launchSignedIn();
        Activity hub = editor(app);
        hub.findViewById(R.id.ui_item_icon).performClick();
        assertTrue(app.waitUntil(() -> app.top() != hub, 5000));
        Activity header = app.top();
        // Pictures of 40 and 600 pixels square are tried in turn: the 40-pixel one is below the
        // 500-pixel minimum and gets the error tip, the 600-pixel one stays as the new avatar, and
        // the header page is on top again after each.
        for (int size : new int[]{40, 600}) {
            Community.picturesOnDevice(1, size, size);
            header.findViewById(R.id.view_user_header).performClick();
            assertTrue(app.waitUntil(() -> app.top() != header, 5000));
            app.run(300);
            Community.pickPictures(app, 0);
            assertTrue(app.screen(), app.waitUntil(() -> app.top() == header, 5000));
            if (size < 500) {
                assertEquals(hub.getString(R.string.image_select_err), ProfileSteps.lastTip().trim());
            }
        }
        header.findViewById(R.id.bar_title_action_ok).performClick();
        // The upload and profile update take longer than other saves, so this waits up to 8
        // seconds for the header URL to point at the files path.
        assertTrue(app.screen(), app.waitUntil(() -> ProfileSteps.me.getString("headerUrl").contains("/files/"), 8000));
    }

    @Test
    public void aRecordedVoiceIntroIsUploadedButNotOneShorterThan5Seconds() throws Exception {
        AppDriver app = ProfileSteps.launchSignedIn();
        Activity hub = editor(app);
        ProfileSteps.tapText(app, hub.getString(R.string.userinfo_edit_voice_signature));
        assertTrue(app.waitUntil(() -> app.top() != hub, 5000));
        Activity voice = app.top();
        // the recorder times a clip by the wall clock: the second one runs until it shows 6 seconds
        android.widget.TextView time = voice.findViewById(R.id.view_time_text);
        // The first clip is stopped after about 300 ms and is refused as too short; the second
        // keeps recording until its timer text starts with 6.
        for (int clip = 0; clip < 2; clip++) {
            voice.findViewById(R.id.view_update_sound_btn).performClick();
            app.run(300);
            if (clip == 1) {
                assertTrue(app.waitUntil(() -> time.getText().toString().startsWith("6"), 30000));
            }
            voice.findViewById(R.id.view_update_sound_btn).performClick();
            app.run(300);
        }
        // Only the first line of the tip is compared, because more than one tip may have been
        // shown during the two clips.
        assertEquals(hub.getString(R.string.userinfo_edit_voice_signature_time_short), Community.tip().split("\n")[0].trim());
        // what the microphone gave (Robolectric's recorder writes none)
        java.lang.reflect.Field page = voice.getClass().getDeclaredField("controller");
        page.setAccessible(true);
        java.lang.reflect.Field clip = SoundUpdateView.class.getDeclaredField("voicePath");
        clip.setAccessible(true);
        // A few bytes are written to that path so the upload has a non-empty file to send.
        java.nio.file.Files.write(new java.io.File((String) clip.get(page.get(voice))).toPath(),
                new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x02, 0x1F, (byte) 0xFC});
        voice.findViewById(R.id.view_update_button_ok).performClick();
        assertTrue(app.screen(), app.waitUntil(() -> ProfileSteps.me.getJSONObject("signMedia") != null, 8000));
        assertTrue(ProfileSteps.me.getJSONObject("signMedia").getString("url").contains("/files/"));
        // The saved duration is in milliseconds and must be at least 5000, the length the
        // short-clip tip refers to.
        assertTrue(ProfileSteps.me.getJSONObject("signMedia").getIntValue("duration") >= 5000);
    }

    /** Me tab, its chat settings row: call modes and prices. */
    static Activity chatSettings(AppDriver app) {
        ProfileSteps.tapText(app, "Me");
        app.run(300);
        Activity me = app.top();
        // The settings row may carry either of two labels, so this waits for either and taps the
        // one on screen.
        String row = me.getString(R.string.main_me_setting_item_chat_setting);
        String row2 = me.getString(R.string.main_me_setting_item_chat_setting2);
        app.waitUntil(() -> ProfileSteps.onScreen(app, row) != null || ProfileSteps.onScreen(app, row2) != null, 3000);
        ProfileSteps.tapText(app, ProfileSteps.onScreen(app, row) != null ? row : row2);
        assertTrue(app.waitUntil(() -> app.top() != me, 5000));
        app.run(500);
        return app.top();
    }

    @Test
    public void aVoiceCallModePickedInTheChatSettingsIsSaved() {
        AppDriver app = ProfileSteps.launchSignedIn();
        Activity talk = chatSettings(app);
        talk.findViewById(R.id.talk_sound_layout).performClick();
        // Choosing the follow-call mode is saved as talkVoiceStatus 2 once OK is pressed.
        ProfileSteps.tapText(app, talk.getString(R.string.talk_follow_call));
        talk.findViewById(R.id.bar_title_action_ok).performClick();
        assertTrue(app.screen(), app.waitUntil(() -> ProfileSteps.me.getIntValue("talkVoiceStatus") == 2, 5000));
    }

    @Test
    public void anEducationPickedOnTheWheelIsSaved() {
        AppDriver app = ProfileSteps.launchSignedIn();
        Activity hub = editor(app);
        ProfileSteps.tapText(app, hub.getString(R.string.userinfo_edit_edu));
        assertTrue(app.waitUntil(() -> AppDriver.dialog() != null, 3000));
        // The education dialog holds a single wheel; the first NumberPicker in its view tree is
        // set to position 2.
        android.widget.NumberPicker wheel = Community.firstOf(AppDriver.dialog().getWindow().getDecorView(), android.widget.NumberPicker.class);
        wheel.setValue(2);
        ProfileSteps.tapText(app, hub.getString(android.R.string.ok));
        // fastjson's getIntValue gives 0 for a missing key, so the extra null check makes sure an
        // edu value was actually saved.
        assertTrue(app.screen(), app.waitUntil(() -> ProfileSteps.me.getIntValue("edu") == 2 && ProfileSteps.me.get("edu") != null, 5000));
        // The editor then shows the option text at index 2 of the app's education options.
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains(new com.torleto.client.data.options.UserInfoOptions().getEduOptions().get(2)), 3000));
    }

    @Test
    public void anEducationTheServerRefusesIsShownAsRefusedAndNotAsSaved() {
        backend.Backend b = backend.Backend.get();
        // The current handler is kept so that requests without edu still reach it and so it can be
        // put back in finally.
        backend.Backend.Handler setInfo = b.route("/apps/user/setInfo.php");
        b.on("/apps/user/setInfo.php", req -> {
            if (req.param("edu") != null) {
                // Any request carrying edu fails with code 100500 and the message busy, which the
                // app shows as its tip.
                throw new backend.Backend.Fail(100500, "busy");
            }
            return setInfo.handle(req);
        });
        try {
            AppDriver app = ProfileSteps.launchSignedIn();
            Activity hub = editor(app);
            ProfileSteps.tapText(app, hub.getString(R.string.userinfo_edit_edu));
            assertTrue(app.waitUntil(() -> AppDriver.dialog() != null, 3000));
            Community.firstOf(AppDriver.dialog().getWindow().getDecorView(), android.widget.NumberPicker.class).setValue(2);
            ProfileSteps.tapText(app, hub.getString(android.R.string.ok));
            assertTrue(app.screen(), app.waitUntil(() -> "busy".equals(ProfileSteps.lastTip().trim()), 5000));
            // After the refusal the editor must not show the chosen education.
            assertFalse(app.screen(), app.texts().contains(new com.torleto.client.data.options.UserInfoOptions().getEduOptions().get(2)));
        } finally {
            b.on("/apps/user/setInfo.php", setInfo);
        }
    }

    @Test
    public void aBirthdayPickedOnTheDateWheelIsSavedAndItsAgeShown() {
        AppDriver app = ProfileSteps.launchSignedIn();
        // The birthday before the edit is kept so the wait below can tell that a new one was
        // saved.
        Object before = ProfileSteps.me.get("birthday");
        Activity hub = editor(app);
        ProfileSteps.tapText(app, hub.getString(R.string.userinfo_edit_age));
        assertTrue(app.waitUntil(() -> app.top() != hub, 5000));
        Activity age = app.top();
        age.findViewById(R.id.ui_update_list).findViewById(R.id.widget_setting_listview_item_row).performClick();
        assertTrue(app.waitUntil(() -> AppDriver.dialog() != null, 3000));
        android.widget.NumberPicker year = Community.firstOf(AppDriver.dialog().getWindow().getDecorView(), android.widget.NumberPicker.class);
        // One year above the wheel's minimum is picked so the new birthday differs from the
        // current one.
        year.setValue(year.getMinValue() + 1);
        ProfileSteps.tapText(app, hub.getString(android.R.string.ok));
        // The age page has its own OK, which sends the birthday picked in the dialog.
        age.findViewById(R.id.bar_title_action_ok).performClick();
        assertTrue(app.screen(), app.waitUntil(() -> ProfileSteps.me.get("birthday") != null && !ProfileSteps.me.get("birthday").equals(before), 5000));
        // the editor's age row shows the age of the new birthday
        String[] born = ProfileSteps.me.getString("birthday").split("-");
        // The age counts full years up to today, so a birthday one day short of its 30th
        // anniversary gives 29.
        int years = java.time.Period.between(java.time.LocalDate.of(Integer.parseInt(born[0]), Integer.parseInt(born[1]), Integer.parseInt(born[2])), java.time.LocalDate.now()).getYears();
        // The editor's age row is expected in the screen text as its label, a newline, the age and
        // another newline.
        assertTrue(app.screen(), app.waitUntil(() -> app.top() == hub && app.texts().contains(hub.getString(R.string.userinfo_edit_age) + "\n" + years + "\n"), 5000));
    }

    @Test
    public void theBirthdayWheelOpensAtAnAdultsYear() {
        AppDriver app = ProfileSteps.launchSignedIn();
        Activity hub = editor(app);
        ProfileSteps.tapText(app, hub.getString(R.string.userinfo_edit_age));
        assertTrue(app.waitUntil(() -> app.top() != hub, 5000));
        app.top().findViewById(R.id.ui_update_list).findViewById(R.id.widget_setting_listview_item_row).performClick();
        assertTrue(app.waitUntil(() -> AppDriver.dialog() != null, 3000));
        android.widget.NumberPicker year = Community.firstOf(AppDriver.dialog().getWindow().getDecorView(), android.widget.NumberPicker.class);
        // The year label at the wheel's current position is parsed, not the position itself.
        int shown = Integer.parseInt(year.getDisplayedValues()[year.getValue()]);
        int now = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        // With N the current year, the opening year must lie from N-24 to N-18; otherwise the
        // message shows both numbers.
        assertTrue(shown + " in " + now, shown <= now - 18 && shown >= now - 24);
    }

    /** Picks the wheels' positions in the picker dialog the row opens, and OK. */
    static void pick(AppDriver app, String row, int... at) {
        ProfileSteps.tapText(app, row);
        assertTrue(app.waitUntil(() -> AppDriver.dialog() != null, 3000));
        android.view.View root = AppDriver.dialog().getWindow().getDecorView();
        java.util.List<android.widget.NumberPicker> wheels = new java.util.ArrayList<>();
        // The wheels are gathered depth-first, so at[i] sets the i-th wheel in view order and
        // wheels past the given values stay as they were.
        wheels(root, wheels);
        for (int i = 0; i < at.length; i++) {
            wheels.get(i).setValue(at[i]);
        }
        ProfileSteps.tapText(app, app.top().getString(android.R.string.ok));
        // The dialog either goes away or stops showing after OK; either counts as closed.
        assertTrue(app.waitUntil(() -> AppDriver.dialog() == null || !AppDriver.dialog().isShowing(), 3000));
    }

    @Test
    public void heightIncomeAndBustPickedOnTheAppointmentPageAreSaved() {
        AppDriver app = ProfileSteps.launchSignedIn(2);
        Activity hub = editor(app);
        ProfileSteps.tapText(app, hub.getString(R.string.userinfo_edit_appointment));
        assertTrue(app.waitUntil(() -> app.top() != hub, 5000));
        Activity page = app.top();
        com.torleto.client.data.options.UserInfoOptions options = new com.torleto.client.data.options.UserInfoOptions();
        // Height position 120 is saved as the number at index 120 of the app's integer range
        // options, not as 120 itself.
        pick(app, page.getString(R.string.userinfo_appointment_height), 120);
        assertTrue(app.screen(), app.waitUntil(() -> ProfileSteps.me.getIntValue("height") == options.getIntegerRangeOptions().get(120), 5000));
        pick(app, page.getString(R.string.userinfo_appointment_income), 2);
        assertTrue(app.screen(), app.waitUntil(() -> ProfileSteps.me.getIntValue("revenue") == 2, 5000));
        // The bust dialog has two wheels: the first picks bust position 3 and the second cup
        // position 2.
        pick(app, page.getString(R.string.userinfo_appointment_bust), 3, 2);
        assertTrue(app.screen(), app.waitUntil(() -> ProfileSteps.me.getString("sexCup") != null, 5000));
        assertEquals(options.getAgeOptions().get(3), ProfileSteps.me.getString("bust"));
        // Only the first character of the cup option is saved as sexCup.
        assertEquals(options.getSexCupOptions().get(2).substring(0, 1), ProfileSteps.me.getString("sexCup"));
        String texts = app.texts();
        // The page shows the income option and the bust followed by a comma, the start of the bust
        // and cup text.
        assertTrue(texts, texts.contains(options.getRevenueOptions().get(2)) && texts.contains(options.getAgeOptions().get(3) + ","));
    }

    @Test
    public void aJobAndACarSetOnTheAppointmentPageAreSavedButNotAnEmptyCar() {
        AppDriver app = ProfileSteps.launchSignedIn();
        Activity hub = editor(app);
        ProfileSteps.tapText(app, hub.getString(R.string.userinfo_edit_appointment));
        assertTrue(app.waitUntil(() -> app.top() != hub, 5000));
        Activity page = app.top();
        ProfileSteps.tapText(app, page.getString(R.string.userinfo_appointment_job));
        assertTrue(app.waitUntil(() -> app.top() != page, 5000));
        // The second entry of the job type list and then the second entry of the job list are
        // picked.
        for (int id : new int[]{R.id.lv_type, R.id.lv_job}) {
            app.run(200);
            ListView list = app.top().findViewById(id);
            list.performItemClick(list.getChildAt(1), 1, 1);
        }
        ListView jobs = app.top().findViewById(R.id.lv_job);
        // The picked job is read from the adapter so its id and title can be compared with what is
        // saved and shown.
        com.torleto.client.model.AttachmentInfo job = (com.torleto.client.model.AttachmentInfo) jobs.getAdapter().getItem(1);
        ProfileSteps.type(app, R.id.et_job, "Baker");
        app.top().findViewById(R.id.bar_title_action_ok).performClick();
        assertTrue(app.screen(), app.waitUntil(() -> app.top() == page, 5000));
        assertEquals(String.valueOf(job.localId), ProfileSteps.me.getString("occuId"));
        assertEquals("Baker", ProfileSteps.me.getString("occuName"));
        // The page shows the job's title and the typed name joined by a space.
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains(job.title + " Baker"), 3000));

        ProfileSteps.tapText(app, page.getString(R.string.userinfo_appointment_carinfo));
        assertTrue(app.waitUntil(() -> app.top() != page, 5000));
        // An empty car description is refused with its tip; a filled one is saved and shown.
        ProfileSteps.type(app, R.id.et_title, "");
        app.top().findViewById(R.id.bar_title_action_ok).performClick();
        assertEquals(page.getString(R.string.userinfo_carinfo_no_zero), ProfileSteps.lastTip().trim());
        ProfileSteps.type(app, R.id.et_title, "Red bicycle");
        app.top().findViewById(R.id.bar_title_action_ok).performClick();
        assertTrue(app.screen(), app.waitUntil(() -> app.top() == page, 5000));
        assertEquals("Red bicycle", ProfileSteps.me.getString("carInfo"));
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Red bicycle"), 3000));
    }

    @Test
    public void interestsAndIntroWrittenInTheTextEditorAreSavedAndShownOnTheHub() {
        AppDriver app = ProfileSteps.launchSignedIn();
        Activity hub = editor(app);
        // Each row holds the editor label, the profile key that gets saved, and the text typed
        // into the shared text editor.
        String[][] rows = {{hub.getString(R.string.userinfo_edit_hobby), "hobby", "Hiking and chess"},
                {hub.getString(R.string.userinfo_edit_synopsis), "remark", "I bake bread"}};
        for (String[] row : rows) {
            ProfileSteps.tapText(app, row[0]);
            assertTrue(app.waitUntil(() -> app.top() != hub, 5000));
            ProfileSteps.type(app, R.id.et_title, row[2]);
            app.top().findViewById(R.id.bar_title_action_ok).performClick();
            // Each save closes the text editor back to the editor and must store the text under
            // that row's key.
            assertTrue(app.screen(), app.waitUntil(() -> app.top() == hub && row[2].equals(ProfileSteps.me.getString(row[1])), 5000));
            assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains(row[2]), 3000));
        }
    }

    @Test
    public void personalityTagsPickedFromTheSystemsTagsAreSavedAndShownOnTheHub() {
        AppDriver app = ProfileSteps.launchSignedIn();
        Activity hub = editor(app);
        ProfileSteps.tapText(app, hub.getString(R.string.userinfo_edit_personality_tag));
        assertTrue(app.waitUntil(() -> app.top() != hub, 5000));
        // Each tag is tapped by its text on the tag page, with a short pause between taps.
        for (String tag : new String[]{"Character", "Gentle", "Humorous"}) {
            ProfileSteps.tapText(app, tag);
            app.run(100);
        }
        app.top().findViewById(R.id.bar_title_action_ok).performClick();
        assertTrue(app.screen(), app.waitUntil(() -> app.top() == hub, 5000));
        // The saved tags are comma-separated ids, and they must include 102 and 103.
        assertTrue(String.valueOf(ProfileSteps.me.get("tags")), java.util.Arrays.asList(ProfileSteps.me.getString("tags").split(",")).containsAll(java.util.List.of("102", "103")));
        // The editor lists the chosen tags as Gentle and Humorous joined by a comma.
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Gentle,Humorous"), 3000));
    }

    @Test
    public void chatAndVoiceCallPricesPickedByAWomanAreSavedButNotATierAboveHerLevelNorWithoutACallName() {
        AppDriver app = ProfileSteps.launchSignedIn(2);
        Activity talk = chatSettings(app);
        String ok = talk.getString(android.R.string.ok);
        talk.findViewById(R.id.talk_sound_layout).performClick();
        // All calls are allowed first, so the voice price row can be set.
        ProfileSteps.tapText(app, talk.getString(R.string.talk_all_call));
        // Each pair is the row that opens a price dialog and the text view that shows the chosen
        // price; the first pair is the chat price and the second the voice call price.
        int[][] pickers = {{R.id.talk_chat_layout, R.id.view_gold_bean0}, {R.id.gold_bean_layout1, R.id.view_gold_bean1}};
        for (int[] picker : pickers) {
            // Tier 2 is above this user's level and is refused with the money tip; tier 1 is then
            // accepted for both prices.
            for (int tier : new int[]{2, 1}) {
                talk.findViewById(picker[0]).performClick();
                assertTrue(app.screen(), app.waitUntil(() -> AppDriver.dialog() != null && AppDriver.dialog().isShowing(), 3000));
                java.util.List<android.widget.NumberPicker> wheel = new java.util.ArrayList<>();
                wheels(AppDriver.dialog().getWindow().getDecorView(), wheel);
                wheel.get(0).setValue(tier);
                ProfileSteps.tapText(app, ok);
                if (tier == 2) {
                    assertEquals(talk.getString(R.string.talk_set_money_hint), ProfileSteps.lastTip().trim());
                }
            }
        }
        // After the tier 1 pick the chat price shows 1.
        assertEquals("1", ((android.widget.TextView) talk.findViewById(R.id.view_gold_bean0)).getText().toString());
        // An empty call name is refused with its tip before anything is saved; with a name, the
        // prices and mode are saved together.
        ProfileSteps.type(app, R.id.view_talk_tag, "");
        talk.findViewById(R.id.bar_title_action_ok).performClick();
        assertEquals(talk.getString(R.string.talk_set_tag_hint), ProfileSteps.lastTip().trim());
        ProfileSteps.type(app, R.id.view_talk_tag, "Night owl");
        talk.findViewById(R.id.bar_title_action_ok).performClick();
        assertTrue(app.screen(), app.waitUntil(() -> "Night owl".equals(ProfileSteps.me.getString("talkName")), 5000));
        assertEquals(1, ProfileSteps.me.getIntValue("chatCharge"));
        assertEquals(1, ProfileSteps.me.getIntValue("talkVoiceStatus"));
        // The voice call price at tier 1 is expected to be saved as 10.
        assertEquals(10, ProfileSteps.me.getIntValue("talkVoiceMoney"));
    }

    @Test
    public void anInvitationCodeOfAnotherUserIsBoundButNotAnUnknownOne() {
        com.alibaba.fastjson.JSONObject inviter = com.raldedor.packet.Accounts.registered(1, "Inviter");
        AppDriver app = ProfileSteps.launchSignedIn();
        Activity page = ProfileSteps.openFromMe(app, R.string.share_input_invitation_code);
        // An unknown code is sent first and then the inviter's uid; after each submit the test
        // waits for the commit button to be enabled again, meaning the request is done.
        for (String code : new String[]{"nobody-999", inviter.getString("uid")}) {
            ProfileSteps.type(app, R.id.et_content, code);
            ProfileSteps.tapText(app, page.getString(R.string.profile_submit));
            assertTrue(app.waitUntil(() -> page.findViewById(R.id.commit).isEnabled(), 5000));
        }
        // The server's message for the unknown code is in the tips shown, and the last tip is the
        // success text.
        assertTrue(Community.tip(), Community.tip().contains("no such invitation code"));
        assertEquals(page.getString(R.string.share_binding_invitation_code_ok), ProfileSteps.lastTip().trim());
        assertEquals(inviter.getString("uid"), ProfileSteps.me.getString("spreadUid"));
    }

    @Test
    public void aPickedPictureBecomesMyCardCoverButNoneIsSentWithoutOne() throws Exception {
        AppDriver app = ProfileSteps.launchSignedIn();
        Activity below = app.top();
        // the server's link to my card
        com.torleto.client.tools.TextTagContext.DeepLinkRouter.navigate(below, com.torleto.client.tools.TextTagContext.ServerTag.open_cpInfo, null);
        assertTrue(app.waitUntil(() -> app.top() != below, 5000));
        Activity card = app.top();
        // Pressing OK with no picture only shows the photo error tip and sends nothing.
        card.findViewById(R.id.bar_title_action_ok).performClick();
        assertEquals(card.getString(R.string.user_authentication_photo_commit_error), ProfileSteps.lastTip().trim());
        Community.picturesOnDevice(1, 600, 600);
        card.findViewById(R.id.ui_user_header).performClick();
        assertTrue(app.waitUntil(() -> app.top() != card, 5000));
        app.run(300);
        Community.pickPictures(app, 0);
        assertTrue(app.screen(), app.waitUntil(() -> app.top() == card, 5000));
        card.findViewById(R.id.bar_title_action_ok).performClick();
        // String.valueOf turns a missing cover URL into the text null, so the wait keeps going
        // until a real URL under the files path appears.
        assertTrue(app.screen(), app.waitUntil(() -> String.valueOf(ProfileSteps.me.getString("cpCoverUrl")).contains("/files/"), 8000));
        assertTrue(app.screen(), app.waitUntil(() -> app.top() != card, 3000));
    }

    /**
     * Walks the view tree depth-first, adding every NumberPicker in child order and not looking
     * inside a picker, so the list order matches the order the wheels appear in their layout.
     */
    static void wheels(android.view.View v, java.util.List<android.widget.NumberPicker> out) {
        if (v instanceof android.widget.NumberPicker) {
            out.add((android.widget.NumberPicker) v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                wheels(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}

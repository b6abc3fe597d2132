/*
 * Drives the Ranks tab and the guard pages against the in-memory backend. Each test resets the
 * backend, registers users with ranking values, gift records or intimacy, and only then opens the
 * tabs, so that the lists load what was stored. Users are found on screen through the joined texts
 * of named layouts, for example layout_owt for the podium and rv_list for the rest. The @After
 * method clears the tab state and the config settings, so that a rankDisplay set in one test does
 * not reach the next.
 */
package com.torleto.client.ui.guardrelation;

import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.torleto.client.ui.MainTabs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.EntityActivity;

import backend.Backend;

/** The Ranks tab: the charm list and the others, a user's guard rank and the relation lists. */
@RunWith(RobolectricTestRunner.class)
public class RankTest {

    @After
    public void forget() {
        // Runs after every test so that MainTabs state and config settings such as rankDisplay
        // start empty in the next test.
        MainTabs.forget();
        backend.ConfigEndpoints.settings.clear();
    }

    /**
     * Registers a user with the given sex and sets one ranking field, such as charmValue, on the
     * stored record. The record is returned for its uid.
     */
    static JSONObject ranked(int sex, String name, String key, double value) {
        JSONObject u = Accounts.registered(sex, name);
        u.put(key, value);
        return u;
    }

    @Test
    public void theCharmListRanksUsersByTheirCharm() {
        Backend.get().reset();
        ranked(2, "Cora", "charmValue", 900);
        ranked(2, "Dina", "charmValue", 700);
        ranked(2, "Elsa", "charmValue", 500);
        ranked(2, "Fay", "charmValue", 300);
        ranked(2, "Gwen", "charmValue", 100);
        MainTabs tabs = MainTabs.open();
        // Tab index 2 is the Ranks tab, which opens on the charm list.
        tabs.select(2);
        String top = tabs.texts("layout_owt");
        // The three highest charms fill the podium, with Cora's 900 shown as "Charm 900".
        assertTrue(top, top.contains("Cora") && top.contains("Dina") && top.contains("Elsa") && top.contains("Charm 900"));
        String rest = tabs.texts("rv_list");
        // Positions from the fourth on fill the list in charm order: Fay before Gwen, rank 4, and
        // "Charm 100" for Gwen.
        assertTrue(rest, rest.indexOf("Fay") < rest.indexOf("Gwen") && rest.contains("4") && rest.contains("Charm 100"));
        // The bar at the bottom shows the signed-in user as not ranked.
        assertTrue(tabs.texts("layout_bottom"), tabs.texts("layout_bottom").contains("Not ranked"));

        // follow the first from the podium
        android.view.View podium = tabs.find(tabs.main, "layout_owt");
        // Child 1 of the podium holds Cora, as the follow recorded for her below confirms.
        tabs.click(((android.view.ViewGroup) podium).getChildAt(1), "item_task_btn");
        JSONObject cora = Backend.get().userByField("nickName", "Cora");
        // getOrDefault with an empty map keeps the lookup from failing when the user follows
        // nobody. A missing relation leaves rel null, and the assertion then fails.
        JSONObject rel = backend.ProfileEndpoints.relations.getOrDefault(tabs.me.getLongValue("uid"), java.util.Map.of()).get(cora.getLongValue("uid"));
        assertTrue(String.valueOf(rel), rel != null && rel.getBooleanValue("follow"));
    }

    @Test
    public void aSecondTapOnAFollowedUsersButtonLeavesTheOtherButtonsWorking() {
        Backend.get().reset();
        ranked(2, "Cora", "charmValue", 900);
        ranked(2, "Dina", "charmValue", 700);
        ranked(2, "Elsa", "charmValue", 500);
        JSONObject fay = ranked(2, "Fay", "charmValue", 300);
        MainTabs tabs = MainTabs.open();
        tabs.select(2);
        android.view.ViewGroup podium = (android.view.ViewGroup) tabs.find(tabs.main, "layout_owt");
        tabs.click(podium.getChildAt(1), "item_task_btn");
        // A second tap on Cora's button, after the follow, must not break the buttons of other
        // rows.
        tabs.click(podium.getChildAt(1), "item_task_btn");   // Cora again, already followed
        android.view.ViewGroup list = (android.view.ViewGroup) tabs.find(tabs.main, "rv_list");
        // Child 0 of the list is Fay, fourth by charm, and her follow must still be recorded.
        tabs.click(list.getChildAt(0), "item_task_btn");
        JSONObject rel = backend.ProfileEndpoints.relations.getOrDefault(tabs.me.getLongValue("uid"), java.util.Map.of()).get(fay.getLongValue("uid"));
        assertTrue(String.valueOf(rel), rel != null && rel.getBooleanValue("follow"));
    }

    @Test
    public void charmOfTenThousandOrMoreIsShownInThousands() {
        Backend.get().reset();
        ranked(2, "Cora", "charmValue", 50000);
        ranked(2, "Dina", "charmValue", 40000);
        ranked(2, "Elsa", "charmValue", 30000);
        ranked(2, "Fay", "charmValue", 25000);
        MainTabs tabs = MainTabs.open();
        tabs.select(2);
        // 50000 shows as "Charm 50K" and 25000 as "Charm 25K", which is the value divided by 1000
        // with a K.
        assertTrue(tabs.texts("layout_owt"), tabs.texts("layout_owt").contains("Charm 50K"));
        assertTrue(tabs.texts("rv_list"), tabs.texts("rv_list").contains("Charm 25K"));
    }

    /** A gift she received days ago, of that charm (raising her stored charm, as a gift given does). */
    static void gift(JSONObject to, double charm, int daysAgo) {
        to.put("charmValue", to.getDoubleValue("charmValue") + charm);
        // The charm is a double, so 90 enters the JSON as 90.0.
        JSONObject g = JSONObject.parseObject("{\"piece\":1,\"giftInfo\":{\"charmValue\":" + charm + "}}");
        g.put("toUid", to.get("uid"));
        // Time is in seconds. The 86400L makes daysAgo * 86400L a long product.
        g.put("createAt", System.currentTimeMillis() / 1000 - daysAgo * 86400L);
        backend.PayEndpoints.get().gifts.add(g);
    }

    @Test
    public void theServerAddsTheDayWeekAndMonthRanksAndTheGoddessRank() {
        Backend.get().reset();
        // A rankDisplay of 2 shows the day and month selectors and the extra lists that the
        // assertions below expect.
        backend.ConfigEndpoints.settings.put("rankDisplay", 2);
        // Cora's gift of 90 is 40 days old, so only the all-time charm counts it. Dina's gift of 5
        // is from today.
        gift(Accounts.registered(2, "Cora"), 90, 40);
        gift(Accounts.registered(2, "Dina"), 5, 0);
        ranked(1, "Kim", "knowValue", 40);
        MainTabs tabs = MainTabs.open();
        tabs.select(2);
        assertTrue(tabs.app.screen(), tabs.find(tabs.main, "radioButton_day").isShown() && tabs.find(tabs.main, "radioButton_month").isShown());
        // the day's charm holds today's gift only, the all-time charm both
        String day = tabs.texts("paper_sub_viewpager");
        // The day list holds Dina only, because Cora has no gift today.
        assertTrue(day, day.contains("Dina") && !day.contains("Cora"));
        tabs.click(tabs.main, "radioButton_sum");
        String all = tabs.texts("paper_sub_viewpager");
        // The sum list holds both users, with Cora's total of 90.
        assertTrue(all, all.contains("Cora") && all.contains("Dina") && all.contains("Charm 90"));
        String titles = tabs.texts("list_bar_tabs");
        String goddess = tabs.main.getString(com.raldedor.packet.R.string.rank_womengod_list);
        assertTrue(titles, titles.contains(goddess));
        tabs.clickText(goddess);
        // The goddess list ranks Dina, whose gift falls within its window.
        assertTrue(tabs.texts("paper_sub_viewpager"), tabs.texts("paper_sub_viewpager").contains("Dina"));
        // popularity has no gift records: today's list ranks by the stored value
        tabs.clickText(tabs.main.getString(com.raldedor.packet.R.string.rank_know_list));
        // Kim has knowValue 40 stored and no gift, yet appears on the popularity list.
        assertTrue(tabs.texts("paper_sub_viewpager"), tabs.texts("paper_sub_viewpager").contains("Kim"));
    }

    @Test
    public void aListWithNobodyOnItSaysSo() {
        Backend.get().reset();
        MainTabs tabs = MainTabs.open();
        tabs.select(2);
        // With no registered users, the rank list shows its empty message.
        assertTrue(tabs.texts("rv_user_list_duide"), tabs.texts("rv_user_list_duide").contains("Nobody is on this list yet"));
    }

    @Test
    public void aUsersGuardRankShowsTheTopGuardAndTheOthersByIntimacy() {
        Backend.get().reset();
        JSONObject ann = Accounts.registered(2, "Ann");
        JSONObject bob = Accounts.registered(1, "Bob");
        JSONObject carl = Accounts.registered(1, "Carl");
        // Bob gives Ann 100 intimacy and Carl gives her 30. The larger amount makes Bob her top
        // guard.
        backend.SocialEndpoints.addIntimacy(bob.getLongValue("uid"), ann.getLongValue("uid"), 100);
        backend.SocialEndpoints.addIntimacy(carl.getLongValue("uid"), ann.getLongValue("uid"), 30);
        MainTabs tabs = MainTabs.open();
        // Opens Ann's guard rank with an intent that carries only her uid, then waits up to 3 s
        // for the page and 1.5 s for it to load.
        ViewNavigator.getInstance().startView(ViewType.VGuardRank, tabs.main, IntentFactory.uidOnlyIntent(ann.getLongValue("uid")));
        EntityActivity page = tabs.app.waitFor(EntityActivity.class, 3000);
        tabs.settle(1500);
        String top = tabs.texts(page, "layout_guard_and_user");
        assertTrue(top, top.contains("Bob") && top.contains("100"));
        String others = tabs.texts(page, "rv_list");
        // The list holds the other guards. The top guard is shown above it and is left out of the
        // list.
        assertTrue(others, others.contains("Carl") && !others.contains("Bob"));
    }

    @Test
    public void myGuardiansAndTheUsersIGuardAreListedApart() {
        Backend.get().reset();
        JSONObject me = Accounts.signedIn(2, "Ann");
        JSONObject bob = Accounts.registered(1, "Bob");
        JSONObject dave = Accounts.registered(1, "Dave");
        // Bob guards Ann with 80 intimacy, and Ann guards Dave with 20. Only the first of these
        // makes a guardian of hers.
        backend.SocialEndpoints.addIntimacy(bob.getLongValue("uid"), me.getLongValue("uid"), 80);
        backend.SocialEndpoints.addIntimacy(me.getLongValue("uid"), dave.getLongValue("uid"), 20);
        MainTabs tabs = MainTabs.open(me);
        // The my-guardian page needs no intent, because it lists the signed-in user's relations.
        ViewNavigator.getInstance().startView(ViewType.VMyGuardian, tabs.main, null);
        EntityActivity page = tabs.app.waitFor(EntityActivity.class, 3000);
        tabs.settle(1500);
        String guardians = tabs.texts(page, "paper_sub_viewpager");
        // The first page lists Bob as a guardian, while Dave, whom Ann guards, appears only on the
        // other page.
        assertTrue(guardians, guardians.contains("Bob") && !guardians.contains("Dave"));
    }
}

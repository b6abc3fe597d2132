/*
 * Turns app-link strings into screen navigation. handleLinkFull and parseLinkTag check that a
 * string starts with an accepted scheme, read the URI host as a ServerTag name, and copy each
 * query parameter into an Intent as a string extra. navigateWithCallback dispatches on that tag
 * and reads the extras. Most branches depend on the running channel from PlatformContext.appName,
 * and several re-enter the dispatcher with a different tag. Tab targets come from getTabIndex and
 * are applied by openTab through the platform callback. The TextView helpers pass a view's
 * URLSpans to TextTagHelper, and toLinkHtml builds link markup under the fixed brand key.
 */
package com.torleto.client.tools.TextTagContext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.torleto.client.api.ApiRequests;
import com.torleto.client.constant.ActivityStackBase;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.Share.ShareConfig;
import com.torleto.client.model.Share.ShareTypeModel;
import com.torleto.client.model.notice2.Notice;
import com.torleto.client.task.dispatch.TaskSubmitter;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.SettingsNavigator;
import com.torleto.client.tools.ShareRouter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewClassType;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.BatteryOptimizationUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Routes app deep links (scheme://ServerTag?query) to their pages.
 */
public class DeepLinkRouter {

    /**
     * Returns the running app name, whereas getSchemePrefix is built from the fixed getBrandKey
     * value; isAppLink accepts both prefixes, so links built under either name are recognized.
     */
    public static String getScheme() {
        return PlatformContext.appName; // e.g. "doucaht", "doutui", "meiyue"
    }

    /** Generate HTML link tag: <doutui link="doutui://tag">text</doutui> */
    public static String toLinkHtml(ServerTag tag, String text) {
        String brand = getBrandKey();
        return "<" + brand + " link=\"" + getSchemePrefix() + tag.name() + "\">"
                + (text != null ? text : "") + "</" + brand + ">";
    }

    /** Return scheme prefix e.g. "doutui://" */
    public static String getSchemePrefix() {
        // Links built by toLinkHtml start with this prefix, and parseLinkTag later takes
        // everything between it and the query as the tag name.
        return getBrandKey() + "://";
    }

    /** Check if string is an app deep link — either the fixed link scheme or the current app scheme */
    public static boolean isAppLink(String str) {
        // str must be non-null, because startsWith on null throws; parseLinkTag and handleLinkFull
        // both check for null before calling this. Only the prefix is matched here, so an unknown
        // host still counts as an app link and is resolved later by parseTag.
        if (str.startsWith(getSchemePrefix())) return true;
        if (str.startsWith(getScheme() + "://")) return true;
        return false;
    }

    /**
     * Navigate to any ServerTag.
     * Main tabs are switched via the platform callback, all other tags open their pages.
     */
    public static void navigate(Context context, ServerTag tag, Object obj) {
        // Runs the same dispatch with a null callback, so no completion is reported.
        navigateWithCallback(context, tag, obj, null);
    }

    /**
     * Navigate with optional completion callback.
     * callback is invoked with 0 after a handled navigation action.
     */
    public static void navigateWithCallback(Context context, ServerTag tag, Object obj,
                                             IntEventCallback callback) {
        // Shared by several cases that take the caller's Intent from obj. It stays null when obj
        // is not an Intent, and those cases then skip opening their page.
        Intent intent = null;
        // Cases that end in break fall through to the completion callback at the bottom, even when
        // nothing was opened. Cases that return skip it, unless they pass the callback into a
        // recursive call that reports instead.
        switch (tag) {

            // ==================== Tab switches ====================
            case open_main_ta:
                // openTab switches the main page and clears the activity stack. Only the
                // isDoucahtChannel branch then posts an extra event carrying the nofince value, on
                // the fixed event channel.
                openTab(context, tag);
                if (isDoucahtChannel()) {
                    Intent tabIntent = new Intent();
                    tabIntent.putExtra("nofince", 173);
                    EventBus.getDefault().postTo(196, tabIntent);
                }
                break;
            case open_main_dynamic:
                openTab(context, tag);
                if (isDoucahtChannel()) {
                    Intent tabIntent = new Intent();
                    tabIntent.putExtra("nofince", 171);
                    EventBus.getDefault().postTo(196, tabIntent);
                } else if (isMeiyueChannel()) {
                    Intent tabIntent = new Intent();
                    tabIntent.putExtra("nofince", 171);
                    EventBus.getDefault().postTo(189, tabIntent);
                }
                break;
            // Each channel handles this tag differently: one opens a standalone recommend page,
            // one switches tabs, and one rebuilds the main screen through events. Any other
            // channel does nothing, but the callback still fires.
            case open_cpIndex:
                if (isDoucahtChannel()) {
                    Intent twoIntent = IntentFactory.typeFlagIntent(1);
                    ViewNavigator.getInstance().startView(ViewType.VDouTaRecommend, context, twoIntent);
                } else if (isMeiyueChannel()) {
                    openTab(context, tag);
                } else if (isDoutuiChannel()) {
                    // The stack is cleared before the events are posted. The first event carries
                    // the tab index of open_main_ta as its type, and the second selects a sub-tab
                    // through a separate event channel.
                    ActivityStackBase.getInstance().finishAll(false);
                    Intent ev = new Intent();
                    ev.putExtra("nofince", 171);
                    ev.putExtra("type", getTabIndex(ServerTag.open_main_ta));
                    EventBus.getDefault().postTo(169, ev);
                    Intent subTabIntent = new Intent();
                    subTabIntent.putExtra("nofince", 174);
                    EventBus.getDefault().postTo(172, subTabIntent);
                }
                break;
            case open_main_chat:
                openTab(context, tag);
                break;
            case open_main_community:
                // Only isDoucahtChannel reacts. For every other channel this case is a no-op that
                // still reports completion.
                if (isDoucahtChannel()) {
                    openTab(context, tag);
                    Intent tabIntent = new Intent();
                    tabIntent.putExtra("nofince", 170);
                    EventBus.getDefault().postTo(196, tabIntent);
                }
                break;
            case open_main_coteric:
                // On isMeiyueChannel this tag does nothing and breaks, so the callback still fires
                // with no page change.
                if (isMeiyueChannel()) {
                    break;
                }
                openTab(context, tag);
                if (isDoucahtChannel()) {
                    Intent tabIntent = new Intent();
                    tabIntent.putExtra("nofince", 172);
                    EventBus.getDefault().postTo(196, tabIntent);
                }
                break;
            case open_main_me:
                // Under isMeiyueChannel this opens a standalone page instead of a tab, because
                // getTabIndex has no entry for this tag there.
                if (isMeiyueChannel()) {
                    ViewNavigator.getInstance().startView(ViewType.VMainMe, context, null);
                } else {
                    openTab(context, tag);
                }
                break;
            case open_main_rank:
                // Each of the three channel helpers picks a different target. When none matches,
                // nothing happens.
                if (isMeiyueChannel()) {
                    ViewNavigator.getInstance().startView(ViewType.VMainRank, context, null);
                } else if (isDoutuiChannel()) {
                    ViewNavigator.getInstance().startView(ViewType.VRank, context, null);
                } else if (isDoucahtChannel()) {
                    openTab(context, tag);
                }
                break;

            case open_map:
                // The map page needs a caller-supplied Intent. Without one, no page opens and the
                // case just breaks.
                Intent mapIntent = null;
                if (obj != null && obj instanceof Intent) {
                    mapIntent = (Intent) obj;
                }
                if (mapIntent != null) {
                    // setClass rewrites the component on the caller's own Intent object. The
                    // (Activity) cast requires context to be an Activity, otherwise it throws
                    // ClassCastException; the other tags that cast below have the same
                    // precondition.
                    mapIntent.setClass(context, PlatformContext.getInstance().callback.getViewClass(ViewClassType.MapLocationShow));
                    ((Activity) context).startActivity(mapIntent);
                }
                break;
            case open_location_select:
                // Unlike open_map, a missing Intent is replaced by an empty one, so the selector
                // always opens. Its result comes back to the calling Activity under request code
                // 182.
                Intent locIntent = null;
                if (obj != null && obj instanceof Intent) {
                    locIntent = (Intent) obj;
                } else {
                    locIntent = new Intent();
                }
                locIntent.setClass(context, PlatformContext.getInstance().callback.getViewClass(ViewClassType.MapLocationSelect));
                ((Activity) context).startActivityForResult(locIntent, 182);
                break;
            case ui_coteric_paper_detail:
                // This tag is ignored on isMeiyueChannel and otherwise needs an Intent. Without
                // one, nothing opens.
                if (isMeiyueChannel()) break;
                if (obj != null && obj instanceof Intent) {
                    intent = (Intent) obj;
                }
                if (intent != null) {
                    ViewNavigator.getInstance().startView(ViewType.ATopicPaperDetail, context, intent);
                }
                break;
            case ui_finePush_detail:
                // instanceof is false for null, so a missing obj skips the page here without a
                // separate null check.
                if (obj instanceof Intent) {
                    ViewNavigator.getInstance().startView(ViewType.APaperDetail, context, (Intent) obj);
                }
                break;
            case ui_user_dynamic_detail:
            // Both tags share one detail page and pass the caller's Intent through unchanged.
            case ui_dynamic_paper_detail:
                if (obj != null && obj instanceof Intent) {
                    intent = (Intent) obj;
                }
                if (intent != null) {
                    ViewNavigator.getInstance().startView(ViewType.ADynamicPaperDetail, context, intent);
                }
                break;
            case ui_user_album_photo:
                if (obj != null && obj instanceof Intent) {
                    intent = (Intent) obj;
                }
                if (intent != null) {
                    // The three album cases open the same AAlbumItemDetail page. They differ only
                    // in the integer type extra written into the caller's Intent: 1, 2 or 3.
                    intent.putExtra("type", 1);
                    ViewNavigator.getInstance().startView(ViewType.AAlbumItemDetail, context, intent);
                }
                break;
            case ui_user_album_video:
                if (obj != null && obj instanceof Intent) {
                    intent = (Intent) obj;
                }
                if (intent != null) {
                    intent.putExtra("type", 2);
                    ViewNavigator.getInstance().startView(ViewType.AAlbumItemDetail, context, intent);
                }
                break;
            case ui_user_album_sound:
                if (obj != null && obj instanceof Intent) {
                    intent = (Intent) obj;
                }
                if (intent != null) {
                    intent.putExtra("type", 3);
                    ViewNavigator.getInstance().startView(ViewType.AAlbumItemDetail, context, intent);
                }
                break;

            case ui_work_user_list:
                if (obj != null && obj instanceof Intent) {
                    intent = (Intent) obj;
                }
                if (intent != null) {
                    ViewNavigator.getInstance().startView(ViewType.VWorkUserList, context, intent);
                }
                break;

            // ==================== 充值/VIP ====================
            case open_recharge:
                // The recharge page opens even when obj is not an Intent; it then receives a null
                // Intent.
                Intent rechargeIntent = null;
                if (obj != null && obj instanceof Intent) {
                    rechargeIntent = (Intent) obj;
                }
                ViewNavigator.getInstance().startView(ViewType.AMoneyRecharge, context, rechargeIntent);
                break;
            case open_vip:
                // Example: a link with type=1 and no target, on isMeiyueChannel, gets vipType 2
                // and is handed to ShareRouter. A link with target=go, or with type missing,
                // unparseable or 0, skips that and opens AMemberRecharge. Because the values
                // arrive as string extras, type is parsed with a fallback of 0.
                Intent vipIntent = null;
                if (obj != null && obj instanceof Intent) {
                    vipIntent = (Intent) obj;
                }
                int vipType = 0;
                String target = null;
                if (vipIntent != null) {
                    target = vipIntent.getStringExtra("target");
                    vipType = StringUtils.parseIntegerOr(vipIntent.getStringExtra("type"), 0);
                }
                // This is true for any target other than exactly "go", including a missing one.
                if (StringUtils.isEmptySafe(target) || !"go".equals(target)) {
                    if (vipType > 0) {
                        // meiyue 下 type=1 改为 type=2
                        if (isMeiyueChannel() && vipType == 1) {
                            vipType = 2;
                        }
                        // vipIntent cannot be null here, because vipType only becomes positive
                        // when it was read from vipIntent.
                        String vipTitle = vipIntent.getStringExtra("title");
                        ShareRouter.ShareState state = new ShareRouter.ShareState();
                        state.context = context;
                        state.type = vipType;
                        if (!StringUtils.isEmptySafe(vipTitle)) {
                            state.extra = vipTitle;
                        }
                        // break skips the AMemberRecharge launch below, but the completion
                        // callback still runs.
                        ShareRouter.dispatchTag(vipIntent, ServerTag.open_vip, state);
                        break;
                    }
                }
                if (vipIntent != null) {
                    // target is removed before the caller's Intent is forwarded, so the recharge
                    // page never receives it.
                    vipIntent.removeExtra("target");
                }
                ViewNavigator.getInstance().startView(ViewType.AMemberRecharge, context, vipIntent);
                break;

            // ==================== 登录/注册 ====================
            case open_login_reg:
                Intent regIntent = null;
                if (obj != null && obj instanceof Intent) {
                    regIntent = (Intent) obj;
                }
                // Both branches start a page for a result and cast context to Activity. The
                // request code (175 or 173) tells the caller's onActivityResult which flow
                // returned.
                if (isDoutuiChannel()) {
                    ViewNavigator.getInstance().startViewForResult(ViewType.VLoginReg, (Activity) context, regIntent, 175);
                } else {
                    ViewNavigator.getInstance().startClassForResult(PlatformContext.getInstance().callback.getViewClass(ViewClassType.UiNewRegisiterGroup), (Activity) context, regIntent, 173);
                }
                break;
            case open_login:
                // doutui: 走登录页，其他渠道走注册页
                if (isDoutuiChannel()) {
                    Intent loginIntent = null;
                    if (obj != null && obj instanceof Intent) {
                        loginIntent = (Intent) obj;
                    }
                    ViewNavigator.getInstance().startViewForResult(ViewType.VLogin, (Activity) context, loginIntent, 168);
                } else {
                    // obj is ignored on this path, and a fresh Intent from IntentFactory is routed
                    // through open_new_reg. The method returns afterwards, so this call's callback
                    // never fires for open_login.
                    navigate(context, ServerTag.open_new_reg, IntentFactory.sourceIndexObjAltIntent(0, 0, null));
                }
                return;
            case open_reg:
            case open_new_reg:
                Intent newRegIntent = null;
                if (obj != null && obj instanceof Intent) {
                    newRegIntent = (Intent) obj;
                }
                // open_reg and open_new_reg share this launch, and it is also where open_login
                // ends up outside isDoutuiChannel. The request code 173 matches the open_login_reg
                // fallback.
                ViewNavigator.getInstance().startClassForResult(PlatformContext.getInstance().callback.getViewClass(ViewClassType.UiNewRegisiterGroup), (Activity) context, newRegIntent, 173);
                break;

            // ==================== 相册选择 ====================
            case open_photo:
            case open_image:
                Intent photoIntent = null;
                if (obj != null && obj instanceof Intent) {
                    photoIntent = (Intent) obj;
                }
                // open_photo and open_image share this gallery launch with request code 176, and
                // the Intent may be null.
                ViewNavigator.getInstance().startViewForResult(ViewType.AGALLERY, (Activity) context, photoIntent, 176);
                break;

            // ==================== 圈子相关 ====================
            case ui_coteric_topic:
                // This case is skipped on isMeiyueChannel, like the other topic/paper cases.
                // Elsewhere the page opens even without an Intent.
                if (isMeiyueChannel()) break;
                Intent coteIntent1 = null;
                if (obj != null && obj instanceof Intent) {
                    coteIntent1 = (Intent) obj;
                }
                ViewNavigator.getInstance().startView(ViewType.VCoterieTopicIndex, context, coteIntent1);
                break;

            // ==================== 聊天 ====================
            case open_chat:
                // Chat needs the caller's Intent; with no Intent nothing opens, but the callback
                // still fires.
                if (obj != null && obj instanceof Intent) {
                    Intent chatIntent = (Intent) obj;
                    ViewNavigator.getInstance().startView(ViewType.AChating, context, chatIntent);
                }
                break;

            // ==================== 用户信息 ====================
            case open_userInfo:
                if (obj != null && obj instanceof Intent) {
                    Intent userInfoIntent = (Intent) obj;
                    ViewNavigator.getInstance().startView(ViewType.VShowUserInfo, context, userInfoIntent);
                } else {
                    // 默认查看自己的信息
                    Intent defaultIntent = IntentFactory.idIndexIntent(UserSession.userId, 0);
                    // With no Intent, this re-enters the dispatcher for the user's own profile at
                    // index 0. The callback is forwarded and the method returns, so completion is
                    // reported exactly once, from the inner call.
                    navigateWithCallback(context, ServerTag.open_userInfo, defaultIntent, callback);
                    return;
                }
                break;

            // ==================== 数据页 ====================
            case open_billingLog:
                // Each of these cases opens the same VReadData page, chosen by the integer given
                // to IntentFactory.nofinceIntent. Two tags can share a value; open_userLevelRemark
                // and open_levelRemark both pass 15.
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(8));
                break;
            case open_goldBeanRemark:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(7));
                break;
            case open_rechargeRemark:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(3));
                break;
            case open_extProfitRemark:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(9));
                break;
            case open_agreement:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(1));
                break;
            case open_help:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(2));
                break;
            case open_disclaimer:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(10));
                break;
            case open_function:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(6));
                break;
            case open_contact:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(5));
                break;
            case open_user_routine_task:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(17));
                break;
            case open_userLevelRemark:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(15));
                break;
            case open_dynamic_rule:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(18));
                break;
            case ui_callMissTip:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(25));
                break;
            case open_dynamic_rule_case:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(23));
                break;
            case open_coterie_rule_case:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(26));
                break;
            case open_share:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(21));
                break;
            case open_seek_god:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(19));
                break;
            case open_seek_goddess:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(20));
                break;
            case open_mark_money:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(20));
                break;

            case open_userLevelInfo:
                // uid arrives as a string. "abc" parses to -1 and a missing obj leaves 0, and both
                // fall back to the signed-in user's id.
                long uid1 = 0;
                if (obj != null && obj instanceof Intent) {
                    uid1 = StringUtils.parseLongOr(((Intent) obj).getStringExtra("uid"), -1);
                }
                if (uid1 <= 0) {
                    uid1 = UserSession.userId;
                }
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.uidIntent(uid1));
                break;
            case open_vipPrivilegItemInfo:
                // The id must parse to a positive number. A missing or unparseable id opens
                // nothing, yet the callback still fires.
                long rightId = 0;
                if (obj != null && obj instanceof Intent) {
                    rightId = StringUtils.parseLongOr(((Intent) obj).getStringExtra("id"), 0);
                }
                if (rightId > 0) {
                    ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.idStringIntent(rightId));
                }
                break;

            // ==================== 系统 ====================
            case open_selectSystemPhoto:
                // An empty Intent is created when none is given. The album result returns to the
                // calling Activity under request code 170.
                if (obj != null && obj instanceof Intent) {
                    intent = (Intent) obj;
                } else {
                    intent = new Intent();
                }
                intent.setClass(context, PlatformContext.getInstance().callback.getViewClass(ViewClassType.PhotoAlbumActivity));
                ((Activity) context).startActivityForResult(intent, 170);
                break;
            case open_feedback:
                // Opens the property page with IntentFactory.modelTwoIntent; obj is not read.
                Intent feedbackIntent = IntentFactory.modelTwoIntent();
                ViewNavigator.getInstance().startView(ViewType.AProperty, context, feedbackIntent);
                break;
            case ui_bulletin:
                Intent bulletinIntent = IntentFactory.nofinceIntent(11);
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, bulletinIntent);
                break;
            case open_userCard:
                Intent userCardIntent = null;
                if (obj != null && obj instanceof Intent) {
                    userCardIntent = (Intent) obj;
                }
                // The login check runs with these fixed flags and count. The edit page is then
                // started with no extras as soon as requireLogin returns.
                boolean mustGender = true;
                boolean mustBirth = true;
                int topNum = 3;
                UserSession.requireLogin(context, mustGender, mustBirth, topNum);
                ViewNavigator.getInstance().startView(ViewType.VUserInfoEdit, context, null);
                break;
            case open_browser:
                try {
                    // The link comes from the "url" extra when obj is an Intent, or from obj
                    // itself when it is a String. An empty link opens nothing.
                    String link = "";
                    if (obj != null) {
                        if (obj instanceof Intent) {
                            intent = (Intent) obj;
                        }
                        if (intent != null) {
                            link = intent.getStringExtra("url");
                        } else if (obj instanceof String) {
                            link = (String) obj;
                        }
                        Bundle extras = intent != null ? intent.getExtras() : null;
                        if (extras != null && extras.size() > 0) {
                            // Each pass removes the first of title, sign, stemp and wapSid still
                            // present. Any extras left afterwards are appended to the link as
                            // query parameters by ApiRequests.buildUrlWithBundle.
                            for (int i1 = 0; i1 < extras.size(); i1++) {
                                if (extras.containsKey("title")) {
                                    extras.remove("title");
                                } else if (extras.containsKey("sign")) {
                                    extras.remove("sign");
                                } else if (extras.containsKey("stemp")) {
                                    extras.remove("stemp");
                                } else if (extras.containsKey("wapSid")) {
                                    extras.remove("wapSid");
                                }
                            }
                        }
                        if (extras != null && extras.size() > 0) {
                            link = ApiRequests.buildUrlWithBundle(link, extras);
                        }
                    }
                    if (!TextUtils.isEmpty(link)) {
                        Intent temp = new Intent();
                        // ACTION_VIEW hands the link to whatever app handles it. If none does,
                        // startActivity throws, and the empty catch below ends the case silently.
                        temp.setAction(Intent.ACTION_VIEW);
                        temp.setData(android.net.Uri.parse(link));
                        context.startActivity(temp);
                    }
                } catch (Exception e) {
                }
                break;
            case open_url:
                try {
                    if (obj != null) {
                        if (obj instanceof Intent) {
                            intent = (Intent) obj;
                        }
                        // Extras are stripped of title, sign, stemp and wapSid in the same loop as
                        // open_browser, before the remaining extras are appended to the url.
                        Bundle data = intent != null ? intent.getExtras() : null;
                        if (data != null && data.size() > 0) {
                            for (int i = 0; i < data.size(); i++) {
                                if (data.containsKey("title")) {
                                    data.remove("title");
                                } else if (data.containsKey("sign")) {
                                    data.remove("sign");
                                } else if (data.containsKey("stemp")) {
                                    data.remove("stemp");
                                } else if (data.containsKey("wapSid")) {
                                    data.remove("wapSid");
                                }
                            }
                        }
                        String link1;
                        if (data != null && data.size() > 0) {
                            // Order of choice: the url with the remaining extras appended, then
                            // the plain "url" extra, then obj itself when it is a String.
                            link1 = ApiRequests.buildUrlWithBundle(intent.getStringExtra("url"), data);
                        } else if (intent != null) {
                            link1 = intent.getStringExtra("url");
                        } else {
                            link1 = obj instanceof String ? (String) obj : null;
                        }
                        if (intent != null) {
                            // A target of "blank" sends the link to an external viewer. Any other
                            // target opens it inside VReadData, using the title extra as the page
                            // title; that extra was read after the loop may already have removed
                            // it from the Bundle copy.
                            if ("blank".equals(intent.getStringExtra("target"))) {
                                Intent temp = new Intent();
                                temp.setAction(Intent.ACTION_VIEW);
                                temp.setData(android.net.Uri.parse(link1));
                                context.startActivity(temp);
                            } else {
                                String content = intent.getStringExtra("title");
                                Intent rdIntent = IntentFactory.urlIntent(content, link1);
                                ViewNavigator.getInstance().startView(ViewType.VReadData, context, rdIntent);
                            }
                        } else {
                            // A bare String link always opens in-app with no title.
                            if (obj instanceof String) {
                                Intent rdIntent = IntentFactory.urlIntent(null, link1);
                                ViewNavigator.getInstance().startView(ViewType.VReadData, context, rdIntent);
                            }
                        }
                    }
                } catch (Exception e) {
                }
                break;
            case ui_dial_num:
                try {
                    if (obj != null && obj instanceof Intent) {
                        Intent temp = (Intent) obj;
                    }
                } catch (Exception e) {

                }
                break;
            case open_auth_real:
                // 实名认证
                ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, context, null);
                break;
            case open_edit_header:
                // 修改头像
                ViewNavigator.getInstance().startView(ViewType.VUserUpdateHeader, context, null);
                break;
            case open_album_photo_list:
                // 相册
                long uid = 0;
                // The uid falls back to the signed-in user when missing or unparseable. Under
                // isDoutuiChannel the album is shown as index 1 of the user page through a
                // recursive call that receives the callback; otherwise a dedicated album page
                // opens.
                if (obj != null && obj instanceof Intent) {
                    uid = StringUtils.parseLongOr(((Intent) obj).getStringExtra("uid"), -1);
                }
                if (uid <= 0) {
                    uid = UserSession.userId;
                }
                if (isDoutuiChannel()) {
                    navigateWithCallback(context, ServerTag.open_userInfo, IntentFactory.idIndexIntent(uid, 1), callback);
                } else {
                    ViewNavigator.getInstance().startView(ViewType.VUserInfoAlbum, context, IntentFactory.uidWithEmptyNameIntent(uid));
                }
                // return skips the final callback, so completion is reported only on the
                // isDoutuiChannel path, through the forwarded call.
                return;
            case open_userdynamic_list:
                // 动态列表：打开自己的用户页 index=1
                long uid2 = 0;
                if (obj != null && obj instanceof Intent) {
                    uid2 = ((Intent) obj).getLongExtra("uid", 0);
                }
                if (uid2 <= 0) {
                    uid2 = UserSession.userId;
                }
                // navigate passes no callback to the inner call, and the break below lets this
                // call report completion once.
                navigate(context, ServerTag.open_userInfo, IntentFactory.idIndexIntent(UserSession.userId, 1));
                break;
            case open_invite:
                // 邀请好友 → open_share
                navigateWithCallback(context, ServerTag.open_share, null, callback);
                // Returning lets the forwarded callback fire once inside the open_share dispatch,
                // and not a second time here.
                return;
            case invite_public:
                // 邀请好友
                if (obj != null && obj instanceof Intent) {
                    // A ShareConfig is filled from the Intent's string extras and forced to the
                    // boardPanel type. Without an Intent, the platform share opens with a null
                    // config.
                    ShareConfig shareConfig = new ShareConfig();
                    Intent urlIntent1 = (Intent) obj;
                    shareConfig.setQrUrl(urlIntent1.getStringExtra("imgUrl"));
                    shareConfig.setTitle(urlIntent1.getStringExtra("url"));
                    shareConfig.setUrl(urlIntent1.getStringExtra("title"));
                    shareConfig.setImageUrl(urlIntent1.getStringExtra("resume"));
                    shareConfig.setContent(urlIntent1.getStringExtra("content"));
                    shareConfig.setMiniPath(urlIntent1.getStringExtra("sms"));
                    shareConfig.setType(ShareTypeModel.boardPanel);
                    PlatformContext.getInstance().callback.openShare(context, shareConfig);
                } else {
                    PlatformContext.getInstance().callback.openShare(context, null);
                }
                break;
            case invite_app:
                // 邀请好友
                if (obj != null && obj instanceof Intent) {
                    // Unlike invite_public, the share type is parsed from the type extra instead
                    // of being forced to boardPanel, and the sms extra is used as the mini path.
                    ShareConfig shareConfig = new ShareConfig();
                    Intent urlIntent2 = (Intent) obj;
                    shareConfig.setQrUrl(urlIntent2.getStringExtra("imgUrl"));
                    shareConfig.setTitle(urlIntent2.getStringExtra("url"));
                    shareConfig.setUrl(urlIntent2.getStringExtra("title"));
                    shareConfig.setImageUrl(urlIntent2.getStringExtra("resume"));
                    shareConfig.setContent(urlIntent2.getStringExtra("content"));
                    shareConfig.parseType(urlIntent2.getStringExtra("type"));
                    if (tag.equals(ServerTag.invite_app)) {
                        shareConfig.setMiniPath(urlIntent2.getStringExtra("sms"));
                        PlatformContext.getInstance().callback.openShare(context, shareConfig);
                    } else {
                        shareConfig.setType(ShareTypeModel.boardPanel);
                        PlatformContext.getInstance().callback.openShare(context, shareConfig);
                    }
                } else {
                    if (tag.equals(ServerTag.invite_app)) {
                        PlatformContext.getInstance().callback.openShare(context, null);
                    }
                }
                break;
            case open_user_topic_paper_list:
                // Both topic-publishing cases do nothing on isMeiyueChannel. Elsewhere they open
                // their page with no extras.
                if (isMeiyueChannel()) break;
                ViewNavigator.getInstance().startView(ViewType.VMyPublishList, context, null);
                break;
            case publish_topic_paper:
                if (isMeiyueChannel()) break;
                ViewNavigator.getInstance().startView(ViewType.ACoterieContribute, context, null);
                break;
            case publish_dynamic:
                ViewNavigator.getInstance().startView(ViewType.ADynamicContribute, context, null);
                break;
            case open_task_center:
                // 任务中心 → open_user_routine_task
                navigate(context, ServerTag.open_user_routine_task, null);
                break;
            case bind_invite_code:
                // 绑定邀请码（doutui 除外）
                if (!isDoutuiChannel()) {
                    ViewNavigator.getInstance().startView(ViewType.VInputInvitationCode, context, null);
                }
                break;
            case open_auth_ali:
                // 支付宝绑定
                ViewNavigator.getInstance().startView(ViewType.VBindAlipay, context, null);
                break;
            case open_auth_idcard:
                ViewNavigator.getInstance().startView(ViewType.VIdentity, context, null);
                break;
            case open_security:
                // 账号与安全
                ViewNavigator.getInstance().startView(ViewType.VSettingUserAndSafety, context, null);
                break;
            case open_freeback:
                // A non-Intent obj becomes an empty Intent, so type, source, key and content are
                // all null when passed to IntentFactory.mediaIntent.
                Intent freeIntent = obj instanceof Intent ? (Intent) obj : new Intent();
                String type = freeIntent.getStringExtra("type");
                String source = freeIntent.getStringExtra("source");
                String key = freeIntent.getStringExtra("key");
                String content2 = freeIntent.getStringExtra("content");
                ViewNavigator.getInstance().startView(ViewType.VFreeBack, context, IntentFactory.mediaIntent(type, source, key, content2));
                break;
            case open_memberagre:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(4));
                break;
            case open_userCard_voiceSign:
                ViewNavigator.getInstance().startView(ViewType.VUserUpdateSound, context, null);
                break;
            case open_levelRemark:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(15));
                break;
            case open_sys_permission:
                if (obj != null && obj instanceof Intent) {
                    // type "notice" opens notification settings. "white" checks the
                    // battery-optimization exemption and shows a tip if it is already granted, or
                    // requests it if not. Any other value, or no Intent, opens the general
                    // permission settings.
                    String risk = ((Intent) obj).getStringExtra("type");
                    if (risk != null && "notice".equals(risk)) {
                        // 通知权限
                        SettingsNavigator.openNotificationSettings(context);
                    } else if (risk != null && "white".equals(risk)) {
                        // 白名单权限
                        if (BatteryOptimizationUtils.isIgnoringBatteryOptimizations(context)) {
                            DialogHelper.showTip(context, UiUtils.getString(R.string.sys_open_white));
                        } else {
                            BatteryOptimizationUtils.requestIgnoreBatteryOptimizations(context);
                        }
                    } else {
                        SettingsNavigator.openPermissionSettings(context);
                    }
                } else {
                    SettingsNavigator.openPermissionSettings(context);
                }
                break;
            case dialog_sayHellow:
                if (obj != null && obj instanceof Intent) {
                    Intent sayHelloIntent = (Intent) obj;
                    // The uid string must parse to a positive number; otherwise no user is opened.
                    long uid5 = StringUtils.parseLongOr(sayHelloIntent.getStringExtra("uid"), 0L);
                    if (uid5 > 0) {
                        PlatformContext.getInstance().callback.openUser(context, uid5);
                    }
                }
                break;
            case open_talkConfig:
                ViewNavigator.getInstance().startView(ViewType.VUserSettingTalk, context, null);
                break;
            case open_cpInfo:
                // 我的名片
                ViewNavigator.getInstance().startView(ViewType.VMyCard, context, null);
                break;
            case open_user_wallet:
                // 我的钱包
                ViewNavigator.getInstance().startView(ViewType.VUserWillterIndex, context, null);
                break;
            case open_match_user:
                // 灵魂匹配
                ViewNavigator.getInstance().startView(ViewType.VSoulMatch, context, null);
                break;
            case open_category_user:
                // 分类用户列表
                if (obj != null && obj instanceof Intent) {
                    Intent catIntent = (Intent) obj;
                    // Both cate and title must be non-empty, or no list opens.
                    String cate = catIntent.getStringExtra("cate");
                    String catTitle = catIntent.getStringExtra("title");
                    if (!StringUtils.isEmptySafe(cate) && !StringUtils.isEmptySafe(catTitle)) {
                        ViewNavigator.getInstance().startView(ViewType.VOtherUserList, context,
                                IntentFactory.titleCateIntent(catTitle, cate));
                    }
                }
                break;
            case open_gift_weekrank:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(27));
                break;
            case open_robtask_center:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(28));
                break;
            case open_tag_index1:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(29));
                break;
            case open_tag_index2:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(30));
                break;
            case open_tag_index3:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(31));
                break;
            case open_tag_index4:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(32));
                break;
            case open_jifen_mall:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(33));
                break;
            case ui_close:
                // Finishes only the top activity on the stack; obj and context are not used.
                ActivityStackBase.getInstance().finishTop();
                break;
            case open_user_add_topic:
                if (isMeiyueChannel()) break;
                // Defaults to the signed-in user. A supplied but unparseable uid becomes -1 and
                // falls back in the same way.
                long uid3 = UserSession.userId;
                if (obj != null && obj instanceof Intent) {
                    uid3 = StringUtils.parseLongOr(((Intent) obj).getStringExtra("uid"), -1);
                    if (uid3 < 1) {
                        uid3 = UserSession.userId;
                    }
                }
                ViewNavigator.getInstance().startView(ViewType.VUserTopic, context,
                        IntentFactory.uidWithEmptyNameIntent(uid3));
                break;
            case open_specification:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(34));
                break;
            case appInside_openPrivacyPolicy:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(35));
                break;
            case open_gmc:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(36));
                break;
            case open_setSocial:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(37));
                break;
            case open_applyAnchor:
                ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(38));
                break;
            case dg_wvd:
                if (obj != null && obj instanceof Intent) {
                    Intent wvdIntent = (Intent) obj;
                    // A notice is submitted only when goulk is non-empty. Its level comes from the
                    // height extra and defaults to 0 when that does not parse.
                    String goulk = wvdIntent.getStringExtra("goulk");
                    if (!StringUtils.isEmptySafe(goulk)) {
                        int level = StringUtils.parseIntegerOr(wvdIntent.getStringExtra("height"), 0);
                        Notice notice = new Notice();
                        notice.text = goulk;
                        notice.level = level;
                        TaskSubmitter.submitTask(11, notice, true, false);
                    }
                }
                break;

            default:
                // Tags with no case, including NONE, do nothing and return without reporting
                // completion.
                return;
        }
        // Reached only by cases that break. Such a case reports 0 with the tag even when its guard
        // skipped every action.
        if (callback != null) {
            callback.onIntEvent(0, tag);
        }
    }

    /** Get SpannableString from a TextView (handles Html.fromHtml text) */
    public static SpannableString getSpannableText(TextView textView) {
        // The checks use exact class equality, so subclasses do not match. A SpannableString is
        // returned as is and a SpannedString is copied; any other class, including
        // SpannableStringBuilder, yields null, which handleTextLinks handles separately.
        return textView.getText().getClass().equals(SpannableString.class)
                ? (SpannableString) textView.getText()
                : (textView.getText().getClass().equals(SpannedString.class)
                ? new SpannableString(textView.getText())
                : (textView.getText().getClass().equals(CharSequence.class)
                ? (SpannableString) Html.fromHtml(textView.getText().toString())
                : null));
    }

    /** Resolve a ServerTag by its name; NONE when empty or unknown. */
    public static ServerTag parseTag(String host) {
        // Enum.valueOf matches exact, case-sensitive constant names. "open_vip" resolves, while
        // "OPEN_VIP", an empty string or null all give NONE.
        if (host == null || "".equals(host)) return ServerTag.NONE;
        ServerTag result = ServerTag.NONE;
        try {
            result = ServerTag.valueOf(ServerTag.class, host);
        } catch (IllegalArgumentException ex) {
            result = ServerTag.NONE;
        }
        return result;
    }

    /** Parse the protocol part of a link string. Returns NONE if not an app link. */
    public static ServerTag parseLinkTag(String url, Intent query) {
        // Example: prefix + "open_vip?type=1" resolves to ServerTag.open_vip and, when query is
        // given, adds the string extra type="1" to it. Strings without an accepted prefix, and any
        // parse failure, give NONE.
        if (url == null) return ServerTag.NONE;
        if (isAppLink(url)) {
            try {
                android.net.Uri uri = android.net.Uri.parse(url);
                if (query != null) {
                    Intent ex = uriQueryToIntent(uri);
                    if (ex != null) {
                        query.putExtras(ex);
                    }
                }
                // The tag name is the URI authority (host). A link carrying the name only in its
                // path resolves to NONE.
                String path = uri.getHost();
                ServerTag tag = parseTag(path);
                return tag;
            } catch (Exception e) {
                return ServerTag.NONE;
            }
        }
        return ServerTag.NONE;
    }

    /** Handle a deep link and navigate to the destination. Returns true if protocol handled. */
    public static boolean handleLink(Context context, String url, boolean jump, IntEventCallback callback) {
        // Never opens the home fallback, because fallbackUrl is false.
        return handleLinkFull(context, url, jump, false, callback);
    }

    /** Full version; optionally notifies the platform when a link could not be routed. */
    public static boolean handleLinkFull(Context context, String url, boolean jump, boolean fallbackUrl, IntEventCallback callback) {
        // Returns true for every app link, even when jump is false or the tag is unknown. Only
        // non-app strings, including null, return false.
        if (url == null) return false;
        if (isAppLink(url)) {
            try {
                android.net.Uri uri = android.net.Uri.parse(url);
                Intent query = uriQueryToIntent(uri);
                // With jump false, the query is parsed but nothing is dispatched; callers can use
                // this just to test whether a link belongs to the app.
                if (jump) {
                    ServerTag tag = parseTag(uri.getHost());
                    if (!tag.equals(ServerTag.NONE)) {
                        navigateWithCallback(context, tag, query, callback);
                        return true;
                    }
                }
            } catch (Exception e) {
                // parse error
            }
            // Reached only when routing did not happen, either because the tag was NONE or because
            // parsing or navigation threw. With both flags set, the platform home page opens
            // instead.
            if (jump && fallbackUrl) {
                PlatformContext.getInstance().callback.openHome(context);
            }
            return true;
        }
        return false;
    }

    /** Re-linkify a TextView's text with updated links */
    public static boolean handleTextLinks(Context context, TextView textView) {
        // Returns true only when TextTagHelper.linkifySpans reports a change, and only then is the
        // view's text replaced.
        boolean linkResult = false;
        SpannableString rtn = getSpannableText(textView);
        if (rtn == null) {
            // A SpannableStringBuilder is edited in place and then set back on the view. Other
            // unmatched text classes are left alone and return false.
            if (textView.getText().getClass().equals(SpannableStringBuilder.class)) {
                SpannableStringBuilder span = (SpannableStringBuilder) textView.getText();
                URLSpan[] spans = span.getSpans(0, span.length(), URLSpan.class);
                if (spans != null && spans.length > 0) {
                    linkResult = TextTagHelper.linkifySpans(context, span, spans);
                    if (linkResult) {
                        textView.setText(span);
                        return true;
                    }
                }
            }
            return false;
        } else {
            // The SpannableString path works on a new builder copy, so the original text is
            // replaced only when linkifying succeeds.
            SpannableStringBuilder span = new SpannableStringBuilder();
            URLSpan[] spans = rtn.getSpans(0, rtn.length(), URLSpan.class);
            if (spans != null && spans.length > 0) {
                span = new SpannableStringBuilder(rtn);
                linkResult = TextTagHelper.linkifySpans(context, span, spans);
            }
            if (linkResult) {
                textView.setText(span);
                return true;
            }
            return false;
        }
    }

    /** Build a linkified copy of a TextView's spannable text; null if it has none */
    public static SpannableStringBuilder buildTextLinks(Context context, TextView textView) {
        // The copy is returned even when there are no URLSpans and whatever linkifySpans returns.
        // null means getSpannableText could not supply spannable text.
        SpannableStringBuilder span = null;
        SpannableString rtn = getSpannableText(textView);
        if (rtn != null) {
            span = new SpannableStringBuilder(rtn);
            URLSpan[] spans = rtn.getSpans(0, rtn.length(), URLSpan.class);
            if (spans != null && spans.length > 0) {
                TextTagHelper.linkifySpans(context, span, spans);
            }
        }
        return span;
    }

    /** Parse URI query string into an Intent */
    public static Intent uriQueryToIntent(android.net.Uri uri) {
        // Returns null when the URI has no query keys. Every value is stored as a String, which is
        // why navigation cases read numbers with getStringExtra and parse them.
        Intent rtn = null;
        try {
            Set<String> names = getQueryKeys(uri);
            if (names != null && names.size() > 0) {
                rtn = new Intent();
                for (String key : names) {
                    // getQueryParameter returns the decoded first value for a key, so for repeated
                    // keys only the first occurrence is kept.
                    String value = uri.getQueryParameter(key);
                    rtn.putExtra(key, value);
                }
            }
        } catch (Exception ex) {
            // An exception is logged and not rethrown. The Intent filled so far, or null, is still
            // returned.
            AppLogs.logException(ex);
        }
        return rtn;
    }

    /** Extract query parameter keys from a URI */
    public static Set<String> getQueryKeys(android.net.Uri uri) {
        // Example: for "a=1&b&c=3", the first pass takes "a" (end 3, separator 1). The second pass
        // starts at 4, finds '=' at 7, past end 5, so it clamps the separator and takes "b". The
        // last pass takes "c" and stops at 10.
        String query = uri.getEncodedQuery();
        if (query == null) return Collections.emptySet();
        Set<String> names = new LinkedHashSet<>();
        int start = 0;
        do {
            int next = query.indexOf('&', start);
            int end = (next == -1) ? query.length() : next;
            int separator = query.indexOf('=', start);
            // A '=' found beyond the current segment belongs to a later pair, so a key with no
            // value runs to the '&'.
            if (separator > end || separator == -1) {
                separator = end;
            }
            String name = query.substring(start, separator);
            names.add(android.net.Uri.decode(name));
            // Skips the '&'. The loop runs at least once, so an empty encoded query contributes a
            // single empty key.
            start = end + 1;
        } while (start < query.length());
        // LinkedHashSet keeps first-seen order and collapses duplicate keys; the returned view
        // cannot be modified.
        return Collections.unmodifiableSet(names);
    }

    /**
     * 返回 ServerTag 在当前渠道主界面中的 tab 序号。
     *
     * @return tab 序号，-1 表示无对应 tab
     */
    public static int getTabIndex(ServerTag tag) {
        // Tags without a tab in the current channel fall out of the switches and return -1;
        // openTab still passes that value to openPage.
        if (tag.equals(ServerTag.NONE)) return -1;

        if (isMeiyueChannel()) {
            switch (tag) {
                case open_main_ta:          return 0;
                case open_main_dynamic:     return 1;
                case open_main_chat:        return 2;
                // Two tags map to index 1 here, so open_cpIndex switches to the same tab as
                // open_main_dynamic.
                case open_cpIndex:          return 1;
            }
        }
        else if (isDoucahtChannel()) {
            switch (tag) {
                case open_main_ta:        return 0;
                case open_main_dynamic:   return 1;
                // Three tags share tab 1 in this channel.
                case open_main_coteric:   return 1;
                case open_main_community: return 1;
                case open_main_rank:      return 2;
                case open_main_chat:      return 3;
                case open_main_me:        return 4;
            }
        }
        else if (isDoutuiChannel()) {
            // doutui tab 序号按 ServerTag 的枚举序号映射
            switch (tag.ordinal()) {
                // This branch matches raw enum ordinals, so inserting, removing or reordering
                // ServerTag constants before these positions changes which tags map to which tab.
                case 88: return 3;
                case 86: return 1;
                case 84: return 4;
                case 85: return 2;
                case 87: return 0;
            }
        }
        // Also returned when appName matches none of the three channel helpers.
        return -1;
    }

    /** Check if current channel is doucaht */
    private static boolean isDoucahtChannel() {
        // A null appName makes all three helpers false, and every channel-specific branch in the
        // dispatcher is skipped.
        return "doucaht".equals(PlatformContext.appName);
    }

    /** Check if current channel is doutui */
    private static boolean isDoutuiChannel() {
        return "doutui".equals(PlatformContext.appName);
    }

    /** Check if current channel is meiyue */
    private static boolean isMeiyueChannel() {
        return "meiyue".equals(PlatformContext.appName);
    }

    /**
     * Used by the main-tab cases. It resolves the index for the current channel, asks the platform
     * callback to show that page, and only then clears the activity stack without excluding
     * anything. context is used before the stack is cleared.
     */
    private static void openTab(Context context, ServerTag tag) {
        int index = getTabIndex(tag);
        PlatformContext.getInstance().callback.openPage(context, index);
        ActivityStackBase.getInstance().finishAll(false);
    }

    /**
     * 链接使用的固定 scheme 名。
     * 用于拼接 ServerTag URL 和 LINK HTML 标签。
     */
    public static String getBrandKey() {
        // Fixed regardless of PlatformContext.appName, so generated links keep the same scheme on
        // every channel, while getScheme follows the running app.
        return "doutui";
    }
}

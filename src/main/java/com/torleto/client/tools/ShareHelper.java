/*
 * Builds share payloads for the app's content types and sends them to WeChat, QQ, the share board
 * or SMS. prepareAndShare fills missing text from string resources and replaces the {Gender},
 * {InviteCode} and {Url} placeholders using the current user from ChatCache. It then hands the
 * config to shareByType. shareByType either builds a ShareConfig from an item, stats, album, user
 * or item-list model with the small text helpers above it, or takes a ready ShareConfig, and then
 * switches on the target type. WeChat targets go through a deferred EventDispatcher, QQ targets
 * need an Activity context, and getShareTargets lists the channels offered to the user.
 */
package com.torleto.client.tools;

import android.app.Activity;
import android.content.Context;

import com.raldedor.packet.R;
import com.raldedor.packet.wxapi.WXApiHelper;
import com.torleto.client.api.ApiRequests;
import com.torleto.client.constant.ChannelVersionGate;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.Share.ShareConfig;
import com.torleto.client.model.Share.ShareResult;
import com.torleto.client.model.Share.ShareTypeModel;
import com.torleto.client.model.album.AlbumItem;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.item.entity.ItemDetailList;
import com.torleto.client.model.item.entity.TopicInfo;
import com.torleto.client.model.feed.Stats;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.model.user.UserProfile;
import com.torleto.client.platform.share.QqShare;
import com.torleto.client.tools.ImageLoader.ImageSizeProvider;
import com.torleto.client.platform.device.SmsHelper;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.dialog.ShareBoardDialog;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;
import com.torleto.platform.tools.UiUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;

public class ShareHelper {


    /**
     * Falls back to the generic public share title when StringUtils.isEmptySafe reports the text
     * empty; otherwise the text is returned unchanged.
     */
    public static  String shareTitleOrPublic(String shareContentUrl){
        if(StringUtils.isEmptySafe(shareContentUrl)) {
            shareContentUrl = UiUtils.getString(R.string.share_public_title);
        }

        return  shareContentUrl;
    }

    /**
     * Same fallback as shareTitleOrPublic but with the app share title; prepareAndShare uses it
     * for the url field.
     */
    public static  String shareTitleOrApp(String shareContentUrl){
        if(StringUtils.isEmptySafe(shareContentUrl)) {
            shareContentUrl = UiUtils.getString(R.string.share_app_title);
        }

        return  shareContentUrl;
    }

    /**
     * Replaces every {Gender} token with the male wording when the session user's memberType is 2,
     * and with the female wording for any other value. Empty input is returned as is. replaceAll
     * takes a regex, so the braces are escaped.
     */
    public static  String  replaceGenderPlaceholder(String content){
        String shareContent = content;
        if (!StringUtils.isEmptySafe(shareContent)) {
            // The session user is looked up in ChatCache on every call, so the wording follows the
            // current member type.
            if(ChatCache.getInstance().getUser(UserSession.userId).memberType == 2) {
                shareContent = shareContent.replaceAll("\\{Gender\\}", UiUtils.getString(R.string.share_man_content));
            }else{
                shareContent = shareContent.replaceAll("\\{Gender\\}", UiUtils.getString(R.string.share_women_content));
            }
        }

        return  shareContent;
    }

    /**
     * Returns the app share URL from ApiRequests when content is empty; prepareAndShare calls it
     * with null to get that default.
     */
    public static  String shareUrlOrDefault(String content) {
        if (StringUtils.isEmptySafe(content)) {
            content = ApiRequests.getShareAppUrl();
        }
        return  content;
    }


    /**
     * Builds a header-sized image URL from the profile's nickname field; a null profile yields
     * null.
     */
    public static String getModelImage(UserProfile userProfile){
        String imageUrl = null;
        if(userProfile != null){
            imageUrl = ImageSizeProvider.getUserHeaderImageSize().buildUrl(0, userProfile.nickname);
        }

        return  imageUrl;
    }
    /**
     * With a named profile, formats share_coterie_paper_content with the name stripped of bracket
     * tags plus a second fragment, which is the share_coterie_paper_content3 text only when the
     * topic has a non-empty resume and empty otherwise. With no profile or no name, it uses the
     * fixed share_coterie_paper_content2 text.
     */
    public static String getCoterieContent(TopicInfo model, UserProfile profile){
        String content = null;
        if(profile != null && !StringUtils.isEmptySafe(profile.name)) {
            if(model != null && !StringUtils.isEmptySafe(model.resume)){
                content = UiUtils.formatString(R.string.share_coterie_paper_content,
                        Validator.stripBracketTags(profile.name),UiUtils.formatString(R.string.share_coterie_paper_content3));
            }else{
                content = UiUtils.formatString(R.string.share_coterie_paper_content, Validator.stripBracketTags(profile.name), "");
            }
        }else{
            content =  UiUtils.getString(R.string.share_coterie_paper_content2);
        }
        return  content;
    }

    /**
     * Picks the preview image: the first goods entry's url if any goods exist, otherwise the
     * target's nickname field, otherwise null. Example: stats with two goods uses goods.get(0).url
     * and ignores the target.
     */
    public static  String getArticleImage( Stats stats){
        String link = null;
        if(stats != null){
            if(stats.goods != null && stats.goods.size() > 0) {
                link = ImageSizeProvider.getUserHeaderImageSize().buildUrl(0, stats.goods.get(0).url);
            }else if(stats.target != null && !StringUtils.isEmptySafe(stats.target.nickname)) {
                link = ImageSizeProvider.getUserHeaderImageSize().buildUrl(0, stats.target.nickname);
            }
        }
        return  link;
    }
    /**
     * Formats share_userinfo_title with no arguments.
     */
    public static  String getUserInfoTitle(long personId){
        String temp = null;
        temp = UiUtils.formatString(R.string.share_userinfo_title);
        return   temp;
    }

    /**
     * Non-empty text is used with bracket tags stripped. Empty text falls back to a resource
     * string that depends on whether a profile is present.
     */
    public static  String getDynamicContent(String currentContent, UserProfile profile){
        String content = null;
        if(StringUtils.isEmptySafe(currentContent)) {
            if(profile != null) {
                content = UiUtils.formatString(R.string.share_dynamic_paper_content);
            }else{
                content = UiUtils.getString(R.string.share_dynamic_paper_content2);
            }
        }else{
            content = Validator.stripBracketTags(currentContent);
        }
        return  content;
    }

    /**
     * Picks the share title and, as a side effect, enables the config whenever stats has at least
     * one reward. Named stats give the stripped name; unnamed stats with rewards give
     * share_music_title; anything else, including null stats, gives share_public_title. config
     * must be non-null whenever stats has rewards.
     */
    public static  String getPaperTitle(Stats stats, ShareConfig config){
        String content = null;
        if (stats != null && !StringUtils.isEmptySafe(stats.name)) {
            if(stats.rewards != null && stats.rewards.size() > 0 ){
                config.setEnabled(true);
            }
            content = Validator.stripBracketTags(stats.name);
        } else if(stats != null && stats.rewards != null && stats.rewards.size() > 0) {
            config.setEnabled(true);
            content = UiUtils.getString(R.string.share_music_title);
        } else {
            content = UiUtils.getString(R.string.share_public_title);
        }
        return  content;
    }

    /**
     * Prefers a non-empty cover. Otherwise, for a positive albumId, it loads the user with that id
     * from ChatCache and uses its nickname field. Zero or negative ids return null without
     * touching the cache.
     */
    public static  String  getUserImage(String cover, long albumId){
        String content = null;
        if(!StringUtils.isEmptySafe(cover)){
            content = ImageSizeProvider.getUserHeaderImageSize().buildUrl(0, cover);
        }else if(albumId > 0) {
            UserDetail detail = ChatCache.getInstance().loadUser(albumId, true);
            content = ImageSizeProvider.getUserHeaderImageSize().buildUrl(0, detail.nickname);
        }
        return  content;
    }

    /**
     * Returns the title as given, or share_album_title if it is empty.
     */
    public static  String shareAlbumTitleOr(String title){
        String content = null;
        if(StringUtils.isEmptySafe(title)) {
            content = UiUtils.getString(R.string.share_album_title);
        }else{
            content = title;
        }

        return  content;
    }


    /**
     * Positive album ids get the formatted share_album_content; zero or negative ids get the
     * share_album_content2 text.
     */
    public static  String getAlbumContent(long albumId){
        String content = null;
        if(albumId > 0){
            content = UiUtils.formatString(R.string.share_album_content);
        }else{
            content = UiUtils.getString(R.string.share_album_content2);
        }

        return  content;
    }

    /**
     * Wraps a non-empty image reference in a header-sized URL; empty input gives null.
     */
    public static  String getImageUrl(String content){
        String imageUrl = null;
        if(!StringUtils.isEmptySafe(content)){
            imageUrl = ImageSizeProvider.getUserHeaderImageSize().buildUrl(0, content);
        }
        return  imageUrl;
    }

    /**
     * The title only selects which resource to use, and its text is not inserted into the result.
     */
    public static  String getTopicTitle(String title){
        String content = null;
        if(!StringUtils.isEmptySafe(title)){
            content = UiUtils.formatString(R.string.share_coterie_topic_title);
        }else{
            content = UiUtils.getString(R.string.share_coterie_topic_title2);
        }
        return  content;
    }

    /**
     * Falls back in three steps. Non-empty content selects share_coterie_topic_content; otherwise
     * a non-empty title is used with bracket tags stripped; otherwise share_coterie_topic_title is
     * used. shareByType passes empty content, so there the title decides.
     */
    public static  String getTopicContent(String content,String title){
        String text = null;
        if(!StringUtils.isEmptySafe(content)){
            text = UiUtils.formatString(R.string.share_coterie_topic_content);
        }else if(!StringUtils.isEmptySafe(title)) {
            text = Validator.stripBracketTags(title);
        }else{
            text = UiUtils.formatString(R.string.share_coterie_topic_title);
        }


        return  text;
    }


    /**
     * Resolves module to a ShareConfig and routes it to the channel named by type. Recognised
     * models are converted field by field, and a ShareConfig passes through unchanged. Any other
     * module leaves the config null.
     */
    public static void shareByType(final Context context, ShareTypeModel type, Object module){
        final ShareConfig shareConfig;

        if(module instanceof ItemDetail){
            shareConfig = new ShareConfig();
            ItemDetail userProfile = (ItemDetail) module;
            // In each model branch the share link goes into title, the image into qrUrl and the
            // heading text into url. Each model passes its own code to buildShareLink: 1 item, 2
            // stats, 3 album, 4 item list, 5 user.
            shareConfig.setTitle(ApiRequests.buildShareLink(1, userProfile.id));
            shareConfig.setQrUrl(getModelImage(userProfile.price));
            shareConfig.setUrl(shareTitleOrPublic(userProfile.title));

            // imageUrl and content receive the same description text here, as in the album, user
            // and item-list branches.
            shareConfig.setImageUrl(getCoterieContent(userProfile.meta, userProfile.price));
            shareConfig.setContent(getCoterieContent(userProfile.meta, userProfile.price));

        }else if(module instanceof Stats) {
            shareConfig = new ShareConfig();
            Stats stats = (Stats) module;
            shareConfig.setTitle(ApiRequests.buildShareLink(2, stats.createTime));
            shareConfig.setQrUrl(getArticleImage(stats));
            // getPaperTitle may enable this config when the stats carry rewards, so the config
            // must be created before this call.
            shareConfig.setUrl(getPaperTitle(stats, shareConfig));

            // Unlike the other branches, imageUrl and content come from different fields: nickname
            // for imageUrl and name for content, both with target as the profile.
            shareConfig.setImageUrl(getDynamicContent(stats.nickname, stats.target));
            shareConfig.setContent(getDynamicContent(stats.name, stats.target));
        }else if(module instanceof AlbumItem) {
            shareConfig = new ShareConfig();
            AlbumItem albumItem = (AlbumItem) module;
            shareConfig.setTitle(ApiRequests.buildShareLink(3, albumItem.id));
            // mediaUrl is preferred as the image; without it, albumId is used to load a user from
            // ChatCache.
            shareConfig.setQrUrl(getUserImage(albumItem.mediaUrl, albumItem.albumId));
            shareConfig.setUrl(shareAlbumTitleOr(albumItem.title));

            shareConfig.setImageUrl(getAlbumContent(albumItem.albumId));
            shareConfig.setContent(getAlbumContent(albumItem.albumId));
        }else if(module instanceof UserDetail) {
            shareConfig = new ShareConfig();
            UserDetail userDetail = (UserDetail) module;
            shareConfig.setTitle(ApiRequests.buildShareLink(5, userDetail.timestamp));
            // An empty cover sends getUserImage to the cache lookup by timestamp when the
            // timestamp is positive.
            shareConfig.setQrUrl(getUserImage("", userDetail.timestamp));
            shareConfig.setUrl(getUserInfoTitle(userDetail.timestamp));

            shareConfig.setImageUrl(UiUtils.getString(R.string.share_content_hint));
            shareConfig.setContent(UiUtils.getString(R.string.share_content_hint));
        }else if(module instanceof ItemDetailList){
            shareConfig = new ShareConfig();
            ItemDetailList topicInfo = (ItemDetailList) module;
            shareConfig.setTitle(ApiRequests.buildShareLink(4, topicInfo.id));
            shareConfig.setQrUrl(getImageUrl(topicInfo.icoUrl));
            shareConfig.setUrl(getTopicTitle(topicInfo.title));

            // Empty content makes getTopicContent use the stripped title, or the topic title
            // resource when the title is empty too.
            shareConfig.setImageUrl(getTopicContent("", topicInfo.title));
            shareConfig.setContent(getTopicContent("", topicInfo.title));
        }else if(module instanceof ShareConfig){
            shareConfig = (ShareConfig) module;
        }else{
            shareConfig = null;
        }

        // boardPanel and app both open the share board with the config. The two WeChat cases
        // differ only in the boolean passed to shareWebpage: false for friend and true for circle.
        switch (type){
            case boardPanel:
            case app:
                ShareBoardDialog boardDialog = new ShareBoardDialog(context);
                boardDialog.setShareCallback(shareConfig);
                boardDialog.show();
                break;
            case weixinFirnd:

                // Context and config travel in the message's second and third slots and are cast
                // back in onEvent, so the slots set here must match the casts there.
                EventMessage message = new EventMessage();
                message.setSecond(context);
                message.setThird(shareConfig);

                EventDispatcher dispatcher = new EventDispatcher();
                dispatcher.enqueueDeferred(message);
                // The callback is set before dispatchDeferred is called; keep that order when
                // editing.
                dispatcher.setCallback(new EventCallback() {
                    @Override
                    public void onEvent(EventMessage d) {
                        Context context = (Context) d.getSecond();
                        ShareConfig shareConfig = (ShareConfig) d.getThird();
                        // A count of 0 falls back to R.drawable.icon; any other count is passed in
                        // the icon position.
                        WXApiHelper.shareWebpage(context, shareConfig.getCount() == 0 ? R.drawable.icon : shareConfig.getCount(), shareConfig.getTitle(), shareConfig.getUrl(), shareConfig.getImageUrl(), false,  shareConfig.getQrUrl(), shareConfig.isEnabled());
                    }
                });
                dispatcher.dispatchDeferred();

                break;
            case weixinCircle:
                EventMessage eventMessage = new EventMessage();
                eventMessage.setSecond(context);
                eventMessage.setThird(shareConfig);

                EventDispatcher eventDispatcher = new EventDispatcher();
                eventDispatcher.enqueueDeferred(eventMessage);
                eventDispatcher.setCallback(new EventCallback() {
                    @Override
                    public void onEvent(EventMessage d) {
                        Context context = (Context) d.getSecond();
                        ShareConfig shareConfig = (ShareConfig) d.getThird();
                        WXApiHelper.shareWebpage(context, shareConfig.getCount()==0 ? R.drawable.icon : shareConfig.getCount(), shareConfig.getTitle(), shareConfig.getUrl(), shareConfig.getImageUrl(), true, shareConfig.getQrUrl(), shareConfig.isEnabled());
                    }
                });
                eventDispatcher.dispatchDeferred();
                break;
            case qq:
                // Both QQ cases cast the context to Activity, so callers choosing qq or qqzone
                // must pass an Activity.
                QqShare.getInstance().shareToQQ((Activity)context, shareConfig.getQrUrl(),shareConfig.getTitle(), shareConfig.getUrl(), shareConfig.getImageUrl());
                break;
            case qqzone:
                QqShare.getInstance().shareToQzone((Activity)context, shareConfig.getQrUrl(),shareConfig.getTitle(), shareConfig.getUrl(), shareConfig.getImageUrl());
                break;
            case sms:

                // The SMS text comes from miniPath and is sent only when non-empty and at most 140
                // characters long, measured before {Gender} is replaced. Example: a 141-character
                // miniPath sends nothing.
                if(!StringUtils.isEmptySafe(shareConfig.getMiniPath())){
                    if(shareConfig.getMiniPath().length() <= 140){
                        SmsHelper.sendSms(context,  replaceGenderPlaceholder(shareConfig.getMiniPath()));
                    }
                }
                break;
        }
    }


    /**
     * Completes a null or partial config before sharing. Missing url, content, imageUrl and title
     * get app defaults, and {Gender} is resolved from the session user's memberType. A non-null
     * config passed in is modified in place, then sent to shareByType with its own type.
     */
    public static  void  prepareAndShare(final Context context, ShareConfig shareConfig) {

        ShareConfig shareConfig1 = shareConfig;

        if(shareConfig1 == null){
            shareConfig1 = new ShareConfig();
        }

        shareConfig1.setUrl(shareTitleOrApp( shareConfig1.getUrl()));

        // Loads the session user from ChatCache; its memberType decides the gender wording for
        // content, imageUrl and miniPath.
        UserDetail detail = ChatCache.getInstance().loadUser(UserSession.userId, true);

        String content = null;
        if(StringUtils.isEmptySafe(shareConfig1.getContent())) {
            content = UiUtils.getString(R.string.share_app_content);
        }else{
            content = shareConfig1.getContent();
        }



        // The imageUrl slot carries text here, defaulting to share_app_remuse, and gets the same
        // {Gender} replacement as content.
        String remuse = null;
        if(StringUtils.isEmptySafe(shareConfig1.getImageUrl())) {
            remuse = UiUtils.getString(R.string.share_app_remuse);
        }else{
            remuse = shareConfig1.getImageUrl();
        }


        if(detail.memberType == 2) {
            content = content.replaceAll("\\{Gender\\}", UiUtils.getString(R.string.share_man_content));
            remuse = remuse.replaceAll("\\{Gender\\}", UiUtils.getString(R.string.share_man_content));
        }else{
            content = content.replaceAll("\\{Gender\\}", UiUtils.getString(R.string.share_women_content));
            remuse = remuse.replaceAll("\\{Gender\\}", UiUtils.getString(R.string.share_women_content));
        }


        // miniPath is only rewritten when present, so an empty miniPath stays empty and the SMS
        // branch skips it.
        String miniPath = null;
        if(!StringUtils.isEmptySafe(shareConfig1.getMiniPath())) {

            miniPath = shareConfig1.getMiniPath();
            if(detail.memberType == 2) {
                miniPath = miniPath.replaceAll("\\{Gender\\}", UiUtils.getString(R.string.share_man_content));
            }else{
                miniPath = miniPath.replaceAll("\\{Gender\\}", UiUtils.getString(R.string.share_women_content));
            }

            shareConfig1.setMiniPath(miniPath);
        }


        // Only content gets these two replacements, not imageUrl or miniPath. Example: user id 42
        // and content "code {InviteCode} at {Url}" become "code 42 at " followed by the app share
        // URL.
        shareConfig1.setContent(content.replaceAll("\\{InviteCode\\}", String.valueOf(UserSession.userId)).replaceAll("\\{Url\\}", shareUrlOrDefault(null)));

        shareConfig1.setImageUrl(remuse);
        // An empty title falls back to the app share URL, since title is the slot that carries the
        // link in shareByType.
        if(StringUtils.isEmptySafe(shareConfig1.getTitle())) {
            shareConfig1.setTitle(ApiRequests.getShareAppUrl());
        }

        // Passing the config itself makes shareByType take its ShareConfig pass-through branch.
        shareByType(context, shareConfig1.getType(), shareConfig1);
    }

    /**
     * 可用的分享渠道
     */
    public static ArrayList<ShareResult> getShareTargets() {
        // Builds the channel list in display order: WeChat friend, WeChat circle, then QQ. Each
        // ShareResult pairs a label, an icon drawable, the Umeng SHARE_MEDIA value and the
        // ShareTypeModel that shareByType switches on.
        ArrayList<ShareResult> shretModels = new ArrayList<>();

        ShareResult shareResult = null;
        shareResult = new ShareResult();
        shareResult.message = UiUtils.getString(R.string.umeng_socialize_text_weixin_key);
        shareResult.code = R.drawable.umeng_socialize_wechat;
        shareResult.extra = SHARE_MEDIA.WEIXIN;
        shareResult.type = ShareTypeModel.weixinFirnd;
        shretModels.add(shareResult);

        shareResult = new ShareResult();
        shareResult.message = UiUtils.getString(R.string.umeng_socialize_text_weixin_circle_key);
        shareResult.code = R.drawable.umeng_socialize_wxcircle;
        shareResult.extra = SHARE_MEDIA.WEIXIN_CIRCLE;
        shareResult.type = ShareTypeModel.weixinCircle;
        shretModels.add(shareResult);

        // When ChannelVersionGate.isChannel1016() is false, QQ is always listed; when it is true,
        // QQ is listed only if it is installed.
        if ((!ChannelVersionGate.isChannel1016()) || QqShare.getInstance().isQqInstalled(PlatformContext.getApplication())) {
            shareResult = new ShareResult();
            shareResult.message = UiUtils.getString(R.string.umeng_socialize_text_qq_key);
            shareResult.code = R.drawable.umeng_socialize_qq;
            shareResult.extra = SHARE_MEDIA.QQ;
            shareResult.type = ShareTypeModel.qq;
            shretModels.add(shareResult);
        }

        return shretModels;
    }
}

/*
 * Converts server JSON for feed posts and orders into client model objects. parseFeed allocates a
 * ChatSessionInfo and hands it to fillFeed, which first fills the shared FeedItem fields through
 * fillFeedItem, then reads the poster from the nested userInfo object via
 * UserDetailParser.fillUserInfo and reconciles the two uid values. Every reader in this class
 * substitutes a default (0, 0.0 or empty string) for an absent key.
 */
package com.torleto.client.config2;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.model.article.ChatSessionInfo;
import com.torleto.client.model.article.FeedItem;
import com.torleto.client.model.classify.OrderInfo;
import com.torleto.client.model.user.UserProfile;
import com.torleto.platform.libs.JsonUtils;

public class FeedParser {

    /**
     * 发现动态
     */
    public static ChatSessionInfo parseFeed(JSONObject json) {
        // Returns null for null input or a failed fill; the fill can only fail when json is null,
        // so a non-null json always yields an object here.
        if (json != null) {
            ChatSessionInfo info = new ChatSessionInfo();
            return fillFeed(json, info) ? info : null;
        }
        return null;
    }

    /**
     * Fills info in place, reusing fillFeedItem because ChatSessionInfo is accepted as a FeedItem;
     * returns false without touching info when json is null.
     */
    public static boolean fillFeed(JSONObject json, ChatSessionInfo info){
        if(json != null && fillFeedItem(json, info)){
            info.content = JsonUtils.getStringOr(json, "address", "");
            info.sender = new UserProfile();

            UserDetailParser.fillUserInfo(info.sender, JsonUtils.getJsonObject(json, "userInfo"));
            // Keeps post and sender uid in step: a sender without a positive uid inherits the
            // post's uid, otherwise the sender's uid wins. Example: post uid 7 with userInfo uid
            // 42 ends with both at 42; post uid 7 with userInfo uid 0 sets the sender to 7.
            if(info.sender.timestamp <= 0){
                info.sender.timestamp = info.uid;
            } else {
                info.uid = info.sender.timestamp;
            }
            return true;
        }
        return false;
    }

    public static boolean fillFeedItem(JSONObject json, FeedItem info) {
        if (json != null && info != null) {
            // id
            info.id = JsonUtils.getLongOr(json, "id", 0L);
            // uid
            info.uid = JsonUtils.getLongOr(json, "uid", 0L);
            // cateId
            info.cate = JsonUtils.getLongOr(json, "cate", 0L);
            // 标题
            info.title = JsonUtils.getStringOr(json, "title", "");
            // 描述
            info.resume = JsonUtils.getStringOr(json, "resume", "");
            // 封面
            info.coverUrl = JsonUtils.getStringOr(json, "coverUrl", "");
            // 视频
            info.videoUrl = JsonUtils.getStringOr(json, "videoUrl", "");
            // 音频
            info.soundUrl = JsonUtils.getStringOr(json, "soundUrl", "");
            // 评论数量
            info.commentNum = JsonUtils.getIntegerOr(json, "commentNum", 0);
            // 收藏数量
            info.collectionNum = JsonUtils.getIntegerOr(json, "collectionNum", 0);
            info.thinkNum = JsonUtils.getIntegerOr(json, "thinkNum", 0);
            info.readNum = JsonUtils.getIntegerOr(json, "readNum", 0);

            info.cateTag = JsonUtils.getStringOr(json, "cateTag", "");

            info.isFine = JsonUtils.getIntegerOr(json, "isFine", 0);

            info.isTop = JsonUtils.getIntegerOr(json, "isTop", 0);

            info.isRecomm = JsonUtils.getIntegerOr(json, "isRecomm", 0);
            // 纬度 经度 位置
            info.latitude = JsonUtils.getDoubleOr(json, "la", 0.0);
            info.longitude = JsonUtils.getDoubleOr(json, "lo", 0.0);
            info.location = JsonUtils.getStringOr(json, "location", "");
            // A literal "null" text is stored as empty, the same as an absent location.
            if("null".equals(info.location)){
                info.location = "";
            }
            // 最后状态变更时间、创建时间
            info.updateAt = JsonUtils.getLongOr(json, "updateAt", 0L);
            info.createAt = JsonUtils.getLongOr(json, "createAt", 0L);

            return true;
        }
        return false;
    }

    /**
     * Copies the order keys as they are paired here: id to orderId, pid to amount, name to
     * orderSign, tag to title, icoUrl to description. Returns false with nothing changed if either
     * argument is null.
     */
    public static boolean fillOrderInfo(JSONObject json, OrderInfo info) {
        if (json != null && info != null) {
            info.orderId = JsonUtils.getLongOr(json, "id", 0L);
            info.amount = JsonUtils.getLongOr(json, "pid", 0L);
            info.orderSign = JsonUtils.getStringOr(json, "name", "");
            info.title = JsonUtils.getStringOr(json, "tag", "");
            info.description = JsonUtils.getStringOr(json, "icoUrl", "");
            return true;
        }
        return false;
    }

}

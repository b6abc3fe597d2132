package com.torleto.client.config2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.model.album.AlbumItem;
import com.torleto.client.model.album.ItemList;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.tools.AppLogs;

import java.util.ArrayList;

/**
 * Parses JSON objects into {@link AlbumItem} instances and
 * paged {@link ItemList} wrappers.
 */
public class CommentParser {
    /**
     * Decode a single item object.
     *
     * @param obj JSON object; may be {@code null}
     * @return populated AlbumItem, or {@code null} if parsing failed
     */
    public static AlbumItem parseComment(JSONObject obj) {
        // A null object, or a failed field parse, yields null rather than an empty item.
        if (obj != null) {
            AlbumItem item = new AlbumItem();
            if (parseCommentFields(obj, item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Decode a page of items.
     *
     * @param albumId the list's kind (1 photo, 2 video), stored as the album id and the type of
     *        every parsed item
     * @param obj JSON root containing {@code reckon} and {@code list}
     * @param firstPage passed negated to the page info parser
     * @return populated ItemList, or {@code null} if parsing failed
     */
    public static ItemList parseCommentList(int albumId, JSONObject obj, boolean firstPage) {
        if (obj == null) {
            return null;
        }
        try {
            ItemList itemList = new ItemList();
            JSONObject reckon = JsonUtils.getJsonObject(obj, "reckon");
            // A first page reaches parsePageInfo with isRefresh false, so a count of 0 turns
            // paging off. Later pages take the "pull" flag instead.
            itemList.info = JsonModelParser.parsePageInfo(reckon, !firstPage);

            JSONArray array = JsonUtils.getJsonArray(obj, "list");
            // entries is assigned only when "list" is present; an empty array still gives an empty
            // list.
            if (array != null) {
                itemList.entries = new ArrayList<>();
                for (int i = 0; i < array.size(); i++) {
                    JSONObject item = JsonUtils.getJsonObjectAt(array, i);
                    AlbumItem comment = new AlbumItem();
                    // albumId and type (1 photo, 2 video) are set from the argument, the list's
                    // kind, before the fields are parsed, since the JSON does not supply them.
                    comment.albumId = albumId;
                    comment.type = albumId;
                    // Null elements in the array fail parseCommentFields and are skipped, so
                    // entries can be shorter than the array.
                    if (parseCommentFields(item, comment)) {
                        itemList.entries.add(comment);
                    }
                }
            }
            return itemList;
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return null;
    }

    public static boolean parseCommentFields(JSONObject obj, AlbumItem c) {
        // Returns true for any non-null object. Missing fields become 0 or an empty string.
        if (obj == null || c == null) {
            return false;
        }
        c.id = JsonUtils.getLongOr(obj, "id", 0L);
        c.userId = JsonUtils.getLongOr(obj, "uid", 0L);
        c.mediaUrl = JsonUtils.getStringOr(obj, "mediaUrl", "");
        c.title = JsonUtils.getStringOr(obj, "title", "");
        c.remark = JsonUtils.getStringOr(obj, "remark", "");

        c.commentCount = JsonUtils.getIntegerOr(obj, "commentNum", 0);
        c.giftCount = JsonUtils.getIntegerOr(obj, "giftNum", 0);
        c.praiseCount = JsonUtils.getIntegerOr(obj, "praiseNum", 0);
        c.readCount = JsonUtils.getIntegerOr(obj, "readNum", 0);
        c.shareCount = JsonUtils.getIntegerOr(obj, "shareNum", 0);

        // Only the exact value 1 counts as charged; any other number, or a missing key, gives
        // false.
        c.isCharge = (JsonUtils.getIntegerOr(obj, "isCharge", 0) == 1);
        c.money = JsonUtils.getIntegerOr(obj, "money", 0);
        c.profitValue = JsonUtils.getIntegerOr(obj, "profitValue", 0);

        c.updateAt = JsonUtils.getLongOr(obj, "updateAt", 0L);
        c.status = JsonUtils.getIntegerOr(obj, "status", 0);
        return true;
    }
}

/*
 * Builds the Intents that screens hand to one another. Each static method makes a new Intent
 * holding only extras under fixed keys, or extends one made by another method here. Model objects
 * are stored as strings from JsonUtils.toJsonString under "info", "list", "topicInfo" or
 * "userInfo", and the receiver has to parse them back. One key can hold different types in
 * different methods: "id" as a long or a String, "type" as an int or a String, and "content" as a
 * String, int or long. A receiver must therefore read each key with the getter that matches the
 * method that built its Intent.
 */
package com.torleto.client.uiBase;

import android.content.Intent;

import com.torleto.client.model.ListEntry;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.article.ChatSessionInfo;
import com.torleto.client.model.feed.Stats;
import com.torleto.client.model.location.LocationInfo;
import com.torleto.client.model.location.SearchPoi;
import com.torleto.client.model.album.AlbumItem;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.item.entity.TopicInfo;
import com.torleto.client.model.user.BaseProfile;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.model.user.UserProfile;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class IntentFactory {

    /**
     * Both values are stored as primitives, so a receiver reads "id" with getLongExtra and "index"
     * with getIntExtra. Reading a long key with getIntExtra returns the default instead.
     */
    public static Intent idIndexIntent(final long id, final int index) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        intent.putExtra("index", index);
        return intent;
    }

    /**
     * The "id" extra holds entity.timestamp, not a separate id field, next to the serialized
     * entity under "info". The entity must be non-null, because its field is read at once.
     */
    public static Intent entityInfoIntent(final BaseProfile entity, final int index) {
        Intent intent = new Intent();
        intent.putExtra("id", entity.timestamp);
        intent.putExtra("info", JsonUtils.toJsonString(entity));
        intent.putExtra("index", index);
        return intent;
    }

    /**
     * The key here is "m_model", which is not the "model" key that modelIntent and
     * modelMaxTagIntent write.
     */
    public static Intent modelTwoIntent() {
        Intent intent = new Intent();
        intent.putExtra("m_model", 2);
        return intent;
    }

    /**
     * When item is null the "info" key is left out, so the receiver's getStringExtra("info")
     * returns null. "id" and "position" are written in every case.
     */
    public static Intent idItemPositionIntent(final long id, final Stats item, final int position) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        if (item != null) {
            intent.putExtra("info", JsonUtils.toJsonString(item));
        }
        intent.putExtra("position", position);
        return intent;
    }

    public static Intent nofinceIntent(final int nofince) {
        Intent intent = new Intent();
        intent.putExtra("nofince", nofince);
        return intent;
    }

    public static Intent nofince17TypeIntent() {
        Intent intent = new Intent();
        intent.putExtra("nofince", 17);
        intent.putExtra("type", 1);
        return intent;
    }

    /**
     * Starts from nofinceIntent(12) and adds the long "uid", so the result holds both keys.
     */
    public static Intent uidIntent(final long uid) {
        Intent intent = nofinceIntent(12);
        intent.putExtra("uid", uid);
        return intent;
    }

    /**
     * "id" is stored as a String here, unlike the long "id" elsewhere; its readers take it with
     * getStringExtra("id").
     */
    public static Intent idStringIntent(final long id) {
        // Builds on nofinceIntent(13). For id 42 the extras are "nofince"=13 and "id"="42".
        Intent intent = nofinceIntent(13);
        intent.putExtra("id", String.valueOf(id));
        return intent;
    }

    public static Intent sourceIndexObjIntent(final int source, final int index, final String obj) {
        Intent intent = new Intent();
        intent.putExtra("source", source);
        intent.putExtra("index", index);
        intent.putExtra("obj", obj);
        return intent;
    }

    /**
     * Sets "nofince" to 0 directly rather than through nofinceIntent. Title and url are stored as
     * given, even when null.
     */
    public static Intent urlIntent(final String urlTitle, final String url) {
        Intent intent = new Intent();
        intent.putExtra("nofince", 0);
        intent.putExtra("urlTitle", urlTitle);
        intent.putExtra("url", url);
        return intent;
    }

    public static Intent typeIntent(final int type) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        return intent;
    }

    public static Intent idInfoIntent(final long id, final ChatSessionInfo info) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        if (info != null) {
            intent.putExtra("info", JsonUtils.toJsonString(info));
        }
        return intent;
    }

    /**
     * Leaves price out of the JSON copy. The caller's ItemDetail gets its price back afterwards.
     */
    public static Intent idDetailIntent(final long id, final ItemDetail info) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        if (info != null) {
            // The order matters. The old price is saved, the field is cleared, the string is
            // built, and only then is the field restored. The serialized "info" never contains
            // price, and the caller's object ends with the value it came in with. While the call
            // runs, the object is changed in place.
            UserProfile price = info.price;
            info.price = null;
            intent.putExtra("info", JsonUtils.toJsonString(info));
            info.price = price;
        }
        return intent;
    }

    /**
     * Delegates with position -1, so a receiver finds a "position" key even when no position was
     * passed.
     */
    public static Intent idItemIntent(final long id, final Stats info) {
        return idItemPositionIntent(id, info, -1);
    }

    /**
     * A null name is replaced with "", so "name" is never null in the result.
     */
    public static Intent idNameIntent(final long id, String name) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        if (name == null) {
            name = "";
        }
        intent.putExtra("name", name);
        return intent;
    }

    /**
     * The list is stored under "urls" with putStringArrayListExtra and must be read back with
     * getStringArrayListExtra.
     */
    public static Intent urlListIntent(final ArrayList<String> list, final int index, final long uid) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("urls", list);
        intent.putExtra("index", index);
        intent.putExtra("uid", uid);
        return intent;
    }

    public static Intent urlListTypeIntent(final ArrayList<String> list, final int index, final long id, final int type, final long uid) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("urls", list);
        intent.putExtra("index", index);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        intent.putExtra("uid", uid);
        return intent;
    }

    /**
     * The "type" values here (1) and in titledDetailIntent (2) tell the receiver whether "info" is
     * a ChatSessionInfo or an ItemDetail.
     */
    public static Intent titledInfoIntent(final long id, final String title, final ChatSessionInfo info) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        intent.putExtra("type", 1);
        intent.putExtra("title", title);
        if (info != null) {
            intent.putExtra("info", JsonUtils.toJsonString(info));
        }
        return intent;
    }

    public static Intent titledDetailIntent(final long id, final String title, final ItemDetail info) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        intent.putExtra("type", 2);
        intent.putExtra("title", title);
        if (info != null) {
            intent.putExtra("info", JsonUtils.toJsonString(info));
        }
        return intent;
    }

    /**
     * Uses the key "topicInfo" rather than "info". A null info gives an Intent with no extras.
     */
    public static Intent groupIntent(final TopicInfo info) {
        Intent intent = new Intent();
        if (info != null) {
            intent.putExtra("topicInfo", JsonUtils.toJsonString(info));
        }
        return intent;
    }

    /**
     * "id" is written only for positive ids. typeIdIntent(3, 0) holds just "type"=3, so the
     * receiver's getLongExtra("id", d) returns its default d.
     */
    public static Intent typeIdIntent(final int type, final long id) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        if (id > 0) {
            intent.putExtra("id", id);
        }
        return intent;
    }

    public static Intent idTitleRemarkIconIntent(final long id, final String title, final String remark, final String icon) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("remark", remark);
        intent.putExtra("icoUrl", icon);
        return intent;
    }

    /**
     * Fills "id", "title", "remark" and "icoUrl" from the topic's id, title, resume and icoUrl,
     * then adds the whole topic serialized under "info". info must be non-null.
     */
    public static Intent topicWithInfoIntent(final TopicInfo info) {
        Intent intent = idTitleRemarkIconIntent(info.id, info.title, info.resume, info.icoUrl);
        intent.putExtra("info", JsonUtils.toJsonString(info));
        return intent;
    }

    /**
     * Unlike every other method here, a null list returns a null Intent rather than an empty one,
     * so callers must check the result before using it.
     */
    public static Intent listIntent(final List<ListEntry> list) {
        Intent intent = null;
        if (list != null) {
            intent = new Intent();
            intent.putExtra("list", JsonUtils.toJsonString(list));
        }
        return intent;
    }

    /**
     * Wraps the single album in a one-element list and delegates with "index" fixed at 0 and slide
     * on. The caller's index becomes "list_index".
     */
    public static Intent imageIndexIntent(final AlbumItem album, final int index) {
        final List<AlbumItem> list = new ArrayList<>(1);
        list.add(album);
        return imageListIntent(album.type, album.userId, 0, list, index, true);
    }

    public static Intent imageIndexSlideIntent(final AlbumItem album, final int index, final boolean isSlide) {
        final List<AlbumItem> list = new ArrayList<>(1);
        list.add(album);
        return imageListIntent(album.type, album.userId, 0, list, index, isSlide);
    }

    public static Intent imageSlideIntent(final AlbumItem album, final boolean isSlide) {
        return imageIndexSlideIntent(album, -1, isSlide);
    }

    /**
     * With an album, this gives a one-item "list", "list_index" of -1 and "isLRSlide" true, plus
     * the album's type and userId.
     */
    public static Intent imageDefaultSlideIntent(final AlbumItem album) {
        return imageIndexSlideIntent(album, -1, true);
    }

    /**
     * The Intent holds two positions: "index" from index and "list_index" from list_index. The
     * single-album wrappers above set these to 0 and the caller's value.
     */
    public static Intent imageListIntent(final int type, final long uid, final int index, final List<AlbumItem> list, final int list_index, final boolean isSlide) {
        Intent intent = new Intent();
        intent.putExtra("uid", uid);
        intent.putExtra("index", index);
        intent.putExtra("type", type);
        intent.putExtra("list", JsonUtils.toJsonString(list));
        intent.putExtra("list_index", list_index);
        intent.putExtra("isLRSlide", isSlide);
        return intent;
    }

    public static Intent idTypeUserTypeIntent(final long id, final int type, final int userType) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        intent.putExtra("userType", userType);
        return intent;
    }

    /**
     * isMore is stored under "screen" and isLongLat under "send". "model" and "poiItem" are added
     * only for a non-null poi, so receivers must handle their absence.
     */
    public static Intent locationIntent(final SearchPoi poi, final boolean isMore, final boolean isLongLat) {
        Intent intent = new Intent();
        intent.putExtra("screen", isMore);
        intent.putExtra("send", isLongLat);
        if (poi != null) {
            intent.putExtra("model", poi.type);
            intent.putExtra("poiItem", poi.getPoi());
        }
        return intent;
    }

    public static Intent locationInfoIntent(final LocationInfo locationInfo) {
        // Passes address as the remark parameter, which coordinatesIntent stores under "address".
        // locationInfo must be non-null.
        return coordinatesIntent(locationInfo.latitude, locationInfo.longitude, locationInfo.title, locationInfo.address);
    }

    /**
     * Coordinates go under the short keys "la" and "lo" as doubles. A null title or remark becomes
     * "", so both string keys are always present.
     */
    public static Intent coordinatesIntent(final double latitude, final double longitude, String title, String remark) {
        Intent intent = new Intent();
        intent.putExtra("la", latitude);
        intent.putExtra("lo", longitude);
        if (title == null) {
            title = "";
        }
        intent.putExtra("title", title);
        if (remark == null) {
            remark = "";
        }
        intent.putExtra("address", remark);
        return intent;
    }

    public static Intent chatMessageIntent(final ChatMessageData msg) {
        Intent intent = new Intent();
        intent.putExtra("uid", msg.toUid);
        intent.putExtra("gid", msg.seqId);
        // seqId is written under "gid" whatever its value, and it also picks the name. With seqId
        // 5, "name" is msg.remark. With seqId 0 or a negative value, it is msg.content.
        if (msg.seqId > 0) {
            intent.putExtra("name", msg.remark);
        } else {
            intent.putExtra("name", msg.content);
        }
        return intent;
    }

    /**
     * Goes through uidNameIntent with a null name, which stores "name" as "".
     */
    public static Intent uidWithEmptyNameIntent(final long uid) {
        return uidNameIntent(uid, null);
    }

    /**
     * bean must be non-null. Its userId and getDisplayName(false) fill "uid" and "name".
     */
    public static Intent chatIntent(final UserProfile bean) {
        return uidNameIntent(bean.userId, bean.getDisplayName(false));
    }

    public static Intent uidNameIntent(final long uid, String name) {
        Intent intent = new Intent();
        intent.putExtra("uid", uid);
        if (name == null) {
            name = "";
        }
        intent.putExtra("name", name);
        return intent;
    }

    /**
     * Both extras are optional. typeTargetIntent(0, false) returns an Intent with no extras, while
     * typeTargetIntent(2, true) holds "type"=2 and "target"="go".
     */
    public static Intent typeTargetIntent(final int type, final boolean isTarget) {
        Intent intent = new Intent();
        if (type > 0) {
            intent.putExtra("type", type);
        }
        if (isTarget) {
            intent.putExtra("target", "go");
        }
        return intent;
    }

    public static Intent modelIntent(final int m_model) {
        Intent intent = new Intent();
        intent.putExtra("model", m_model);
        return intent;
    }

    public static Intent userInfoTypeIntent(final int type, final String content) {
        Intent intent = new Intent();
        intent.putExtra("userinfo_type", type);
        // Null and zero-length content both end up as "", so "userinfo_content" is always a
        // non-null string.
        if (content != null && content.length() > 0) {
            intent.putExtra("userinfo_content", content);
        } else {
            intent.putExtra("userinfo_content", "");
        }
        return intent;
    }

    /**
     * contentIntent, contentIntIntent and contentLongIntent share the key "content" with String,
     * int and long values. The receiver must use the getter for the type its sender stored.
     */
    public static Intent contentIntent(final String content) {
        Intent intent = new Intent();
        intent.putExtra("content", content);
        return intent;
    }

    public static Intent contentIntIntent(final int content) {
        Intent intent = new Intent();
        intent.putExtra("content", content);
        return intent;
    }

    public static Intent contentLongIntent(final long content) {
        Intent intent = new Intent();
        intent.putExtra("content", content);
        return intent;
    }

    public static Intent typeOnlyIntent(final int type) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        return intent;
    }

    public static Intent emptyPhoneIntent() {
        return phoneIntent(null);
    }

    public static Intent phoneIntent(final String number) {
        Intent intent = new Intent();
        // When isEmptySafe reports the number as empty, "phone" is stored as "" instead, so the
        // key is always present.
        if (!StringUtils.isEmptySafe(number)) {
            intent.putExtra("phone", number);
        } else {
            intent.putExtra("phone", "");
        }
        return intent;
    }

    public static Intent emptyUserInfoIntent() {
        return userInfoIntent(null);
    }

    /**
     * A null info leaves out "userInfo". emptyUserInfoIntent relies on this to produce an Intent
     * with no extras.
     */
    public static Intent userInfoIntent(final UserDetail info) {
        Intent intent = new Intent();
        if (info != null) {
            intent.putExtra("userInfo", JsonUtils.toJsonString(info));
        }
        return intent;
    }

    public static Intent sourceKeyIntent(final int source, final long key) {
        Intent intent = new Intent();
        intent.putExtra("source", source);
        intent.putExtra("key", key);
        return intent;
    }

    public static Intent typeNofince178Intent(final int type) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.putExtra("nofince", 178);
        return intent;
    }

    public static Intent modelMaxTagIntent(final int model, final int maxCount) {
        Intent intent = new Intent();
        intent.putExtra("model", model);
        intent.putExtra("maxTagCount", maxCount);
        return intent;
    }

    public static Intent tagIntent(final long tid, final String mTag) {
        Intent intent = new Intent();
        intent.putExtra("tid", tid);
        intent.putExtra("tagName", mTag);
        return intent;
    }

    public static Intent idContentIntent(final long listId, final String content) {
        Intent intent = new Intent();
        intent.putExtra("id", listId);
        intent.putExtra("content", content);
        return intent;
    }

    public static Intent objIntent(final String obj) {
        Intent intent = new Intent();
        intent.putExtra("obj", obj);
        return intent;
    }

    public static Intent usernameIntent(final String username) {
        Intent intent = new Intent();
        intent.putExtra("username", username);
        return intent;
    }

    public static Intent uidOnlyIntent(final long uid) {
        Intent intent = new Intent();
        intent.putExtra("uid", uid);
        return intent;
    }

    public static Intent typeFlagIntent(final int flag) {
        Intent intent = new Intent();
        intent.putExtra("type", flag);
        return intent;
    }

    public static Intent titleCateIntent(final String title, final String cate) {
        Intent intent = new Intent();
        intent.putExtra("title", title);
        intent.putExtra("cate", cate);
        return intent;
    }

    public static Intent mediaIntent(final String type, final String source, final String key, final String content) {
        Intent intent = new Intent();
        intent.putExtra("m_type", type);
        intent.putExtra("m_source", source);
        intent.putExtra("m_key", key);
        intent.putExtra("m_content", content);
        return intent;
    }

    /**
     * "type" is a String here, while the other methods store it as an int. getIntExtra on this
     * value returns the default.
     */
    public static Intent typeStringIntent(final String type) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        return intent;
    }

    public static Intent contentPwdIntent(final String content, final String pwd) {
        Intent intent = new Intent();
        intent.putExtra("content", content);
        intent.putExtra("pwd", pwd);
        return intent;
    }

    /**
     * Writes the same three keys and values as sourceIndexObjIntent.
     */
    public static Intent sourceIndexObjAltIntent(final int source, final int index, final String obj) {
        Intent intent = new Intent();
        intent.putExtra("source", source);
        intent.putExtra("index", index);
        intent.putExtra("obj", obj);
        return intent;
    }
}

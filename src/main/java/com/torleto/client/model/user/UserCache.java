package com.torleto.client.model.user;

import android.database.ContentObserver;

import com.torleto.client.storage.RecordDao;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.comment.CallProgress;
import com.torleto.client.vip.ChatCache;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.event.EventObserver;
import com.torleto.platform.libs.OrderedMap;
import com.torleto.platform.libs.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * In-memory cache of user details keyed by timestamp, plus remark and list-position maps. All maps
 * are created lazily.
 */
public class UserCache {
    public OrderedMap<Long, UserDetail> userMap;
    protected EventObserver observer;
    public OrderedMap<String, CallProgress> remarkMap;
    public ArrayList<Object> items;

    private long selfId;
    public HashMap<Long, Integer> indexMap;

    public static class ContentChangeObserver extends ContentObserver {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            ChatCache.getInstance().clearItems();
        }

        /**
         * With no Handler, onChange runs on whichever thread delivers the change.
         */
        protected ContentChangeObserver() {
            super(null);
        }
    }

    public UserCache() {
        this.observer = null;
        this.items = null;
        this.userMap = null;
        this.remarkMap = null;
        this.indexMap = null;
        this.selfId = -1;
    }

    public void clearItems() {
        if (this.items != null) {
            this.items.clear();
        }
    }


    public UserDetail getUser(long timestamp) {
        return loadUser(timestamp, false);
    }


    /**
     * A cached entry is returned only if it is enabled and force is false; timestamp 0 or below
     * always goes to the DAO. If the DAO finds nothing, an existing stale entry is preferred over
     * a placeholder. Otherwise a placeholder holding only the timestamp is cached.
     */
    public UserDetail loadUser(long timestamp, boolean force) {
        if (this.userMap == null) {
            this.userMap = new OrderedMap(10);
        }
        UserDetail oldWrapper = null;
        if (this.userMap.size() > 0 && timestamp > 0) {
            oldWrapper = this.userMap.get(timestamp);
            if (oldWrapper != null && oldWrapper.isEnabled() && !force) {
                return oldWrapper;
            }
        }
        UserDetail info = UserProfileDao.loadFullProfile(timestamp);
        if (info == null) {
            if (oldWrapper != null) {
                return oldWrapper;
            }
            info = new UserDetail();
            info.timestamp = timestamp;
        }
        this.userMap.put(timestamp, info);
        return info;
    }


    public synchronized void removeUser(long timestamp) {
        if (this.userMap != null) {
            this.userMap.removeKey(timestamp);
        }
    }


    public synchronized void putUser(UserDetail info) {
        if (info.isEnabled()) {
            return;
        }
        if (this.userMap == null) {
            this.userMap = new OrderedMap(10);
        }
        this.userMap.put(info.timestamp, info);
    }

    /**
     * The new entry replaces any cached one. Fields not copied here keep UserDetail defaults, e.g.
     * followState -1 and the 200 price bounds.
     */
    public synchronized void putUserProfile(UserProfile profile) {
        if (this.userMap != null && this.userMap.size() > 0 && profile.timestamp > 0) {
            UserDetail wrapper = this.userMap.get(profile.timestamp);
            if (wrapper != null && wrapper.isEnabled() && !StringUtils.isEmptySafe(wrapper.nickname)) {
                removeUser(profile.timestamp);
            }
        }
        UserDetail info = new UserDetail();
        info.timestamp = profile.timestamp;
        info.name = profile.name;
        info.nickname = profile.nickname;
        info.memberType = profile.memberType;
        info.gender = profile.gender;
        info.level = profile.level;
        info.birthday = profile.birthday;
        if (profile.privacy != null) {
            info.privacy = profile.privacy;
        }
        if (this.userMap == null) {
            this.userMap = new OrderedMap(10);
        }
        this.userMap.put(info.timestamp, info);
    }

    /**
     * Never returns null, because loadUser always yields an entry. relation is loaded lazily from
     * RecordDao and may still be null afterwards.
     */
    private UserDetail ensureUser(long timestamp) {
        UserDetail detail;
        if (this.userMap == null) {
            detail = loadUser(timestamp, true);
        } else {
            if (this.userMap.size() > 0 && timestamp > 0) {
                detail = this.userMap.get(timestamp);
                if (detail == null) {
                    detail = loadUser(timestamp, true);
                }
            } else {
                detail = loadUser(timestamp, true);
            }
        }
        if (detail.relation == null) {
            detail.relation = RecordDao.load(timestamp);
        }
        return detail;
    }

    //屏蔽状态
    public boolean isMuted(long timestamp) {
        UserDetail user = ensureUser(timestamp);
        if (user == null || user.relation == null) {
            return false;
        }
        return user.relation.flag9;
    }

    //拉黑状态
    public boolean isBlocked(long timestamp) {
        UserDetail user = ensureUser(timestamp);
        if (user == null || user.relation == null) {
            return false;
        }
        return user.relation.flag3;
    }

    //锁定状态
    public boolean isLocked(long timestamp) {
        UserDetail user = ensureUser(timestamp);
        if (user == null || user.relation == null) {
            return false;
        }
        return user.relation.flag4;
    }

    //关注状态
    public boolean isFollowing(long timestamp) {
        UserDetail user = ensureUser(timestamp);
        if (user == null || user.relation == null) {
            return false;
        }
        return user.relation.flag2;
    }


    public synchronized void putIndex(long timestamp, int postion) {
        if (this.indexMap == null) {
            this.indexMap = new HashMap(5);
        }
        this.indexMap.put(timestamp, postion);
    }


    /**
     * -1 means no position recorded, whether the map or the key is missing.
     */
    public synchronized int getIndex(long timestamp) {
        if (this.indexMap == null) {
            return -1;
        }
        Integer n = this.indexMap.get(timestamp);
        return n != null ? n : -1;
    }


    /**
     * A map that was never created throws here; the error is swallowed, so the remaining maps are
     * still cleared.
     */
    public void clearAll() {
        synchronized (PlatformContext.getInstance().serviceConfig) {
            try {
                this.userMap.clear();
            } catch (Exception ignored) {
            }
            try {
                this.indexMap.clear();
            } catch (Exception ignored2) {
            }
            try {
                this.remarkMap.clear();
            } catch (Exception ignored3) {
            }
        }
    }

    public void clearAllWithRemarks() {
        clearAll();
        synchronized (PlatformContext.getInstance().serviceConfig) {
            try {
                this.remarkMap.clear();
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * -1 marks "not loaded yet". A missing record caches 0, so the DAO is read only once until
     * setSelfId changes it. The id is taken from PaymentInfo.updatedAt.
     */
    public long getSelfId() {
        if (this.selfId == -1) {
            PaymentInfo info = UserProfileDao.loadExtraInfo();
            if (info == null) {
                this.selfId = 0;
            } else {
                this.selfId = info.updatedAt;
            }
        }
        return this.selfId;
    }

    public void setSelfId(long selfId) {
        this.selfId = selfId;
    }
}

package com.torleto.client.data.storage;

import com.torleto.platform.libs.SessionCache;

/**
 * The audio media times kept per user in the user's own database, table dtable1_12 (data1 the
 * user id).
 */
public class AudioMediaTimeDao extends SessionCache {

    /** Removes the rows of that user; true when a row was removed. */
    public static boolean deleteUserAudioDatas(long uid) {
        return getSessionClient().deleteRows("dtable1_12", "data1=?", new String[]{String.valueOf(uid)}) > 0;
    }
}

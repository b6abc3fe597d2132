/*
 * Reads rows of the "occupation" table from the PnDatabase singleton into AttachmentInfo objects,
 * treated as a tree through the "pid" column. Rows with pid "0" are roots, and a row's children
 * are the rows whose pid equals its id. Each query sorts by _id ascending and passes its cursor to
 * readList, or reads a single row with readItem, closing the cursor afterwards.
 */
package com.torleto.client.storage;

import android.database.Cursor;

import com.torleto.client.model.AttachmentInfo;
import com.torleto.platform.libs.SessionCache;

import java.util.ArrayList;
import java.util.List;

public class OccupationCache {

    /**
     * Returns an empty list, never null, when the cursor is null or has no rows, and closes the
     * cursor once every row has been read.
     */
    private static List<AttachmentInfo> readList(Cursor c) {
        List<AttachmentInfo> records = new ArrayList<>();
        if (c != null) {
            if (c.getCount() > 0 && c.moveToFirst()) {
                do {
                    AttachmentInfo d = new AttachmentInfo();
                    readItem(c, d);
                    records.add(d);
                } while (c.moveToNext());
            }
            SessionCache.closeQuietly(c);
        }
        return records;
    }

    /**
     * Copies the columns by name, with "tag" going into url and "color" into imagePath; the cursor
     * must already point at a row.
     */
    private static boolean readItem(Cursor cursor, AttachmentInfo d) {
        int ind = cursor.getColumnIndex("_id");
        d.localId = cursor.getInt(ind);
        ind = cursor.getColumnIndex("pid");
        d.serverId = cursor.getInt(ind);
        ind = cursor.getColumnIndex("name");
        d.title = cursor.getString(ind);
        ind = cursor.getColumnIndex("tag");
        d.url = cursor.getString(ind);
        ind = cursor.getColumnIndex("color");
        d.imagePath = cursor.getString(ind);
        return true;
    }

    public static List<AttachmentInfo> listRoots() {
        PnDatabase db = PnDatabase.getInstance();
        Cursor c = db.queryLimited("occupation", null,
                "pid=?", new String[] { "0" }, null, null, "_id  asc");
        return readList(c);
    }

    public static List<AttachmentInfo> listChildren(String parentId) {
        PnDatabase db = PnDatabase.getInstance();
        Cursor c = db.queryLimited("occupation", null,
                "pid=?", new String[] { parentId }, null, null, "_id  asc");
        return readList(c);
    }

    /**
     * Reads only the first matching row and returns null when no row has that _id.
     */
    public static AttachmentInfo findById(String id) {
        PnDatabase db = PnDatabase.getInstance();
        AttachmentInfo d = null;
        Cursor c = db.queryLimited("occupation", null,
                "_id=?", new String[] { id }, null, null, "_id  asc");
        if (c != null) {
            if (c.getCount() > 0 && c.moveToFirst()) {
                d = new AttachmentInfo();
                if (!readItem(c, d))
                    d = null;
            }
            SessionCache.closeQuietly(c);
        }
        return d;
    }
}

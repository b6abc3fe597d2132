/*
 * Groups sticker items under a key. Equality and hash code use only the key, so two instances with
 * the same key are interchangeable as map keys or set members.
 */
package com.torleto.client.widget.face;

import java.util.List;

public class StickerGroup {
    private String key;
    /**
     * Marked transient, so default Java serialization skips the sticker list.
     */
    private transient List<StickerItem> stickers;

    public String getKey() {
        return key;
    }

    public List<StickerItem> getStickers() {
        return stickers;
    }

    @Override
    public boolean equals(Object other) {
        if(other == null || !(other instanceof StickerGroup)) {
            return false;
        }

        if(other == this) {
            return true;
        }

        StickerGroup otherGroup = (StickerGroup)other;
        return otherGroup.getKey().equals(this.getKey());
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}

/*
 * Identifies one sticker by its group key and face name. Two items are equal when both strings
 * match, and equals expects the compared item's fields to be non-null.
 */
package com.torleto.client.widget.face;

public class StickerItem {
    private String groupKey;
    private String faceName;

    public String getGroupKey() {
        return this.groupKey;
    }

    public String getFaceName() {
        return this.faceName;
    }

    @Override
    public boolean equals(Object other) {
        if(other == null) {
            return false;
        }

        if (!(other instanceof StickerItem)) {
            return false;
        }

        StickerItem objTmp = (StickerItem)other;
        if(objTmp.getGroupKey().equals(this.groupKey) && objTmp.getFaceName().equals(this.faceName)) {
            return true;
        } else {
            return false;
        }
    }
}

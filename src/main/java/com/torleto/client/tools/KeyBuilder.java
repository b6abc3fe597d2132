/*
 * Builds string keys from a name prefix and optional dimensions.
 */
package com.torleto.client.tools;

/**
 * 创建一键值对的键名称
 */
public class KeyBuilder {
    /**
     * createKey "name_number"
     */
    public static String buildSquareKey(String namePrefix, int size){
        return buildKey(namePrefix, size, size);
    }

    public static String buildKey(String namePrefix, int width, int height) {
        if (width > 0 && height > 0) {
            // Width and height are joined with no separator: ("icon", 48, 48) gives "icon_4848". A
            // non-positive size returns the prefix alone.
            return namePrefix + "_" + width + "" + height;
        }

        return namePrefix;
    }
}

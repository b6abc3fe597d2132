package com.torleto.client.widget.ImageSelect.util;

import android.content.Context;

/**
 * Builds the FileProvider authority of this app: the package name followed by ".provider".
 */
public class FileProviderHelper {
    public static String getAuthority(Context context) {
        // Must equal the provider authority declared in the manifest, or URI lookups fail.
        return context.getPackageName() + ".provider";
    }
}

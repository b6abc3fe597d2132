/*
 * A lazily created shared helper turns on a WebView's application cache, DOM storage and database
 * storage, with the cache and database files in private directories of the application context.
 * Any exception is logged and leaves the remaining settings unapplied.
 */
package com.torleto.client.platform.device;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torleto.platform.tools.AppLogs;

public class WebViewConfig {

    static WebViewConfig instance;

    public static WebViewConfig getInstance() {
        if (instance != null)
            return instance;
        instance = new WebViewConfig();
        return instance;
    }


    public void configureCache(WebView webView, Context context) {
        try {
            WebSettings settings = webView.getSettings();
            settings.setAppCacheEnabled(true);
            // getDir creates the directory if needed, so the path exists before WebView uses it.
            String cacheDirPath = context.getApplicationContext().getDir("cache",
                    Context.MODE_PRIVATE).getPath();
            settings.setAppCachePath(cacheDirPath);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            String databasePath = context.getApplicationContext().getDir("database",
                    Context.MODE_PRIVATE).getPath();
            settings.setDatabasePath(databasePath);
        } catch (Exception e) {
            AppLogs.logException(e);
        }
    }

}

/*
 * Looks up, off the UI thread, the cached file for a media item's url. On a hit it marks the item
 * verified, stores the file's absolute path on the item and returns that path; otherwise it
 * returns null.
 */
package com.torleto.client.widget.imagepick;

import android.content.Context;
import android.os.AsyncTask;

import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;

import java.io.File;

public class MediaPathTask extends AsyncTask<Void, Void, String> {
    MediaInfo item = null;
    Context context = null;

    public MediaPathTask(Context context, MediaInfo item) {
        this.item = item;
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchImageFile(params);
    }

    protected String fetchImageFile(Void... params) {
        File file = ImageLoaderUtil.getCachedFile(context, item.url);
        if (file != null) {
            // These item fields are written on the background thread, before onPostExecute runs.
            item.verified = true;
            item.localPath = file.getAbsolutePath();
            return item.localPath;
        }
        return null;
    }
}

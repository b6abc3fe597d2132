/*
 * Reads a GIF from a raw resource into Glide's StandardGifDecoder and steps through its frames.
 * decode loads the bytes via decodeStream, which advances once so the first frame is current, then
 * keeps that frame as firstFrame. Later nextFrame calls advance further, and getDelay and
 * getFrameCount ask the same decoder.
 */
package com.torleto.platform.libs.Media.gif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.tools.AppLogs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Decodes a GIF from a raw resource with Glide's GIF decoder. With firstFrameOnly only the first
 * frame is read.
 */
public class GifDecoder {
    /**
     * Only changes what getFrameCount reports; nextFrame still steps through every frame.
     */
    public boolean firstFrameOnly = false;
    private int resourceId;
    private StandardGifDecoder decoder;
    private Bitmap firstFrame;

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public void decode() {
        try {
            InputStream in = PlatformContext.getApplication().getResources().openRawResource(resourceId);
            decoder = decodeStream(in);
            in.close();
            firstFrame = decoder.getNextFrame();
        } catch (Exception e) {
            AppLogs.logException(e);
        }
    }

    static StandardGifDecoder decodeStream(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads until the end of the stream, so the whole GIF is in memory before decoding.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()));
        decoder.read(out.toByteArray());
        // Moves from before the first frame to frame 0, which getNextFrame in decode then returns.
        decoder.advance();
        return decoder;
    }

    public Bitmap getFirstFrame() {
        return firstFrame;
    }

    public int getFrameCount() {
        // Null before decode, or when reading the resource failed; the count is 0 then.
        if (decoder == null) {
            return 0;
        }
        return firstFrameOnly ? 1 : decoder.getFrameCount();
    }

    public int getDelay(int index) {
        return decoder == null ? 0 : decoder.getDelay(index);
    }

    /** The frame after the last one returned; the first call gives the second frame. */
    public Bitmap nextFrame() {
        if (decoder == null) {
            return null;
        }
        decoder.advance();
        return decoder.getNextFrame();
    }
}

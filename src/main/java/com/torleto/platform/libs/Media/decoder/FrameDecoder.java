package com.torleto.platform.libs.Media.decoder;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.torleto.platform.tools.AppLogs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the frames of a GIF file with Glide's GIF decoder. With decodeFlag set only the first
 * frame is decoded. A decoder can be pointed at another file and decoded again.
 */
public class FrameDecoder {
    public boolean decodeFlag = false;
    private String source;
    private final List<DecodedFrame> frames = new ArrayList<>();

    public void setSource(String path) {
        this.source = path;
    }

    public void decode() {
        frames.clear();
        try {
            InputStream in = new FileInputStream(source);
            byte[] data = new byte[in.available()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            in.close();
            StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()));
            decoder.read(data);
            int count = decodeFlag ? Math.min(1, decoder.getFrameCount()) : decoder.getFrameCount();
            for (int i = 0; i < count; i++) {
                decoder.advance();
                DecodedFrame frame = new DecodedFrame();
                frame.bitmap = decoder.getNextFrame();
                frames.add(frame);
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
    }

    /** Null when the index is outside the decoded frames. */
    public DecodedFrame getFrame(int index) {
        if (index < 0 || index >= frames.size()) {
            return null;
        }
        return frames.get(index);
    }
}

package com.torleto.platform.libs.Media.decoder;

import android.graphics.Bitmap;

/** One decoded frame of an animated image. */
public class DecodedFrame {
    public Bitmap bitmap;
}

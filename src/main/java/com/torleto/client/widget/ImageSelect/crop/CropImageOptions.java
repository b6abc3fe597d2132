package com.torleto.client.widget.ImageSelect.crop;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

/**
 * Settings of the crop screen: the rotate step, where the crop window starts, and how the result
 * is written (format, quality, size, target file; Uri.EMPTY lets the screen pick a file).
 */
public class CropImageOptions {
    public int rotationDegrees = 90;
    /** Crop window to start with, in image pixels; null starts with a centred window. */
    public Rect initialCropRect;
    /** Rotation to start with; negative keeps the image as it is. */
    public int initialRotation = -1;
    /** Returns the bitmap in the result intent instead of writing a file. */
    public boolean returnInlineBitmap = false;
    public Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;
    public int outputQuality = 90;
    public int outputWidth = 0;
    public int outputHeight = 0;
    public CropImageView.RequestSizeOptions outputSizeOption = CropImageView.RequestSizeOptions.NONE;
    public Uri outputUri = Uri.EMPTY;
}

/*
 * Turns image sources found by Html parsing into Drawables for inline faces. For a source
 * containing "default", the text after it becomes an index, and FaceHelper maps that index to a
 * page. Page 0 gives a small resource drawable. Page 2, when mediaEnabled is set, decodes the
 * first frame of a media file into a larger drawable. Every other path, including any caught
 * exception, ends with a transparent drawable.
 */
package com.torleto.client.tools.face;

import android.graphics.drawable.Drawable;
import android.text.Html;

import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.jtycore.R;
import com.torleto.platform.libs.Media.BitmapUtils;
import com.torleto.platform.libs.Media.ImageSize;
import com.torleto.platform.libs.Media.decoder.DecodedFrame;
import com.torleto.platform.libs.Media.decoder.FrameDecoder;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

public class FaceImageGetter implements Html.ImageGetter {
	FrameDecoder mediaDecoder = null;
	public boolean mediaEnabled = true;
	private int faceSize = 0;
	ImageSize smallSize = new ImageSize(ScreenAdapter.dpToPxInt(16), ScreenAdapter.dpToPxInt(16));
	ImageSize largeSize = new ImageSize(ScreenAdapter.dpToPxInt(100), ScreenAdapter.dpToPxInt(100));

	public FaceImageGetter() {
	}

	public FaceImageGetter(boolean mediaEnabled) {
		this.mediaEnabled = mediaEnabled;
	}

	public void setFaceSize(int size) {
		faceSize = size;
	}

	/**
	 * faceSize is stored as given, and dpToPxInt is applied only when isScale is true.
	 */
	public int getFaceSize(boolean isScale) {
		return isScale ? ScreenAdapter.dpToPxInt(faceSize) : faceSize;
	}

	/**
	 * Unlike setLargeSize, the value is used as pixels with no dp conversion.
	 */
	public void setSmallSize(int size) {
		smallSize.width = size;
		smallSize.height = size;
	}

	public void setLargeSize(int width, int height) {
		largeSize.width = ScreenAdapter.dpToPxInt(width);
		largeSize.height = ScreenAdapter.dpToPxInt(height);
	}

	@Override
	public Drawable getDrawable(String imageUrl) {
		try {
			FaceType type = FaceType.DefaultFace;
			if (imageUrl.indexOf("default") >= 0) {
				// This skips the first seven characters, so "default12" yields index "12".
				String index = imageUrl.substring("default".length());
				int page = FaceHelper.getEmojiPage(index);
				switch (page) {
					case 0:
						String rid = FaceHelper.getFaceKey(type, page);
						Drawable drawable = FaceHelper.getDrawable(rid, index);
						if (drawable != null) {
							drawable.setBounds(0, 0, smallSize.width, smallSize.height);
							return drawable;
						}

						break;

					case 2:
						if (!mediaEnabled) {
							break;
						}
						String mediaPath = FaceHelper.getFaceFilePath(type, index, false);
						if (mediaPath != null) {
							// One decoder is created lazily and reused by later calls, each of
							// which resets its source before decoding.
							if (mediaDecoder == null) {
								mediaDecoder = new FrameDecoder();
								mediaDecoder.decodeFlag = true;
							}
							mediaDecoder.setSource(mediaPath);
							mediaDecoder.decode();
							DecodedFrame frameDecoder = mediaDecoder.getFrame(0);
							Drawable drawable2 = null;
							if (frameDecoder != null && !BitmapUtils.isNullOrRecycled(frameDecoder.bitmap)) {
								drawable2 = BitmapUtils.bitmapToDrawable(frameDecoder.bitmap);
							}
							if (drawable2 != null) {
								// The bounds are two pixels larger than largeSize in each
								// direction.
								drawable2.setBounds(0, 0, largeSize.width + 2, largeSize.height + 2);
								return drawable2;
							}
						}
						break;


				}//end switch

			}
		} catch (Exception ex) {
			AppLogs.logException(ex);
		}
		// This is the fallback for sources without "default", pages other than 0 and 2, disabled
		// media, missing drawables, and exceptions such as a null imageUrl.
		return UiUtils.getDrawable(R.drawable.transparent);
	}
}

/*
 * Callbacks for a tapped sticker or face, with its category key.
 */
package com.torleto.client.widget.face;

public interface FaceSelectListener {
    void onStickerSelected(String categoryKey, String stickerName, String url);
    void onFaceSelected(String categoryKey, String faceText);
}

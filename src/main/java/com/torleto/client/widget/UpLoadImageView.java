/*
 * An ImageView that carries a TextInputParam describing its image, for callers that collect upload
 * entries through getPaperRichInfo. setCover and setPath write into that same object, so the
 * instance returned reflects later changes.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.torleto.client.model.TextInputParam;

public class UpLoadImageView extends ImageView {
    private boolean cover;
    TextInputParam richInfo = new TextInputParam();

    public UpLoadImageView(Context context) {
        super(context);
        init();
    }

    public UpLoadImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UpLoadImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Runs in every constructor, so richInfo is an image entry before any setPath call.
        richInfo.setImageType();
    }

    /**
     * The cover flag doubles as the entry's required field, so a cover image is marked required.
     */
    public void setCover(boolean cover) {
        this.cover = cover;
        richInfo.required = cover;
    }

    public boolean isCover() {
        return cover;
    }

    public void setPath(String path) {
        richInfo.setLocalPath(path);
    }

    /**
     * 获取RichText对象
     */
    public TextInputParam getPaperRichInfo() {
        return richInfo;
    }
}

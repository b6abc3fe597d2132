/*
 * Draws the vertical index strip of ListLetterChangeView: an optional star row, A to Z, then '#',
 * with a focus block behind the current letter. owner must be set before the first draw, because
 * buildCache writes owner.letterCount and owner.itemOffset, which the owner's touch handling then
 * uses to map a y position to a letter. A plain gray copy is rendered once into cachedBitmap, and
 * useCachedBitmap chooses between that copy and live drawing with the focus shown.
 */
package com.torleto.client.widget.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.raldedor.packet.R;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.libs.Media.BitmapUtils;
import com.torleto.platform.tools.UiUtils;

public class LLCIv extends ImageView {
    public boolean useCachedBitmap = false;
    Bitmap cachedBitmap = null;
    ListLetterChangeView owner = null;
    Bitmap focusBlock = null;
    Bitmap startBlockSmall = null;
    Bitmap startBlock = null;
    int blockOffset = ScreenAdapter.dpToPxInt(2);
    Paint paint = null;
    /**
     * The default '*' marks the star row as focused.
     */
    public char focusLetter = '*';

    public LLCIv(Context context) {
        super(context);
    }

    public LLCIv(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    Bitmap getFoucsBlock() {
        if (BitmapUtils.isNullOrRecycled(focusBlock)) {
            focusBlock = UiUtils.getBitmap(R.drawable.widget_change_letter_foucs_ico);
        }
        return focusBlock;
    }

    Bitmap getStartBlock(boolean big) {
        if (big) {
            if (BitmapUtils.isNullOrRecycled(startBlock)){
                startBlock = UiUtils.getBitmap(R.drawable.widget_change_letter_start_ico);
            }
            return startBlock;
        } else {
            if (BitmapUtils.isNullOrRecycled(startBlockSmall)){
                startBlockSmall = UiUtils.getBitmap(R.drawable.widget_change_letter_start_ico_s);
            }
            return startBlockSmall;
        }
    }

    Paint getPaint() {
        if (paint == null) {
            paint = new Paint();
            paint.setColor(Color.GRAY);
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.DEFAULT);
        }

        return paint;
    }

    private void buildCache() {
        // 27 rows are 26 letters plus '#'; the star row adds one more when favorite is set.
        owner.letterCount = 27;

        if (owner.favorite)
            owner.letterCount++;

        computeLetterHeight();

        // The cache is built once, on the first draw, sized to the owner's contentHeight at that
        // moment.
        cachedBitmap = Bitmap.createBitmap(getWidth(), owner.contentHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(cachedBitmap);

        canvas.save();

        Paint paint = getPaint();
        drawLetters(canvas, paint, true);
        canvas.restore();
    }

    int getFontSize() {
        // Smaller screens get smaller text: 9 dp up to 480 px, 10.5 dp below 640 px, 13 dp
        // otherwise.
        if (ScreenAdapter.screenHeight <= 480) {
            return ScreenAdapter.dpToPxFloat(9);
        } else if (ScreenAdapter.screenHeight < 640) {
            return ScreenAdapter.dpToPxFloat(10.5f);
        } else
            return ScreenAdapter.dpToPxFloat(13);
    }

    /**
     * Row spacing for screens up to 800 px is contentHeight divided by the row count, plus 1 at
     * 640 px or less. Taller screens pull the rows closer. For example, with contentHeight 1400,
     * 27 rows and a screen over 1000 px: base 51, reduced 1400/29 = 48, so itemOffset = 48 - 3/2 =
     * 47.
     */
    void computeLetterHeight() {
        if (ScreenAdapter.screenHeight <= 800){
            owner.itemOffset = owner.contentHeight / owner.letterCount;
            if (ScreenAdapter.screenHeight <= 640)
                owner.itemOffset += 1;

            return;
        }

        int baseOffset = owner.contentHeight / owner.letterCount;

        int letterCount = owner.letterCount;

        if (ScreenAdapter.screenHeight > 1000)
            letterCount += 2;
        else
            letterCount++;

        int reducedOffset = owner.contentHeight / letterCount;
        owner.itemOffset = reducedOffset - (baseOffset - reducedOffset) / 2;
    }


    void drawLetters(Canvas canvas, Paint paint, boolean isCache) {
        // Measured before the font size is applied; this width centres each glyph and also sets
        // the star block's top offset.
        float letterH = paint.measureText("A");
        paint.setTextSize(getFontSize());

        float my = 0;
        if (owner.favorite) {
            // The large star is used in the cache and whenever the star is not focused; the small
            // one only when live drawing has the star focused.
            Bitmap startblock = getStartBlock(isCache ? isCache : '*' != focusLetter);

            drawFocusIfMatch(isCache, canvas, paint, '*', startblock.getHeight() / 2, true);

            canvas.drawBitmap(startblock, (cachedBitmap.getWidth() - startblock.getWidth()) / 2, letterH, paint);
            // With the star row present, the first letter's baseline falls two offsets down.
            my = owner.itemOffset;
        }

        for (int i = 65; i <= 90; i++) {

            my += owner.itemOffset;

            if (drawFocusIfMatch(isCache, canvas, paint, i, my, false))
                paint.setColor(Color.WHITE);
            else
                paint.setColor(Color.GRAY);

            canvas.drawText(String.valueOf((char) i), (cachedBitmap.getWidth() - letterH) / 2, my, paint);
        }

        my += owner.itemOffset;
        if (drawFocusIfMatch(isCache, canvas, paint, '#', my, false))
            paint.setColor(Color.WHITE);
        else
            paint.setColor(Color.GRAY);

        canvas.drawText("#", (cachedBitmap.getWidth() - letterH) / 2, my, paint);
    }

    /**
     * Never draws in cache mode, so the cached strip has no focus block; returns true only when it
     * drew one.
     */
    boolean drawFocusIfMatch(boolean isCache, Canvas canvas, Paint paint, int letter, float my, boolean topStart) {
        if (isCache || letter != focusLetter) {

            return false;
        }

        canvas.drawBitmap(getFoucsBlock(), (cachedBitmap.getWidth() - getFoucsBlock().getWidth()) / 2,
                topStart ? my : (my - getFoucsBlock().getHeight() + blockOffset), paint);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cachedBitmap == null) {
            buildCache();
        }

        // Cached mode ignores focusLetter; live mode redraws all rows with the focus block.
        if (useCachedBitmap) {
            canvas.drawBitmap(cachedBitmap, 0, 0, getPaint());
        } else
            drawLetters(canvas, getPaint(), false);

        super.onDraw(canvas);
    }
}

/*
 * Sticker that draws one drawable at the drawable's intrinsic size, placed by the base class's
 * matrix; width, height and alpha are all read from and written to the drawable itself.
 */
package com.lordavia.gifemoji.ui.views.sticker;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/** A sticker showing an image. */
public class DrawableSticker extends Sticker {
    private Drawable drawable;

    public DrawableSticker(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public void setDrawable(Drawable drawable) {
        // Carries the old drawable's alpha over to the new one, so a swap keeps the sticker's
        // transparency; a drawable must already be set.
        int alpha = this.drawable.getAlpha();
        this.drawable = drawable;
        drawable.setAlpha(alpha);
    }

    @Override
    public int getWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public int getAlpha() {
        return drawable.getAlpha();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
    }
}

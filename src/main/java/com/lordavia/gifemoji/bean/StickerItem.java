/*
 * Holds one sticker's bitmap, a matrix that starts as identity, a link to the StickerView showing
 * it and a hidden flag.
 */
package com.lordavia.gifemoji.bean;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.lordavia.gifemoji.ui.views.sticker.StickerView;

public class StickerItem {

    private Bitmap bitmap;

    private Matrix matrix = new Matrix();

    private StickerView stickerView;

    /**
     * Public, so it can be read or set directly as well as through the accessors.
     */
    public boolean hidden;

    public StickerItem(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setStickerView(StickerView stickerView) {
        this.stickerView = stickerView;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public StickerView getStickerView() {
        return stickerView;
    }
}

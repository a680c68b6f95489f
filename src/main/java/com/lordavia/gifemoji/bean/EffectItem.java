/*
 * Pairs a text sticker with an effect type and the marquee's start x, and keeps its own transform
 * matrix. setMatrix copies values into that private matrix, so the caller's matrix can be reused
 * or changed afterwards without affecting the item.
 */
package com.lordavia.gifemoji.bean;

import android.graphics.Matrix;

import com.lordavia.gifemoji.ui.views.sticker.TextSticker;

/**
 * An animated text: type 1 scale, 2 blink, 3 shake, 4 marquee; startX is the marquee's start
 * centre x.
 */
public class EffectItem {
    private final int type;
    private final TextSticker sticker;
    private float startX;
    private final Matrix matrix = new Matrix();

    public EffectItem(int type, TextSticker sticker) {
        this.type = type;
        this.sticker = sticker;
    }

    public int getType() {
        return type;
    }

    public TextSticker getSticker() {
        return sticker;
    }

    public void setStartX(float startX) {
        this.startX = startX;
    }

    public float getStartX() {
        return startX;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix.set(matrix);
    }
}

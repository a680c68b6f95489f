package com.lordavia.gifemoji.utils;

import android.graphics.Paint;
import android.text.TextPaint;

/**
 * Text measurements for views that draw their own text.
 */
public class TextMetrics {

    /**
     * The height of one line at the paint's current size, from ascent to descent.
     */
    public static float getTextHeight(TextPaint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }
}

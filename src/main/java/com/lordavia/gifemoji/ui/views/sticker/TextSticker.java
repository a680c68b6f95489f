/*
 * Text sticker whose size is its background drawable's intrinsic size; the text is wrapped to that
 * width in a cached StaticLayout and drawn centred over the background. The layout is built only
 * by resizeText or on the first draw, so after a change of text or typeface the caller must run
 * resizeText, through refresh or StickerView.refreshSticker, for the change to be seen.
 */
package com.lordavia.gifemoji.ui.views.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * A sticker showing text over a background drawable, whose size is the sticker's; resizeText fits
 * the text size into it.
 */
public class TextSticker extends Sticker {
    private static final float MAX_TEXT_SIZE = 200f;
    private static final float MIN_TEXT_SIZE = 6f;
    private final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private Drawable drawable;
    private String text = "";
    private StaticLayout layout;

    public TextSticker(Context context) {
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(MAX_TEXT_SIZE);
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public int getWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getHeight() {
        return drawable.getIntrinsicHeight();
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setTextColor(int color) {
        // setColor also replaces the alpha, so the earlier alpha is put back; colour and
        // transparency stay independent.
        int alpha = textPaint.getAlpha();
        textPaint.setColor(color);
        textPaint.setAlpha(alpha);
    }

    public int getTextColor() {
        return textPaint.getColor();
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
    }

    public Typeface getTypeface() {
        return textPaint.getTypeface();
    }

    /** The alpha of the text. */
    @Override
    public void setAlpha(int alpha) {
        // Only the text fades; the background drawable keeps its own alpha.
        textPaint.setAlpha(alpha);
    }

    @Override
    public int getAlpha() {
        return textPaint.getAlpha();
    }

    public int getTextAlpha() {
        return textPaint.getAlpha();
    }

    /** The largest text size whose wrapped text fits the background. */
    public void resizeText() {
        // Tries sizes from 200 down in steps of 2 and stops at the first whose wrapped height
        // fits; 6 is the last size tried, and its layout is kept even if it is still taller than
        // the background.
        float size = MAX_TEXT_SIZE;
        do {
            textPaint.setTextSize(size);
            layout = new StaticLayout(text, textPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            size -= 2;
        } while (size >= MIN_TEXT_SIZE && layout.getHeight() > getHeight());
    }

    public void refresh() {
        resizeText();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
        if (layout == null) {
            resizeText();
        }
        canvas.save();
        // Centres the text block vertically; a layout taller than the background gets a negative
        // offset.
        canvas.translate(0, (getHeight() - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restore();
    }
}

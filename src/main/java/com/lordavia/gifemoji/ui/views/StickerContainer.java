package com.lordavia.gifemoji.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The frame that holds the sticker layers, sized to the shown image. */
public class StickerContainer extends FrameLayout {
    private int width;
    private int height;

    public StickerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        requestLayout();
    }

    /** A picture area smaller than the size asked for shrinks both sides alike, as the image shown in it does. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (width > 0 && height > 0) {
            float scale = Math.min(1f, Math.min(MeasureSpec.getSize(widthMeasureSpec) * 1f / width,
                    MeasureSpec.getSize(heightMeasureSpec) * 1f / height));
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(width * scale), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(height * scale), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

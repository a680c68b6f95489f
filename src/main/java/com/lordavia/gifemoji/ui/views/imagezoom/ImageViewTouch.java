package com.lordavia.gifemoji.ui.views.imagezoom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The editor's image view. Its callers keep the image fitted to the view (scaling off), so it
 * needs no zoom or scroll gestures; the switches are kept for them.
 */
public class ImageViewTouch extends ImageViewTouchBase {
    private boolean scaleEnabled = true;
    private boolean scrollEnabled = true;

    public ImageViewTouch(Context context) {
        super(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }
}

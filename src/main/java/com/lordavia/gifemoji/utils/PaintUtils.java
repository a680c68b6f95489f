package com.lordavia.gifemoji.utils;

import android.content.Context;
import android.graphics.Paint;

/**
 * Paints shared by the custom views.
 */
public class PaintUtils {

    /**
     * A translucent dark fill for the area outside a crop box.
     */
    public static Paint createShadePaint(Context context) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        return paint;
    }
}

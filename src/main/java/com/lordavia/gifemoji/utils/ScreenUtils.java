/*
 * Reads the context's display metrics: screen width in pixels, and dp to px rounded to nearest,
 * e.g. 10 dp at density 2.75 is 28 px.
 */
package com.lordavia.gifemoji.utils;

import android.content.Context;

public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

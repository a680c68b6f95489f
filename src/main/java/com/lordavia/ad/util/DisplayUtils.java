/*
 * Static screen helpers: the full screen width in pixels, and dp-to-pixel conversion using the
 * display density.
 */
package com.lordavia.ad.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(Context context) {

        // From API 17 the real display size is read, which is not reduced by system bars; older
        // versions fall back to the display metrics width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = null;
            // When the system service gives no WindowManager, the Activity's own one is tried; any
            // other context ends with 0.
            if (wm != null) {
                display = wm.getDefaultDisplay();
            } else {
                if (context instanceof Activity) {
                    display = ((Activity) context).getWindowManager().getDefaultDisplay();
                }
            }
            if (display != null) {
                Point sizeR = new Point();
                display.getRealSize(sizeR);
                return sizeR.x;
            } else {
                return 0;
            }

        } else {
            return context.getResources().getDisplayMetrics().widthPixels;
        }
    }

    /**
     * dp转换成px
     */
    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel, e.g. 10dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * scale + 0.5f);
    }
}

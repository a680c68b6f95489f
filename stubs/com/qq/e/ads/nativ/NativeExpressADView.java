/*
 * Stand-in for a native express ad view of Tencent's ad SDK (GDT): render() fills it with a plain
 * placeholder of the ad's size and reports the render.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeExpressADView extends FrameLayout {
    private final ADSize size;
    private final String posId;
    private final NativeExpressAD.NativeExpressADListener listener;

    NativeExpressADView(Context context, ADSize size, String posId, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.size = size;
        this.posId = posId;
        this.listener = listener;
    }

    public void render() {
        float density = getResources().getDisplayMetrics().density;
        TextView view = new TextView(getContext());
        view.setText("AD  " + posId);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0xfb, 0x8c, 0x00));
        view.setGravity(Gravity.CENTER);
        removeAllViews();
        addView(view, new LayoutParams((int) (size.width * density), (int) (size.height * density), Gravity.CENTER));
        listener.onRenderSuccess(this);
    }

    public void destroy() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}

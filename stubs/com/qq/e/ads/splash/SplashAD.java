/*
 * Stand-in for the splash ad of Tencent's ad SDK (GDT). No network: it puts a plain placeholder
 * into the container and reports as the SDK does: present and exposure, a tick each second, then
 * dismissed after five seconds; a tap on it is a click. Without app id or position id it reports
 * no ad.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    private static final long DURATION = 5000;
    private final Activity activity;
    private final String appId;
    private final String posId;
    private final SplashADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SplashAD(Activity activity, String appId, String posId, SplashADListener listener) {
        this.activity = activity;
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAndShowIn(final ViewGroup container) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onNoAD(new AdError(4001, "no app id or position id"));
                }
            });
            return;
        }
        TextView view = new TextView(activity);
        view.setText("AD  " + posId);
        view.setTextSize(32);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x1e, 0x88, 0xe5));
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onADClicked();
            }
        });
        container.removeAllViews();
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onADPresent();
                listener.onADExposure();
            }
        });
        for (long left = DURATION - 1000; left >= 0; left -= 1000) {
            final long remaining = left;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (remaining > 0) {
                        listener.onADTick(remaining);
                    } else {
                        listener.onADDismissed();
                    }
                }
            }, DURATION - left);
        }
    }
}

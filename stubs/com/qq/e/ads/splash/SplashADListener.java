/*
 * Stand-in for the splash listener of Tencent's ad SDK (GDT).
 */
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onADClicked();

    void onADDismissed();

    void onADExposure();

    void onADPresent();

    void onADTick(long remainingMillis);

    void onNoAD(AdError error);
}

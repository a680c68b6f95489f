/*
 * Shows a GDT splash ad inside a given container and relays the SDK's splash callbacks to the base
 * adapter's splash listener. loadSplash starts a single fetch-and-show. Presentation reports load
 * completion, while a no-ad result logs, notifies the listener and reports failure. Each relay
 * first checks that a listener is set, so callbacks are dropped when there is none.
 */
package com.lordavia.ad.gdt;

import android.app.Activity;
import android.view.ViewGroup;

import com.lordavia.ad.base.BaseSplashAdapter;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.Locale;

/**
 * This class is a subclass of BaseSplashAdapter, it use GDT SDK to show a splash
 * ad.
 */
public class GdtSplashAdapter extends BaseSplashAdapter implements SplashADListener {

    private SplashAD splashAd;

    public GdtSplashAdapter(Activity activity, String adId) {
        super(activity, adId);
        setAdName("gdt");
    }

    @Override
    public void loadSplash(ViewGroup parent) {
        // A new SplashAD is created on each call, replacing any earlier reference; the SDK both
        // fetches the ad and shows it in parent.
        splashAd = new SplashAD(activity, getAppId(), unitId, this);
        splashAd.fetchAndShowIn(parent);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void onADClicked() {
        if(getSplashListener() != null) {
            getSplashListener().onAdClicked();
        }
    }

    @Override
    public void onADDismissed() {
        if(getSplashListener() != null){
            getSplashListener().onAdDismissed();
        }
    }

    @Override
    public void onADExposure() {

    }

    @Override
    public void onADPresent() {
        if(getSplashListener() != null) {
            // The listener hears of the presentation before load completion is reported.
            getSplashListener().onAdPresented();
        }
        onLoadComplete();
    }

    @Override
    public void onADTick(long remainingMillis) {

    }

    @Override
    public void onNoAD(AdError error) {
        // The listener receives the error before the base adapter's failure handling runs.
        getLogger().error("GDTSplash", String.format(Locale.US,"%s code:%d, msg:%s", getAdInfo(), error.getErrorCode(), error.getErrorMsg()));
        if (getSplashListener() != null) {
            getSplashListener().onAdError(error.getErrorMsg());
        }
        onLoadFailed(error.getErrorMsg());
    }
}

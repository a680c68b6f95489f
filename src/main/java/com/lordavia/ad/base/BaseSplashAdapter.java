package com.lordavia.ad.base;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * A splash ad of one network: show loads it into the container, and the network's callbacks reach
 * the splash screen through the Listener.
 */
public abstract class BaseSplashAdapter extends SplashAd {
    protected Activity activity;
    protected String adUrl;
    private Listener splashListener;

    public BaseSplashAdapter(Activity activity, String adId) {
        super(adId);
        this.activity = activity;
    }

    public abstract void loadSplash(ViewGroup parent);

    @Override
    public void show(ViewGroup container) {
        super.show(container);
        loadSplash(container);
    }

    public Listener getSplashListener() {
        return splashListener;
    }

    public void setSplashListener(Listener splashListener) {
        this.splashListener = splashListener;
    }

    /**
     * The network that serves this splash.
     */
    public String getPlatform() {
        return getAdName();
    }

    /**
     * The page the splash ad leads to, when the network gave one.
     */
    public String getAdUrl() {
        return adUrl;
    }

    public interface Listener {
        void onAdDismissed();

        void onAdError(String error);

        void onAdClicked();

        void onAdPresented();
    }
}

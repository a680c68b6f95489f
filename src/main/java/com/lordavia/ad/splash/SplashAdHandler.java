package com.lordavia.ad.splash;

import android.app.Activity;

import com.lordavia.ad.adtuia.TuiaHelper;
import com.lordavia.ad.config.AdAppIdsImpl;

/**
 * One configured ad network: its name and its app id with the ad units.
 */
public class SplashAdHandler {
    private final AdAppIdsImpl adAppIds;

    public SplashAdHandler(AdAppIdsImpl adAppIds) {
        this.adAppIds = adAppIds;
    }

    public String getAdName() {
        return adAppIds.getAdName();
    }

    public AdAppIdsImpl getAdAppIds() {
        return adAppIds;
    }

    /**
     * Opens the page of a splash ad that the splash screen had no time to open.
     */
    public void show(Activity activity, String splashAdUrl) {
        TuiaHelper.openWebPage(activity, splashAdUrl);
    }
}

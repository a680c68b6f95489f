package com.lordavia.core.base;

import android.os.Bundle;

import com.lordavia.ad.AdManager;
import com.lordavia.core.rate2.RateActivity;

/**
 * Base of the app's screens: rate prompts and interstitials of RateActivity, the core's start-up
 * hook, the ad button, and the hook for a return to the app.
 */
public class CoreBaseActivity extends RateActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initCore();
    }

    /**
     * Runs once the screen is created; a screen puts its core prompts here.
     */
    public void initCore() {
    }

    /**
     * The ad button: runs the "reward" strategy over this screen.
     */
    public void showAd() {
        AdManager.getInstance().showInterstitialByFrequency(this, "reward");
    }

    /**
     * The app came back after a long stay in the background; screens reopen the splash here.
     */
    @Override
    protected void onRelaunch() {
    }
}

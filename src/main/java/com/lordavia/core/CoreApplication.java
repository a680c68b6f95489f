/*
 * Tracks when the app moves between foreground and background and keeps the flags that
 * RateActivity reads to decide on interstitials and rate prompts. onCreate registers an
 * ActivityTracker, which counts started activities. The count rising from 0 marks a return to the
 * foreground, and the count falling to 0 marks the background. RateActivity sets, reads and clears
 * the remaining flags in its onStart and onStop. onConfigReady pushes each loaded ad config into
 * AdManager and derives adDue from it.
 */
package com.lordavia.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.AdsConfigHelper;
import com.lordavia.ad.strategy.AdsConfig;

/**
 * 负责监听app 的前后台切换，如： 进入后台等
 */
public class CoreApplication extends MultiDexApplication implements AdsConfigHelper.ConfigListener {
    /**
     * Set when the started-activity count rises from 0, including the very first start.
     * RateActivity.onStart reads it to skip the interstitial on that start, then clears it.
     */
    private boolean enteredFromBackground = false;
    /**
     * Recomputed on every config load, so a config without an "interstitial" position turns the
     * interstitial in RateActivity.onStart off.
     */
    private boolean adDue = false;
    private boolean ratePending = false;
    /**
     * Defaults to true; RateActivity.showDelayedPopup shows no rate prompt while this is false.
     */
    private boolean rateEnabled = true;
    /**
     * Set when the last started activity stops and cleared on the next start. RateActivity.onStop
     * reads it to start the resume timer.
     */
    private boolean appInBackground = false;
    /**
     * Set by each RateActivity.onStart. Only the first following onStop clears it, and a pending
     * delayed popup is cancelled when it finds this false.
     */
    private boolean topMostActivityStarted = false;
    /**
     * Set on every top-most stop and cleared only by resetFlags. While set, the next
     * RateActivity.onStart runs the relaunch check and schedules the delayed popup.
     */
    private boolean planBPending = false;
    private ActivityTracker activityTracker;

    private void markEnteredFromBackground() {
        this.enteredFromBackground = true;
    }

    @Override
    public void onRefreshNeeded() {
        AdsConfigHelper.loadConfig(this);
    }

    @Override
    public void onConfigReady(AdsConfig config, boolean remote) {
        Log.d("AdBaseApplication", "onConfigurationLoaded,remote:" + remote);
        // The config is applied before hasPosition is asked, so adDue reflects the config just
        // loaded.
        AdManager.getInstance().applyRemoteConfig(config);
        setAdDue(AdManager.getInstance().hasPosition("interstitial"));
        // Only a config that is not remote triggers the broadcast.
        if (!remote) {
            Intent intent = new Intent("com.lordavia.ad.action.configuration.load");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.sendBroadcast(intent);
        }

    }

    /**
     * The splash is up: its start and the return behind it count as no return from the
     * background.
     */
    public void onSplashStarted() {
        resetFlags();
    }

    /**
     * Off, RateActivity shows no rate prompt.
     */
    public void setRateEnabled(boolean enabled) {
        this.rateEnabled = enabled;
    }

    public boolean getRateEnabled() {
        return this.rateEnabled;
    }

    public void setAdDue(boolean due) {
        this.adDue = due;
    }

    public boolean getEnteredFromBackground() {
        return this.enteredFromBackground;
    }

    public void clearEnteredFromBackground() {
        this.enteredFromBackground = false;
    }

    public boolean getAdDue() {
        return this.adDue;
    }


    public void markAppInBackground() {
        this.appInBackground = true;
    }

    public boolean getAppInBackground() {
        return this.appInBackground;
    }

    public void markAppInForeground() {
        this.appInBackground = false;
    }

    public void markTopMostActivityStarted() {
        this.topMostActivityStarted = true;
    }

    public void markTopMostActivityStopped() {
        this.topMostActivityStarted = false;
        this.planBPending = true;
    }

    public boolean getTopMostActivityStarted() {
        return this.topMostActivityStarted;
    }

    public boolean getPlanBPending() {
        return this.planBPending;
    }

    /**
     * Leaves enteredFromBackground, adDue and rateEnabled untouched. A start that follows a splash
     * or an activity result therefore schedules no delayed popup.
     */
    public void resetFlags() {
        Log.d("AdBaseApplication", "ad base application reset- skip for some activity");
        this.topMostActivityStarted = false;
        this.appInBackground = false;
        this.planBPending = false;
        this.ratePending = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The analytics hook is an empty AdTag, so it adds no behaviour of its own.
        AdManager.getInstance().setAnalytics(new AdManager.AdTag() {
        });
        // Registered in onCreate, before any activity starts, so the tracker's count starts from a
        // true 0.
        activityTracker = new ActivityTracker();
        registerActivityLifecycleCallbacks(activityTracker);
    }

    @Override
    public void onTerminate() {
        if (activityTracker != null) {
            unregisterActivityLifecycleCallbacks(activityTracker);
        }
        super.onTerminate();
    }


    //统计已启动的 activity 数量，判断 app 是否进入前台或后台
    private class ActivityTracker implements ActivityLifecycleCallbacks {
        /**
         * Number of activities between onActivityStarted and onActivityStopped. For example, A
         * starts (0→1, foreground), B starts (1→2), A stops (2→1, still foreground), B stops (1→0,
         * background).
         */
        private int startedActivityCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The check runs before the increment, so only the 0→1 transition marks a return from
            // the background.
            if (this.startedActivityCount == 0) {
                markEnteredFromBackground();
                markAppInForeground();
            }

            ++this.startedActivityCount;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            --this.startedActivityCount;
            // The decrement runs first, so the stop that brings the count to 0 marks the
            // background.
            if (this.startedActivityCount == 0) {
                markAppInBackground();
            }

        }
    }
}

/*
 * Shared state and event plumbing for every ad. Subclasses report their outcome through
 * onLoadComplete, onImageLoaded, onLoadFailed or onError, and each is forwarded to the one
 * listener set with setListener. The displayed flag turns true when loading completes and false on
 * destroy. show only records the container for subclasses to load into, and hide empties it. All
 * instances share one logcat logger.
 */
package com.lordavia.ad.base;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * One ad of one network, of one type, for one position. AdManager creates it with its unit and the
 * network's appId; StrategyAd shows it in a container and listens for its events.
 */
public abstract class BaseAd {
    protected String adName;
    protected String adType;
    protected String adPosition;
    protected String unitId;
    protected String appId;
    protected String version;
    protected boolean topMost;
    private boolean displayed;
    private AdEventListener listener;
    private ViewGroup container;
    /**
     * Shared by all ads; getLogger and getTracker both return this instance.
     */
    private static final Logger LOGGER = new Logger();

    public BaseAd(String unitId) {
        this.unitId = unitId;
    }

    /**
     * The Activity behind a context, or null when the context wraps none.
     */
    public static Activity getActivity(Context context) {
        // Unwraps ContextWrapper layers until an Activity is found. A theme wrapper around an
        // Activity yields that Activity, while an Application context ends at a base context that
        // is not a wrapper and gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public void show(ViewGroup container) {
        // Only stores the container; subclasses override this to start loading into it.
        this.container = container;
    }

    public void hide() {
        if (container != null) {
            // Removes every child of the container, including views this ad did not add.
            container.removeAllViews();
        }
    }

    public void destroy() {
        displayed = false;
    }

    public void pause() {
    }

    public void resume() {
    }

    protected void onLoadComplete() {
        // Set before the listener runs, so the listener already sees isDisplayed true.
        displayed = true;
        if (listener != null) {
            listener.onShown();
        }
    }

    protected void onImageLoaded() {
        // An image-based ad counts as loaded once its image arrives.
        onLoadComplete();
    }

    protected void onLoadFailed(String msg) {
        onError(msg);
    }

    protected void onError(String msg) {
        // Logged even when no listener is set.
        getLogger().error("BaseAd", getAdInfo() + " " + msg);
        if (listener != null) {
            listener.onAdError(msg);
        }
    }

    protected void onClicked() {
        getTracker().log("BaseAd", getAdInfo() + " clicked");
    }

    public String getAdInfo() {
        // Joins the four fields with slashes, such as "net/banner/home/123"; unset fields print as
        // "null".
        return adName + "/" + adType + "/" + adPosition + "/" + unitId;
    }

    public Logger getLogger() {
        return LOGGER;
    }

    public Logger getTracker() {
        return LOGGER;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public String getAdName() {
        return adName;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public String getAdType() {
        return adType;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public void setAdPosition(String adPosition) {
        this.adPosition = adPosition;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setTopMost(boolean topMost) {
        this.topMost = topMost;
    }

    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    /**
     * Writes the ads' logs and error reports to logcat.
     */
    public static class Logger {
        public void log(String tag, String msg) {
            Log.d(tag, msg);
        }

        public void error(String tag, String msg) {
            Log.e(tag, msg);
        }
    }
}

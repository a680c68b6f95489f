package com.lordavia.ad.strategy;

/**
 * The app id that one ad network gave this app.
 */
public abstract class AdAppIds {
    protected String adName;
    protected String appId;

    public abstract String getAdName();

    public String getAppId() {
        return appId;
    }
}

package com.lordavia.ad.base;

/**
 * A full-screen ad shown while the app starts; the target class is the screen that follows it.
 */
public abstract class SplashAd extends BaseAd {
    protected Class targetClass;

    public SplashAd(String unitId) {
        super(unitId);
    }

    public void setTargetClass(Class targetClass) {
        this.targetClass = targetClass;
    }
}

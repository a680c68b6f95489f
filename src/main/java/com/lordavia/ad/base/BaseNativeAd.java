package com.lordavia.ad.base;

/**
 * A native ad that can also fill a splash screen (display mode 1).
 */
public abstract class BaseNativeAd extends NativeAd {
    protected int displayMode;

    public BaseNativeAd(String unitId) {
        super(unitId);
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }
}

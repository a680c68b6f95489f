package com.lordavia.ad.base;

/**
 * A small floating-button ad over a screen.
 */
public abstract class FloatAd extends BaseAd {
    public FloatAd(String unitId) {
        super(unitId);
    }
}

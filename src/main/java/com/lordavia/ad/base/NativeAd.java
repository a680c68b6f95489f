package com.lordavia.ad.base;

/**
 * A native ad; its type (native_small, native_middle, native_big) picks its size.
 */
public abstract class NativeAd extends BaseAd {
    protected String nativeType;

    public NativeAd(String unitId) {
        super(unitId);
    }

    public void setNativeType(String nativeType) {
        this.nativeType = nativeType;
    }
}

package com.lordavia.ad.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Native ads of one network loaded in a batch; show loads one into the container.
 * Size type 1 is the big native ad, 3 the middle one, anything else the small one.
 */
public abstract class BaseAdAdapter extends InterlaceAd {
    protected Context context;
    protected int adSizeType;
    protected int adWidth;
    private ViewGroup parent;
    private boolean loading;

    public BaseAdAdapter(Context context, String adId) {
        super(adId);
        this.context = context;
    }

    public abstract void loadAds(ViewGroup parent, int adCount);

    @Override
    public void setNativeType(String nativeType) {
        super.setNativeType(nativeType);
        adSizeType = "native_big".equals(nativeType) ? 1 : "native_middle".equals(nativeType) ? 3 : 0;
    }

    @Override
    public void show(ViewGroup container) {
        super.show(container);
        parent = container;
        loadAds(container, 1);
    }

    /**
     * Puts a loaded ad view into the container given to show.
     */
    protected void addAdView(View adView) {
        if (parent != null && adView.getParent() == null) {
            parent.addView(adView);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        destroyAds();
    }

    public void destroyAds() {
        stopLoading();
    }

    public int getAdWidth() {
        return adWidth;
    }

    public boolean canLoad() {
        return context != null;
    }

    public boolean isLoading() {
        return loading;
    }

    public void startLoading() {
        loading = true;
    }

    public void stopLoading() {
        loading = false;
    }
}

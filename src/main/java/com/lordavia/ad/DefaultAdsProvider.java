package com.lordavia.ad;

import android.content.Context;

import com.lordavia.ad.base.BaseAd;
import com.lordavia.ad.gdt.GdtSplashAdapter;
import com.lordavia.ad.gdt.GdtNativeAdListAdapter;

/**
 * The ad networks of this build and the ad types each serves: "gdt" splash and native ads.
 */
public class DefaultAdsProvider {

    public boolean serves(String adName, String adType) {
        if (adType == null) {
            return false;
        }
        if ("gdt".equals(adName)) {
            return "splash".equals(adType) || adType.contains("native");
        }
        return false;
    }

    /**
     * A new ad of the network for the unit, or null when the network doesn't serve the type.
     */
    public BaseAd createAd(Context context, String adName, String adType, String unitId) {
        if (!serves(adName, adType)) {
            return null;
        }
        if ("splash".equals(adType)) {
            return new GdtSplashAdapter(BaseAd.getActivity(context), unitId);
        }
        return new GdtNativeAdListAdapter(context, unitId);
    }
}

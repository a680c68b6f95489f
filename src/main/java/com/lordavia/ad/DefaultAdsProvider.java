package com.lordavia.ad;

import android.content.Context;

import com.lordavia.ad.adtuia.TuiaFloatAd;
import com.lordavia.ad.base.BaseAd;
import com.lordavia.ad.gdt.GdtSplashAdapter;
import com.lordavia.ad.gdt.GdtNativeAdListAdapter;

/**
 * The ad networks of this build and the ad types each serves: "gdt" splash and native ads,
 * "tuia" float ads.
 */
public class DefaultAdsProvider {

    public boolean serves(String adName, String adType) {
        if (adType == null) {
            return false;
        }
        if ("gdt".equals(adName)) {
            return "splash".equals(adType) || adType.contains("native");
        }
        return "tuia".equals(adName) && "float_button".equals(adType);
    }

    /**
     * A new ad of the network for the unit, or null when the network doesn't serve the type.
     */
    public BaseAd createAd(Context context, String adName, String adType, String unitId) {
        if (!serves(adName, adType)) {
            return null;
        }
        if ("tuia".equals(adName)) {
            return new TuiaFloatAd(unitId);
        }
        if ("splash".equals(adType)) {
            return new GdtSplashAdapter(BaseAd.getActivity(context), unitId);
        }
        return new GdtNativeAdListAdapter(context, unitId);
    }
}

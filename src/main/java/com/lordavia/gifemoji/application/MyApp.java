/*
 * Application startup: after the base class, it selects the "qq_free" configuration, turns rating
 * off when neither rating nor comment is required, reads the ad config JSON, prepares CoreConfig
 * and hands both to AdManager.
 */
package com.lordavia.gifemoji.application;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.DefaultAdsProvider;
import com.lordavia.core.CoreApplication;
import com.lordavia.core.market.CoreConfig;

public class MyApp extends CoreApplication{

    @Override
    public void onCreate() {
        super.onCreate();
        initSdk();
    }

    private void initSdk() {
        CoreConfig.configure("qq_free");

        if(!CoreConfig.getInstance().isRateRequired() && !CoreConfig.getInstance().isCommentRequired()){
            setRateEnabled(false);
        }
        String configJson = CoreConfig.getInstance().getAdConfig();
        CoreConfig.getInstance().prepare();
        AdManager.init(this, "config.json", configJson, new DefaultAdsProvider());
    }

}

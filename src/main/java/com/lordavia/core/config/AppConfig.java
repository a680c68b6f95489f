package com.lordavia.core.config;

import com.lordavia.ad.AdManager;

/**
 * What the app's screens ask about ads.
 */
public class AppConfig {
    private static AppConfig instance;

    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * The screen an ad opens when it ends; no ad of this build opens one.
     */
    public Class getAdClass() {
        return null;
    }

    public boolean isAdEnabled() {
        return AdManager.getInstance().isConfigLoaded();
    }

    /**
     * The ad button has its strategy ("reward").
     */
    public boolean isAdAllowed() {
        return AdManager.getInstance().hasPosition("reward");
    }
}

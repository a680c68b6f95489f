/*
 * Holds one shared ad manager that keeps the current ad config, the configured ad networks and the
 * provider that builds ads. init sets the provider and hands the config sources to
 * AdsConfigHelper, whose loading ends in applyRemoteConfig unless the application listens for the
 * config itself. applyRemoteConfig rebuilds the network table, and getStrategy and hasPosition
 * answer null or false until it has run. Every create method goes through createAd, which picks a
 * network with selectAd, lets the provider build the ad and then stamps it with the network's app
 * id and version. showInterstitialByFrequency runs a position's strategy over a screen.
 */
package com.lordavia.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.lordavia.ad.base.BaseAd;
import com.lordavia.ad.base.InterlaceAd;
import com.lordavia.ad.base.NativeAd;
import com.lordavia.ad.config.AdAppIdsImpl;
import com.lordavia.ad.splash.SplashAdHandler;
import com.lordavia.ad.strategy.AdPlacement;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.ad.strategy.AdsConfig;
import com.lordavia.core.market.CoreConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the ad config and the configured networks, and creates the ads that the strategies show.
 */
public class AdManager {
    /**
     * Created on the first getInstance call; the static init and every caller reach the manager
     * through it.
     */
    private static AdManager instance;
    /**
     * Replaced by init; ads created later come from whichever provider was set last.
     */
    private DefaultAdsProvider provider = new DefaultAdsProvider();
    /**
     * Stays null until applyRemoteConfig runs; isConfigLoaded and getStrategy test this.
     */
    private AdsConfig config;
    /**
     * Keyed by network name in config order, which getAd(null) and selectAd rely on. A repeated
     * name replaces the earlier value but keeps the earlier position.
     */
    private final Map<String, SplashAdHandler> handlers = new LinkedHashMap<>();
    private AdShownListener eventListener;
    private AdTag analytics;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Loads the config from configJson, else from the asset, else the sample config; an
     * application that listens for the config receives it.
     */
    public static void init(Application app, String assetName, String configJson, DefaultAdsProvider provider) {
        // Set before the config loads, so ads created as soon as the config is applied already use
        // this provider.
        getInstance().provider = provider;
        // The application is passed as listener only when it implements ConfigListener; with no
        // listener, loadConfig applies the config to this manager itself.
        AdsConfigHelper.setSources(assetName, configJson,
                app instanceof AdsConfigHelper.ConfigListener ? (AdsConfigHelper.ConfigListener) app : null);
        AdsConfigHelper.loadConfig(app);
    }

    public void applyRemoteConfig(AdsConfig config) {
        // Copies each placement's position into its strategy so the strategy knows which position
        // it fills; placements without a strategy are skipped.
        if (config.getAds() != null) {
            for (AdPlacement placement : config.getAds()) {
                if (placement.getStrategy() != null) {
                    placement.getStrategy().setAdPosition(placement.getPosition());
                }
            }
        }
        // Cleared first so that networks missing from the new config can no longer be selected.
        handlers.clear();
        if (config.getAdAppIds() != null) {
            for (AdAppIdsImpl ids : config.getAdAppIds()) {
                handlers.put(ids.getAdName(), new SplashAdHandler(ids));
            }
        }
        // Assigned last, so isConfigLoaded turns true only after the strategies and networks are
        // in place.
        this.config = config;
    }

    public boolean isConfigLoaded() {
        return config != null;
    }

    public AdStrategy getStrategy(String position) {
        return config == null ? null : config.findAdStrategy(position);
    }

    public boolean hasPosition(String position) {
        return getStrategy(position) != null;
    }

    /**
     * The network of the given name, or any configured one for null.
     */
    public SplashAdHandler getAd(String name) {
        if (name == null) {
            // An empty table gives null; otherwise the first network in config order is returned.
            return handlers.isEmpty() ? null : handlers.values().iterator().next();
        }
        return handlers.get(name);
    }

    /**
     * The configured network that serves adType under adName, "*" meaning any; null if none.
     */
    public SplashAdHandler selectAd(String adName, String adType) {
        // The first match in config order wins. For example, with networks A then B, where only B
        // serves the type, selectAd("*", type) skips A and returns B.
        for (SplashAdHandler handler : handlers.values()) {
            if (("*".equals(adName) || handler.getAdName().equals(adName))
                    && provider.serves(handler.getAdName(), adType)) {
                return handler;
            }
        }
        return null;
    }

    private BaseAd createAd(Context context, String unitId, String adName, String adType, String version) {
        SplashAdHandler handler = selectAd(adName, adType);
        // No network serves the type, so every create method returns null.
        if (handler == null) {
            return null;
        }
        BaseAd ad = provider.createAd(context, handler.getAdName(), adType, unitId);
        if (ad != null) {
            // The app id comes from the chosen network's config entry, not from the caller;
            // version may be null, as for native express ads.
            ad.setAppId(handler.getAdAppIds().getAppId());
            ad.setVersion(version);
        }
        return ad;
    }

    public BaseAd createBannerAd(Context context, String unitId, String adName, String version) {
        return createAd(context, unitId, adName, "banner", version);
    }

    public BaseAd createFloatAd(String unitId, String adName, String version) {
        return createAd(null, unitId, adName, "float_button", version);
    }

    public BaseAd createSplashAd(Activity activity, String unitId, String adName, String version) {
        return createAd(activity, unitId, adName, "splash", version);
    }

    public BaseAd createInterstitialAd(Activity activity, String unitId, String adName, String version) {
        return createAd(activity, unitId, adName, "interstitial", version);
    }

    public BaseAd createRewardAd(Context context, String unitId, String adName, String version) {
        return createAd(context, unitId, adName, "reward", version);
    }

    public InterlaceAd createNativeExpressAd(Context context, String unitId, String adName) {
        return (InterlaceAd) createAd(context, unitId, adName, "native", null);
    }

    public NativeAd createNativeAd(Context context, String unitId, String adName, String version) {
        return (NativeAd) createAd(context, unitId, adName, "native", version);
    }

    /**
     * How often a list repeats its native ad; 0 leaves the ad's own setting.
     */
    public int getBackupFrequency() {
        return 0;
    }

    /**
     * The channel that display entries' channel rules are matched against.
     */
    public String getChannel() {
        return CoreConfig.getInstance().getChannel();
    }

    public void setAnalytics(AdTag analytics) {
        this.analytics = analytics;
    }

    public void setEventListener(AdShownListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Runs the strategy of the position (null: "interstitial") over the activity's content; it
     * shows nothing when no configured network serves that ad.
     */
    public void showInterstitialByFrequency(Activity activity, String position) {
        // A null position falls back to the "interstitial" position; an unknown position or a
        // strategy with show off ends here.
        AdStrategy strategy = getStrategy(position == null ? "interstitial" : position);
        if (strategy == null || !strategy.isShow()) {
            return;
        }
        StrategyAd ad = AdFactory.create(strategy);
        // Failures are ignored. eventListener is read when the ad loads, so a listener set after
        // this call is still told.
        ad.setListener(new StrategyAd.AdListener() {
            @Override
            public void onAdFailed() {
            }

            @Override
            public void onAdLoaded(BaseAd loaded) {
                if (eventListener != null) {
                    eventListener.onShown();
                }
            }
        });
        // The ad is laid over the activity's root content view.
        ad.show(activity.findViewById(android.R.id.content));
    }

    /**
     * Receives the ad events that an analytics service reports.
     */
    public interface AdTag {
    }
}

/*
 * Runs under Robolectric. Each test builds a config JSON from the IDS fragment plus one position's
 * strategy, starts AdManager with it, and checks which display entry or unit gets picked. showIn
 * attaches a StrategyAd to a new activity's container. Tests that change the default locale rely
 * on restoreLocale to put it back, because the country rules follow the locale.
 */
package com.lordavia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;

import com.lordavia.ad.base.BaseAd;
import com.lordavia.ad.config.AdAppIdsImpl;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.ad.strategy.AdsConfig;
import com.lordavia.ad.strategy.AdUnit;
import com.qq.e.ads.nativ.NativeExpressADView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * The rules the ads rest on: where the config comes from, which display entries a device may
 * show, retrying the next entry, and finding a network's unit.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
    /**
     * Two networks: gdt, with one native_small unit, and tuia, with an empty appId and one
     * float_button unit. The retry test relies on tuia failing.
     */
    private static final String IDS = "\"adAppIds\":[{\"adName\":\"gdt\",\"appId\":\"g\",\"units\":[{\"adType\":\"native_small\",\"unitName\":\"n\",\"unitId\":\"gn\"}]},"
            + "{\"adName\":\"tuia\",\"appId\":\"\",\"units\":[{\"adType\":\"float_button\",\"unitName\":\"f\",\"unitId\":\"tf\"}]}]";
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static void init(String json) {
        AdManager.init((Application) RuntimeEnvironment.getApplication(), "config.json", json, new DefaultAdsProvider());
    }

    /**
     * extra is spliced in before "display", so a non-empty value must end with a comma, as
     * "\"retryTimes\":1," does.
     */
    private static AdStrategy strategy(String position, String displays, String extra) {
        init("{" + IDS + ",\"ads\":[{\"position\":\"" + position + "\",\"strategy\":{" + extra + "\"display\":[" + displays + "]}}]}");
        return AdManager.getInstance().getStrategy(position);
    }

    private static FrameLayout showIn(StrategyAd ad) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        ad.show(container);
        // Runs the queued main-thread work, so the load has finished and the container reflects it
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return container;
    }

    @Test
    public void configComesFromTheJsonElseTheAssetElseTheSample() {
        // Only positions present in the JSON exist, so splash gives null here.
        AdStrategy given = strategy("main_banner", "{\"adName\":\"gdt\",\"adType\":\"native_big\"}", "");
        assertEquals("main_banner", given.getAdPosition());
        assertNull(AdManager.getInstance().getStrategy("splash"));

        // Broken JSON still leaves a splash strategy whose first entry is gdt.
        init("{not json");
        AdStrategy splash = AdManager.getInstance().getStrategy("splash");
        assertEquals("splash", splash.getAdPosition());
        assertEquals("gdt", splash.getDisplay().get(0).getAdName());

        // A missing asset name with null JSON still counts as loaded. The main_banner strategy
        // starts with a "*" entry, and no gdt ad is registered.
        AdManager.init((Application) RuntimeEnvironment.getApplication(), "missing.json", null, new DefaultAdsProvider());
        assertTrue(AdManager.getInstance().isConfigLoaded());
        assertEquals("*", AdManager.getInstance().getStrategy("main_banner").getDisplay().get(0).getAdName());
        assertNull(AdManager.getInstance().getAd("gdt"));
    }

    @Test
    public void channelAndCountryRulesPickTheEntry() {
        // In the China locale the first two entries are skipped, one by its channel rule and one
        // by "@us", so the third entry, with country "*", shows native_small.
        Locale.setDefault(Locale.CHINA);
        String denied = "{\"adName\":\"gdt\",\"adType\":\"native_big\",\"unitId\":\"a\",\"channel\":\"!tencent\"}";
        String otherCountry = "{\"adName\":\"gdt\",\"adType\":\"native_middle\",\"unitId\":\"b\",\"country\":\"@us\"}";
        String allowed = "{\"adName\":\"gdt\",\"adType\":\"native_small\",\"unitId\":\"c\",\"channel\":\"@mi|tencent\",\"country\":\"*\"}";
        StrategyAd ad = AdFactory.create(strategy("setting_page", denied + "," + otherCountry + "," + allowed, ""));
        showIn(ad);
        assertEquals("native_small", ad.getCurrentAd().getAdType());

        // With the US locale and only the first two entries, the "@us" entry is chosen.
        Locale.setDefault(Locale.US);
        ad = AdFactory.create(strategy("setting_page", denied + "," + otherCountry, ""));
        showIn(ad);
        assertEquals("native_middle", ad.getCurrentAd().getAdType());
    }

    @Test
    public void showingAgainWithNoEntryToLoadReportsFailureAndShowsNothing() {
        Locale.setDefault(Locale.CHINA);
        StrategyAd ad = AdFactory.create(strategy("setting_page", "{\"adName\":\"gdt\",\"adType\":\"native_big\",\"unitId\":\"a\",\"country\":\"@cn\"}", ""));
        final int[] failed = {0};
        ad.setListener(new StrategyAd.AdListener() {
            @Override
            public void onAdFailed() {
                failed[0]++;
            }

            @Override
            public void onAdLoaded(BaseAd loaded) {
            }
        });
        // The first show loads the "@cn" entry and adds one child without firing onAdFailed.
        FrameLayout container = showIn(ad);
        assertEquals(1, container.getChildCount());

        // Under the US locale no entry qualifies, so showing again clears the current ad and the
        // container and reports exactly one failure.
        Locale.setDefault(Locale.US);
        ad.show(container);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ad.getCurrentAd());
        assertEquals(1, failed[0]);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void displayStringEntriesWithoutAColonAreDropped() {
        AdsConfig config = AdsConfig.getSampleAdConfiguration("p");
        // Entries are split on ";" and fields on ",". "adName" has no colon and the trailing piece
        // is empty, so both are dropped and one entry is left. An empty string empties the list.
        config.addStrategyDisplay("x", "adName:gdt,adType:banner;adName;");
        assertEquals(1, config.findAdStrategy("x").getDisplay().size());
        assertEquals("banner", config.findAdStrategy("x").getDisplay().get(0).getAdType());
        config.addStrategyDisplay("x", "");
        assertEquals(0, config.findAdStrategy("x").getDisplay().size());
    }

    @Test
    public void aFailedAdGivesWayToTheNextEntryWithinTheRetryLimit() {
        // tuia has no app key here, so its float ad reports an error at once.
        String tuia = "{\"adName\":\"tuia\",\"adType\":\"float_button\"}";
        StrategyAd ad = AdFactory.create(strategy("float_button", tuia + ",{\"adName\":\"*\",\"adType\":\"native_small\"}", ""));
        FrameLayout container = showIn(ad);
        // The tuia entry failed once and the "*" entry resolved to gdt, shown as a
        // NativeExpressADView.
        assertEquals(1, ad.retryCount);
        assertEquals("gdt", ad.getCurrentAd().getAdName());
        assertTrue(container.getChildAt(0) instanceof NativeExpressADView);

        // Two failing entries with no retryTimes stop at retryCount 3; with retryTimes 1, the next
        // case stops at 2.
        ad = AdFactory.create(strategy("float_button", tuia + "," + tuia, ""));
        showIn(ad);
        assertEquals(3, ad.retryCount);

        ad = AdFactory.create(strategy("float_button", tuia + "," + tuia, "\"retryTimes\":1,"));
        showIn(ad);
        assertEquals(2, ad.retryCount);
    }

    @Test
    public void unitIsFoundByNameThenTypeThenAnyNative() {
        // The first argument is matched against the unit name before the type. So "exit" finds the
        // native_small unit even when asked for splash, and "other" falls back to the splash type.
        // native_middle gets the native_big unit, the first native one added, and banner finds
        // nothing.
        AdAppIdsImpl ids = new AdAppIdsImpl("gdt", "g");
        assertNull(ids.findUnit("splash", "splash"));
        AdUnit splash = new AdUnit("splash", "open", "s1");
        AdUnit big = new AdUnit("native_big", "setting", "n1");
        AdUnit small = new AdUnit("native_small", "exit", "n2");
        ids.addUnits(splash, big, small);
        assertEquals(small, ids.findUnit("exit", "splash"));
        assertEquals(splash, ids.findUnit("other", "splash"));
        assertEquals(big, ids.findUnit(null, "native_middle"));
        assertNull(ids.findUnit(null, "banner"));
    }
}

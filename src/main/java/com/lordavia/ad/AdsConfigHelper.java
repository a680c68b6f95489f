/*
 * Loads the ad config from up to three sources in order: the JSON string, then the named asset,
 * then the sample config. setSources must run first. Without it, assetName and configJson stay
 * null, both parses yield null, and only the sample config is used. The result goes to the
 * listener when one was set, or else straight to AdManager.
 */
package com.lordavia.ad;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.lordavia.ad.strategy.AdsConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Loads the ad config: the JSON handed to AdManager.init (remote), else the asset of the given
 * name, else the sample config; the listener receives it.
 */
public class AdsConfigHelper {
    private static String assetName;
    private static String configJson;
    private static ConfigListener listener;

    static void setSources(String asset, String json, ConfigListener configListener) {
        assetName = asset;
        configJson = json;
        listener = configListener;
    }

    public static void loadConfig(Context context) {
        // Stays true only when the JSON string parsed; any fallback clears it.
        boolean remote = true;
        AdsConfig config = parse(configJson);
        if (config == null) {
            remote = false;
            config = parse(readAsset(context));
        }
        if (config == null) {
            config = AdsConfig.getSampleAdConfiguration(context.getPackageName());
        }
        if (listener != null) {
            // With a listener, the config goes to the listener alone; AdManager is not updated
            // here.
            listener.onConfigReady(config, remote);
        } else {
            AdManager.getInstance().applyRemoteConfig(config);
        }
    }

    private static AdsConfig parse(String json) {
        // A null or empty string counts as no config, without trying Gson.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            AdsConfig config = new Gson().fromJson(json, AdsConfig.class);
            // A config without an ads list is treated like a parse failure, so loading moves on to
            // the next source.
            return config != null && config.getAds() != null ? config : null;
        } catch (Exception e) {
            // Malformed JSON is logged and also yields null, falling back to the next source.
            Log.e("AdsConfigHelper", "bad ad config: " + e.getMessage());
            return null;
        }
    }

    private static String readAsset(Context context) {
        if (TextUtils.isEmpty(assetName)) {
            return null;
        }
        // The stream is closed by try-with-resources; a missing asset or read error yields null,
        // which leads to the sample config.
        try (InputStream in = context.getAssets().open(assetName)) {
            StringBuilder builder = new StringBuilder();
            InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            char[] buffer = new char[4096];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = reader.read(buffer)) > 0) {
                builder.append(buffer, 0, n);
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public interface ConfigListener {
        void onRefreshNeeded();

        void onConfigReady(AdsConfig config, boolean remote);
    }
}

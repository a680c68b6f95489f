/*
 * Holds the ad configuration: package name, refresh cycle, per-network app ids, placements that
 * map a position name to a strategy, and the names of networks whose ads are reported for
 * analysis. findAdStrategy does the lookups. The two editing methods use it before replacing a
 * strategy's display list with one parsed from compact key:value text. getSampleAdConfiguration
 * builds a complete configuration in code and marks it as a sample.
 */
package com.lordavia.ad.strategy;

import com.google.gson.Gson;
import com.lordavia.ad.config.AdAppIdsImpl;

import java.util.ArrayList;
import java.util.List;

public class AdsConfig {
    private String packageName;
    private AdUpdateCycle updateCycle;
    private List<AdAppIdsImpl> adAppIds;
    private List<AdPlacement> ads;
    private List<String> analysisAds; //需要进行统计的广告商
    /**
     * Within this class only getSampleAdConfiguration sets this to true; otherwise it keeps the
     * loaded value, which is false by default.
     */
    private boolean sample; //标示这个配置是否是示例

    /**
     * 找出广告策略
     */
    public AdStrategy findAdStrategy(String position) {
        // Returns the strategy of the first placement whose position equals the name exactly;
        // returns null when there are no placements or no match.
        if (ads != null && ads.size() > 0) {
            for (AdPlacement placement : ads) {
                if (placement.getPosition().equals(position)) {
                    return placement.getStrategy();
                }
            }
        }
        return null;
    }

    /**
     * 获取示例广告的显示策略，用于生成示例广告配置
     *
     * @param position 广告位置名称
     */
    private static List<AdDisplay> getAdDisplay(String position) {
        List<AdDisplay> adDisplays = new ArrayList<>();
        AdDisplay adDisplay = new AdDisplay();
        String type;
        // Keywords are tested in this order and the first one contained wins, e.g. "item_list"
        // gets native_small and "setting_page" gets native_big; a position that matches none
        // leaves the type null.
        if (position.contains("splash")) type = "splash";
        else if (position.contains("banner")) type = "banner";
        else if (position.contains("list")) type = "native_small";
        else if (position.contains("setting")) type = "native_big";
        else if (position.contains("exit")) type = "native_small";
        else if (position.contains("interstitial")) type = "interstitial";
        else if (position.contains("float")) type = "float_button";
        else if (position.contains("reward")) type = "reward";
        else type = null; // 其它位置不指定广告类型
        adDisplay.setAdType(type);
        // Only a position equal to float_button, ignoring case, gets tuia; every other position
        // accepts any network.
        adDisplay.setAdName(position.equalsIgnoreCase("float_button") ? "tuia" : "*"); //*表示任意
        adDisplays.add(adDisplay);
        return adDisplays;
    }

    /**
     * 生成默认的广告配置
     */
    public static AdsConfig getSampleAdConfiguration(String packageName) {
        AdsConfig adsConfig = new AdsConfig();
        adsConfig.setPackageName(packageName);

        AdUpdateCycle updateCycle = new AdUpdateCycle();
        updateCycle.setUnit("hour");
        // The sample refreshes every 24 hours, while getUpdateCycle's fallback for a missing cycle
        // is 1 day.
        updateCycle.setValue(24f);
        adsConfig.setUpdateCycle(updateCycle);

        List<AdPlacement> placements = new ArrayList<>();
        AdPlacement placement;
        // Each of these ten positions gets its own placement with a normal strategy that holds one
        // display from getAdDisplay.
        String[] positions = {"splash", "main_banner", "reward", "exit_menu",
                "setting_page", "item_list", "interstitial", "float_button", "preview_banner", "editor_banner"};
        for (String position : positions) {
            placement = new AdPlacement();
            placement.setPosition(position);
            AdStrategy strategy = new AdStrategy();
            strategy.setName(StrategyNames.NORMAL);
            strategy.setDisplay(getAdDisplay(position));
            placement.setStrategy(strategy);
            placements.add(placement);
        }
        adsConfig.setAds(placements);
        adsConfig.sample = true;
        return adsConfig;
    }

    private List<AdDisplay> string2AdDisplays(String adDisplayString) {
        List<AdDisplay> adDisplays = new ArrayList<>();
        // Entries are separated by semicolons and pairs by commas, so no value can contain either.
        // The key ends at the first colon, and the rest, including any further colons, is the
        // value.
        String[] displays = adDisplayString.split(";");
        entries:
        for (String display : displays) {
            String[] keyValues = display.split(",");
            StringBuilder adDisplayJson = new StringBuilder("{");
            int index = 0;
            for (String keyValue : keyValues) {
                // A pair without a colon, as in an empty string, drops its whole entry.
                int division = keyValue.indexOf(":");
                if (division < 0) {
                    continue entries;
                }
                String key = keyValue.substring(0, division);
                String value = keyValue.substring(division + 1);
                adDisplayJson.append("\"" + key + "\":"); //format key
                // Example: "adName:gdt,adType:banner,rate:0.5" becomes
                // {"adName":"gdt","adType":"banner","rate":0.5}.
                if (key.equals("rate") || key.equals("useTopMost")) { //这两项是数字或布尔值，其它为字符串
                    adDisplayJson.append(value);
                } else {
                    adDisplayJson.append("\"" + value + "\"");
                }
                // The comma goes only between pairs, never after the last one.
                if (index < keyValues.length - 1)
                    adDisplayJson.append(",");
                index++;
            }
            adDisplayJson.append("}");
            // Text that Gson rejects is printed and that entry is skipped, while the other entries
            // are still kept.
            try {
                AdDisplay adDisplay = new Gson().fromJson(adDisplayJson.toString(), AdDisplay.class);
                if (adDisplay != null) {
                    adDisplays.add(adDisplay);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return adDisplays;
    }

    /**
     * 动态增加广告位
     */
    public void addStrategyDisplay(String position, String adDisplayString) {
        // If the position is new, a placement with an empty strategy is appended to ads, so ads
        // must already be set.
        AdStrategy strategy = findAdStrategy(position);
        if (strategy == null) {
            strategy = new AdStrategy();
            AdPlacement placement = new AdPlacement(); //需要新增这个position
            placement.setPosition(position);
            placement.setStrategy(strategy);
            this.ads.add(placement);
        }

        // The parsed list replaces the old one even when it is empty, e.g. when every entry was
        // dropped.
        strategy.setDisplay(string2AdDisplays(adDisplayString));
    }

    /**
     * 某个广告类型是否需要进行统计上报
     */
    public boolean canAnalysisAd(String name) {
        // Uses an exact, case-sensitive match; with no list, no network is reported.
        return analysisAds != null && analysisAds.contains(name);
    }

    public List<AdAppIdsImpl> getAdAppIds() {
        return adAppIds;
    }

    public List<AdPlacement> getAds() {
        return ads;
    }

    public String getPackageName() {
        return packageName;
    }

    public AdUpdateCycle getUpdateCycle() {
        // The 1-day default is stored, so later calls return the same object.
        if (updateCycle == null) { //设置默认广告更新时间
            updateCycle = new AdUpdateCycle();
            updateCycle.setUnit("day");
            updateCycle.setValue(1f);
        }
        return updateCycle;
    }

    public boolean isSample() {
        return sample;
    }

    public void setAdAppIds(List<AdAppIdsImpl> adAppIds) {
        this.adAppIds = adAppIds;
    }

    public void setAds(List<AdPlacement> ads) {
        this.ads = ads;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUpdateCycle(AdUpdateCycle updateCycle) {
        this.updateCycle = updateCycle;
    }

    /**
     * 根据广告位置修改策略
     */
    public void updateStrategyDisplay(String position, String adDisplayString) {
        // Unlike addStrategyDisplay, an unknown position is left alone, and a parse that yields no
        // displays keeps the current list.
        AdStrategy strategy = findAdStrategy(position);
        if (strategy == null) {
            return;
        }

        List<AdDisplay> displays = string2AdDisplays(adDisplayString);

        if (displays.size() > 0) {
            strategy.setDisplay(displays);
        }
    }
}

/*
 * Describes one way to show an ad at a placement: an ad unit plus the network name, a display
 * rate, a top-weight flag and optional channel and country filters. AdsConfig builds these through
 * Gson from key:value text, or directly for the sample configuration.
 */
package com.lordavia.ad.strategy;

/**
 * 显示广告的策略
 */
public class AdDisplay extends AdUnit {
    private String adName; // 广告商名称
    /**
     * Stays 0 when the source text gives no rate, because Gson builds the object with the
     * no-argument constructor and keeps this initializer.
     */
    private float rate = 0f; // 显示比率
    private boolean useTopMost = false; //是否使用最高权值的广告
    private String channel; // 可选，渠道
    private String country; // 可选，国家

    public AdDisplay() {
    }

    public AdDisplay(String adName, String adType) {
        this.adName = adName;
        // adType is the inherited AdUnit field.
        this.adType = adType;
    }

    public String getAdName() {
        return adName;
    }

    public String getChannel() {
        return channel;
    }

    public String getCountry() {
        return country;
    }

    public float getRate() {
        return rate;
    }

    public boolean isUseTopMost() {
        return useTopMost;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public void setUseTopMost(boolean useTopMost) {
        this.useTopMost = useTopMost;
    }
}

/*
 * Holds a country and a channel name, "china" and "other" by default, which
 * CoreConfig.detectChannel overwrites and its getters read.
 */
package com.lordavia.core.region;

public class RegionConfig {
    private String country = "china";
    private String channel = "other";

    public String getChannel() {
        return this.channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getCountry() {
        return this.country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}

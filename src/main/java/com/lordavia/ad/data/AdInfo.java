/*
 * Holds four strings with paired accessors, each setter writing the field that the matching getter
 * returns; the name is write-only.
 */
package com.lordavia.ad.data;

public class AdInfo {
    private String unitId;
    private String adType;
    private String version;
    private String adName;

    public String getUrl() {
        return adType;
    }

    public void setName(String name) {
        this.adName = name;
    }

    public String getImage() {
        return unitId;
    }

    public void setUrl(String url) {
        this.adType = url;
    }

    public String getClickUrl() {
        return version;
    }

    public void setImage(String image) {
        this.unitId = image;
    }

    public void setClickUrl(String clickUrl) {
        this.version = clickUrl;
    }
}

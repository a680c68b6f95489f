/*
 * Holds four strings with paired accessors, each setter writing the field that the matching getter
 * returns; the name is write-only.
 */
package com.lordavia.ad.data;

public class AdInfo {
    private String image;
    private String url;
    private String clickUrl;
    private String name;

    public String getUrl() {
        return url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }
}

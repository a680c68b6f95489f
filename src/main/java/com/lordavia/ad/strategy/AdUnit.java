/*
 * Plain holder for one ad slot: its ad type, a name, the network's unit id and an optional version
 * string. AdAppIdsImpl.findUnit matches requests against the name first and the type second.
 * AdDisplay extends this class and sets adType directly, which the protected fields allow.
 */
package com.lordavia.ad.strategy;

/**
 * 每个广告应用id下面就是广告位id了，不同广告类型需要设置不同的广告位id
 */

public class AdUnit {
    protected String adType; // 广告类型
    protected String unitName; // 广告位名称
    protected String unitId; // 广告位id
    private String version; //自定义参数，用于版本

    public AdUnit() {
    }

    /**
     * Leaves version null.
     */
    public AdUnit(String adType, String unitName, String unitId) {
        this.adType = adType;
        this.unitName = unitName;
        this.unitId = unitId;
    }

    public AdUnit(String adType, String unitName, String unitId, String version) {
        this.adType = adType;
        this.unitName = unitName;
        this.unitId = unitId;
        this.version = version;
    }

    public String getAdType() {
        return adType;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getUnitName() {
        return unitName;
    }

    public String getVersion() {
        return version;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

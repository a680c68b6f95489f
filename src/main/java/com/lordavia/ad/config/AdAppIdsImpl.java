/*
 * Holds one ad network's name and app id together with its list of ad units, and picks which unit
 * serves a request. Units are added in order through addUnits. findUnit scans that list, so the
 * first unit that fits wins: first by unit name, then by exact ad type, then, for native requests,
 * by any native unit.
 */
package com.lordavia.ad.config;

import android.text.TextUtils;

import com.lordavia.ad.strategy.AdAppIds;
import com.lordavia.ad.strategy.AdUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告id信息，填写由广告平台提供的媒体信息，及广告位信息
 */
public class AdAppIdsImpl extends AdAppIds {

    /**
     * Created on the first addUnits call; while it is null, findUnit returns null.
     */
    private List<AdUnit> units;

    public AdAppIdsImpl() {
    }

    public AdAppIdsImpl(String adName, String appId) {
        this.adName = adName;
        this.appId = appId;
    }

    /**
     * 根据unitName来查找id，如果没有相同unitName，查找相同AdType的广告位id
     *
     * @param unitName
     * @param adType
     */
    public AdUnit findUnit(String unitName, String adType) {
        if (units != null) {
            // A request counts as native when its type contains "native", which enables the
            // last-resort native search below.
            boolean isNative = adType != null && adType.contains("native");
            String unitId = null, adTypeUnitId = null; //返回unitId的优先级是unitName-adType-nativeType
            AdUnit findUnit = null, findAdTypeUnit = null;
            // Only a unit whose name matches and whose id is non-empty stops this loop; a matching
            // unit with an empty id is passed over.
            for (AdUnit unit : units) {
                if (!TextUtils.isEmpty(unitName)) {
                    if (unit.getUnitName().equals(unitName)) {
                        unitId = unit.getUnitId();
                    }
                }
                if (!TextUtils.isEmpty(unitId)) {
                    findUnit = unit;
                    break;
                }
            }
            // The type search runs only when no unit matched by name, and an empty adType matches
            // nothing.
            if (TextUtils.isEmpty(unitId)) {
                for (AdUnit unit : units) {
                    if (!TextUtils.isEmpty(adType)) {
                        if (unit.getAdType().equals(adType)) {
                            adTypeUnitId = unit.getUnitId();
                        }
                    }
                    if (!TextUtils.isEmpty(adTypeUnitId)) {
                        findAdTypeUnit = unit;
                        break;
                    }
                }
            }

            // Example: units (banner, main, b1) and (native_small, list, n1), request ("x",
            // "native_big"): nothing matches by name or type, so the first unit whose type
            // contains native and has an id, n1, is returned.
            if (isNative && TextUtils.isEmpty(unitId) && TextUtils.isEmpty(adTypeUnitId)) { //如果没有适合的id，就查找一个nativeId
                for (AdUnit unit : units) {
                    if (unit.getAdType().contains("native")) {
                        unitId = unit.getUnitId();
                    }
                    if (!TextUtils.isEmpty(unitId)) {
                        return unit;
                    }
                }
            }
            return findUnit != null ? findUnit : findAdTypeUnit;

        }
        return null;
    }

    @Override
    public String getAdName() {
        return adName;
    }

    /**
     * Appends in argument order behind earlier units, which then come first in findUnit's search;
     * duplicates are kept.
     */
    public void addUnits(AdUnit... units) {
        if (this.units == null) {
            this.units = new ArrayList<>();
        }

        for (int i = 0; i < units.length; i++) {
            this.units.add(units[i]);
        }
    }
}

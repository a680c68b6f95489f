package com.lordavia.ad.strategy;

/**
 * How long a loaded ad config stays valid: value in units of "hour" or "day".
 */
public class AdUpdateCycle {
    private String unit;
    private float value;

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setValue(float value) {
        this.value = value;
    }
}

package com.lordavia.ad.base;

/**
 * Native ads placed between the items of a list.
 */
public abstract class InterlaceAd extends BaseNativeAd {
    protected int backupFrequency;
    protected boolean useTopMost;

    public InterlaceAd(String unitId) {
        super(unitId);
    }

    public void setBackupFrequency(int backupFrequency) {
        this.backupFrequency = backupFrequency;
    }

    public void setUseTopMost(boolean useTopMost) {
        this.useTopMost = useTopMost;
    }
}

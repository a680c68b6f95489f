package com.lordavia.ad.base;

/**
 * Events of one ad, heard by the StrategyAd that shows it.
 */
public interface AdEventListener {
    void onShown();

    void onAdError(String errorMsg);

    void onClosed();
}

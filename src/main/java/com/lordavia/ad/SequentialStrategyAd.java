/*
 * Sequential strategy: every search starts at the last loaded entry or, after an error, at the
 * next one.
 */
package com.lordavia.ad;

import com.lordavia.ad.strategy.AdStrategy;

/**
 * 顺序广告策略
 */
public class SequentialStrategyAd extends StrategyAd {
    public SequentialStrategyAd(AdStrategy strategy) {
        super(strategy);
    }

    @Override
    protected int pickIndex() {
        // The value of currentIndex comes either from the last successful selectAndLoad or from
        // onAdError advancing it.
        return getCurrentIndex();
    }
}

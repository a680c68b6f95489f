/*
 * Weighted-random strategy: each show starts its search at a display entry drawn with probability
 * in proportion to its rate.
 */
package com.lordavia.ad;

import android.util.Log;

import com.lordavia.ad.strategy.AdDisplay;
import com.lordavia.ad.strategy.AdStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 按比例广告策略
 */

public class PercentageStrategyAd extends StrategyAd {
    /**
     * Built lazily; each display index appears here once for every tenth of its rate.
     */
    private List<Integer> weightedIndices;

    public PercentageStrategyAd(AdStrategy strategy) {
        super(strategy);
        // rate修正到0~1之间
        List<AdDisplay> displays = this.strategy.getDisplay();
        // Rates are clamped to 0..1 so that each entry contributes between 0 and 10 slots.
        if (displays != null && displays.size() > 0) {
            for (AdDisplay display : this.strategy.getDisplay()) {
                if (display.getRate() > 1) {
                    display.setRate(1);
                } else if (display.getRate() < 0) {
                    display.setRate(0);
                }
            }
        }
    }

    @Override
    protected int pickIndex() {
        if (weightedIndices == null) {
            weightedIndices = new ArrayList<>();
            if (strategy.getDisplay() != null) {
                List<AdDisplay> sortedList = strategy.getDisplay();
                // Sorts the strategy's own list in place, by ascending rate. selectAndLoad reads
                // the same list, so the stored indices refer to this sorted order.
                Collections.sort(sortedList, new Comparator<AdDisplay>() {
                    @Override
                    public int compare(AdDisplay o1, AdDisplay o2) {
                        if (o1.getRate() < o2.getRate()) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                });
                for (int i = 0; i < sortedList.size(); i++) {
                    AdDisplay display = sortedList.get(i);
                    // Truncation makes a rate of 0.35 give 3 slots, and any rate under 0.1 gives
                    // none. For example, rates 0.3 and 0.7 build [0,0,0,1,1,1,1,1,1,1].
                    int rate = (int) (display.getRate() * 10);
                    for (int j = 0; j < rate; j++) {
                        weightedIndices.add(i);
                    }
                }
            }
        }
        if (weightedIndices.size() == 0) {
            // With no weighted slots the search simply starts at the first entry.
            return 0;
        }
        double rd = Math.random();
        // Truncation gives every slot the same chance and stays below size.
        int randomNum = (int) (weightedIndices.size() * rd);
        if (randomNum >= weightedIndices.size()) {
            randomNum = weightedIndices.size() - 1;
        }
        Log.d("StrategyPercentageAd", String.format(Locale.getDefault(),
                "radom size:%d, radom:%f, index:%d", weightedIndices.size(), rd, randomNum));
        return weightedIndices.get(randomNum);
    }
}

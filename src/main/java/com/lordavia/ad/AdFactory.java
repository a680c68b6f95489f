/*
 * Chooses the strategy class from the configured strategy name.
 */
package com.lordavia.ad;

import com.lordavia.ad.strategy.AdStrategy;

public class AdFactory {

    public static StrategyAd create(AdStrategy strategy){
        // Only "percentage" gives weighted random picks; any other name, null included, falls back
        // to the sequential strategy.
        if("percentage".equals(strategy.getName())){
            return new PercentageStrategyAd(strategy);
        }else {
            return new SequentialStrategyAd(strategy);
        }
    }

}

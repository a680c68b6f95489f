package com.lordavia.ad.strategy;

/**
 * 广告策略名称
 */

public class StrategyNames {
    /**
     * 百分比策略
     */
    public static final String PERCENTAGE = "percentage";
    /**
     * 普通策略
     */
    public static final String NORMAL = "normal";
}

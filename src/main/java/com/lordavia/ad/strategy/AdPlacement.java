package com.lordavia.ad.strategy;

/**
 * One ad position of the app with its strategy.
 */
public class AdPlacement {
    private String position;
    private AdStrategy strategy;

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public AdStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(AdStrategy strategy) {
        this.strategy = strategy;
    }
}

package com.lordavia.ad.strategy;

import java.util.List;

/**
 * How one ad position is filled: the strategy name ("normal" or "percentage"), its display
 * entries, whether it shows at all, and how often a failed ad is retried with the next entry.
 */
public class AdStrategy {
    private String name;
    private String adPosition;
    private List<AdDisplay> display;
    private int retryTimes;
    private boolean show = true;
    private boolean retry = true;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAdPosition() {
        return adPosition;
    }

    public void setAdPosition(String adPosition) {
        this.adPosition = adPosition;
    }

    public List<AdDisplay> getDisplay() {
        return display;
    }

    public void setDisplay(List<AdDisplay> display) {
        this.display = display;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public boolean isShow() {
        return show;
    }

    public boolean canRetry() {
        return retry;
    }
}

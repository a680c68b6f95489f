package com.lordavia.ad;

/**
 * Told when an ad has been shown over a screen.
 */
public interface AdShownListener {
    void onShown();
}

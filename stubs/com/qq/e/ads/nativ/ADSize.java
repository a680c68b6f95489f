/*
 * Stand-in for the ad size of Tencent's ad SDK (GDT), in dp.
 */
package com.qq.e.ads.nativ;

public class ADSize {
    final int width;
    final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

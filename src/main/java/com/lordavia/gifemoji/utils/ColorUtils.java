/*
 * Builds a random opaque colour, each channel drawn from 0 to 255 by one shared Random.
 */
package com.lordavia.gifemoji.utils;

import android.graphics.Color;

import java.util.Random;

public class ColorUtils {
    private static final Random RANDOM = new Random();

    /** A random opaque colour. */
    public static int randomColor() {
        return Color.rgb(RANDOM.nextInt(256), RANDOM.nextInt(256), RANDOM.nextInt(256));
    }
}

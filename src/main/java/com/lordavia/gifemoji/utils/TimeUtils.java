package com.lordavia.gifemoji.utils;

import java.util.Locale;

public class TimeUtils {

    /**
     * Seconds as zero-padded minutes and seconds, for example 75 as "01:15".
     */
    public static String formatDuration(long seconds) {
        return String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60);
    }
}

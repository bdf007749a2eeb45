package com.jaldelio.abuchaarikhwan;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, e.g. 65000 as "1:05".
 */
public class TimeFormatter {

    /**
     * Leftover milliseconds are dropped, so 65999 also gives "1:05". Minutes never roll over into
     * hours, e.g. 3600000 gives "60:00".
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

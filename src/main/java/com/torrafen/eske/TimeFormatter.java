package com.torrafen.eske;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, "m:ss"; unknown (negative) times show "0:00".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        // 125000 gives "2:05". Minutes do not roll into hours: 3725000 gives "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

package com.torrafen.eske;

import android.content.Context;

/**
 * Stand-in for the analytics service: keeps only whether tracking is on, sends nothing.
 */
final class Analytics {

    /**
     * Static, so one flag is shared by the whole process and starts false on each process start.
     */
    private static boolean enabled;

    static void enable(Context context) {
        enabled = true;
    }

    static void disable() {
        enabled = false;
    }

    static boolean isEnabled() {
        return enabled;
    }
}

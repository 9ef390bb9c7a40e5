package com.torrafen.eske;

import android.app.Activity;

/**
 * How the gallery sets a wallpaper: through the "set as" chooser, and when no app takes it,
 * directly through WallpaperManager (the gallery does that itself, so there is no other fallback).
 */
final class WallpaperHelper {

    /**
     * Fixed answers: the chooser is always tried, and no fallback is ever applied.
     */
    static boolean canUseSetAsChooser() {
        return true;
    }

    static boolean hasFallback() {
        return false;
    }

    /** Nothing to apply: hasFallback() is false. */
    static void applyFallback(Activity activity) {
    }
}

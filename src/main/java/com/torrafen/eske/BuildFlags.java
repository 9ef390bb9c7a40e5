package com.torrafen.eske;

/**
 * Build-time switches.
 */
final class BuildFlags {

    /** This build lets the gallery set photos as wallpaper. */
    static boolean isWallpaperPrevented() {
        // Always false here, so setting a photo as wallpaper is never prevented.
        return false;
    }
}

package com.torrafen.eske;

import android.content.Context;

/**
 * Stand-in for the ad unit configuration: one placeholder placement and no texts. The real one
 * hides a text behind resolve(Context, int); it is not decoded here, so that call gives "".
 */
final class AdUnitResolver {

    /** The ad placement of a screen; the placeholder banner has only placement 0. */
    static int resolve(Context context) {
        // Always 0, whatever the context, so every screen gets the single placement.
        return 0;
    }

    static String resolve(Context context, int value) {
        return "";
    }

    /** The default value the screens start from (0). */
    static int getDefault(Context context) {
        // Always 0 for every context.
        return 0;
    }
}

package com.torrafen.eske;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the theme.
 */
final class ThemeUtils {

    /** The colour the theme gives the attribute, 0 when it has none. */
    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // The raw resolved value. It is a colour only when the attribute holds a colour.
        return value.data;
    }

    /** The style or resource id the theme gives the attribute, 0 when it has none. */
    static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resourceId is 0 as well when the attribute holds a literal value rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme loadTheme(Context context, int styleRes) {
        // A fresh theme is empty, so only styleRes (forced over any existing values) defines it.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The text colour of the theme (android:textColorPrimary). */
    static int readColor(Resources.Theme theme) {
        TypedArray array = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // Black when the theme has no such colour. After recycle the array must not be used.
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    /** The midpoint of the colour and the theme's text colour at half opacity: a dimmed colour. */
    static int blend(Resources.Theme theme, int color) {
        int other = readColor(theme);
        // The alpha of both inputs is ignored. Red 0xFFFF0000 with a black text colour gives
        // argb(0x80, 127, 0, 0).
        return Color.argb(0x80, (Color.red(color) + Color.red(other)) / 2,
                (Color.green(color) + Color.green(other)) / 2, (Color.blue(color) + Color.blue(other)) / 2);
    }
}

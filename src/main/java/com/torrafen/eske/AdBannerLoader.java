package com.torrafen.eske;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad network's banner loader: puts one plain placeholder banner into the ad
 * layout of a screen and loads no ads.
 */
final class AdBannerLoader {

    private static final String BANNER_TAG = "ad_placeholder";

    /**
     * Held weakly so a closed screen's layout can still be freed; refresh then does nothing once
     * it is gone.
     */
    private static WeakReference<LinearLayout> lastLayout = new WeakReference<>(null);

    /** Nothing to set up for the placeholder. */
    static void initialize(Application application) {
    }

    static void load(Activity activity, LinearLayout layout) {
        lastLayout = new WeakReference<>(layout);
        refresh();
    }

    /** Shows the banner again in the layout last given to load, if it is gone. */
    static void refresh() {
        LinearLayout layout = lastLayout.get();
        // The tag check keeps repeated load or refresh calls from adding a second banner to the
        // same layout.
        if (layout != null && layout.findViewWithTag(BANNER_TAG) == null) {
            TextView banner = new TextView(layout.getContext());
            banner.setText(R.string.frame_ad_placeholder);
            banner.setBackgroundColor(Color.LTGRAY);
            banner.setTag(BANNER_TAG);
            layout.addView(banner);
        }
    }
}

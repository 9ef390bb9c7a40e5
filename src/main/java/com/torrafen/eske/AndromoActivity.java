package com.torrafen.eske;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

/**
 * Base of the app's screens: sets the subclass's layout, puts up its toolbar and title, colours
 * the status bar, shows Up to a reachable parent screen, adds About to the options menu and asks
 * for the ad load after start.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Made on the main thread with the activity, so posted ad loads run there.
     */
    private final Handler handler = new Handler();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens Up may go to, the first reachable one wins. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen's Up just closes it, back to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout, which holds a Toolbar with id toolbar. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getHandleCustomWindowColor()) {
            // setStatusBarColor takes effect only while the window draws the system bar
            // backgrounds, so this flag must come first.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
        }
        // The layout has to be set before the lookup below, or the toolbar is null and no support
        // action bar is set.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // Null when no toolbar was set and the theme gives no action bar; the Up arrow then does
        // not show.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted rather than called, so the ad load runs after the current main-thread work of
        // starting the screen.
        handler.post(this::onDelayedAdLoad);
    }

    /** Runs once the screen has started; the screens load their ad banner here. */
    public void onDelayedAdLoad() {
    }

    /** Told the toolbar's vibrant and muted colours; this frame has no image to take them from. */
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /** Adds About after the screen's own items; the flag does not change the menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        menu.add(Menu.NONE, R.id.frame_about, Menu.CATEGORY_SECONDARY, R.string.frame_about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                // CLEAR_TOP brings back a parent already in the task and removes the screens above
                // it, instead of stacking a new copy.
                startActivity(new Intent().setClassName(this, reachableParent()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Finishes in both cases, so a detail screen returns to the screen that opened it.
            finish();
            return true;
        }
        if (item.getItemId() == R.id.frame_about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent class that is another activity of this app, or null. */
    private String reachableParent() {
        for (String name : getParentClassNamesArray()) {
            // The screen itself is skipped, so Up never reopens the same activity.
            if (name.equals(getClass().getName())) {
                continue;
            }
            try {
                // Throws NameNotFoundException when the name is not a declared activity of this
                // package, so only declared ones are returned.
                getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app
            }
        }
        return null;
    }

    /** Whether a screen has a parent to go Up to. */
    public static class NavigationHelper {

        /** The style ("material" on every screen) does not change the answer. */
        public boolean canReachParent(Activity activity, String style) {
            // The cast means only AndromoActivity screens may be passed; any other activity throws
            // ClassCastException.
            return ((AndromoActivity) activity).reachableParent() != null;
        }
    }
}

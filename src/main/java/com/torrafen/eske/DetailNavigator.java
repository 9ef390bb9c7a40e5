package com.torrafen.eske;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Opens detail screens and reads the app version for the About screen.
 */
final class DetailNavigator {

    /** The versionName of the installed package, or "" when it cannot be read. */
    static String getAppVersion(Context context) {
        try {
            // versionName can be null when the manifest declares none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}

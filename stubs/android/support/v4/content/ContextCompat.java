package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Stand-in for the support library's ContextCompat, calling the framework Context. */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // Needs Android 6.0, unlike the library.
        return context.checkSelfPermission(permission);
    }

    /** A foreground service from Android O on, a plain started service before. */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }
}

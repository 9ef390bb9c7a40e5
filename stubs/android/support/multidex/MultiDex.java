package android.support.multidex;

import android.content.Context;

/**
 * Stand-in for the support library's MultiDex. It loads extra dex files only on Android before 5.0;
 * on this host all classes are already on the class path, so install has nothing to do.
 */
public class MultiDex {
    public static void install(Context context) {
    }
}

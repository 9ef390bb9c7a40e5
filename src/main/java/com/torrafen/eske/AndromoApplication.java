/*
 * Installs MultiDex once the base context is attached. In onCreate it stores the resources and
 * application context in static fields and initializes banner ads, so the static getters return
 * null until onCreate has run.
 */
package com.torrafen.eske;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {

    private static Resources appResources;
    private static Context appContext;

    public static Resources getAppResources() {
        return appResources;
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Enabling must happen after onCreate, or Analytics.enable receives a null context.
     */
    static void configureTracking(boolean optedOut) {
        if (optedOut) {
            Analytics.disable();
            return;
        }
        Analytics.enable(appContext);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appResources = getResources();
        appContext = getApplicationContext();
        
        AdBannerLoader.initialize(this);
    }

}

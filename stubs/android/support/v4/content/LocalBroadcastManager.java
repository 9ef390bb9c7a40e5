package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's LocalBroadcastManager: broadcasts stay in this process and
 * reach the receivers whose filters match, on the main looper.
 */
public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        boolean dead;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /** One instance per application context. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The library builds its instance once; here a different application context replaces it,
        // dropping every registration.
        if (instance == null || instance.appContext != app) instance = new LocalBroadcastManager(app);
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Registration(receiver, filter));
    }

    /** Drops every registration of the receiver, including broadcasts not yet delivered to it. */
    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.receiver == receiver) {
                r.dead = true;
                registrations.remove(i);
            }
        }
    }

    /**
     * Posts the intent to each receiver whose filter matches it (action, data, categories).
     * Returns whether any matched.
     */
    public synchronized boolean sendBroadcast(Intent intent) {
        boolean matched = false;
        for (final Registration r : registrations) {
            if (r.filter.match(appContext.getContentResolver(), intent, false, "LocalBroadcastManager") < 0) continue;
            matched = true;
            handler.post(() -> {
                if (!r.dead) r.receiver.onReceive(appContext, intent);
            });
        }
        return matched;
    }
}

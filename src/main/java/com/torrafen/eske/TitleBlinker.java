package com.torrafen.eske;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every delayMillis on the main thread. The owner starts it by posting task to
 * handler and stops it by removing task; running tells whether it is posted.
 */
public class TitleBlinker {

    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long delayMillis = 500;
    public final Runnable task;

    public TitleBlinker(final Runnable step) {
        task = new Runnable() {
            @Override
            public void run() {
                step.run();
                // Reposts itself, so the step repeats until task is removed from handler.
                // delayMillis is read on each repost.
                handler.postDelayed(this, delayMillis);
            }
        };
    }
}

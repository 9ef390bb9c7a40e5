package com.torrafen.eske;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that no two pending intents of the app share one
 * and replace each other's extras.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // Atomic, so threads never get the same code. Codes start at 1 in each process.
        return last.incrementAndGet();
    }
}

package com.torrafen.eske;

/**
 * Marks a component that keeps the audio cache map (AudioCacheService) and names its status
 * callback.
 */
public interface CacheManager {

    /** Told whenever an item's status is set; key is the item's uri. */
    interface StatusListener {
        /**
         * A single method, so a lambda can serve as the listener.
         */
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }
}

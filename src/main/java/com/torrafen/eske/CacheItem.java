package com.torrafen.eske;

/**
 * One entry of the audio cache map: the cached file's name in the cache directory, whether the
 * file is kept (pinned), the item's download or playback status, and its saved play progress.
 */
public class CacheItem {

    /** Download and playback states of a cached track. */
    public enum ItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean pinned;
    public String fileName = "";
    public ItemStatus status = ItemStatus.NONE;
    public int progress;

    /** A fresh item with no file, status NONE and no progress. */
    public static CacheItem empty() {
        // Returns a new object on each call, so callers can change its public fields without
        // touching other items.
        return new CacheItem();
    }
}

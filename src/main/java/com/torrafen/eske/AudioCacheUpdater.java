package com.torrafen.eske;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: marks KEY as downloaded to PATH in the map of the cache file
 * AUDIO_CACHE_FILENAME, which is not AudioCacheService's current file (its registered map, else
 * the file's contents), and writes that file. Broadcasts "com.torrafen.eske.AudioCacheUpdater.
 * broadcast." SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Same foreground notification as AudioCacheSaver, for the same foreground start.
        AudioCacheSaver.showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.torrafen.eske.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torrafen.eske.extra.KEY");
        File file = getFileStreamPath(name);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(name);
            // A file that is not loaded is read first so its other entries are kept. A missing
            // file starts from an empty map.
            if (map == null) map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            map.registerPath(key, intent.getStringExtra("com.torrafen.eske.extra.PATH"));
            map.setPinned(key, true);
            // Status goes last, so a listener on a registered map is told only once the path and
            // pin are in place.
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            map.write(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.torrafen.eske.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}

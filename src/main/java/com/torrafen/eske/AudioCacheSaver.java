package com.torrafen.eske;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's files
 * dir and broadcasts "com.torrafen.eske.AudioCacheSaver.broadcast." SAVED, or ERROR when no map is
 * registered or the write fails, with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a cache file service in the foreground, on AudioCacheService's "audio_cache" channel. */
    static void showNotification(Service service) {
        // Android 8 and later need the "audio_cache" channel to exist before this call. Saver and
        // Updater post under the same notification id.
        service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate so the service enters the foreground right after being started as a
        // foreground service, which Android requires within a few seconds.
        showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.torrafen.eske.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(name);
        String result = "SAVED";
        try {
            // A name with no registered map ends as ERROR through the same catch as a failed
            // write.
            if (map == null) throw new IOException(name);
            // The file is truncated when it is opened, so a write that fails partway leaves a
            // partial file, which a later read reports as ERROR.
            map.write(getFileStreamPath(name));
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.torrafen.eske.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.torrafen.eske.extra.FILENAME", name));
    }
}

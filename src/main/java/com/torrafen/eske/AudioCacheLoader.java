package com.torrafen.eske;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files dir, registers the map under that name
 * with AudioCacheService, then broadcasts "com.torrafen.eske.AudioCacheLoader.broadcast." LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE echoed. For MERGE_AND_DELETE (a legacy
 * file) the service then merges the loaded map into its current one and deletes the file.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.torrafen.eske.extra.FILENAME");
        File file = getFileStreamPath(name);
        String result = "LOADED";
        // A missing file is reported apart from a read error, and no map is registered for it.
        if (! file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else try {
            // The map is registered only after the whole file has been read; a failed read
            // registers nothing.
            AudioCacheService.registerMap(name, AudioCacheMap.read(file));
        } catch (IOException e) {
            result = "ERROR";
        }
        // Sent in every case, so a waiting receiver always gets an answer. MERGE_AND_DELETE is
        // false when the request does not carry it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.torrafen.eske.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.torrafen.eske.extra.FILENAME", name)
                .putExtra("com.torrafen.eske.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.torrafen.eske.extra.MERGE_AND_DELETE", false)));
    }
}

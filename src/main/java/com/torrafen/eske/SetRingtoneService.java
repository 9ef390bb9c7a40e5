package com.torrafen.eske;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound (RINGTONE_TYPE is a
 * RingtoneManager type): copies the asset, or the local file the uri names, into the shared
 * Ringtones, Notifications or Alarms folder as a media store entry and makes that the default.
 * Then broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.torrafen.eske.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than notification or alarm is handled as a ringtone, in Ringtones with
        // IS_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        // Starts as ERROR, so any exception below leaves it there.
        String result = "ERROR";
        // Opened as a try resource, so a null item fails here inside the try and ends as ERROR. An
        // asset is read from folder/uri, and any other item from uri as a file path.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new FileInputStream(item.uri)) {
            // The copy is named after the last segment of uri, whatever the source.
            String name = new File(item.uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(column, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // since Android 10 the media store places the file in the shared folder
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // The folder is created first so the DATA path points into an existing directory.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // The media store answers null instead of throwing, so that case is turned into the
            // ERROR path.
            if (uri == null) throw new IOException("Not added to the media store: " + name);
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            // Set only after every byte is copied, so the default never names an entry whose file
            // is still being written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // result stays ERROR: unreadable track, no storage, or no grant to change the setting
        }
        // Sent in every case, within the process only: PREFIX + "RINGTONE_SET" or PREFIX +
        // "ERROR".
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
    }
}

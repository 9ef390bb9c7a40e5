package com.torrafen.eske;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * J7: context menu groups 1-3 set track 0 (an asset) as ringtone, notification or alarm sound
 * through the write-settings grant, the storage permission and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String PREFIX = "com.torrafen.eske.SetRingtoneService.";
    private final List<String> results = new ArrayList<>();
    private Application app;
    private Audio492699 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindable(new Intent("com.torrafen.eske.audio.action.START", null, app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get());
        bindable(new Intent("com.torrafen.eske.AudioCache.action.START", null, app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get());
        screen = Robolectric.buildActivity(Audio492699.class).setup().get();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        idle();
    }

    @Test
    public void eachTypeBecomesTheDefault() throws Exception {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] track;
        try (InputStream in = app.getAssets().open("Audio492699/track1.wav")) {
            track = new byte[in.available()];
            in.read(track);
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int group = 1; group <= 3; group++) {
            select(group);
            runService();
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[group - 1]), "track1.wav");
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(group - 1).getContentValues();
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean(columns[group - 1]));
            String uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]).toString();
            assertTrue(uri, uri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
            assertEquals("RINGTONE_SET", results.get(group - 1));
        }
    }

    @Test
    public void withoutGrantTheSettingsScreenIsAskedFirst() {
        allowWriteSettings(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(2);
        assertNull(shadowOf(app).getNextStartedService());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals("package:com.torrafen.eske", asked.intent.getDataString());
        // granted on the settings screen: back here the sound is set
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(asked.intent, android.app.Activity.RESULT_OK, null);
        runService();
        assertEquals("RINGTONE_SET", results.get(0));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void deniedStoragePermissionSetsNothing() {
        allowWriteSettings(true);
        select(3);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void unreadableTrackReportsError() {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).playlist.getItem(0).uri = "missing.wav";
        select(1);
        runService();
        assertEquals("ERROR", results.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    private void bindable(Intent intent, Service bound) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), bound.onBind(intent));
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void select(int group) {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        idle();
    }

    /** Runs the SetRingtoneService request the screen started. */
    private void runService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Checks that the ringtone, notification and alarm items of the track context menu copy track 0 to
 * external storage, register the copy and make it the system default. It also checks that the
 * write-settings and storage permissions are asked for first when missing. select fires the menu
 * item on the screen, which either asks for a permission or starts SetRingtoneService. runService
 * takes that start request, runs it synchronously and idles, so the service's RINGTONE_SET or
 * ERROR local broadcast lands in results. Neither the player nor the cache service can be bound,
 * so the ringtone service is the only service involved.
 */
package com.torrafen.eske;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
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

/** J7: context menu groups 1-3 set track 0 (an asset) as ringtone, notification, alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix shared by the service's broadcast actions; results keeps only the part after it.
     */
    private static final String PREFIX = "com.torrafen.eske.SetRingtoneService.";
    /**
     * Suffixes of the received broadcasts, in arrival order, such as RINGTONE_SET or ERROR.
     */
    private final List<String> results = new ArrayList<>();
    private Application app;
    private Audio492699 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage lets the service write into the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // no player or cache service here
        shadowOf(app).declareActionUnbindable("com.torrafen.eske.audio.action.START");
        shadowOf(app).declareActionUnbindable("com.torrafen.eske.AudioCache.action.START");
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
        // Starts made while the screen was set up are dropped, so the next started service is the
        // one a menu item asked for.
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void eachTypeBecomesTheDefault() throws Exception {
        grant(true, true);
        // Read relative to the module directory; each copy must match it byte for byte.
        byte[] track = Files.readAllBytes(Paths.get("src/main/assets/Audio492699/track1.wav"));
        int[] types = {1, 2, 4}; // RingtoneManager.TYPE_RINGTONE, _NOTIFICATION, _ALARM
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        String[] columns = {"is_ringtone", "is_notification", "is_alarm"};
        for (int i = 0; i < 3; i++) {
            // Groups 1, 2 and 3 pair with types[i], folders[i] and columns[i] at the same index.
            select(i + 1);
            runService();
            // The default URI points at a media store row whose DATA column holds the copy's path.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                // Each kind of sound goes into its own folder at the top of external storage.
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), copy.getParentFile());
                assertEquals(1, row.getInt(row.getColumnIndexOrThrow(columns[i])));
                assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            }
            // Each run sends one RINGTONE_SET, so results.get(i) is this round's result.
            assertEquals("RINGTONE_SET", results.get(i));
        }
    }

    @Test
    public void withoutGrantTheSettingsScreenIsAskedFirst() {
        grant(false, true);
        // Without write-settings access, the screen shows a dialog instead of starting the
        // service.
        select(2);
        assertNull(shadowOf(app).getNextStartedService());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button asks, for a result, for the system settings screen of this package.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals("package:com.torrafen.eske", asked.getDataString());
        // granted there: back here the sound is set
        grant(true, true);
        // The result arrives only after the app-op is allowed, so the screen goes on to start the
        // service for the notification sound.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, null);
        runService();
        assertEquals("RINGTONE_SET", results.get(0));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void deniedStoragePermissionSetsNothing() {
        // Writing settings is allowed, but storage is not granted.
        grant(true, false);
        select(3);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Answering the request with a denial starts no service.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unreadableTrackReportsError() {
        grant(true, true);
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(0).uri = "x.wav";
        select(1);
        runService();
        assertEquals("ERROR", results.get(0));
        // A failed run leaves no default ringtone set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * writeSettings sets the WRITE_SETTINGS app-op to allowed or errored; storage can only grant
     * the permission, never revoke it.
     */
    private void grant(boolean writeSettings, boolean storage) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void select(int group) {
        // Item id 0 selects track 0, and the group picks the action.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        idle();
    }

    private void runService() {
        // Expects a start request from the last select and checks that it targets
        // SetRingtoneService before running it on the test thread.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

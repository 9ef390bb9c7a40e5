/*
 * Tests the audio screen's playlist: how the playing row is marked, and how the playlist manager
 * loads a saved playlist, expands a remote M3U into tracks, saves the result and reports errors.
 * It also tests how Playlist steps through its items under each repeat and shuffle mode. setArrays
 * builds a Resources object whose four track arrays come from the test, and TestAudio and
 * TestManager return it, so each test picks the screen's track list before calling start. The
 * framework never starts the manager itself: started takes its request off the started-services
 * queue, and runManager runs it synchronously on the test thread. Idling afterwards lets the
 * manager's local broadcasts reach both the screen and the broadcasts list.
 */
package com.torrafen.eske;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import com.sun.net.httpserver.HttpServer;
import com.torrafen.eske.AudioItem.ItemKind;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J2: the audio screen's playlist; TestAudio/TestManager read the test's own track arrays. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's actions and broadcasts; names such as PM + "action.LOAD" and PM +
     * "broadcast.ERROR" are built from it.
     */
    private static final String PM = "com.torrafen.eske.Audio492699.PlaylistManager.";
    /**
     * Prefix of the manager's intent extras, such as STATUS and FILENAME.
     */
    private static final String X = "com.torrafen.eske.PlaylistManager.extra.";
    /**
     * The file that save asks SAVE to write; the failing-expansion test checks that it is absent
     * from the app's files directory.
     */
    private static final String FILE = "Audio492699_playlist.json";
    /**
     * Static because Robolectric, not the test, creates TestAudio and TestManager, so this is the
     * only way they can reach it; null means the real resources, and tearDown clears it so it
     * cannot carry into the next test.
     */
    static Resources testRes;

    public static class TestAudio extends Audio492699 {
        /**
         * Returning testRes makes the screen build its list from the test's arrays.
         */
        public Resources getResources() { return testRes != null ? testRes : super.getResources(); }
    }

    public static class TestManager extends Audio492699_PlaylistManager {
        /**
         * The manager reads the same arrays, so LOAD and EXPAND see the tracks the screen shows.
         */
        public Resources getResources() { return testRes != null ? testRes : super.getResources(); }
    }

    private Application app;
    private AudioService service;
    private HttpServer server;
    private String base;
    /**
     * Holds every manager broadcast the receiver from setUp sees, in arrival order; last scans it
     * for the latest broadcast of one kind.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Playlist keeps static state that would otherwise carry over between tests.
        Playlist.reset();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Registers the binders of both services the screen binds to, so its bindings reach these
        // instances.
        for (Service svc : new Service[] {service, Robolectric.buildService(AudioCacheService.class).create().get()}) {
            Intent i = new Intent(svc == service ? "com.torrafen.eske.audio.action.START" : "com.torrafen.eske.AudioCache.action.START", null, app, svc.getClass());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), svc.onBind(i));
        }
        IntentFilter filter = new IntentFilter();
        for (String b : a("PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(PM + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Port 0 lets the system pick a free port; base records it so array entries can point at
        // this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", ex -> { // other paths: 404
            // The first entry is a relative path with a 120 s duration and the second an absolute
            // URL with duration -1; the expansion test expects a URL track resolved against base
            // and a STREAM track.
            byte[] body = ("#EXTM3U\n#EXTINF:120,First Song\nsong1.mp3\n\n#EXTINF:-1,Radio\n"
                    + "http://127.0.0.1:9/live\n").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        testRes = null;
        Playlist.reset();
        // Clears the manager's static loaded playlist so that the next test's LOAD has to read
        // from the file.
        Audio492699_PlaylistManager.setLoadedPlaylist(null);
    }

    @Test
    public void playedRowIsMarkedAndLongPressOpensTheTrackMenu() {
        Audio492699 screen = Robolectric.buildActivity(Audio492699.class).setup().get();
        AbsListView list = (AbsListView) screen.findViewById(R.id.recycler);
        // Row 3 is scrolled into view and laid out before it is clicked.
        list.setSelection(3);
        idle();
        row(list, 3).performClick();
        // Only AudioService start intents are handed to the service; any others are taken off the
        // queue and ignored.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(AudioService.class.getName())) service.onStartCommand(i, 0, 1);
        }
        idle();
        // audio_row_current is VISIBLE on the playing row and INVISIBLE, not GONE, on the others.
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.audio_row_current).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.audio_row_current).getVisibility());

        // Long-pressing row 2 opens a dialog titled with that track's title, "High Tone".
        assertTrue(row(list, 2).performLongClick());
        assertEquals("High Tone", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    /**
     * Turns an adapter position into a child index; the result is null if that row is not laid
     * out.
     */
    private static View row(AbsListView list, int pos) {
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    @Test
    public void savedPlaylistIsLoadedBackUnlessTooOld() throws Exception {
        // The only entry points at the local M3U, so the screen has nothing to show until a
        // playlist is loaded or expanded.
        setArrays(a(base + "/list.m3u"), a("Remote"), a("d"), a("PLAYLIST"));
        // Saved one second ago, well inside the one-day limit.
        save(playlist(System.currentTimeMillis() - 1000));
        Audio492699 screen = start();
        runManager(started("action.LOAD"));
        Playlist shown = adapter(screen).playlist;
        // Only the items are compared with a fresh playlist(0), so the load time plays no part;
        // the album, set after building, must survive the save and the load.
        assertEquals(playlist(0).items, shown.items);
        assertEquals("An Album", shown.getItem(1).album);
        // rows counts laid-out children, here the two saved items.
        assertEquals(2, rows(screen));

        // older than a day: not loaded, so the screen asks for EXPAND
        save(playlist(System.currentTimeMillis() - 2 * 86400000L));
        // A new screen asks for LOAD again; started skips anything queued before that request.
        start();
        runManager(started("action.LOAD"));
        // A stale file is reported under PLAYLIST_NOT_LOADED with status STALE.
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        // After that broadcast the screen starts EXPAND to fetch the list again.
        assertNotNull(started("action.EXPAND"));
    }

    @Test
    public void expandReadsTheRemotePlaylistSavesItAndTheScreenShowsIt() throws Exception {
        // Track 0 is an asset and track 1 the remote M3U, so expansion should keep the asset and
        // replace the M3U entry with what the file lists.
        setArrays(a("track1.wav", base + "/list.m3u"), a("Low Tone", "Remote"),
                a("asset", "from m3u"), a("ASSET", "PLAYLIST"));
        Audio492699 screen = start();
        runManager(started("action.LOAD"));
        runManager(started("action.EXPAND"));
        // EXPAND also saves its result, which PLAYLIST_SAVED reports.
        assertNotNull(last("PLAYLIST_SAVED"));

        Playlist shown = adapter(screen).playlist;
        // The relative song1.mp3 is resolved against the M3U's URL, and the entry with duration -1
        // becomes a STREAM item.
        assertEquals(Arrays.asList(item("track1.wav", "Low Tone", ItemKind.ASSET),
                item(base + "/song1.mp3", "First Song", ItemKind.URL),
                item("http://127.0.0.1:9/live", "Radio", ItemKind.STREAM)), shown.items);
        assertEquals(3, rows(screen));
        // The playlist records the class of the screen that asked for it, here TestAudio.
        assertEquals(TestAudio.class.getName(), shown.className);

        // the refresh action expands again; its progress view shows while the manager works
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        // Selecting refresh expands its action view at once and starts another EXPAND; the view
        // collapses only once that run has been delivered.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        runManager(started("action.EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void assetTrackInfoSurvivesRotationWhileThePlaylistLoads() {
        setArrays(a("track1.wav", base + "/list.m3u"), a("Low Tone", "Remote"), a("asset", "m3u"), a("ASSET", "PLAYLIST"));
        ActivityController<TestAudio> controller = Robolectric.buildActivity(TestAudio.class).setup();
        runManager(started("action.LOAD"));
        runManager(started("action.EXPAND"));
        testRes = null; // the dialogs need the framework's resources
        // With a paused executor, the info lookup that the menu item starts cannot finish before
        // the rotation.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService()); // the lookup is still running
        RoboMenuItem info = new RoboMenuItem(0);
        // Group 6 is the track info item, and item id 0 names track 0, the asset.
        info.setGroupId(6);
        controller.get().onContextItemSelected(info);
        controller.recreate(); // the new screen's playlist comes with the next LOAD
        controller.get().showDialog(3); // as Activity restores its open dialog
        idle();
        // Dialog 2 is the info dialog, so the recreated screen shows the track info even though
        // the lookup began on the old screen.
        assertTrue(shadowOf(controller.get()).getDialogById(2).isShowing());
    }

    @Test
    public void failingExpansionReportsItsError() throws Exception {
        // missing.m3u lies outside the server's only context, so fetching it gets a 404.
        setArrays(a(base + "/missing.m3u"), a("Remote"), a("d"), a("PLAYLIST"));
        Audio492699 screen = start();
        runManager(started("action.LOAD"));
        runManager(started("action.EXPAND"));
        // The error comes as ERROR with status ERROR_EXPANDING; nothing is saved and the list
        // stays empty.
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(X + "STATUS"));
        assertFalse(app.getFileStreamPath(FILE).exists());
        assertEquals(0, rows(screen));
    }

    @Test
    public void mismatchedArrayLengthsLeaveTheListEmpty() {
        // Two files but one title: because the array lengths differ, the screen builds no rows.
        setArrays(a("track1.wav", "track2.wav"), a("Low Tone"), a("a", "b"), a("ASSET", "ASSET"));
        assertEquals(0, rows(start()));
    }

    @Test
    public void advanceAndSkipPreviousFollowRepeatAndShuffleModes() {
        // playlist(0) has two items; adding C makes three, at indices 0 to 2.
        Playlist p = playlist(0);
        p.items.add(item("c.mp3", "C", ItemKind.URL));
        // OFF stops at both ends
        for (int k = 0; k < 3; k++) assertTrue(p.advance(Playlist.Advance.AUTOMATIC));
        assertFalse(p.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        // Two skipPrevious calls go 2, 1, 0; a third returns false at 0.
        assertTrue(p.skipPrevious() && p.skipPrevious());
        assertFalse(p.skipPrevious());
        assertEquals(0, p.getCurrentIndex());
        // ONE_TRACK repeats on an automatic advance, a manual one never wraps
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // From index 0, an automatic advance under ONE_TRACK stays on 0 and still returns true.
        assertTrue(p.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // From the last index, a manual advance returns false instead of wrapping.
        assertFalse(p.advance(Playlist.Advance.MANUAL));
        // ALL_TRACKS wraps both ways
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From 2, an automatic advance wraps to 0, and skipPrevious from 0 wraps to 2.
        assertTrue(p.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.skipPrevious());
        assertEquals(2, p.getCurrentIndex());
        // SHUFFLE follows shuffledItems' order
        p.shuffleMode = Playlist.PlayMode.SHUFFLE;
        p.shuffle();
        // shuffle() fills shuffledItems, and the loop starts at its first element.
        List<AudioItem> order = p.shuffledItems;
        p.setCurrentIndex(p.items.indexOf(order.get(0)));
        // k % 3 makes the third advance expect order[0] again, since ALL_TRACKS still wraps, now
        // in shuffled order.
        for (int k = 1; k <= 3; k++) {
            assertTrue(p.advance(Playlist.Advance.MANUAL));
            assertEquals(order.get(k % 3), p.getCurrentItem());
        }
    }

    /**
     * The arrays go in this order: files, titles, descriptions, types; call this before start so
     * the screen is built from them.
     */
    private void setArrays(String[]... arrays) {
        int[] ids = {R.array.Audio492699_track_files, R.array.Audio492699_track_titles,
                R.array.Audio492699_track_descriptions, R.array.Audio492699_track_types};
        Resources res = app.getResources();
        // The subclass shares the app's assets, display metrics and configuration and overrides
        // only getStringArray.
        testRes = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            public String[] getStringArray(int id) {
                // The k-th id returns the k-th array passed in; any other id falls back to the
                // app's resources.
                for (int k = 0; k < 4; k++) if (ids[k] == id) return arrays[k];
                return super.getStringArray(id);
            }
        };
    }

    private static Audio492699 start() {
        // Always builds TestAudio, so the screen reads testRes.
        return Robolectric.buildActivity(TestAudio.class).setup().get();
    }

    private static String[] a(String... s) {
        return s;
    }

    private static Playlist playlist(long loadTime) {
        // The playlist gets a fixed id and two items; loadTime is the millisecond timestamp that
        // LOAD's age check reads.
        Playlist.Builder b = new Playlist.Builder(null);
        b.id = "Audio492699/playlist_927314_683406_492699";
        b.loadTime = loadTime;
        b.items = new ArrayList<>(Arrays.asList(item("track1.wav", "Low Tone", ItemKind.ASSET),
                item("http://127.0.0.1:9/b.mp3", "B", ItemKind.URL)));
        b.items.get(1).album = "An Album";
        return b.build();
    }

    private static AudioItem item(String uri, String title, AudioItem.ItemKind kind) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = uri;
        b.title = title;
        b.kind = kind;
        return b.build();
    }

    private void save(Playlist playlist) {
        // SAVE writes the manager's static loaded playlist, so it is set only for this call and
        // cleared afterwards, which forces LOAD to read the file.
        Audio492699_PlaylistManager.setLoadedPlaylist(playlist);
        runManager(new Intent(PM + "action.SAVE").putExtra(X + "FILENAME", FILE));
        Audio492699_PlaylistManager.setLoadedPlaylist(null);
    }

    private Intent started(String action) {
        // Idles first so that the screen's pending work has made its start requests.
        idle();
        Intent i;
        do {
            i = shadowOf(app).getNextStartedService();
        } while (i != null && !(PM + action).equals(i.getAction()));
        assertNotNull("no " + action, i);
        return i;
    }

    private void runManager(Intent intent) {
        // onHandleIntent is called directly on the test thread, so the request has finished when
        // it returns; idle then delivers its broadcasts.
        Robolectric.buildService(TestManager.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    /**
     * Returns the latest broadcast of the given kind, or null if none arrived.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent i : broadcasts) {
            if ((PM + "broadcast." + broadcast).equals(i.getAction())) found = i;
        }
        return found;
    }

    private static PlaylistAdapter adapter(Audio492699 screen) {
        return (PlaylistAdapter) ((AbsListView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private static int rows(Audio492699 screen) {
        // Counts laid-out child views, so it reflects what is on screen and not the adapter's
        // size.
        return ((ViewGroup) screen.findViewById(R.id.recycler)).getChildCount();
    }

    private static void idle() { // also runs the next frame, which lays out the rows
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }
}

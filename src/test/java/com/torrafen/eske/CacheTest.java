/*
 * Drives the audio screen's row context menu against a local HTTP server and checks what the cache
 * service records and stores for each track. setUp starts the server, passes null to registerMap
 * for both map file names, creates the audio service and the downloader, writes a legacy map file,
 * starts the screen with a new cache service, and then delivers the playlist by local broadcast.
 * Robolectric does not run started services by itself, so run() hands each started intent to the
 * matching service instance and idles the main looper in between. waitFor repeats run() because
 * downloads finish on another thread. The two latches let a test hold /slow halfway through its
 * body.
 */
package com.torrafen.eske;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * J9: the audio cache from the audio screen's context menu. AudioService, AudioCacheService and the
 * cache's helper services are created by Robolectric and run from the intents the app starts.
 * The screen's playlist arrives as a loaded playlist of URL tracks on a 127.0.0.1 server: 0 /song,
 * 1 /slow (half, then the rest once released), 2 /missing (404), 3 /drop (claims more than it
 * sends), 4 /page (text/html), 5 /old (cached in a legacy file under a name of its own).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CacheTest {
    /**
     * The order matches the screen's rows, because setUp adds one item per path in this order.
     * Tests therefore use a row number both for menu() and as an index here, for example row 2
     * with PATHS[2] for /missing.
     */
    private static final String[] PATHS = {"song", "slow", "missing", "drop", "page", "old"};
    /**
     * setUp fills it with (byte) i, so the content repeats every 256 bytes. The server sends it as
     * every body, and tests compare cached files against it byte for byte.
     */
    private static final byte[] SONG = new byte[100000];

    /**
     * Counted down by the /slow handler once the first half has been flushed, so a test can wait
     * until that download is under way.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    /**
     * The /slow handler waits on this for up to 10 seconds before sending the rest. tearDown
     * counts it down so that no handler thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Application app;
    private AudioService audio;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private FileDownloader downloader;
    private ActivityController<Audio492699> screenController;
    /**
     * Counts the AudioCacheService START intents seen by run(). A count below 2 means the service
     * was only bound, not also started by the app.
     */
    private int cacheStarts;
    private Audio492699 screen;

    /**
     * Every data source the shadow media player prepares, in order. The last entry is the most
     * recent playback.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
        // Port 0 lets the system choose a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets other requests be served while a /slow handler is blocked on release.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/missing")) {
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            // Only /page is labelled text/html; every other path claims audio/mpeg.
            ex.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Content-Length is always 100000, even for /drop, which writes only 10 bytes.
            ex.sendResponseHeaders(200, SONG.length);
            OutputStream out = ex.getResponseBody();
            // The first write is 10 bytes for /drop and 50000 bytes for every other path.
            out.write(SONG, 0, path.equals("/drop") ? 10 : SONG.length / 2);
            out.flush();
            // /slow signals that its first half is out, then blocks until release or the 10-second
            // timeout.
            if (path.equals("/slow")) {
                sent.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // When interrupted, the handler returns without sending the second half or
                    // closing the exchange.
                    return;
                }
            }
            // closing /drop short of its length drops the connection
            if (! path.equals("/drop")) out.write(SONG, SONG.length / 2, SONG.length - SONG.length / 2);
            ex.close();
        });
        server.start();
        // The trailing slash lets base + path form each track URI, such as base + "song".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the calling thread, so their work is done before execute
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Records each source and reports a 10000 ms duration with no preparation delay, so
        // playback reaches Playing as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        // Both map names are registered with null before any cache service is created. Tests that
        // simulate a new process repeat this for the current map.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio492699_cache.dat", null);
        // Created directly and made bindable, because Robolectric neither starts nor binds
        // services for the app.
        audio = Robolectric.buildService(AudioService.class).create().get();
        bind(audio, "com.torrafen.eske.audio.action.START");
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // an older per-screen cache file with one more track, downloaded under another name
        AudioCacheMap legacy = new AudioCacheMap(null);
        // The file sits in the map's own directory but under its own name, so playback must use
        // the path registered in the map.
        File oldFile = new File(legacy.getDirectory(), "old.mp3");
        // The file holds the same bytes the server would send, so only the source path shows where
        // playback came from.
        Files.write(oldFile.toPath(), SONG);
        legacy.registerPath(base + "old", oldFile.getPath());
        legacy.setPinned(base + "old", true);
        // Saved under the per-screen name. legacyFileIsMergedAndMapSurvivesSaveAndLoad expects the
        // first start to merge this file and delete it.
        legacy.write(app.getFileStreamPath("Audio492699_cache.dat"));
        startScreen();

        // the screen takes the URL tracks the way a loaded playlist reaches it
        Playlist.Builder builder = new Playlist.Builder(app);
        // The playlist id and class name are set the way a loaded playlist carries them.
        builder.id = "Audio492699/playlist_927314_683406_492699";
        builder.className = Audio492699.class.getName();
        builder.items = new ArrayList<>();
        for (String path : PATHS) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = base + path;
            item.title = path;
            // Each of the six items is a URL track, so it can be cached.
            item.kind = AudioItem.ItemKind.URL;
            builder.items.add(item.build());
        }
        // The playlist is stored first and the broadcast then tells the screen. run() delivers the
        // broadcast and any intents it causes.
        Audio492699_PlaylistManager.setLoadedPlaylist(builder.build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.torrafen.eske.Audio492699.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        run();
    }

    @After
    public void tearDown() {
        // Releases a /slow handler that may still be waiting; stop(0) then shuts the server
        // without a delay.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadFromMenuStoresFileAndMarksItDownloaded() throws Exception {
        // Row 0 is /song; selecting group 12 starts the download. Before the download, groups 11,
        // 12 and 14 are offered, and neither 13 nor 19 is.
        List<Integer> groups = menu(0, 12);
        assertTrue(groups.containsAll(Arrays.asList(11, 12, 14)));
        assertFalse(groups.contains(13) || groups.contains(19));
        // The download runs on the downloader's thread, so the status is polled while run() keeps
        // delivering intents.
        waitFor(() -> cache.getItem(base + "song").status == CacheItem.ItemStatus.DOWNLOADED);
        assertTrue(cache.isCached(base + "song"));
        // The stored file must hold both halves of the body, all 100000 bytes.
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getCachePath(base + "song")).toPath()));
        // Passing 0 only lists the groups. Once the track is downloaded, delete (19) appears and
        // both 11 and 12 go away.
        groups = menu(0, 0);
        assertTrue(groups.contains(19));
        assertFalse(groups.contains(11) || groups.contains(12));
    }

    @Test
    public void cacheAndPlayDownloadsThenPlaysThroughPendingIntent() {
        // Group 11 first downloads the track and then plays it through a pending intent.
        menu(0, 11);
        waitFor(() -> audio.getState() == AudioService.PlayerState.Playing);
        assertTrue(cache.isCached(base + "song"));
        assertEquals(base + "song", audio.getCurrentItem().uri);
        // from the downloaded file, not from the network
        assertFalse(audio.isStreaming());
        // The last prepared source is the cache file's path, not the URL.
        assertEquals(DataSource.toDataSource(cache.getCachePath(base + "song")), played.get(played.size() - 1));
        // the playing row offers pause, stop and restart instead of play
        List<Integer> groups = menu(0, 0);
        assertTrue(groups.containsAll(Arrays.asList(16, 17, 18, 19)));
        assertFalse(groups.contains(14) || groups.contains(15));
    }

    @Test
    public void downloadStillRunningWhenTheScreenStopsIsRecorded() throws Exception {
        String uri = base + "slow";
        // Row 1 is /slow, so the download stalls after 50000 bytes until release.
        menu(1, 12);
        // Waiting on sent guarantees the download is mid-transfer when the screen stops.
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        screenController.pause().stop();
        // as on a device, a service that was only bound ends when its last client unbinds
        // (Robolectric lists the bind among the started services too)
        if (cacheStarts < 2) cacheController.destroy();
        release.countDown();
        // The status is read from the static map, not from the service instance, which may have
        // been destroyed above.
        waitFor(() -> AudioCacheService.getMap("audio_cache.dat").getStatus(uri) == CacheItem.ItemStatus.DOWNLOADED);
    }

    @Test
    public void mergedLegacyEntryPlaysFromItsFile() {
        ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(5).performClick();
        waitFor(() -> audio.getState() == AudioService.PlayerState.Playing);
        assertFalse(audio.isStreaming());
        // Playback uses the legacy file path that the merged map returns.
        assertEquals(DataSource.toDataSource(cache.getCachePath(base + "old")), played.get(played.size() - 1));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = base + "slow";
        menu(1, 12);
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        // Cancel is offered only while the item is DOWNLOADING, so the test waits for that status
        // first.
        waitFor(() -> cache.getItem(uri).status == CacheItem.ItemStatus.DOWNLOADING);
        // While downloading, the row offers cancel (13) instead of download (12), and selecting 13
        // cancels.
        List<Integer> groups = menu(1, 13);
        assertTrue(groups.contains(13));
        assertFalse(groups.contains(12));
        // Releasing the server lets the stalled transfer continue. The item must still end
        // CANCELLED, not DOWNLOADED.
        release.countDown();
        waitFor(() -> cache.getItem(uri).status == CacheItem.ItemStatus.CANCELLED);
        assertFalse(new File(cache.getCachePath(uri)).exists());
        // The partial file, the cache path plus ".part", must also be gone.
        assertFalse(new File(cache.getCachePath(uri) + ".part").exists());
    }

    @Test
    public void deleteRemovesFileAndEntryEvenOffline() {
        menu(0, 12);
        waitFor(() -> cache.isCached(base + "song"));
        File file = new File(cache.getCachePath(base + "song"));
        assertTrue(file.exists());
        // Once the download finishes, the cache service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // offline a download request queues nothing and leaves no notification up
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Row 1 (/slow) is requested while offline. The next assert checks that the service is
        // still out of the foreground.
        menu(1, 12);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Delete (19) on row 0 works with no network: the file and the entry both go.
        menu(0, 19);
        assertFalse(file.exists());
        assertFalse(cache.isCached(base + "song"));
        // After the delete, row 0 offers download (12) again.
        assertTrue(menu(0, 0).contains(12));
    }

    @Test
    public void legacyFileIsMergedAndMapSurvivesSaveAndLoad() {
        // the first start merged the legacy file into the current map and deleted it
        assertTrue(cache.isCached(base + "old"));
        // The per-screen legacy map file no longer exists after the merge.
        assertFalse(app.getFileStreamPath("Audio492699_cache.dat").exists());
        menu(0, 12);
        waitFor(() -> cache.isCached(base + "song"));
        // The path is kept so it can be compared after the reload.
        String path = cache.getCachePath(base + "song");

        // a new process: nothing in memory, the screen binds a fresh cache service
        screenController.pause().stop().destroy();
        cacheController.destroy();
        run();
        // Registering the map with null before startScreen makes the new service load it from its
        // file.
        AudioCacheService.registerMap("audio_cache.dat", null);
        startScreen();

        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem(base + "song").status);
        assertTrue(cache.isCached(base + "song"));
        // The reloaded entry points to the same file path as before.
        assertEquals(path, cache.getCachePath(base + "song"));
        assertTrue(cache.isCached(base + "old"));
    }

    @Test
    public void atLaunchAPinnedEntryWhoseFileIsGoneIsUnpinnedOnceTheMapLoads() throws Exception {
        // Removes the screen and the service from setUp and flushes their intents before the map
        // file is replaced.
        screenController.pause().stop().destroy();
        cacheController.destroy();
        run();
        AudioCacheMap saved = new AudioCacheMap(null);
        // The entry gets a generated cache path, but no file is written there.
        saved.registerPath(base + "song", saved.createPath(base + "song"));
        saved.setPinned(base + "song", true);
        // Overwrites the current map file, so the next start loads this entry.
        saved.write(app.getFileStreamPath("audio_cache.dat"));
        AudioCacheService.registerMap("audio_cache.dat", null);
        startScreen();
        // The pinned entry stays in the map but is not reported as cached, because its file is
        // missing.
        assertTrue(cache.hasItem(base + "song"));
        assertFalse(cache.isCached(base + "song"));
    }

    @Test
    public void notFoundDroppedConnectionOrHtmlEndsInError() {
        // Rows 2 to 4 are /missing (404), /drop (short body) and /page (text/html).
        for (int row = 2; row <= 4; row++) {
            String uri = base + PATHS[row];
            menu(row, 12);
            waitFor(() -> cache.getItem(uri).status == CacheItem.ItemStatus.ERROR);
            // The URI is the assert message, so a failure names the row.
            assertFalse(uri, new File(cache.getCachePath(uri)).exists());
            assertFalse(cache.isCached(uri));
        }
    }

    private void startScreen() {
        // A new cache service is created and made bindable before the activity is set up, so the
        // screen's bind reaches this instance.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        bind(cache, "com.torrafen.eske.AudioCache.action.START");
        // setup() takes the screen through create, start and resume. run() then delivers whatever
        // intents that started.
        screenController = Robolectric.buildActivity(Audio492699.class).setup();
        screen = screenController.get();
        run();
    }

    /**
     * Maps an intent with this action and the service's class to the service's own binder, so a
     * matching bindService from the app connects to this instance. onBind is called directly with
     * null.
     */
    private void bind(android.app.Service service, String action) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service.getClass()),
                new ComponentName(app, service.getClass()), service.onBind(null));
    }

    /** Long-presses a row; selects the entry of group select (if offered) and returns the groups offered. */
    private List<Integer> menu(int row, int select) {
        // Building the menu this way goes through the screen's onCreateContextMenu, as a long
        // press does.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
            // Every item whose group equals select is chosen. run() afterwards delivers the
            // intents the selection started.
            if (menu.getItem(i).getGroupId() == select) screen.onContextItemSelected(menu.getItem(i));
        }
        run();
        return groups;
    }

    /** Hands each intent the app has started to its service, letting broadcasts run in between. */
    private void run() {
        // The first idle runs pending main-thread work, which may start more services, before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each started intent is taken once, in order. Idling after each one lets broadcasts and
        // callbacks start further intents, which the same loop picks up. Intents for any other
        // component are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = i.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) downloader.onStartCommand(i, 0, 1);
            else if (name.equals(AudioCacheService.class.getName())) {
                if ("com.torrafen.eske.AudioCache.action.START".equals(i.getAction())) cacheStarts++;
                // Every intent is passed with flags 0 and start id 1.
                cache.onStartCommand(i, 0, 1);
            }
            else if (name.equals(AudioService.class.getName())) audio.onStartCommand(i, 0, 1);
            else if (name.equals(AudioCacheLoader.class.getName())) Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(i);
            else if (name.equals(AudioCacheSaver.class.getName())) Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(i);
        }
    }

    /** Runs the app's services until the condition holds (downloads run on the downloader's thread). */
    private void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds. Each round first runs the services, then checks the
        // condition, then sleeps 10 ms so the downloader thread can progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

package com.torrafen.eske;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * J2: the audio screen's playlist, built from the track arrays, saved and loaded back through
 * Audio492699_PlaylistManager, and expanded over HTTP. TestAudio and TestManager read the test's
 * own track arrays; remote playlists come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PM = "com.torrafen.eske.Audio492699.PlaylistManager.";
    private static final String FILE = "Audio492699_playlist.json";
    static Resources testRes;

    public static class TestAudio extends Audio492699 {
        @Override
        public Resources getResources() {
            return testRes != null ? testRes : super.getResources();
        }
    }

    public static class TestManager extends Audio492699_PlaylistManager {
        @Override
        public Resources getResources() {
            return testRes != null ? testRes : super.getResources();
        }
    }

    static class ArrayResources extends Resources {
        final Map<Integer, String[]> arrays = new HashMap<>();

        ArrayResources(Resources base) {
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        }

        @Override
        public String[] getStringArray(int id) {
            return arrays.containsKey(id) ? arrays.get(id) : super.getStringArray(id);
        }
    }

    private Application app;
    private AudioService service;
    private HttpServer server;
    private String base;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Playlist.reset();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        for (android.app.Service svc : new android.app.Service[] {service, Robolectric.buildService(AudioCacheService.class).create().get()}) {
            Intent bind = new Intent(svc instanceof AudioService ? "com.torrafen.eske.audio.action.START" : "com.torrafen.eske.AudioCache.action.START", null, app, svc.getClass());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), svc.onBind(bind));
        }
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = ("#EXTM3U\n#EXTINF:120,First Song\nsong1.mp3\n\n#EXTINF:-1,Radio\n"
                    + "http://127.0.0.1:9/live\n").getBytes(StandardCharsets.UTF_8);
            boolean found = ex.getRequestURI().getPath().equals("/list.m3u");
            ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) ex.getResponseBody().write(body);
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
        Audio492699_PlaylistManager.setLoadedPlaylist(null);
    }

    @Test
    public void playedRowIsMarkedAndLongPressOpensTheTrackMenu() {
        Audio492699 screen = Robolectric.buildActivity(Audio492699.class).setup().get();
        AbsListView list = (AbsListView) screen.findViewById(R.id.recycler);
        list.setSelection(3);
        frame();
        row(list, 3).performClick();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(AudioService.class.getName())) service.onStartCommand(i, 0, 1);
        }
        frame();
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.audio_row_current).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.audio_row_current).getVisibility());

        assertTrue(row(list, 2).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("High Tone", shadowOf(menu).getTitle().toString());
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
    }

    private static View row(AbsListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Runs the posted work and the next frame, which lays out the rows. */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    @Test
    public void savedPlaylistIsLoadedBackUnlessTooOld() throws Exception {
        setArrays(new String[] {base + "/list.m3u"}, new String[] {"Remote"}, new String[] {"d"}, new String[] {"PLAYLIST"});
        Playlist saved = playlist(System.currentTimeMillis() - 1000);
        save(saved);
        assertEquals(PlaylistStatus.SAVED, Audio492699_PlaylistManager.readStatus(app));

        Audio492699 screen = Robolectric.buildActivity(TestAudio.class).setup().get();
        runManager(started("action.LOAD"));
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", broadcasts.get(broadcasts.size() - 1).getAction());
        Playlist shown = adapter(screen).playlist;
        assertEquals(saved.items, shown.items);
        assertEquals("An Album", shown.getItem(1).album);
        assertEquals(2, ((ViewGroup) screen.findViewById(R.id.recycler)).getChildCount());

        // older than the screen's one-day limit: not loaded, so the screen asks for EXPAND
        save(playlist(System.currentTimeMillis() - 2 * 86400000L));
        Robolectric.buildActivity(TestAudio.class).setup();
        runManager(started("action.LOAD"));
        assertEquals(PlaylistStatus.STALE.name(), last("PLAYLIST_NOT_LOADED").getStringExtra("com.torrafen.eske.PlaylistManager.extra.STATUS"));
        assertNotNull(started("action.EXPAND"));
    }

    @Test
    public void expandReadsTheRemotePlaylistSavesItAndTheScreenShowsIt() throws Exception {
        setArrays(new String[] {"track1.wav", base + "/list.m3u"}, new String[] {"Low Tone", "Remote"},
                new String[] {"asset", "from m3u"}, new String[] {"ASSET", "PLAYLIST"});
        Audio492699 screen = Robolectric.buildActivity(TestAudio.class).setup().get();
        runManager(started("action.LOAD"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio492699_PlaylistManager.readStatus(app));
        runManager(started("action.EXPAND"));
        assertNotNull(last("PLAYLIST_EXPANDED"));
        assertNotNull(last("PLAYLIST_SAVED"));

        Playlist shown = adapter(screen).playlist;
        assertEquals(3, shown.size());
        assertEquals(Arrays.asList("Low Tone", "First Song", "Radio"),
                Arrays.asList(shown.getItem(0).title, shown.getItem(1).title, shown.getItem(2).title));
        assertEquals(base + "/song1.mp3", shown.getItem(1).uri);
        assertEquals(AudioItem.ItemKind.URL, shown.getItem(1).kind);
        assertEquals(AudioItem.ItemKind.STREAM, shown.getItem(2).kind);
        assertEquals("from m3u", shown.getItem(2).description);
        assertEquals(3, ((ViewGroup) screen.findViewById(R.id.recycler)).getChildCount());

        Playlist.Loader loader = new Playlist.Loader();
        loader.load(app, FILE);
        assertEquals(shown.items, new Playlist(loader, app).items);
    }

    @Test
    public void failingExpansionReportsItsError() throws Exception {
        setArrays(new String[] {base + "/missing.m3u"}, new String[] {"Remote"}, new String[] {"d"}, new String[] {"PLAYLIST"});
        Audio492699 screen = Robolectric.buildActivity(TestAudio.class).setup().get();
        runManager(started("action.LOAD"));
        runManager(started("action.EXPAND"));
        Intent error = last("ERROR");
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra("com.torrafen.eske.PlaylistManager.extra.STATUS"));
        assertEquals("Audio492699/playlist_927314_683406_492699", error.getStringExtra("com.torrafen.eske.PlaylistManager.extra.PLAYLIST_ID"));
        assertEquals(null, last("PLAYLIST_EXPANDED"));
        assertFalse(app.getFileStreamPath(FILE).exists());
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.recycler)).getChildCount());
    }

    @Test
    public void mismatchedArrayLengthsLeaveTheListEmpty() {
        setArrays(new String[] {"track1.wav", "track2.wav"}, new String[] {"Low Tone"}, new String[] {"a", "b"}, new String[] {"ASSET", "ASSET"});
        Audio492699 screen = Robolectric.buildActivity(TestAudio.class).setup().get();
        idle();
        assertEquals(0, adapter(screen).getItemCount());
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.recycler)).getChildCount());
    }

    @Test
    public void advanceAndSkipPreviousFollowRepeatAndShuffleModes() {
        Playlist p = playlist(0);
        p.items.add(item("c.mp3", "C", AudioItem.ItemKind.URL));
        // OFF: stops at both ends and keeps the index
        assertTrue(p.advance(Playlist.Advance.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.Advance.AUTOMATIC));
        assertTrue(p.advance(Playlist.Advance.AUTOMATIC));
        assertFalse(p.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.skipPrevious());
        assertTrue(p.skipPrevious());
        assertFalse(p.skipPrevious());
        assertEquals(0, p.getCurrentIndex());
        // ONE_TRACK: an automatic advance repeats the track, a manual one moves on but never wraps
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertFalse(p.advance(Playlist.Advance.MANUAL));
        // ALL_TRACKS wraps both ways
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.skipPrevious());
        assertEquals(2, p.getCurrentIndex());
        // SHUFFLE follows shuffledItems' order, and wraps with ALL_TRACKS
        p.shuffleMode = Playlist.PlayMode.SHUFFLE;
        p.shuffle();
        List<AudioItem> order = p.shuffledItems;
        p.setCurrentIndex(p.items.indexOf(order.get(0)));
        for (int k = 1; k <= 3; k++) {
            assertTrue(p.advance(Playlist.Advance.MANUAL));
            assertEquals(order.get(k % 3), p.getCurrentItem());
        }
        assertTrue(p.skipPrevious());
        assertEquals(order.get(2), p.getCurrentItem());
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(p.advance(Playlist.Advance.MANUAL));
        assertEquals(order.get(2), p.getCurrentItem());
    }

    private void setArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
        ArrayResources res = new ArrayResources(app.getResources());
        res.arrays.put(R.array.Audio492699_track_files, files);
        res.arrays.put(R.array.Audio492699_track_titles, titles);
        res.arrays.put(R.array.Audio492699_track_descriptions, descriptions);
        res.arrays.put(R.array.Audio492699_track_types, types);
        testRes = res;
    }

    private static Playlist playlist(long loadTime) {
        Playlist.Builder b = new Playlist.Builder(null);
        b.id = "Audio492699/playlist_927314_683406_492699";
        b.loadTime = loadTime;
        b.items = new ArrayList<>(Arrays.asList(item("track1.wav", "Low Tone", AudioItem.ItemKind.ASSET),
                item("http://127.0.0.1:9/b.mp3", "B", AudioItem.ItemKind.URL)));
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
        Audio492699_PlaylistManager.setLoadedPlaylist(playlist);
        runManager(new Intent(PM + "action.SAVE").putExtra("com.torrafen.eske.PlaylistManager.extra.FILENAME", FILE));
        Audio492699_PlaylistManager.setLoadedPlaylist(null);
    }

    /** The next intent with this action that a screen sent to the manager. */
    private Intent started(String action) {
        return started(Audio492699_PlaylistManager.class, PM + action);
    }

    private Intent started(Class<?> target, String action) {
        idle();
        Intent i;
        do {
            i = shadowOf(app).getNextStartedService();
        } while (i != null && !(target.getName().equals(i.getComponent().getClassName()) && action.equals(i.getAction())));
        assertNotNull("no " + action, i);
        return i;
    }

    private void runManager(Intent intent) {
        Robolectric.buildService(TestManager.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent i : broadcasts) {
            if ((PM + "broadcast." + broadcast).equals(i.getAction())) found = i;
        }
        return found;
    }

    private static PlaylistAdapter adapter(Audio492699 screen) {
        return (PlaylistAdapter) ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

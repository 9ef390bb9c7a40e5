/*
 * Tests the audio screen's track info dialog and share actions. A local HttpServer serves two
 * paths. /7.html is the status page fetched by the info lookup for a live stream; hits counts its
 * requests, and status and page set its answer. /stream is a live stream carrying ICY metadata,
 * which the player reads while playing. Lookups run inline through the overridden AsyncTask
 * executor, so once select has idled the main looper the info dialog already shows its result,
 * which assertInfo reads field by field.
 */
package com.torrafen.eske;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * J5, J6, J8: the track info dialog (context menu group 6) for assets and live streams, and the
 * share actions. Tracks: 0-2 assets, 3 a live stream whose server runs on 127.0.0.1 here.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Counts requests to the status page; the server's thread writes it and the test reads it.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * HTTP status the status page answers with; volatile because the server thread reads it.
     */
    private volatile int status = 200;
    /**
     * Body of the status page, set by each test before the lookup.
     */
    private volatile String page;
    private HttpServer server;
    private AudioService service;
    private Audio492699 screen;
    private String streamBase;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // a live stream with ICY metadata: 16 bytes of audio, then a 32-byte block with its title
        server.createContext("/stream", exchange -> {
            byte[] body = new byte[16 + 1 + 32];
            // In ICY metadata the length byte counts 16-byte units, so 2 announces the 32-byte
            // block that follows.
            body[16] = 2;
            byte[] meta = "StreamTitle='Night Song';".getBytes(StandardCharsets.UTF_8);
            // The rest of the 32 bytes stays zero and pads the title.
            System.arraycopy(meta, 0, body, 17, meta.length);
            // icy-metaint tells the reader that a metadata block follows every 16 bytes of audio.
            exchange.getResponseHeaders().add("icy-metaint", "16");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        streamBase = "http://127.0.0.1:" + server.getAddress().getPort();
        // lookups run at once; their results still go through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        bindable(app, new Intent("com.torrafen.eske.audio.action.START", null, app, AudioService.class), service);
        bindable(app, new Intent("com.torrafen.eske.AudioCache.action.START", null, app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get());
        screen = Robolectric.buildActivity(Audio492699.class).setup().get();
        idle();
        // Track 3 now streams from this server, so both its status page and its ICY title come
        // from here.
        item(3).uri = streamBase + "/stream";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void assetInfoShowsItsTags() {
        // Every asset file descriptor maps to the key "asset", so the metadata added next is what
        // the retriever returns for track 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, "2019");
        select(6, 0);
        // The title is the track's own title and the description comes from the track arrays; the
        // status field stays hidden for an asset.
        assertInfo("Low Tone", "Tone Maker", "Tones", "2019", null, "A short tone at 330 Hz");
    }

    @Test
    public void missingAssetShowsBasicFields() {
        // With no such asset the retriever yields nothing, so only the title and description are
        // shown.
        item(0).uri = "missing.wav";
        select(6, 0);
        assertInfo("Low Tone", null, null, null, null, "A short tone at 330 Hz");
    }

    @Test
    public void streamInfoShowsServerStatus() {
        // The expected dialog takes the listeners, peak, max and bitrate from this line, and the
        // song after the sixth comma keeps its own comma.
        page = "<html><body>5,1,12,100,9,128,Song A, by B</body></html>";
        select(6, 3);
        // The current song is added to the title after a blank line.
        assertInfo("Live Radio\n\nSong A, by B", null, null, null,
                "Online\nListeners: 5 of 100\nPeak listeners: 12\nMax listeners: 100\nBitrate: 128 kbps",
                "A live stream");
    }

    @Test
    public void failedStreamIsNotFetchedAgain() {
        // an HTTP error, then (for another stream) a page that is not a status
        String[][] cases = {{"500", "oops"}, {"200", "<html><body>not a status</body></html>"}};
        for (int i = 0; i < cases.length; i++) {
            status = Integer.parseInt(cases[i][0]);
            page = cases[i][1];
            // Each case gets a new URI, so the second case is not answered from the first case's
            // failure.
            item(3).uri = streamBase + "/stream" + i;
            select(6, 3);
            assertInfo("Live Radio", null, null, null, null, "A live stream");
            // The first select fetches once; the second, for the same URI, does not fetch again
            // and shows only the basic fields.
            assertEquals(i + 1, hits.get());
            select(6, 3);
            assertInfo("Live Radio", null, null, null, null, "A live stream");
            assertEquals(i + 1, hits.get());
        }
    }

    @Test
    public void shareSendsNowPlayingText() throws InterruptedException {
        // Group 4 shares track 0, giving its title and URI after "Listening to".
        select(4, 0);
        assertEquals("Listening to Low Tone track1.wav", sharedText());
        // nothing played yet: the fallback text
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing played, the menu's share gives just the prefix.
        assertEquals("Listening to ", sharedText());
        // the live stream playing (tapped in the list)
        screen.onItemSelected(3);
        Intent play;
        // Every start request here goes to AudioService.
        while ((play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.onStartCommand(play, 0, 1);
        }
        // the stream's metadata title becomes the now-playing text on the screen and in the share
        TextView title = (TextView) screen.findViewById(R.id.track_title);
        // The ICY title is read off the main thread from a real socket, so this polls up to 200
        // times, 10 ms apart, idling each time to deliver the update.
        for (int i = 0; i < 200 && !"Night Song".equals(title.getText().toString()); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Night Song", title.getText().toString());
        shadowOf(screen).clickMenuItem(R.id.share);
        // While the stream plays, sharing uses its ICY title and the stream URI.
        assertEquals("Listening to Night Song " + streamBase + "/stream", sharedText());
    }

    private static void bindable(Application app, Intent intent, Service bound) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), bound.onBind(intent));
    }

    /**
     * Takes the next started activity, which must be an ACTION_SEND, and returns its text.
     */
    private String sharedText() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Returns the adapter's own item, so changing its uri changes what the screen acts on.
     */
    private AudioItem item(int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).playlist.getItem(row);
    }

    private void select(int group, int row) {
        // The item id carries the row, and the group the action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        idle();
    }

    /** The info dialog is open (the progress dialog is not) and shows these fields; null: hidden. */
    private void assertInfo(String title, String artist, String album, String year, String status, String description) {
        // Dialog 3 is the progress dialog; it may never have been created, hence the null check.
        Dialog loading = shadowOf(screen).getDialogById(3);
        assertFalse(loading != null && loading.isShowing());
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(artist, text(info, R.id.artist_text));
        assertEquals(album, text(info, R.id.album_text));
        assertEquals(year, text(info, R.id.year_text));
        assertEquals(status, text(info, R.id.shoutcast_text));
        assertEquals(description, text(info, R.id.description_text));
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A view that is not VISIBLE reads as null, which matches null for hidden fields in
        // assertInfo.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

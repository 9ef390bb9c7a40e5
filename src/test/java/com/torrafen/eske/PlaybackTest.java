/*
 * Drives the audio screen against a real AudioService and checks both the service's state and what
 * the screen shows. Each gesture goes through tap or click, which then call runService. The screen
 * only asks for the service to be started, so runService hands those start intents to the one
 * service instance that setUp bound to the screen. It then idles the main looper so player
 * callbacks and broadcasts reach the screen. Timed behaviour (the once-a-second position, the end
 * of a 10 s track, the blinking label) is reached by idling the looper for a set span.
 */
package com.torrafen.eske;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * J3, J4: the audio screen bound to a real AudioService (MediaPlayer shadowed: every track lasts
 * 10 s; a data source listed in failing cannot be opened). Tracks: 0-2 assets, 3 a live stream,
 * 4 a remote track.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The test expects track 3 to open this URI, so adding it to failing makes tapping track 3
     * fail.
     */
    private static final String STREAM = "http://localhost:8000/stream";

    /**
     * The media-info provider installed in setUp reads this set each time a data source is
     * prepared, so a test can add to it before tapping a track.
     */
    private final Set<DataSource> failing = new HashSet<>();
    private Application app;
    private AudioService service;
    private Audio492699 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo(10000, 0) gives a 10 000 ms duration with no preparation delay; returning null
        // for a listed source makes the shadowed player fail to open it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> failing.contains(ds) ? null : new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The service is created before the screen so that binding can hand out this instance's
        // binder, and the screen then talks to the same object the asserts read.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Both start actions are registered so that binding from the screen resolves; runService
        // never runs the cache service's start requests.
        bindable(new Intent("com.torrafen.eske.audio.action.START", null, app, AudioService.class), service);
        bindable(new Intent("com.torrafen.eske.AudioCache.action.START", null, app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get());
        screen = Robolectric.buildActivity(Audio492699.class).setup().get();
        idle();
    }

    @Test
    public void tappedTrackPlaysAndScreenShowsIt() {
        tap(1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Middle Tone", service.getCurrentItem().title);
        assertEquals("Middle Tone", text(R.id.track_title));
        // The provider's 10 000 ms duration shows as "0:10".
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(service.getPlaylist().isCurrent(1));
        // the position goes out once a second and the screen shows it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // Three ticks fit into 3100 ms, so the label reads 0:03 and not 0:04.
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void pauseResumeAndStop() {
        tap(0);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // the time label blinks while paused
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // Only a change of visibility is checked, so the blink must have flipped within these 600
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(before == time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // Resuming keeps track 0, "Low Tone", instead of starting a different track.
        assertEquals("Low Tone", service.getCurrentItem().title);
        // Once playback resumes, the time label is visible whatever state the blink left it in.
        assertEquals(View.VISIBLE, time.getVisibility());

        // The stop item also works through a start request, so runService has to run before the
        // state reads Stopped.
        shadowOf(screen).clickMenuItem(R.id.stop);
        runService();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertFalse(service.hasTrack());
        // Stopping empties the title text.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextPreviousAndTrackEndUnderEachRepeatMode() {
        // OFF: no step past either end; the last track ending stops
        tap(4);
        // At the last track with OFF, next leaves track 4 playing.
        click(R.id.next);
        assertPlaying(4);
        // 10.1 s passes the 10 s end of track 4; under OFF there is no track after it, so playback
        // stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        tap(0);
        // At the first track, prev stays on track 0.
        click(R.id.prev);
        assertPlaying(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100));
        // Track 0 ending moves on to track 1, because OFF only stops at the last track.
        assertPlaying(1);

        // ONE_TRACK: a track that ends plays again; the buttons still move but do not wrap
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // Track 1 ends and, under ONE_TRACK, starts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100));
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
        // A second prev from track 0 does not wrap to track 4.
        click(R.id.prev);
        assertPlaying(0);
        tap(4);
        click(R.id.next);
        assertPlaying(4);

        // ALL_TRACKS: both ends wrap, also when the last track ends
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // Under ALL_TRACKS, next from track 4 wraps to 0, and the prev that follows wraps from 0
        // back to 4.
        click(R.id.next);
        assertPlaying(0);
        click(R.id.prev);
        assertPlaying(4);
        // The end of track 4 now wraps to track 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100));
        assertPlaying(0);
    }

    @Test
    public void menuModesAreKeptByServiceAndSaved() {
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The modes are stored in the screen's shared preferences under their enum names.
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));

        // shuffled next visits every track once before coming back
        tap(2);
        // Titles go into a set, so five distinct titles prove that no track repeated within five
        // steps.
        Set<String> played = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            played.add(service.getCurrentItem().title);
            click(R.id.next);
        }
        assertEquals(5, played.size());
        // After five nexts under ALL_TRACKS, the shuffled order has come back to track 2, "High
        // Tone", where it began.
        assertEquals("High Tone", service.getCurrentItem().title);

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // Turning repeat off stores "OFF"; PLAYLIST_MODE is not checked again here.
        assertEquals("OFF", prefs("REPEAT_MODE"));
    }

    @Test
    public void seekBarMovesPosition() {
        tap(2);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's max equals the 10 000 ms duration, so its progress is in milliseconds.
        assertEquals(10000, bar.getMax());
        // The listener is called directly with fromUser true, as a drag would call it, asking for
        // 6000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        idle();
        // Any position from 6000 ms up to 7000 ms passes, and the label then reads 0:06.
        assertTrue(service.getPosition() >= 6000 && service.getPosition() < 7000);
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void goToCurrentTrackBringsThePlayingRowIntoViewOrSaysNoneIsPlaying() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With nothing played yet, the menu item only shows the no-current-track toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tap(4);
        AbsListView list = (AbsListView) screen.findViewById(R.id.recycler);
        // tap(4) brought row 4 into view, so the list is scrolled back to the top to give the menu
        // item something to do.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(list.getLastVisiblePosition() < 4);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(list.getLastVisiblePosition() >= 4);
        // The second use of the menu item scrolls instead of showing a toast, so the count stays
        // at the first toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void failingDataSourceShowsErrorOnScreen() {
        failing.add(DataSource.toDataSource(STREAM));
        tap(3);
        // A source that cannot be opened leaves the service Stopped, and the title shows the
        // playback_error string filled with the track's title.
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(app.getString(R.string.playback_error, "Live Radio"), text(R.id.track_title));
    }

    /**
     * Registers the service's binder for this intent so that the screen's bindService call returns
     * it, tying the screen to the instance this test inspects.
     */
    private void bindable(Intent intent, Service bound) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), bound.onBind(intent));
    }

    /**
     * Checks that the service is Playing, that the playlist's current index is the given row (the
     * failure message shows the actual index), and that the playing item is that row's item.
     */
    private void assertPlaying(int index) {
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertTrue("current " + service.getPlaylist().getCurrentIndex(), service.getPlaylist().isCurrent(index));
        assertEquals(service.getPlaylist().getItem(index), service.getCurrentItem());
    }

    /**
     * setSelection scrolls the row into view and the 50 ms idle lets layout place the rows;
     * subtracting the first visible position turns the adapter position into a child index.
     */
    private void tap(int row) {
        AbsListView list = (AbsListView) screen.findViewById(R.id.recycler);
        list.setSelection(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        list.getChildAt(row - list.getFirstVisiblePosition()).performClick();
        runService();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runService();
    }

    /** Hands the screen's start requests to the service, then lets the player and broadcasts run. */
    private void runService() {
        Intent intent;
        // Start requests for other services are taken off the queue and dropped; only AudioService
        // intents reach onStartCommand, with flags 0 and start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        // The looper idles only after every intent is handled, so the screen sees the resulting
        // broadcasts.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String prefs(String key) {
        // The screen's modes live in the private preferences file com.torrafen.eske.AudioActivity;
        // the result is null if the key was never written.
        return app.getSharedPreferences("com.torrafen.eske.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }
}

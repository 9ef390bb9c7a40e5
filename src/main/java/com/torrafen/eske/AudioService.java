package com.torrafen.eske;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind to it for the getters and start it
 * with the play, pause, stop, previous and next actions; every change of state, position, track
 * or now-playing text goes out as a local broadcast.
 */
public class AudioService extends Service {

    public enum PlayerState { Stopped, Paused, Playing, Preparing }

    private static final String ACTION = "com.torrafen.eske.audio.action.";
    private static final String BROADCAST = "com.torrafen.eske.broadcast.";
    private static final String EXTRA = "com.torrafen.eske.extra.";
    private static final String CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Lazy match up to the first "';": "StreamTitle='Song';StreamUrl='';" gives "Song".
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    /** The running instance, which takes the playlists the playlist manager loads. */
    private static volatile AudioService running;

    /** Track played when a play request names none, or when a requested playlist arrives. */
    public int startIndex;
    /** Set while a playlist load was requested to play startIndex once the playlist arrives. */
    private boolean autoPlay;
    private String autoPlayTitle;

    /**
     * Main looper, so playlist hand-overs and stream titles from other threads are applied on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Volatile because the stream-title thread compares it to know when its track has been
     * replaced.
     */
    private volatile AudioItem currentItem;
    /** True while the current track plays from the network: not an asset and not in the download cache. */
    private boolean streaming;
    /** The live stream's current title from its ICY metadata, null until one arrives. */
    private String streamTitle;
    private PlayerState state = PlayerState.Stopped;

    /** Sends the position about once a second while playing. */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker stops itself once playback leaves Playing; setState also removes it.
            if (state != PlayerState.Playing) return;
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        stopPlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action matches none of the actions and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        }
        else if (getPauseAction().equals(action)) {
            // Pause works only while playing; a pause during Preparing is dropped.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        }
        else if (getStopAction().equals(action)) {
            stopPlayer();
        }
        else if (getNextAction().equals(action)) {
            // advance returns false at the end of the list, and then nothing changes.
            if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) play(playlist.getCurrentIndex());
        }
        else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.skipPrevious()) play(playlist.getCurrentIndex());
        }
        // The service is not restarted with a null intent after its process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Resumes the paused track or plays the requested one (startIndex when none is given). A
     * request for a playlist the service does not hold sends the playlist load intent first and
     * plays when onPlaylistLoaded hands the playlist over.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String title = intent.getStringExtra(EXTRA + "TITLE");
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // Loads when no playlist is held, the request names none, or it names a different one.
        // With a load intent but no id, the playlist is always loaded again.
        if (loadIntent != null && (playlist == null || id == null || !id.equals(playlist.className))) {
            startIndex = index;
            autoPlayTitle = title;
            autoPlay = true;
            try {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                // A cancelled load intent clears autoPlay, so a later playlist does not start
                // playing on its own.
                autoPlay = false;
            }
            return;
        }
        if (playlist == null) return;
        // -1 means the request named no track.
        if (index < 0) index = startIndex;
        index = findTrack(index, title);
        AudioItem item = playlist.getItem(index);
        // The same track, not stopped: a paused one resumes, a playing or preparing one is left as
        // it is.
        if (state != PlayerState.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
        }
        else {
            play(index);
        }
    }

    /** The index itself when its item has the given title (or no title is given), else the first track with it. */
    private int findTrack(int index, String title) {
        AudioItem item = playlist.getItem(index);
        // E.g. index 3 titled "B" with title "B" gives 3; title "C" found at 5 gives 5; a title
        // found nowhere gives 3.
        if (title == null || item != null && title.equals(item.title)) return index;
        for (int i = 0; i < playlist.size(); i++) {
            if (title.equals(playlist.getItem(i).title)) return i;
        }
        return index;
    }

    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        // The old player is released before a new one is made, so only one MediaPlayer exists at a
        // time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        streamTitle = null;
        // TRACK_CHANGED goes out before preparing, while the broadcast state is still the old one.
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                setState(PlayerState.Playing);
                if (isStreaming()) {
                    send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle()));
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of the list playback stops and the notification is removed.
                if (playlist.advance(Playlist.Advance.AUTOMATIC)) play(playlist.getCurrentIndex());
                else stopPlayer();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so the completion listener is not
                // called afterwards.
                return true;
            }
        });
        try {
            // Reset for each track so the previous track's value is not carried over.
            streaming = false;
            if (item.isAsset()) {
                // MediaPlayer lets the caller close the descriptor once setDataSource returns, so
                // it is closed right away.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
            else {
                // A downloaded track plays from its file, at the path the loaded cache map gives its uri.
                AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
                File cached = map != null && map.contains(item.uri) ? new File(map.getPath(item.uri)) : null;
                // The network is used when the item is not cacheable, has no map entry, or its
                // cached file is gone.
                streaming = !item.isCacheable() || cached == null || !cached.exists();
                player.setDataSource(streaming ? item.uri : cached.getPath());
            }
            setState(PlayerState.Preparing);
            player.prepareAsync();
            // Titles are read only for live streams, alongside the asynchronous prepare.
            if (item.kind.isLive()) readStreamTitles(item);
        }
        catch (Exception e) {
            // Any setup failure, including a missing asset, stops playback and sends ERROR.
            fail();
        }
    }

    /**
     * Reads the stream's ICY metadata (a block after every icy-metaint bytes of audio) on a worker
     * thread while the stream is the current track, and sends each new StreamTitle as the
     * now-playing text.
     */
    private void readStreamTitles(final AudioItem item) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
                    connection.setRequestProperty("Icy-MetaData", "1");
                    // A missing or zero icy-metaint gives an empty buffer, so the loop below never
                    // runs and no titles are read.
                    byte[] audio = new byte[connection.getHeaderFieldInt("icy-metaint", 0)];
                    try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
                        // Stops once the track is replaced, but only after the block being read
                        // has arrived.
                        while (audio.length > 0 && item == currentItem) {
                            in.readFully(audio);
                            // The length byte counts 16-byte units: 2 gives a 32-byte block, 0 an
                            // empty one with no title.
                            byte[] meta = new byte[in.readUnsignedByte() * 16];
                            in.readFully(meta);
                            final Matcher m = STREAM_TITLE.matcher(new String(meta, StandardCharsets.UTF_8));
                            if (m.find()) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the main thread: a late title for a
                                    // replaced track, or the title already shown, is not sent.
                                    if (item != currentItem || m.group(1).equals(streamTitle)) return;
                                    streamTitle = m.group(1);
                                    send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", streamTitle));
                                }
                            });
                        }
                    }
                    finally {
                        connection.disconnect();
                    }
                }
                catch (IOException e) {
                    // the stream has no metadata, or it ended: the track title stays the now-playing text
                }
            }
        }).start();
    }

    /** Stops on a track that cannot be played and reports it after the stop. */
    private void fail() {
        // The message is built before stopPlayer, which clears currentItem.
        String message = getString(R.string.playback_error, currentItem.title);
        stopPlayer();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) player.release();
        player = null;
    }

    private void stopPlayer() {
        releasePlayer();
        currentItem = null;
        // No second STATE_CHANGED is sent when already stopped.
        if (state != PlayerState.Stopped) setState(PlayerState.Stopped);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        // Always removed first and posted again only for Playing, so there is never more than one
        // ticker.
        handler.removeCallbacks(positionTicker);
        if (newState == PlayerState.Playing) {
            handler.postDelayed(positionTicker, 1000);
            // A tap opens the playlist's screen, which knows the launch came from here.
            Intent open = new Intent().setClassName(this, playlist.className).putExtra("fromNotification", true);
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getTitle())
                    .setContentIntent(PendingIntent.getActivity(this, 0, open,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setOngoing(true)
                    .build());
        }
        else if (newState == PlayerState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /** Called from the playlist manager's worker thread: the running service takes the playlist on the main thread. */
    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = running;
        // With no running service, or no playlist, the hand-over is dropped.
        if (service == null || newPlaylist == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.takePlaylist(newPlaylist);
            }
        });
    }

    /**
     * A requested playlist starts playing; a new copy of the held playlist replaces it and keeps
     * the current track when that is still in it. Other playlists are ignored.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // While a load is pending, the next playlist to arrive is taken without checking its id.
        if (autoPlay) {
            autoPlay = false;
            setPlaylist(newPlaylist);
            play(findTrack(startIndex, autoPlayTitle));
            return;
        }
        if (!newPlaylist.isSamePlaylist(playlist)) return;
        // The current index follows the playing track even when its position changed in the new
        // copy.
        for (int i = 0; currentItem != null && i < newPlaylist.size(); i++) {
            if (AudioItem.isSameTrack(newPlaylist.getItem(i), currentItem)) {
                newPlaylist.setCurrentIndex(i);
                break;
            }
        }
        setPlaylist(newPlaylist);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) playlist.playerState = state;
    }

    /** False cancels a pending play of a requested playlist. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** True unless a track is paused, that is when a new track may be started without losing a paused session. */
    public boolean isActive() {
        // Stopped and Preparing both count as active.
        return state != PlayerState.Paused;
    }

    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The stream's now-playing title, else the current track's title, or the no-track text. */
    public String getTitle() {
        if (currentItem == null) return getString(R.string.no_track);
        return streamTitle != null ? streamTitle : currentItem.title;
    }

    /** Position in milliseconds, -1 before the track is prepared. */
    public int getPosition() {
        // -1 while Stopped or Preparing, when the player is null or not yet prepared.
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, -1 before the track is prepared. */
    public int getDuration() {
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            player.seekTo(millis);
            // Broadcasts the requested position, not one read back after the seek.
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}

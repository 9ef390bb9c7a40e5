/*
 * Runs playlist work (load, expand, save) as an IntentService, so that each queued intent is
 * handled one at a time on a worker thread. Each step's outcome is recorded twice: in a volatile
 * field for this instance, and in SharedPreferences, so that the static isXxx checks can read it
 * from other components. Each step's result is also sent as a LocalBroadcastManager broadcast.
 * onStartCommand runs on the main thread and handles CANCEL at once by flagging the current loader
 * and expander. onHandleIntent dispatches the other actions. A successful LOAD or EXPAND replaces
 * the static loadedPlaylist, and EXPAND and SAVE work on that playlist, so one of those or
 * setLoadedPlaylist must come first.
 */
package com.torrafen.eske;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs as service in a separate thread using an intentfilter to respond to
 * intents. It broadcasts different messages using LocalBroadcastManager.
 * <p/>
 * Supported actions: LOAD (using Playlist.Loader), EXPAND (using
 * Playlist.Expander), SAVE and CANCEL.
 */
public class Audio492699_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus. It is volatile because the worker thread writes
     * it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker. Nothing here resets it, so
     * once set it stays true for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the most recent loader, used for loading or saving, so that CANCEL and onDestroy on
     * the main thread can mark it cancelled. It is not cleared after use.
     */
    private volatile Playlist.Loader loader;
    /**
     * Holds the most recent expander, for the same cross-thread cancelling as loader. It also
     * stays set after its EXPAND has finished.
     */
    private volatile Playlist.Expander expander;
    /**
     * Static, so it outlives each service instance and is shared by every caller in the process.
     * EXPAND reads it, SAVE writes it out, and successful LOAD and EXPAND runs replace it.
     */
    @Nullable
    private static Playlist loadedPlaylist = null;

    /**
     * Constructor
     *
     */
    public Audio492699_PlaylistManager() {
        // The name given to the worker thread that runs onHandleIntent.
        super("Audio492699_PlaylistManager");
    }

    /**
     * Get the prefix used for actions and broadcasts
     *
     * @return String
     */
    public static String getPrefix() {
        return "com.torrafen.eske.Audio492699.PlaylistManager.";
    }

    /**
     * Get loadedPlaylist
     *
     * @return the loadedPlaylist
     */
    @Nullable
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Set loadedPlaylist
     *
     * @param loadedPlaylist the loadedPlaylist to set
     */
    static void setLoadedPlaylist(@NonNull Playlist loadedPlaylist) {
        // Lets other code supply the playlist that EXPAND and SAVE act on without running a LOAD
        // first.
        Audio492699_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Checks if PlaylistManager is currently expanding
     *
     * @param contextWrapper
     * @return <code>true</code> if status is <code>PlaylistStatus.EXPANDING</code>,
     * false otherwise
     */
    static boolean isExpanding(@NonNull final ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the field, so it works without a service
        // instance. The stored value stays whatever setStatus last wrote, even after the service
        // stops.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if PlaylistManager is currently loading or expanding
     *
     * @param contextWrapper
     * @return <code>true</code> if status is <code>PlaylistStatus.LOADING</code> or
     * <code>PlaylistStatus.EXPANDING</code>, false otherwise
     */
    static boolean isLoadingOrExpanding(@NonNull final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if PlaylistManager is currently saving or expanding
     *
     * @param contextWrapper
     * @return <code>true</code> if status is <code>PlaylistStatus.SAVING</code> or
     * <code>PlaylistStatus.EXPANDING</code>, false otherwise
     */
    static boolean isSavingOrExpanding(@NonNull final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns an intent that will load a specific playlist regardless of its age
     *
     * @param startComp
     * @param filename
     * @return Intent
     */
    static Intent createLoadIntent(@NonNull Context startComp, @Nullable String filename) {
        Intent intent = new Intent(
                "com.torrafen.eske.Audio492699.PlaylistManager.action.LOAD",
                null, startComp, Audio492699_PlaylistManager.class);
        intent.putExtra("com.torrafen.eske.PlaylistManager.extra.FILENAME",
                filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is, because its check
        // passes whenever maxAgeMillis <= 0.
        intent.putExtra("com.torrafen.eske.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads status from SharedPreferences
     *
     * @param contextWrapper
     * @return PlaylistStatus, PlaylistStatus.UNKNOWN if no status found
     */
    static PlaylistStatus readStatus(@NonNull ContextWrapper contextWrapper) {
        // Stays UNKNOWN when the preferences are unavailable or no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.torrafen.eske.Audio492699.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String statusStr = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf accepts only exact constant names. setStatus always writes status.name(), so
            // the round trip matches.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Loads a playlist from file
     *
     * @param filename
     * @param maxAgeMillis
     * @return Playlist, null if playlist not found or loading failed
     */
    @Nullable
    private Playlist loadPlaylist(@Nullable String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the moment loading began.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or FAILED load returns null without touching status, which then
                // stays LOADING.
                if (!loader.isCancelled() && loader.state != Playlist.Loader.State.FAILED) {
                    long ageMillis = nowMillis - loader.timestampMillis;
                    // With the default max age of 86400000, a file stamped 1000 ms ago has an age
                    // of 1000 and is FRESH. One stamped 90000000 ms ago is STALE. A timestamp in
                    // the future gives a negative age, so it is STALE unless maxAgeMillis <= 0.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to file
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename) {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING lines
        // at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a loader so that its write method can serialise it. It also
            // becomes the loader that CANCEL and onDestroy see.
            loader = new Playlist.Loader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // RUNNING marks the save as in progress for any main-thread check of loader.state.
                loader.state = Playlist.Loader.State.RUNNING;
                DataOutputStream dos = null;
                try {
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,
                            Context.MODE_PRIVATE)));
                    loader.write(dos);
                    loader.state = Playlist.Loader.State.FINISHED;
                } catch (IOException ioe) {
                    loader.state = Playlist.Loader.State.FAILED;
                    // Rethrown so that the outer catch reports the failure after finally has
                    // closed the stream.
                    throw ioe;
                } finally {
                    // Closing in finally releases the file on both paths, even when flush throws.
                    // If flush or close throws, that also reaches the outer catch and ends as
                    // ERROR_SAVING.
                    if (dos != null) {
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }
                // Success returns early, so the trailing error lines run only on rejected input or
                // an IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent resultIntent = new Intent();
                resultIntent
                        .setAction("com.torrafen.eske.Audio492699.PlaylistManager.broadcast.PLAYLIST_SAVED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(
                        "com.torrafen.eske.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(resultIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached for rejected input or any IOException from opening, writing, flushing or closing
        // the file.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Save status in SharedPreferences
     *
     * @param status
     */
    private void setStatus(@NonNull PlaylistStatus status) {
        // The field is set first so that a broadcastError call right after this sends the new
        // status name.
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.torrafen.eske.Audio492699.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows and is visible to readStatus callers.
                spe.commit();
            }
        }
    }

    /**
     * Broadcasts an error message along with filename and/or playlistId
     *
     * @param filename
     * @param playlistId
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
        // The STATUS extra comes from the field, so callers set the status before calling this.
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.torrafen.eske.Audio492699.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(
                "com.torrafen.eske.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            resultIntent.putExtra(
                    "com.torrafen.eske.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(
                    "com.torrafen.eske.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any handler runs, because every broadcast in this class uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Runs on the main thread. A loader is marked CANCELLED only when status is not SAVING, so
        // a file being written is left to finish.
        if (status != PlaylistStatus.SAVING) { // Don't interrupt saving
            if (loader != null
                    && (loader.state == Playlist.Loader.State.PENDING
                    || loader.state == Playlist.Loader.State.RUNNING)) {
                loader.state = Playlist.Loader.State.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, as long as it is still pending or
        // running.
        if (expander != null
                && (expander.state == Playlist.Expander.State.PENDING
                || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torrafen.eske.Audio492699.PlaylistManager.action.LOAD".equals(action)) {
                // Setting LOADING first makes isLoadingOrExpanding true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.torrafen.eske.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra(
                        "com.torrafen.eske.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Also counts an expander cancelled during an earlier EXPAND in this same
                    // instance, since that field is kept.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers NOT_FOUND, STALE, ERROR_LOADING and a FAILED or
                        // cancelled load that left status at LOADING. The STATUS extra tells
                        // receivers which one.
                        if (playlist == null) {
                            Intent resultIntent = new Intent();
                            resultIntent
                                    .setAction("com.torrafen.eske.Audio492699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra(
                                    "com.torrafen.eske.PlaylistManager.extra.STATUS", status.name());
                            resultIntent.putExtra(
                                    "com.torrafen.eske.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(resultIntent);
                        } else {
                            Intent resultIntent = new Intent();
                            resultIntent
                                    .setAction("com.torrafen.eske.Audio492699.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers can call getLoadedPlaylist
                            // at once.
                            loadedPlaylist = playlist;
                            resultIntent.putExtra(
                                    "com.torrafen.eske.PlaylistManager.extra.FILENAME", filename);
                            resultIntent.putExtra(
                                    "com.torrafen.eske.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
            } else if ("com.torrafen.eske.Audio492699.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This local copy hides the static field of the same name for the rest of the
                // branch.
                Playlist loadedPlaylist = Audio492699_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    // Each of the four IDs must name a string-array resource. The default of 0
                    // names none, and getStringArray then throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(
                            "com.torrafen.eske.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.torrafen.eske.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.torrafen.eske.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.torrafen.eske.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.torrafen.eske.PlaylistManager.extra.FILENAME");
                    // An empty filename forces the flag false. A null filename still reads the
                    // flag, because !"".equals(null) is true, so saving is then attempted and
                    // savePlaylist reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ?
                            intent.getBooleanExtra(
                                    "com.torrafen.eske.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                    // Covers a CANCEL that arrived before expansion started. playlist then stays
                    // null, and the check below can report the error a second time.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else {
                        if (loadedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.Expander(loadedPlaylist.id, loadedPlaylist.language);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descs = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(trackTypesResId);
                                    // Carries the loaded playlist's display metadata into the
                                    // expander, so the rebuilt playlist keeps it.
                                    expander.title = loadedPlaylist.title;
                                    expander.description = loadedPlaylist.description;
                                    expander.subtitle = loadedPlaylist.subtitle;
                                    expander.imageName = loadedPlaylist.imageName;
                                    expander.className = loadedPlaylist.className;
                                    playlist = expander.expand(files, titles, descs, types).buildPlaylist();
                                }
                            }
                        }
                    }
                    // Catches a cancel that arrived during expansion.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first. The static playlist is replaced before
                            // PLAYLIST_EXPANDED goes out.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent
                                        .setAction("com.torrafen.eske.Audio492699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio492699_PlaylistManager.loadedPlaylist = playlist;
                                resultIntent.putExtra(
                                        "com.torrafen.eske.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                            // Runs after the EXPANDED broadcast. Status then moves on to SAVING
                            // and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Without a loaded playlist there is no ID to report, so the error carries no
                    // filename and no playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.torrafen.eske.Audio492699.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.torrafen.eske.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is currently shared. If none is loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(Audio492699_PlaylistManager.loadedPlaylist, filename);
            } else if ("com.torrafen.eske.Audio492699.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect at once
        // instead of waiting behind the intent being worked on.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torrafen.eske.Audio492699.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks for the service to stop, which leads to onDestroy. A running onHandleIntent
                // is not interrupted; it sees the cancelled flags instead.
                this.stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

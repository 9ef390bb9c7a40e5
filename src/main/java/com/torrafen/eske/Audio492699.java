/*
 * Drives a screen that shows a playlist of audio tracks and plays them through a bound
 * AudioService, while a bound AudioCacheService keeps track of downloaded copies. The playlist is
 * either built at once from four string-array resources or loaded and expanded by
 * Audio492699_PlaylistManager, which reports back by local broadcast. Commands leave as service
 * intents (play, pause, download, set a sound, load or expand the playlist), and results return
 * through four receivers that onStart registers and onStop removes. The playlist field is shared
 * by the service connection, the playlist broadcasts and CacheSyncTask, and autoPlayTrackIndex
 * lets whichever of playlist or service arrives last start a requested track. Shuffle and repeat
 * modes are stored in shared preferences and re-read each time they are needed, and track info
 * moves from a progress dialog through a background fetch to an info dialog whose fields survive
 * restarts in the saved bundle.
 */
package com.torrafen.eske;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * refreshPlaylistView passes this activity to PlaylistAdapter three times, as its click listener,
 * item listener and context-menu listener, so row taps come back through onItemSelected and long
 * presses through onCreateItemContextMenu.
 */
public class Audio492699 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Shared by every instance of this screen; its only use here is isParentReachable, which asks
     * it whether the parent screen can be reached under the "material" style.
     */
    private static AndromoActivity.NavigationHelper parentReachabilityChecker = new AndromoActivity.NavigationHelper();

    private static boolean defaultEnabled = true;

    /**
     * Created while the activity is constructed, so posted work runs on that thread's looper;
     * showTrackInfo and the track-info fallback tasks post through it so dialogs are touched from
     * one thread.
     */
    private final Handler handler = new Handler();

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText" and compared with the no_track string to decide whether a newer title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Set when the cache service connects and cleared only by onServiceDisconnected.
     */
    private boolean cacheServiceBound;

    /**
     * Null until cacheServiceConnection connects; menu handlers that need it fall back to sending
     * an intent to AudioCacheService when it is still null.
     */
    private AudioCacheService audioCacheService;
    // intent receivers
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager; // assigned in onCreate()

    /**
     * At most one sync pass is kept; startCacheSync cancels the previous pass before starting
     * another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    // metadata dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text; onSaveInstanceState captures it only while
     * the info dialog is showing, and refreshTrackInfoFields resets it to 0 for fresh info.
     */
    int trackInfoScrollY;
    /**
     * These strings fill dialog 2; showTrackInfo or one of the nested listeners sets all of them
     * before showing it, and onSaveInstanceState and onCreate carry them across a restart.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The playlist item whose info is being fetched; it must be set before showDialog(3), because
     * onPrepareDialog reads it to choose a fetch, and a non-null saved value makes onCreate treat
     * track info as active.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the screen can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address of the last live fetch that TrackInfoCallback.onError recorded; hasNewHtml skips
     * fetching that same address again. Declared volatile, so a write made on any thread is seen
     * by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Audio492699_PlaylistManager rather than from the resource
     * arrays; it turns on the refresh action, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null before the menu is created or when no refresh
     * action is wanted, in which case startRefreshAnimation only records the wish in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the menu existed;
     * onCreateOptionsMenu starts it then, and the flag is saved across restarts.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; the dialog's OK and cancel handlers clear it,
     * and onPrepareDialog fills fields only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows; it may be replaced by the service's own instance in
     * onServiceConnected or by a loaded one in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheManager pendingLoader;
    /**
     * Looked up again on every refreshPlayerUi and cleared in onStop, so it is non-null only after
     * a refresh has found the view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view; playTrack and onStop set it to null, which forces a fresh lookup and lets
     * refreshPlayerUi rewrite the title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * -1 marks the value as not yet resolved; onCreate fills it from AdUnitResolver.getDefault,
     * and the share fallbacks pass it to AdUnitResolver.resolve.
     */
    int defaultColor = -1;

    /**
     * Request code (1, 2 or 3) and track index of a ringtone, notification or alarm action that
     * waits for a permission answer; -1 in both means nothing waits, and
     * resetPendingStateVariables restores that.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so each showToast replaces the text of the previous message instead of
     * queuing another toast.
     */
    private Toast toast = null;
    private int themeColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBound follows the audio service connection; serviceBinding is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is still pending,
     * and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide both which context-menu entries appear and whether the matching handlers
     * in onContextItemSelected act.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Which visibility the next blink step applies to the current-time view; it flips after each
     * step.
     */
    private boolean titleBlinkOn = false;

    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when none; it is used once,
     * by onServiceConnected or refreshPlaylistView, whichever finds both playlist and service, and
     * then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Binds this screen to AudioService; on connection it hands over or adopts the playlist, runs
     * any pending autoplay and redraws the player controls and mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder wraps the service in serviceRef; the null checks that follow guard the
            // case where get() yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is synced, so the controls first reflect whatever the
            // service already holds.
            refreshPlayerUi();
            // blink title if paused
            if (audioService != null) {
                // A paused service playing this playlist makes the current-time view blink so the
                // pause is visible.
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            }

            // Both sides must exist before the playlist can be shared; if the playlist has not
            // loaded yet, PlaylistManagerReceiver does the sync later.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // the service has no playlist yet, so give it ours
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // use service playlist if the same playlist is loaded
                else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // Adopting the service's instance keeps the current index and player state the
                    // service is using, and the adapter is pointed at it so the rows show that
                    // state.
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(svcPlaylist);
                }

                // An explicit track index wins over autoPlayFirst; both are cleared afterwards so
                // the same launch cannot start playback a second time.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) { playTrack(0); autoPlayFirst = false; }
            }

            // The indicators are redrawn from preferences, not from either playlist, so the stored
            // choice is what the user sees.
            Playlist.PlayMode playMode = loadPlaylistMode();
            updateShuffleIndicator(playMode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private AudioService audioService;

    /**
     * Binds the cache service, switches it to this screen's cache file, asks for any legacy cache
     * file to be merged, and then starts a cache sync pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            AudioCacheService svc = audioCacheService;
            // Cache file this screen works with; the length check below always passes for this
            // literal.
            String currentFile = "audio_cache.dat";
            if (currentFile.length() > 0) {
                if (svc.cacheMap != null) {
                    // Example: if the service is working on "other.dat", that map is registered
                    // under "other.dat" and saved before the service moves to "audio_cache.dat",
                    // so its entries are not lost by the switch.
                    if (!currentFile.equals(svc.currentFile)) {
                        if (svc.currentFile != null && svc.currentFile.length() > 0) {
                            AudioCacheService.registerMap(svc.currentFile, svc.cacheMap);
                            svc.saveFile(svc.currentFile);
                            svc.setCurrentFile(currentFile, false);
                        }
                        else {
                            // The service has a map but no file name yet, so it moves to this file
                            // with the second argument true.
                            svc.setCurrentFile(currentFile, true);
                        }
                    }
                }
                else {
                    // No map is loaded yet, so the service only switches file.
                    svc.setCurrentFile(currentFile, false);
                }
            }

            // merge legacy cache file
            svc = audioCacheService;
            // Cache file name from an older layout; its entries are folded into the current cache.
            String legacyCache = "Audio492699_cache.dat";
            if (legacyCache.length() > 0) {
                // Skips the merge when the service has already recorded that this legacy file was
                // not found, or when the legacy name is the current file itself.
                if (!AudioCacheService.wasNotFound(svc, legacyCache)) {
                    if (!legacyCache.equals(svc.currentFile)) {
                        // load legacy cache map and delete legacy cache file
                        Intent legacyIntent = new Intent(svc, AudioCacheLoader.class);
                        legacyIntent.putExtra("com.torrafen.eske.extra.FILENAME", legacyCache);
                        legacyIntent.putExtra("com.torrafen.eske.extra.MERGE_AND_DELETE", true);
                        // AudioCacheLoader is started with the FILENAME and MERGE_AND_DELETE
                        // extras so the legacy map is merged and its file removed.
                        svc.startService(legacyIntent);
                    }
                }
            }
            // The cache service is now there, so a sync pass can run as soon as the playlist
            // exists too.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // After a disconnect the service is no longer counted as bound and pendingLoader is
            // dropped.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each run toggles the current-time view between visible and invisible; startTitleBlink posts
     * the task and stopTitleBlink removes it and leaves the view visible.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run()
        {
            // Nothing to blink until the time view has been looked up.
            if (currentTimeView == null) return;
            if (titleBlinkOn) currentTimeView.setVisibility(View.VISIBLE);
            else currentTimeView.setVisibility(View.INVISIBLE);
            titleBlinkOn = ! titleBlinkOn;
        }
    });

    /**
     * Polls the service once a second to move the seek bar and the elapsed-time text;
     * refreshPlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run()
        {
            if (audioService == null) return;
            if (seekBar == null) return;
            // A position of -1 is shown as "0:00" instead of being formatted.
            int progress = audioService.getPosition();
            String currentTime;
            if (progress != -1) {
                currentTime = TimeFormatter.format(progress);
                seekBar.setProgress(progress);
            }
            else {
                currentTime = "0:00";
                seekBar.setProgress(progress);
            }
            setCurrentTimeText(currentTime);
            // Reposts itself only while the service is playing, so the poll ends by itself on
            // pause or stop and needs a new refreshPlayerUi to resume.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds share text from an item: title plus a bracketed list of album, artist and year, then
     * the uri for playable items, all passed to the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem ai) {
        String fileName = "";
        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean blnAlbum = album != null && album.length() > 0;
                boolean blnArtist = artist != null && artist.length() > 0;
                boolean blnYear = year != null && year.length() > 0;
                // Example: title "Song", album empty, artist "Bob", year "2001" gives "Song (Bob,
                // 2001)"; with album "Live" as well it gives "Song (Live, Bob, 2001)".
                if (blnAlbum || blnArtist || blnYear) {
                    title += " (";
                    if (blnAlbum) {
                        title += album;
                        if (blnArtist) title += ", " + artist;
                        if (blnYear) title += ", " + year;
                    } else if (blnArtist) {
                        title += artist;
                        if (blnYear) title += ", " + year;
                    } else if (blnYear) {
                        title += year;
                    }
                    title += ")";
                }
                fileName = title;
                // Playable items also carry their uri, separated from the title by a space.
                if (ai.isPlayable()) {
                    String uri = ai.uri;
                    fileName += (fileName.length() > 0 ? " " : "") + uri;
                }
            }
            else {
                // Without a title the uri alone is used, and with neither the argument stays
                // empty.
                String uri = ai.uri;
                if (uri != null && uri.length() > 0) fileName = ai.uri;
            }
        }
        // The listening_to string is used for every result, including a null item, which passes an
        // empty argument.
        return getString(R.string.listening_to, fileName);
    }

    /**
     * Row taps from the adapter arrive here; negative indexes are dropped before playTrack.
     */
    @Override
    public void onItemSelected(int index) {
        if (index < 0) return;
        playTrack(index);
    }

    /**
     * Builds a row's long-press menu: each entry's group id selects the action and its item id
     * carries the row position, which onContextItemSelected decodes again.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu for a missing playlist or an index outside it.
        if (playlist == null || ! playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            // Only a present item gets the track-info entry (group 6) and its own title as the
            // header.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // set as ringtone
        if (ringtoneMenuEnabled && hasCellularPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // cache and player actions, each only where its handler in onContextItemSelected acts
        if (item != null && item.isCacheable() && ! item.kind.isLive()) {
            // Without the cache service every item counts as status NONE and not cached, so only
            // the cache-and-play and download entries can appear.
            CacheItem.ItemStatus status = audioCacheService != null ? audioCacheService.getItem(item.uri).status : CacheItem.ItemStatus.NONE;
            boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
            boolean downloading = status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING;
            // The row is treated as Stopped unless the service is playing this playlist and this
            // row is its current track.
            AudioService.PlayerState state = isPlayingPlaylist() && playlist.isCurrent(position) ? audioService.getState() : AudioService.PlayerState.Stopped;
            // Example: an item neither cached nor queued gets entries 11 and 12; once it is QUEUED
            // or DOWNLOADING it gets 13 instead.
            if (! cached && ! downloading) {
                menu.add(11, position, 0, R.string.audio_context_menu_cache_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (downloading) menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            // Exactly one of play, resume or pause matches the state, and stop and restart appear
            // only when the row is not stopped.
            if (state == AudioService.PlayerState.Stopped) menu.add(14, position, 0, R.string.audio_context_menu_play);
            if (state == AudioService.PlayerState.Paused) menu.add(15, position, 0, R.string.audio_context_menu_resume);
            if (state == AudioService.PlayerState.Playing) menu.add(16, position, 0, R.string.audio_context_menu_pause);
            if (state != AudioService.PlayerState.Stopped) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            // Only a cached copy can be deleted.
            if (cached) menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
        }
    }

    /**
     * Decodes the group id and row position set by onCreateItemContextMenu and runs the matching
     * action; a known group always returns true, even when its action did nothing, because each
     * break falls through to the final return.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 is passed straight to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Track info is fetched in onPrepareDialog of dialog 3, so the item is stored before
            // the progress dialog is requested.
            if (groupId == 6) { // track info
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null) {
                        pendingTrackItem = ai;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId) {
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs two permissions in order: system-settings write
                        // access first, then storage, which requestStoragePermissionAndSet checks
                        // before calling setRingtoneFromItem.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, itemId);
                        } else {
                            requestWriteSettingsAndSet(1, itemId);
                        }
                        return true;
                    }
                    break;
                case 2: // notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, itemId);
                        } else {
                            requestWriteSettingsAndSet(2, itemId);
                        }
                        return true;
                    }
                    break;
                case 3: // alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, itemId);
                        } else {
                            requestWriteSettingsAndSet(3, itemId);
                        }
                        return true;
                    }
                    break;
                case 4: // share
                    // The share text comes from buildNowPlayingText; a missing item or playlist
                    // shows an error toast and no share sheet opens.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        int errMsgId = -1;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(itemId);
                            if (ai != null) {
                                String text = buildNowPlayingText(ai);
                                // Empty text falls back to the listening_to string with the value
                                // from AdUnitResolver.resolve.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AdUnitResolver.resolve(Audio492699.this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                errMsgId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errMsgId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            errMsgId = R.string.error_no_playlist;
                            Toast.makeText(this, errMsgId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Starts a download with autoplay: a PendingIntent for AudioService's play action,
                // carrying the track index, playlist id, manager prefix, title and a playlist load
                // intent, is handed to the download request as its autoplay intent.
                case 11: // cache and play
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null && ai.isCacheable() && ! ai.kind.isLive()) {
                            // Distinct request codes from RequestCodes.next keep these
                            // PendingIntents apart, since two PendingIntents whose intents match
                            // apart from extras and whose request codes are equal are treated as
                            // the same one.
                            int reqId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = ai.title;

                            // create pending intent to start the audio service
                            Intent autoPlayIntent = new Intent("com.torrafen.eske.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.torrafen.eske.extra.TRACK_INDEX", itemId);
                            autoPlayIntent.putExtra("com.torrafen.eske.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.torrafen.eske.extra.PLAYLIST_ID", currentPlaylist.className);
                            }
                            autoPlayIntent.putExtra("com.torrafen.eske.extra.PLAYLIST_MANAGER_PREFIX", Audio492699_PlaylistManager.getPrefix());
                            // The title extra is added only when the item has a non-empty title.
                            if (title != null && ! title.isEmpty()) {
                                autoPlayIntent.putExtra("com.torrafen.eske.extra.TITLE", title);
                            }
                            // The playlist load intent rides along as a PendingIntent extra inside
                            // the play intent.
                            Intent loadIntent = Audio492699_PlaylistManager.createLoadIntent(this, "Audio492699_playlist.json");
                            autoPlayIntent.putExtra("com.torrafen.eske.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, reqId, autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the call directly; otherwise the
                                // same request goes out as a DOWNLOAD intent with FROM_URI,
                                // AUTOPLAY and AUTOPLAY_INTENT extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(ai.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent startIntent = new Intent("com.torrafen.eske.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.torrafen.eske.extra.FROM_URI", ai.uri);
                                    startIntent.putExtra("com.torrafen.eske.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.torrafen.eske.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(startIntent);
                                }
                                return true;
                            }
                            // Reached only when no PendingIntent was obtained.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12: // download now
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null && ai.isCacheable() && ! ai.kind.isLive()) {
                            // Same split as cache-and-play, but without autoplay: a direct call
                            // when bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(ai.uri);
                                return true;
                            }
                            Intent startIntent = new Intent("com.torrafen.eske.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.torrafen.eske.extra.FROM_URI", ai.uri);
                            startIntent.putExtra("com.torrafen.eske.extra.AUTOPLAY", false);
                            startService(startIntent);
                            return true;
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs the bound cache service, whose map tells whether the item
                    // is still queued or downloading.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            AudioCacheService svc = audioCacheService;
                            String fromUri = ai.uri;
                            if (svc.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                                CacheItem.ItemStatus status = svc.cacheMap.getStatus(fromUri);
                                if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
                                    // The cancel goes to FileDownloader with the uri, the current
                                    // time and the cache file name, so it is routed to the
                                    // matching download.
                                    Intent cancelIntent = new Intent("com.torrafen.eske.FileDownloader.action.CANCEL",
                                            null, svc.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.torrafen.eske.extra.FROM_URI", fromUri);
                                    cancelIntent.putExtra("com.torrafen.eske.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.torrafen.eske.extra.AUDIO_CACHE_FILENAME", svc.currentFile);
                                    svc.startService(cancelIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                // Play and resume both go through playTrack, which makes the row current and sends
                // the play action.
                case 14:
                case 15:
                    playTrack(itemId);
                    return true;
                case 16:
                    // Pause, stop and restart act only on the row the service is currently playing
                    // from this playlist.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId);
                        if (isPlayingSelected) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId);
                        if (isPlayingSelected) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId);
                        boolean resetProgress = false;
                        // Restarting the current track seeks to 0 and clears its stored progress;
                        // another row only has its stored progress cleared, and that needs the
                        // cache service.
                        if (isPlayingSelected) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            }
                            resetProgress = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                                resetProgress = true;
                            }
                        }
                        // Rows are redrawn so any progress display shows the reset.
                        if (resetProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            // A bound service deletes the copy directly; otherwise a DELETE intent
                            // carries the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(ai.uri);
                            }
                            else {
                                Intent intent = new Intent("com.torrafen.eske.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torrafen.eske.extra.FROM_URI", ai.uri);
                                startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                // Group ids this screen does not know are handed to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Shows dialog 2 for an item, using the live-stream status when one is given; the loading
     * state is cleared at once and the dialog work is posted to handler.
     */
    void showTrackInfo(final AudioItem ai, final ShoutcastStatus ss) {
        dismissLoadingState();

        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed, not just dismissed, so the next showDialog(3)
                // builds a fresh one.
                removeDialog(3);
                String separator = System.getProperty("line.separator");
                String description = "";
                // The sentinel from ShoutcastStatus.empty() is compared by reference and means no
                // status is known, so only the title is shown.
                if (ss != null && ss != ShoutcastStatus.empty()) {
                    // Example: item "Morning" and station name "Radio" give "Morning", two line
                    // separators, then "Radio"; an empty name leaves the title alone.
                    trackInfoTitle = ss.getName().length() > 0 ? ai.title + separator + separator + ss.getName() : ai.title;
                    // The status block lists online or offline, current listeners with the limit,
                    // peak, maximum and bitrate, one per line.
                    description = getString(ss.online ? R.string.metadata_status_online: R.string.metadata_status_offline)
                                  + separator + getString(R.string.metadata_current_listeners, ss.currentListeners, ss.listenerLimit)
                                  + separator + getString(R.string.metadata_peak_listeners, ss.peakListeners)
                                  + separator + getString(R.string.metadata_max_listeners, ss.maxListeners)
                            + separator + getString(R.string.metadata_bitrate, ss.bitrate);
                }
                else {
                    trackInfoTitle = ai.title;
                }
                trackInfoShoutcast = description;
                // A live stream has no artist, album or year, so those sections are blanked and
                // onPrepareDialog hides them.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = ai.description;
                refreshTrackInfoFields();
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /** Ends the track-info lookup: no task runs and no item waits for its info. */
    void dismissLoadingState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** New info fields are shown from the top: onPrepareDialog scrolls to trackInfoScrollY. */
    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /** Scrolls the info text to the top; onPrepareDialog scrolls only when there is a description. */
    void resetTrackInfoDisplay() {
        View scrollView = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
        if (scrollView != null) scrollView.scrollTo(0, 0);
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws the
     * indicator, stores the mode under "PLAYLIST_MODE" and shows an optional toast.
     */
    private void setShuffleMode(Playlist.PlayMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffling happens on every switch to SHUFFLE, so a repeated choice produces a new
            // order.
            if (mode == Playlist.PlayMode.SHUFFLE) { playlist.shuffle(); }
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                // The service copies this screen's shuffled order when its item count matches or
                // it has no items, so both lists play in the same order. Example: 10 shuffled
                // local items and 10 service items share one order; with 12 service items the
                // service shuffles on its own.
                if (playlist != null &&
                        playlist.shuffledItems != null &&
                        (svcPlaylist.items == null || svcPlaylist.items.size() == 0 ||
                                playlist.shuffledItems.size() == svcPlaylist.items.size())) {
                    svcPlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                }
                else {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a later loadPlaylistMode reads the new value at
                // once.
                editor.commit();
            }
        }
        // Menu choices pass null, which shows no toast; the indicator button passes text.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable tinted with themeColor; any other mode resets the shuffle
     * drawable and tints it with indicatorColor, so the two modes differ by colour.
     */
    private void updateShuffleIndicator(Playlist.PlayMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first, then to this screen's playlist, redraws the
     * indicator and stores the mode under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon. Active
     * modes end tinted with themeColor and OFF with indicatorColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    color = themeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws both mode indicators from stored preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadPlaylistMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the which argument; back or
     * outside taps go to cancelListener.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty or null text shows nothing; the shared Toast is created on first use.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen by
     * isSamePlaylist; most player controls act only in that case.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play or pause is visible: pause only when something plays and it is this
     * screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks the disk for a cached file; CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /** Starts a new cache sync pass once the cache service and the playlist are both there. */
    private void startCacheSync() {
        // Called from both service connections, refreshPlaylistView and the cache-loaded
        // broadcast, so whichever of cache service and playlist arrives last starts the pass.
        if (audioCacheService == null || playlist == null) return;
        // Cancelling the old pass before the new one keeps two passes from editing the cache map
        // at the same time, and a cancelled pass skips its adapter refresh.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * False for null and for the address recorded in lastBadHtml. Example: after a live fetch for
     * a stream fails with code -1, asking again for that stream skips the fetch.
     */
    private boolean hasNewHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * The view is looked up on first use and the text is dropped while it is missing.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Asks SetRingtoneService to use an item as ringtone (type 1), notification sound (2) or alarm
     * sound (4), after checking storage, the item, live streams and phone support; each failure
     * shows a toast naming the sound type.
     */
    private void setRingtoneFromItem(int itemId, int type) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted read-write; MEDIA_MOUNTED_READ_ONLY is refused too.
        if (! Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem ai = null;
        int errMsgId = -1;
        if (playlist != null) {

            // An index outside the playlist leaves ai null and ends in the could-not-get-item
            // toast.
            if (playlist.isValidIndex(itemId)) ai = playlist.getItem(itemId);

            if (ai != null) {
                // A live stream cannot become a sound file.
                if (ai.kind.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // The ringtone type needs a phone radio; notification and alarm sounds do not.
                if (!hasCellularPhone() && type == 1) {
                    errMsgId = R.string.unable_to_set_ringtone_on_wifi;
                    Toast.makeText(this, errMsgId, Toast.LENGTH_LONG).show();
                    return;
                }
                // The service gets the item, the playlist folder and the type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.torrafen.eske.SetRingtoneService.AUDIO_ITEM", ai);
                intent.putExtra("com.torrafen.eske.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.torrafen.eske.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            }
            else {
                errMsgId = R.string.error_could_not_get_selected_item;
            }
        }
        else {
            errMsgId = R.string.error_no_playlist;
        }
        Toast.makeText(this, errMsgId, Toast.LENGTH_LONG).show();
    }

    /**
     * Makes a row current and asks the service to play it; if the service is not bound yet, the
     * play intent is also used to bind and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is looked up through the adapter's playlist, and nothing is sent when it is
        // missing or the service is null.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (selected != null && audioService != null) {
            // This screen's playlist is handed over first, so the TRACK_INDEX extra points into
            // the list the service then holds.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torrafen.eske.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes refreshPlayerUi rewrite the title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other value throws IllegalArgumentException. Example: the alarm menu uses request code 3,
     * which becomes type 4 and the alarm_sound string.
     */
    private String getSoundTypeName(int type) {
        int soundTypeId;
        switch (type) {
            case 4:
                soundTypeId = R.string.alarm_sound;
                break;
            case 2:
                soundTypeId = R.string.notification_sound;
                break;
            case 1:
                soundTypeId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(soundTypeId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks Audio492699_PlaylistManager to expand the playlist from the four track resource arrays
     * and save it; an empty playlist shell with the stored modes is registered first, and the
     * result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.torrafen.eske.Audio492699.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio492699_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // The same id as the playlist built in onCreate, so both count as one playlist.
        builder.id = "Audio492699/playlist_927314_683406_492699";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.playlistMode = loadPlaylistMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = this.getClass().getName();
        Audio492699_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.torrafen.eske.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492699_track_files);
        expandIntent.putExtra("com.torrafen.eske.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492699_track_titles);
        expandIntent.putExtra("com.torrafen.eske.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492699_track_descriptions);
        expandIntent.putExtra("com.torrafen.eske.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492699_track_types);
        expandIntent.putExtra("com.torrafen.eske.PlaylistManager.extra.FILENAME", "Audio492699_playlist.json");
        expandIntent.putExtra("com.torrafen.eske.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh spinner keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position and runs any
     * pending autoplay once the service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        // A new playlist needs its cache states synced before rows are drawn.
        startCacheSync();
        // The adapter is created once and later only given the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" comes from savePlaybackState in this activity's private preferences; 0 is
        // used when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean canPlay = false;
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay goes ahead when the service reports isActive, or when it is paused on a
                // different playlist; paused on this same playlist it is left paused. The request
                // is cleared either way.
                canPlay = audioService.isActive() || (audioService.isPaused() && ! isSamePlaylist);
                if (canPlay) playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                canPlay = audioService.isActive() || (audioService.isPaused() && ! isSamePlaylist);
                if (canPlay) playTrack(0);
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Named preference file holding "PLAYLIST_MODE" and "REPEAT_MODE"; scroll position and player
     * state go to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.torrafen.eske.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored; the playlist, service and OFF
     * fallbacks apply only if getPrefs returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum valueOf throws IllegalArgumentException for a stored name that matches no
            // RepeatMode.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for the shuffle mode, with SEQUENTIAL as the default and the same fallback
     * order.
     */
    private Playlist.PlayMode loadPlaylistMode() {
        Playlist.PlayMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name());
            mode = Playlist.PlayMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getPlayMode();
            }
            else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this activity's preferences, so refreshPlaylistView can scroll back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row the position saved is 0.
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        AudioService.PlayerState playerState = playlist.playerState;
                        editor.putString("playerState", playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track: when
     * the playlist differs from the one the service holds, the service's current item is looked up
     * in the new list and made current there.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.reset();
                Playlist current = playlist;
                // Counts as unchanged when this screen's playlist is the service's instance or
                // equals it field by field; the instanceof test fails for a null field, which
                // therefore counts as changed.
                boolean unchanged = current == svcPlaylist || (
                        current instanceof Playlist &&
                                ObjectUtils.equal(svcPlaylist.playlistMode, current.playlistMode) &&
                                ObjectUtils.equal(svcPlaylist.className, current.className) &&
                                ObjectUtils.equal(svcPlaylist.source, current.source) &&
                                ObjectUtils.equal(svcPlaylist.folder, current.folder) &&
                                ObjectUtils.equal(svcPlaylist.shuffleMode, current.shuffleMode) &&
                                ObjectUtils.equal(svcPlaylist.status, current.status) &&
                                ObjectUtils.equal(svcPlaylist.repeatMode, current.repeatMode) &&
                                ObjectUtils.equal(svcPlaylist.loadTime, current.loadTime) &&
                                ObjectUtils.equal(svcPlaylist.items, current.items) &&
                                ObjectUtils.equal(svcPlaylist.shuffledItems, current.shuffledItems));
                if (! unchanged) {
                    // A service holding a different playlist, by isSamePlaylist, is left alone and
                    // gets nothing.
                    if (! svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int itemPosition = svcPlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the item the service is
                    // playing; otherwise the search below runs.
                    if (itemPosition == -1 || ! AudioItem.isSameTrack(svcPlaylist.getItem(itemPosition), audioService.getCurrentItem())) {
                        itemPosition = -1;
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            // match the current item first, then its uri
                            int len = newPlaylist.items != null ? newPlaylist.items.size() : -1;
                            for (int i = 0; i < len; i++) {
                                if (ai.equals(newPlaylist.items.get(i))) {
                                    itemPosition = i;
                                    break;
                                }
                            }
                            if (itemPosition == -1) {
                                String uri = ai.uri;
                                len = newPlaylist.items != null && uri != null ? newPlaylist.items.size() : -1;
                                for (int i = 0; i < len; i++) {
                                    if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                        itemPosition = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Only an index found in the new list is applied; otherwise the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(itemPosition)) {
                        newPlaylist.setCurrentIndex(itemPosition);
                    }
                }
                // The new playlist takes the service's player state so the rows show it.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service held no playlist, in which case the new one is simply
            // handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the screen, restores track-info and status fields from the bundle, takes any autoplay
     * index from the launch intent, then either builds the playlist from resources or asks the
     * playlist manager for it unless the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio492699_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If the controls stub inflates nothing it is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; later recreations of this object call getDefault again only while the
        // value is still -1.
        if (defaultColor == -1) {
            defaultColor = AdUnitResolver.getDefault(this);
        }
        boolean trackInfoActive;
        // Track-info state is restored first so that the playlist request below knows whether info
        // was on screen.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still pending at the restart counts as active track info too.
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once instead of waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;
        // While the manager is already loading or expanding, its result arrives by broadcast, so
        // no new request is made.
        if (! Audio492699_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load passes a maximum age of 86400000 ms, one day, or 0 when track info was
                // showing or being fetched.
                loadPlaylist(! showingTrackInfo && ! trackInfoActive ? 86400000L : 0L);
            }
            else {
                // A playlist that is not expandable is built here from the resource arrays in one
                // pass.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio492699/playlist_927314_683406_492699";
                builder.status = Playlist.Builder.Status.LOADING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio492699_track_files);
                String[] titles = resources.getStringArray(R.array.Audio492699_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio492699_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio492699_track_types);
                fillItems: {
                    // The four arrays must have equal lengths; otherwise no items are added and
                    // the playlist is still marked LOADED with an empty list.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        for (int i = 0; i < files.length; i++) {
                            if (builder.status == Playlist.Builder.Status.CANCELLED) {
                                break fillItems;
                            }
                            // Each type string must name an AudioItem.ItemKind constant, or
                            // valueOf throws IllegalArgumentException.
                            AudioItem.ItemKind kind = AudioItem.ItemKind.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.kind = kind;
                            builder.items.add(itemBuilder.build());
                        }
                    }
                    builder.loadTime = System.currentTimeMillis();
                    builder.status = Playlist.Builder.Status.LOADED;
                }
                builder.source = Playlist.Source.AUTOMATIC;
                builder.playlistMode = loadPlaylistMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = getClass().getName();
                // The service is not bound yet, so refreshPlaylistView shows the list and any
                // autoplay waits for onServiceConnected.
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are derived from Playlist.isExpandable; after a
                // restart they were already restored from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // Only an expansion shows the refresh spinner; a plain load does not.
            if (Audio492699_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors for the toolbar theme's colour.
        applyThemeColors(-1);
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsAndSet.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent resultData) {
        switch(requestCode) {
            case 50: // request code from launching the activity to grant WRITE_SETTINGS permission
                if (canWriteSettings()) {
                    // With access now granted and an action still pending, the flow moves on to
                    // the storage permission step.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    // Access still denied, so the pending action is dropped.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons; play, pause and stop go to the service as intents, while
     * previous and next only move this screen's selection when the service is not playing this
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The play button hands over this screen's playlist and plays its current index,
                // or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.torrafen.eske.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.torrafen.eske.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            boolean gotNewItem = false;
            // While the service plays this playlist, previous goes to the service; otherwise only
            // the local current index moves and the rows are redrawn.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.skipPrevious();
                    gotNewItem = true;
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            if (gotNewItem) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        else if (id == R.id.next) {
            boolean gotNewItem = false;
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    // Outside playback, next moves the selection as a manual advance.
                    playlist.advance(Playlist.Advance.MANUAL);
                    gotNewItem = true;
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            if (gotNewItem) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button flips between SEQUENTIAL and SHUFFLE based on the stored mode,
            // not on the playlist field.
            Playlist.PlayMode mode = loadPlaylistMode();
            if (mode == Playlist.PlayMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode mode = loadRepeatMode();
            switch(mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default: break;
            }
        }
    }

    /**
     * Builds the two managed dialogs: 2 shows track info and 3 is the indeterminate progress
     * dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so a later restart
                                // does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                ;
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so a later
                        // showDialog(3) builds a new one and starts a fresh fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, shows share as an action when enabled, and keeps the refresh item
     * only when a refresh action is needed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The content banner is reloaded after a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch in progress and drops the service reference, so late callbacks find no
     * item waiting.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; recognised items return true and unknown ones go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                isHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                isHandled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist, while shuffle choices apply even without one.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.share:
                String activityTitle = "";
                // Share text prefers the service's own title, ignoring the no_track placeholder,
                // and appends the uri of a playable current item; without a service track it uses
                // this screen's current item.
                if (audioService != null && audioService.hasTrack()) {
                    activityTitle = audioService.getTitle();
                    if (activityTitle != null && activityTitle.length() > 0 && ! activityTitle.equals(getString(R.string.no_track))) {
                        activityTitle = getString(R.string.listening_to, activityTitle);
                    }
                    else {
                        activityTitle = "";
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isPlayable()) {
                            String uri = audioItem.uri;
                            activityTitle += (activityTitle.length() > 0 ? " " : "") + uri;
                        }
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        activityTitle = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // An empty result falls back to the listening_to string with the AdUnitResolver
                // value.
                if (activityTitle.length() == 0) {
                    activityTitle = getString(R.string.listening_to,
                            AdUnitResolver.resolve(Audio492699.this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, activityTitle);
                startActivity(intent);
                isHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the refreshed list can return
                // to it.
                savePlaybackState();
                expandPlaylist();
                isHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                isHandled = true;
                break;
            case R.id.goto_current_track:
                // Jumping to the current track works only while the service plays this playlist;
                // otherwise a toast says there is none.
                if (isPlayingPlaylist() && playlist.getCurrentIndex() != -1) {
                    if (layoutManager != null) layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                isHandled = true;
                break;
            default:
                break;
        }
        if (! isHandled) {
            // If we got here, the user's action was not recognized.
            // Invoke the superclass to handle it.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and player state current for the next
        // refreshPlaylistView.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the fetch chosen by the
     * kind of pendingTrackItem; onCreate restores these fields, so the work is repeated when the
     * managed dialogs are shown again after a restart.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View border, text;
        switch (id) {
            case 2:
                // Fields are filled only while the dialog is meant to be showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the track_has_no_title string instead.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    border = trackInfoView.findViewById(R.id.artist_heading);
                    text = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each of the artist, album, year, status and description sections shows its
                    // heading, divider and text only when its string is non-empty, and hides all
                    // three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (border != null) border.setVisibility(View.VISIBLE);
                        if (text != null) text.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (border != null) border.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    border = trackInfoView.findViewById(R.id.album_heading);
                    text = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (border != null) border.setVisibility(View.VISIBLE);
                        if (text != null) text.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (border != null) border.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    border = trackInfoView.findViewById(R.id.year_heading);
                    text = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (border != null) border.setVisibility(View.VISIBLE);
                        if (text != null) text.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (border != null) border.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    border = trackInfoView.findViewById(R.id.shoutcast_heading);
                    text = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (border != null) border.setVisibility(View.VISIBLE);
                        if (text != null) text.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (border != null) border.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    border = trackInfoView.findViewById(R.id.description_heading);
                    text = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (border != null) border.setVisibility(View.VISIBLE);
                        if (text != null) text.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once could land on a shorter layout.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (border != null) border.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                if (pendingTrackItem != null) {
                    AudioItem ai = pendingTrackItem;
                    // Live items use UrlTrackInfoTask with TrackInfoCallback, which reports a
                    // stream status; other items use TrackInfoResultListener, which reports tag
                    // metadata.
                    if (ai.kind.isLive()) {
                        // An address that failed before is not fetched again; the item is shown
                        // with an empty status instead.
                        if (hasNewHtml(ai.uri)) {
                            pendingTrackItem = ai;
                            TrackInfoCallback callback = new TrackInfoCallback(Audio492699.this, ai);
                            UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callback);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{ai.uri});
                            break;
                        }
                        showTrackInfo(ai, ShoutcastStatus.empty());
                    }
                    else {
                        pendingTrackItem = ai;
                        TrackInfoResultListener callback = new TrackInfoResultListener(Audio492699.this, ai);
                        // Packaged assets are read through a file descriptor; any other item is
                        // read from its uri by StreamTrackInfoTask.
                        if (ai.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = ai.uri;
                                // The playlist may still be loading after a restart; an empty
                                // or null folder means the asset sits at the root.
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "tracks" and uri "a.mp3" give the asset name
                                // "tracks/a.mp3".
                                String pfx = folder != null && ! "".equals(folder) ? folder + "/" : "";
                                String assetName = pfx + fileName;
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoReadyTask(Audio492699.this, ai));
                                }
                            }
                        }
                        else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{ai.uri});
                        }
                    }
                }
                else {
                    // With no item waiting, the progress dialog is removed and an error toast
                    // shown.
                    if (handler != null) {
                        handler.post(new TrackInfoFailedTask(Audio492699.this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.PlayMode shuffleMode;
        // check shuffle on|off
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                shuffleMode = loadPlaylistMode();
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleMode == Playlist.PlayMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        Playlist.RepeatMode repeatMode;
        // check repeat on|off
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                repeatMode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage permission request; codes 1, 2 and 3 set a ringtone, notification or
     * alarm sound for pendingTrackIndex when granted, and the pending state is cleared afterwards
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        int trackIndex;
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setRingtoneFromItem(trackIndex, 1);
                }
                break;
            case 2: // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setRingtoneFromItem(trackIndex, 2);
                }
                break;
            case 3: // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    // Request code 3 maps to sound type 4, the alarm type getSoundTypeName
                    // expects.
                    setRingtoneFromItem(trackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        resetPendingStateVariables();
    }

    /**
     * Coming back to an expandable playlist refreshes the ad and re-reads the manager's status: an
     * EXPANDED status starts another expansion, and a SAVED one loads with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {

            AdBannerLoader.refresh();
            PlaylistStatus playlistStatus = Audio492699_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change, which onPause clears again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track-info state, the refresh flags and the status text so onCreate can rebuild the
     * screen after a restart.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is written only when a fetch is pending, so its presence alone tells onCreate
        // that a fetch was running.
        if (pendingTrackItem != null) bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the older
        // trackInfoScrollY is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, registers the four broadcast
     * receivers and refreshes the player controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Only one bind request is made until onStop clears the flags.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and PLAYER_TYPE 0.
            Intent startIntent = new Intent("com.torrafen.eske.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.torrafen.eske.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Started as well as bound, so the service outlives this screen while it downloads.
        Intent cacheIntent = new Intent("com.torrafen.eske.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioCacheServiceReceiver == null) { // the cache map has loaded: sync it with the playlist
            IntentFilter filter = new IntentFilter("com.torrafen.eske.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // The audio receiver follows state, position, now-playing text, track and error broadcasts
        // from AudioService.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torrafen.eske.broadcast.STATE_CHANGED");
            filter.addAction("com.torrafen.eske.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torrafen.eske.broadcast.POSITION_CHANGED");
            filter.addAction("com.torrafen.eske.broadcast.TRACK_CHANGED");
            filter.addAction("com.torrafen.eske.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) { // for SetRingtoneService
            IntentFilter filter = new IntentFilter("com.torrafen.eske.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torrafen.eske.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        // Playlist results are caught even when this screen did not make the request, such as a
        // load started before a restart.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torrafen.eske.Audio492699.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torrafen.eske.Audio492699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torrafen.eske.Audio492699.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torrafen.eske.Audio492699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torrafen.eske.Audio492699.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Runs before the audio service connects, so the controls first show the stopped layout
        // until onServiceConnected refreshes them.
        refreshPlayerUi();
    }

    /**
     * Asks the playlist manager to load the saved playlist file; refreshAfterMillis goes out as
     * the MAX_AGE_MILLISECS extra, and the result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long refreshAfterMillis) {
        Intent loadIntent = new Intent("com.torrafen.eske.Audio492699.PlaylistManager.action.LOAD", null, this, Audio492699_PlaylistManager.class);
        loadIntent.putExtra("com.torrafen.eske.PlaylistManager.extra.FILENAME", "Audio492699_playlist.json");
        loadIntent.putExtra("com.torrafen.eske.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshAfterMillis);
        startService(loadIntent);
    }

    /**
     * The playlist is registered with the manager before the SAVE request is sent, so the request
     * has a playlist to save.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.torrafen.eske.Audio492699.PlaylistManager.action.SAVE", null, this, Audio492699_PlaylistManager.class);
        intent.putExtra("com.torrafen.eske.PlaylistManager.extra.FILENAME", "Audio492699_playlist.json");
        Audio492699_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Posts the blink task once after its delay; the running flag keeps repeated calls from
     * posting it twice.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            TitleBlinker blinker = titleBlinker;
            if (! blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Removes the blink task and leaves the time view visible; with no time view looked up yet it
     * does nothing and the running flag stays as it was.
     */
    private void stopTitleBlink() {
        if (titleBlinker == null || currentTimeView == null) return;
        TitleBlinker blinker = titleBlinker;
        blinker.handler.removeCallbacks(blinker.task);
        blinker.running = false;
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services and unregisters
     * every receiver, clearing each field so the next onStart registers afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is started while the manager is already saving or expanding.
        if (playlistExpandable && ! Audio492699_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding before the receivers are removed is harmless, because every receiver path
        // checks for the service. A bind still pending is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service is unbound every time, matching the bind that onStart makes every
        // time.
        unbindService(cacheServiceConnection);
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Any refresh spinner stops while the screen is hidden.
        stopRefreshAnimation();
    }

    /**
     * A vibrant colour other than -1 becomes the controls' background, and the muted colour
     * becomes the accent through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout control = (LinearLayout) findViewById(R.id.music_controls);
            if (control != null) control.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(mutedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each cache-loaded broadcast starts a new cache sync pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * Turns AudioService broadcasts into updates of the seek bar, time text, title, buttons and
     * rows; everything is ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingPlaylist()) return;

            if ("com.torrafen.eske.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.torrafen.eske.extra.STATE");
                // The state name must match a PlayerState constant, or valueOf throws
                // IllegalArgumentException.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(name);

                switch (state) {
                    // On stop the seek bar and time return to zero, blinking stops and a shown
                    // title is blanked, while the no_track placeholder is left in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and starts the time view blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    // Playing does a full refresh, which also restarts the once-per-second
                    // progress poll.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // While preparing, the new title is shown and the progress is reset before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's state marker matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.torrafen.eske.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only once the seek bar has been found by a refresh.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.torrafen.eske.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.torrafen.eske.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.torrafen.eske.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty one is blanked when the service has
                // stopped and a title other than no_track is showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.torrafen.eske.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.torrafen.eske.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text.
                String errorMessage = intent.getStringExtra("com.torrafen.eske.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torrafen.eske.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.torrafen.eske.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist-manager results: a loaded or expanded playlist replaces the current one,
     * takes the stored modes and is synced with the service; a missing saved playlist triggers an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.torrafen.eske.Audio492699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, so it compares the service with the old
                // playlist; a service without a playlist counts as the same.
                boolean isPlayingSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlayMode playlistMode = loadPlaylistMode();
                Playlist loadedPlaylist = Audio492699_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    // Stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded playlist is saved again after syncing, so the file holds its
                    // current index and modes.
                    savePlaylist();

                    // A service playing the old list is moved to the new instance.
                    if (isPlayingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();

                    // A paused service playing this playlist restarts the blinking.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.torrafen.eske.Audio492699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.torrafen.eske.Audio492699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as the loaded case, without the save, since the expand request
                // already asked the manager to save, and the spinner is stopped.
                boolean isPlayingSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlayMode playlistMode = loadPlaylistMode();
                Playlist loadedPlaylist = Audio492699_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isPlayingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();

            }
            else if ("com.torrafen.eske.Audio492699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.torrafen.eske.Audio492699.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING has an effect here, stopping the spinner.
                String name = intent.getStringExtra("com.torrafen.eske.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Background pass that brings cache entries in line with the files on disk and with what the
     * service is playing, then redraws the rows if it changed anything.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; the pass reads the activity's playlist and
         * services through it.
         */
        Audio492699 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {

            // synchronize cache map with playlist and media state
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Files on read-only storage still count as present when deciding whether a cached
                // copy exists.
                boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean canAutoDownload = ConnectivityUtil.canAutoDownload();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service is not playing this playlist, the empty item stands in for
                    // the current item.
                    if (isPlayingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) break;
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String fromUri = ai.uri;
                            boolean isCurrent = false;
                            // Uris are normalised and compared ignoring case to decide whether a
                            // row is the one being played.
                            if (currentItem != null && fromUri != null && currentItem.uri != null) {
                                String cUri = AudioItem.normalizeUri(fromUri);
                                String sUri = AudioItem.normalizeUri(currentItem.uri);
                                isCurrent = cUri.equalsIgnoreCase(sUri);
                            }
                            // For each known entry: pinned entries lose the pin if the file is
                            // gone; DOWNLOADED entries are pinned when the file exists and reset
                            // to NONE when it is missing.
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    boolean exists = hasExternalStorage && activity.cachedFileExists(cacheItem.fileName);
                                    if (! exists) {
                                        activity.audioCacheService.setItemPinned(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    boolean exists = hasExternalStorage && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemPinned(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.ItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.ItemStatus status = cacheItem.status;
                                // A QUEUED entry starts downloading only when ConnectivityUtil
                                // allows automatic downloads and the item is cacheable and not
                                // live.
                                if (canAutoDownload && CacheItem.ItemStatus.QUEUED == status) {
                                    if (ai.isCacheable() && ! ai.kind.isLive()) {
                                        activity.audioCacheService.downloadFile(ai.uri);
                                    }
                                }
                                else if (status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) {
                                    // stop if not the current item
                                    if (! isPlayingPlaylist || ! isCurrent) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.ItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The row being played is marked STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused.
                            if (isPlayingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.ItemStatus.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.ItemStatus.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.ItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; play states are left as
                    // they are.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) break;
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String fromUri = ai.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    boolean exists = hasExternalStorage && activity.cachedFileExists(cacheItem.fileName);
                                    if (! exists) {
                                        activity.audioCacheService.setItemPinned(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    boolean exists = hasExternalStorage && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemPinned(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.ItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result tells onPostExecute whether the rows need a redraw.
            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Runs on the main thread; a cancelled pass skips the redraw because a newer pass has
         * replaced it.
         */
        @Override
        protected void onPostExecute(Object obj) {
            boolean changed = (Boolean) obj;
            if (! isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    // update recycler
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492699_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached under the "material"
        // style.
        return parentReachabilityChecker.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Below Android 6.0 the permission is granted at install, so true is returned without asking.
     */
    private boolean canWriteSettings() { // for ringtone, notification, and alarm
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Reports true unless the telephony service is present and says the phone type is NONE.
     */
    private boolean hasCellularPhone() {
        boolean isPhone = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
        }
        return isPhone;
    }

    /**
     * Records the pending action, then asks whether to open the system write-settings screen;
     * agreeing opens it with request code 50, and declining or cancelling clears the pending
     * action.
     */
    private void requestWriteSettingsAndSet(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        Intent requestWriteIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is pointed at the package com.torrafen.eske.
                        requestWriteIntent.setData(Uri.parse("package:" + "com.torrafen.eske"));
                        startActivityForResult(requestWriteIntent, 50);
                    }
                    else {
                        resetPendingStateVariables();
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    resetPendingStateVariables();
                }
            })
        ;
    }

    /**
     * Records the pending action, then runs it at once when storage permission is already held, or
     * requests the permission, first explaining why when the system says a rationale should be
     * shown.
     */
    private void requestStoragePermissionAndSet(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // request permission for external storage
        int grantedPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (grantedPermission != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first and request the permission once the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The dialog uses pendingRequestCode, which still holds the
                                    // code recorded when this method started.
                                    ActivityCompat.requestPermissions(Audio492699.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    resetPendingStateVariables();
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            resetPendingStateVariables();
                        }
                    })
                ;
            } else {

                // We can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // request codes 1, 2 and 3 map to ringtone, notification and alarm types
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(trackIndex, 1);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, 2);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // Once the action has run, the pending state is cleared so a later permission answer
            // cannot repeat it.
            resetPendingStateVariables();
        }
    }

    /**
     * -1 in both fields means no action waits for a permission.
     */
    private void resetPendingStateVariables() {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets themeColor from the accent, or from the toolbar theme when the accent is -1, derives
     * indicatorColor from it and tints the controls.
     */
    void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int colorRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (colorRes != 0) {
                themeColor = ThemeUtils.readColor(ThemeUtils.loadTheme(this, colorRes));
            }
        }
        else {
            themeColor = accentColor;
        }
        // indicatorColor starts equal to themeColor and is blended with the toolbar theme whenever
        // that theme resolves.
        indicatorColor = themeColor;
        int colorRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (colorRes != 0) {
            indicatorColor = ThemeUtils.blend(ThemeUtils.loadTheme(this, colorRes), themeColor);
        }
        // Play, pause, previous, next, the title and both time texts take themeColor; the shuffle
        // and repeat indicators take indicatorColor.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(themeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(themeColor);
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null) view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(themeColor);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is kept
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {

        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even when no menu item exists yet.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service when it plays this playlist,
     * or shows the stopped layout otherwise.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlaying = audioService != null && isPlayingPlaylist();
            if (isPlaying) {
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is shown when the title view was dropped, no text has been
                    // set, or the text is still no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    String currentTime;
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        currentTime = TimeFormatter.format(progress);
                        seekBar.setProgress(progress);
                    }
                    else {
                        currentTime = "0:00";
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);
                    // The total time comes from getDuration, with -1 shown as "0:00".
                    progress = audioService.getDuration();
                    currentTime = progress != -1 ?
                            TimeFormatter.format(progress) : "0:00"
                    ;
                    setTotalTimeText(currentTime);
                    isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Starts the once-per-second poll; progressUpdater reposts itself only
                        // while the service reports it is playing. A poll already posted is
                        // dropped first so that refreshes do not stack several polls.
                        seekBar.removeCallbacks(progressUpdater);
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // When nothing from this playlist plays, the bar is disabled and reset, the title
                // shows no_track and rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes fetched track info, or the address of a failed fetch, back to the Audio492699 screen.
     */
    static final class TrackInfoCallback implements TrackInfoFetcher.Listener {

        TrackInfoCallback(Audio492699 audio492699, AudioItem audioitem) {
            audio = audio492699;
            item = audioitem;
        }

        /**
         * A stream status goes straight to showTrackInfo for the item this callback was built
         * with.
         */
        @Override
        public final void onTrackInfo(ShoutcastStatus info) {
            audio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String html, int code) {
            // Only these error codes keep the failing address
            switch (code) {
                // Codes -3 and -1 store the failing uri in lastBadHtml; all other codes are ignored.
                case -3: 
                case -1: 
                    audio.lastBadHtml = html;
                    break;

                default:
                    break;
            }
        }

        private final AudioItem item;
        private final Audio492699 audio;
    }

    /**
     * Receives tag metadata for a non-live item and shows dialog 2 with its artist, album and
     * year, or blanks when the metadata is null.
     */
    static final class TrackInfoResultListener implements TrackMetadataListener {

        TrackInfoResultListener(Audio492699 activity, AudioItem audioitem) {
           audio = activity;
           item = audioitem;

        }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
            // The progress dialog is removed and the loading state cleared before the new fields
            // are set.
            audio.removeDialog(3);
            audio.dismissLoadingState();
            audio.trackInfoTitle = item.title;
            if (metadata != null) {
                audio.trackInfoArtist = metadata.artist;
                audio.trackInfoAlbum = metadata.album;
                audio.trackInfoYear = metadata.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.refreshTrackInfoFields();
            audio.showingTrackInfo = true;
            // The text is scrolled to the top at once, in case the dialog view is reused.
            audio.resetTrackInfoDisplay();
            audio.showDialog(2);
        }

        private final AudioItem item;
        private final Audio492699 audio;
    }

    /**
     * Fallback when an asset cannot be opened: removes the progress dialog and shows the item's
     * title and description with blank tags.
     */
    static final class TrackInfoReadyTask implements Runnable {

        TrackInfoReadyTask(Audio492699 activity, AudioItem audioitem) {
           audio = activity;
           item = audioitem;

        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.dismissLoadingState();
            audio.resetTrackInfoDisplay();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.refreshTrackInfoFields();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

        private final AudioItem item;
        private final Audio492699 audio;
    }

    /**
     * Removes the progress dialog and shows a toast when no item was waiting for info.
     */
    static final class TrackInfoFailedTask implements Runnable {

        TrackInfoFailedTask(Audio492699 activity) {
            audio = activity;

        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }


        private final Audio492699 audio;
    }
}

/*
 * Keeps an in-memory map of downloaded audio files keyed by source URI, hands download, save and
 * load work to separate services, and reacts to their local broadcasts. Clients bind through
 * ServiceBinder or send action intents to onStartCommand. startDownload queues a FileDownloader
 * job, raises activeDownloads and goes foreground. The four receivers update item statuses, lower
 * the count, rebroadcast results under the AudioCache action names and start a save once no
 * downloads remain. The static mapRegistry links each cache filename to its map. currentSaveFile
 * and currentLoadFile block a second start of the same save or load until the matching result
 * broadcast clears them.
 */
package com.torrafen.eske;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.torrafen.eske.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager
{
   /**
    * Static, so it is shared by every instance and outlives the service. It stays null until the
    * first registerMap call with a non-empty name, and getMap treats null as "nothing registered".
    */
   private static Map<String, AudioCacheMap> mapRegistry;

   /**
    * Name of the cache file whose map is cacheMap. It is empty until setCurrentFile runs.
    * startDownload sends it with each download so FileDownloaderReceiver can tell whether a result
    * belongs to this map.
    */
   String currentFile = "";

   /**
    * hasUnsaved compares the last change time with the last save time. For example, a change at
    * 5000 ms after a save at 4000 ms reports unsaved changes. The statusListener and the loader
    * receiver set the change time; the save time is set only when a SAVED result for
    * currentSaveFile arrives.
    */
   private long lastChangeTime;
   private long lastSaveTime;
   /**
    * Raised once for each download that startDownload queues and lowered by the receivers as
    * pending downloads end. Whenever it would drop to zero or below it is reset to 0, so a surplus
    * decrement cannot leave it negative.
    */
   private int activeDownloads;
   /**
    * URIs with a download in flight. The set is created on first use and set back to null when its
    * last entry is removed, so every reader checks for null first.
    */
   private Set<String> pendingFiles;

   private NotificationManager notificationManager;
   private NotificationCompat.Builder notificationBuilder;

   /**
    * Name of the save in progress, or empty when idle. startSave refuses to start a second save
    * under the same name until the saver receiver clears this field.
    */
   private String currentSaveFile;
   /**
    * Name of the load in progress, or empty when idle. loadFile skips a repeat request for this
    * name until a loader result clears it.
    */
   private String currentLoadFile;
   /**
    * A cache file waiting to be loaded once the current save ends. Each saver outcome loads it and
    * resets it to empty. loadFile also clears it when it starts that same file, so it is not
    * loaded twice.
    */
   private String queuedFile = "";

   /**
    * When set, it receives every status change after the local broadcast has been sent; null means
    * no client is told.
    */
   private CacheManager.StatusListener clientListener;

   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;

   /**
    * Passed to every map this service creates or adopts. It turns a map's delete outcome into a
    * DELETED broadcast, or an ERROR broadcast carrying the path that could not be deleted.
    */
   private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
   {
      @Override
      public void onDeleteResult( String fromUri, String path, boolean deleted )
      {
         if (deleted)
         {
            broadcastDeleted( fromUri, path );
         }
         else
         {
            broadcastErrorMessage( fromUri, getString( R.string.unable_to_delete_file, path ) );
         }
      }
   };

   /**
    * The map that all item calls act on. onCreate installs the status listener on it.
    * setCurrentFile and the loader receiver replace it, and onDestroy sets it to null.
    */
   AudioCacheMap cacheMap = new AudioCacheMap( deleteListener );

   // records the change time and broadcasts item status changes
   private CacheManager.StatusListener statusListener = new CacheManager.StatusListener()
   {
      @Override
      public void onStatusChanged( String key, CacheItem.ItemStatus status )
      {
         // Marking the change time makes hasUnsaved true, so the next saveIfChanged writes the
         // map.
         lastChangeTime = System.currentTimeMillis();

         Intent intent = new Intent();

         intent.setAction( "com.torrafen.eske.AudioCache.broadcast.STATUS_CHANGE" );
         intent.addCategory( Intent.CATEGORY_DEFAULT );
         intent.putExtra( "com.torrafen.eske.extra.STATUS", status.name() );
         intent.putExtra( "com.torrafen.eske.extra.FILE", key );

         broadcastManager.sendBroadcast( intent );

         // also notify any client listeners
         if (clientListener != null)
         {
            clientListener.onStatusChanged( key, status );
         }
      }
   };

   /**
    * Null or empty names are ignored. A non-null map replaces any entry under that name, and a
    * null map removes the entry. For example, registerMap("a", null) on a fresh registry creates
    * the empty registry and then removes nothing.
    */
   public static void registerMap( String cacheFilename, AudioCacheMap map )
   {
      if (cacheFilename != null && cacheFilename.length() > 0)
      {
         if (mapRegistry == null)
         {
            mapRegistry = new ConcurrentHashMap<>();
         }

         // The registry was created just above if it was missing, so this check always passes.
         if (mapRegistry != null)
         {
            if (map != null)
            {
               mapRegistry.put( cacheFilename, map );
            }
            else
            {
               mapRegistry.remove( cacheFilename );
            }
         }
      }
   }

   /**
    * Returns null for a null or empty name, before any registration, or when nothing is registered
    * under the name.
    */
   public static AudioCacheMap getMap( String cacheFilename )
   {
      AudioCacheMap map = null;

      if (cacheFilename != null && cacheFilename.length() > 0 && mapRegistry != null)
      {
         map = mapRegistry.get( cacheFilename );
      }

      return map;
   }

   /**
    * Persists a "notfound_" flag for the name in private preferences. apply() queues the write in
    * the background, so the call returns before the value reaches disk.
    */
   private static void markNotFound( Context context, String cacheFilename )
   {
      if (cacheFilename != null && cacheFilename.length() > 0)
      {
         SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );

         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
               editor.putBoolean( "notfound_" + cacheFilename, true );
               editor.apply();
            }
         }
      }
   }

   /**
    * The caller must pass a non-null name, because its length is read without a null check. An
    * empty name, or a name never marked, gives false.
    */
   static boolean wasNotFound( Context context, String cacheFilename )
   {
      boolean wasNotFound = false;

      if (cacheFilename.length() > 0)
      {
         SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );

         if (prefs != null)
         {
            wasNotFound = prefs.getBoolean( "notfound_" + cacheFilename, false );
         }
      }

      return wasNotFound;
   }

   private boolean hasUnsaved()
   {
      return (lastChangeTime > lastSaveTime);
   }

   /**
    * Saves under currentFile. startSave ignores an empty name, so nothing is saved before
    * setCurrentFile has run.
    */
   private void saveIfChanged()
   {
      if (hasUnsaved())
      {
         startSave( currentFile, cacheMap );
      }
   }

   /**
    * Starts a save without checking hasUnsaved; the only thing that can skip it is a save of the
    * same name already in progress.
    */
   final void saveFile( String cacheFilename )
   {
      startSave( cacheFilename, cacheMap );
   }

   /**
    * The map is registered under the filename before AudioCacheSaver is started, and
    * currentSaveFile is set to that name. A request whose name matches currentSaveFile does
    * nothing until the saver's result clears that field. startForegroundService is used because on
    * Android O and later a background start of a service must go through it.
    */
   private void startSave( String cacheFilename, AudioCacheMap map )
   {
      if (cacheFilename != null && cacheFilename.length() > 0 && map != null)
      {
         if (!cacheFilename.equals( this.currentSaveFile ))
         {
            final Intent saveIntent = new Intent( this, AudioCacheSaver.class );

            registerMap( cacheFilename, map );

            saveIntent.putExtra( "com.torrafen.eske.extra.FILENAME", cacheFilename );

            currentSaveFile = cacheFilename;

            ContextCompat.startForegroundService( this, saveIntent );
         }
      }
   }

   /**
    * Starts AudioCacheLoader for the name unless the same load is already running. The result
    * arrives in AudioCacheLoaderReceiver, which clears currentLoadFile for the outcomes it
    * accepts.
    */
   final void loadFile( String cacheFilename )
   {
      if (cacheFilename != null && cacheFilename.length() > 0)
      {
         if (!cacheFilename.equals( this.currentLoadFile ))
         {
            final Intent loadIntent = new Intent( this, AudioCacheLoader.class );

            loadIntent.putExtra( "com.torrafen.eske.extra.FILENAME", cacheFilename );

            currentLoadFile = cacheFilename;
            startService( loadIntent );

            if (cacheFilename.equals( queuedFile ))
            {
               queuedFile = "";
            }
         }
      }
   }

   /**
    * This broadcast method and the ones below each send one local broadcast with the default
    * category, so the receivers in this process have to match both the action and that category.
    */
   final void broadcastCancelled( String cacheFilename )
   {
      Intent intent = new Intent();

      intent.setAction( "com.torrafen.eske.AudioCache.broadcast.CANCELLED" );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      intent.putExtra( "com.torrafen.eske.extra.FILENAME", cacheFilename );

      broadcastManager.sendBroadcast( intent );
   }

   final void broadcastLoaded( String cacheFilename )
   {
      Intent intent = new Intent();

      intent.setAction( "com.torrafen.eske.AudioCache.broadcast.LOADED" );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      intent.putExtra( "com.torrafen.eske.extra.FILENAME", cacheFilename );

      broadcastManager.sendBroadcast( intent );
   }

   final void broadcastErrorMessage( String cacheFilename, String errMsg )
   {
      Intent intent = new Intent();

      intent.setAction( "com.torrafen.eske.AudioCache.broadcast.ERROR" );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      intent.putExtra( "com.torrafen.eske.extra.ERROR_MESSAGE", errMsg );
      intent.putExtra( "com.torrafen.eske.extra.FILE", cacheFilename );

      broadcastManager.sendBroadcast( intent );
   }

   /**
    * Sends ERROR with an empty FILE extra and no message, for failures that have no user-facing
    * text.
    */
   final void broadcastGenericError()
   {
      Intent intent = new Intent();

      intent.setAction( "com.torrafen.eske.AudioCache.broadcast.ERROR" );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      intent.putExtra( "com.torrafen.eske.extra.FILE", "" );

      broadcastManager.sendBroadcast( intent );
   }

   final void broadcastDownloaded( String fromUri, String toPath )
   {
      Intent intent = new Intent();

      intent.setAction( "com.torrafen.eske.AudioCache.broadcast.DOWNLOADED" );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      intent.putExtra( "com.torrafen.eske.extra.FROM_URI", fromUri );
      intent.putExtra( "com.torrafen.eske.extra.TO_PATH", toPath );

      broadcastManager.sendBroadcast( intent );
   }

   final void broadcastDeleted( String fromUri, String toPath )
   {
      final Intent intent = new Intent();

      intent.setAction( "com.torrafen.eske.AudioCache.broadcast.DELETED" );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      intent.putExtra( "com.torrafen.eske.extra.FROM_URI", fromUri );
      intent.putExtra( "com.torrafen.eske.extra.TO_PATH", toPath );

      broadcastManager.sendBroadcast( intent );
   }

   /**
    * Makes the named cache the current one. If no map is registered, a fresh empty map becomes
    * current at once, is registered and loaded; the previous map is not merged on this path. The
    * LOADED broadcast later calls back here with merge set. If a map is registered, it gets this
    * service's listeners and, when merge is set, takes in the old map's entries before replacing
    * it. currentFile is updated last, on both paths.
    */
   final void setCurrentFile( String cacheFilename, boolean merge )
   {
      AudioCacheMap map = AudioCacheService.getMap( cacheFilename );

      if (map == null)
      {
         // no map registered yet, so create one and load it
         cacheMap = new AudioCacheMap( deleteListener );
         cacheMap.statusListener = statusListener;

         registerMap( cacheFilename, cacheMap );
         loadFile( cacheFilename );
      }
      else
      {
         // map already registered, so reuse it
         map.deleteListener = deleteListener;
         map.statusListener = statusListener;

         // Merging a map into itself is skipped, so a second LOADED for the same file does not
         // merge its own entries back in.
         if (merge && cacheMap != null && map != cacheMap)
         {
            // merge previous "unsaved" changes into new map
            map.mergeFrom( cacheMap );
         }

         cacheMap = map;
      }

      currentFile = cacheFilename;
   }

   /**
    * Returns false when no map is present.
    */
   public final boolean isCached( String fromUri )
   {
      boolean is = false;

      if (cacheMap != null)
      {
         is = cacheMap.isCached( fromUri );
      }

      return is;
   }

   // NB: this method will suppress any download of a file that is already cached
   public final boolean downloadFile( String fromUri )
   {
      return startDownload( fromUri, false, false, null );
   }

   /**
    * Returns true when the URI is already pending, when it is cached and its file still exists, or
    * when a new download was queued. Returns false with no map, with a null or empty URI, or when
    * offline. For example, a cached URI whose file was removed from disk falls through and is
    * downloaded again if the device is online.
    */
   public final boolean startDownload( String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent )
   {
      boolean started = false;

      // isPending tolerates a null URI, so this check can run before the argument checks below.
      if (isPending( fromUri ))
         return true;

      if (cacheMap != null && fromUri != null && fromUri.length() > 0)
      {
         // With overwrite set the cache check is skipped entirely, so a cached item is fetched
         // again.
         if (!overwrite && cacheMap.isCached( fromUri ))
         {
            // file is already in the cache, so just mark it as ready if it still exists
            final String path = cacheMap.getPath( fromUri );

            if (new File( path ).exists())
            {
               cacheMap.setStatus( fromUri, ItemStatus.READY );

               Intent intent = new Intent();

               intent.setAction( "com.torrafen.eske.AudioCache.broadcast.ALREADY_IN_CACHE" );
               intent.addCategory( Intent.CATEGORY_DEFAULT );
               intent.putExtra( "com.torrafen.eske.extra.FROM_URI", fromUri );
               intent.putExtra( "com.torrafen.eske.extra.TO_PATH", path );

               broadcastManager.sendBroadcast( intent );

               return true;
            }
         }

         // When offline nothing changes: no status is set and no notification is shown, and false
         // is returned.
         if (ConnectivityUtil.isOnline())
         {
            // mark the item as queued
            cacheMap.setStatus( fromUri, ItemStatus.QUEUED );

            // The result of mkdirs is ignored; it returns false both when creation fails and when
            // the directory already exists.
            final File directory = new File( cacheMap.getDirectory() );
            directory.mkdirs();

            // The new path is registered first and then read back through getPath for the intent,
            // so the downloader writes to the path the map holds.
            String path = cacheMap.createPath( fromUri );
            cacheMap.registerPath( fromUri, path );

            // launch the file downloader service
            final Intent intent = new Intent( this, FileDownloader.class );

            intent.putExtra( "com.torrafen.eske.extra.FROM_URI", fromUri );
            intent.putExtra( "com.torrafen.eske.extra.TO_PATH", cacheMap.getPath( fromUri ));
            intent.putExtra( "com.torrafen.eske.extra.ACCEPT_HEADER", "audio/*" );
            intent.putExtra( "com.torrafen.eske.extra.AUTOPLAY", autoPlay );
            // The receivers compare this name with currentFile to decide whether the result
            // belongs to the in-memory map.
            intent.putExtra( "com.torrafen.eske.extra.AUDIO_CACHE_FILENAME", this.currentFile );
            intent.putExtra( "com.torrafen.eske.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoPlayIntent != null)
            {
               intent.putExtra( "com.torrafen.eske.extra.AUTOPLAY_INTENT", autoPlayIntent );
            }

            // do not overwrite an existing file
            intent.putExtra( "com.torrafen.eske.extra.OVERWRITE", false );

            // reject html responses
            final ArrayList<String> unacceptables = new ArrayList<>();

            unacceptables.add( "text/html" );
            intent.putStringArrayListExtra( "com.torrafen.eske.extra.UNACCEPTABLE_MIME_TYPES", unacceptables );

            // Every path that finishes a pending download lowers this counter, so only a queued
            // download raises it. When it reaches zero the receiver clamps it back to 0, saves any
            // changes and leaves the foreground. The notification is up before the work is queued.
            activeDownloads++;
            // PROGRESS broadcasts reuse this notification id, so their updates replace this
            // empty-text notification.
            startForeground( R.id.audio_download_notification, getNotificationBuilder().setContentText( "" ).build());

            startService( intent );

            // The URI is marked pending only after the download service is started, and any repeat
            // call for it returns true at the top.
            addPending( fromUri );
            started = true;
         }
      }

      return started;
   }

   // deletes the cached file for the given uri
   public final boolean deleteCached( final String fromUri )
   {
      boolean deleted = false;

      if (cacheMap != null && fromUri != null && fromUri.length() > 0)
      {
         if (cacheMap.isCached( fromUri ))
         {
            deleted = true;

            final String path = cacheMap.getPath( fromUri );

            if (path != null && path.length() > 0)
            {
               if ( new File(path).exists())
               {
                  final DeleteTask.DeleteCallback callback = new DeleteTask.DeleteCallback()
                  {
                     @Override
                     public void onResult( boolean deleted )
                     {
                        if (deleted)
                        {
                           // After a successful delete the item is unpinned and set to READY, the
                           // same reset used below when the file is already gone.
                           cacheMap.setPinned( fromUri, false );
                           cacheMap.setStatus( fromUri, ItemStatus.READY );

                           broadcastDeleted( fromUri, path );
                        }
                        else
                        {
                           broadcastErrorMessage( fromUri, getString( R.string.unable_to_delete_file, path ));
                        }
                     }
                  };

                  final DeleteTask deleteTask = new DeleteTask( callback );

                  deleteTask.execute( path );
               }
               else
               {
                  // file is already gone, so just reset the item
                  cacheMap.setPinned( fromUri, false );
                  cacheMap.setStatus( fromUri, ItemStatus.READY );
               }
            }
         }
      }

      return deleted;
   }

   public final void setItemPinned( final String fromUri, final boolean pinned )
   {
      if (cacheMap != null)
      {
         cacheMap.setPinned( fromUri, pinned );
      }
   }

   public final void setItemStatus( final String fromUri, final ItemStatus status )
   {
      if (cacheMap != null)
      {
         cacheMap.setStatus( fromUri, status );
      }
   }

   /**
    * Returns CacheItem.empty() instead of null when no map is present.
    */
   public final CacheItem getItem( final String fromUri )
   {
      CacheItem item;

      if (cacheMap != null)
      {
         item = cacheMap.getItem( fromUri );
      }
      else
      {
         item = CacheItem.empty();
      }

      return item;
   }

   public final boolean hasItem( final String fromUri )
   {
      boolean has = false;

      if (cacheMap != null)
      {
         has = cacheMap.contains( fromUri );
      }

      return has;
   }

   public final void setProgress( final String fromUri, final int progress )
   {
      if (cacheMap != null)
      {
         cacheMap.setProgress(fromUri, progress );
      }
   }

   /**
    * Returns an empty path when no map is present.
    */
   public final String getCachePath( final String fromUri )
   {
      String path = "";

      if (cacheMap != null)
      {
         path = cacheMap.getPath( fromUri );
      }

      return path;
   }

   /**
    * Creates the set on first use; adding a URI that is already present leaves the set unchanged.
    */
   private void addPending( String fromUri )
   {
      if (pendingFiles == null)
      {
         pendingFiles = new android.util.ArraySet<>();
      }

      pendingFiles.add( fromUri );
   }

   final boolean isPending( String fromUri )
   {
      return pendingFiles != null && fromUri != null && pendingFiles.contains( fromUri );
   }


   /**
    * Wraps this service as a CacheManager for bound clients.
    */
   @Override
   public IBinder onBind( Intent intent )
   {
      return new ServiceBinder<CacheManager>( this );
   }

   /**
    * Returning true makes the system call onRebind, not onBind, when clients bind again after all
    * have unbound.
    */
   @Override
   public boolean onUnbind( Intent intent )
   {
      return true;
   }

   /**
    * Assigned in onCreate. Every broadcast sent and received here goes through it, so the messages
    * stay inside this app's process.
    */
   LocalBroadcastManager broadcastManager;

   @Override
   public void onCreate()
   {
      super.onCreate();

      broadcastManager = LocalBroadcastManager.getInstance( this );

      notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

      // Notification channels exist only on Android O and later. This one has low importance, is
      // hidden on the lock screen and has no badge, lights or vibration.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         final NotificationChannel channel = new NotificationChannel( "audio_cache", getString( R.string.audio_manager_notification_channel ),
                  NotificationManager.IMPORTANCE_LOW);
         channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
         channel.setShowBadge( false );
         channel.enableLights(false);
         channel.enableVibration(false);

         notificationManager.createNotificationChannel( channel);
      }

      // Replaces a missing map, or the shared EMPTY map, with a fresh one, so the listener
      // assignment below never lands on the shared EMPTY map.
      if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
      {
         cacheMap = new AudioCacheMap( deleteListener );
      }

      cacheMap.statusListener = statusListener;

      // Each receiver is registered only while its field is null, and onDestroy unregisters it and
      // sets the field back to null. Registering a receiver also resets the matching in-progress
      // save or load name to empty.
      if (downloaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter( "com.torrafen.eske.FileDownloader.broadcast.DOWNLOADED" );
         filter.addAction("com.torrafen.eske.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction( "com.torrafen.eske.FileDownloader.broadcast.PROGRESS" );
         filter.addAction( "com.torrafen.eske.FileDownloader.broadcast.CANCELLED" );
         filter.addAction( "com.torrafen.eske.FileDownloader.broadcast.ERROR" );
         filter.addCategory( Intent.CATEGORY_DEFAULT );

         downloaderReceiver = new FileDownloaderReceiver();

         broadcastManager.registerReceiver( downloaderReceiver, filter );
      }

      if (saverReceiver == null)
      {
         IntentFilter filter = new IntentFilter( "com.torrafen.eske.AudioCacheSaver.broadcast.SAVED" );
         filter.addAction("com.torrafen.eske.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction( "com.torrafen.eske.AudioCacheSaver.broadcast.ERROR" );
         filter.addCategory( Intent.CATEGORY_DEFAULT );

         saverReceiver = new AudioCacheSaverReceiver();

         broadcastManager.registerReceiver( saverReceiver, filter );

         currentSaveFile = "";
      }

      if (loaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter( "com.torrafen.eske.AudioCacheLoader.broadcast.LOADED" );
         filter.addAction("com.torrafen.eske.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction( "com.torrafen.eske.AudioCacheLoader.broadcast.CANCELLED" );
         filter.addAction( "com.torrafen.eske.AudioCacheLoader.broadcast.ERROR" );
         filter.addCategory( Intent.CATEGORY_DEFAULT );

         loaderReceiver = new AudioCacheLoaderReceiver();

         broadcastManager.registerReceiver( loaderReceiver, filter );

         currentLoadFile = "";
      }

      if (updaterReceiver == null)
      {
         IntentFilter filter = new IntentFilter( "com.torrafen.eske.AudioCacheUpdater.broadcast.SAVED" );
         filter.addAction("com.torrafen.eske.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("com.torrafen.eske.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory( Intent.CATEGORY_DEFAULT );

         updaterReceiver = new AudioCacheUpdaterReceiver();

         broadcastManager.registerReceiver( updaterReceiver, filter );
      }
   }

   /**
    * Every start intent must carry an action, because it is compared without a null check; unknown
    * actions fall through and do nothing. START_NOT_STICKY means the system does not recreate the
    * service after killing it.
    */
   @Override
   public int onStartCommand( Intent intent, int flags, int startId )
   {
      int sticky = START_NOT_STICKY;
      String action = intent.getAction();

      if (action.equals( "com.torrafen.eske.AudioCache.action.START" ))
      {
         // nothing to do
      }
      else if (action.equals( "com.torrafen.eske.AudioCache.action.SAVE_CACHE" ))
      {
         String saveFile = intent.getStringExtra( "com.torrafen.eske.extra.FILENAME" );
         // An empty or missing filename falls back to currentFile. If both are empty, saveFile
         // passes an empty name that startSave ignores.
         if ((saveFile == null || saveFile.length() == 0) && (currentFile != null && currentFile.length() > 0))
         {
            // no filename supplied, so assume current
            saveFile = currentFile;
         }

         // When ONLY_IF_CHANGED is set, the save happens only if a change is newer than the last
         // completed save.
         boolean onlyIfChanged = intent.getBooleanExtra( "com.torrafen.eske.extra.ONLY_IF_CHANGED", false );

         if (!onlyIfChanged || hasUnsaved())
         {
            saveFile( saveFile );
         }
      }
      else if (action.equals( "com.torrafen.eske.AudioCache.action.LOAD_CACHE" ))
      {
         String loadFile = intent.getStringExtra( "com.torrafen.eske.extra.FILENAME" );
         if ((loadFile == null || loadFile.length() == 0) && (currentFile != null && currentFile.length() > 0))
         {
            // no filename supplied, so assume current
            loadFile = currentFile;
         }

         loadFile( loadFile );
      }
      else if (action.equals( "com.torrafen.eske.AudioCache.action.SET_ITEM" ))
      {
         // nothing to do
      }
      else if (action.equals( "com.torrafen.eske.AudioCache.action.DOWNLOAD" ))
      {
         final String fromUri = intent.getStringExtra( "com.torrafen.eske.extra.FROM_URI" );
         final boolean overwrite = intent.getBooleanExtra( "com.torrafen.eske.extra.OVERWRITE", false );
         final boolean autoPlay = intent.getBooleanExtra( "com.torrafen.eske.extra.AUTOPLAY", false );
         final PendingIntent pendingIntent = intent.getParcelableExtra( "com.torrafen.eske.extra.AUTOPLAY_INTENT" );

         startDownload( fromUri, overwrite, autoPlay, pendingIntent );
      }
      else if (action.equals( "com.torrafen.eske.AudioCache.action.DELETE" ))
      {
         final String fromUri = intent.getStringExtra( "com.torrafen.eske.extra.FROM_URI" );

         deleteCached( fromUri );
      }

      return sticky;
   }

   /**
    * Builds the notification builder once and reuses it, so text and progress set by one caller
    * stay on it until overwritten. startForeground resets the text to empty for each new download.
    */
   private NotificationCompat.Builder getNotificationBuilder()
   {
      if (notificationBuilder == null)
      {
         notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
               .setContentTitle( getString(R.string.status_downloading) )
               .setCategory( Notification.CATEGORY_SERVICE )
               .setSmallIcon( android.R.drawable.stat_sys_download )
               .setTicker( "" )
               .setOnlyAlertOnce(true )
               .setOngoing( true )
               .setShowWhen( false );
      }

      return notificationBuilder;
   }

   @Override
   public void onTaskRemoved( Intent rootIntent )
   {
      super.onTaskRemoved( rootIntent );
   }

   @Override
   public void onLowMemory()
   {
      super.onLowMemory();
   }

   /**
    * The receivers are unregistered before the final save is started, so its SAVED result is not
    * handled by this instance. A registered map outlives the service in the static registry, so
    * its listeners are cleared to stop it from calling back into this destroyed service.
    */
   @Override
   public void onDestroy()
   {
      if (downloaderReceiver != null)
      {
         broadcastManager.unregisterReceiver( downloaderReceiver );
         downloaderReceiver = null;
      }

      if (saverReceiver != null)
      {
         broadcastManager.unregisterReceiver( saverReceiver );
         saverReceiver = null;

         currentSaveFile = "";
      }

      if (loaderReceiver != null)
      {
         broadcastManager.unregisterReceiver( loaderReceiver );
         loaderReceiver = null;

         currentLoadFile = "";
      }

      if (updaterReceiver != null)
      {
         broadcastManager.unregisterReceiver( updaterReceiver );
         updaterReceiver = null;
      }

      saveIfChanged();
      if (cacheMap != null)
      {
         cacheMap.statusListener = null;
         cacheMap.deleteListener = null;
      }
      cacheMap = null;

      super.onDestroy();
   }

   /**
    * Handles only results for currentSaveFile; results for any other name are ignored. Every
    * outcome clears currentSaveFile and then starts any queued load.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         String action = intent.getAction();

         if ("com.torrafen.eske.AudioCacheSaver.broadcast.SAVED".equals( action ))
         {
            String fileName = intent.getStringExtra( "com.torrafen.eske.extra.FILENAME" );

            if (fileName != null && fileName.equals( currentSaveFile ))
            {
               // Recording the completion time makes hasUnsaved false until the next status
               // change.
               lastSaveTime = System.currentTimeMillis();

               broadcastSaved( fileName );

               currentSaveFile = "";

               // if any other cache file is waiting to be loaded, then start it now
               if (queuedFile != null && queuedFile.length() > 0)
               {
                  loadFile( queuedFile );
                  queuedFile = "";
               }
            }
         }
         else if ("com.torrafen.eske.AudioCacheSaver.broadcast.CANCELLED".equals( action ))
         {
            String fileName = intent.getStringExtra( "com.torrafen.eske.extra.FILENAME" );

            if (fileName != null && fileName.equals( currentSaveFile ))
            {
               broadcastCancelled( fileName );

               currentSaveFile = "";

               // if any other cache file is waiting to be loaded, then start it now
               if (queuedFile != null && queuedFile.length() > 0)
               {
                  loadFile( queuedFile );
                  queuedFile = "";
               }
            }
         }
         else if ("com.torrafen.eske.AudioCacheSaver.broadcast.ERROR".equals( action ))
         {
            String fileName = intent.getStringExtra( "com.torrafen.eske.extra.FILENAME" );

            if (fileName != null && fileName.equals( currentSaveFile ))
            {
               // Save errors are reported without a filename or message.
               broadcastGenericError();

               currentSaveFile = "";

               // if any other cache file is waiting to be loaded, then start it now
               if (queuedFile != null && queuedFile.length() > 0)
               {
                  loadFile( queuedFile );
                  queuedFile = "";
               }
            }
         }
      }

      private void broadcastSaved( String filename )
      {
         Intent intent = new Intent();

         intent.setAction( "com.torrafen.eske.AudioCache.broadcast.SAVED" );
         intent.addCategory( Intent.CATEGORY_DEFAULT );
         intent.putExtra( "com.torrafen.eske.extra.FILENAME", filename );

         broadcastManager.sendBroadcast( intent );
      }
   }

   /**
    * Two kinds of LOADED arrive here. With MERGE_AND_DELETE set, another cache file is folded into
    * the in-memory map and then deleted. Without it, the loaded map replaces the current one, but
    * only when the loaded file is still currentFile.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         String action = intent.getAction();

         if ("com.torrafen.eske.AudioCacheLoader.broadcast.LOADED".equals( action ))
         {
            final String fileName = intent.getStringExtra( "com.torrafen.eske.extra.FILENAME" );

            if (fileName != null && fileName.length() > 0)
            {
               if (intent.getBooleanExtra( "com.torrafen.eske.extra.MERGE_AND_DELETE", false ))
               {
                  if (fileName != null && fileName.length() > 0)
                  {
                     // A merge result for the current file itself is ignored.
                     if (!fileName.equals( currentFile ))
                     {
                        // If the loader left no map under the name, the merge result is dropped
                        // without a broadcast.
                        AudioCacheMap map = getMap( fileName );

                        if (map != null)
                        {
                           // merge "updated" map into whatever map we currently have in memory
                           if (map != null)
                           {
                              map.deleteListener = deleteListener;
                              map.statusListener = statusListener;

                              // Merging goes from the in-memory map into the loaded one, and the
                              // loaded map then becomes current and is registered under
                              // currentFile, not under its own name.
                              if (map != cacheMap && cacheMap != null)
                              {
                                 // merge previous "unsaved" changes into new map
                                 map.mergeFrom( cacheMap );
                              }

                              cacheMap = map;

                              registerMap( currentFile, cacheMap );
                           }

                           // delete the supplied cache file
                           File file = getFileStreamPath( fileName );
                           String path = file.getAbsolutePath();

                           if (file.exists())
                           {
                              final DeleteTask.DeleteCallback callback = new DeleteTask.DeleteCallback()
                              {
                                 @Override
                                 public void onResult( boolean deleted )
                                 {
                                 }
                              };

                              final DeleteTask deleteTask = new DeleteTask( callback );

                              deleteTask.execute( path );
                           }

                           // mark the merged cache file as not found
                           markNotFound( AudioCacheService.this, fileName );

                           if (fileName != null && fileName.length() > 0)
                           {
                              if (mapRegistry != null)
                              {
                                 // Removes only the merged file's name; the same map stays
                                 // registered under currentFile.
                                 mapRegistry.remove( fileName );
                              }
                           }

                           // notify any listeners
                           lastChangeTime = System.currentTimeMillis();
                           broadcastLoaded( fileName );
                        }
                     }
                  }
               }
               else
               {
                  // set the loaded map as the current map, merging any unsaved changes into it
                  if (fileName.equals( currentFile ))
                  {
                     // The merge flag carries any changes made while the load ran into the loaded
                     // map.
                     setCurrentFile( fileName, true );

                     if (fileName.equals( queuedFile ))
                     {
                        queuedFile = "";
                     }

                     // notify any listeners
                     lastChangeTime = System.currentTimeMillis();
                     broadcastLoaded( fileName );

                     currentLoadFile = "";
                  }
               }
            }
         }
         else if ("com.torrafen.eske.AudioCacheLoader.broadcast.CANCELLED".equals( action ))
         {
            final String fileName = intent.getStringExtra( "com.torrafen.eske.extra.FILENAME" );

            // Only a cancellation of the load in progress is reported.
            if (fileName != null && fileName.equals( currentLoadFile ))
            {
               broadcastCancelled( fileName );
               currentLoadFile = "";
            }
         }
         else if ("com.torrafen.eske.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ))
         {
            String fileName = intent.getStringExtra( "com.torrafen.eske.extra.FILENAME" );

            // During a merge, a missing file is only recorded in preferences and not reported.
            // Otherwise a generic error is sent if the file is the load in progress.
            if (intent.getBooleanExtra( "com.torrafen.eske.extra.MERGE_AND_DELETE", false ))
            {
               markNotFound( AudioCacheService.this, fileName );
            }
            else
            {
               if (fileName != null && fileName.equals( currentLoadFile ))
               {
                  broadcastGenericError();

                  currentLoadFile = "";
               }
            }
         }
         else if ("com.torrafen.eske.AudioCacheLoader.broadcast.ERROR".equals( action ))
         {
            final String fileName = intent.getStringExtra( "com.torrafen.eske.extra.FILENAME" );

            // Errors from a merge load are not reported at all.
            if (!intent.getBooleanExtra( "com.torrafen.eske.extra.MERGE_AND_DELETE", false ))
            {
               if (fileName != null && fileName.equals( currentLoadFile ))
               {
                  broadcastGenericError();
                  currentLoadFile = "";
               }
            }
         }
      }
   }

   /**
    * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
    * tagged with another cache file. Each reply ends the matching pending download and lowers the
    * counter the same way a direct result does.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         String action = intent.getAction();

         if ("com.torrafen.eske.AudioCacheUpdater.broadcast.SAVED".equals( action ))
         {
            String key = intent.getStringExtra( "com.torrafen.eske.extra.KEY" );

            if (key != null && key.length() > 0)
            {
               String path = intent.getStringExtra( "com.torrafen.eske.extra.PATH" );

               if (intent.getBooleanExtra( "com.torrafen.eske.extra.AUTOPLAY", false ))
               {
                  final PendingIntent pendingIntent = intent.getParcelableExtra( "com.torrafen.eske.extra.AUTOPLAY_INTENT" );

                  if (pendingIntent != null)
                  {
                     try
                     {
                        // A pending intent that was cancelled throws here; the exception is
                        // swallowed, so autoplay is simply skipped.
                        pendingIntent.send();
                     }
                     catch (PendingIntent.CanceledException e)
                     {
                     }
                  }
               }

               // A result for a URI that is not pending is still broadcast, but it does not lower
               // the download count.
               if (isPending( key ))
               {
                  if (pendingFiles != null)
                  {
                     pendingFiles.remove( key );
                     if (pendingFiles.isEmpty())
                     {
                        // Setting the set back to null when it is empty matches the lazy creation
                        // in addPending.
                        pendingFiles = null;
                     }
                  }

                  broadcastDownloaded( key, path );

                  // For example, with two downloads the first result takes the count from 2 to 1
                  // and the service stays in the foreground. The second result takes it to 0,
                  // starts a save if there are changes and removes the notification.
                  activeDownloads--;

                  // if we are out of downloads, then stop being a foreground service and also save any cache changes
                  if (activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     saveIfChanged();
                     stopForeground( true );
                  }
               }
               else
               {
                  broadcastDownloaded( key, path );
               }
            }
         }
         else if ("com.torrafen.eske.AudioCacheUpdater.broadcast.CANCELLED".equals( action ))
         {
            // A cancelled update only does the bookkeeping; nothing is broadcast.
            final String key = intent.getStringExtra( "com.torrafen.eske.extra.KEY" );

            if (key != null && key.length() > 0 && isPending(key))
            {
               if (pendingFiles != null)
               {
                  pendingFiles.remove( key );
                  if (pendingFiles.isEmpty())
                  {
                     pendingFiles = null;
                  }
               }

               activeDownloads--;

               // if we are out of downloads, then stop being a foreground service and also save any cache changes
               if (activeDownloads <= 0)
               {
                  activeDownloads = 0;
                  saveIfChanged();
                  stopForeground( true );
               }

            }
         }
         else if ("com.torrafen.eske.AudioCacheUpdater.broadcast.ERROR".equals( action ))
         {
            String key = intent.getStringExtra( "com.torrafen.eske.extra.KEY" );

            if (key != null && key.length() > 0 && isPending(key))
            {
               if (pendingFiles != null)
               {
                  pendingFiles.remove( key );
                  if (pendingFiles.isEmpty())
                  {
                     pendingFiles = null;
                  }
               }

               activeDownloads--;

               // if we are out of downloads, then stop being a foreground service and also save any cache changes
               if (activeDownloads <= 0)
               {
                  activeDownloads = 0;
                  saveIfChanged();
                  stopForeground( true );
               }
            }
         }
      }
   }

   /**
    * Every handler acts when the download was tagged with currentFile or when the URI is already
    * in the in-memory map. Downloads tagged with another cache file are also forwarded to
    * AudioCacheUpdater.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         String action = intent.getAction();

         String cacheFilename = intent.getStringExtra( "com.torrafen.eske.extra.AUDIO_CACHE_FILENAME" );

         // if this file was downloaded into the currently "in memory" map
         boolean current = (cacheFilename != null && cacheFilename.equals( currentFile ));

         if ("com.torrafen.eske.FileDownloader.broadcast.DOWNLOADING".equals( action ))
         {
            final String fromUri = intent.getStringExtra( "com.torrafen.eske.extra.FROM_URI" );

            if (fromUri != null && fromUri.length() > 0)
            {
               if (current || cacheMap.contains( fromUri ))
               {
                  String path = intent.getStringExtra( "com.torrafen.eske.extra.TO_PATH" );

                  cacheMap.setStatus( fromUri, ItemStatus.DOWNLOADING );

                  // A download reported here becomes pending even if this instance did not queue
                  // it; adding a URI that is already pending leaves the set unchanged.
                  addPending(fromUri);

                  broadcastDownloading( fromUri, path );
               }
            }
         }

         if ("com.torrafen.eske.FileDownloader.broadcast.DOWNLOADED".equals( action ))
         {
            final String fromUri = intent.getStringExtra( "com.torrafen.eske.extra.FROM_URI" );

            if (fromUri != null && fromUri.length() > 0)
            {
               if (current || cacheMap.contains( fromUri ))
               {
                  String path = intent.getStringExtra( "com.torrafen.eske.extra.TO_PATH" );

                  // pin the downloaded item
                  cacheMap.setPinned( fromUri, true );

                  // indicate that the status is good
                  cacheMap.setStatus( fromUri, ItemStatus.DOWNLOADED );

                  if( intent.getBooleanExtra( "com.torrafen.eske.extra.AUTOPLAY", false ))
                  {
                     final PendingIntent pendingIntent = intent.getParcelableExtra( "com.torrafen.eske.extra.AUTOPLAY_INTENT" );

                     if( pendingIntent != null )
                     {
                        try
                        {
                           pendingIntent.send();
                        }
                        catch( PendingIntent.CanceledException e )
                        {
                        }
                     }
                  }

                  // downloads into the current map always count as pending
                  boolean pending = current || isPending( fromUri );

                  if (pendingFiles != null)
                  {
                     pendingFiles.remove( fromUri );
                     if (pendingFiles.isEmpty())
                     {
                        pendingFiles = null;
                     }
                  }

                  broadcastDownloaded( fromUri, path );

                  if (pending)
                  {
                     activeDownloads--;

                     // if we are out of downloads, then stop being a foreground service and also save any cache changes
                     if (activeDownloads <= 0)
                     {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground( true );
                     }
                  }
               }

               // if another component's map then update it
               if (!current)
               {
                  // For example, with currentFile "a", a download tagged "b" whose URI is also in
                  // the in-memory map updates the status above and is also forwarded here. The
                  // update request copies all the downloader's extras, then sets the cache
                  // filename, key and path, and is skipped if any of the three is empty.
                  String path = intent.getStringExtra( "com.torrafen.eske.extra.TO_PATH" );

                  if (cacheFilename != null && !cacheFilename.isEmpty() &&
                        fromUri != null && !fromUri.isEmpty() &&
                        path != null && !path.isEmpty())
                  {
                     Intent updateIntent = new Intent( "com.torrafen.eske.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );

                     if( intent != null )
                     {
                        updateIntent.putExtras( intent.getExtras() );
                     }

                     updateIntent.putExtra( "com.torrafen.eske.extra.AUDIO_CACHE_FILENAME", cacheFilename );
                     updateIntent.putExtra( "com.torrafen.eske.extra.KEY", fromUri );
                     updateIntent.putExtra( "com.torrafen.eske.extra.PATH", path );
                     ContextCompat.startForegroundService( AudioCacheService.this, updateIntent );
                  }
               }
            }
         }
         else if ("com.torrafen.eske.FileDownloader.broadcast.PROGRESS".equals( action ))
         {
            final String fromUri = intent.getStringExtra( "com.torrafen.eske.extra.FROM_URI" );

            if (fromUri != null && fromUri.length() > 0)
            {
               if (current || cacheMap.contains( fromUri ))
               {
                  // The byte counts are narrowed to int for the progress bar, so they are only
                  // meaningful below Integer.MAX_VALUE bytes.
                  final long progress = intent.getLongExtra( "com.torrafen.eske.extra.PROGRESS_BYTES", 0 );
                  final long total = intent.getLongExtra( "com.torrafen.eske.extra.TOTAL_BYTES", 0 );
                  final String path = intent.getStringExtra( "com.torrafen.eske.extra.TO_PATH" );

                  // Shows only the last path segment. For example, "dir/track.mp3" gives
                  // "track.mp3" and "dir\track.ogg" gives "track.ogg"; a path with no separator is
                  // shown whole, and a null path gives empty text.
                  String filename = "";
                  if (path != null)
                  {
                     int i = path.lastIndexOf( '/' );
                     if (i < 0)
                     {
                        i = path.lastIndexOf( '\\' );
                     }
                     if (i >= 0)
                     {
                        filename = path.substring( i + 1 );
                     }
                     else
                     {
                        filename = path;
                     }
                  }

                  Notification note = getNotificationBuilder().setContentText( filename )
                        .setProgress( (int)total, (int)progress, false ).build();
                  // Using the foreground notification's id updates that notification in place
                  // instead of posting a new one.
                  notificationManager.notify( R.id.audio_download_notification, note );
               }
            }
         }
         else if ("com.torrafen.eske.FileDownloader.broadcast.CANCELLED".equals( action ))
         {
            final String fromUri = intent.getStringExtra( "com.torrafen.eske.extra.FROM_URI" );

            if (fromUri != null && fromUri.length() > 0)
            {
               if (current || cacheMap.contains( fromUri ))
               {
                  // A cancelled download gets the CANCELLED status and frees its pending slot, but
                  // no broadcast is sent.
                  cacheMap.setStatus( fromUri, ItemStatus.CANCELLED );

                  boolean pending = current || isPending( fromUri );

                  if (pending)
                  {
                     if (pendingFiles != null)
                     {
                        pendingFiles.remove( fromUri );
                        if (pendingFiles.isEmpty())
                        {
                           pendingFiles = null;
                        }
                     }

                     activeDownloads--;

                     // if we are out of downloads, then stop being a foreground service and also save any cache changes
                     if (activeDownloads <= 0)
                     {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground( true );
                     }
                  }
               }
            }
         }
         else if ("com.torrafen.eske.FileDownloader.broadcast.ERROR".equals( action ))
         {
            final String fromUri = intent.getStringExtra( "com.torrafen.eske.extra.FROM_URI" );

            if (fromUri != null && fromUri.length() > 0)
            {
               if (current || cacheMap.contains( fromUri ))
               {
                  cacheMap.setStatus( fromUri, ItemStatus.ERROR );

                  // A supplied message is broadcast without a FILE extra; without one, a generic
                  // error is sent.
                  final String errorMessage = intent.getStringExtra( "com.torrafen.eske.extra.ERROR_MESSAGE" );
                  if (errorMessage != null && errorMessage.length() > 0)
                  {
                     Intent errorIntent = new Intent();

                     errorIntent.setAction( "com.torrafen.eske.AudioCache.broadcast.ERROR" );
                     errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
                     errorIntent.putExtra( "com.torrafen.eske.extra.ERROR_MESSAGE", errorMessage );

                     broadcastManager.sendBroadcast( errorIntent );
                  }
                  else
                  {
                     broadcastGenericError();
                  }

                  boolean pending = current || isPending( fromUri );

                  if (pending)
                  {
                     if (pendingFiles != null)
                     {
                        pendingFiles.remove( fromUri );
                        if (pendingFiles.isEmpty())
                        {
                           pendingFiles = null;
                        }
                     }

                     activeDownloads--;

                     // if we are out of downloads, then stop being a foreground service and also save any cache changes
                     if (activeDownloads <= 0)
                     {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground( true );
                     }
                  }
               }
            }
         }
      }

      /**
       * Sends the DOWNLOADING state to local listeners with the source URI and target path.
       */
      private void broadcastDownloading( String fromUri, String toPath )
      {
         Intent intent = new Intent();

         intent.setAction( "com.torrafen.eske.AudioCache.broadcast.DOWNLOADING" );
         intent.addCategory( Intent.CATEGORY_DEFAULT );
         intent.putExtra( "com.torrafen.eske.extra.FROM_URI", fromUri );
         intent.putExtra( "com.torrafen.eske.extra.TO_PATH", toPath );

         broadcastManager.sendBroadcast( intent );
      }

   }

}

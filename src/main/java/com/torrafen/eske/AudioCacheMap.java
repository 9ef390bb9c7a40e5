package com.torrafen.eske;

import android.net.Uri;

import com.torrafen.eske.CacheItem.ItemStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache map: track uri to CacheItem. Cached files live in one directory on external
 * storage and an item keeps only its file name there. An item counts as cached while it is pinned.
 * Every status change is told to statusListener. The map is written to and read from a cache map
 * file in the app's files dir (AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater), so the
 * entries are concurrent: a save may run while the service changes the map.
 */
public class AudioCacheMap {

    /** Told the result of deleting a cached file. */
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Concurrent so write can iterate while the service adds entries. Null keys are rejected, so
     * every method except contains needs a non-null key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    CacheManager.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Copies every entry of other into this map; other's entries replace this map's. */
    void mergeFrom(AudioCacheMap other) {
        // Only references are copied: both maps then share the same CacheItem objects, and a
        // change through one shows in the other.
        items.putAll(other.items);
    }

    boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    boolean isCached(String key) {
        return getItem(key).pinned;
    }

    /** The key's item, or a new empty item when the map has none. */
    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not stored, so setting its fields changes nothing; writes go through
        // item.
        return item != null ? item : CacheItem.empty();
    }

    /** Path of the key's cached file. A key with no entry is taken as a file name in the directory. */
    String getPath(String key) {
        CacheItem item = items.get(key);
        return new File(getDirectory(), item != null ? item.fileName : key).getPath();
    }

    /** A new path for the uri's file: its hash and its last path segment, e.g. "1a2b3c_song.mp3". */
    String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // E.g. a key whose hashCode is -1 and last segment "a b.mp3" gives "ffffffff_a_b.mp3".
        // With no last segment only the hash and "_" remain.
        name = Integer.toHexString(key.hashCode()) + "_" + (name != null ? name.replaceAll("[^\\w.-]", "_") : "");
        return new File(getDirectory(), name).getPath();
    }

    void registerPath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    String getDirectory() {
        // getExternalFilesDir returns null when shared storage is not available, and this line
        // then throws.
        return AndromoApplication.getAppContext().getExternalFilesDir("audio_cache").getPath();
    }

    ItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, ItemStatus status) {
        item(key).status = status;
        // The listener is told only after a status change; pin and progress changes are not
        // reported.
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        // Creates and stores the entry on the first write to a key.
        if (item == null) items.put(key, item = new CacheItem());
        return item;
    }

    /** Reads a map file written by write. */
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Each entry follows a true flag and a false flag ends the list. A file cut short
            // throws EOFException.
            while (in.readBoolean()) {
                CacheItem item = map.item(in.readUTF());
                item.fileName = in.readUTF();
                // valueOf throws IllegalArgumentException, not an IOException, for a name that is
                // not an ItemStatus.
                item.status = ItemStatus.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
            }
        }
        return map;
    }

    /** Writes each entry after a true flag, then a false flag. */
    void write(File file) throws IOException {
        // The fields must be written in the same order read takes them back.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                out.writeBoolean(true);
                out.writeUTF(e.getKey());
                // writeUTF needs non-null strings, so every entry needs a file name and a status
                // by the time it is written.
                out.writeUTF(item.fileName);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
            out.writeBoolean(false);
        }
    }
}

package com.torrafen.eske;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Keeps the decoded thumbnails by asset path, up to an eighth of the heap.
 */
final class BitmapLoader {

    private static BitmapLoader instance;

    /**
     * Capacity is in bytes, an eighth of the heap limit, e.g. 32 MiB for a 256 MiB heap, so sizeOf
     * must count bytes too.
     */
    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String path, BitmapDrawable drawable) {
                    return drawable.getBitmap().getByteCount();
                }
            };

    static synchronized BitmapLoader getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapLoader();
        }
        return instance;
    }

    /** The cached drawable of the asset, or null after starting the task that loads it. */
    BitmapDrawable getDrawable(String assetPath, ThumbnailLoadTask task) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable == null) {
            // An AsyncTask runs only once, so each miss needs a fresh task; on a hit the task is
            // never started.
            task.execute();
        }
        return drawable;
    }

    void put(String assetPath, BitmapDrawable drawable) {
        cache.put(assetPath, drawable);
    }
}

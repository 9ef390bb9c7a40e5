package com.torrafen.eske;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a photo asset off the main thread, scaled down to the cell size of its view, caches it
 * in BitmapLoader and shows it if the view still waits for this path (its tag).
 */
final class ThumbnailLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {

    private final ImageView view;
    private final String path;
    private final AssetManager assets;
    private final int size;

    ThumbnailLoadTask(ImageView view, String path) {
        this.view = view;
        this.path = path;
        assets = view.getContext().getAssets();
        // The layout params must hold a fixed pixel width. The sample size below is computed
        // against it.
        size = view.getLayoutParams().width;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size. The stream is consumed, so it is opened again
            // for the real decode.
            options.inJustDecodeBounds = true;
            try (InputStream in = assets.open(path)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // Halve while both sides stay at least the cell size.
            options.inSampleSize = 1;
            // For a 1600x1200 photo and a 300px cell: 2 gives 800x600 and 4 gives 400x300. 8 would
            // give 200 < 300, so inSampleSize stays 4.
            while (options.outWidth / (options.inSampleSize * 2) >= size
                    && options.outHeight / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream in = assets.open(path)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                // null when the asset is not a decodable image. Nothing is then cached or shown.
                return bitmap == null ? null : new BitmapDrawable(view.getResources(), bitmap);
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        if (drawable == null) {
            return;
        }
        // Cached even if the view has moved on, so a later bind of this path finds it.
        BitmapLoader.getInstance(view.getContext()).put(path, drawable);
        // Recycled views are retagged, so a view now waiting for another path keeps its image.
        if (path.equals(view.getTag())) {
            view.setImageDrawable(drawable);
        }
    }
}

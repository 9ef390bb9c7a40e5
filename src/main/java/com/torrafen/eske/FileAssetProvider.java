package com.torrafen.eske;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Serves the app's assets read-only: content://com.torrafen.eske.provider.FileAssetProvider/
 * followed by the asset path. It has no table, so query, insert, update and delete do nothing.
 */
public class FileAssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            // The leading slash of the uri path is dropped, e.g. /img/a.jpg opens asset img/a.jpg.
            // openFd needs the asset stored uncompressed.
            return getContext().getAssets().openFd(uri.getPath().substring(1));
        } catch (IOException e) {
            // Any read failure becomes FileNotFoundException, the only checked exception this
            // signature allows.
            throw new FileNotFoundException(uri.toString());
        }
    }

    /** The MIME type from the file extension, e.g. image/jpeg for .jpg. */
    @Override
    public String getType(Uri uri) {
        // Null when the extension is unknown.
        return URLConnection.guessContentTypeFromName(uri.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}

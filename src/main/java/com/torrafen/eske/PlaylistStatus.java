package com.torrafen.eske;

/**
 * Status of Audio492699_PlaylistManager, stored by name in its SharedPreferences and sent with its
 * ERROR and PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant stops it matching values already saved.
     */
    UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, SAVED, ERROR_SAVING,
    CANCELLED_LOADING, CANCELLED_EXPANDING, EXPANDED, ERROR_EXPANDING
}

package com.torrafen.eske;

/**
 * Told which grid position was tapped.
 */
interface PhotoClickListener {
    /**
     * A single method, so a lambda can serve as the listener.
     */
    void openPhotoDetail(int position);
}

package com.torrafen.eske;

/**
 * How audio screens play their tracks. Only streaming from the track's source exists.
 */
public enum PlayerType {
    /**
     * This is the only constant, so a switch over PlayerType has one case.
     */
    STREAM
}

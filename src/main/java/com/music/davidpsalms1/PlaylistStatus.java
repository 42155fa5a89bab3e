/*
 * Names each stage of loading, expanding and saving a playlist, with its in-progress, outcome,
 * error and cancelled states; saving has no cancelled state.
 */
package com.music.davidpsalms1;

/**
 * The states the PlaylistManager passes through; their names are stored in its preferences and
 * sent in its broadcasts.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

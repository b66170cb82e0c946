package com.lansarex.hasdev;

/**
 * The status of Audioplayer_1601479653_935b39768e_PlaylistManager's last load, expand or save.
 */
public enum PlaylistStatus {
    /**
     * Broadcasts carry the status as the constant's name in text, so renaming a constant changes
     * what receivers read.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

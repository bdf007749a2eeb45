package com.jaldelio.abuchaarikhwan;

/**
 * The step a playlist manager is at, as it stores it under STATUS and sends it in its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Each step (loading, expanding, saving) ends in a success, error or cancelled value.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

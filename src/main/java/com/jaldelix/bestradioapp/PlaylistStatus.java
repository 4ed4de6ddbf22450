package com.jaldelix.bestradioapp;

/**
 * Where a playlist manager's load, expand or save request stands. Stored by name in shared
 * preferences and in broadcasts, so the constant names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

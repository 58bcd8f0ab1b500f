package com.belletix.musikrelaksasioffline;

/**
 * State of a playlist manager job. The names are persisted in the manager's preferences and sent
 * in its broadcasts, so they must not change.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have a running state followed by their outcome states.
     */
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

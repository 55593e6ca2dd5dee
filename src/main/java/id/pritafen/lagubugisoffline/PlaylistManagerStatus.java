package id.pritafen.lagubugisoffline;

/**
 * Progress and outcome of a playlist manager's LOAD, EXPAND and SAVE actions, stored by name in
 * Shared Preferences and sent with the managers' broadcasts.
 */
public enum PlaylistManagerStatus {
    /**
     * Saved by name, so renaming a constant stops saved names from matching.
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

package com.ixbetor.soudais;

/**
 * Status of the playlist manager's last load, expansion or save, persisted so the screen can read it.
 */
public enum LoadStatus {
	/**
	 * Loading and expansion each have a running state, outcomes and a cancelled state. Saving has
	 * no cancelled state.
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

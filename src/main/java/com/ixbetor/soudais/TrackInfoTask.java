package com.ixbetor.soudais;

/**
 * A track-info fetch in progress, as the screen keeps it: any of the metadata tasks.
 */
interface TrackInfoTask {
	/**
	 * This matches AsyncTask.cancel, so the tasks implement it with no code of their own.
	 */
	boolean cancel(boolean mayInterruptIfRunning);
}

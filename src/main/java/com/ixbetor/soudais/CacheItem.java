package com.ixbetor.soudais;

/**
 * What the audio cache knows of one track: its status, whether its file is complete, where that
 * file is and the progress kept for it.
 */
public class CacheItem
{
	public enum Status
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}
	
	/**
	 * These defaults are what getItem gives for an unknown path: NONE, not completed, empty file
	 * path, progress 0.
	 */
	public Status status = Status.NONE;
	public boolean completed;
	String filePath = "";
	int progress;
	
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}

package com.ixbetor.soudais;

/**
 * The audio cache as its users see it: one CacheItem per track url (or progress key), with the
 * track's cached file, status and progress.
 */
public interface AudioCacheStore
{
	interface StatusListener
	{
		/**
		 * In AudioCacheMap this is called only when a status really changes.
		 */
		void onStatusChanged(String path, CacheItem.Status status);
	}
	
	/**
	 * In AudioCacheMap this never returns null; an unknown path gives an empty item.
	 */
	CacheItem getItem(String path);
	
	String getCacheDirPath();
	
	void setStatusListener(StatusListener listener);
	
	void setProgress(String path, int progress);
	
	void setProgressStatus(String path, int progress, CacheItem.Status status);
	
	void setStatus(String path, CacheItem.Status status);
	
	void setFilePath(String path, String filePath);
	
	void setCompleted(String path, boolean completed);
	
	boolean hasItem(String path);
	
	boolean isCached(String path);
	
	CacheItem.Status getStatus(String path);
	
	String getFilePath(String path);
	
	/**
	 * Only the file name; createFilePath puts it under getCacheDirPath().
	 */
	String getFileName(String url);
	
	String createFilePath(String path);
}

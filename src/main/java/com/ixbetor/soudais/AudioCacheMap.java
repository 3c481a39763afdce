package com.ixbetor.soudais;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache itself: a CacheItem per track url (or progress key), kept in memory; the files
 * live in a folder on external storage. Setting anything for an unknown path adds it, and each
 * status change reaches the listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	/**
	 * Concurrent because CacheSyncTask and the saver work on it off the main thread.
	 */
	final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	private StatusListener statusListener;
	
	/**
	 * Creates the entry on a miss; read methods go through getItem and never add entries.
	 */
	private CacheItem item(String path)
	{
		CacheItem item = items.get(path);
		if (item == null)
		{
			item = new CacheItem();
			items.put(path, item);
		}
		return item;
	}
	
	@Override
	public CacheItem getItem(String path)
	{
		CacheItem item = items.get(path);
		// An unknown path gets a new empty item that is not stored, so changes made to it are
		// lost.
		return item != null ? item : CacheItem.empty();
	}
	
	@Override
	public String getCacheDirPath()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.ixbetor.soudais/cache").getPath();
	}
	
	@Override
	public void setStatusListener(StatusListener listener)
	{
		statusListener = listener;
	}
	
	@Override
	public void setProgress(String path, int progress)
	{
		item(path).progress = progress;
	}
	
	@Override
	public void setProgressStatus(String path, int progress, CacheItem.Status status)
	{
		setProgress(path, progress);
		setStatus(path, status);
	}
	
	@Override
	public void setStatus(String path, CacheItem.Status status)
	{
		CacheItem item = item(path);
		// The listener hears only real changes; setting the same status twice calls it once.
		if (item.status != status)
		{
			item.status = status;
			// Read once, so the null check and the call use the same listener.
			StatusListener listener = statusListener;
			if (listener != null)
			{
				listener.onStatusChanged(path, status);
			}
		}
	}
	
	@Override
	public void setFilePath(String path, String filePath)
	{
		item(path).filePath = filePath;
	}
	
	@Override
	public void setCompleted(String path, boolean completed)
	{
		item(path).completed = completed;
	}
	
	@Override
	public boolean hasItem(String path)
	{
		return items.containsKey(path);
	}
	
	@Override
	public boolean isCached(String path)
	{
		return getItem(path).completed;
	}
	
	@Override
	public CacheItem.Status getStatus(String path)
	{
		return getItem(path).status;
	}
	
	@Override
	public String getFilePath(String path)
	{
		return getItem(path).filePath;
	}
	
	@Override
	public String getFileName(String url)
	{
		// The url's hash keeps apart tracks whose urls end in the same name.
		String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
		return Integer.toHexString(url.hashCode()) + "_" + name;
	}
	
	@Override
	public String createFilePath(String path)
	{
		return getCacheDirPath() + "/" + getFileName(path);
	}
	
	// defined by Parcelable: the items travel, the listener does not
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// A copy, so the count written matches the entries written even if the map changes
		// meanwhile.
		Map<String, CacheItem> snapshot = new HashMap<>(items);
		out.writeInt(snapshot.size());
		for (Map.Entry<String, CacheItem> entry : snapshot.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.status.name());
			out.writeInt(item.completed ? 1 : 0);
			out.writeString(item.filePath);
			out.writeInt(item.progress);
		}
	}
	
	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap();
			// The reads must match writeToParcel's order. The new map has no listener, so
			// setStatus notifies no one.
			for (int count = in.readInt(); count > 0; --count)
			{
				String path = in.readString();
				map.setStatus(path, CacheItem.Status.valueOf(in.readString()));
				map.setCompleted(path, in.readInt() != 0);
				map.setFilePath(path, in.readString());
				map.setProgress(path, in.readInt());
			}
			return map;
		}
		
		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}

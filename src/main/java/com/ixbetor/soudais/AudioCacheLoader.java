/*
 * An IntentService that, on its worker thread, reads the file named by the FILENAME extra: a
 * count, then for each item its path, status name, completed flag, file path and progress, in
 * AudioCacheSaver's order. It always broadcasts the file name, with LOADED and the cache, or ERROR
 * without it.
 */
package com.ixbetor.soudais;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file written by AudioCacheSaver from the app's files and broadcasts the
 * cache; a file not written yet gives an empty cache.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String file = intent.getStringExtra("com.acmeaudio.soudais.extra.FILENAME");
		AudioCacheMap cache = new AudioCacheMap();
		String action = "com.acmeaudio.soudais.AudioCacheLoader.broadcast.LOADED";
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(file))))
		{
			// A count of zero or less leaves the cache empty.
			for (int count = in.readInt(); count > 0; --count)
			{
				String path = in.readUTF();
				// An unknown status name makes valueOf throw IllegalArgumentException, and a
				// truncated file throws EOFException; either turns the result into ERROR.
				cache.setStatus(path, CacheItem.Status.valueOf(in.readUTF()));
				cache.setCompleted(path, in.readBoolean());
				cache.setFilePath(path, in.readUTF());
				cache.setProgress(path, in.readInt());
			}
		} catch (FileNotFoundException e)
		{
			// nothing saved yet
		} catch (IOException | IllegalArgumentException e)
		{
			action = "com.acmeaudio.soudais.AudioCacheLoader.broadcast.ERROR";
		}
		Intent notify = new Intent(action);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra("com.acmeaudio.soudais.extra.FILENAME", file);
		// On ERROR, entries read before the failure are dropped.
		if (action.endsWith("LOADED"))
		{
			notify.putExtra("com.acmeaudio.soudais.extra.AUDIO_CACHE", cache);
		}
		sendBroadcast(notify);
	}
}

package com.ixbetor.soudais;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the audio cache it is given to a file in the app's files: the number of items, then each
 * item's path, status, completed flag, file path and progress. AudioCacheLoader reads it back.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String file = intent.getStringExtra("com.acmeaudio.soudais.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.acmeaudio.soudais.extra.AUDIO_CACHE");
		String action = "com.acmeaudio.soudais.AudioCacheSaver.broadcast.SAVED";
		// MODE_PRIVATE replaces any existing file.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(file, MODE_PRIVATE))))
		{
			// A copy, so the count written matches the entries written.
			Map<String, CacheItem> items = new HashMap<>(cache.items);
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				// The field order must match AudioCacheLoader's reads.
				out.writeUTF(item.status.name());
				out.writeBoolean(item.completed);
				// A string whose encoded form exceeds 65535 bytes makes writeUTF throw an
				// IOException, which ends in ERROR.
				out.writeUTF(item.filePath);
				out.writeInt(item.progress);
			}
		} catch (IOException | IllegalArgumentException e)
		{
			action = "com.acmeaudio.soudais.AudioCacheSaver.broadcast.ERROR";
		}
		Intent notify = new Intent(action);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra("com.acmeaudio.soudais.extra.FILENAME", file);
		sendBroadcast(notify);
	}
}

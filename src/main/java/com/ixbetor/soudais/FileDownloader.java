package com.ixbetor.soudais;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads a url over HTTP into a file, one intent at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL intent for a url stops its download, running or queued.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.acmeaudio.soudais.FileDownloader.action.CANCEL";
	/**
	 * Applies both to connecting and to each read.
	 */
	private static final int TIMEOUT_MILLIS = 30000;
	
	/**
	 * Added on the main thread when CANCEL arrives, read by the worker; the CANCEL intent's own turn
	 * in the queue, after every download of the url it stopped, removes it.
	 */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs at once on the main thread, so the flag reaches a download that is
		// already running; onHandleIntent takes intents one at a time.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelledUris.add(intent.getStringExtra("com.acmeaudio.soudais.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String from = intent.getStringExtra("com.acmeaudio.soudais.extra.FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			// After removal, a download of the url queued after this CANCEL runs normally.
			cancelledUris.remove(from);
			return;
		}
		String toPath = intent.getStringExtra("com.acmeaudio.soudais.extra.TO_PATH");
		Intent notify = new Intent();
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra("com.acmeaudio.soudais.extra.FROM_URI", from);
		notify.putExtra("com.acmeaudio.soudais.extra.TO_PATH", toPath);
		notify.putExtra("com.acmeaudio.soudais.extra.AUTOPLAY", intent.getBooleanExtra("com.acmeaudio.soudais.extra.AUTOPLAY", false));
		// Without overwrite the download goes to a side file, so a file already at the target is
		// replaced only by a complete one.
		File target = new File(toPath);
		// For example, "/x/a.mp3" downloads to "/x/a.mp3.part" and is renamed on success. With
		// overwrite, an error or cancel deletes the target itself.
		File file = intent.getBooleanExtra("com.acmeaudio.soudais.extra.OVERWRITE", false) ? target : new File(toPath + ".part");
		String error;
		try
		{
			error = download(intent, from, file, notify);
		} catch (IOException e)
		{
			error = e.toString();
		}
		// Cancellation is checked first, so a cancelled download reports CANCELLED even if it also
		// failed.
		if (cancelledUris.contains(from))
		{
			file.delete();
			notify.setAction("com.acmeaudio.soudais.FileDownloader.broadcast.CANCELLED");
		} else if (error != null || (file != target && !file.renameTo(target)))
		{
			file.delete();
			notify.setAction("com.acmeaudio.soudais.FileDownloader.broadcast.ERROR");
			notify.putExtra("com.acmeaudio.soudais.extra.ERROR_MESSAGE", error);
		} else
		{
			notify.setAction("com.acmeaudio.soudais.FileDownloader.broadcast.DOWNLOADED");
		}
		sendBroadcast(notify);
	}
	
	/**
	 * Copies the response body into the file until it ends or the url is cancelled; returns why a
	 * response was refused, or null.
	 */
	private String download(Intent intent, String from, File file, Intent notify) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("Accept", intent.getStringExtra("com.acmeaudio.soudais.extra.ACCEPT_HEADER"));
			// Reading the content type sends the request, so the Accept header must be set before
			// it. A null type becomes "null"; "Audio/MPEG; charset=x" gives "audio/mpeg".
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.acmeaudio.soudais.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(type))
			{
				return "Unacceptable content type: " + type;
			}
			// Throws an IOException for error statuses (400 and up), which the caller turns into
			// ERROR.
			InputStream in = connection.getInputStream();
			// DOWNLOADING is sent only once the body is open; refused types and failed connections
			// never send it.
			sendBroadcast(new Intent(notify).setAction("com.acmeaudio.soudais.FileDownloader.broadcast.DOWNLOADING"));
			try (OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				int count;
				// Cancellation is checked before each read of up to 8192 bytes. A cancelled copy
				// still returns null; the caller checks for cancellation.
				while (!cancelledUris.contains(from) && (count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			return null;
		} finally
		{
			// Disconnects on every path, including the early return for a refused type.
			connection.disconnect();
		}
	}
}

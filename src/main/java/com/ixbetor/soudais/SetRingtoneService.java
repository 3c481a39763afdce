/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent opens the
 * track, either from the assets under its folder or from its url, and passes the stream to store.
 * store copies the track and returns its media store row, which is then set as the default for the
 * requested type. The outcome is reported only by a broadcast in CATEGORY_DEFAULT, so callers must
 * listen for it.
 */
package com.ixbetor.soudais;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the shared
 * folder for that type, registers it with the media store as that type and sets it as the default,
 * then broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix for the extra names and both broadcast actions, e.g. PREFIX + "ERROR".
	 */
	private static final String PREFIX = "com.ixbetor.soudais.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// When the intent gives no type, the ringtone type is used.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = PREFIX + "RINGTONE_SET";
		// Any failure turns the result into ERROR, and the broadcast is sent either way. This
		// includes a missing item extra, whose null throws at isAsset, and a media store that
		// refuses the row.
		try {
			InputStream in = item.isAsset() ?
					getAssets().open(folder + "/" + item.url) :
					new URL(item.url).openStream();
			// The inner finally closes the source stream even when store throws; copy closes only
			// the destination stream.
			try {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
			} finally {
				in.close();
			}
		} catch (IOException | RuntimeException ex) {
			ex.printStackTrace();
			result = PREFIX + "ERROR";
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/** Copies the track into the type's shared folder and gives its media store address. */
	private Uri store(InputStream in, AudioItem item, int type) throws IOException {
		// Alarm and notification types get their own folders; any other type value goes to
		// Ringtones.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
				type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
				Environment.DIRECTORY_RINGTONES;
		// The file name is the url's last segment, e.g. "sounds/bell.mp3" gives "bell.mp3", and
		// its extension also sets the MIME type.
		String name = Uri.parse(item.url).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Shared storage is written through the media store.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			// From Q on, the row is inserted first and the bytes are written into the stream the
			// resolver opens for that row.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = resolver.insert(table, values);
			copy(in, resolver.openOutputStream(uri));
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			String path = new File(dir, name).getAbsolutePath();
			copy(in, new FileOutputStream(path));
			values.put(MediaStore.MediaColumns.DATA, path);
			// Removes any earlier row for the same path, so inserting the overwritten file again
			// does not leave two entries for it.
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
			uri = resolver.insert(table, values);
		}
		// insert gives null when the provider refuses the row; throwing here turns that into the
		// ERROR broadcast.
		if (uri == null) {
			throw new IOException("The media store did not take " + name);
		}
		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}

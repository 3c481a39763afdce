package com.ixbetor.soudais;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
	private static final String PREFIX = "com.ixbetor.soudais.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = PREFIX + "RINGTONE_SET";
		try {
			File file = copy(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item, type));
		} catch (IOException | RuntimeException ex) {
			ex.printStackTrace();
			result = PREFIX + "ERROR";
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	private File copy(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
				type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
				Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
		InputStream in = item.isAsset() ?
				getAssets().open(folder + "/" + item.url) :
				new URL(item.url).openStream();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	private Uri register(File file, AudioItem item, int type) throws IOException {
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(path));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		// A file set before is registered again, with the new type.
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		Uri uri = getContentResolver().insert(table, values);
		if (uri == null) {
			throw new IOException("The media store did not take " + path);
		}
		return uri;
	}
}

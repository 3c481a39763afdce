package com.ixbetor.soudais;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file by its url. The result carries the tags in an AudioItem's title,
 * artist, album and year, each null when the file has none or cannot be read.
 */
public class FileMetadataTask extends AsyncTask<String, Void, AudioItem> implements TrackInfoTask {
	private final FileTaskCallback callback;

	public FileMetadataTask(FileTaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioItem doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The headers overload of setDataSource is the one for remote urls. The map is empty,
			// so no extra headers are sent.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException ex) {
			return new AudioItem();
		} finally {
			// This runs on both paths, so the retriever is freed even when reading fails.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(AudioItem tags) {
		callback.onTags(tags);
	}

	static AudioItem readTags(MediaMetadataRetriever retriever) {
		AudioItem tags = new AudioItem();
		tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return tags;
	}

	/**
	 * A failed release is only logged, so it never replaces the tags already read.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}

/*
 * On a background thread, points a MediaMetadataRetriever at the descriptor's byte range and reads
 * the tags through FileMetadataTask.readTags. The retriever is always released and the descriptor
 * always closed. onPostExecute hands the item to the callback on the main thread.
 */
package com.ixbetor.soudais;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the assets, through its open descriptor, which it closes.
 */
public class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, AudioItem>
		implements TrackInfoTask {
	private final FileTaskCallback callback;

	public AssetMetadataTask(FileTaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
		// Only the first descriptor is read.
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
			return FileMetadataTask.readTags(retriever);
		} catch (RuntimeException ex) {
			// A failed read gives an empty AudioItem, so the callback never receives null.
			return new AudioItem();
		} finally {
			FileMetadataTask.release(retriever);
			try {
				descriptor.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(AudioItem tags) {
		callback.onTags(tags);
	}
}

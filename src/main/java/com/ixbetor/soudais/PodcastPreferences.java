/*
 * Reads the saved playback source from the player's private preferences, falling back to STREAM
 * when none is saved.
 */
package com.ixbetor.soudais;

import android.content.Context;

/**
 * The player's preferences.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlaybackSource getPlaybackSource(Context context) {
		return PlaybackSource.valueOf(context.getSharedPreferences("com.ixbetor.soudais.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYBACK_SOURCE", PlaybackSource.STREAM.name()));
	}
}

package com.ixbetor.soudais;

/**
 * Shows a file's tags in the screen's track-info dialog, in place of the progress dialog. A tag the
 * file lacks is taken from the item itself.
 */
public class FileTaskCallback {
	private final Audio33216 activity;
	private final AudioItem item;

	public FileTaskCallback(Audio33216 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * The pending fetch is cleared and the progress dialog removed before the info dialog opens,
	 * so a later request starts fresh.
	 */
	void onTags(AudioItem tags) {
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.removeDialog(3);
		activity.trackInfoTitle = tags.title != null ? tags.title : item.title;
		activity.trackInfoArtist = tags.artist != null ? tags.artist : item.artist;
		activity.trackInfoAlbum = tags.album != null ? tags.album : item.album;
		activity.trackInfoYear = tags.year != null ? tags.year : item.year;
		// A file has no stream title, so this is emptied rather than left from an earlier stream.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}

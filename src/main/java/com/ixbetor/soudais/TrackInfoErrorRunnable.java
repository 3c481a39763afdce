package com.ixbetor.soudais;

/**
 * Shown when a track's file could not be opened: the track-info dialog with what the item itself
 * knows.
 */
public class TrackInfoErrorRunnable implements Runnable {
	private final FileTaskCallback callback;

	public TrackInfoErrorRunnable(Audio33216 activity, AudioItem item) {
		callback = new FileTaskCallback(activity, item);
	}

	@Override
	public void run() {
		// An item with every tag null makes each tag fall back to the item's own value.
		callback.onTags(new AudioItem());
	}
}

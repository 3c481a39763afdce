package com.ixbetor.soudais;

/**
 * Shows a live stream's status in the screen's track-info dialog. A status page that gave nothing
 * is remembered, so the next look at that stream shows its own info without fetching.
 */
public class UrlTaskCallback {
	private final Audio33216 activity;
	private final AudioItem item;

	public UrlTaskCallback(Audio33216 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * A null result records this stream's URL in lastBadHtml, and the dialog still opens, with
	 * empty metadata instead of nothing.
	 */
	void onMetadata(StreamMetadata metadata) {
		if (metadata == null) {
			activity.lastBadHtml = item.url;
			metadata = StreamMetadata.empty();
		}
		activity.showTrackInfo(item, metadata);
	}
}

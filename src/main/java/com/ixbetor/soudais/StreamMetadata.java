package com.ixbetor.soudais;

/**
 * What a stream server's status page (/7.html) tells of a live stream: one comma-separated line of
 * current listeners, status (1 online, 0 offline), peak, maximum and unique listeners, bitrate and
 * the song playing.
 */
public class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata();

	public int currentListeners;
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	/**
	 * The title is empty rather than null, so callers can use it directly.
	 */
	String streamTitle = "";

	/** Stands for no metadata; compared by identity. */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	public String getStreamTitle() {
		return streamTitle;
	}
}

package com.ixbetor.soudais;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. Asset tracks name a file under the playlist's asset folder; the others
 * name an address.
 */
public class AudioItem implements Parcelable {
	/**
	 * Where a track comes from; read from the track type (its name, in any case).
	 */
	public enum Source {
		ASSET,
		URL,
		STREAM;

		/** A live stream has no end and no file to keep. */
		public boolean isLive() {
			return this == STREAM;
		}
	}

	public String title;
	public String url;
	public String album;
	public String artist;
	public String year;
	public String description;
	public Source source = Source.URL;

	public AudioItem() {
	}

	/**
	 * Must read in writeToParcel's order; an unknown source name throws IllegalArgumentException.
	 */
	private AudioItem(Parcel in) {
		title = in.readString();
		url = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		description = in.readString();
		source = Source.valueOf(in.readString());
	}

	/** Remote tracks show their address beside the title. */
	public boolean showsUrl() {
		return source != Source.ASSET;
	}

	/** A remote file that can be kept in the cache; live streams and assets cannot. */
	public boolean isDownloadable() {
		return source == Source.URL;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	public static boolean isSameItem(AudioItem a, AudioItem b) {
		// Two nulls count as the same item; null against an item does not.
		return Objects.equals(a, b);
	}

	public static AudioItem emptyItem() {
		AudioItem item = new AudioItem();
		// Empty strings rather than null, so title and url checks need no null test.
		item.title = "";
		item.url = "";
		return item;
	}

	/** Trims the address and drops trailing slashes, so two spellings of one source compare equal. */
	public static String normalizeUrl(String url) {
		String normalized = url.trim();
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) return false;
		AudioItem other = (AudioItem)o;
		// Only source, url and title count; album, artist, year and description are ignored.
		// hashCode must use the same three fields.
		return source == other.source && Objects.equals(url, other.url) && Objects.equals(title, other.title);
	}

	@Override
	public int hashCode() {
		return Objects.hash(source, url, title);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(url);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(description);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

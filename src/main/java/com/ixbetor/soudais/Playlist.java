package com.ixbetor.soudais;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen with their play order and cursor. The id names the screen's asset folder
 * before its first slash.
 */
public class Playlist {
	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum ExpansionTrigger {AUTOMATIC}

	public enum AdvanceReason {MANUAL, TRACK_END}

	/** Shared by every shuffle; made by prepare. */
	private static Random random;

	List<AudioItem> items = new ArrayList<>();
	List<AudioItem> shuffledItems = new ArrayList<>();
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	String folder;
	String id;
	String name;
	String description;
	String album;
	String artist;
	String genre;
	/**
	 * -1 means no current track; getItem and currentItem then give null.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	/**
	 * Takes the playlist a store has loaded.
	 */
	public Playlist(PlaylistStore store, Context context) {
		JSONObject json = store.json;
		id = json.optString("id", null);
		name = json.optString("name", null);
		description = json.optString("description", null);
		album = json.optString("album", null);
		artist = json.optString("artist", null);
		genre = json.optString("genre", null);
		folder = json.optString("folder", null);
		// An absent key keeps the default, SEQUENTIAL or OFF. An unknown stored name throws
		// IllegalArgumentException.
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
		items = store.items;
		shuffledItems = new ArrayList<>();
		// The stored order holds indices into items, so each shuffled entry is the same instance
		// as its track.
		JSONArray order = json.optJSONArray("shuffledOrder");
		for (int i = 0; order != null && i < order.length(); ++i) {
			shuffledItems.add(items.get(order.optInt(i)));
		}
		// -1 when absent, meaning no current track.
		currentIndex = json.optInt("currentIndex", -1);
	}

	/**
	 * Makes the random source that shuffles use, once.
	 */
	static void prepare() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * The screen saves its playlist as its class's simple name + "_playlist.json".
	 */
	static boolean hasSavedPlaylist(Context context) {
		// The name comes from the context's runtime class. For example, an Audio33216 context
		// looks for "Audio33216_playlist.json" among the app's private files.
		return context.getFileStreamPath(
				context.getClass().getSimpleName() + "_playlist.json").exists();
	}

	public void shuffle() {
		prepare();
		// A copy is shuffled, so items keeps its order and the cursor stays an index into it.
		shuffledItems = new ArrayList<>(items);
		Collections.shuffle(shuffledItems, random);
	}

	/**
	 * The same list: the same id, whatever instance holds it.
	 */
	public boolean matches(Playlist other) {
		// Playlists without an id never match, not even themselves.
		return other != null && id != null && id.equals(other.id);
	}

	public int size() {
		return items.size();
	}

	public boolean hasItem(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return hasItem(index) ? items.get(index) : null;
	}

	public int currentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem currentItem() {
		return getItem(currentIndex);
	}

	public boolean isPlayable(int index) {
		AudioItem item = getItem(index);
		// A track with a null or empty url cannot be played.
		return item != null && item.url != null && item.url.length() > 0;
	}

	/**
	 * The key under which the cache keeps a track's progress: its address.
	 */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/** The tracks in the order they play. */
	private List<AudioItem> playOrder() {
		// A shuffle order whose size differs from items is not used; items plays in its own order.
		return shuffleMode == ShuffleMode.SHUFFLE && shuffledItems != null &&
				shuffledItems.size() == items.size() ? shuffledItems : items;
	}

	/**
	 * Moves the cursor to the previous track in play order; the first stays, or wraps to the last
	 * when all tracks repeat.
	 */
	public boolean previous() {
		List<AudioItem> order = playOrder();
		// indexOf finds the first equal track. With no current track this gives -2, which leads to
		// the first track, or the last under ALL_TRACKS.
		int position = order.indexOf(currentItem()) - 1;
		if (position < 0) {
			position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
		}
		// An empty list without ALL_TRACKS ends here, and nothing moves.
		if (position >= order.size()) return false;
		// The cursor is always an index into items, whatever the play order.
		currentIndex = items.indexOf(order.get(position));
		return true;
	}

	/**
	 * Moves the cursor to the next track in play order. At a track's end ONE_TRACK stays on it;
	 * after the last track ALL_TRACKS wraps, and otherwise it returns false and the cursor stays.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) return false;
		// ONE_TRACK repeats only at a track's end; a manual skip still moves on. With no current
		// track the cursor goes to the first track.
		if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		List<AudioItem> order = playOrder();
		// No current track gives -1 + 1 = 0, the first track in play order.
		int position = order.indexOf(currentItem()) + 1;
		if (position >= order.size()) {
			// The cursor stays on the last track.
			if (repeatMode != RepeatMode.ALL_TRACKS) return false;
			position = 0;
		}
		currentIndex = items.indexOf(order.get(position));
		return true;
	}

	/**
	 * Builds a playlist from the four track arrays of a screen. The screen adds them as they are;
	 * the manager expands them in the background, where a cancel stops it between tracks.
	 */
	public static class PlaylistExpander {
		public enum ExpanderState {CREATED, EXPANDING, PROMISE, EXPANDED, CANCELLED}

		String key;
		String name;
		ExpansionTrigger expansionTrigger;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String owner;
		/**
		 * volatile, so a cancel from another thread is seen by the loop in addTracks.
		 */
		volatile ExpanderState state = ExpanderState.CREATED;
		String description;
		String album;
		String artist;
		String genre;
		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.key = id;
			this.name = name;
		}

		/**
		 * Each track's type names its source (asset, url or stream).
		 */
		public void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The four arrays are read by the same index and must be at least as long as files.
			// The cancel is checked before each track, so tracks already added are kept. The type
			// is upper-cased and matched to a Source name; an unknown name throws
			// IllegalArgumentException.
			for (int i = 0; i < files.length && !isCancelled(); ++i) {
				AudioItem item = new AudioItem();
				item.url = files[i];
				item.title = titles[i];
				item.description = descriptions[i];
				item.source = AudioItem.Source.valueOf(types[i].toUpperCase());
				items.add(item);
			}
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = ExpanderState.EXPANDING;
			addTracks(files, titles, descriptions, types);
			// A cancel during adding leaves CANCELLED instead of EXPANDED.
			if (!isCancelled()) {
				state = ExpanderState.EXPANDED;
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = key;
			playlist.name = name;
			// For example, id "jazz/best" gives folder "jazz". An id without a slash gives a null
			// folder.
			playlist.folder = key != null && key.contains("/") ? key.substring(0, key.indexOf('/')) : null;
			playlist.description = description;
			playlist.album = album;
			playlist.artist = artist;
			playlist.genre = genre;
			// This copies the tracks, so later additions to the expander do not reach the built
			// playlist.
			playlist.items = new ArrayList<>(items);
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The list is shuffled once here; the cursor is left at -1.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file with the time it was written.
	 */
	public static class PlaylistStore {
		public enum StoreState {LOADING, WRITING, DONE, FAILED, CANCELLED}

		/**
		 * volatile, so a CANCELLED set from another thread stops the loops in load.
		 */
		volatile StoreState state;
		long timestamp;
		private JSONObject json;
		private List<AudioItem> items;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			// JSONObject.put with a null value leaves the key out, and load reads an absent key
			// back as null.
			json = new JSONObject();
			try {
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("description", playlist.description);
				json.put("album", playlist.album);
				json.put("artist", playlist.artist);
				json.put("genre", playlist.genre);
				json.put("folder", playlist.folder);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject()
							.put("title", item.title)
							.put("url", item.url)
							.put("album", item.album)
							.put("artist", item.artist)
							.put("year", item.year)
							.put("description", item.description)
							.put("source", item.source.name()));
				}
				json.put("items", tracks);
				JSONArray order = new JSONArray();
				// The shuffle order is kept as indices into items, so each track is written only
				// once.
				for (AudioItem item : playlist.shuffledItems) {
					order.put(playlist.items.indexOf(item));
				}
				json.put("shuffledOrder", order);
			} catch (JSONException ex) {
				throw new IllegalStateException(ex);
			}
		}

		/**
		 * Throws FileNotFoundException when there is no such file. A cancel stops the reading of
		 * the tracks and leaves the state CANCELLED.
		 */
		public void load(Context context, String fileName) throws IOException {
			state = StoreState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(fileName)) {
				byte[] buffer = new byte[4096];
				// A cancel stops reading early. The partial text then fails to parse and is
				// rethrown below, with the state kept CANCELLED.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			}
			try {
				// The text is decoded only once all bytes are in, so a multi-byte character split
				// across two reads stays whole.
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp fails to load.
				timestamp = json.getLong("timestamp");
				items = new ArrayList<>();
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length() && !isCancelled(); ++i) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem();
					item.title = track.optString("title", null);
					item.url = track.optString("url", null);
					item.album = track.optString("album", null);
					item.artist = track.optString("artist", null);
					item.year = track.optString("year", null);
					item.description = track.optString("description", null);
					// Every track must have a source. An unknown name throws
					// IllegalArgumentException, which is caught below.
					item.source = AudioItem.Source.valueOf(track.getString("source"));
					items.add(item);
				}
			} catch (JSONException | IllegalArgumentException ex) {
				// A cancel wins over FAILED.
				if (!isCancelled()) state = StoreState.FAILED;
				throw new IOException(ex);
			}
			// After a cancel, items holds only the tracks read before it.
			if (!isCancelled()) state = StoreState.DONE;
		}

		public boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		public void write(DataOutputStream stream) throws IOException {
			// The write time goes into the JSON itself, so a later load reads the time of the last
			// write.
			timestamp = System.currentTimeMillis();
			try {
				json.put("timestamp", timestamp);
			} catch (JSONException ex) {
				throw new IOException(ex);
			}
			// The stream is neither flushed nor closed here.
			stream.write(json.toString().getBytes("UTF-8"));
		}
	}
}

/*
 * Checks the playlist manager service and the playlist's own order rules: loading a saved file by
 * its age, expanding tracks from resource arrays, saving, cancelling and the stored status, then
 * how the screen chooses between a saved list and a freshly expanded one. Saved files are made by
 * serializing a playlist and rewriting its timestamp, so a test controls how old the file looks.
 * Each manager action is sent as an intent, and the test takes the first broadcast sent after it
 * as the answer. The resulting list is read back from the manager's static current playlist.
 */
package com.ixbetor.soudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The playlist's rules, the playlist manager started by intent, and the screen that loads or
 * expands its list through it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final String FILE = "Audio33216_playlist.json";
	private static final String KEY = "Audio33216/playlist_298878_270287_33216";
	/**
	 * One day in milliseconds, 24 × 3600 × 1000, used as the maximum age in most loads.
	 */
	private static final long DAY = 86400000L;

	private Host host;
	private final Application application = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		host = new Host();
	}

	/**
	 * Builds a list under KEY whose titles also serve as the files and descriptions, each of type
	 * url.
	 */
	private static Playlist playlist(String... titles) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(KEY, "Saved");
		String[] types = new String[titles.length];
		Arrays.fill(types, "url");
		expander.addTracks(titles, titles, titles, types);
		return expander.build();
	}

	private void save(Playlist playlist, long timestamp) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new Playlist.PlaylistStore(playlist).write(new DataOutputStream(bytes));
		// Rewrites the serialized timestamp so the file's age can be set; the pattern only matches
		// the field written with no space after the colon.
		String json = bytes.toString("UTF-8").replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + timestamp);
		try (OutputStream out = application.openFileOutput(FILE, 0)) {
			out.write(json.getBytes("UTF-8"));
		}
	}

	/** Starts the manager and returns the broadcast it answers with. */
	private Intent manage(Intent intent) {
		// Counting the broadcasts first makes the answer the first one this command sent, not one
		// left over from earlier.
		int sent = shadowOf(application).getBroadcastIntents().size();
		application.startService(intent.setClass(application, Audio33216_PlaylistManager.class));
		host.settle();
		return shadowOf(application).getBroadcastIntents().get(sent);
	}

	private Intent load(long maxAge) {
		return manage(new Intent(Audio33216_PlaylistManager.ACTION_LOAD)
				.putExtra(Audio33216_PlaylistManager.EXTRA_FILENAME, FILE)
				.putExtra(Audio33216_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
	}

	private Intent expand() {
		// Expansion starts from the current playlist, set here to an empty one under KEY.
		Audio33216_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(KEY, "Audio").build());
		return manage(new Intent(Audio33216_PlaylistManager.ACTION_EXPAND)
				.putExtra(Audio33216_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio33216_track_files)
				.putExtra(Audio33216_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio33216_track_titles)
				.putExtra(Audio33216_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio33216_track_descriptions)
				.putExtra(Audio33216_PlaylistManager.EXTRA_TRACKTYPES_RES_ID, R.array.Audio33216_track_types)
				.putExtra(Audio33216_PlaylistManager.EXTRA_FILENAME, FILE)
				.putExtra(Audio33216_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
	}

	private LoadStatus status() {
		return Audio33216_PlaylistManager.readStatus(application);
	}

	@Test
	public void freshSavedPlaylistLoadsWithItsModesAndCursor() throws IOException {
		Playlist saved = playlist("A", "B", "C");
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.shuffledItems = Arrays.asList(saved.items.get(2), saved.items.get(0), saved.items.get(1));
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.setCurrentIndex(2);
		// Saved one second ago, well inside the one-day limit, so the load reports FRESH.
		save(saved, System.currentTimeMillis() - 1000);
		assertEquals(Audio33216_PlaylistManager.BROADCAST_PLAYLIST_LOADED, load(DAY).getAction());
		assertEquals(LoadStatus.FRESH, status());
		Playlist loaded = Audio33216_PlaylistManager.getCurrentPlaylist();
		// The shuffle order, repeat mode and cursor all come back.
		assertTrue(loaded.matches(saved));
		assertEquals(saved.items, loaded.items);
		assertEquals(saved.shuffledItems, loaded.shuffledItems);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(2, loaded.currentIndex());
		// Index 2 is C in item order; in the shuffled order C, A, B the track after C is A.
		assertTrue(loaded.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals("A", loaded.currentItem().title);
	}

	@Test
	public void staleFutureOrMissingPlaylistIsNotLoaded() throws IOException {
		// One day and one hour old against a one-day limit, so the answer is STALE.
		save(playlist("A"), System.currentTimeMillis() - DAY - 3600000L);
		Intent answer = load(DAY);
		assertEquals(Audio33216_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, answer.getAction());
		assertEquals("STALE", answer.getStringExtra(Audio33216_PlaylistManager.EXTRA_STATUS));
		// A maximum age of 0 loads the same file, so zero sets no limit.
		assertEquals(Audio33216_PlaylistManager.BROADCAST_PLAYLIST_LOADED, load(0).getAction());
		// A timestamp a minute ahead is refused too, and the status records it as stale.
		save(playlist("A"), System.currentTimeMillis() + 60000L);
		assertEquals(Audio33216_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, load(DAY).getAction());
		assertEquals(LoadStatus.STALE, status());
		// With no file the answer is NOT_FOUND.
		application.deleteFile(FILE);
		answer = load(DAY);
		assertEquals(Audio33216_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, answer.getAction());
		assertEquals("NOT_FOUND", answer.getStringExtra(Audio33216_PlaylistManager.EXTRA_STATUS));
	}

	@Test
	public void expandBuildsTracksFromResourcesAndSaves() {
		assertEquals(Audio33216_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, expand().getAction());
		assertEquals(LoadStatus.SAVED, status());
		assertTrue(application.getFileStreamPath(FILE).exists());
		Playlist expanded = Audio33216_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("Evening", expanded.getItem(1).title);
		// Of the three resource tracks, row 1 is an asset and row 2 a live source.
		assertTrue(expanded.getItem(1).isAsset());
		assertTrue(expanded.getItem(2).source.isLive());
		assertEquals("Audio33216", expanded.folder);
		// Saving without a file name fails with ERROR_SAVING; with one it succeeds.
		Intent error = manage(new Intent(Audio33216_PlaylistManager.ACTION_SAVE));
		assertEquals(Audio33216_PlaylistManager.BROADCAST_PLAYLIST_ERROR, error.getAction());
		assertEquals("ERROR_SAVING", error.getStringExtra(Audio33216_PlaylistManager.EXTRA_STATUS));
		assertEquals(Audio33216_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
				manage(new Intent(Audio33216_PlaylistManager.ACTION_SAVE)
						.putExtra(Audio33216_PlaylistManager.EXTRA_FILENAME, FILE)).getAction());
	}

	@Test
	public void cancelEndsLoadAndExpand() throws IOException {
		save(playlist("A"), System.currentTimeMillis());
		Audio33216_PlaylistManager manager = host.service(Audio33216_PlaylistManager.class);
		// Load and cancel are both delivered before any settle, so the cancel is handled while the
		// load is still pending, and the status ends as CANCELLED_LOADING.
		manager.onStartCommand(new Intent(Audio33216_PlaylistManager.ACTION_LOAD)
				.putExtra(Audio33216_PlaylistManager.EXTRA_FILENAME, FILE), 0, 1);
		manager.onStartCommand(new Intent(Audio33216_PlaylistManager.ACTION_CANCEL), 0, 2);
		host.settle();
		assertEquals(LoadStatus.CANCELLED_LOADING, status());
		// A cancel started without settling just before an expand; the expand is then expected to
		// end in error.
		application.startService(new Intent(Audio33216_PlaylistManager.ACTION_CANCEL).setClass(application,
				Audio33216_PlaylistManager.class));
		assertEquals(Audio33216_PlaylistManager.BROADCAST_PLAYLIST_ERROR, expand().getAction());
		assertEquals(LoadStatus.ERROR_EXPANDING, status());
	}

	@Test
	public void persistedStatusTellsWhatIsRunning() {
		// The status is stored as a string under STATUS, so writing it by hand drives the query
		// helpers.
		application.getSharedPreferences("com.ixbetor.soudais.Audio33216.PlaylistManager", 0).edit()
				.putString("STATUS", "EXPANDING").commit();
		// EXPANDING counts for all three queries; LOADING counts only for loading-or-expanding.
		assertTrue(Audio33216_PlaylistManager.isExpanding(application));
		assertTrue(Audio33216_PlaylistManager.isLoadingOrExpanding(application));
		assertTrue(Audio33216_PlaylistManager.isSavingOrExpanding(application));
		application.getSharedPreferences("com.ixbetor.soudais.Audio33216.PlaylistManager", 0).edit()
				.putString("STATUS", "LOADING").commit();
		assertFalse(Audio33216_PlaylistManager.isExpanding(application));
		assertTrue(Audio33216_PlaylistManager.isLoadingOrExpanding(application));
		assertFalse(Audio33216_PlaylistManager.isSavingOrExpanding(application));
	}

	private static String row(Audio33216 screen, int position) {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// RecyclerView adds child views only on layout, so it is measured and laid out by hand
		// before a row is read.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1000, 1000);
		return ((TextView)recycler.getChildAt(position)).getText().toString();
	}

	@Test
	public void screenShowsSavedPlaylistWithPreferredModes() throws IOException {
		Playlist saved = playlist("Saved A", "Saved B");
		// The file saves shuffle on, yet the screen shows the list sequential, with the repeat
		// mode taken from its preferences.
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		save(saved, System.currentTimeMillis());
		application.getSharedPreferences("com.ixbetor.soudais.AudioActivity", 0).edit()
				.putString("REPEAT_MODE", "ONE_TRACK").commit();
		Audio33216 screen = Robolectric.buildActivity(Audio33216.class).setup().get();
		host.settle();
		assertEquals("Saved B", row(screen, 1));
		Playlist shown = host.service(AudioService.class).getPlaylist();
		assertEquals(2, shown.size());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, shown.shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, shown.repeatMode);
	}

	@Test
	public void screenExpandsStalePlaylist() throws IOException {
		// Too old to load, so the screen expands the three resource tracks and saves them instead.
		save(playlist("Old"), System.currentTimeMillis() - 2 * DAY);
		Audio33216 screen = Robolectric.buildActivity(Audio33216.class).setup().get();
		host.settle();
		assertEquals("Morning", row(screen, 0));
		assertEquals(3, host.service(AudioService.class).getPlaylist().size());
		assertEquals(LoadStatus.SAVED, status());
	}

	@Test
	public void advanceAndPreviousFollowShuffleOrderAndRepeatMode() {
		Playlist list = playlist("A", "B", "C");
		// Shuffled order C, A, B; advance walks this order rather than A, B, C.
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffledItems = Arrays.asList(list.items.get(2), list.items.get(0), list.items.get(1));
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals("C", list.currentItem().title);
		list.advance(Playlist.AdvanceReason.TRACK_END);
		assertEquals("A", list.currentItem().title);
		list.advance(Playlist.AdvanceReason.TRACK_END);
		// With repeat off at the end of the shuffled order, advance returns false and B stays
		// current.
		assertFalse(list.advance(Playlist.AdvanceReason.TRACK_END));
		assertEquals("B", list.currentItem().title);
		list.previous();
		assertEquals("A", list.currentItem().title);
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Index 1 is B, last in the shuffled order; with repeat all, advancing wraps to C, and
		// previous wraps back to B.
		list.setCurrentIndex(1);
		assertTrue(list.advance(Playlist.AdvanceReason.TRACK_END));
		assertEquals("C", list.currentItem().title);
		list.previous();
		assertEquals("B", list.currentItem().title);
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// One-track repeat replays B at track end, but a manual advance past the last shuffled
		// item returns false.
		assertTrue(list.advance(Playlist.AdvanceReason.TRACK_END));
		assertEquals("B", list.currentItem().title);
		assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
		// Previous then a manual advance bring play back to B.
		list.previous();
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals("B", list.currentItem().title);
	}
}

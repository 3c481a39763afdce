/*
 * Runs the audio cache service under Robolectric and checks its downloads, cancels, deletes and
 * saved-cache loads against a local HTTP server that each test starts fresh. Each test starts work
 * by an intent to the service or by a direct call, then settles the host so the queued work has
 * finished before it asserts. The helpers read the results back from the broadcasts the service
 * sent, from the store's items and from the files in the cache directory. Most checks therefore
 * compare lists of broadcast kinds or statuses in the order they were sent.
 */
package com.ixbetor.soudais;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** The audio cache jobs, through AudioCacheService, against a small HTTP server of the test's own. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioCacheTest {
	/**
	 * Every action, extra and broadcast name the service uses is this prefix plus a part such as
	 * AudioCache.action.DOWNLOAD or extra.FROM_URI.
	 */
	private static final String PREFIX = "com.acmeaudio.soudais.";
	/**
	 * The body served for a good track; at 40000 bytes the downloaded copy is compared at its full
	 * length.
	 */
	private static final byte[] TRACK = new byte[40000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final AtomicInteger trackRequests = new AtomicInteger();
	private final AtomicBoolean slowBodySent = new AtomicBoolean();
	private HttpServer server;
	private Host host;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		// One nonzero byte makes the content matter, so a file of the right length but all zeros
		// fails assertArrayEquals.
		TRACK[123] = 45;
		// Port 0 takes any free port, which url() reads back; a backlog of 0 takes the system
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool thread for each exchange lets the slow handler keep sending while other requests
		// are served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/track.mp3", exchange -> {
			// Counted so the cache-hit check can show that the second download never reached the
			// server.
			trackRequests.incrementAndGet();
			reply(exchange, 200, "audio/mpeg", TRACK);
		});
		// A 200 answer typed as HTML, which the tests expect the service to refuse.
		server.createContext("/page.mp3", exchange -> reply(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
		// A 404 with an audio type, so this failure comes from the status code alone.
		server.createContext("/gone.mp3", exchange -> reply(exchange, 404, "audio/mpeg", new byte[1]));
		// A body that takes half a second to arrive, a chunk at a time.
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// Length 0 makes the server send the body chunked, with no declared length, so the
			// client sees the end only when the handler closes the stream.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				// 25 chunks of 1000 bytes with 20 ms between them, about 500 ms in all.
				for (int i = 0; i < 25; i++) {
					out.write(TRACK, 0, 1000);
					out.flush();
					Thread.sleep(20);
				}
				// Set only after all 25 chunks were written; the cancel test asserts that it stays
				// false.
				slowBodySent.set(true);
			} catch (InterruptedException | IOException e) {
				// the client went away
			}
		});
		server.start();
		host = new Host();
		cache = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// Delay 0 stops the server at once, without waiting for exchanges still open such as a
		// slow body.
		server.stop(0);
	}

	/**
	 * Sends one whole response, with the content length taken from the body.
	 */
	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/**
	 * Builds an explicit intent for the service with one string extra, both named under PREFIX.
	 */
	private Intent request(String action, String extra, String value) {
		return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(PREFIX + "extra." + extra, value);
	}

	/**
	 * Delivers the intent, then settles so that the work it queued has finished before the caller
	 * asserts.
	 */
	private void start(Intent intent) {
		app.startService(intent);
		host.settle();
	}

	private void download(String url) {
		start(request("DOWNLOAD", "FROM_URI", url));
	}

	/** The service's broadcasts of one kind, in order. */
	private List<Intent> sent(String kind) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Matches the whole action, so asking for one kind such as DOWNLOADED picks up no
			// other kind.
			if ((PREFIX + "AudioCache.broadcast." + kind).equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	/** The service's broadcasts other than status changes, by kind, in order. */
	private List<String> events() {
		List<String> found = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			String action = intent.getAction();
			// Drops STATUS_CHANGE and keeps only the last dotted part, so an action ending in
			// broadcast.DOWNLOADED is recorded as DOWNLOADED.
			if (action.startsWith(PREFIX + "AudioCache.broadcast.") && !action.endsWith("STATUS_CHANGE")) {
				found.add(action.substring(action.lastIndexOf('.') + 1));
			}
		}
		return found;
	}

	private List<String> statuses(String url) {
		List<String> found = new ArrayList<>();
		for (Intent intent : sent("STATUS_CHANGE")) {
			// Status broadcasts name their item in extra.FILE, which holds the url in these tests.
			if (url.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) {
				found.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
			}
		}
		return found;
	}

	private String contents() {
		StringBuilder text = new StringBuilder();
		// Copies the items into a TreeMap so the rows come out sorted by key, which makes two
		// snapshots comparable as strings whatever order the store's map keeps.
		for (Map.Entry<String, CacheItem> entry : new TreeMap<>(((AudioCacheMap) cache.store).items).entrySet()) {
			CacheItem item = entry.getValue();
			text.append(entry.getKey()).append(' ').append(item.status).append(' ').append(item.completed)
					.append(' ').append(item.filePath).append(' ').append(item.progress).append('\n');
		}
		return text.toString();
	}

	private String[] cacheDirFiles() {
		// The files now in the service's cache directory; the tests expect none left after an
		// error, a cancel or a delete.
		return new File(cache.getCacheDirPath()).list();
	}

	@Test
	public void downloadKeepsTheTrackAndLaterRequestsAnswerFromTheCache() throws IOException {
		String url = url("track.mp3");
		// AUTOPLAY rides on the request and must come back on the DOWNLOADED broadcast.
		start(request("DOWNLOAD", "FROM_URI", url).putExtra(PREFIX + "extra.AUTOPLAY", true));
		File file = new File(cache.createFilePath(url));
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		assertEquals(file.getPath(), cache.getFilePath(url));
		assertTrue(cache.getItem(url).completed);
		assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
		assertEquals(asList("DOWNLOADING", "DOWNLOADED"), events());
		Intent downloaded = sent("DOWNLOADED").get(0);
		assertEquals(url, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
		assertEquals(file.getPath(), downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
		assertTrue(downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));

		// The same url asked for again is answered from the cache: an ALREADY_IN_CACHE broadcast,
		// and the request count stays at 1.
		download(url);
		assertEquals(asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), events());
		assertEquals(CacheItem.Status.READY, cache.getStatus(url));
		assertEquals(1, trackRequests.get());
	}

	@Test
	public void refusedAndFailedResponsesEndInErrorAndKeepNoFile() {
		// Both the HTML reply and the 404 go straight from QUEUED to ERROR, with no DOWNLOADING
		// between them and no file kept.
		for (String name : new String[] {"page.mp3", "gone.mp3"}) {
			String url = url(name);
			download(url);
			assertEquals(asList("QUEUED", "ERROR"), statuses(url));
			assertFalse(cache.getItem(url).completed);
		}
		assertEquals(asList("ERROR", "ERROR"), events());
		for (Intent error : sent("ERROR")) {
			// Each error broadcast names the file it concerns.
			assertFalse(error.getStringExtra(PREFIX + "extra.FILE").isEmpty());
		}
		assertEquals(0, cacheDirFiles().length);
	}

	@Test
	public void cancelStopsTheRunningDownloadOnlyAndDropsItsPart() {
		String slow = url("slow.mp3");
		// The cancel follows before any settle, so it arrives while the slow body is still coming
		// in, after the status has reached DOWNLOADING.
		cache.startDownload(slow, false, false);
		cache.cancelDownload(slow);
		host.settle();
		assertEquals(asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(slow));
		// False shows the transfer stopped before all 25 chunks were sent.
		assertFalse(slowBodySent.get());
		assertFalse(cache.getItem(slow).completed);
		assertEquals(0, cacheDirFiles().length);

		// A cancel that finds nothing to stop does not reach a download asked for after it.
		String track = url("track.mp3");
		// Nothing is downloading this url yet, so this cancel has nothing to stop, and the
		// download asked for next must still complete.
		cache.cancelDownload(track);
		cache.startDownload(track, false, false);
		host.settle();
		assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(track));
		assertEquals(1, cacheDirFiles().length);
	}

	@Test
	public void deleteRemovesTheFileAndLeavesTheItemReady() {
		String url = url("track.mp3");
		// The query string gives a second cache key for the same served file.
		String vanished = url("track.mp3?copy");
		download(url);
		download(vanished);
		// Removes the second file outside the service, so its DELETE finds nothing on disk.
		assertTrue(new File(cache.getFilePath(vanished)).delete());

		start(request("DELETE", "FROM_URI", url));
		start(request("DELETE", "FROM_URI", vanished));
		for (String deleted : new String[] {url, vanished}) {
			assertEquals(CacheItem.Status.READY, cache.getItem(deleted).status);
			assertFalse(cache.getItem(deleted).completed);
		}
		assertEquals(0, cacheDirFiles().length);
		// Only the delete that removed a real file is broadcast.
		assertEquals(1, sent("DELETED").size());
		assertEquals(url, sent("DELETED").get(0).getStringExtra(PREFIX + "extra.FROM_URI"));

		// A deletion that ends after the service is destroyed still removes the file.
		download(url);
		File file = new File(cache.getFilePath(url));
		// The deletion is asked for and the service destroyed before anything settles, so the
		// deletion runs after onDestroy.
		cache.deleteCachedFile(url);
		cache.onDestroy();
		host.settle();
		assertFalse(file.exists());
	}

	@Test
	public void savedCacheLoadsBackInPlaceOfTheStore() {
		String url = url("track.mp3");
		download(url);
		// An arbitrary key and value; changing them to 1 after the save must be undone by the
		// load.
		cache.setProgress("progress-key", 1234);
		start(request("SAVE_CACHE", "FILENAME", "saved.dat"));
		// Snapshot of the store as saved; no change made after this point may survive the load.
		String saved = contents();
		cache.setProgress("progress-key", 1);
		// An item that exists only after the save, so the load must drop it.
		cache.setStatus(url("later.mp3"), CacheItem.Status.QUEUED);

		start(request("LOAD_CACHE", "FILENAME", "saved.dat"));
		// The load sends LOADED but no status changes, which the status check below relies on.
		assertEquals(asList("DOWNLOADING", "DOWNLOADED", "SAVED", "LOADED"), events());
		assertEquals(saved, contents());
		cache.setStatus(url, CacheItem.Status.PLAYING);
		// Status changes on a loaded item are still broadcast, one each, after the ones the
		// download sent.
		assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "PLAYING"), statuses(url));
	}

	@Test
	public void saveWithAPendingFileLoadsThatFileOnceSaved() {
		cache.setStatus(url("track.mp3"), CacheItem.Status.QUEUED);
		// Set by hand so the save ends by loading this name rather than keeping the current one.
		cache.pendingFileName = "never-written.dat";
		start(request("SAVE_CACHE", "FILENAME", "current.dat"));
		assertEquals(asList("SAVED", "LOADED"), events());
		assertEquals("never-written.dat", sent("LOADED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));
		assertEquals("never-written.dat", cache.currentFileName);
		// Nothing was ever written under the pending name, so the store is empty after loading it.
		assertEquals("", contents());
	}

	@Test
	public void unreadableCacheFileIsAnErrorAndKeepsTheStore() throws IOException {
		cache.setStatus(url("track.mp3"), CacheItem.Status.QUEUED);
		String before = contents();
		// A short file that the loader can't parse.
		try (OutputStream out = app.openFileOutput("cut.dat", 0)) {
			out.write(new byte[] {0, 0, 0, 2, 0});
		}
		start(request("LOAD_CACHE", "FILENAME", "cut.dat"));
		assertEquals(asList("ERROR"), events());
		// The failed load leaves the earlier store exactly as it was.
		assertEquals(before, contents());
	}

	@Test
	public void screenLoadsItsCacheAndMarksThePlayingTrack() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<Audio33216> screen = Robolectric.buildActivity(Audio33216.class).setup();
		host.settle();
		// Starting the screen loads the cache under this file name.
		assertEquals("Audio33216_cache.dat", cache.currentFileName);
		// Row 2 becomes a url track whose downloaded file is then deleted, so after each restart
		// its item must read as not completed.
		AudioItem remote = host.service(AudioService.class).getPlaylist().getItem(2);
		remote.source = AudioItem.Source.URL;
		remote.url = url("track.mp3");
		download(remote.url);
		assertTrue(new File(cache.getFilePath(remote.url)).delete());
		// A streaming status left on another track, which each restart is expected to turn into
		// STOPPED.
		cache.setStatus("evening.wav", CacheItem.Status.STREAMING);
		screen.get().onTrackSelected(0);
		host.settle();
		// The first pass expects PLAYING after the restart; the pause click at its end makes the
		// second pass expect PAUSED.
		for (CacheItem.Status playing : new CacheItem.Status[] {CacheItem.Status.PLAYING, CacheItem.Status.PAUSED}) {
			screen.pause().stop().restart().start().resume();
			host.settle();
			assertEquals(playing, cache.getStatus("morning.wav"));
			assertEquals(CacheItem.Status.STOPPED, cache.getStatus("evening.wav"));
			assertFalse(cache.getItem(remote.url).completed);
			screen.get().findViewById(R.id.pause).performClick();
			host.settle();
		}
	}

	/**
	 * Picks a track menu entry by its group id, as the context menu would, then settles.
	 */
	private void select(Audio33216 screen, int group) {
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.settle();
	}

	@Test
	public void trackMenuDownloadsDeletesCancelsAndPlays() {
		Audio33216 screen = Robolectric.buildActivity(Audio33216.class).setup().get();
		host.settle();
		AudioService player = host.service(AudioService.class);
		AudioItem track = player.getPlaylist().getItem(0);
		track.source = AudioItem.Source.URL;
		track.url = url("track.mp3");
		// Group 11 downloads with autoplay, as the DOWNLOADED extra shows; group 19 deletes the
		// file and group 12 downloads again without autoplay.
		select(screen, 11);
		assertTrue(sent("DOWNLOADED").get(0).getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
		select(screen, 19);
		assertEquals(0, cacheDirFiles().length);
		assertEquals(1, sent("DELETED").size());
		select(screen, 12);
		assertFalse(sent("DOWNLOADED").get(1).getBooleanExtra(PREFIX + "extra.AUTOPLAY", true));
		// Pointing the same row at the slow file lets the cancel below catch a download that is
		// still running.
		track.url = url("slow.mp3");
		RoboMenuItem download = new RoboMenuItem(0);
		download.setGroupId(12);
		// Selected without settling, so the download is still running when group 13 cancels it.
		screen.onContextItemSelected(download);
		select(screen, 13);
		assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(track.url));

		// Groups 14, 16, 18 and 17 are checked through the player and the item: play, pause,
		// progress reset to 0, then stop.
		select(screen, 14);
		assertTrue(player.isPlaying());
		select(screen, 16);
		assertTrue(player.isPaused());
		// A nonzero progress, so that the reset by group 18 shows.
		cache.setProgress(track.url, 5000);
		select(screen, 18);
		assertEquals(0, cache.getItem(track.url).progress);
		select(screen, 17);
		assertTrue(player.isStopped());
	}
}

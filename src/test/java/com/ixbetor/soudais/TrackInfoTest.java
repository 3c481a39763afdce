/*
 * Robolectric tests drive the Audio33216 activity through its context menu and check the track
 * info dialog, setting the ringtone or alarm, the refusals and sharing. Each test gets a resumed
 * activity from setUp, picks an action on a playlist position with select, calls host.settle, then
 * reads the outcome from dialogs, views, the content resolver, broadcasts or started intents.
 * Stream tests start a local HttpServer whose handler records each request's User-Agent in agents.
 * Some tests recreate the activity mid-fetch, which relies on the ManagedDialogs shadow keeping
 * dialogs across recreate.
 */
package com.ixbetor.soudais;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
	private Host host;
	/**
	 * Kept so tests can recreate the activity; activity must be reassigned from each recreate,
	 * since the old instance is destroyed.
	 */
	private ActivityController<Audio33216> controller;
	private Audio33216 activity;
	private HttpServer server;
	/**
	 * Written on the server's handler thread and read on the test thread, hence a thread-safe
	 * list.
	 */
	private final List<String> agents = new CopyOnWriteArrayList<>();

	/** Robolectric keeps showDialog's dialogs in a map of its own that recreate loses; Android's managed dialogs survive it. */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		/**
		 * The activity this shadow forwards to.
		 */
		@RealObject private Activity real;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// @Direct runs Activity's own showDialog rather than this shadow again, which would
			// recurse, so the dialog lands in the activity's managed dialog state that recreate
			// restores.
			return reflector(Dialogs.class, real).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id) {
			// Removal goes through the same real path, so it clears the managed state that
			// showDialog filled.
			reflector(Dialogs.class, real).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Dialogs {
			@Direct boolean showDialog(int id, Bundle args);
			@Direct void removeDialog(int id);
		}
	}

	@Before
	public void setUp() {
		host = new Host();
		// setup() takes the activity through create, start and resume before any test step.
		controller = Robolectric.buildActivity(Audio33216.class).setup();
		activity = controller.get();
		host.settle();
		// Set after the activity is built; the ringtone tests write into shared storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		// Null unless the test called serve; stop(0) closes at once without waiting for exchanges.
		if (server != null) server.stop(0);
	}

	/**
	 * The track becomes the item id and the action its group id, both of which
	 * onContextItemSelected reads; select(6, 2) targets the third playlist entry, the one serve
	 * points at the server.
	 */
	private void select(int action, int track) {
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(action);
		activity.onContextItemSelected(item);
	}

	/** Serves the status page with the given code; the stream track points at it. */
	private void serve(final int code, final String page) throws Exception {
		// Port 0 lets the system pick a free port, read back below for the url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
			// page.length() counts characters, which matches the written byte count only for ASCII
			// pages, as every page here is.
			exchange.sendResponseHeaders(code, page.length());
			exchange.getResponseBody().write(page.getBytes("UTF-8"));
			exchange.close();
		});
		server.start();
		// Only /7.html is served, so a recorded agent shows the activity asked for that path on
		// the host and port of this stream url.
		RecyclerView list = activity.findViewById(R.id.recycler);
		((PlaylistAdapter)list.getAdapter()).getItem(2).url =
				"http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/** A section's text, or null when the dialog hides it with its heading. */
	private String shown(String section) {
		View info = activity.trackInfoView;
		TextView text = info.findViewById(id(section + "_text"));
		// The title has no heading and is read as is.
		if (section.equals("title")) return text.getText().toString();
		// A section's heading and text must share visibility, or the assertion fails.
		assertEquals(text.getVisibility(), info.findViewById(id(section + "_heading")).getVisibility());
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	private int id(String name) {
		// getIdentifier gives 0 for an unknown name, and the lookups above then find no view.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	private boolean showing(Class<?> type) {
		// The latest dialog may already be dismissed, so its type alone does not mean it is on
		// screen.
		return type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing();
	}

	@Test
	public void assetTrackInfoShowsItsTagsAndSurvivesRecreate() {
		// Every asset descriptor maps to the key morning, so the tags below apply to the asset
		// track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "morning");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("morning"),
				MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("morning"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Larks");
		// After a refresh the playlist is saved, so a recreate loads it again while the fetch waits.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		host.settle();
		select(6, 0);
		// The progress dialog shows the tag fetch is still pending when the activity is recreated.
		assertTrue(showing(ProgressDialog.class));
		activity = controller.recreate().get();
		host.settle();
		// Pass 0 checks the result that arrived in the recreated activity; pass 1 recreates again
		// while the info dialog is up.
		for (int pass = 0; pass < 2; pass++) {
			if (pass == 1) activity = controller.recreate().get();
			assertTrue(showing(AlertDialog.class));
			assertEquals("Sunrise", shown("title"));
			assertEquals("The Larks", shown("artist"));
			assertNull(shown("album"));
			assertNull(shown("year"));
			assertNull(shown("shoutcast"));
			// This text is not given to the retriever, so it comes from the playlist entry.
			assertEquals("A short tone to start the day.", shown("description"));
		}
	}

	@Test
	public void remoteFileTrackInfoReadsItsTagsByUrl() {
		RecyclerView list = activity.findViewById(R.id.recycler);
		AudioItem item = ((PlaylistAdapter)list.getAdapter()).getItem(1);
		item.source = AudioItem.Source.URL;
		item.url = "http://localhost:8000/evening.mp3";
		// Tags are keyed by the url string, so they are only found if the retriever is given this
		// url; only a year is set.
		ShadowMediaMetadataRetriever.addMetadata(item.url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		select(6, 1);
		host.settle();
		// With no title tag, the title falls back to the entry's label.
		assertEquals("Evening", shown("title"));
		assertEquals("1999", shown("year"));
		assertNull(shown("artist"));
	}

	@Test
	public void streamTrackInfoReadsTheStatusPageAndSurvivesRecreate() throws Exception {
		// Three listeners, nine peak, fifty maximum, four unique, 128 kbps; text past the sixth
		// comma stays whole as the song.
		serve(200, "<html><head></head><body>3,1,9,50,4,128,Song, with a comma</body></html>");
		select(6, 2);
		// Cancelling before settle must stop the fetch: no agent is recorded and no info dialog
		// follows.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		host.settle();
		assertTrue(agents.isEmpty());
		assertFalse(showing(AlertDialog.class));

		select(6, 2);
		// Recreated while the fetch is pending; the restored progress dialog must still show.
		activity = controller.recreate().get();
		assertTrue(showing(ProgressDialog.class));
		host.settle();
		// Exactly one request across the recreate, with a browser-like agent.
		assertEquals(1, agents.size());
		assertTrue(agents.get(0).startsWith("Mozilla/"));
		String nl = System.getProperty("line.separator");
		// The station label, a blank line, then the song from the status page.
		assertEquals("Local radio" + nl + nl + "Song, with a comma", shown("title"));
		assertEquals("The stream is online" + nl + "Listeners: 3 (4 unique)" + nl + "Peak listeners: 9" + nl
				+ "Maximum listeners: 50" + nl + "Bitrate: 128 kbps", shown("shoutcast"));
		assertNull(shown("artist"));
	}

	@Test
	public void unreadableStatusPageShowsTheTrackAndIsNotFetchedAgain() throws Exception {
		serve(404, "no such page");
		// The second pass still sees one request, so the failed page is not fetched again.
		for (int time = 0; time < 2; time++) {
			select(6, 2);
			host.settle();
			assertEquals(1, agents.size());
			assertTrue(showing(AlertDialog.class));
			assertEquals("Local radio", shown("title"));
			assertNull(shown("shoutcast"));
			assertEquals("The stream of a radio server on this machine.", shown("description"));
			// Dismissed so the next pass's showing check needs a fresh dialog.
			ShadowDialog.getLatestDialog().dismiss();
		}
	}

	private void assertSoundSet(int type, String folder, String column, String track) throws Exception {
		// The activity must have made the new sound the default for this type.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
		try (Cursor row = activity.getContentResolver().query(uri,
				new String[] {column, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
				InputStream copy = activity.getContentResolver().openInputStream(uri)) {
			assertTrue(row.moveToFirst());
			// The flag column for the type must be 1.
			assertEquals(1, row.getInt(0));
			assertTrue(row.getString(1).startsWith(folder));
			// The stored copy must match the bundled asset byte for byte.
			assertArrayEquals(activity.getAssets().open("Audio33216/" + track).readAllBytes(), copy.readAllBytes());
		}
		List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
		// Only the most recent broadcast is checked.
		assertEquals("com.ixbetor.soudais.SetRingtoneService.RINGTONE_SET",
				broadcasts.get(broadcasts.size() - 1).getAction());
	}

	@Test
	public void setsTheRingtoneWhenPermitted() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		select(1, 0);
		host.settle();
		assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
				MediaStore.Audio.AudioColumns.IS_RINGTONE, "morning.wav");
	}

	@Test
	public void asksForPermissionsFirstThenSetsTheAlarm() throws Exception {
		AppOpsManager appOps = (AppOpsManager)activity.getSystemService(Context.APP_OPS_SERVICE);
		// With writing settings refused, the alarm action has to ask first.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		select(3, 1);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the click's queued work so the settings screen is started.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity screen = shadowOf(activity);
		Intent settings = screen.getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Allowed before the result is delivered, as if granted on the settings screen.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		screen.receiveResult(settings, Activity.RESULT_OK, null);
		// The storage permission is requested only after the settings result.
		ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// Granted in the application as well as reported in the result below.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		host.settle();
		assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
				MediaStore.Audio.AudioColumns.IS_ALARM, "evening.wav");
	}

	@Test
	public void refusesALiveStreamAndARingtoneWithoutAPhone() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		select(2, 2);
		assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
		TelephonyManager phone = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		// With no phone, setting a ringtone is refused with a toast.
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		host.settle();
		// Neither refusal may broadcast anything from the ringtone service.
		assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
				.noneMatch(intent -> intent.getAction().startsWith("com.ixbetor.soudais.SetRingtoneService")));
	}

	@Test
	public void shareSendsTheTrackLabel() {
		select(4, 0);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text is built from the first track's label.
		assertEquals("Listening to Morning", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}

package com.ixbetor.soudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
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
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackInfoTest {
	private static final String RINGTONE = "com.ixbetor.soudais.SetRingtoneService.";
	private Host host;
	private ActivityController<Audio33216> controller;
	private Audio33216 activity;
	private HttpServer server;
	private final List<String> agents = new ArrayList<>();

	@Before
	public void setUp() {
		host = new Host();
		controller = Robolectric.buildActivity(Audio33216.class).setup();
		activity = controller.get();
		host.settle();
	}

	@After
	public void tearDown() {
		if (server != null) server.stop(0);
	}

	private void select(int action, int track) {
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(action);
		activity.onContextItemSelected(item);
	}

	private AudioItem track(int index) {
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		return ((PlaylistAdapter)list.getAdapter()).getItem(index);
	}

	/** Serves the status page with the given code; the stream track points at it. */
	private void serve(final int code, final String page) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
			exchange.sendResponseHeaders(code, page.length());
			exchange.getResponseBody().write(page.getBytes("UTF-8"));
			exchange.close();
		});
		server.start();
		track(2).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/** A section's text, or null when the dialog hides it. */
	private String shown(int id) {
		TextView view = (TextView)activity.trackInfoView.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private boolean showing(Class<?> type) {
		return type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing();
	}

	@Test
	public void assetTrackInfoShowsItsTagsAndSurvivesRecreate() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "morning");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("morning"),
				MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("morning"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Larks");
		select(6, 0);
		assertTrue(showing(ProgressDialog.class));
		host.settle();
		for (int recreated = 0; recreated < 2; recreated++) {
			assertTrue(showing(AlertDialog.class));
			assertEquals("Sunrise", shown(R.id.title_text));
			assertEquals("The Larks", shown(R.id.artist_text));
			assertEquals(View.VISIBLE, activity.trackInfoView.findViewById(R.id.artist_heading).getVisibility());
			assertNull(shown(R.id.album_text));
			assertNull(shown(R.id.year_text));
			assertNull(shown(R.id.shoutcast_text));
			assertEquals(View.GONE, activity.trackInfoView.findViewById(R.id.shoutcast_heading).getVisibility());
			assertEquals("A short tone to start the day.", shown(R.id.description_text));
			activity = controller.recreate().get();
		}
	}

	@Test
	public void streamTrackInfoReadsTheStatusPageAndSurvivesRecreate() throws Exception {
		serve(200, "<html><head></head><body>3,1,9,50,4,128,Song, with a comma</body></html>");
		select(6, 2);
		ShadowDialog.getLatestDialog().cancel();
		host.settle();
		assertTrue(agents.isEmpty());
		assertFalse(activity.showingTrackInfo);

		select(6, 2);
		activity = controller.recreate().get();
		assertTrue(showing(ProgressDialog.class));
		host.settle();
		assertEquals(1, agents.size());
		assertTrue(agents.get(0).startsWith("Mozilla/"));
		String nl = System.getProperty("line.separator");
		assertEquals("Local radio" + nl + nl + "Song, with a comma", shown(R.id.title_text));
		assertEquals("The stream is online" + nl + "Listeners: 3 (4 unique)" + nl + "Peak listeners: 9" + nl
				+ "Maximum listeners: 50" + nl + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
		assertNull(shown(R.id.artist_text));
	}

	@Test
	public void unreadableStatusPageShowsTheTrackAndIsNotFetchedAgain() throws Exception {
		serve(404, "no such page");
		for (int time = 0; time < 2; time++) {
			select(6, 2);
			host.settle();
			assertEquals(1, agents.size());
			assertTrue(showing(AlertDialog.class));
			assertEquals("Local radio", shown(R.id.title_text));
			assertNull(shown(R.id.shoutcast_text));
			assertEquals("The stream of a radio server on this machine.", shown(R.id.description_text));
			ShadowDialog.getLatestDialog().dismiss();
		}
	}

	private List<ShadowContentResolver.InsertStatement> inserts() {
		return shadowOf(host.service(SetRingtoneService.class).getContentResolver()).getInsertStatements();
	}

	private void assertSoundSet(int type, String folder, String file, String column) {
		File copy = new File(Environment.getExternalStoragePublicDirectory(folder), file);
		assertTrue(copy.length() > 0);
		ContentValues values = inserts().get(inserts().size() - 1).getContentValues();
		assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(values.getAsBoolean(column));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
		List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
		assertEquals(RINGTONE + "RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
	}

	@Test
	public void setsTheRingtoneWhenPermitted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		select(1, 0);
		host.settle();
		assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "morning.wav",
				MediaStore.Audio.AudioColumns.IS_RINGTONE);
	}

	@Test
	public void asksForPermissionsFirstThenSetsTheAlarm() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager)activity.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		select(3, 1);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity screen = shadowOf(activity);
		Intent settings = screen.getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		screen.receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		host.settle();
		assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "evening.wav",
				MediaStore.Audio.AudioColumns.IS_ALARM);
	}

	@Test
	public void refusesALiveStreamAndARingtoneWithoutAPhone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		select(2, 2);
		assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
		TelephonyManager phone = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		host.settle();
		assertTrue(inserts().isEmpty());
	}

	@Test
	public void shareSendsTheTrackLabel() {
		select(4, 0);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Morning", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}

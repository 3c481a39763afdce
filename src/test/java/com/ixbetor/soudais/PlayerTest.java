/*
 * Builds the Audio33216 screen together with the real AudioService and checks what the user sees
 * and what the service does when rows, buttons, menu items, the seek bar and broadcasts are used.
 * Every action is followed by settle(), which lets the host finish its work and then runs
 * main-looper tasks due within 50 ms, so view updates are in place before the assertions.
 * Time-driven behaviour such as track end and the blinking clock is tested by idling the main
 * looper for set durations. The fields are built fresh before each test and reassigned when a test
 * rebuilds the screen.
 */
package com.ixbetor.soudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The screen with the real player service: the track list, the controls, the menu and the
 * service's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private Host host;
	private ActivityController<Audio33216> controller;
	private Audio33216 screen;
	private AudioService service;

	@Before
	public void setUp() {
		host = new Host();
		controller = Robolectric.buildActivity(Audio33216.class).setup();
		screen = controller.get();
		service = host.service(AudioService.class);
		settle();
	}

	private void settle() {
		host.settle();
		// Idling 50 ms of looper time runs main-thread tasks posted up to that far ahead, which
		// settling the host alone would leave pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private RecyclerView recycler() {
		return screen.findViewById(R.id.recycler);
	}

	private String text(int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private boolean shows(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	private void menu(int id) {
		// The menu hangs on the toolbar, so items are found there and passed to the options
		// callback.
		screen.onOptionsItemSelected(menu().findItem(id));
		settle();
	}

	private Menu menu() {
		Menu menu = ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
		// Preparing the menu first makes its checked states and action views match the current
		// modes before a test reads them.
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void playRow(int position) {
		// Clicks the row view itself, as a tap would.
		recycler().getChildAt(position).performClick();
		settle();
	}

	@Test
	public void opensWithTitledToolbarAndItsColours() {
		assertEquals("Audio", screen.getSupportActionBar().getTitle());
		// The controls bar must share the toolbar's colour.
		int toolbarColor = ((ColorDrawable)screen.findViewById(R.id.toolbar).getBackground()).getColor();
		assertEquals(toolbarColor, ((ColorDrawable)screen.findViewById(R.id.music_controls).getBackground()).getColor());
		int active = ((TextView)screen.findViewById(R.id.time_total)).getCurrentTextColor();
		// Active text and icons are white, and the play button is tinted with that colour through
		// SRC_IN.
		assertEquals(0xFFFFFFFF, active);
		assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_IN),
				((ImageButton)screen.findViewById(R.id.play)).getColorFilter());
		PorterDuffColorFilter inactive = (PorterDuffColorFilter)((ImageButton)screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
		// Shuffle starts off, so its indicator carries a different tint.
		assertFalse(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_IN).equals(inactive));
	}

	@Test
	public void tapOnRowPlaysTrack() {
		assertEquals(3, recycler().getChildCount());
		assertEquals("Evening", ((TextView)recycler().getChildAt(1)).getText().toString());
		playRow(1);
		assertTrue(service.isPlaying());
		assertEquals("Evening", service.getCurrentItem().title);
		assertEquals("Evening", text(R.id.track_title));
		assertTrue(shows(R.id.pause));
		assertFalse(shows(R.id.play));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		// The seek bar's range is the track length in ms; formatted as minutes and seconds (65000
		// ms reads 1:05), the total reads 3:00.
		assertEquals(Host.DURATION, seekBar.getMax());
		assertEquals("3:00", text(R.id.time_total));
		// Only the playing row is marked activated.
		assertTrue(recycler().getChildAt(1).isActivated());
		assertFalse(recycler().getChildAt(0).isActivated());
	}

	@Test
	public void controlsGoToServiceWhilePlayingThisList() {
		Playlist list = service.getPlaylist();
		// While the service holds another list, next only moves the screen's selection to row 0,
		// and the service stays stopped.
		service.setPlaylist(new Playlist.PlaylistExpander("Other/list", "Other").build());
		click(R.id.next);
		assertTrue(recycler().getChildAt(0).isActivated());
		assertTrue(service.isStopped());
		// Back on the screen's own list, the same controls drive the service.
		service.setPlaylist(list);
		playRow(0);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shows(R.id.play));
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals("Evening", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Morning", service.getCurrentItem().title);
		click(R.id.pause);
		// Tapping a row while paused plays that row.
		playRow(1);
		assertTrue(service.isPlaying());
		assertEquals("Evening", service.getCurrentItem().title);
		assertEquals("Evening", text(R.id.track_title));
		menu(R.id.stop);
		assertTrue(service.isStopped());
		// Stop clears the title and brings back the play button.
		assertEquals("", text(R.id.track_title));
		assertTrue(shows(R.id.play));
	}

	@Test
	public void seekBarDragSeeksService() {
		playRow(0);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// A user drag to 65000 ms; the service seeks there, and the clock reads 1:05 because 65 s
		// is one minute and five seconds.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
		host.settle();
		assertEquals(65000, service.getPosition());
		assertEquals("1:05", text(R.id.time_current));
	}

	@Test
	public void trackEndFollowsRepeatModeAndStopsAfterLast() {
		playRow(1);
		// Idling one track length lets Evening end; with repeat off, play moves on to row 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.DURATION));
		settle();
		assertEquals("Local radio", service.getCurrentItem().title);
		// One click turns repeat from off to one track, so Evening plays again after it ends.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.prev);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.DURATION));
		settle();
		assertEquals("Evening", service.getCurrentItem().title);
		// With repeat off on the last row, its end stops the player instead of wrapping round.
		menu(R.id.repeat_mode_off);
		click(R.id.next);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.DURATION));
		settle();
		assertTrue(service.isStopped());
	}

	@Test
	public void shuffleAndRepeatModesAreSavedAndShown() {
		playRow(0);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// Turning shuffle on builds a shuffled order that holds every item.
		assertEquals(service.getPlaylist().items.size(), service.getPlaylist().shuffledItems.size());
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN),
				((ImageButton)screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		click(R.id.indicator_repeat);
		// Two clicks step repeat from off through one track to all tracks.
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
		menu(R.id.shuffle_mode_off);
		// The shuffle choice is stored as PLAYLIST_MODE in the screen's preferences.
		assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.ixbetor.soudais.AudioActivity", 0)
				.getString("PLAYLIST_MODE", null));
		assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shareTellsWhatIsPlaying() {
		menu(R.id.share);
		// Before anything plays the share text names the list; after next it names the track, and
		// a live row adds its stream address.
		assertEquals("Listening to Audio", sharedText());
		click(R.id.next);
		menu(R.id.share);
		assertEquals("Listening to Morning", sharedText());
		playRow(2);
		menu(R.id.share);
		assertEquals("Listening to Local radio http://localhost:8000/", sharedText());
		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	private String sharedText() {
		// Share starts an ACTION_SEND activity, and its EXTRA_TEXT is the message checked.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void broadcastsOfThisListUpdateControls() {
		playRow(0);
		// Broadcasts built by hand test the screen's receivers without the service sending them.
		screen.sendBroadcast(new Intent("com.ixbetor.soudais.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.ixbetor.soudais.extra.NOW_PLAYING_TEXT", "News"));
		screen.sendBroadcast(new Intent("com.ixbetor.soudais.broadcast.POSITION_CHANGED")
				.putExtra("com.ixbetor.soudais.extra.SEEK_POSITION", 61000));
		settle();
		assertEquals("News", text(R.id.track_title));
		assertEquals("1:01", text(R.id.time_current));
		// An error message replaces the title.
		screen.sendBroadcast(new Intent("com.ixbetor.soudais.broadcast.ERROR")
				.putExtra("com.ixbetor.soudais.extra.ERROR_MESSAGE", "Broken"));
		settle();
		assertEquals("Broken", text(R.id.track_title));
		Playlist other = new Playlist.PlaylistExpander("Other/list", "Other").build();
		// Once the service holds another list, a Stopped state broadcast must leave the controls
		// alone: the title and the pause button stay.
		service.setPlaylist(other);
		screen.sendBroadcast(new Intent("com.ixbetor.soudais.broadcast.STATE_CHANGED")
				.putExtra("com.ixbetor.soudais.extra.STATE", "Stopped"));
		settle();
		assertEquals("Broken", text(R.id.track_title));
		assertTrue(shows(R.id.pause));
	}

	@Test
	public void pausedTimeBlinksUntilPlayed() {
		playRow(0);
		click(R.id.pause);
		// While paused, the current time hides for 500 ms and then shows for 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(shows(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shows(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		click(R.id.play);
		assertTrue(shows(R.id.time_current));
		// After play it stays shown through 1500 ms, three blink periods of 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(shows(R.id.time_current));
	}

	@Test
	public void restartRebindsAndKeepsPositions() {
		playRow(1);
		controller.pause().stop();
		settle();
		// Stopping the screen stores the current track index in its preferences.
		assertEquals(1, screen.getPreferences(0).getInt("currentTrack", -1));
		// On restart the screen binds again and shows the playing state, the title and the index
		// it had.
		controller.restart().start().resume();
		settle();
		assertTrue(shows(R.id.pause));
		assertEquals("Evening", text(R.id.track_title));
		assertEquals(1, service.getPlaylist().currentIndex());
	}

	@Test
	public void refreshShowsSpinnerWhileExpanding() {
		// Sets the list that the manager's save below writes out.
		Audio33216_PlaylistManager.setCurrentPlaylist(service.getPlaylist());
		// a saved playlist makes the screen's list refreshable
		host.service(Audio33216_PlaylistManager.class).onStartCommand(new Intent(
				Audio33216_PlaylistManager.ACTION_SAVE).putExtra(Audio33216_PlaylistManager.EXTRA_FILENAME,
				"Audio33216_playlist.json"), 0, 1);
		settle();
		// The screen is rebuilt so that it starts with the saved file already present.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Audio33216.class).setup();
		screen = controller.get();
		settle();
		screen.onOptionsItemSelected(menu().findItem(R.id.refresh));
		// While the refresh runs, the menu item shows a ProgressBar; after settling the spinner is
		// gone and the manager reports SAVED.
		assertTrue(menu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
		settle();
		assertNull(menu().findItem(R.id.refresh).getActionView());
		assertEquals(LoadStatus.SAVED, Audio33216_PlaylistManager.readStatus(screen));
	}

	/**
	 * Selects the context entry of the given group and checks that the dialog's message is the
	 * expected prompt string.
	 */
	private AlertDialog askedFor(int group, int prompt) {
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(prompt), ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
		return dialog;
	}

	@Test
	public void confirmDialogAnswersDecideWhatFollows() {
		AppOpsManager appOps = (AppOpsManager)screen.getSystemService(Context.APP_OPS_SERVICE);
		// Two rounds: answer 0 declines with the negative button and answer 1 cancels the dialog,
		// and neither may start an activity.
		for (int answer = 0; answer < 2; answer++) {
			// Write-settings access is denied, so the entry asks first.
			shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
					AppOpsManager.MODE_ERRORED);
			AlertDialog dialog = askedFor(1, R.string.write_settings_permission_request);
			if (answer == 0) {
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			} else {
				dialog.cancel();
			}
			settle();
			assertNull(shadowOf(screen).getNextStartedActivity());
			shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
					AppOpsManager.MODE_ALLOWED);
			// Once access is allowed, the activity result with request code 50 must not lead to a
			// permission request.
			screen.onActivityResult(50, 0, null);
			assertNull(shadowOf(screen).getLastRequestedPermission());
		}
		// With a rationale due, group 2 asks first; accepting the prompt requests the permission
		// with request code 2.
		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		askedFor(2, R.string.file_save_permission_request).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
	}
}

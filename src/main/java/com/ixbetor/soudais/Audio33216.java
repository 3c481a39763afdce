/*
 * Drives a screen that lists one playlist of audio tracks. It also offers play, pause, seek, skip,
 * shuffle and repeat controls, plus per-track actions: play, download, cancel, delete, reset
 * progress, track info, share, and setting a track as ringtone, notification or alarm sound. The
 * screen keeps its own Playlist in currentPlaylist while a bound AudioService plays a playlist
 * that may or may not match it. A bound AudioCacheService tracks downloads. A separate playlist
 * manager service loads, expands and saves the playlist file and reports back through broadcasts.
 * onCreate either asks the manager to load a saved playlist or builds one from resource arrays.
 * onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them again. Shuffle and repeat modes live in a shared preferences file and are
 * applied both to this playlist and to the service's one.
 */
package com.ixbetor.soudais;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as click listener for every transport button and as the adapter's track-selection and
 * context-menu listener, so list taps, long presses and button presses all end up in methods of
 * this class.
 */
public class Audio33216 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Lower-cases the literal and appends a suffix, so the result is "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with this activity and a fixed key; the answer comes
		// from ParentChecker.
		return parentChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The same class-name array that onCreate searches to find activityIndex.
		return getResources().
				getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Stays -1 until onCreate finds this class among the activity_000_classes entries; the share
	 * fallbacks pass it to ActivityTitles.getTitle to get the album name.
	 */
	int activityIndex = -1;
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * When true, the next service connection or refreshList plays track 0 and then clears the
	 * flag. onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true when a configuration-change instance is retained, and reset to false on every
	 * pause.
	 */
	private boolean retainingConfig;

	/**
	 * Taken from the binder in onServiceConnected. The reference survives unbinding in onStop and
	 * is dropped only in onDestroy, so a non-null value does not prove a live connection.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheService cacheService;
	/**
	 * True between a cache connection and onStop or a disconnect; it keeps onStart from binding
	 * the cache twice.
	 */
	private boolean cacheBound;

	/**
	 * Mirrors the last text passed to setTrackTitle even when the title view is missing. It is
	 * saved in instance state and compared with the no_track placeholder when playback stops.
	 */
	private String statusText;

	private SeekBar seekBar;

	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * True when a saved playlist exists. It gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh item; it is saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * A request to show the refresh progress spinner that arrived before the menu existed;
	 * onCreateOptionsMenu honours it once refreshItem is found.
	 */
	private boolean refreshAnimationPending;

	/**
	 * This screen's playlist. The service may hold a different Playlist object; matches() decides
	 * whether both stand for the same list.
	 */
	private Playlist currentPlaylist;

	private AudioCacheStore cacheStore;

	/**
	 * State of the track-info dialog (id 2) and of the metadata fetch behind the progress dialog
	 * (id 3). All of it is written to and read from instance state so a rotation keeps the dialog
	 * and its text.
	 */
	boolean showingTrackInfo;
	View trackInfoView;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isChanged compares a live item's url against this value, and an equal url skips the network
	 * fetch. volatile makes a write from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track index of a sound request
	 * that is waiting for a permission; -1 in both means nothing is pending. Every deny, cancel or
	 * completion resets both.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlaybackSource playbackSource =
			PlaybackSource.STREAM;

	/**
	 * Created once and reused, so a new message replaces the text of the same toast instead of
	 * stacking new ones.
	 */
	private Toast toast = null;

	/**
	 * ARGB white with alpha 0xDF until updateColors replaces both colors from the theme or the
	 * toolbar swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarSwatch;

	/**
	 * serviceBound is true once the connection arrives; bindRequested is true from the bindService
	 * call until onStop. Together they keep onStart and playTrack from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;

	private boolean showShareAction = true;

	/**
	 * Null until the menu is built, and also null when the menu drops the refresh item; the
	 * spinner helpers check it.
	 */
	private MenuItem refreshItem;

	/**
	 * Flipped on each blinkRunner run, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;

	/**
	 * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
	 * onPrepareDialog use it to run dialog work there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each receiver is non-null only while registered; onStop unregisters it and sets the field to
	 * null so onStart registers a fresh one.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Display rotation captured once in onCreate; -1 means no display was available.
	 */
	private int rotation = -1;

	/**
	 * Builds the share text for one item. A titled item gets its album, artist and year in
	 * parentheses, joined by commas and skipping empty ones. For example, title "Song", empty
	 * album, artist "Band" and year "1999" give "Song (Band, 1999)", followed by the url when
	 * showsUrl() is true. An untitled item falls back to its bare url with no extras. A null item
	 * yields an empty title. The result is always wrapped in the listening_to format string.
	 */
	private String getNowPlayingLabel(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if ((title == null) || (title.length() <= 0)) {
				if (item.url != null && item.url.length() > 0)
					title = item.url;
				else
					title = "";
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean genAlbum = (album != null) && (album.length() > 0);
				boolean genArtist = (artist != null) && (artist.length() > 0);
				boolean genYear = (year != null) && (year.length() > 0);
				if (genAlbum || genArtist || genYear) {
					title += " (";
					if (genAlbum) {
						title += album;
						if (genArtist) title += ", " + artist;
						if (genYear) title += ", " + year;
					} else if (genArtist) {
						title += artist;
						if (genYear) title += ", " + year;
					} else if (genYear) {
						title += year;
					}
					title += ")";
				}
				if (item.showsUrl()) {
					if (title.length() > 0) title += " ";
					title += item.url;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Bridges the bound AudioService to this screen: it refreshes the progress UI, resumes
	 * blinking for a paused player and reconciles the two playlists.
	 */
	private ServiceConnection audioServiceConnection =
			new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder whose serviceReference holds the AudioService;
			// any other binder fails the cast.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updateProgressUi();
			// A player that was already paused when we connect gets the blinking time label at
			// once, as the Paused broadcast would give it.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkRunner != null) {
					blinkRunner.schedule();
				}
			}
			if (currentPlaylist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// If the service has nothing to play, it receives this playlist with autoplay off.
				// If it holds a matching list, this screen adopts the service's instance so the
				// adapter shows its live position and state. A different, non-matching list in the
				// service is left alone.
				if (audioServicePlaylist == null ||
					audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
				} else if (currentPlaylist.matches(audioServicePlaylist)) {
					currentPlaylist = audioServicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoplay(false);

					PlaylistAdapter playlistAdapter =
							(PlaylistAdapter)recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(audioServicePlaylist);
					}
				}

				// Plays track 0 only once a playlist exists, because playTrack needs
				// currentPlaylist and the adapter.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The indicators follow the stored preferences rather than the service's own modes.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps pointing at the old instance.
			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service to this screen's cache file and then starts a background pass that
	 * reconciles cache entries with the playlist and the player.
	 */
	private ServiceConnection cacheServiceConnection =
			new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			// If the service has no file loaded, it loads ours. If it has another file loaded,
			// ours is recorded as pending and the other file is saved first. If it already has
			// ours, pending is cleared.
			String cacheFileName = "Audio33216_cache.dat";
			if (cacheFileName.length() > 0) {
				String oldFileName = cacheService.currentFileName;
				if (oldFileName == null || oldFileName.length() == 0) {
					cacheService.loadCache(cacheFileName);
				} else if (!cacheFileName.equals(oldFileName)) {
					cacheService.pendingFileName = cacheFileName;
					cacheService.saveCache(oldFileName);
				} else {
					cacheService.pendingFileName = "";
				}
			}
			// A new sync task is created on every connection; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio33216.this;
			cacheSyncTask.execute();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheStore is dropped with the connection; cacheService itself keeps its old
			// reference.
			cacheStore = null;
		}
	};

	/**
	 * Reads PLAYLIST_MODE from a preferences file shared under the AudioActivity name, defaulting
	 * to SEQUENTIAL. Enum.valueOf throws IllegalArgumentException for an unknown stored name and
	 * never returns null, so the fallbacks below run only when getSharedPreferences gives null.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs =
				getSharedPreferences("com.ixbetor.soudais.AudioActivity", MODE_PRIVATE);
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.
					valueOf(prefs.
					getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same lookup as loadShuffleMode for the REPEAT_MODE key, defaulting to OFF; an unknown stored
	 * name makes valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs =
				getSharedPreferences("com.ixbetor.soudais.AudioActivity", MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.
					valueOf(prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist. Callers pass DAY_IN_MILLIS (24 hours), or 0 while track info is being
	 * restored.
	 */
	private void startLoadPlaylist(long maxAgeMillis) {
		// Uses the same playlist file name as expandPlaylist and savePlaylist, so all three
		// manager actions work on one file.
		Intent managePlaylistIntent = new Intent(
				"com.ixbetor.soudais.Audio33216.PlaylistManager.action.LOAD",
				null,
				this,
				Audio33216_PlaylistManager.class);
		managePlaylistIntent.putExtra(
				"com.ixbetor.soudais.PlaylistManager.extra.FILENAME",
				"Audio33216_playlist.json");
		managePlaylistIntent.putExtra(
				"com.ixbetor.soudais.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(managePlaylistIntent);
	}

	/**
	 * Rebuilds the playlist from the four parallel resource arrays (files, titles, descriptions,
	 * types) by way of the manager service. The answer comes back as PLAYLIST_EXPANDED or as ERROR
	 * with ERROR_EXPANDING, and both stop the refresh spinner started at the end of this method.
	 */
	private void expandPlaylist() {
		Intent managePlaylistIntent = new Intent(
				"com.ixbetor.soudais.Audio33216.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio33216_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander =
				new Playlist.PlaylistExpander(this);
		// The same key onCreate uses when it builds the playlist locally, so both paths describe
		// one playlist.
		playlistExpander.key = "Audio33216/playlist_298878_270287_33216";
		playlistExpander.expansionTrigger =
				Playlist.ExpansionTrigger.AUTOMATIC;
		playlistExpander.shuffleMode =
				loadShuffleMode();
		playlistExpander.repeatMode =
				loadRepeatMode();
		playlistExpander.owner =
				getClass().getName();
		// The built playlist reaches the manager through its static setter, not through the
		// intent, so it must be set before the service is started.
		Audio33216_PlaylistManager.setCurrentPlaylist(
				playlistExpander.build());
		managePlaylistIntent.putExtra(
				"com.ixbetor.soudais.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio33216_track_files);
		managePlaylistIntent.putExtra(
				"com.ixbetor.soudais.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio33216_track_titles);
		managePlaylistIntent.putExtra(
				"com.ixbetor.soudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio33216_track_descriptions);
		managePlaylistIntent.putExtra(
				"com.ixbetor.soudais.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio33216_track_types);
		managePlaylistIntent.putExtra(
				"com.ixbetor.soudais.PlaylistManager.extra.FILENAME",
				"Audio33216_playlist.json");
		// Asks the manager to write the expanded list to the playlist file, so the next onCreate
		// finds a saved playlist and loads it.
		managePlaylistIntent.putExtra(
				"com.ixbetor.soudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(managePlaylistIntent);
		startRefreshAnimation();
	}

	/**
	 * When the menu is not built yet, only the pending flag is set; onCreateOptionsMenu calls this
	 * again once refreshItem exists.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			refreshAnimationPending = false;
		} else {
			refreshAnimationPending = true;
		}
	}

	/**
	 * Clears the pending flag even without a menu, so a later onCreateOptionsMenu does not restart
	 * a finished spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshAnimationPending = false;
	}

	/**
	 * Hands currentPlaylist to the manager through the static slot and starts the SAVE action; a
	 * null playlist is passed through unchanged.
	 */
	private void savePlaylist() {
		Intent managePlaylistIntent = new Intent(
				"com.ixbetor.soudais.Audio33216.PlaylistManager.action.SAVE",
				null,
				this,
				Audio33216_PlaylistManager.class);
		managePlaylistIntent.putExtra(
				"com.ixbetor.soudais.PlaylistManager.extra.FILENAME",
				"Audio33216_playlist.json");
		Audio33216_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(managePlaylistIntent);
	}

	/**
	 * Answers whether the service holds this screen's playlist, not whether anything is playing.
	 * Most controls branch on it to choose between sending commands to the service and moving the
	 * local playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
				currentPlaylist != null &&
				currentPlaylist.
				matches(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as having a radio. Only a device that reports
	 * PHONE_TYPE_NONE gets false, which hides the ringtone menu entry and blocks the ringtone case
	 * in setSound.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		return
				telephonyManager == null ||
				telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Each run flips the current-time label's visibility. It is scheduled when playback pauses,
	 * and cancelled with the label forced visible when playback prepares, plays or stops.
	 */
	private DelayedRunner blinkRunner =
			new DelayedRunner(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Re-finds the seek bar on each call because onStop sets it to null. The bar stays disabled
	 * unless the service holds this playlist. Otherwise its max becomes the track duration and the
	 * labels show position and duration, where a value of -1 is shown as 0:00. While playing, it
	 * starts the one-second progressRunner loop.
	 */
	private void updateProgressUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// titleView is null after playTrack or onStop, and that is the moment to pull
					// a fresh title from the service.
					if (titleView == null) {
						setTrackTitle(audioService.getTitle());
					}
					int time = audioService.getPosition();
					if (time != -1) {
						seekBar.setProgress(time);
						setCurrentTime(TimeFormatter.format(time));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					time = audioService.getDuration();
					if (time != -1) {
						setTotalTime(TimeFormatter.format(time));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on each call and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(
							SeekBar seekBar, int progress, boolean fromUser) {
						// Programmatic setProgress calls report fromUser false, so progress
						// updates from the service never loop back into seekTo.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								// The time label follows the thumb even when the service is on
								// another playlist and no seek is sent.
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updateControls(audioService.isPlaying());
			}
		}
	}

	/**
	 * Shows pause and hides play only while the service is playing this screen's playlist; in
	 * every other case play is visible.
	 */
	private void updateControls(boolean playing) {
		boolean playerActive = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playerActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playerActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Records statusText before touching the view, so the saved title survives even when the
	 * layout has no title view.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Polls the service once a second and reschedules itself only while it is playing, so the loop
	 * ends on its own after a pause or stop. A position of -1 is passed to setProgress, which the
	 * ProgressBar clamps to 0.
	 */
	private Runnable progressRunner = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunner, 1000);
				}
			}
		}
	};

	/**
	 * A swatch of -1 means none was found, and the control bar keeps its background. The text
	 * color is always passed on to updateColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if (swatch != -1) {
			toolbarSwatch = swatch;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatch);
			}
		}
		updateColors(textColor);
	}

	/**
	 * A value of -1 takes the active color from the toolbar theme's swatch; any other value is
	 * used directly. The inactive color is the theme's secondary swatch derived from the active
	 * one, or the active color itself when the theme attribute is missing. Shuffle and repeat
	 * start in the inactive color, and their indicator methods recolor them by mode later.
	 */
	private void updateColors(int backgroundSwatch) {
		if (backgroundSwatch == -1) {
			int themeAttrId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeAttrId != 0) {
				activeColor = ThemeUtils.getSwatchColor(ThemeUtils.resolveTheme(this, themeAttrId));
			}
		} else {
			activeColor = backgroundSwatch;
		}
		inactiveColor = activeColor;
		int themeAttrId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (themeAttrId != 0) {
			inactiveColor = ThemeUtils.getSecondarySwatchColor(
					ThemeUtils.resolveTheme(this, themeAttrId), activeColor);
		}
		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(activeColor);
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(activeColor);
		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null) prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null) nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) totalTime.setTextColor(activeColor);
	}


	/**
	 * SHUFFLE keeps the current drawable and uses the active color; SEQUENTIAL and any other mode
	 * reset the icon and use the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playerMode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playerMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(
							inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(
							activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(
							getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(
							inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both this playlist and the service's playlist, persists it, and shows
	 * the toast only when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastString) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist audioServicePlaylist =
				audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = newShuffleMode;
			// For shuffle, the service copies this playlist's shuffled order when the sizes agree
			// or when the service list has no items, so both lists play the same order. For
			// example, 10 shuffled items against 10 service items are copied, but against 12 items
			// the service shuffles on its own.
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean copiedShuffledOrder = false;
				if (currentPlaylist != null) {
					if (currentPlaylist.shuffledItems != null &&
							(audioServicePlaylist.items == null ||
							audioServicePlaylist.items.size() == 0 ||
							currentPlaylist.shuffledItems.size() ==
							audioServicePlaylist.items.size())) {
						audioServicePlaylist.shuffledItems =
								new ArrayList<>(currentPlaylist.shuffledItems);
						copiedShuffledOrder = true;
					}
				}
				if (!copiedShuffledOrder) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newShuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.ixbetor.soudais.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor preferencesEditor = prefs.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("PLAYLIST_MODE", newShuffleMode.name());
				// commit() writes synchronously, so a following loadShuffleMode reads the new
				// value.
				preferencesEditor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK both use the active color and differ only by icon; OFF and any
	 * other mode show the plain repeat icon in the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							ThemeUtils.getColor(
							this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(
							activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(
							activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, the service is told through setRepeatMode rather than by editing its
	 * playlist. The mode is persisted with commit() so loadRepeatMode sees it at once.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs =
				getSharedPreferences("com.ixbetor.soudais.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Used on Android versions where writing system settings needs a per-app grant. OK opens the
	 * system settings page for this package and reports back to onActivityResult with code 50,
	 * where the pending type and index are retried. Any other button, or a cancel, drops the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int id) {
		pendingType = type;
		pendingIndex = id;
		DialogInterface.OnClickListener handler =
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixbetor.soudais"));
						// the result is handled in onActivityResult with request code 50
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelHandler =
				new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		String prompt = getString(R.string.write_settings_permission_request);
		showConfirmDialog(prompt, handler, cancelHandler);
	}

	/**
	 * Static and given the activity, because CacheSyncTask calls it from its background thread.
	 * True only when the cache service is bound and the path it maps for the source names an
	 * existing file.
	 */
	private static boolean isSourceAvailable(Audio33216 activity, String source) {
		return
				activity.cacheService != null &&
				source != null &&
				source.length() > 0 &&
				new File(activity.cacheService.getFilePath(source)).exists();
	}


	/**
	 * A null url counts as unchanged, so onPrepareDialog shows empty metadata for it without
	 * fetching.
	 */
	private boolean isChanged(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Called when a metadata fetch finishes. It clears the task references first so a later
	 * request can start a new fetch, then posts the dialog work to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog (id 3) is removed before the info dialog (id 2) is
					// shown.
					removeDialog(3);
					// Identity comparison with the shared empty instance; an empty or missing
					// result shows only the item title and no stream-status section.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						// A non-empty stream title goes after the item title, separated by a blank
						// line.
						if (metadata.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine +
									metadata.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds the stream-status block: online or offline, then current and
						// unique listeners, peak, maximum and bitrate, each on its own line.
						trackInfoShoutcast = (metadata.online == 0) ?
								getString(R.string.metadata_status_offline) :
								getString(R.string.metadata_status_online);
						trackInfoShoutcast +=
								newLine +
								getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners) +
								newLine +
								getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) +
								newLine +
								getString(R.string.metadata_max_listeners,
								metadata.maxListeners) +
								newLine +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are always blank for this path, so onPrepareDialog
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A freshly fetched dialog starts at the top; only instance state carries a
					// scroll offset across recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(final String prompt,
										  final DialogInterface.OnClickListener handler,
										  DialogInterface.OnCancelListener cancelHandler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).
				setMessage(prompt).
				setPositiveButton(android.R.string.ok, handler);
		builder.setNegativeButton(android.R.string.cancel, handler);
		builder.setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * Empty or null text is ignored, so callers may pass an optional message directly.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Before API 23 the permission is granted at install time, so the method reports true.
	 */
	private boolean canWriteSettings() {
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	/**
	 * Maps a RingtoneManager type to its display name for error messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + type);
		}
		return typeName;
	}

	// type is the context menu group (1 ringtone, 2 notification, 3 alarm), also used as request code
	private void setSoundWithPermission(int type, int id) {
		// Records the request first, because the permission dialogs and callbacks lose the
		// arguments.
		pendingType = type;
		pendingIndex = id;
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// True when the user has denied the permission before; an explanation dialog is shown
			// first, and only its OK button triggers the system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener handler =
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType doubles as the request code, so
								// onRequestPermissionsResult can tell from the code alone which
								// sound type was asked for.
								ActivityCompat.requestPermissions(
										Audio33216.this,
										new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelHandler =
						new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				String prompt = getString(R.string.file_save_permission_request);
				showConfirmDialog(prompt, handler, cancelHandler);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Maps context-menu groups to RingtoneManager types; an unknown group does nothing but
			// still clears the pending request.
			switch (type) {
				case 1:
					setSound(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSound(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSound(id, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index names an item,
	 * the item is not a live stream, and a ringtone needs a cellular radio. The first failing
	 * check shows a long toast. For example, index 5 on a 3-item playlist fails hasItem and shows
	 * the selected-item error. When every check passes, SetRingtoneService gets the item, the
	 * playlist folder and the type.
	 */
	private void setSound(int id, int type) {
		final String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			String prompt = getString(R.string.unable_to_set_no_external_storage,
						getTypeName(type));
			Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
		} else if (currentPlaylist == null) {
			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = (currentPlaylist.hasItem(id)) ?
					currentPlaylist.getItem(id) : null;
			if (item == null) {
				Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			} else {
				if (item.source.isLive()) {
					String prompt = getString(
							R.string.unable_to_set_live_stream,
							getTypeName(type));
					Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
				} else {
					if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.ixbetor.soudais.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.ixbetor.soudais.SetRingtoneService.AUDIO_FOLDER",
								currentPlaylist.folder);
						intent.putExtra(
								"com.ixbetor.soudais.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the success and error actions that SetRingtoneService broadcasts,
	 * and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixbetor.soudais.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixbetor.soudais.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Creates the adapter on first use with this activity as context and both listeners, and on
	 * later calls only swaps the playlist. It then scrolls back to the position saveListPosition
	 * stored.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter playlistAdapter = new PlaylistAdapter(
						this,
						this,
						this,
						currentPlaylist);
				recyclerView.setAdapter(playlistAdapter);
			} else {
				PlaylistAdapter playlistAdapter =
						(PlaylistAdapter)recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(currentPlaylist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int topIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(topIndex);
				}
			}
			// Despite its name, playlistChanged is true when the playlists match. Autoplay starts
			// track 0 when the service is stopped, or paused on this same playlist; the pending
			// flag is cleared whether or not it played.
			if (autoPlayPending && currentPlaylist != null && audioService != null) {
				boolean playlistChanged =
						currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistChanged)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION). It uses
	 * the activity's own preferences file, not the shared mode file, together with the playlist's
	 * state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION) first = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
					if (currentPlaylist != null) {
						editor.
								putString(
								"playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Moves this playlist's cursor, then starts the service on this playlist at the given index.
	 * Nothing is sent when the adapter has no item there or when no service reference exists yet.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (playlistAdapter != null) ?
				playlistAdapter.getItem(position) :
				null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.startIndex = 0;
				audioService.setAutoplay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				playIntent.putExtra(
						"com.ixbetor.soudais.extra.TRACK_INDEX",
						position);
				startService(playIntent);
				// Clearing titleView makes the next updateProgressUi pull the new track's title
				// from the service.
				titleView = null;
				// If the connection dropped, the play intent doubles as the bind intent, and
				// onServiceConnected refreshes the UI once connected.
				if (!serviceBound) {
					bindRequested = true;
					bindService(
							playIntent,
							audioServiceConnection,
							BIND_AUTO_CREATE);
				} else {
					updateProgressUi();
				}
			}
		}
	}

	// Copies the service's position and state into a freshly loaded playlist and hands it to the service.
	private void syncPlaylistWithService(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// A service playlist that is neither the same as currentPlaylist nor a match for
				// the new one belongs to something else, and the method returns without touching
				// the service.
				if (!servicePlaylist.equals(currentPlaylist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					// The service's index is trusted only if its item is the one the service is
					// actually playing. Otherwise the new playlist is searched first by item
					// equality, then by url ignoring case. For example, a current url "A.mp3"
					// against new items [x, a.mp3] gives index 1.
					int currentIndex = servicePlaylist.currentIndex();
					if (currentIndex == -1 ||
							!AudioItem.isSameItem(
									servicePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem =
								audioService.getCurrentItem();
						currentIndex = -1;
						if (currentItem != null) {
							if (playlist.items != null) {
								int numItems = playlist.items.size();
								for (int iItem = 0; iItem < numItems; ++iItem) {
									if (currentItem.equals(playlist.items.get(iItem))) {
										currentIndex = iItem;
										break;
									}
								}
							}
							if (currentIndex == -1) {
								String currentUrl = currentItem.url;
								if (playlist.items != null && currentUrl != null) {
									int numItems = playlist.items.size();
									for (int iItem = 0; iItem < numItems; ++iItem) {
										if (currentUrl.equalsIgnoreCase(playlist.items.get(iItem).url)) {
											currentIndex = iItem;
											break;
										}
									}
								}
							}
						}
					}
					// The found index is applied only when hasItem accepts it, so a failed search
					// leaves the new playlist's own index.
					if (playlist.hasItem(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied whenever it has a playlist, even one that
				// is the same instance.
				playlist.playbackState = audioService.getPlaybackState();
			}
			// With no service playlist, the new one is handed over as it is, without any state
			// copy.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data) {
		switch (requestCode) {
			case 50:
				// Code 50 comes from the write-settings page. Its result code says nothing about
				// the grant, so canWriteSettings is checked again before the request moves on to
				// the storage-permission step.
				if (canWriteSettings()) {
					if (pendingType != -1) {
						if (pendingIndex != -1) {
							setSoundWithPermission(pendingType, pendingIndex);
						}
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}
		super.onActivityResult(
				requestCode,
				resultCode,
				data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio33216_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On a fresh start it either asks the manager to load a saved playlist or builds one from
	 * resource arrays and shows it at once. After recreation it first restores the dialog and menu
	 * flags from the bundle. If the manager is already busy, the method waits for its broadcast
	 * instead.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean created = false;
		if (savedInstanceState != null) {
			created = true;
		}
		setToolbarTitle(R.string.Audio33216_activity_title);
		// The controls layout is inflated into the stub; NO_ID keeps the inflated root's own id,
		// and onToolbarSwatchReady later finds the control bar by that id.
		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null ) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		ImageButton nextButton = findViewById(R.id.next);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton =
				findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton =
				findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The layout must provide the recycler view; later code uses it without null checks.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (activityIndex == -1) {
			String[] classNames =
					getResources().
					getStringArray(R.array.activity_000_classes);
			String currentClassName = getClass().getName();
			String packageName = getPackageName();
			// Class names in the array are relative to the package. For example, with package p,
			// the entry "Audio33216" matches the class name "p.Audio33216".
			String packageClassPrefix = packageName + ".";
			int numClasses = classNames.length;
			for (int iClass = 0; iClass < numClasses; ++iClass) {
				if (currentClassName.
						equals(packageClassPrefix + classNames[iClass])) {
					activityIndex = iClass;
					break;
				}
			}
		}
		boolean restoringTrackInfo = false;
		if (created) {
			showingTrackInfo = savedInstanceState.
					getBoolean("ShowingTrackInfo");
			lastBadHtml =
					savedInstanceState.getString("LastBad7Html");
			trackInfoItem =
					savedInstanceState.
					getParcelable("GettingTrackInfo");
			// A fetch in progress or an open info dialog both count as restoring, which loads the
			// playlist with a max age of 0.
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle =
					savedInstanceState.
							getString("TrackInfoTitle");
			trackInfoAlbum  =
					savedInstanceState.
							getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.
							getString("TrackInfoArtist");
			trackInfoYear  =
					savedInstanceState.
							getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.
							getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.
							getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.
							getInt("TrackInfoScrollY", 0);
			statusText =
					savedInstanceState.
							getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimationPending =
					savedInstanceState.
							getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.
							getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.
							getBoolean("PlaylistIsExpandable");
		}
		autoPlayPending = false;
		// With the manager idle, a saved playlist is loaded asynchronously and the refresh action
		// is offered. Otherwise a PROMISE-state playlist is built from the four parallel resource
		// arrays and shown at once.
		if (!Audio33216_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.hasSavedPlaylist(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = showingTrackInfo || restoringTrackInfo ?
						0L :
						DateUtils.DAY_IN_MILLIS;
				startLoadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander playlistExpander =
						new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio33216/playlist_298878_270287_33216";
				playlistExpander.state =
						Playlist.PlaylistExpander.ExpanderState.PROMISE;
				Resources res = getResources();
				playlistExpander.addTracks(
						res.getStringArray(R.array.Audio33216_track_files),
						res.getStringArray(R.array.Audio33216_track_titles),
						res.getStringArray(R.array.Audio33216_track_descriptions),
						res.getStringArray(R.array.Audio33216_track_types));
				playlistExpander.expansionTrigger =
						Playlist.ExpansionTrigger.AUTOMATIC;
				playlistExpander.shuffleMode   =
						loadShuffleMode();
				playlistExpander.repeatMode    =
						loadRepeatMode();
				playlistExpander.owner         =
						getClass().getName();
				currentPlaylist = playlistExpander.build();
				refreshList();
			}
		} else {
			// The manager is busy and its broadcast will deliver the playlist. Only a fresh start
			// needs the flags recomputed, because recreation already restored them.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.hasSavedPlaylist(this);
				needRefreshAction  = playlistExpandable;
			}
			if (Audio33216_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// Uses the theme colors until onToolbarSwatchReady supplies a swatch.
		updateColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playbackSource = PodcastPreferences.getPlaybackSource(this);
		// The START intent with player type 0 binds and creates the service; bindRequested blocks
		// a second bind before the connection arrives.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent(
					"com.ixbetor.soudais.audio.action.START",
					null,
					this,
					AudioService.class);
			startIntent.putExtra(
					"com.ixbetor.soudais.extra.PLAYER_TYPE",
					0);
			bindService(startIntent,
					audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// The cache is bound on each start because onStop unbinds it unconditionally.
		if (!cacheBound) {
			bindService(new Intent("com.acmeaudio.soudais.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// One receiver covers all five service broadcasts; AudioServiceReceiver ignores them
		// unless the service holds this playlist.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.ixbetor.soudais.broadcast.STATE_CHANGED");
			intentFilter.addAction(
					"com.ixbetor.soudais.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
					"com.ixbetor.soudais.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
					"com.ixbetor.soudais.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixbetor.soudais.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.ixbetor.soudais.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
					"com.ixbetor.soudais.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		// The playlist manager's load, not-loaded, saved, expanded and error broadcasts all arrive
		// here, and they continue the loads and expansions started above.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.ixbetor.soudais.Audio33216.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.ixbetor.soudais.Audio33216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.ixbetor.soudais.Audio33216.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.ixbetor.soudais.Audio33216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.ixbetor.soudais.Audio33216.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// The service may not be connected yet, so this first pass may only disable the seek bar;
		// onServiceConnected repeats it.
		updateProgressUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		boolean expanding =
				Audio33216_PlaylistManager.isSavingOrExpanding(this);
		// Saves only when a saved playlist exists and the manager is not already saving or
		// expanding it.
		if (playlistExpandable && !expanding) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding clears both flags so onStart binds again, also when a requested connection has
		// not arrived yet; onStart always binds the cache. audioService itself is kept until
		// onDestroy.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheServiceConnection);
		cacheBound = false;
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These view references are dropped so updateProgressUi and the setters look them up again
		// after the restart.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause, so refreshList can scroll back after any
		// return.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-syncs from the manager's last status: EXPANDED runs the expansion again, and SAVED
		// reloads with a one-day age limit.
		if (playlistExpandable) {
			AdHelper.resume();
			LoadStatus status = Audio33216_PlaylistManager.readStatus(this);
			if (status == LoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == LoadStatus.SAVED) {
				startLoadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause resets the
		// flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is forced onto the toolbar with its icon, or removed when sharing is
		// off.
		if (showShareAction) {
			MenuItem shareItem =
					menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is kept only when the refresh action is wanted, and a spinner requested
		// earlier starts now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimationPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the stored modes each time the menu is shown, so
		// changes made through the indicator buttons appear here.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				int currentShuffleModeId =
						loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem currentShuffleModeItem =
						shuffleMenu.findItem(currentShuffleModeId);
				if (currentShuffleModeItem != null) {
					currentShuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int currentRepeatModeId;
				switch (loadRepeatMode()) {
					case OFF:
						currentRepeatModeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						currentRepeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						currentRepeatModeId = R.id.repeat_mode_all;
						break;
					default:
						currentRepeatModeId = R.id.repeat_mode_off;
						break;
				}
				MenuItem currentRepeatModeItem =
						repeatMenu.findItem(currentRepeatModeId);
				if (currentRepeatModeItem != null) {
					currentRepeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// The list position is saved before expansion, and refreshList scrolls back to it when
			// the expanded playlist arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				String message = "";
				// Prefers the service's current track, skipping the no_track placeholder title and
				// appending the url when the item shows it. Without a track, it falls back to this
				// playlist's current item, and with no text at all, to the album title.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						message =
								getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUrl()) {
						if (message.length() > 0) message += " ";
						message += audioItem.url;
					}
				} else if (currentPlaylist != null) {
					int currentTrack = currentPlaylist.currentIndex();
					if (currentTrack != -1) {
						AudioItem audioItem = currentPlaylist.currentItem();
						message = getNowPlayingLabel(audioItem);
					}
				}
				if (message.length() == 0) {
					String albumName =
							ActivityTitles.getTitle(this, activityIndex);
					message = getString(R.string.listening_to, albumName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent svcIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(svcIntent);
				}
				handled = true;
				break;
			// Shuffle entries leave handled false, so the super implementation also receives the
			// selection.
			case R.id.shuffle_mode_on:
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						null);
				break;
			case R.id.repeat_mode_off:
				// Repeat entries act only when a playlist exists; otherwise the selection goes to
				// the super implementation.
				if (currentPlaylist != null) {
					setRepeatMode(
							Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// The item id carries the track index and the group id carries the action, as
		// onCreateTrackContextMenu sets them.
		int id = item.getItemId();
		if (id != ListView.INVALID_POSITION) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Groups 14 and 15 both play the track.
				case 14:
				case 15:
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Group 11 downloads with autoplay and group 12 downloads without it. Only
				// downloadable, non-live items qualify. A bound cache service is called directly;
				// otherwise an intent starts the cache service.
				case 11:
					if (currentPlaylist != null) {
						final AudioItem audioItem = currentPlaylist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.url, false, true);
							} else {
								Intent urlIntent = new Intent(
										"com.acmeaudio.soudais.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								urlIntent.
										putExtra(
										"com.acmeaudio.soudais.extra.FROM_URI",
										audioItem.url);
								urlIntent.
										putExtra(
										"com.acmeaudio.soudais.extra.AUTOPLAY",
										true);
								startService(urlIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (currentPlaylist != null) {
						final AudioItem audioItem = currentPlaylist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.url, false, false);
							} else {
								Intent urlIntent = new Intent(
										"com.acmeaudio.soudais.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								urlIntent.
										putExtra(
										"com.acmeaudio.soudais.extra.FROM_URI",
										audioItem.url);
								urlIntent.
										putExtra(
										"com.acmeaudio.soudais.extra.AUTOPLAY",
										false);
								startService(urlIntent);
							}
						}
					}
					break;
				// Group 13 cancels a download and needs a bound cache service; there is no intent
				// fallback.
				case 13:
					if (currentPlaylist != null && cacheService != null) {
						final AudioItem audioItem = currentPlaylist.getItem(id);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				// Group 19 deletes the cached file, through the bound service or through a DELETE
				// intent.
				case 19:
					if (currentPlaylist != null) {
						final AudioItem audioItem = currentPlaylist.getItem(id);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.url);
							} else {
								Intent urlIntent = new Intent(
										"com.acmeaudio.soudais.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								urlIntent.putExtra(
										"com.acmeaudio.soudais.extra.FROM_URI",
										audioItem.url);
								startService(urlIntent);
							}
						}
					}
					break;
				// Groups 16 (pause) and 17 (stop) act only when the service holds this playlist
				// and the track is playable; autoplay is turned off first.
				case 16:
					if (audioService != null) {
						if (currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isPlayable(id)) {
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							Intent svcIntent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
							startService(svcIntent);
						}
					}
					break;
				case 17:
					if (audioService != null) {
						if (currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isPlayable(id)) {
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							Intent svcIntent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
							startService(svcIntent);
						}
					}
					break;
				// Group 18 resets a track's progress. On the active playlist it also seeks the
				// player to 0, and in every case it zeroes the cached progress. The list is
				// redrawn only if something was reset.
				case 18:
					if (audioService != null && currentPlaylist != null) {
						boolean progressReset = false;
						if (currentPlaylist.matches(audioService.getPlaylist()) &&
								currentPlaylist.isPlayable(id)) {
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(
										currentPlaylist.getItemKey(id), 0);
							}
							progressReset = true;
						} else if (cacheService != null) {
							cacheService.setProgress(
									currentPlaylist.getItemKey(id), 0);
							progressReset = true;
						}
						if (progressReset) {
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Group 6 shows the progress dialog; onPrepareDialog for id 3 starts the metadata
				// fetch for trackInfoItem.
				case 6:
					if (currentPlaylist != null) {
						final AudioItem audioItem = currentPlaylist.getItem(id);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Groups 1 to 3 first need the write-settings grant and then go on to the storage
				// permission in setSoundWithPermission.
				case 1:
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, id);
						} else {
							requestWriteSettingsPermission(1, id);
						}
					}
					break;
				case 2:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, id);
						} else {
							requestWriteSettingsPermission(2, id);
						}
					}
					break;
				case 3:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, id);
						} else {
							requestWriteSettingsPermission(3, id);
						}
					}
					break;
				case 4:
					// Group 4 shares a single track's label, falling back to the album title when
					// the label is empty.
					if (showShareOption) {
						Intent shareIntent = null;
						if (currentPlaylist != null) {
							AudioItem audioItem = currentPlaylist.getItem(id);
							if (audioItem != null) {
								String message = getNowPlayingLabel(audioItem);
								if (message.length() == 0) {
									String albumName =
											ActivityTitles.getTitle(this, activityIndex);
									message = getString(R.string.listening_to, albumName);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Each entry uses the action as its group and the track index as its id, which
	 * onContextItemSelected decodes. The ringtone entry also requires a cellular radio.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int selectedIndex) {
		if (currentPlaylist != null &&
				currentPlaylist.hasItem(selectedIndex)) {
			AudioItem item = currentPlaylist.getItem(selectedIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
						6,
						selectedIndex,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption &&
					hasCellularRadio()) {
				menu.add(
						1,
						selectedIndex,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(
						2,
						selectedIndex,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(
						3,
						selectedIndex,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(
						4,
						selectedIndex,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onTrackSelected(int selectedIndex) {
		// Negative indices are ignored.
		if (selectedIndex >= 0) {
			playTrack(selectedIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Hands this playlist to the service and resumes at its current index with player type
			// 0; without a service reference nothing happens.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					Intent playIntent = null;
					if (audioService != null) {
						playIntent = new Intent(audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
						int startIndex = currentPlaylist != null ?
								currentPlaylist.currentIndex() :
								0;
						playIntent.
								putExtra(
								"com.ixbetor.soudais.extra.TRACK_INDEX",
								startIndex);
					}
					playIntent.putExtra(
							"com.ixbetor.soudais.extra.PLAYER_TYPE",
							0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is on another playlist, prev and next only move this playlist's
				// cursor and redraw the list; otherwise the skip command goes to the service.
				if (!isPlayingCurrentPlaylist()) {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Intent skipIntent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(skipIntent);
				}
			} else if (id == R.id.next) {
				if (!isPlayingCurrentPlaylist()) {
					if (currentPlaylist != null) {
						currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Intent skipIntent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(skipIntent);
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes and toasts the new state.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
								Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Dialog 2 is the track-info view, which is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its children. Dialog 3 is an indeterminate progress dialog
	 * whose cancel aborts a running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				trackInfoView =
						LayoutInflater.
								from(this).
								inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder =
						new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so recreation does
								// not reopen the dialog.
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3:
				ProgressDialog progressDialog =
						new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.
						setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling aborts only an existing task; with no task running, the
						// dialog simply closes.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the info dialog from the trackInfo fields. Each optional section's heading,
		// divider and text are hidden together when its value is empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText =
						trackInfoView.
								findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(trackInfoTitle);
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, once the description text
						// has its height.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// A fetch starts on every showDialog(3). Asset tracks open their descriptor under the
			// playlist folder, other files go by url, and live streams go to the url task. An asset
			// track waits for a playlist still loading, whose receiver shows this dialog again.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (!item.source.isLive()) {
					trackInfoItem = item;
					FileTaskCallback taskCallback =
							new FileTaskCallback(this, item);
					if (item.isAsset()) {
						// An asset track needs the playlist folder. While the playlist is still
						// loading, the method returns, and the load receiver calls showDialog(3)
						// again.
						if (currentPlaylist == null) return;
						AssetMetadataTask assetMetadataTask =
								new AssetMetadataTask(taskCallback);
						trackInfoTask = assetMetadataTask;
						try {
							String url = item.url;
							String folder = currentPlaylist.folder;
							// For example, folder "music" and url "a.mp3" give "music/a.mp3"; an
							// empty or null folder leaves the url alone.
							String file = (folder != null && !"".equals(folder)) ?
									folder + "/" + url :
									url;
							assetMetadataTask.execute(getAssets().openFd(file));
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						FileMetadataTask fileMetadataTask =
								new FileMetadataTask(taskCallback);
						trackInfoTask = fileMetadataTask;
						fileMetadataTask.execute(item.url);
					}
				} else {
					// An unchanged url shows the info dialog with empty metadata and skips the
					// network fetch.
					if (!isChanged(item.url)) {
						showTrackInfo(item,
								StreamMetadata.empty());
					} else {
						trackInfoItem = item;
						UrlTaskCallback taskCallback =
								new UrlTaskCallback(this, item);
						UrlMetadataTask urlMetadataTask =
								new UrlMetadataTask(taskCallback);
						trackInfoTask = urlMetadataTask;
						urlMetadataTask.execute(item.url);
					}
				}
			} else {
				// With no item to describe, a posted runnable reports that there is no track info.
				if (handler != null) {
					handler.post(new NoTrackInfoRunnable(this));
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		// Request codes 1 to 3 are the sound types stored by setSoundWithPermission; on a grant,
		// the stored track index is used.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(
						requestCode,
						permissions,
						grantResults);
		}
		// The pending request is cleared after any result, granted or not.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running fetch is cancelled so it cannot show dialogs after the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Keys must match those onCreate reads. The scroll offset is read live from the dialog only
	 * while it is showing; otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(
					"GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString(
				"TrackInfoDescription", trackInfoDescription);
		savedInstanceState.
				putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Reconciles cache entries with the playlist and the player on a background thread, reading
	 * the activity's fields directly. Without a service, it only marks completed downloads as
	 * incomplete when their file is missing or storage is unreadable. With a service, it also
	 * starts queued downloads on unmetered networks, demotes stale PLAYING or STREAMING entries to
	 * STOPPED, and marks the current item STREAMING, PLAYING or PAUSED. It returns whether any
	 * entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
		Audio33216 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void[] params) {
			boolean updateTable = false;
			if (activity.currentPlaylist != null && activity.cacheService != null) {
				String externalStorageState =
						Environment.getExternalStorageState();
				// Read-only storage still counts as readable, so completed entries are kept.
				boolean canReadCacheDirectory =
						Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
				boolean canDownload =
						NetworkUtils.isUnmetered();
				if (activity.audioService == null) {
					int numItems = activity.currentPlaylist.size();
					for (int itemIndex = 0;
							itemIndex < numItems && !isCancelled();
							++itemIndex) {
						AudioItem item = activity.currentPlaylist.getItem(itemIndex);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem =
										activity.cacheService.getItem(url);
								if (cacheItem.completed) {
									if (!canReadCacheDirectory ||
											!Audio33216.isSourceAvailable(
													activity, url)) {
										activity.cacheService.setCompleted(url, false);
										updateTable = true;
									}
								}
							}
						}
					}
				} else {
					boolean isCurrentPlaylist =
							activity.currentPlaylist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, a placeholder item stands in for
					// its track, and status marking is skipped because isCurrentPlaylist is false.
					AudioItem currentItem =
							isCurrentPlaylist ?
									activity.audioService.getCurrentItem() :
									AudioItem.emptyItem();
					int numItems = activity.currentPlaylist.size();
					for (int itemIndex = 0;
							itemIndex < numItems &&
							!isCancelled();
							++itemIndex) {
						AudioItem item = activity.currentPlaylist.getItem(itemIndex);
						if (item != null) {
							String url = item.url;
							// Urls are compared after normalizeUrl and ignoring case, so small
							// differences in spelling still identify the playing item.
							boolean isCurrentItem =
									currentItem != null &&
									item.url != null &&
									currentItem.url != null &&
									AudioItem.normalizeUrl(item.url).
									equalsIgnoreCase(
											AudioItem.normalizeUrl(currentItem.url));
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem =
										activity.cacheService.getItem(url);
								CacheItem.Status status = cacheItem.status;
								if (cacheItem.completed) {
									if (!canReadCacheDirectory ||
											!Audio33216.isSourceAvailable(
													activity, url)) {
										activity.cacheService.setCompleted(url, false);
										updateTable = true;
									}
								}
								// A queued entry starts downloading only on an unmetered network
								// and only for a downloadable, non-live item.
								if (canDownload && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() &&
											!item.source.isLive()) {
										activity.cacheService.
												startDownload(item.url, false, false);
									}
								} else if (status == CacheItem.Status.PLAYING ||
										   status == CacheItem.Status.STREAMING) {
									// A playing or streaming status on anything but the service's
									// current item of this playlist is stale and becomes STOPPED.
									if (!isCurrentPlaylist || !isCurrentItem)
									{
										activity.cacheService.setStatus(
												url, CacheItem.Status.STOPPED);
										updateTable = true;
									}
								}
							}
							// The current item's status is taken from the player: streaming or
							// playing while it plays, paused while it is paused.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(
												url, CacheItem.Status.STREAMING);
										updateTable = true;
									} else {
										activity.cacheService.setStatus(
												url, CacheItem.Status.PLAYING);
										updateTable = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(
											url, CacheItem.Status.PAUSED);
									updateTable = true;
								}
							}
						}
					}
				}
			}
			return updateTable;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task leaves the list untouched; otherwise the list is redrawn only when
			// an entry changed.
			if (!isCancelled()) {
				if (result && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Receives the playback service's broadcasts and acts only when the service holds this
	 * screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.ixbetor.soudais.broadcast.STATE_CHANGED".equals(action)) {
					String stateName =
							intent.getStringExtra("com.ixbetor.soudais.extra.STATE");
					// The state extra must be one of the PlaybackState names; valueOf throws on
					// null or on an unknown name.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						// Preparing shows the new title, shows pause, stops the blink and resets
						// the time to 0:00.
						case Preparing:
							if (audioService != null) {
								String title = audioService.getTitle();
								setTrackTitle(title);
							}
							updateControls(true);
							if (blinkRunner != null && currentTimeView != null) {
								blinkRunner.cancel();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
						case Playing:
							updateProgressUi();
							updateControls(true);
							if (blinkRunner != null && currentTimeView != null) {
								blinkRunner.cancel();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updateControls(false);
							if (blinkRunner != null) {
								blinkRunner.schedule();
							}
							break;
						// Stopped resets the bar and time and shows play. It clears the title
						// unless the title already is the no_track placeholder.
						case Stopped:
							if (seekBar == null) {
								seekBar = findViewById(R.id.seekbar);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTime("0:00");
							updateControls(false);
							if (blinkRunner != null && currentTimeView != null) {
								blinkRunner.cancel();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null &&
									!statusText.equals(
											getString(R.string.no_track))
									) {
								setTrackTitle("");
							}
							break;
					}
					// Every state change redraws the list so row indicators follow the player.
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ixbetor.soudais.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.
								getIntExtra("com.ixbetor.soudais.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.ixbetor.soudais.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText =
							intent.getStringExtra("com.ixbetor.soudais.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the placeholder. While stopped, new text is blanked
					// unless the current title is the placeholder.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null &&
							audioService.getPlaybackState() ==
							AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(
									getString(R.string.no_track))
							) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.ixbetor.soudais.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.ixbetor.soudais.broadcast.ERROR".equals(action)) {
					String errorMessage =
							intent.getStringExtra("com.ixbetor.soudais.extra.ERROR_MESSAGE");
					// An error message replaces the track title.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results: it adopts a loaded or expanded playlist, starts an
	 * expansion when nothing could be loaded, and stops the spinner after an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistChanged = false;
			if ("com.ixbetor.soudais.Audio33216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced, so it compares the service's list
				// with the old playlist. It is true when the service has no list or holds a
				// matching one, and then the service takes the new playlist.
				playlistChanged =
						audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(currentPlaylist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist playlist = Audio33216_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncPlaylistWithService(currentPlaylist);
					refreshList();
					// A track-info request that waited for the playlist starts its fetch now by
					// showing the progress dialog again.
					if (trackInfoItem != null && trackInfoTask == null) showDialog(3);
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// The loaded playlist, now carrying the stored modes, is written back at once.
					savePlaylist();
					if (playlistChanged) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
					updateProgressUi();
					if (audioService != null &&
							isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() ==
								AudioService.PlaybackState.Paused) {
							if (blinkRunner != null) {
								blinkRunner.schedule();
							}
						}
					}
				}
			} else if ("com.ixbetor.soudais.Audio33216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.ixbetor.soudais.Audio33216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same ordering as in the loaded case: the match is tested against the old
				// playlist before it is replaced.
				playlistChanged =
						audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().
						matches(currentPlaylist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist playlist = Audio33216_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncPlaylistWithService(currentPlaylist);
					refreshList();
					if (trackInfoItem != null && trackInfoTask == null) showDialog(3);
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (playlistChanged) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.ixbetor.soudais.Audio33216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixbetor.soudais.Audio33216.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText =
						intent.getStringExtra("com.ixbetor.soudais.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The status extra must be a LoadStatus name; only ERROR_EXPANDING stops the
					// spinner, and other statuses are ignored.
					LoadStatus status =
							LoadStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}

/*
 * Keeps the playlist, the MediaPlayer, the current item and the playback state. onStartCommand
 * turns action intents into play, resume, pause, stop, next and previous. play builds a fresh
 * player and prepares it asynchronously. onPrepared starts it, and onCompletion either advances
 * the playlist or stops. Every state change is copied into the playlist and broadcast. Binding
 * clients must call setPlaylist before play, next and previous do anything.
 */
package com.ixbetor.soudais;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: the screen binds it and sends it play, pause, stop, next and
 * previous intents. At the end of a track it moves on by the repeat mode and the play order. Each
 * change is broadcast for the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {Preparing, Playing, Paused, Stopped}

	static final String ACTION_PLAY = "com.ixbetor.soudais.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.ixbetor.soudais.audio.action.PAUSE";
	static final String ACTION_STOP = "com.ixbetor.soudais.audio.action.STOP";
	static final String ACTION_NEXT = "com.ixbetor.soudais.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.ixbetor.soudais.audio.action.PREVIOUS";
	static final String EXTRA_TRACK_INDEX = "com.ixbetor.soudais.extra.TRACK_INDEX";

	/** The track to play when a play request names none. */
	public int startIndex;

	/**
	 * Null until setPlaylist; while null, PLAY, NEXT and PREVIOUS are ignored.
	 */
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState playbackState = PlaybackState.Stopped;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and only returns START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action) && playlist != null) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			// Resume happens only when paused and the index is absent or names the same item
			// (source, url and title). For example, paused on track 2, PLAY with index 2 resumes,
			// while index 3 starts track 3 from the beginning.
			if (playbackState == PlaybackState.Paused && (index == -1 || AudioItem.isSameItem(playlist.getItem(index), currentItem))) {
				player.start();
				setPlaybackState(PlaybackState.Playing);
			} else {
				play(index == -1 ? startIndex : index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// A pause while Preparing or Stopped is ignored.
			if (playbackState == PlaybackState.Playing) {
				player.pause();
				setPlaybackState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			// When advance finds no next track, playback stops.
			if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.currentIndex());
			} else {
				stop();
			}
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			// When there is no previous track, the current playback continues unchanged.
			if (playlist.previous()) {
				play(playlist.currentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Asset tracks are opened under the playlist's folder, the others by their address.
	 */
	private void play(int index) {
		// The old player is released first, so at most one player exists.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.currentItem();
		// With no current item, the state goes to Stopped and no player is built.
		if (currentItem == null) {
			setPlaybackState(PlaybackState.Stopped);
			return;
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				AssetFileDescriptor descriptor = getAssets().openFd(
						folder != null && folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else {
				player.setDataSource(currentItem.url);
			}
			// Preparing and the track-change broadcasts go out before prepareAsync, so they always
			// precede onPrepared's Playing.
			setPlaybackState(PlaybackState.Preparing);
			sendBroadcast(newBroadcast("com.ixbetor.soudais.broadcast.TRACK_CHANGED"));
			sendBroadcast(newBroadcast("com.ixbetor.soudais.broadcast.NOW_PLAYING_TEXT_CHANGED")
					.putExtra("com.ixbetor.soudais.extra.NOW_PLAYING_TEXT", getTitle()));
			player.prepareAsync();
		} catch (IOException | RuntimeException ex) {
			// Any setup failure takes the error path, which stops playback and broadcasts the
			// message.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setPlaybackState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		sendBroadcast(newBroadcast("com.ixbetor.soudais.broadcast.STATE_CHANGED")
				.putExtra("com.ixbetor.soudais.extra.STATE", state.name())
				.putExtra("com.ixbetor.soudais.extra.PLAYER_TYPE", 0));
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
		setPlaybackState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_END)) {
			play(playlist.currentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// The title is read before stop(), because stop clears currentItem and getTitle would then
		// return the no-track text.
		String title = getTitle();
		stop();
		sendBroadcast(newBroadcast("com.ixbetor.soudais.broadcast.ERROR")
				.putExtra("com.ixbetor.soudais.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion.
		return true;
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * With autoplay, a stopped service starts the playlist at startIndex.
	 */
	public void setAutoplay(boolean autoplay) {
		// Autoplay acts only on a stopped service that has a playlist; false does nothing.
		if (autoplay && playlist != null && isStopped()) {
			play(startIndex);
		}
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	/** The track's length in ms, -1 until it is known. */
	public int getDuration() {
		// Preparing and Stopped give -1, since the player is then unprepared or null.
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	public int getPosition() {
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	/** The current track's title (its address when it has none), or the no-track text. */
	public String getTitle() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		// A null or empty title falls back to the url.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.source.isLive();
	}

	public void seekTo(int position) {
		// Seeking works only with a started player; the new position is broadcast.
		if (isPlaying() || isPaused()) {
			player.seekTo(position);
			sendBroadcast(newBroadcast("com.ixbetor.soudais.broadcast.POSITION_CHANGED")
					.putExtra("com.ixbetor.soudais.extra.SEEK_POSITION", position));
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Without a playlist, the defaults are reported.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// A repeat mode set without a playlist is dropped.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}

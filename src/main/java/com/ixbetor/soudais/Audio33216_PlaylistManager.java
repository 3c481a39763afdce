/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome as a broadcast. LOAD and EXPAND put their result into the static current
 * playlist. EXPAND and SAVE then read that playlist, so they depend on an earlier successful LOAD,
 * EXPAND or setCurrentPlaylist call. Every step writes a LoadStatus to the field and to
 * SharedPreferences, where the static query helpers can read it without a service instance. CANCEL
 * is handled in onStartCommand on the main thread. It sets flags that the worker checks after
 * loading or expanding.
 */
package com.ixbetor.soudais;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio33216_PlaylistManager
		extends IntentService
{
	/**
	 * Static, so it outlives each service instance and is shared with other package code through
	 * the getter and setter; it is written from the worker thread without synchronization.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Holds the same value as the last persisted status; broadcastError and the NOT_LOADED
	 * broadcast send its name as EXTRA_STATUS.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	public static final String ACTION_LOAD = "com.ixbetor.soudais.Audio33216.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.ixbetor.soudais.Audio33216.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.ixbetor.soudais.Audio33216.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.ixbetor.soudais.Audio33216.PlaylistManager.action.CANCEL";
	public static final String EXTRA_PLAYLIST_ID = "com.ixbetor.soudais.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.ixbetor.soudais.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.ixbetor.soudais.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixbetor.soudais.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixbetor.soudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACKTYPES_RES_ID = "com.ixbetor.soudais.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixbetor.soudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixbetor.soudais.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.ixbetor.soudais.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixbetor.soudais.Audio33216.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixbetor.soudais.Audio33216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixbetor.soudais.Audio33216.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixbetor.soudais.Audio33216.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.ixbetor.soudais.Audio33216.PlaylistManager.broadcast.ERROR";
	/**
	 * Names the preferences file that keeps the status readable by readStatus from any context,
	 * after this instance is gone.
	 */
	private static final String PREFS_NAME = "com.ixbetor.soudais.Audio33216.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";

	public Audio33216_PlaylistManager()
	{
		super("Audio33216_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Loads a stored playlist; returns null when it is missing, stale,
	 * cancelled or failed to load.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs)
	{
		Playlist result = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null)
		{
			try
			{
				// The time is taken before loading, so the time spent reading the file adds
				// nothing to the computed age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				// A cancelled or FAILED load returns null and leaves the status unchanged, which
				// is LOADING when called from onHandleIntent.
				if (!playlistStore.isCancelled()
						&& playlistStore.state != Playlist.PlaylistStore.StoreState.FAILED)
				{
					long age = now - playlistStore.timestamp;
					// A maxAge of zero or less disables the check. Example: with 86,400,000 ms (24
					// h) and a timestamp 25 h old, age is 90,000,000 and the result is STALE. A
					// timestamp in the future gives a negative age, which also counts as STALE.
					if (maxAgeInMillisecs > 0
							&& (age < 0 || age > maxAgeInMillisecs))
					{
						setStatus(LoadStatus.STALE);
					} else
					{
						result = new Playlist(playlistStore, this);
						setStatus(LoadStatus.FRESH);
					}
				}
			} catch (FileNotFoundException ex)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; valueOf throws IllegalArgumentException
	 * if the stored string is not a LoadStatus name.
	 */
	static LoadStatus readStatus(ContextWrapper ctx)
	{
		LoadStatus result = LoadStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY))
		{
			result = LoadStatus.valueOf(prefs.getString(PREFS_STATUS_KEY,
					LoadStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * On success it sets SAVED, broadcasts SAVED with the file name and returns early. A null
	 * playlist, a null or empty name, or any IOException from opening, writing, flushing or
	 * closing falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(LoadStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			try
			{
				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistStore.StoreState.WRITING;
					DataOutputStream stream = null;
					// A write failure marks the store FAILED and is rethrown to the outer catch.
					// The finally block still flushes and closes the stream, closing it even when the
					// flush fails, and an IOException from either also ends up there.
					try
					{
						stream = new DataOutputStream(
								new BufferedOutputStream(openFileOutput(
										fileName, Context.MODE_PRIVATE)));
						playlistStore.write(stream);
						playlistStore.state = Playlist.PlaylistStore.StoreState.DONE;
					} catch (IOException ex)
					{
						playlistStore.state = Playlist.PlaylistStore.StoreState.FAILED;
						throw ex;
					} finally
					{
						if (stream != null)
						{
							try
							{
								stream.flush();
							} finally
							{
								stream.close();
							}
						}
					}
					// Reached only when the write succeeded and the stream was flushed and closed
					// without an exception.
					setStatus(LoadStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(intent);
				}
				// Skips the error reporting below, which only the guard failure or the caught
				// exception should reach.
				return;
			} catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(LoadStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name goes with every error so receivers can tell cancellation, load,
	 * expand and save failures apart.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status, not the instance field, so they work from any
	 * ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (readStatus(ctx) == LoadStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		LoadStatus status = readStatus(ctx);
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		LoadStatus status = readStatus(ctx);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A store is left untouched while status is SAVING; otherwise a store still LOADING or
		// WRITING is marked CANCELLED, and an expander not yet finished is cancelled.
		if (status != LoadStatus.SAVING)
		{
			if (playlistStore != null)
			{
				if (playlistStore.state == Playlist.PlaylistStore.StoreState.LOADING
						|| playlistStore.state == Playlist.PlaylistStore.StoreState.WRITING)
				{
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null)
		{
			if (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.CREATED
					|| playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING)
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms (24 hours) when the extra is absent.
				final long maxAgeInMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000 /* 24 hrs */);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is discarded and CANCELLED_LOADING is reported.
					if (cancelled
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled()))
					{
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio33216_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(
									Audio33216_PlaylistManager.EXTRA_FILENAME,
									filename);
							sendBroadcast(broadcastIntent);
						}
					} else
					{
						// Sent when loadPlaylist returned null without a cancel. Its status is
						// STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the store failed.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(
								Audio33216_PlaylistManager.EXTRA_FILENAME,
								filename);
						sendBroadcast(broadcastIntent);
					}
				} else
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(LoadStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				if (playlist != null)
				{
					playlistId = playlist.id;
					// Each id defaults to 0 when absent, and all four are passed to
					// getStringArray, so each must name a string-array resource.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACKTYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null name passes this check, so saving can still be requested, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(fileName))
					{
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expanded = null;
					if (cancelled)
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (playlistExpander != null)
							{
								String[] media = res
										.getStringArray(filesResId);
								String[] names = res
										.getStringArray(titlesResId);
								String[] descs = res
										.getStringArray(descriptionsResId);
								String[] types = res
										.getStringArray(trackTypesResId);
								// The source playlist's metadata is copied onto the expander
								// before expand runs, so the built playlist carries it over.
								playlistExpander.description = playlist.description;
								playlistExpander.album = playlist.album;
								playlistExpander.artist = playlist.artist;
								playlistExpander.genre = playlist.genre;
								expanded = playlistExpander.expand(media, names, descs,
										types).build();
							}
						}
					}
					// A cancel seen after expansion takes precedence over a built result, which is
					// then dropped.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null)
					{
						setStatus(LoadStatus.EXPANDED);
						if (expanded != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later SAVE
							// writes the expanded form.
							Audio33216_PlaylistManager
									.setCurrentPlaylist(expanded);
							broadcastIntent.putExtra(
									Audio33216_PlaylistManager.EXTRA_PLAYLIST_ID,
									expanded.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, fileName);
						}
					} else
					{
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself. With no current playlist or an empty
				// name, it ends in ERROR_SAVING instead.
				setStatus(LoadStatus.SAVING);
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio33216_PlaylistManager.getCurrentPlaylist(),
						fileName);
			} else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each start request arrives, so a CANCEL takes effect while
		// the worker is still busy with an earlier intent. cancelled is never cleared, so any
		// intent this instance handles afterwards sees it. super still queues the CANCEL intent,
		// and onHandleIntent then ignores it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

/*
 * Keeps a per-URL record of downloaded audio files and runs the background services that fetch,
 * delete, save and load that record. Most store methods pass through to the AudioCacheStore held
 * in store and return empty fallbacks once onDestroy has set it to null. Requests arrive as start
 * commands, bound calls or direct method calls. They go out by intent to the FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services, and the results return as broadcasts to three
 * inner receivers, which update store and rebroadcast under the cache's own actions. onCreate must
 * run before requests are served, because it attaches the callback that turns status changes into
 * broadcasts and registers the receivers.
 */
package com.ixbetor.soudais;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore as a null-guarded facade over store, so bound clients and the
 * receivers work on the same map, even after a load swaps it.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
	/**
	 * Receivers are created and registered in onCreate, then unregistered and set to null in
	 * onDestroy; the null checks there stop either step from running twice for the same receiver.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * File the live store was last loaded from. onDestroy saves back to it, and while it is still
	 * empty saveCache ignores that call, so nothing is written before a load has succeeded.
	 */
	String currentFileName = "";
	/**
	 * A non-empty value is a load that runs after the current save ends; the saver receiver hands
	 * it to loadCache, and it is cleared by loadCache or by a matching LOADED result.
	 */
	String pendingFileName = "";
	/**
	 * Starts as a fresh map so the facade works before onCreate; it is null after onDestroy and is
	 * replaced by the parcelled map on each successful load.
	 */
	AudioCacheStore store = new AudioCacheMap();
	private final Handler handler = new Handler();
	
	@Override
	public final CacheItem getItem(String path)
	{
		return store != null ? store.getItem(path) : CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirPath()
	{
		return store != null ? store.getCacheDirPath() : "";
	}
	
	/**
	 * Single external listener, replaced on each call and null to stop forwarding; it is called
	 * from the store callback set in onCreate and again after each load.
	 */
	private AudioCacheStore.StatusListener statusListener;
	
	@Override
	public final void setStatusListener(AudioCacheStore.StatusListener listener)
	{
		statusListener = listener;
	}
	
	@Override
	public final void setProgress(String path, int progress)
	{
		if (store != null)
		{
			store.setProgress(path, progress);
		}
	}
	
	@Override
	public final void setProgressStatus(String path, int progress, CacheItem.Status status)
	{
		if (store != null)
		{
			store.setProgressStatus(path, progress, status);
		}
	}
	
	@Override
	public final void setStatus(String path, CacheItem.Status status)
	{
		if (store != null)
		{
			store.setStatus(path, status);
		}
	}
	
	@Override
	public final void setFilePath(String path, String cacheDir)
	{
		if (store != null)
		{
			store.setFilePath(path, cacheDir);
		}
	}
	
	@Override
	public final void setCompleted(String path, boolean completed)
	{
		if (store != null)
		{
			store.setCompleted(path, completed);
		}
	}
	
	/**
	 * These name the file whose save or load is in flight. saveCache and loadCache will not
	 * restart that same file, and the receivers accept only results whose FILENAME matches, then
	 * reset the name to empty.
	 */
	private boolean saving;
	private String savingFileName;
	
	private boolean loading;
	private String loadingFileName;
	
	/**
	 * Returns true when the file is already on disk (unless overwrite) or a download was handed to
	 * FileDownloader. Returns false for a null store, a null or empty path, or no network. A
	 * cached URL whose file exists gets READY and ALREADY_IN_CACHE without any network check.
	 */
	public final boolean startDownload(String path, boolean overwrite, boolean singleItem)
	{
		if (store != null && path != null && path.length() > 0)
		{
			if (!overwrite)
			{
				// The cached flag alone is not enough: the file must still exist, otherwise the
				// item falls through and is downloaded again.
				if (store.isCached(path))
				{
					String filePath = store.getFilePath(path);
					if (new File(filePath).exists())
					{
						store.setStatus(path, CacheItem.Status.READY);
						broadcastAlreadyInCache(path, filePath, singleItem);
						return true;
					}
				}
			}
			if (NetworkUtils.isNetworkAvailable())
			{
				// QUEUED is set before the download service is started, so observers see the
				// queued state first.
				store.setStatus(path, CacheItem.Status.QUEUED);
				// The cache directory is created before a path inside it goes to the downloader;
				// mkdirs just returns false when the directory already exists.
				new File(store.getCacheDirPath()).mkdirs();
				String filePath = store.createFilePath(path);
				// Set through the facade and read back with getFilePath, so TO_PATH carries
				// whatever the store recorded.
				setFilePath(path, filePath);
				
				Intent downloader = new Intent(this, FileDownloader.class);
				downloader.putExtra("com.acmeaudio.soudais.extra.FROM_URI", path);
				downloader.putExtra("com.acmeaudio.soudais.extra.TO_PATH", getFilePath(path));
				downloader.putExtra("com.acmeaudio.soudais.extra.ACCEPT_HEADER", "audio/*");
				// singleItem travels as AUTOPLAY and comes back in the DOWNLOADED broadcast, which
				// carries the autoplay choice across the asynchronous download.
				downloader.putExtra("com.acmeaudio.soudais.extra.AUTOPLAY", singleItem);
				// The downloader always gets false here; this method's overwrite only decides
				// whether the existing-file check is skipped.
				downloader.putExtra("com.acmeaudio.soudais.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloader.putStringArrayListExtra("com.acmeaudio.soudais.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(downloader);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The downloader handles the request on arrival, stopping the url's download whether it runs or
	 * waits; its CANCELLED broadcast then updates the store.
	 */
	public final void cancelDownload(String path)
	{
		if (path != null && path.length() > 0)
		{
			Intent downloader = new Intent(this, FileDownloader.class);
			downloader.setAction("com.acmeaudio.soudais.FileDownloader.action.CANCEL");
			downloader.putExtra("com.acmeaudio.soudais.extra.FROM_URI", path);
			startService(downloader);
		}
	}
	
	/**
	 * Generic error with an empty FILE extra and no message, sent when a save, load or download
	 * fails without a message of its own.
	 */
	final void broadcastError()
	{
		Intent notify = new Intent();
		notify.setAction("com.acmeaudio.soudais.AudioCache.broadcast.ERROR");
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		//parameters
		notify.putExtra("com.acmeaudio.soudais.extra.FILE", "");
		sendBroadcast(notify);
	}
	
	/**
	 * Status travels as the enum's name string, with the URL in FILE.
	 */
	final void broadcastStatus(String path, CacheItem.Status status)
	{
		Intent notify = new Intent();
		notify.setAction("com.acmeaudio.soudais.AudioCache.broadcast.STATUS_CHANGE");
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra("com.acmeaudio.soudais.extra.STATUS", status.name());
		notify.putExtra("com.acmeaudio.soudais.extra.FILE", path);
		sendBroadcast(notify);
	}
	
	private void broadcastDownloaded(String path, String filePath, boolean singleItem)
	{
		Intent notify = new Intent();
		notify.setAction("com.acmeaudio.soudais.AudioCache.broadcast.DOWNLOADED");
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		//parameters
		notify.putExtra("com.acmeaudio.soudais.extra.FROM_URI", path);
		notify.putExtra("com.acmeaudio.soudais.extra.TO_PATH", filePath);
		notify.putExtra("com.acmeaudio.soudais.extra.AUTOPLAY", singleItem);
		sendBroadcast(notify);
	}
	
	private void broadcastAlreadyInCache(String path, String filePath, boolean singleItem)
	{
		Intent notify = new Intent();
		notify.setAction("com.acmeaudio.soudais.AudioCache.broadcast.ALREADY_IN_CACHE");
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		//parameters
		notify.putExtra("com.acmeaudio.soudais.extra.FROM_URI", path);
		notify.putExtra("com.acmeaudio.soudais.extra.TO_PATH", filePath);
		notify.putExtra("com.acmeaudio.soudais.extra.AUTOPLAY", singleItem);
		sendBroadcast(notify);
	}
	
	// defined by the AudioCacheStore interface
	
	@Override
	public final boolean hasItem(String path)
	{
		return store != null && store.hasItem(path);
	}
	
	@Override
	public final boolean isCached(String path)
	{
		return store != null && store.isCached(path);
	}
	
	@Override
	public final CacheItem.Status getStatus(String path)
	{
		return (store != null) ? store.getStatus(path) : CacheItem.Status.NONE;
	}
	
	@Override
	public final String getFilePath(String path)
	{
		return (store != null) ? store.getFilePath(path) : "";
	}
	
	@Override
	public final String getFileName(String url)
	{
		return (store != null) ? store.getFileName(url) : "";
	}
	
	@Override
	public final String createFilePath(String path)
	{
		return (store != null) ? store.createFilePath(path) : "";
	}
	
	/**
	 * Hands the whole store, parcelled into the intent, to AudioCacheSaver. A null or empty name,
	 * a null store, or the name of the save already running is ignored, so repeated requests for
	 * one file start only one save.
	 */
	final void saveCache(String file)
	{
		if (file != null && file.length() > 0)
		{
			if (store != null)
			{
				if (!file.equals(savingFileName))
				{
					// save the cache in the background using a service
					Intent saver = new Intent(this, AudioCacheSaver.class);
					// The cast holds because every assignment to store in this class gives it an
					// AudioCacheMap.
					saver.putExtra("com.acmeaudio.soudais.extra.AUDIO_CACHE", (AudioCacheMap) store);
					saver.putExtra("com.acmeaudio.soudais.extra.FILENAME", file);
					saving = true;
					savingFileName = file;
					startService(saver);
				}
			}
		}
	}
	
	/**
	 * Asks AudioCacheLoader to read the file; the map arrives later in LOADED. Asking for another
	 * file during a load overwrites loadingFileName, so only the newer load's result is accepted.
	 */
	final void loadCache(String file)
	{
		if (file != null && file.length() > 0)
		{
			if (store != null)
			{
				if (!file.equals(loadingFileName))
				{
					// load cache in the background using a service
					Intent loader = new Intent(this, AudioCacheLoader.class);
					loader.putExtra("com.acmeaudio.soudais.extra.FILENAME", file);
					loading = true;
					loadingFileName = file;
					startService(loader);
					// clear pending filename?
					if (file.equals(pendingFileName))
					{
						pendingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Returns true whenever the network is up and the URL is marked cached, even before the
	 * asynchronous delete ends or when the recorded path is empty. The outcome comes later as a
	 * DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String path)
	{
		if (store != null && path != null && path.length() > 0)
		{
			if (NetworkUtils.isNetworkAvailable())
			{
				if (store.isCached(path))
				{
					final String filePath = store.getFilePath(path);
					if (filePath != null && filePath.length() > 0)
					{
						if (new File(filePath).exists())
						{
							// The callback uses the facade setters, which check store for null
							// again, because the service may have been destroyed or reloaded by
							// the time the delete reports.
							FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
							{
								@Override
								public void onDeleted(boolean deleted)
								{
									if (deleted)
									{
										setCompleted(path, false);
										// A deleted item stays in the store as READY and not
										// completed instead of being removed.
										setStatus(path, CacheItem.Status.READY);
										broadcastDeleted(path, filePath);
									} else
									{
										String msg = getString(R.string.unable_to_delete_file, filePath);
										broadcastError(path, msg);
									}
								}
							});
							deleter.execute(filePath);
						} else
						{
							// The file is already gone: the entry is reset the same way, but no
							// DELETED broadcast is sent.
							store.setCompleted(path, false);
							store.setStatus(path, CacheItem.Status.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	
	private void broadcastError(String path, String msg)
	{
		Intent notify = new Intent();
		notify.setAction("com.acmeaudio.soudais.AudioCache.broadcast.ERROR");
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		//parameters
		notify.putExtra("com.acmeaudio.soudais.extra.ERROR_MESSAGE", msg);
		notify.putExtra("com.acmeaudio.soudais.extra.FILE", path);
		sendBroadcast(notify);
	}
	
	/**
	 * Puts a save or load file name in FILENAME; the receivers call it for cancelled saves and
	 * loads, not for downloads.
	 */
	final void broadcastCancelled(String path)
	{
		Intent notify = new Intent();
		notify.setAction("com.acmeaudio.soudais.AudioCache.broadcast.CANCELLED");
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		//parameters
		notify.putExtra("com.acmeaudio.soudais.extra.FILENAME", path);
		sendBroadcast(notify);
	}
	
	private void broadcastDeleted(String path, String filePath)
	{
		Intent notify = new Intent();
		notify.setAction("com.acmeaudio.soudais.AudioCache.broadcast.DELETED");
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		//parameters
		notify.putExtra("com.acmeaudio.soudais.extra.FROM_URI", path);
		notify.putExtra("com.acmeaudio.soudais.extra.TO_PATH", filePath);
		sendBroadcast(notify);
	}
	
	// defined by the parent class
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding returns a ServiceBinder wrapping this instance, so bound clients call the facade
		// methods directly.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate()
	{
		// The EMPTY check also replaces the shared placeholder map, so the listener below is never
		// attached to it.
		if (store == null || store == AudioCacheMap.EMPTY)
		{
			// create an empty audio cache
			store = new AudioCacheMap();
		}
		// used to broadcast status changes
		// and notify listeners
		store.setStatusListener(new AudioCacheStore.StatusListener()
		{
			@Override
			public void onStatusChanged(String path, CacheItem.Status status)
			{
				broadcastStatus(path, status);
				// notify listener
				if (statusListener != null)
				{
					statusListener.onStatusChanged(path, status);
				}
			}
		});
		// listen for downloader events
		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.acmeaudio.soudais.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.acmeaudio.soudais.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.acmeaudio.soudais.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.acmeaudio.soudais.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				registerAppReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		// listen for saver events
		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.acmeaudio.soudais.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.acmeaudio.soudais.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.acmeaudio.soudais.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, saverFilter);
				// The in-flight names are reset together with registration, so no file name
				// carries over from before the receivers existed.
				saving = false;
				savingFileName = "";
			}
		}
		// listen for loader events
		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.acmeaudio.soudais.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.acmeaudio.soudais.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.acmeaudio.soudais.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	/**
	 * From API 33 a dynamically registered receiver must state whether other apps may reach it;
	 * RECEIVER_NOT_EXPORTED accepts only this app's broadcasts, and older versions use the
	 * two-argument call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else
		{
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Receivers are unregistered before the final save, so this instance never receives that
	 * save's result. Afterwards the listener is detached and store is nulled, so the store-backed
	 * facade methods return their empty fallbacks.
	 */
	@Override
	public void onDestroy()
	{
		// unregister from the downloader
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// unregister from saver
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		// unregister from loader
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// save the cache
		saveCache(currentFileName);
		if (store != null)
		{
			store.setStatusListener(null);
		}
		store = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		// START and SET_ITEM do nothing here; delivering them only needs the service to exist, so
		// onCreate has already set up the store and receivers.
		if (action.equals("com.acmeaudio.soudais.AudioCache.action.START"))
		{
			// ignore
		} else if (action.equals("com.acmeaudio.soudais.AudioCache.action.SAVE_CACHE"))
		{
			String file = intent.getStringExtra("com.acmeaudio.soudais.extra.FILENAME");
			if (file == null || file.length() == 0)
			{
				// SAVE and LOAD fall back to the same default file name when FILENAME is missing
				// or empty, so by default a save and a later load use one file.
				file = "com.acmeaudio.soudais_cache.dat";
			}
			saveCache(file);
		} else if (action.equals("com.acmeaudio.soudais.AudioCache.action.LOAD_CACHE"))
		{
			String file = intent.getStringExtra("com.acmeaudio.soudais.extra.FILENAME");
			if (file == null || file.length() == 0)
			{
				file = "com.acmeaudio.soudais_cache.dat";
			}
			loadCache(file);
		} else if (action.equals("com.acmeaudio.soudais.AudioCache.action.SET_ITEM"))
		{
			// ignore
		} else
		{
			if (action.equals("com.acmeaudio.soudais.AudioCache.action.DOWNLOAD"))
			{
				String path = intent.getStringExtra("com.acmeaudio.soudais.extra.FROM_URI");
				// Both flags default to false, so a bare DOWNLOAD neither downloads a cached file
				// again nor autoplays.
				boolean overwrite = intent.getBooleanExtra("com.acmeaudio.soudais.extra.OVERWRITE", false);
				boolean singleItem = intent.getBooleanExtra("com.acmeaudio.soudais.extra.AUTOPLAY", false);
				startDownload(path, overwrite, singleItem);
			} else
			{
				if (action.equals("com.acmeaudio.soudais.AudioCache.action.DELETE"))
				{
					String path = intent.getStringExtra("com.acmeaudio.soudais.extra.FROM_URI");
					deleteCachedFile(path);
				}
			}
		}
		// START_NOT_STICKY tells the system not to recreate the service with a fresh start after
		// it is killed.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
	
	// used to listen for downloader broadcasts
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Each branch drops broadcasts whose URL is null, empty or unknown to the current store;
		 * otherwise it updates the item's status and then sends the matching cache broadcast.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// downloading
			if ("com.acmeaudio.soudais.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String path = intent.getStringExtra("com.acmeaudio.soudais.extra.FROM_URI");
				// store is used without a null check; this depends on onDestroy unregistering this
				// receiver before it sets store to null.
				if (path != null && path.length() > 0 && store.hasItem(path))
				{
					String filePath = intent.getStringExtra("com.acmeaudio.soudais.extra.TO_PATH");
					store.setStatus(path, CacheItem.Status.DOWNLOADING);
					broadcastDownloading(path, filePath);
				}
			}
			// downloading complete
			if ("com.acmeaudio.soudais.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String path = intent.getStringExtra("com.acmeaudio.soudais.extra.FROM_URI");
				if (path != null && path.length() > 0 && store.hasItem(path))
				{
					String filePath = intent.getStringExtra("com.acmeaudio.soudais.extra.TO_PATH");
					// Completed is set before the DOWNLOADED status, so anything reacting to that
					// status change already sees the item as complete.
					setCompleted(path, true);
					store.setStatus(path, CacheItem.Status.DOWNLOADED);
					boolean singleItem = intent.getBooleanExtra("com.acmeaudio.soudais.extra.AUTOPLAY", false);
					broadcastDownloaded(path, filePath, singleItem);
				}
			} else if ("com.acmeaudio.soudais.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String path = intent.getStringExtra("com.acmeaudio.soudais.extra.FROM_URI");
				if (path != null && path.length() > 0 && store.hasItem(path))
				{
					// A cancelled download only changes status; no cache-level CANCELLED broadcast
					// is sent for it.
					store.setStatus(path, CacheItem.Status.CANCELLED);
				}
			} else if ("com.acmeaudio.soudais.FileDownloader.broadcast.ERROR".equals(action))
			{
				String path = intent.getStringExtra("com.acmeaudio.soudais.extra.FROM_URI");
				if (path != null && path.length() > 0 && store.hasItem(path))
				{
					// ERROR is stored first; then a message, if any, goes out in a cache ERROR
					// broadcast, otherwise the generic empty error is sent.
					store.setStatus(path, CacheItem.Status.ERROR);
					String msg = intent.getStringExtra("com.acmeaudio.soudais.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0)
					{
						// the message is passed on in the file extra
						Intent notify = new Intent();
						notify.setAction("com.acmeaudio.soudais.AudioCache.broadcast.ERROR");
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						notify.putExtra("com.acmeaudio.soudais.extra.FILE", msg);
						sendBroadcast(notify);
					} else
					{
						broadcastError();
					}
				}
			}
		}
		
		/**
		 * Sent only after DOWNLOADING is stored, with the URL and target path from the
		 * downloader's broadcast.
		 */
		private void broadcastDownloading(String path, String filePath)
		{
			Intent notify = new Intent();
			notify.setAction("com.acmeaudio.soudais.AudioCache.broadcast.DOWNLOADING");
			notify.addCategory(Intent.CATEGORY_DEFAULT);
			//parameters
			notify.putExtra("com.acmeaudio.soudais.extra.FROM_URI", path);
			notify.putExtra("com.acmeaudio.soudais.extra.TO_PATH", filePath);
			sendBroadcast(notify);
		}
	}
	
	/**
	 * Every outcome ends the save the same way: the in-flight name is cleared, then any deferred
	 * load starts, so a load waiting on a save runs whether the save succeeded, was cancelled or
	 * failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.acmeaudio.soudais.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String file = intent.getStringExtra("com.acmeaudio.soudais.extra.FILENAME");
				// Results for other files are dropped; for example, if a save of b.dat starts
				// while a.dat is saving, a later SAVED for a.dat is ignored and only b.dat's
				// result is accepted.
				if (file != null && file.equals(savingFileName))
				{
					broadcastSaved(file);
					saving = false;
					savingFileName = "";
					// attempt to load pending filename
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						// loadCache clears pendingFileName only when it starts a load; clearing it
						// here also covers a call ignored because that file was already loading.
						pendingFileName = "";
					}
				}
			} else if ("com.acmeaudio.soudais.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra("com.acmeaudio.soudais.extra.FILENAME");
				if (file != null && file.equals(savingFileName))
				{
					broadcastCancelled(file);
					saving = false;
					savingFileName = "";
					// attempt to load pending filename
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.acmeaudio.soudais.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String file = intent.getStringExtra("com.acmeaudio.soudais.extra.FILENAME");
				if (file != null && file.equals(savingFileName))
				{
					broadcastError();
					saving = false;
					savingFileName = "";
					// attempt to load pending filename
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
		
		private void broadcastSaved(String file)
		{
			Intent notify = new Intent();
			notify.setAction("com.acmeaudio.soudais.AudioCache.broadcast.SAVED");
			notify.addCategory(Intent.CATEGORY_DEFAULT);
			//parameters
			notify.putExtra("com.acmeaudio.soudais.extra.FILENAME", file);
			sendBroadcast(notify);
		}
	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.acmeaudio.soudais.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String file = intent.getStringExtra("com.acmeaudio.soudais.extra.FILENAME");
				if (file != null && file.equals(loadingFileName))
				{
					// Set first so that a later onDestroy saves back to the file just loaded.
					currentFileName = file;
					// load the store
					// The loaded map replaces the live store entirely, so items queued or
					// downloading before the load are no longer known, and later downloader
					// broadcasts for them are dropped by the hasItem checks.
					store = (AudioCacheMap) intent.getParcelableExtra("com.acmeaudio.soudais.extra.AUDIO_CACHE");
					// clear pending filename?
					if (file.equals(pendingFileName))
					{
						pendingFileName = "";
					}
					// A freshly loaded map has no listener, so the callback that rebroadcasts
					// status changes is attached again, as in onCreate.
					store.setStatusListener(new AudioCacheStore.StatusListener()
					{
						@Override
						public void onStatusChanged(String path, CacheItem.Status status)
						{
							broadcastStatus(path, status);
							// notify listener
							if (statusListener != null)
							{
								statusListener.onStatusChanged(path, status);
							}
						}
					});
					// LOADED goes out only after the new map's listener is attached, so status
					// changes that follow are rebroadcast.
					broadcastLoaded(file);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.acmeaudio.soudais.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra("com.acmeaudio.soudais.extra.FILENAME");
				if (file != null && file.equals(loadingFileName))
				{
					// A cancelled or failed load leaves the previous store and currentFileName
					// unchanged.
					broadcastCancelled(file);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.acmeaudio.soudais.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String file = intent.getStringExtra("com.acmeaudio.soudais.extra.FILENAME");
				if (file != null && file.equals(loadingFileName))
				{
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
		
		private void broadcastLoaded(String file)
		{
			Intent notify = new Intent();
			notify.setAction("com.acmeaudio.soudais.AudioCache.broadcast.LOADED");
			notify.addCategory(Intent.CATEGORY_DEFAULT);
			//parameters
			notify.putExtra("com.acmeaudio.soudais.extra.FILENAME", file);
			sendBroadcast(notify);
		}
	}
}

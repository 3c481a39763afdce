package com.ixbetor.soudais;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The Android host's part, with Robolectric standing in for Android: it runs the app's real
 * services as Android would. The bound services are connected with their own binders, every
 * started intent reaches its service, a service that stops itself is destroyed, background work
 * runs and broadcasts are delivered. The simulated media player gives every track DURATION ms.
 */
public final class Host {
	/**
	 * Every simulated track lasts this many ms, so 180000 is a 3:00 track.
	 */
	public static final int DURATION = 180000;

	private final Application application = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApplication = shadowOf(application);
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Holds AsyncTask work until runAll(), so background work only runs inside settle().
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private int startId;

	public Host() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
			}
		});
		// Sends every AsyncTask to the paused executor above, so its doInBackground runs only when
		// settle() drains it.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// An unbind does not call the connection's onServiceDisconnected.
		shadowApplication.setUnbindServiceCallsOnServiceDisconnected(false);
		// The player is bound with its start and play intents, so it answers every bind but the
		// cache service's.
		shadowApplication.setComponentNameAndServiceForBindService(
				new ComponentName(application, AudioService.class), service(AudioService.class).onBind(null));
		// Only a bind with an intent equal to this one (action and component) gets the cache
		// binder; any other bind gets the AudioService binder registered above.
		Intent bindCache = new Intent("com.acmeaudio.soudais.AudioCache.action.START", null, application,
				AudioCacheService.class);
		shadowApplication.setComponentNameAndServiceForBindServiceForIntent(
				bindCache, bindCache.getComponent(), service(AudioCacheService.class).onBind(bindCache));
	}

	/** The running instance of a service, created on first use. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null) {
			// create() runs onCreate once; later calls return the same instance until settle()
			// destroys it.
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, controller);
		}
		return (T)controller.get();
	}

	/**
	 * Hands each started intent to its service, runs the background work and delivers what it
	 * posts, until nothing is left to do.
	 */
	public void settle() {
		boolean busy = true;
		while (busy) {
			busy = false;
			// Each delivered intent marks the round busy; start ids count up from 1 across all
			// services.
			for (Intent intent; (intent = shadowApplication.getNextStartedService()) != null; busy = true) {
				try {
					Class<? extends Service> serviceClass =
							Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					service(serviceClass).onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException ex) {
					throw new IllegalStateException(ex);
				}
			}
			// Finished tasks may post results or start services, so any task run forces another
			// round.
			busy |= background.runAll() > 0;
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper()) {
					shadowOf(looper).idle();
				}
			}
			// Checked before idling: pending main-looper messages mean something was posted, so
			// another round is needed.
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			// A service that stopped itself is destroyed and dropped, so a later intent creates a
			// fresh instance.
			for (Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext(); ) {
				ServiceController<? extends Service> controller = i.next();
				if (shadowOf(controller.get()).isStoppedBySelf()) {
					controller.destroy();
					i.remove();
				}
			}
		}
	}
}

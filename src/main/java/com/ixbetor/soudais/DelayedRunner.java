package com.ixbetor.soudais;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable after a short delay, and again after each run, until cancelled.
 */
public class DelayedRunner {
	private static final long DELAY_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;

	public DelayedRunner(final Runnable runnable) {
		loop = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				// Reposts after each run, so runs are 500 ms apart from the end of the previous
				// one.
				handler.postDelayed(this, DELAY_MILLIS);
			}
		};
	}

	public void schedule() {
		// Removing first keeps only one pending run, and a repeated call restarts the delay.
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, DELAY_MILLIS);
	}

	public void cancel() {
		// Called from inside the runnable, this is undone by the repost that follows the run.
		handler.removeCallbacks(loop);
	}
}

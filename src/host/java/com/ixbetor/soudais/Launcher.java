/*
 * Runs one Robolectric test from a plain main method. start creates a Host, sets up the Audio33216
 * screen and lets the started intents, background work and posts settle. It then prints the action
 * bar title, each laid-out track row, whether play or pause is showing, and the track's title with
 * its two times.
 */
package com.ixbetor.soudais;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start: opens Audio33216 on the Robolectric host, as Android would launch it, and prints what
 * the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	public static void main(String[] args) {
		// JUnitCore runs the class under its RobolectricTestRunner, so the Android environment
		// exists; each failure's trace goes to stderr, and the exit status is 0 only when every
		// test passed.
		Result result = JUnitCore.runClasses(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		// The Host comes first, so its service binders and its simulated media duration are in
		// place before the screen's setup runs.
		Host host = new Host();
		Audio33216 screen = Robolectric.buildActivity(Audio33216.class).setup().get();
		host.settle();
		// Advancing the main looper's clock by 100 ms runs posts delayed by up to that much before
		// the screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		System.out.println("Title: " + screen.getSupportActionBar().getTitle());
		RecyclerView rows = screen.findViewById(R.id.recycler);
		// Only the rows the RecyclerView has laid out as children are printed, not every track of
		// its adapter.
		for (int i = 0; i < rows.getChildCount(); ++i) {
			View row = rows.getChildAt(i);
			System.out.println((row.isActivated() ? "> " : "  ") + ((TextView)row.findViewById(R.id.track_row_title)).getText());
		}
		// Anything other than a visible play button is reported as pause.
		System.out.println("Shows: " + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));
		System.out.println("Track: " + ((TextView)screen.findViewById(R.id.track_title)).getText()
				+ "  " + ((TextView)screen.findViewById(R.id.time_current)).getText()
				+ " / " + ((TextView)screen.findViewById(R.id.time_total)).getText());
	}
}

package com.ixbetor.soudais;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad, and the ad area stays
 * empty.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void attach(Activity activity, LinearLayout adLayout) {
	}

	public static void resume() {
	}
}

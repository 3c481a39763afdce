package com.ixbetor.soudais;

import android.content.Context;

/**
 * The titles of the app's screens: the screen at an index of activity_000_classes is titled by the
 * string named after it + "_activity_title"; index -1 gives the app's name.
 */
public final class ActivityTitles {
	private ActivityTitles() {
	}

	public static String getTitle(Context context, int index) {
		if (index == -1) {
			return context.getString(R.string.app_name);
		}
		// An index out of range throws; a missing title string gives id 0, and getString then
		// throws Resources.NotFoundException.
		String className = context.getResources().getStringArray(R.array.activity_000_classes)[index];
		return context.getString(context.getResources().getIdentifier(
				className + "_activity_title", "string", context.getPackageName()));
	}
}

package com.ixbetor.soudais;

import android.widget.Toast;

/**
 * Ends the progress dialog when there is no track to show the info of, and says so.
 */
public class NoTrackInfoRunnable implements Runnable {
	private final Audio33216 activity;

	public NoTrackInfoRunnable(Audio33216 activity) {
		this.activity = activity;
	}

	/**
	 * The progress dialog goes first, so the screen is not left waiting behind the toast.
	 */
	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
	}
}

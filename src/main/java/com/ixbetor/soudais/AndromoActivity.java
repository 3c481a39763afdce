package com.ixbetor.soudais;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: the screen sets its layout in setContentView(), and its toolbar
 * (id toolbar) becomes the action bar. Once the screen is created, onToolbarSwatchReady gets the
 * toolbar's colour and its text colour (-1 when there is no toolbar).
 */
public abstract class AndromoActivity extends AppCompatActivity {
	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract void setContentView();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected void onToolbarSwatchReady(int swatch, int textColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first, so the toolbar lookup below can find the view.
		setContentView();
		Toolbar toolbar = isToolbarEnabled() ? findViewById(R.id.toolbar) : null;
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			// The up arrow shows only when a parent screen is reachable.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = isToolbarEnabled() ? findViewById(R.id.toolbar) : null;
		// Only a plain colour background gives a swatch; any other background is reported as -1,
		// -1, the same as no toolbar.
		if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
			onToolbarSwatchReady(((ColorDrawable)toolbar.getBackground()).getColor(),
					ThemeUtils.getColor(toolbar.getContext(), android.R.attr.textColorPrimary));
		} else {
			onToolbarSwatchReady(-1, -1);
		}
	}

	/**
	 * Does nothing when there is no action bar, for example with the toolbar disabled.
	 */
	protected void setToolbarTitle(int titleId) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(titleId);
		}
	}

	/**
	 * Returns whether the menu shows: when it has visible items, or always with showEmpty.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showEmpty) {
		return showEmpty || menu.hasVisibleItems();
	}

	/**
	 * Tells whether a screen can go up to a parent: a screen of getParentClassNamesArray other
	 * than itself.
	 */
	public static class ParentChecker {
		/**
		 * True at the first name that differs from this screen's simple class name; an empty
		 * array, or one holding only its own name, gives false.
		 */
		public boolean check(AndromoActivity activity, String style) {
			for (String name : activity.getParentClassNamesArray()) {
				if (!name.equals(activity.getClass().getSimpleName())) {
					return true;
				}
			}
			return false;
		}
	}
}

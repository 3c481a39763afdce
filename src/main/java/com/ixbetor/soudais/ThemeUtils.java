package com.ixbetor.soudais;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from themes.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource an attribute of the context's theme names, or 0 when it is unset. */
	public static int getResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Resources.Theme resolveTheme(Context context, int themeResId) {
		// A new theme starts empty, so only the given style applies, not the context's theme.
		Resources.Theme theme = context.getResources().newTheme();
		// With force true, the style replaces values that are already set.
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/** The colour a theme draws its text with. */
	public static int getSwatchColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/** The active colour at the theme's disabled alpha. */
	public static int getSecondarySwatchColor(Resources.Theme theme, int activeColor) {
		TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		// With no disabledAlpha in the theme, 0.5 is used. For example, active alpha 255 at 0.3
		// gives round(76.5) = 77.
		float alpha = values.getFloat(0, 0.5f);
		// The array goes back to a shared pool and must not be read after this.
		values.recycle();
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha),
				Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}

	public static int getColor(Context context, int attr) {
		// An unset attribute gives transparent.
		return getColor(context.getTheme(), attr, Color.TRANSPARENT);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}

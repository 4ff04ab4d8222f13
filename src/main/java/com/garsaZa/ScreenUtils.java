package com.garsaZa;

import android.content.Context;

/**
 * Reads the preferred width of the track grid (R.dimen.preferred_width, 0 for none).
 */
final class ScreenUtils {

	private ScreenUtils() {
	}

	static boolean hasPreferredWidth(Context context) {
		return getPreferredWidth(context) > 0;
	}

	static int getPreferredWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.preferred_width);
	}
}

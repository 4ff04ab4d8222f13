/*
 * When run, removes the player screen's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.garsaZa;

import android.widget.Toast;

final class AudioplayerLoadFailureRunnable implements Runnable {

	final AudioplayerActivity activity;

	AudioplayerLoadFailureRunnable(AudioplayerActivity activity) {
		this.activity = activity;

	}

	@Override
	public final void run() {

		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

}

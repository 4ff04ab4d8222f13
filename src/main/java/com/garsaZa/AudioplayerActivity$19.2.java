package com.garsaZa;

import android.widget.Toast;

/**
 * This removes dialog 3 and shows a message instead of track info.
 */
final class AudioplayerActivity$19 implements Runnable {

	final AudioplayerActivity player;

	AudioplayerActivity$19(AudioplayerActivity activity) {
		player = activity;
	}


	@Override
	public
	final void run() {

		player.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
	}

}

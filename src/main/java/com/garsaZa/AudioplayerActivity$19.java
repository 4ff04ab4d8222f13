package com.garsaZa;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {

	final AudioplayerActivity this$0;

	AudioplayerActivity$19(AudioplayerActivity player) {
		this$0 = player;

	}

	@Override
	public final void run() {

		// Dialog 3 is removed before the failure toast is shown.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

}

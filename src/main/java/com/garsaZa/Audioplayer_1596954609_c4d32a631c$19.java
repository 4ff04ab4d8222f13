package com.garsaZa;

import android.widget.Toast;

final class Audioplayer_1596954609_c4d32a631c$19
	implements Runnable
{
	final Audioplayer_1596954609_c4d32a631c this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Closes dialog 3 and shows a long toast; no playback starts.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audioplayer_1596954609_c4d32a631c$19(Audioplayer_1596954609_c4d32a631c audioplayer_1596954609_c4d32a631c)
	{
		this$0 = audioplayer_1596954609_c4d32a631c;
	}
}

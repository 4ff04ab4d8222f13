package com.garsaZa;

import android.widget.Toast;

final class Audioplayer_1596954609_c4d32a631c_LoadFailureRunnable
	implements Runnable
{
	final Audioplayer_1596954609_c4d32a631c activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Closes dialog 3 and shows a long toast; no track info is shown.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audioplayer_1596954609_c4d32a631c_LoadFailureRunnable(Audioplayer_1596954609_c4d32a631c activity)
	{
		this.activity = activity;
	}
}

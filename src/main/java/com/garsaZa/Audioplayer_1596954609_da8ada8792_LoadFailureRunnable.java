/*
 * Closes progress dialog 3 and shows a long toast saying the track info could not be read, for the
 * Audioplayer_1596954609_da8ada8792 screen.
 */
package com.garsaZa;

import android.widget.Toast;

final class Audioplayer_1596954609_da8ada8792_LoadFailureRunnable implements Runnable
{

    private final Audioplayer_1596954609_da8ada8792 activity;

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast appears.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1596954609_da8ada8792_LoadFailureRunnable(Audioplayer_1596954609_da8ada8792 activity)
    {
        this.activity = activity;
    }
}

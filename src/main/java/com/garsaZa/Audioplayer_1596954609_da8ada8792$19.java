package com.garsaZa;

import android.widget.Toast;

final class Audioplayer_1596954609_da8ada8792$19 implements Runnable
{

    private final Audioplayer_1596954609_da8ada8792 this$0;

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast appears.
        this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1596954609_da8ada8792$19(Audioplayer_1596954609_da8ada8792 activity)
    {
        this$0 = activity;
    }
}

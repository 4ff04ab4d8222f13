package com.garsaZa;

import android.widget.Toast;

final class AudioplayerActivity$19
        implements Runnable {

    AudioplayerActivity$19(AudioplayerActivity outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final AudioplayerActivity outer;
}

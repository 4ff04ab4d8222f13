package com.garsaZa;

final class AudioplayerActivity$16
    implements TrackInfoLoader.LoadCallback {

    AudioplayerActivity$16(AudioplayerActivity outer, AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void onStatusUpdate(String s, int i)
    {
        // Only codes -3 and -1 store the message; all other status codes are ignored.
        if (i == -3 || i == -1)
            outer.loadErrorMessage = s;
    }

    @Override
    public final void onTrackInfo(LoadResult loadresult)
    {
        // The result goes back to the outer activity together with the item this callback was
        // created for.
        AudioplayerActivity.access$2900(outer, item, loadresult);
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}

package com.garsaZa;

final class Audioplayer_1596954609_da8ada8792$16 implements TrackLoader.LoadCallback
{
    private final AudioItem val$item;
    private final Audioplayer_1596954609_da8ada8792 this$0;

    @Override
    public final void onStatus(String str, int i)
    {
        // Only codes -3 and -1 record the message; any other code leaves errorMessage unchanged.
        if (i == -3 || i == -1)
        {
            this$0.errorMessage = str;
        }
    }

    @Override
    public final void onLoaded(LoadResult response)
    {
        // The item captured at construction is passed along with the response.
        Audioplayer_1596954609_da8ada8792.access$2900(this$0, val$item, response);
    }

    Audioplayer_1596954609_da8ada8792$16(Audioplayer_1596954609_da8ada8792 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }
}

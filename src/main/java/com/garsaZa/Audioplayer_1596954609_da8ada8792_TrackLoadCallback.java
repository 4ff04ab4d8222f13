/*
 * Relays a track load for one item to the da8ada8792 player screen, and keeps the message of
 * status codes -3 and -1 in its errorMessage.
 */
package com.garsaZa;

final class Audioplayer_1596954609_da8ada8792_TrackLoadCallback implements TrackLoader.LoadCallback
{
    private final AudioItem item;
    private final Audioplayer_1596954609_da8ada8792 activity;

    @Override
    public final void onStatus(String message, int code)
    {
        // A later matching status overwrites the earlier message. Other codes leave it unchanged.
        if (code == -3 || code == -1)
        {
            activity.errorMessage = message;
        }
    }

    @Override
    public final void onLoaded(LoadResult loadResult)
    {
        // The item captured at construction is passed along with the result.
        activity.onTrackLoad(item, loadResult);
    }

    Audioplayer_1596954609_da8ada8792_TrackLoadCallback(Audioplayer_1596954609_da8ada8792 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}

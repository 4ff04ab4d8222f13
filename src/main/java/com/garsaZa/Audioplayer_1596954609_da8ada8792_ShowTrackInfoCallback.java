/*
 * Fills the da8ada8792 screen's info fields for one item from the tags a track info request
 * delivers. It hands them to the dialog with applyInfoFields and shows dialog 2.
 */
package com.garsaZa;

final class Audioplayer_1596954609_da8ada8792_ShowTrackInfoCallback implements TrackInfoCallback
{

    private final AudioItem item;
    private final Audioplayer_1596954609_da8ada8792 activity;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.infoTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year blank.
        if (trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        // The item's description, not its file name, reaches the dialog's file name field through
        // applyInfoFields.
        activity.infoDescription = item.description;
        activity.applyInfoFields();
        activity.trackInfoReady = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audioplayer_1596954609_da8ada8792_ShowTrackInfoCallback(Audioplayer_1596954609_da8ada8792 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}

/*
 * Shows the da8ada8792 screen's track info dialog for an item without reading its tags. Only the
 * title and the description are filled in, and artist, album, year and comment stay blank.
 */
package com.garsaZa;

final class Audioplayer_1596954609_da8ada8792_ShowItemInfoRunnable implements Runnable
{

    private final AudioItem item;
    private final Audioplayer_1596954609_da8ada8792 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // The dialog is prepared before the fields are set and applied, whereas the track info
        // callback prepares it after.
        activity.prepareTrackInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.applyInfoFields();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }

    Audioplayer_1596954609_da8ada8792_ShowItemInfoRunnable(Audioplayer_1596954609_da8ada8792 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}

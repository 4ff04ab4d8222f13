package com.garsaZa;

final class Audioplayer_1596954609_da8ada8792$17 implements TrackInfoCallback
{

    private final AudioItem val$item;
    private final Audioplayer_1596954609_da8ada8792 this$0;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1596954609_da8ada8792.access$4500(this$0);
        this$0.infoTitle = val$item.title;
        // Every info field is overwritten, with empty strings when trackInfo is null, so nothing
        // from a previously shown item remains.
        if (trackInfo != null)
        {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1596954609_da8ada8792.access$4300(this$0);
        // trackInfoReady is set only after all info fields are filled.
        this$0.trackInfoReady = true;
        Audioplayer_1596954609_da8ada8792.access$4700(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1596954609_da8ada8792$17(Audioplayer_1596954609_da8ada8792 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }
}

package com.garsaZa;

final class Audioplayer_1596954609_da8ada8792$18 implements Runnable
{

    private final AudioItem val$item;
    private final Audioplayer_1596954609_da8ada8792 this$0;

    @Override
    public final void run()
    {
        // Fallback that shows dialog 2 with only the item's title and description. Artist, album,
        // year and comment are cleared.
        this$0.removeDialog(3);
        Audioplayer_1596954609_da8ada8792.access$4500(this$0);
        Audioplayer_1596954609_da8ada8792.access$4700(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1596954609_da8ada8792.access$4300(this$0);
        // trackInfoReady is set only after every field is assigned.
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    Audioplayer_1596954609_da8ada8792$18(Audioplayer_1596954609_da8ada8792 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }
}

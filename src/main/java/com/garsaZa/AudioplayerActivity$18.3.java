package com.garsaZa;

final class AudioplayerActivity$18
        implements Runnable {

    AudioplayerActivity$18(AudioplayerActivity outer, AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }

    /**
     * Used when no metadata is available. It opens the same dialog as the loaded case, with empty
     * title, artist, album and comment; only name and path come from the item.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        AudioplayerActivity.access$4500(outer);
        AudioplayerActivity.access$4700(outer);
        outer.infoName = item.name;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        AudioplayerActivity.access$4300(outer);
        outer.infoDialogRequested = true;
        outer.showDialog(2);
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}

package com.garsaZa;

final class AudioplayerActivity$17 implements TrackInfoCallback {

    AudioplayerActivity$17(final AudioplayerActivity outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    final AudioplayerActivity outer;
    final AudioItem item;

    /**
     * Runs for a null trackInfo too: the dialog still opens with empty title, artist and album.
     * The comment is always empty.
     */
    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        AudioplayerActivity.access$4500(outer);
        outer.infoName = item.name;
        if (trackInfo != null) {
            outer.infoTitle = trackInfo.title;
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
        } else {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        AudioplayerActivity.access$4300(outer);
        // infoDialogRequested is set before showDialog(2).
        outer.infoDialogRequested = true;
        AudioplayerActivity.access$4700(outer);
        outer.showDialog(2);
    }
}

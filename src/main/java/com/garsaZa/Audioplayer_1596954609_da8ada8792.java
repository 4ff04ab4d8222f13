package com.garsaZa;

/**
 * The player screen under another name: AudioplayerActivity with its own track callbacks
 * (Audioplayer_1596954609_da8ada8792_TrackLoadCallback and the others) and the info fields
 * they set.
 */
public class Audioplayer_1596954609_da8ada8792 extends AudioplayerActivity
{
    String errorMessage;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;

    boolean trackInfoReady;

    /**
     * Hands this screen's info fields to the track info dialog; the description takes the place
     * of the file name.
     */
    void applyInfoFields()
    {
        trackTitle = infoTitle;
        trackArtist = infoArtist;
        trackAlbum = infoAlbum;
        trackYear = infoYear;
        trackComment = infoComment;
        trackFileName = infoDescription;
        applyTrackInfo();
    }

    @Override
    TrackLoader.LoadCallback createLoadCallback(AudioItem item)
    {
        return new Audioplayer_1596954609_da8ada8792_TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item)
    {
        return new Audioplayer_1596954609_da8ada8792_ShowTrackInfoCallback(this, item);
    }

    @Override
    Runnable createItemInfoRunnable(AudioItem item)
    {
        return new Audioplayer_1596954609_da8ada8792_ShowItemInfoRunnable(this, item);
    }

    @Override
    Runnable createFailureRunnable()
    {
        return new Audioplayer_1596954609_da8ada8792_LoadFailureRunnable(this);
    }
}

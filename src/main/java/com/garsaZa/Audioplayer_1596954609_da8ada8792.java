package com.garsaZa;

/**
 * The player screen under another name: AudioplayerActivity with its own track callbacks
 * (Audioplayer_1596954609_da8ada8792$16 to $19) and the info fields they set.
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

    static void access$2900(Audioplayer_1596954609_da8ada8792 activity, AudioItem item, LoadResult response)
    {
        activity.onTrackLoad(item, response);
    }

    /**
     * Hands this screen's info fields to the track info dialog; the description takes the place
     * of the file name.
     */
    static void access$4300(Audioplayer_1596954609_da8ada8792 activity)
    {
        activity.trackTitle = activity.infoTitle;
        activity.trackArtist = activity.infoArtist;
        activity.trackAlbum = activity.infoAlbum;
        activity.trackYear = activity.infoYear;
        activity.trackComment = activity.infoComment;
        activity.trackFileName = activity.infoDescription;
        activity.applyTrackInfo();
    }

    static void access$4500(Audioplayer_1596954609_da8ada8792 activity)
    {
        activity.clearTrackInfo();
    }

    static void access$4700(Audioplayer_1596954609_da8ada8792 activity)
    {
        activity.prepareTrackInfoDialog();
    }

    @Override
    TrackLoader.LoadCallback createLoadCallback(AudioItem item)
    {
        return new Audioplayer_1596954609_da8ada8792$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item)
    {
        return new Audioplayer_1596954609_da8ada8792$17(this, item);
    }

    @Override
    Runnable createItemInfoRunnable(AudioItem item)
    {
        return new Audioplayer_1596954609_da8ada8792$18(this, item);
    }

    @Override
    Runnable createFailureRunnable()
    {
        return new Audioplayer_1596954609_da8ada8792$19(this);
    }
}

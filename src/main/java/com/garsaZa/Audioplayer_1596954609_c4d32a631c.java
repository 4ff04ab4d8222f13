package com.garsaZa;

/**
 * The player screen under another name: AudioplayerActivity with its own track callbacks
 * (Audioplayer_1596954609_c4d32a631c_TrackLoadCallback and the others) and the info fields
 * they set.
 */
public class Audioplayer_1596954609_c4d32a631c extends AudioplayerActivity
{
	String errorMessage;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoSource;

	boolean trackInfoReady;

	/**
	 * Hands this screen's info fields to the track info dialog.
	 */
	void applyInfoFields()
	{
		trackTitle = infoTitle;
		trackArtist = infoArtist;
		trackAlbum = infoAlbum;
		trackGenre = infoGenre;
		trackComment = infoComment;
		trackFileName = infoSource;
		applyTrackInfo();
	}

	@Override
	TrackLoader.LoadCallback createLoadCallback(AudioItem audioItem)
	{
		return new Audioplayer_1596954609_c4d32a631c_TrackLoadCallback(this, audioItem);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem audioItem)
	{
		return new Audioplayer_1596954609_c4d32a631c_ShowTrackInfoCallback(this, audioItem);
	}

	@Override
	Runnable createItemInfoRunnable(AudioItem audioItem)
	{
		return new Audioplayer_1596954609_c4d32a631c_ShowItemInfoRunnable(this, audioItem);
	}

	@Override
	Runnable createFailureRunnable()
	{
		return new Audioplayer_1596954609_c4d32a631c_LoadFailureRunnable(this);
	}
}

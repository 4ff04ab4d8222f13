package com.garsaZa;

/**
 * The player screen under another name: AudioplayerActivity with its own track callbacks
 * (Audioplayer_1596954609_c4d32a631c$16 to $19) and the info fields they set.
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

	static void access$2900(Audioplayer_1596954609_c4d32a631c player, AudioItem audioItem, LoadResult loadResult)
	{
		player.onTrackLoad(audioItem, loadResult);
	}

	void startAutoMove()
	{
		clearTrackInfo();
	}

	/**
	 * Hands this screen's info fields to the track info dialog.
	 */
	void playAudioTrack()
	{
		trackTitle = infoTitle;
		trackArtist = infoArtist;
		trackAlbum = infoAlbum;
		trackGenre = infoGenre;
		trackComment = infoComment;
		trackFileName = infoSource;
		applyTrackInfo();
	}

	void updateUI()
	{
		prepareTrackInfoDialog();
	}

	@Override
	TrackLoader.LoadCallback createLoadCallback(AudioItem audioItem)
	{
		return new Audioplayer_1596954609_c4d32a631c$16(this, audioItem);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem audioItem)
	{
		return new Audioplayer_1596954609_c4d32a631c$17(this, audioItem);
	}

	@Override
	Runnable createItemInfoRunnable(AudioItem audioItem)
	{
		return new Audioplayer_1596954609_c4d32a631c$18(this, audioItem);
	}

	@Override
	Runnable createFailureRunnable()
	{
		return new Audioplayer_1596954609_c4d32a631c$19(this);
	}
}

package com.garsaZa;

final class Audioplayer_1596954609_c4d32a631c$17 implements TrackInfoCallback
{
	final Audioplayer_1596954609_c4d32a631c this$0;
	
	final AudioItem val$audioItem;
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed first. Dialog 2 is shown only after trackInfoReady is set and the UI
		// is updated.
		this$0.removeDialog(3);
		this$0.startAutoMove();
		this$0.infoTitle = val$audioItem.title;
		// Null info still starts playback, with blank artist, album and genre.
		if (trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoSource = val$audioItem.fileName;
		this$0.playAudioTrack();
		this$0.trackInfoReady = true;
		this$0.updateUI();
		this$0.showDialog(2);
	}
	
	Audioplayer_1596954609_c4d32a631c$17(Audioplayer_1596954609_c4d32a631c audioplayer_1596954609_c4d32a631c, AudioItem audioitem)
	{
		this$0 = audioplayer_1596954609_c4d32a631c;
		val$audioItem = audioitem;
	}
}

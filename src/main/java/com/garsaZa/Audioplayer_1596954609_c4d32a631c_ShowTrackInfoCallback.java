package com.garsaZa;

final class Audioplayer_1596954609_c4d32a631c_ShowTrackInfoCallback implements TrackInfoCallback
{
	final Audioplayer_1596954609_c4d32a631c activity;
	
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed first. Dialog 2 is shown only after trackInfoReady is set and the
		// dialog is prepared.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.infoTitle = item.title;
		// Null info still shows the dialog, with blank artist, album and genre.
		if (trackInfo != null)
		{
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		} else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoSource = item.fileName;
		activity.applyInfoFields();
		activity.trackInfoReady = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
	
	Audioplayer_1596954609_c4d32a631c_ShowTrackInfoCallback(Audioplayer_1596954609_c4d32a631c activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}

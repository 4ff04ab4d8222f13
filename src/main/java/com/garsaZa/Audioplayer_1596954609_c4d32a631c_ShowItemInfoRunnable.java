package com.garsaZa;

final class Audioplayer_1596954609_c4d32a631c_ShowItemInfoRunnable
	implements Runnable
{

	final Audioplayer_1596954609_c4d32a631c activity;

	final AudioItem item;

	@Override
	public final void run()
	{
		// Same steps as the track-info callback with no info, except that prepareTrackInfoDialog runs
		// before the fields and trackInfoReady are set.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoSource = item.fileName;
		activity.applyInfoFields();
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}

	Audioplayer_1596954609_c4d32a631c_ShowItemInfoRunnable(Audioplayer_1596954609_c4d32a631c activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}

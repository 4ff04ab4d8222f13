package com.garsaZa;

final class Audioplayer_1596954609_c4d32a631c$18
	implements Runnable
{

	final Audioplayer_1596954609_c4d32a631c this$0;

	final AudioItem val$audioItem;

	@Override
	public final void run()
	{
		// Same steps as the track-info callback with no info, except that updateUI runs before the
		// fields and trackInfoReady are set.
		this$0.removeDialog(3);
		this$0.startAutoMove();
		this$0.updateUI();
		this$0.infoTitle = val$audioItem.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoSource = val$audioItem.fileName;
		this$0.playAudioTrack();
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}

	Audioplayer_1596954609_c4d32a631c$18(Audioplayer_1596954609_c4d32a631c audioplayer_1596954609_c4d32a631c, AudioItem audioitem)
	{
		this$0 = audioplayer_1596954609_c4d32a631c;
		val$audioItem = audioitem;
	}
}

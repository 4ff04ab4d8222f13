package com.garsaZa;

final class AudioplayerActivity$17 implements TrackInfoCallback {

	final AudioplayerActivity this$0;

	final AudioItem		audioItem;

	AudioplayerActivity$17(AudioplayerActivity player, AudioItem audioItem1) {

		this$0 = player;
		audioItem = audioItem1;

	}

	@Override
	final public void onTrackInfo(TrackInfo trackInfo) {

		this$0.removeDialog(3);

		// Fields are cleared first so nothing from the previous track remains in dialog 2.
		this$0.clearTrackInfo();

		this$0.trackTitle = audioItem.title;
		// A null trackInfo still shows the dialog, with empty tag title, artist, album, genre and year.
		if (trackInfo != null) {
			this$0.trackInfoTitle = trackInfo.title;
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackGenre = trackInfo.genre;
			this$0.trackYear = trackInfo.year;
		} else {
			this$0.trackInfoTitle = "";
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
			this$0.trackYear = "";
		}

		this$0.trackComment = "";
		this$0.trackFileName = audioItem.fileName;


		this$0.applyTrackInfo();
		this$0.trackInfoVisible = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);

	}

}

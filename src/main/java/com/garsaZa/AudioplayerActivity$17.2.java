package com.garsaZa;

/**
 * This fills the activity's track fields from the fetched info, then replaces dialog 3 with dialog
 * 2.
 */
final class AudioplayerActivity$17 implements TrackInfoCallback {

	final AudioplayerActivity player;

	final AudioItem item;

	AudioplayerActivity$17(AudioplayerActivity activity,
			AudioItem audioItem) {
		player = activity;
		item = audioItem;
	}


	@Override
	public
	final void onTrackInfo(TrackInfo trackInfo) {

		player.removeDialog(3);
		AudioplayerActivity.access$4500(player);
		player.trackTitle = item.title;
		// When there is no track info, the fields are set to empty strings, never null.
		if (trackInfo != null) {
			player.trackArtist = trackInfo.artist;
			player.trackAlbum = trackInfo.album;
			player.trackGenre = trackInfo.genre;
		}
		else {
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackGenre = "";
		}
		player.trackComment = "";
		player.trackPath = item.path;
		AudioplayerActivity.access$4300(player);
		// This is set before showDialog(2) is called.
		player.trackInfoShown = true;
		AudioplayerActivity.access$4700(player);
		player.showDialog(2);
	}

}

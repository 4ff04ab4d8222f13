package com.garsaZa;

/**
 * This fills the track fields from the item alone, with every other field blank, then shows dialog
 * 2.
 */
final class AudioplayerActivity$18 implements Runnable {

	final AudioplayerActivity player;

	final AudioItem item;

	AudioplayerActivity$18(AudioplayerActivity activity,
			AudioItem audioItem) {
		player = activity;
		item = audioItem;
	}


	@Override
	public
	final void run() {

		player.removeDialog(3);
		AudioplayerActivity.access$4500(player);
		AudioplayerActivity.access$4700(player);
		// Here access$4700 runs before the fields are set, while AudioplayerActivity$17 runs it
		// after.
		player.trackTitle = item.title;
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackGenre = "";
		player.trackComment = "";
		player.trackPath = item.path;
		AudioplayerActivity.access$4300(player);
		player.trackInfoShown = true;
		player.showDialog(2);
	}

}

/*
 * Answers a track info request for one item: it removes dialog 3, clears the screen's track info,
 * then copies the item's title and file name and the delivered tags into the screen's fields
 * before showing dialog 2. The comment field is always blank.
 */
package com.garsaZa;

final class AudioplayerShowTrackInfoCallback implements TrackInfoCallback {

	final AudioplayerActivity activity;

	final AudioItem		item;

	AudioplayerShowTrackInfoCallback(AudioplayerActivity activity, AudioItem item) {

		this.activity = activity;
		this.item = item;

	}

	@Override
	final public void onTrackInfo(TrackInfo trackInfo) {

		activity.removeDialog(3);

		activity.clearTrackInfo();

		activity.trackTitle = item.title;
		// A null trackInfo still shows the dialog, with empty tag title, artist, album, genre and year.
		if (trackInfo != null) {
			activity.trackInfoTitle = trackInfo.title;
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackGenre = trackInfo.genre;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackInfoTitle = "";
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
			activity.trackYear = "";
		}

		activity.trackComment = "";
		activity.trackFileName = item.fileName;


		activity.applyTrackInfo();
		activity.trackInfoVisible = true;
		// Prepared after the fields are applied, unlike the item info runnable, which prepares the
		// dialog first.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);

	}

}

package com.garsaZa;

final class AudioplayerShowItemInfoRunnable implements Runnable {

	final AudioplayerActivity			activity;

	final AudioItem		item;

	AudioplayerShowItemInfoRunnable(AudioplayerActivity activity,
			AudioItem item) {

		this.activity = activity;
		this.item = item;

	}

	/**
	 * Shows the dialog with only title and file name. Here prepareTrackInfoDialog runs before the
	 * fields are set, unlike in AudioplayerShowTrackInfoCallback.
	 */
	@Override
	public final void run() {

		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();

		activity.trackTitle = item.title;
		activity.trackInfoTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackFileName = item.fileName;


		activity.applyTrackInfo();
		activity.trackInfoVisible = true;
		activity.showDialog(2);

	}

}

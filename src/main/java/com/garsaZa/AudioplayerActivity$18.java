package com.garsaZa;

final class AudioplayerActivity$18 implements Runnable {

	final AudioplayerActivity			this$0;

	final AudioItem		audioItem;

	AudioplayerActivity$18(AudioplayerActivity audioplayer,
			AudioItem audioItem1) {

		this$0 = audioplayer;
		audioItem = audioItem1;

	}

	/**
	 * Shows the dialog with only title and file name. Here prepareTrackInfoDialog runs before the
	 * fields are set, unlike in AudioplayerActivity$17.
	 */
	@Override
	public final void run() {

		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.prepareTrackInfoDialog();

		this$0.trackTitle = audioItem.title;
		this$0.trackInfoTitle = "";
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackYear = "";
		this$0.trackComment = "";
		this$0.trackFileName = audioItem.fileName;


		this$0.applyTrackInfo();
		this$0.trackInfoVisible = true;
		this$0.showDialog(2);

	}

}

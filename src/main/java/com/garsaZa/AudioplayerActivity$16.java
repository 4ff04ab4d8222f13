package com.garsaZa;

final class AudioplayerActivity$16 implements TrackLoader.LoadCallback {

	final AudioplayerActivity this$0;

	final AudioItem		audioItem;

	AudioplayerActivity$16(AudioplayerActivity mockDataPlayer,
			AudioItem audioItem1) {

		this$0 = mockDataPlayer;
		audioItem = audioItem1;

	}

	@Override
	public final void onLoaded(LoadResult loadResult) {

		this$0.onTrackLoad(audioItem, loadResult);
	}

	@Override
	public final void onStatus(String str, int i) {


		// Only statuses -3 and -1 store the message; any other status leaves trackErrorMessage as
		// it was.
		if (i == -3 || i == -1) {

			this$0.trackErrorMessage = str;
		}

	}

}

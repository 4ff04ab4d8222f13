/*
 * Relays a track load for one item to the player screen: onLoaded passes the captured item along
 * with the result.
 */
package com.garsaZa;

final class AudioplayerTrackLoadCallback implements TrackLoader.LoadCallback {

	final AudioplayerActivity activity;

	final AudioItem		item;

	AudioplayerTrackLoadCallback(AudioplayerActivity activity,
			AudioItem item) {

		this.activity = activity;
		this.item = item;

	}

	@Override
	public final void onLoaded(LoadResult loadResult) {

		activity.onTrackLoad(item, loadResult);
	}

	@Override
	public final void onStatus(String message, int code) {


		// Only codes -3 and -1 keep their message; any other status is ignored.
		if (code == -3 || code == -1) {

			activity.trackErrorMessage = message;
		}

	}

}

package com.garsaZa;

/**
 * This holds the activity and item for one load, and passes the result to access$2900 together
 * with that item.
 */
final class AudioplayerActivity$16 implements ItemLoader.LoadCallback {
	final AudioplayerActivity player;
	final AudioItem item;

	AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioItem) {
		player = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(LoadResult result) {
		AudioplayerActivity.access$2900(player, item, result);
	}

	/**
	 * Any other error code leaves failedFilename unchanged.
	 */
	@Override
	public final void onError(String filename, int errorCode) {
		// only these error codes keep the failed file name
		if (errorCode == -3 || errorCode == -1) {
			player.failedFilename = filename;
		}
	}
}

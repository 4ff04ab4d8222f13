package com.garsaZa;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of one AudioItem with MediaMetadataRetriever off the main thread and answers on
 * it. A stream is not read: its result has no trackInfo. When the file can't be opened (code -1,
 * with its file name) or its tags can't be read (code -3, with the error) the callback gets the
 * status, then a null result.
 */
class TrackLoader extends AsyncTask<AudioItem, Void, LoadResult> {

	interface LoadCallback {

		void onLoaded(LoadResult loadResult);

		void onStatus(String message, int code);
	}

	static final String TYPE_STREAM = "stream";

	private final LoadCallback callback;

	private String statusMessage;

	private int statusCode;

	TrackLoader(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected LoadResult doInBackground(AudioItem... items) {

		final AudioItem item = items[0];

		if (TYPE_STREAM.equals(item.type)) {
			return new LoadResult(null);
		}

		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			try {
				retriever.setDataSource(item.fileName);
			} catch (RuntimeException e) {
				statusCode = -1;
				statusMessage = item.fileName;
				return null;
			}

			final TrackInfo trackInfo = new TrackInfo();
			trackInfo.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			trackInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return new LoadResult(trackInfo);

		} catch (RuntimeException e) {
			statusCode = -3;
			statusMessage = e.toString();
			return null;

		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(LoadResult loadResult) {

		if (statusCode != 0) {
			callback.onStatus(statusMessage, statusCode);
		}

		callback.onLoaded(loadResult);
	}
}

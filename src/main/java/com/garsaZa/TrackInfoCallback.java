/*
 * Declares a callback that is handed one track's TrackInfo.
 */
package com.garsaZa;

interface TrackInfoCallback {

	void onTrackInfo(TrackInfo trackInfo);
}

package com.garsaZa;

/**
 * What TrackLoader read for one item; trackInfo is null for a stream.
 */
public class LoadResult {

	public final TrackInfo trackInfo;

	LoadResult(TrackInfo trackInfo) {
		this.trackInfo = trackInfo;
	}
}

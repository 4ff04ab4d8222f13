package com.garsaZa;

/**
 * The tags read from a track's file; a missing tag is null.
 */
public class TrackInfo {

	public String title;
	public String artist;
	public String album;
	public String genre;
	public String year;
}

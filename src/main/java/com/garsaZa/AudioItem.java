package com.garsaZa;

/**
 * One track of a playlist: fileName is the file path or the stream URL, type its track type.
 */
public class AudioItem {

	public String title;
	public String description;
	public String fileName;
	public String type;
}

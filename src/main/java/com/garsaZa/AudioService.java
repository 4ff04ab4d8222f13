package com.garsaZa;

/**
 * Stands in for the app's playback service, which is not part of this code. The playlist managers
 * only tell it of the playlists they load and expand; it keeps the last one of each.
 */
final class AudioService {

	static volatile Playlist loadedPlaylist;
	static volatile Playlist expandedPlaylist;

	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		expandedPlaylist = playlist;
	}
}

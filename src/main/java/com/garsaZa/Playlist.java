package com.garsaZa;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name and other metadata, and its tracks. The playlist managers save and load
 * it with {@link PlaylistLoader} and fill its tracks with {@link PlaylistExpander}.
 */
public class Playlist {

	public String id;
	public String name;
	public String title;
	public String subtitle;
	public String description;
	public String author;
	public String category;
	public String version;
	public String comment;
	public String imageUrl;
	public String baseUrl;
	public String key;

	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The metadata other than id and name, in the order the playlist file holds it.
	 */
	String[] getMetadata() {
		return new String[] { title, subtitle, description, author, category, version, comment,
				imageUrl, baseUrl, key };
	}

	void setMetadata(String[] metadata) {
		title = metadata[0];
		subtitle = metadata[1];
		description = metadata[2];
		author = metadata[3];
		category = metadata[4];
		version = metadata[5];
		comment = metadata[6];
		imageUrl = metadata[7];
		baseUrl = metadata[8];
		key = metadata[9];
	}

	/**
	 * Saves a playlist to, or loads one from, a file of that name in the app's private files. The
	 * file holds the time it was saved, then the id, name and metadata, then the tracks.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * Another thread may set CANCELLED; a running load then stops before its next track.
		 */
		public volatile LoaderState state = LoaderState.PENDING;

		/**
		 * When the file was saved, in milliseconds since the epoch. Set by load and by save.
		 */
		public long timestamp;

		private Playlist playlist;

		/**
		 * A loader for {@link #load}.
		 */
		public PlaylistLoader() {
		}

		/**
		 * A loader that saves the given playlist with {@link #save}.
		 */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the whole file; {@link #createPlaylist} then hands out what it held. Does nothing
		 * when already cancelled.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void load(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(
					context.openFileInput(filename)))) {
				timestamp = in.readLong();
				final Playlist loaded = new Playlist(readString(in), readString(in));
				final String[] metadata = loaded.getMetadata();
				for (int i = 0; i < metadata.length; i++) {
					metadata[i] = readString(in);
				}
				loaded.setMetadata(metadata);
				for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
					final AudioItem item = new AudioItem();
					item.title = readString(in);
					item.description = readString(in);
					item.fileName = readString(in);
					item.type = readString(in);
					loaded.tracks.add(item);
				}
				if (!isCancelled()) {
					playlist = loaded;
					state = LoaderState.FINISHED;
				}
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/**
		 * The playlist a finished load read; the file is already read, so the context goes unused.
		 */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the playlist with the current time as its save time, replacing any older file.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				writeString(out, playlist.id);
				writeString(out, playlist.name);
				for (String value : playlist.getMetadata()) {
					writeString(out, value);
				}
				out.writeInt(playlist.tracks.size());
				for (AudioItem item : playlist.tracks) {
					writeString(out, item.title);
					writeString(out, item.description);
					writeString(out, item.fileName);
					writeString(out, item.type);
				}
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			state = LoaderState.FINISHED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * A flag before each string tells null apart, which writeUTF cannot write.
		 */
		private static void writeString(DataOutputStream out, String value) throws IOException {
			out.writeBoolean(value != null);
			if (value != null) {
				out.writeUTF(value);
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}
	}

	/**
	 * Builds a playlist with one track per file. It holds the same metadata fields as the playlist
	 * it builds, so it extends Playlist; its own tracks collect what expand adds.
	 */
	public static class PlaylistExpander extends Playlist {

		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(String id, String name) {
			super(id, name);
		}

		/**
		 * Adds one track per file, the other arrays giving its title, description and type at the
		 * same index. A cancel from another thread stops it before the next track.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			if (!isCancelled()) {
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				final AudioItem item = new AudioItem();
				item.title = titles[i];
				item.description = descriptions[i];
				item.fileName = files[i];
				item.type = trackTypes[i];
				tracks.add(item);
			}
			if (!isCancelled()) {
				state = PlaylistLoader.LoaderState.FINISHED;
			}
			return this;
		}

		/**
		 * A new playlist with this expander's id, name, metadata and tracks.
		 */
		public Playlist build() {
			final Playlist playlist = new Playlist(id, name);
			playlist.setMetadata(getMetadata());
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}
	}
}

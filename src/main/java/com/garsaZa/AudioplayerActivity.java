/*
 * A load request for the playlist file goes out when the screen is created, and playlistReceiver
 * handles the manager's replies: NOT_LOADED starts an expand request, while LOADED and EXPANDED
 * refill the track list. A tap travels from TrackAdapter through onTrackClick and TrackLoader to
 * onTrackLoad, which picks one of the four objects made by the create methods that subclasses
 * override. The track fields are shared state: those objects write them, and onCreateDialog reads
 * them only when dialog 2 is built.
 */
package com.garsaZa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen. It lists the tracks of the playlist that AudioplayerPlaylistManager loads,
 * or expands from the app's string arrays and saves when there is no saved copy. A tap on a track
 * shows the progress dialog (3) while TrackLoader reads its tags, then the track info dialog (2).
 */
public class AudioplayerActivity extends Activity {

	/**
	 * The file name given to both the load request and the expand request, which asks for a save
	 * to it.
	 */
	static final String PLAYLIST_FILENAME = "playlist";

	/**
	 * Id of the empty playlist set when no saved copy loads.
	 */
	static final String PLAYLIST_ID = "audioplayer";

	/**
	 * Set by AudioplayerTrackLoadCallback only for status codes -3 and -1.
	 */
	String trackErrorMessage;

	/**
	 * Text of dialog 2: trackTitle is its title, and each other field is one line of its message
	 * when not empty.
	 */
	String trackTitle;
	String trackInfoTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackYear;
	String trackComment;
	String trackFileName;

	boolean trackInfoVisible;

	/**
	 * Backing list of TrackAdapter, replaced as a whole on each loaded or expanded broadcast.
	 */
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();

	private final RecyclerView.Adapter<RecyclerView.ViewHolder> trackAdapter = new TrackAdapter();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {

				// The empty playlist, named after the app, is set as the loaded one; the expand
				// request then asks for its tracks from the four string arrays and a save to
				// PLAYLIST_FILENAME.
				AudioplayerPlaylistManager.setLoadedPlaylist(new Playlist(PLAYLIST_ID,
						getString(R.string.app_name)));

				final Intent expandIntent = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null,
						AudioplayerActivity.this, AudioplayerPlaylistManager.class);
				expandIntent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
				expandIntent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
				expandIntent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
						R.array.track_descriptions);
				expandIntent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
				expandIntent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
				expandIntent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
				startService(expandIntent);

			} else {

				// PLAYLIST_LOADED and PLAYLIST_EXPANDED both reach this branch, and the list is
				// redrawn in full.
				tracks.clear();
				tracks.addAll(AudioplayerPlaylistManager.getLoadedPlaylist().tracks);
				trackAdapter.notifyDataSetChanged();
			}
		}
	};

	private static final String ACTION_PLAYLIST_NOT_LOADED = AudioplayerPlaylistManager.getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_audioplayer);

		final RecyclerView trackList = findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		trackList.setAdapter(trackAdapter);

		// The receiver is registered before the load request starts, so a quick reply is not
		// missed.
		final IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_NOT_LOADED);
		filter.addAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	void onTrackClick(AudioItem item) {
		// The progress dialog shows first; TrackLoader reports back through the callback, which
		// calls onTrackLoad with this item.
		showDialog(3);
		new TrackLoader(createLoadCallback(item)).execute(item);
	}

	void onTrackLoad(AudioItem item, LoadResult result) {

		// A null result shows the failure toast, and a result without trackInfo shows only title
		// and file name; these two go through runOnUiThread, while the tag callback is called on
		// the current thread.
		if (result == null) {
			runOnUiThread(createFailureRunnable());
		} else if (result.trackInfo == null) {
			runOnUiThread(createItemInfoRunnable(item));
		} else {
			createTrackInfoCallback(item).onTrackInfo(result.trackInfo);
		}
	}

	/**
	 * Subclasses override these four factories to use their own callbacks and fields.
	 */
	TrackLoader.LoadCallback createLoadCallback(AudioItem item) {
		return new AudioplayerTrackLoadCallback(this, item);
	}

	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new AudioplayerShowTrackInfoCallback(this, item);
	}

	Runnable createItemInfoRunnable(AudioItem item) {
		return new AudioplayerShowItemInfoRunnable(this, item);
	}

	Runnable createFailureRunnable() {
		return new AudioplayerLoadFailureRunnable(this);
	}

	void clearTrackInfo() {
		trackTitle = trackInfoTitle = trackArtist = trackAlbum = "";
		trackGenre = trackYear = trackComment = trackFileName = "";
	}

	/**
	 * A tag the file doesn't have is shown as an empty string.
	 */
	void applyTrackInfo() {
		// For example, a null trackYear becomes "" and is then left out of dialog 2.
		trackTitle = emptyIfNull(trackTitle);
		trackInfoTitle = emptyIfNull(trackInfoTitle);
		trackArtist = emptyIfNull(trackArtist);
		trackAlbum = emptyIfNull(trackAlbum);
		trackGenre = emptyIfNull(trackGenre);
		trackYear = emptyIfNull(trackYear);
		trackComment = emptyIfNull(trackComment);
		trackFileName = emptyIfNull(trackFileName);
	}

	/**
	 * Dialog 2 is built from the fields when it is created, so it is removed to be built anew.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	private static String emptyIfNull(String value) {
		return value == null ? "" : value;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		if (id == 3) {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.loading_track_info));
			progressDialog.setIndeterminate(true);
			return progressDialog;
		}

		if (id == 2) {
			final List<String> lines = new ArrayList<String>();
			// Only non-empty values become lines, in this order; with only artist and year set,
			// the message is two lines.
			for (String value : new String[] { trackInfoTitle, trackArtist, trackAlbum, trackGenre, trackYear,
					trackComment, trackFileName }) {
				if (!TextUtils.isEmpty(value)) {
					lines.add(value);
				}
			}
			return new AlertDialog.Builder(this).setTitle(trackTitle)
					.setMessage(TextUtils.join("\n", lines))
					.setPositiveButton(android.R.string.ok, null).create();
		}

		return super.onCreateDialog(id);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// An empty anonymous subclass is used because RecyclerView.ViewHolder is abstract.
			return new RecyclerView.ViewHolder(getLayoutInflater().inflate(
					android.R.layout.simple_list_item_1, parent, false)) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final AudioItem item = tracks.get(position);
			final TextView itemView = (TextView) holder.itemView;
			itemView.setText(item.title);
			// The listener is set again on each bind, so a reused row reports the item it now
			// shows.
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					onTrackClick(item);
				}
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}

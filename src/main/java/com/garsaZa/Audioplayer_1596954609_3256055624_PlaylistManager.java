package com.garsaZa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that handles loading, expanding, and saving {@link Playlist} objects.
 */
public class Audioplayer_1596954609_3256055624_PlaylistManager extends IntentService {

	// Current status; it is also persisted in the shared preferences (see readStatus).
	private volatile PlaylistStatus           status               = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for every load and save. onStartCommand and onDestroy run on the main thread and
	 * read it while the worker thread is using it, which is why it is volatile.
	 */
	private volatile Playlist.PlaylistLoader  playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, by ACTION_CANCEL. From then on, every later load and expand in this
	 * service instance reports cancellation.
	 */
	private volatile boolean                  cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives the service instance, which IntentService stops once its queue
	 * drains. Each successful load or expansion replaces it.
	 */
	private static Playlist                   currentPlaylist;

	public Audioplayer_1596954609_3256055624_PlaylistManager() {
		super("Audioplayer_1596954609_3256055624_PlaylistManager");
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast helper uses it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// Cancel any loading in progress, unless a playlist is being saved.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Stop any expansion in progress.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel takes effect before queued intents
		// run. The intent still goes to super, so onHandleIntent later receives it and does
		// nothing.
		if (intent != null &&
			Audioplayer_1596954609_3256055624_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel is handled immediately instead of being queued.
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();

			// Stopping leads to onDestroy, which repeats the cancel on any active loader or
			// expander.
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * @param intent an {@link Intent} whose action selects loading, expanding, saving or
	 * cancelling; the results are reported through local broadcasts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Audioplayer_1596954609_3256055624_PlaylistManager.EXTRA_FILENAME);
				// A missing max-age extra falls back to DEFAULT_MAX_AGE, which is 24 hours.
				// createLoadIntent passes 0 to turn the age check off.
				final long lifetime_ms = intent.getLongExtra(Audioplayer_1596954609_3256055624_PlaylistManager.EXTRA_MAX_AGE,
					Audioplayer_1596954609_3256055624_PlaylistManager.DEFAULT_MAX_AGE);

				// A null or empty filename never reaches the loader and ends in ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, lifetime_ms);
					// A cancel at any point drops the result, even if the file was read.
					// AudioService may already have been told of the loaded playlist by then.
					if (!this.cancelled &&
						((this.playlistFile == null || !this.playlistFile.isCancelled()) &&
						 (this.playlistExpander == null || !this.playlistExpander.isCancelled()))
					) {
						// Broadcast the fact that the results are ready
						if (playlist != null) {
							this.reportLoadResultsToBroadcastReceiver(filename, playlist);
						} else {
							// Here status says why nothing came back: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent notLoaded = new Intent();
							notLoaded.setAction(BROADCAST_NOT_LOADED);
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							notLoaded.putExtra(Audioplayer_1596954609_3256055624_PlaylistManager.EXTRA_STATUS, status.name());
							notLoaded.putExtra(Audioplayer_1596954609_3256055624_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			}

			// Expand the current Playlist
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A snapshot, so a setCurrentPlaylist call during the expansion does not change
				// which playlist is expanded.
				final Playlist oldPl = currentPlaylist;
				if (oldPl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String oldPlId = oldPl.id;
				Playlist newPl = null;

				// Missing extras give id 0. getStringArray throws Resources.NotFoundException for
				// it, and nothing here catches that.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RESID, 0);

				final String filename = intent.getStringExtra(Audioplayer_1596954609_3256055624_PlaylistManager.EXTRA_FILENAME);
				// A null filename passes this check. savePlaylist then rejects it with
				// ERROR_SAVING after the expansion has already been broadcast.
				final boolean doSave = (!"".equals(filename) &&
										intent.getBooleanExtra(Audioplayer_1596954609_3256055624_PlaylistManager.EXTRA_SAVE, false));

				// The flag is checked only once, before expanding. A cancel during the expansion
				// shows up through the expander's own state below.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlId);
					return;
				} else if (oldPl != null) {
					final Resources res = this.getResources();

					if (res != null) {

						// A fresh expander each time, so cancel and onDestroy reach the one that
						// is running now.
						this.playlistExpander = new Playlist.PlaylistExpander(oldPl.id, oldPl.name);
						if (this.playlistExpander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descs = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							// Metadata is carried over from the old playlist. Only the tracks come
							// from the resource arrays.
							this.playlistExpander.author = oldPl.author;
							this.playlistExpander.category = oldPl.category;
							this.playlistExpander.version = oldPl.version;
							this.playlistExpander.comment = oldPl.comment;

							newPl = this.playlistExpander.expand(files, titles, descs, trackTypes).build();
						}
					}
				}
				// Cancellation wins: a playlist that was built before the cancel landed is thrown
				// away.
				if ((this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlId);
				} else if (newPl != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Notify the AudioService and issue the broadcast to notify the clients
					AudioService.onPlaylistExpanded(newPl);
					// This call makes the new playlist current.
					this.broadcastExpandedPlaylist(newPl);

					// Now, save the playlist (if requested to do so).
					if (doSave) {
						// Saving comes after the EXPANDED broadcast, so clients see the expansion
						// even if the save then fails.
						savePlaylist(newPl, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlId);
				}
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audioplayer_1596954609_3256055624_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever playlist is current. A null playlist, or a null or empty
				// filename, gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// Do nothing here. All handling is done by onStartCommand
			}
		}
	}


	/**
	 * @param filename the filename of the playlist to load
	 * @param lifetime_ms the maximum age of the file; an older file is rejected as stale.
	 * If a value of less than or equal to zero is specified then the lifetime is ignored.
	 *
	 * @return the {@link Playlist} loaded from the given filename or null if no playlist
	 *         is able to be loaded from the file.
	 */
	private Playlist loadPlaylist(String filename, long lifetime_ms) {
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward its
				// age.
				final long now = System.currentTimeMillis();

				// Load the given playlist file.
				this.playlistFile.load(this, filename);
				// A cancelled load leaves the status at LOADING; a failed one is ERROR_LOADING.
				if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
					if (this.playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					// Example: with a lifetime of 86,400,000 ms, a timestamp 90,000,000 ms before
					// now is STALE. A timestamp in the future gives a negative age, which is stale
					// too.
					final long age_ms = now - this.playlistFile.timestamp;

					// Reject the file if it is older than the given lifetime.
					if (lifetime_ms > 0 && (age_ms < 0L || age_ms > lifetime_ms)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Notify the AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, its superclass, or it could never be
				// reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Success returns early. Every other path, including null or empty arguments, ends in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// While status is SAVING, onDestroy leaves this saver running. An explicit cancel
			// still marks it cancelled.
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if (this.playlistFile == null) {
				return;
			}
			try {
				this.playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}


	/**
	 * Every change is persisted, so readStatus can see it from any Context.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		this.saveStatus(Audioplayer_1596954609_3256055624_PlaylistManager.STATUS, s);
	}


	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(Audioplayer_1596954609_3256055624_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes before returning, and callers set status before broadcasting. So
				// the stored value is current when receivers hear of it.
				editor.commit();
			}
		}
	}


	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(Audioplayer_1596954609_3256055624_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(Audioplayer_1596954609_3256055624_PlaylistManager.STATUS,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}


	static boolean isExpanding(ContextWrapper context) {
		return Audioplayer_1596954609_3256055624_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING counts as loading here. isBusy covers SAVING and EXPANDING, but not LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1596954609_3256055624_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1596954609_3256055624_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			Audioplayer_1596954609_3256055624_PlaylistManager.ACTION_LOAD, null,
			context, Audioplayer_1596954609_3256055624_PlaylistManager.class
		);

		// Ignore the playlist file's age.
		intent.putExtra(Audioplayer_1596954609_3256055624_PlaylistManager.EXTRA_FILENAME, filename);
		// loadPlaylist only enforces positive lifetimes, so 0 turns the age check off.
		intent.putExtra(Audioplayer_1596954609_3256055624_PlaylistManager.EXTRA_MAX_AGE, 0l);

		return intent;
	}


	//
	// Broadcast Issuing Helpers
	//

	/**
	 * Issues a broadcast called PLAYLIST_LOADED.
	 *
	 * @param filename the filename of the playlist that was loaded.
	 * @param playlist the {@link Playlist} that was loaded.
	 */
	private void reportLoadResultsToBroadcastReceiver(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent loadbroadcast = new Intent();
			loadbroadcast.setAction(BROADCAST_LOAD_COMPLETE);
			loadbroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist
			// get this playlist.
			currentPlaylist = playlist;
			loadbroadcast.putExtra(Audioplayer_1596954609_3256055624_PlaylistManager.EXTRA_FILENAME, filename);
			loadbroadcast.putExtra(Audioplayer_1596954609_3256055624_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loadbroadcast);

		}
	}


	/**
	 * Issues a broadcast called PLAYLIST_EXPANDED.
	 *
	 * @param playlist the {@link Playlist} that was expanded
	 */
	private void broadcastExpandedPlaylist(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_EXPAND_COMPLETE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(Audioplayer_1596954609_3256055624_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}


	/**
	 * Issues a broadcast called PLAYLIST_SAVED.
	 *
	 * @param filename the filename of the playlist that was saved.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVE_COMPLETE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audioplayer_1596954609_3256055624_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Issues a broadcast called ERROR.
	 *
	 * @param filename the filename of the playlist for which the error occurred, or null.
	 * @param playlistId the identifier of the playlist for which the error occurred, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// status is read at send time, so callers must set it before calling this.
		broadcast.putExtra(Audioplayer_1596954609_3256055624_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Audioplayer_1596954609_3256055624_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Audioplayer_1596954609_3256055624_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}


	//
	// Constants
	//

	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.example.player.Audioplayer_1596954609_3256055624.PlaylistManager";


	/**
	 * @return the prefix shared by the action and broadcast names of this service.
	 */
	public static String getActionPrefix() {
		// Must stay the start of every ACTION_ and BROADCAST_ name. The EXTRA_ keys use a
		// different prefix.
		return "com.example.player.Audioplayer_1596954609_3256055624.PlaylistManager.";
	}


	//
	// Playlist Action Constants
	//

	// Supported Intent actions
	public static final String ACTION_LOAD                  = "com.example.player.Audioplayer_1596954609_3256055624.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND                = "com.example.player.Audioplayer_1596954609_3256055624.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE                  = "com.example.player.Audioplayer_1596954609_3256055624.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL                = "com.example.player.Audioplayer_1596954609_3256055624.PlaylistManager.action.CANCEL";

	// Supported Intent Broadcast actions
	public static final String BROADCAST_LOAD_COMPLETE      = "com.example.player.Audioplayer_1596954609_3256055624.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED         = "com.example.player.Audioplayer_1596954609_3256055624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPAND_COMPLETE    = "com.example.player.Audioplayer_1596954609_3256055624.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVE_COMPLETE      = "com.example.player.Audioplayer_1596954609_3256055624.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR              = "com.example.player.Audioplayer_1596954609_3256055624.PlaylistManager.broadcast.ERROR";

	// Parameters defined for the intents
	public static final String EXTRA_FILENAME               = "com.example.player.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE                = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RESID            = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESID           = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESID     = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACKTYPES_RESID       = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID            = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE                   = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS                 = "com.example.player.PlaylistManager.extra.STATUS";

	// Misc.
	public static final String STATUS                       = "STATUS";
	/**
	 * 86,400,000 ms, which is 24 hours.
	 */
	private static final long DEFAULT_MAX_AGE                = DateUtils.DAY_IN_MILLIS;
}

/*
 * Runs playlist load, expand and save requests one at a time on a background thread and reports
 * each outcome through local broadcasts. A load reads a saved copy through
 * Playlist.PlaylistLoader, rejects it when it is older than the allowed age, and stores the result
 * in the static loadedPlaylist. Expand and save requests then work on that stored playlist, so a
 * load or a setLoadedPlaylist call must come first. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can check progress through the
 * static helpers without binding. Cancel requests skip the queue and mark the running loader and
 * expander as cancelled.
 */
package com.garsaZa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class AudioplayerPlaylistManager extends IntentService {

	/**
	 * Written on the worker thread but read and cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile. Loading and saving each replace it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader			playlistLoader;

	private volatile Playlist.PlaylistExpander			playlistExpander;

	/**
	 * Set when a cancel request arrives; the worker checks it after a load and before an
	 * expansion.
	 */
	private volatile boolean		cancelled;
	/**
	 * Holds the latest state, which the error broadcasts copy so receivers can tell which failure
	 * occurred.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager	broadcastManager;
	/**
	 * Static, so the playlist outlives a single service instance; expand and save requests that
	 * arrive later read it from here.
	 */
	private static Playlist loadedPlaylist;

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Broadcasts stay inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {

		//Cancel loading & expanding of the playlist (without saving it)
		if (status != PlaylistStatus.SAVING) {

			// The loader is marked cancelled only when not saving, because savePlaylist keeps its
			// saving loader in this same field.
			if (playlistLoader != null && (playlistLoader.isRunning()
					|| playlistLoader.isPending())) {

				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isRunning()
				|| playlistExpander.isPending())) {

			// The expander is cancelled whatever the current status is.
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			// Cancel is handled here and not in onHandleIntent because IntentService runs intents
			// one after another on its worker thread. onStartCommand runs on the main thread, so
			// it can reach a job that is already running. The intent is still queued and later
			// reaches the empty ACTION_CANCEL branch.
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (playlistLoader != null) {

					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {

					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Creates the service with a named worker thread.
	 */
	public AudioplayerPlaylistManager() {
		super("Audioplayer_1596954609_219c53c802_PlaylistManager");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String broadcastAction;

			Intent broadcastIntent;
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day, 86,400,000 ms. createLoadIntent passes 0 to disable the
				// age check.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// Null and empty filenames are rejected before any file access, and the error
				// broadcast then carries ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

				else {

					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation takes priority over the result: even when loadPlaylist returned
					// a playlist, the caller gets an error broadcast with CANCELLED_LOADING.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {

						broadcastAction = ACTION_PREFIX
								+ "broadcast.PLAYLIST_LOADED";
						broadcastIntent = new Intent();
						broadcastIntent.setAction(broadcastAction);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast, so a receiver that reacts by sending an
						// expand or save request finds the playlist.
						AudioplayerPlaylistManager.setLoadedPlaylist(playlist);

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

					} else {

						// status here holds the reason set inside loadPlaylist, for example STALE
						// when the copy is too old or NOT_FOUND when the file is missing.
						broadcastAction = ACTION_PREFIX
								+ "broadcast.PLAYLIST_NOT_LOADED";
						broadcastIntent = new Intent();
						broadcastIntent.setAction(broadcastAction);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the last loaded playlist, not on a file named in the intent.
				final Playlist playlist = AudioplayerPlaylistManager.loadedPlaylist;

				if (playlist != null) {
					final String playlistId = playlist.id;

					// Callers need to supply all four array resource ids; the default 0 is not a
					// resource id, and getStringArray throws for it.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);

					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);

					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);

					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					final String savedFilename = intent
							.getStringExtra(EXTRA_FILENAME);

					// A null filename passes the empty-string test, so with the flag set the save
					// still runs and savePlaylist then reports ERROR_SAVING. An empty filename
					// turns saving off outright.
					final boolean saveAfterExpanding = (!"".equals(savedFilename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;

					// A cancel that arrived before expansion starts skips reading the resources
					// altogether.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;

					} else {

						final Resources res = getResources();

						if (res != null) {

							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);

							if (playlistExpander != null) {

								String[] trackFiles = res.getStringArray(filesResId);
								String[] trackTitles = res.getStringArray(titlesResId);
								String[] trackDescriptions = res.getStringArray(
										descriptionsResId);
								String[] trackTypes = res.getStringArray(
										trackTypesResId);

								// Header fields that the constructor does not take are copied over
								// by hand so the expanded playlist keeps them.
								playlistExpander.title = playlist.title;
								playlistExpander.description = playlist.description;
								playlistExpander.subtitle = playlist.subtitle;
								playlistExpander.category = playlist.category;

								expandedPlaylist = playlistExpander
										.expand(trackFiles,
												trackTitles,
												trackDescriptions,
												trackTypes)
										.build();
							}
						}
					}

					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build produced a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService learns of the new playlist before the broadcast goes out
						// and before loadedPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {

							broadcastAction = ACTION_PREFIX
									+ "broadcast.PLAYLIST_EXPANDED";
							broadcastIntent = new Intent();
							broadcastIntent
									.setAction(broadcastAction);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							AudioplayerPlaylistManager.setLoadedPlaylist(expandedPlaylist);

							broadcastIntent
									.putExtra(EXTRA_PLAYLIST_ID,
											expandedPlaylist.id);
							broadcastManager
									.sendBroadcast(broadcastIntent);
						}

						// Saving happens after the EXPANDED broadcast, so receivers get a separate
						// PLAYLIST_SAVED or ERROR broadcast for it.
						if (saveAfterExpanding) {

							this.savePlaylist(expandedPlaylist,
									savedFilename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever is currently loaded; with nothing loaded, savePlaylist falls
				// through to ERROR_SAVING.
				final Playlist playlist = AudioplayerPlaylistManager.loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				this.savePlaylist(playlist, filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				//Handled in onStartCommand
			}
		}
	}

	/**
	 * Loads a Playlist if there is a saved copy which is younger than the
	 * specified number of milliseconds.
	 * 
	 * @param maxAgeMillisecs
	 *            The maximum age of a saved copy of the playlist in
	 *            milliseconds.
	 * @return the saved playlist if it is younger than the maximum age,
	 *         otherwise null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		// Stays null on every outcome except a fresh copy: cancelled, failed, stale, missing file
		// or I/O error. The reason is left in status.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		
		if (playlistLoader != null) {

			try {
				// Taken before load, so the age is measured from when the request started.
				final long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					//Doesn't matter if the saved playlist has expired, it will still be cancelled
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}

				} else { //Didn't get cancelled before or after loading header

					// Example: with the default limit of 86,400,000 ms and a copy saved two days
					// earlier, ageMillisecs is 172,800,000, which is beyond the limit, so the copy
					// is STALE. A negative age, meaning a timestamp later than now, also counts as
					// stale.
					final long ageMillisecs = now - playlistLoader.timestamp;

					//Ignore expiration check if maxAgeMillisecs is 0 or less					
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {

						setStatus(PlaylistStatus.STALE);

					} else {

						playlist = playlistLoader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// Reached only after createPlaylist returned without throwing.
						AudioService.onPlaylistLoaded(playlist);
					}

				}

			} catch (FileNotFoundException e) {

				// A missing file is reported as NOT_FOUND and not as a generic load error.
				// FileNotFoundException is an IOException, so this catch must stay first.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, skips straight to the error path at the
		// end.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Replaces the shared loader field with one that wraps the playlist to write;
			// onDestroy relies on status being SAVING to leave it alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null) {

				try {
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);

					// Returning here keeps a successful save from reaching the error broadcast
					// below.
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// Updates the in-memory field and persists the name so the static helpers can read it from
		// other components.
		this.status = status;

		saveStatusPref(PrefKeys.STATUS_KEY, status);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {

		final SharedPreferences preferences = this.getSharedPreferences(
				"com.sampleDev.Audioplayer_1596954609_219c53c802.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {

			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a reader sees the new
				// status as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {

		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context
				.getSharedPreferences(
						"com.sampleDev.Audioplayer_1596954609_219c53c802.PlaylistManager",
						Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(PrefKeys.STATUS_KEY)) {

			final String value = preferences.getString(PrefKeys.STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());

			// Stored values are enum names written by saveStatusPref, which valueOf maps back to
			// constants.
			status = PlaylistStatus.valueOf(value);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {

		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {

		// Builds an explicit intent; the age limit of 0 makes loadPlaylist accept a saved copy of
		// any age.
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				AudioplayerPlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //Ignore the age of the saved copy

		return intent;
	}

	private void broadcastSaved(String filename) {

		String broadcastAction;
		Intent broadcastIntent;

		broadcastAction = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcastAction);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String id) {

		String broadcastAction;
		Intent broadcastIntent;

		broadcastAction = ACTION_PREFIX + "broadcast." + "ERROR";
		broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcastAction);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Takes the status at send time, so it names whichever failure or cancel state was set
		// just before.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		// Receivers append suffixes such as "broadcast.PLAYLIST_LOADED" to this prefix to build
		// their intent filters.
		return ACTION_PREFIX;
	}

	private static class PrefKeys {
		static final String STATUS_KEY = "STATUS";
	}

	private static final String ACTION_PREFIX = "com.sampleDev.Audioplayer_1596954609_219c53c802.PlaylistManager.";

	/**
	 * Action names share ACTION_PREFIX with the broadcast names. The extra keys are used both in
	 * incoming requests and in outgoing broadcasts.
	 */
	public static final String
	//Actions
	ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD",
			ACTION_EXPAND = ACTION_PREFIX
					+ "action.EXPAND",
			ACTION_SAVE = ACTION_PREFIX
					+ "action.SAVE",
			ACTION_CANCEL = ACTION_PREFIX
					+ "action.CANCEL",

	//Extras
	EXTRA_FILENAME = "com.sampleDev.PlaylistManager.extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = "com.sampleDev.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_STATUS = "com.sampleDev.PlaylistManager.extra.STATUS",
			EXTRA_PLAYLIST_ID = "com.sampleDev.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_FILES_RES_ID = "com.sampleDev.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.sampleDev.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.sampleDev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.sampleDev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.sampleDev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}

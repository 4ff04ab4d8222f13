/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. The static current playlist passes
 * results between jobs: a successful load or expand stores its result there, and expand and save
 * read it back. Each step records a status both in a volatile field and in private shared
 * preferences, so other components can poll it through the static readers. A cancel intent is
 * handled in onStartCommand before it is queued and flags the running loader or expander, which
 * the worker checks once its call returns.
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

public class Audioplayer_1596954609_da8ada8792_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance of the service. It is replaced only after a
	 * successful load or expand, or by callers of setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these and onStartCommand and onDestroy read them
	 * on the main thread. Each holds the most recent job's object and is not cleared when the job
	 * ends.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Holds the same value last written to preferences. broadcastError and the not-loaded
	 * broadcast copy its name into the STATUS extra, so setStatus must run before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel intent and never reset, so every later load or expand handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Each action and broadcast name is this prefix followed by a suffix such as "action.LOAD" or
	 * "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return "com.example.audioapp.Audioplayer_1596954609_da8ada8792.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audioplayer_1596954609_da8ada8792_PlaylistManager() {
		super("Audioplayer_1596954609_da8ada8792_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Stops unfinished loading and expanding when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// During a save the loader field holds the saving loader, so the SAVING check keeps a save
		// in progress from being marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// cancel loading if still running
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a job that is
		// already running. The cancel intent is still passed to super and queued, but
		// onHandleIntent matches no branch for it.
		if (intent != null && (Audioplayer_1596954609_da8ada8792_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audioplayer_1596954609_da8ada8792_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is recorded before the filename check, so preferences show that a job
				// started even when it fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
				// The default is one day, 86400000 ms. createLoadIntent passes 0, which turns
				// the age check off.
				final long maxAgeMillis = intent.getLongExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty filename ends the job as ERROR_LOADING. A null filename is left
				// out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just before a cancel is dropped and never made current, and the
					// status loadPlaylist set is overwritten.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						// Send local broadcast to notify that the playlist is loaded and ready to use
						if (loadedPlaylist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(Audioplayer_1596954609_da8ada8792_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							Audioplayer_1596954609_da8ada8792_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
							responseIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
							responseIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
					}
					else {
						// Send local broadcast to notify that the playlist was not loaded
						Intent responseIntent = new Intent();
						// Status here is what loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, and lets receivers tell these cases apart.
						responseIntent.setAction(Audioplayer_1596954609_da8ada8792_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						responseIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
						responseIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(responseIntent);
					}
				}
			}
			else if ((Audioplayer_1596954609_da8ada8792_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlistToExpand = Audioplayer_1596954609_da8ada8792_PlaylistManager.getCurrentPlaylist();
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = playlistToExpand.id;
					
					// All four IDs must be supplied. The default of 0 is not a valid resource ID,
					// and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A missing one passes this check, so with
					// the flag set savePlaylist is still called and then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;
					// Handles a cancel that arrived before expansion began, so no expander is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field before expand runs, so
							// onStartCommand and onDestroy can cancel it while it works.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// These fields are copied from the source playlist so the built
								// playlist keeps its base URL, description, key and version.
								expander.baseUrl = playlistToExpand.baseUrl;
								expander.description = playlistToExpand.description;
								expander.key = playlistToExpand.key;
								expander.version = playlistToExpand.version;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancelled expansion is reported even if
					// build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told before the playlist becomes current and before the
						// EXPANDED broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Send local broadcast to notify that the playlist is expanded and ready to use
						if (expandedPlaylist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(Audioplayer_1596954609_da8ada8792_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1596954609_da8ada8792_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							responseIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
						
						// Saving runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ((Audioplayer_1596954609_da8ada8792_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(Audioplayer_1596954609_da8ada8792_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	/**
	 * Loads the specified playlist, checking its age to see if it is stale.
	 * @param filename the filename for this playlist.
	 * @param maxAgeMillis the maximum age allowed for playlists. Set to 0 or less to disable the check.
	 * @return the loaded Playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long currentTimeMillis, age;
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so the time spent loading is not counted in the
				// age.
				currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader returns null without changing status here. onHandleIntent
				// then sees the cancel and sets CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					age = currentTimeMillis - loader.timestamp;
					// A negative age, where timestamp is in the future, counts as stale unless
					// the check is off. For example, with a max of 86400000 ms, a file 90000000 ms
					// old is STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called as soon as the playlist is fresh, even though onHandleIntent may
						// still drop the result if a cancel has come in.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or it would never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field for saving and replaces whatever loader finished before.
			// onDestroy relies on status being SAVING to leave it alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the playlist or filename is missing or when the save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Both copies are updated together. Other components read only the preferences copy through
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);

	}
	
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.example.audioapp.Audioplayer_1596954609_da8ada8792.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes to disk before it returns, unlike apply, so the status is saved
				// before the job moves on.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been written. valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.audioapp.Audioplayer_1596954609_da8ada8792.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent aimed at this service. The result comes back as a PLAYLIST_LOADED,
		// PLAYLIST_NOT_LOADED or ERROR broadcast.
		Intent intent = new Intent(Audioplayer_1596954609_da8ada8792_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audioplayer_1596954609_da8ada8792_PlaylistManager.class);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(Audioplayer_1596954609_da8ada8792_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(responseIntent);
	}
	
	/**
	 * FILENAME and PLAYLIST_ID are added only when they are non-null, so receivers must treat them
	 * as optional. STATUS is always present and shows which step failed or was cancelled.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(Audioplayer_1596954609_da8ada8792_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			responseIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			responseIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(responseIntent);
	}

}

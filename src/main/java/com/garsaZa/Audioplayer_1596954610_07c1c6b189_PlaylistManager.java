/*
 * Runs playlist work on an IntentService worker thread and reports each outcome through local
 * broadcasts. CANCEL is handled at once in onStartCommand, where it sets a flag and cancels the
 * current loader or expander. Every other intent is queued to onHandleIntent, which dispatches on
 * the action. LOAD checks a file's age through loadPlaylist. EXPAND builds a fuller playlist from
 * the static current playlist and string-array resources, and can save it afterwards. SAVE writes
 * the current playlist to a file. Each step goes through updateStatus, which keeps the volatile
 * status field and a shared-preferences entry in step, so the static is…/read helpers can check
 * progress from any other context.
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
 * Runs in its own background thread to load, save or expand playlists.
 */
public class Audioplayer_1596954610_07c1c6b189_PlaylistManager extends IntentService {

    /** Actions for {@link IntentService} */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Each action is the shared prefix plus a suffix, so ACTION_LOAD is getActionPrefix() followed
     * by "action.LOAD".
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /** Extras for {@link IntentService} */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.demouser.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extras use their own fixed prefix, not getActionPrefix().
     */
    public static final String EXTRA_FILENAME = "com.demouser.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.demouser.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.demouser.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.demouser.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.demouser.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.demouser.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.demouser.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcasts can come from a background service
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * These are sent only through LocalBroadcastManager, so receivers must register with it to
     * hear them.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Carried by the NOT_LOADED and ERROR broadcasts as the enum constant's name.
     */
    public static final String EXTRA_STATUS = "com.demouser.PlaylistManager.extra.STATUS";

    /**
     * Preference key under which updateStatus stores the status name and readStatus reads it.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance. EXPAND and SAVE read it. A successful load or
     * expansion replaces it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast method can use it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reassigns these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status. onDestroy and the broadcasts read this copy, not the
     * preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Default constructor. Don't do much of anything here.
     */
    public Audioplayer_1596954610_07c1c6b189_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audioplayer_1596954610_07c1c6b189_PlaylistManager");
    }

    /**
     * @param playlist playlist to keep at the ready
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1596954610_07c1c6b189_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Just cleanup for the PlaylistLoader and PlaylistExpander
     */
    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, so the write is not interrupted.
        // The expander is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Intents come in and get processed here. Specifically, when
     * {@link #ACTION_CANCEL} comes in we want to cancel things
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can receive a null intent, which passes straight to super.
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread so it takes effect at once instead of
            // waiting behind queued work. It is still passed on to super and queued, but
            // onHandleIntent matches no branch for it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This is the background thread where we load, save and expand playlists
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails before any loader is created, so the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Null here can mean cancelled, failed, stale, not found or an I/O error. The
                // status set inside loadPlaylist tells these cases apart.
                Playlist loadedPlaylist= loadPlaylist(filename, maxAgeMillis);

                // Checked after the load because a CANCEL may arrive while it runs. An expander
                // left over from an earlier EXPAND in this instance also counts if it was
                // cancelled.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(loadedPlaylist, filename);
                    }
                } else {
                    // Sent for stale, missing or failed files.
                    broadcastPlaylistNotLoaded(loadedPlaylist, filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // With no current playlist, the outer else reports ERROR_EXPANDING with a null
                // playlist id.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // A missing extra gives 0, so callers must supply all four string-array
                    // resource ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before any resources are read, so a cancel that is already pending
                    // skips the expansion work.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] mediaFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander gets the id and title through its constructor. The
                                // remaining metadata is copied field by field from the current
                                // playlist.
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;

                                // The four arrays are passed as parallel lists, one entry per
                                // track.
                                expandedPlaylist = playlistExpander.expand(mediaFiles, trackTitles,
                                    trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that arrived from onStartCommand while expand was running.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // currentPlaylist is replaced by the expanded one in
                        // broadcastPlaylistExpanded, just after.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        // Saving runs after the broadcast, so the status moves on from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {

                // Setting SAVING first also keeps onDestroy from cancelling the loader during the
                // write.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Attempt to load a playlist from disk. The playlist is only returned
     * if it is no older than maxAgeMillis; a value of zero or less accepts
     * any age. Updates the current {@link #status}.
     *
     * @return the loaded playlist if it is new enough, otherwise null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;

        // A new loader for each load, kept in the field so onStartCommand and onDestroy can cancel
        // it.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Time is read before loading, so the time spent loading does not count towards
                // the file's age.
                long nowMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // Returns null, with the status still LOADING when cancelled.
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    if (playlistStore.isFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loadedPlaylist;
                }
                // Example: now 1,000,000 and timestamp 400,000 give an age of 600,000 ms, which is
                // fresh under a one-day limit of 86,400,000. A negative age, from a timestamp in
                // the future, counts as stale unless maxAgeMillis is zero or less.
                long fileAgeMillis = nowMillis - playlistStore.timestamp;
                if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {

                    loadedPlaylist = playlistStore.createPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist before onHandleIntent broadcasts it and
                    // replaces currentPlaylist.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else {
                    updateStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Save an expanded playlist
     *
     * @param playlist to save
     * @param filename to save as
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // The EXPAND path can reach this with a null filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Repeated here because the EXPAND path arrives with the status still EXPANDED.
        updateStatus(PlaylistStatus.SAVING);

        // Replaces any loader from an earlier LOAD, so a later CANCEL targets this save.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the preference never drift apart.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPreference(STATUS, status);
    }

    /**
     * Access to the preference filesystem.
     */
    private void putStatusPreference(String key, PlaylistStatus status) {
        // This file name must match the one in readStatus.
        SharedPreferences preferences = getSharedPreferences(
            "com.demouser.Audioplayer_1596954610_07c1c6b189.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a reader in another component sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that is not an enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
            "com.demouser.Audioplayer_1596954610_07c1c6b189.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks read the persisted value, so they reflect the last status written, even from an
     * earlier instance of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates the intent for loading
     * @param context from a visual element which can start an intent
     * @return Intent a loading intent which can be {@link Context#startService(android.content.Intent)}
     *
     */
    static Intent createLoadIntent(Context context, String filename) {

        // An explicit intent aimed at this service with ACTION_LOAD.
        final Intent intent = new Intent(ACTION_LOAD, null,
            context,
            Audioplayer_1596954610_07c1c6b189_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
        Intent broadIntent = new Intent();
        broadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced before sending, so receivers calling getCurrentPlaylist
        // see the new one.
        setCurrentPlaylist(loadedPlaylist);

        broadIntent.putExtra(EXTRA_FILENAME, filename);
        broadIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        localBroadcastManager.sendBroadcast(broadIntent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        Intent broadIntent = new Intent();
        broadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with a load, the replacement happens before receivers are told.
        setCurrentPlaylist(expandedPlaylist);

        broadIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        localBroadcastManager.sendBroadcast(broadIntent);
    }

    private void broadcastPlaylistNotLoaded(Playlist loadedPlaylist, String filename) {
        Intent broadIntent = new Intent();
        broadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status here is whatever loadPlaylist set last (STALE, NOT_FOUND or ERROR_LOADING).
        broadIntent.putExtra(EXTRA_STATUS, status.name());
        broadIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadIntent = new Intent();
        broadIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadIntent = new Intent();
        broadIntent.setAction(BROADCAST_ERROR);
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name tells receivers which failure occurred, for example ERROR_LOADING or
        // CANCELLED_EXPANDING. The filename and id extras are left out when null.
        broadIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadIntent);
    }

    /**
     * Called from static initializers, so it must not depend on any instance state.
     */
    public static String getActionPrefix() {
        return "com.demouser.Audioplayer_1596954610_07c1c6b189.PlaylistManager.";
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent branches on the intent action.
 * LOAD reads a file through a Playlist.PlaylistLoader. EXPAND builds a new playlist from four
 * string-array resources through a Playlist.PlaylistExpander. SAVE writes the static current
 * playlist. Progress is kept as a PlaylistStatus in a field and in shared preferences, so the
 * static helpers can read the phase from any context. A CANCEL request reaches onStartCommand on
 * the main thread and flags the loader or expander held in volatile fields; onHandleIntent checks
 * those flags after the work returns.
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

public class Audioplayer_1596954610_0e8921c346_PlaylistManager extends IntentService {
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy and the
     * broadcast methods read it. It starts as UNKNOWN for each new service instance, unlike the
     * copy kept in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance. broadcastLoaded and broadcastExpanded set
     * it, and the EXPAND and SAVE branches read it; it stays null until one of them has run.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * fileTask holds the loader from the latest load or save, and expandTask the latest expander,
     * so the main thread can flag them. Nothing in this class sets cancelled back to false.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled;

    /**
     * Every action and broadcast name in this class is built from this prefix.
     */
    public static String getActionPrefix() { return "com.exampleapp.Audioplayer_1596954610_0e8921c346.PlaylistManager."; }

    public Audioplayer_1596954610_0e8921c346_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1596954610_0e8921c346_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get the local broadcast manager instance
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If not saving, then just request to abort the file loading task
        if ( status != PlaylistStatus.SAVING ) {
            // While status is SAVING the loader is left untouched, because savePlaylist reuses
            // fileTask for the write.
            if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // If expanding, then just request to abort the expanding task
        if ( expandTask != null && (expandTask.isPending() || expandTask.isRunning()) ) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, so a CANCEL can
        // flag work that onHandleIntent is still doing for an earlier intent. A null intent goes
        // straight to the superclass.
        if ( intent != null ) {
            final String action = intent.getAction();
            if (Audioplayer_1596954610_0e8921c346_PlaylistManager.CANCEL_ACTION.equals(action)) {
                this.cancelled = true;
                // If requested to cancel while an intent is being handled, abort it
                if (this.fileTask != null) {
                    this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expandTask != null) {
                    this.expandTask.cancel();
                }
                // Stopping the service leads to onDestroy, which flags the tasks again if they are
                // still pending or running.
                this.stopSelf();
            }
        }
        // The superclass still queues every intent, CANCEL included. A queued CANCEL then reaches
        // the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILE_NAME);
                // Defaults to one day (86400000 ms). createLoadIntent always
                // passes 0, which means no age limit.
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing extra gives null, and broadcastError then leaves FILE_NAME out of the
                // error broadcast.
                if ( filename == null || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist result = loadPlaylist(filename, maxAge);
                // expandTask keeps whatever expander the last EXPAND in this instance left behind.
                // A cancelled earlier expansion therefore also turns this load into
                // CANCELLED_LOADING.
                if ( !this.cancelled &&
                        ( this.fileTask == null || !this.fileTask.isCancelled() ) &&
                        ( this.expandTask == null || !this.expandTask.isCancelled() ) ) {
                    // A null result covers STALE, NOT_FOUND and ERROR_LOADING. broadcastNotLoaded
                    // sends the status name so receivers can tell these apart.
                    if (result != null) {
                        broadcastLoaded(result, filename);
                    } else {
                        broadcastNotLoaded(filename);
                    }
                } else {
                    // This overwrites whatever status loadPlaylist set. For example, a read
                    // cancelled inside the loader had left it at LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistToExpand = Audioplayer_1596954610_0e8921c346_PlaylistManager.getCurrentPlaylist();
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is taken before expanding, so each error broadcast below can name the
                // playlist.
                final String playlistId = playlistToExpand.id;
                // All four extras must name string-array resources; 0, the default, is not a valid
                // resource id.
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(FILE_NAME);
                // "".equals(null) is false, so a missing filename with the flag set still gives
                // true. savePlaylist then reports ERROR_SAVING after EXPANDED has been broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                Playlist result = null;
                // This checks for a cancel before any resources are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlistToExpand != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // A fresh expander replaces any earlier one, so the cancel check after
                        // expansion looks at this run only.
                        this.expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (this.expandTask != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The constructor takes only id and title, so the remaining metadata
                            // is copied onto the expander before expand runs.
                            this.expandTask.description = playlistToExpand.description;
                            this.expandTask.imageUrl = playlistToExpand.imageUrl;
                            this.expandTask.author = playlistToExpand.author;
                            this.expandTask.category = playlistToExpand.category;
                            result = expandTask.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expand lands here. In that case there is no EXPANDED status,
                // no expanded broadcast and no save.
                if (this.expandTask != null && this.expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // result also stays null when getResources returns null, which ends as
                // ERROR_EXPANDING.
                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded result. broadcastExpanded then makes it
                    // the current playlist, and it is what gets saved.
                    AudioService.onPlaylistExpanded(result);
                    broadcastExpanded(result);
                    // The expanded result itself is saved; by this point broadcastExpanded has
                    // also made it the current playlist.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // Setting SAVING first makes onDestroy leave fileTask alone during the write.
                // savePlaylist deals with a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlistToSave = Audioplayer_1596954610_0e8921c346_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(FILE_NAME);
                savePlaylist(playlistToSave, filename);
            } else if (Audioplayer_1596954610_0e8921c346_PlaylistManager.CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Attempts to load the playlist from a cached file if it exists
     * @param filename The name of the playlist file
     * @param maxAge The max age of the playlist file to consider it valid, 0 for no limit
     * @return A fresh playlist object or null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Kept in a field so a cancel can flag it while load runs.
        this.fileTask = new Playlist.PlaylistLoader();
        if (this.fileTask == null) return null;
        Playlist result = null;
        try {
            // now is taken before the read starts, so age is measured from when loading began.
            final long now = System.currentTimeMillis();
            this.fileTask.load(this, filename);
            // A cancelled read returns null and leaves the status at LOADING; a failed one is
            // ERROR_LOADING.
            if ( !this.fileTask.isCancelled() && !this.fileTask.isFailed() ) {
                final long age = now - this.fileTask.timestamp;
                // With maxAge 86400000 and a file timestamp 90000000 ms before now, age exceeds
                // maxAge, so the result is STALE and null. A timestamp later than now is also
                // stale. A maxAge of 0 skips both tests.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // AudioService gets the playlist here, before the caller's broadcastLoaded
                    // makes it current.
                    result = this.fileTask.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } else if (this.fileTask.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnf) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            result = null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            result = null;
        }
        return result;
    }

    /**
     * Attempts to save the playlist to a file
     * @param playlist The playlist to save
     * @param filename The name of the file to save into
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again because the EXPAND path arrives here with status EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // The new loader wraps the playlist and replaces fileTask. A CANCEL during the write flags
        // this loader, because onStartCommand does not check status.
        this.fileTask = new Playlist.PlaylistLoader(playlist);
        if (this.fileTask != null) {
            try {
                this.fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";
    private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
    private static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
    private static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";

    private static final String FILE_NAME = "com.exampleapp.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.exampleapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = "com.exampleapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.exampleapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.exampleapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.exampleapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * PLAYLIST_ID and STATUS are extras carried on the outgoing broadcasts, not on incoming
     * requests.
     */
    private static final String PLAYLIST_ID = "com.exampleapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.exampleapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = "com.exampleapp.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";

    /**
     * The preferences file that holds the last status so that other components can read it.
     */
    private static final String PREFS_NAME = "com.exampleapp.Audioplayer_1596954610_0e8921c346.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * commit writes synchronously on the worker thread, so getStatus returns the new value as soon
     * as setStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String property, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(property, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status has been stored yet. The stored value stays after the service
     * ends, so a status such as LOADING is still reported until a later setStatus replaces it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * Reads the stored status once, so both comparisons test the same value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return  (status == PlaylistStatus.LOADING ) ||
                (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return  (status == PlaylistStatus.SAVING ) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check, so any readable file loads as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1596954610_0e8921c346_PlaylistManager.class);
        intent.putExtra(FILE_NAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcast that a playlist was loaded
     * @param playlist The loaded playlist
     * @param filename The name of the file loaded from
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before sending, so receivers that call getCurrentPlaylist
        // see the loaded playlist.
        Audioplayer_1596954610_0e8921c346_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(FILE_NAME, filename);
        intent.putExtra(PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error that the playlist could not be loaded
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read at send time, so callers set the status before calling this
        // method.
        intent.putExtra(STATUS, status.name());
        intent.putExtra(FILE_NAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a playlist was expanded
     * @param playlist The expanded playlist
     */
    private void broadcastExpanded(Playlist playlist) {
        // A null playlist sends nothing and leaves the current playlist unchanged.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1596954610_0e8921c346_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast that a playlist was saved
     * @param filename The name of the file saved into
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE_NAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error when loading, expanding or saving the playlist
     * @param filename The name of the playlist file, or null
     * @param playlistId The id of the playlist, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As in broadcastNotLoaded, the status sent is the one set just before this call, such as
        // ERROR_SAVING or CANCELLED_EXPANDING.
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILE_NAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }
}

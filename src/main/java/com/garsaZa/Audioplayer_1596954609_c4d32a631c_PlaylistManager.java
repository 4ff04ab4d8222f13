/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, picking the job
 * from the intent action, which is getActionPrefix() plus a suffix. A LOAD reads a saved file
 * through loadPlaylist and rejects it if too old. An EXPAND builds a new playlist from four
 * string-array resources on top of the currently loaded one, and a SAVE writes a playlist out
 * through a PlaylistLoader wrapped around it. A successful load or expand goes into a static field
 * shared with the static getters, is reported to AudioService and is announced by a local
 * broadcast. Every status change is also written to private SharedPreferences, so readStatus and
 * the is… helpers can check progress from other components. CANCEL is acted on in onStartCommand
 * on the main thread, so it can flag a running loader or expander before the queued job ends.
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

public class Audioplayer_1596954609_c4d32a631c_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and outlives a destroyed service while the process lives; it is
     * replaced only after a successful load or expand, just before the matching broadcast is sent.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread and replaces these objects; loader holds either the current read
     * or the current save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing here clears this flag, so once a CANCEL arrives it stays true for the rest of this
     * service instance and makes later LOAD and EXPAND jobs report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public Audioplayer_1596954609_c4d32a631c_PlaylistManager() {
        super("Audioplayer_1596954609_c4d32a631c_PlaylistManager");
        // UNKNOWN is only held in memory until the first setStatus persists a real status.
        this.status = PlaylistStatus.UNKNOWN;
    }

    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A loader working while status is SAVING is writing a file, so destruction leaves it
        // alone; only a pending or running read is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL has to be caught here because onHandleIntent would only see it after every
            // earlier queued intent had finished.
            if ((Audioplayer_1596954609_c4d32a631c_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }

        // CANCEL intents are still passed on and queued, and they later reach the empty CANCEL
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent playlistManagerIntent) {
        Playlist loadedPlaylist;
        if (playlistManagerIntent != null) {
            String filename;

            String action = playlistManagerIntent.getAction();
            if ((Audioplayer_1596954609_c4d32a631c_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = playlistManagerIntent.getStringExtra("com.sampleclient.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns off the age check in loadPlaylist.
                long maxAge = playlistManagerIntent.getLongExtra("com.sampleclient.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null filename gives an ERROR broadcast with no filename extra, while an empty
                // one adds the empty string as the filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = this.loadPlaylist(filename, maxAge);
                    // Checked after the read returns, because a CANCEL handled on the main thread
                    // may have flagged the loader mid-read, which leaves loadPlaylist returning
                    // null with status still LOADING.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent intent = new Intent();
                                intent.setAction(Audioplayer_1596954609_c4d32a631c_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static is set before sendBroadcast so receivers calling
                                // getLoadedPlaylist see the new playlist; status is already FRESH
                                // from loadPlaylist.
                                setLoadedPlaylist(loadedPlaylist);
                                intent.putExtra("com.sampleclient.PlaylistManager.extra.FILENAME", filename);
                                intent.putExtra("com.sampleclient.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                                this.broadcaster.sendBroadcast(intent);
                            }
                        } else {
                            Intent intent = new Intent();
                            intent.setAction(Audioplayer_1596954609_c4d32a631c_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            intent.putExtra("com.sampleclient.PlaylistManager.extra.STATUS", this.status.name());
                            intent.putExtra("com.sampleclient.PlaylistManager.extra.FILENAME", filename);
                            this.broadcaster.sendBroadcast(intent);
                        }
                    }
                }
            } else if ((Audioplayer_1596954609_c4d32a631c_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on whatever playlist is currently loaded; with none loaded the
                // job ends in ERROR_EXPANDING with no filename or id.
                Playlist oldPlaylist = getLoadedPlaylist();

                filename = null;
                loadedPlaylist = null;
                boolean save = false;
                if (oldPlaylist != null) {
                    // All four array resource ids default to 0 when absent, and each is passed
                    // straight to getStringArray, so callers need to supply them.
                    int filesResId = playlistManagerIntent.getIntExtra("com.sampleclient.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = playlistManagerIntent.getIntExtra("com.sampleclient.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = playlistManagerIntent.getIntExtra("com.sampleclient.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = playlistManagerIntent.getIntExtra("com.sampleclient.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = playlistManagerIntent.getStringExtra("com.sampleclient.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = playlistManagerIntent.getBooleanExtra("com.sampleclient.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel seen before expansion starts returns early and leaves the old
                    // playlist in place as the loaded one.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null && (this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title)) != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the old playlist's id, title,
                            // description, image, author and category; only its tracks come from
                            // the resource arrays.
                            expander.description = oldPlaylist.description;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.author = oldPlaylist.author;
                            expander.category = oldPlaylist.category;
                            loadedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Catches a CANCEL that reached the expander during expand().
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        if (loadedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService hears of the new playlist before the static field is
                            // replaced and the broadcast goes out.
                            AudioService.onPlaylistExpanded(loadedPlaylist);
                            if (loadedPlaylist != null) {
                                Intent intent = new Intent();
                                intent.setAction(Audioplayer_1596954609_c4d32a631c_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                setLoadedPlaylist(loadedPlaylist);
                                intent.putExtra("com.sampleclient.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                                this.broadcaster.sendBroadcast(intent);
                            }

                            // Saving runs after the EXPANDED broadcast and moves the status
                            // through SAVING to SAVED or ERROR_SAVING, so the last stored status
                            // of an expand with save is a save status.
                            if (save) {
                                savePlaylist(loadedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylist.id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((Audioplayer_1596954609_c4d32a631c_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared static playlist; with no playlist loaded or no filename given,
                // the result is ERROR_SAVING and an ERROR broadcast.
                savePlaylist(getLoadedPlaylist(), playlistManagerIntent.getStringExtra("com.sampleclient.PlaylistManager.extra.FILENAME"));
            } else if ((Audioplayer_1596954609_c4d32a631c_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeded and is fresh. Otherwise it returns null and
     * leaves status STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a cancelled read.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // A fresh loader per call replaces the field, so a CANCEL or onDestroy acts on this read
        // and not an earlier one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the playlist's age is measured from the
                // start of the load.
                long firstMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // a saved playlist older than maxAge, or dated in the future, is stale
                    long diffMillis = firstMillis - loader.timestamp;
                    // With maxAge one day (86,400,000 ms), a timestamp 90,000,000 ms before
                    // firstMillis gives diffMillis above maxAge, which means STALE; a timestamp
                    // 1,000 ms ahead gives -1,000, also STALE; with maxAge 0 any timestamp is
                    // accepted.
                    if (maxAge > 0 && (diffMillis < 0 || diffMillis > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException foe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, and status is SAVING while it runs, which is what keeps
            // onDestroy from cancelling a save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Every call ends with exactly one broadcast: PLAYLIST_SAVED on success, or ERROR with
        // status ERROR_SAVING on failure.
        if (ok) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Every change is persisted, so readStatus in any component sees the latest step even
        // after this service is gone.
        saveStatePref("STATUS", newStatus);
    }

    private void saveStatePref(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences("com.sampleclient.Audioplayer_1596954609_c4d32a631c.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, blocking the worker thread until the write
                // finishes, so the stored status is in place before the following broadcast is
                // sent.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.sampleclient.Audioplayer_1596954609_c4d32a631c.PlaylistManager", Context.MODE_PRIVATE);
        // Gives UNKNOWN until a status has ever been stored; stored strings come only from enum
        // names in saveStatePref, so valueOf can map them back.
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND job is underway, going by the last persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * An expand can end with a save, so both states count as the stored playlist being about to
     * change.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        // A max age of 0 makes loadPlaylist accept a saved playlist of any age.
        Intent ret = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1596954609_c4d32a631c_PlaylistManager.class);
        ret.putExtra("com.sampleclient.PlaylistManager.extra.FILENAME", playlistFilename);
        ret.putExtra("com.sampleclient.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return ret;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1596954609_c4d32a631c_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampleclient.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * The current status name goes with every error, so receivers can tell a cancel from a failure
     * and from which step; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1596954609_c4d32a631c_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampleclient.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.sampleclient.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.sampleclient.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Gets the action prefix for this service
     *
     * @return Returns the action prefix
     */
    public static String getActionPrefix() {
        // Every action and broadcast name is this prefix plus a suffix, while extra keys use their
        // own fixed namespace.
        return "com.sampleclient.Audioplayer_1596954609_c4d32a631c.PlaylistManager.";
    }
}

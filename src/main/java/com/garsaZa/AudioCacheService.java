/*
 * Holds an in-memory cache map for one selected cache file at a time and coordinates separate
 * loader, saver, downloader and updater services, talking to them only through local broadcasts.
 * Requests arrive as intents in onStartCommand or as calls from a bound client, and each request
 * changes currentMap and starts one of the helper services. The results come back to the four
 * inner receivers, which update the map, re-broadcast them under AudioCache actions and lower
 * activeDownloads. savingFilename and loadingFilename stop a second save or load of the same name
 * from starting, and comparing lastChangeTime with lastSaveTime decides whether a save is due. A
 * static registry keeps maps by filename so that switching files can reuse or merge them.
 */
package com.garsaZa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the AudioCache for a selected file. The methods can be used right away, but the file
 * is not loaded until it is selected with {@link #selectFile(String)}.
 * Includes various utilities for downloading, deleting, and checking all audio files.
 */

public class AudioCacheService extends Service implements StatusListener {
    /**
     * Static, so it is shared by every instance of the service and outlives one. It is created
     * lazily in registerMap. ConcurrentHashMap rejects null keys and values, which is why
     * registerMap drops empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheRegistry; //files we've loaded so far, referenced by filename.

    //constants/defaults
    private static final int DEFAULT_CAPACITY = 1024;
    /**
     * Prefix for SharedPreferences keys that record a cache file as missing. For example, a
     * missing "old.cache" is stored as "notfound_old.cache". markNotFound writes these keys and
     * loadIfNotFound reads them.
     */
    private static final String NOT_FOUND_KEY_PREFIX = "notfound_";

    //filename management
    private String currentFilename = "";
    /**
     * Empty while no save is running. startSaver sets it, and the saver receiver clears it on
     * SAVED, CANCELLED or ERROR for the same name. Saver results for any other name are ignored.
     * It is null until onCreate sets it to "", and equals() on a non-null name handles that.
     */
    private String savingFilename; //loading + savingFilename allow sequential load/save operations.
    /**
     * Same pattern as savingFilename, for the loader. startLoader sets it, and the loader receiver
     * clears it on LOADED for the current file, on CANCELLED, or on a non-merge FILE_NOT_FOUND or
     * ERROR.
     */
    private String loadingFilename;
    /**
     * Read when a save ends: the saver receiver then starts a load for it and resets it to "".
     * startLoader also resets it when that name is being loaded directly, so it is not loaded
     * twice.
     */
    private String queuedFilename = ""; //file to load once the running save has finished.

    //timestamps
    private long lastChangeTime; //set when the map reports a change or a cache has been loaded.
    /**
     * lastSaveTime takes the TIMESTAMP that startSaver captured before the save ran. A change at
     * 1000 against a save that started at 900 therefore still counts as unsaved.
     */
    private long lastSaveTime; //set from saverReceiver.onReceive() when file save is complete, to the time that save started.

    //download tracking
    private Set<String> pendingDownloads; //uris of the downloads this service is waiting for.
    /**
     * Incremented by every download that enqueueDownload queues. Each finished,
     * cancelled or failed download decrements it, clamped at 0. On reaching 0 the cache is saved
     * if changed and the foreground notification is removed.
     */
    private int activeDownloads; //number of download requests that keep the service in the foreground.

    //Event listener support
    private StatusListener.StatusCallback externalListener;
    /**
     * Set in onCreate. Every broadcast and receiver registration in this class goes through it, so
     * these messages stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so each progress update changes the
     * same builder, and its title, icon and flags carry over.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each of the four receivers is created and registered in onCreate only while its field is
     * null, and onDestroy unregisters it and sets it back to null. This keeps registration to once
     * per lifetime.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to every map this service creates or adopts. It turns the map's removal results into
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.RemovalListener mapListener = new AudioCacheMap.RemovalListener() {
        @Override
        public final void onRemoved(String fromUri, String toPath, boolean successfullyDeleted) {
            if(successfullyDeleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                // The error text is a localized string with the file path filled in. The uri goes
                // in the FILE extra, so listeners can tell which item failed.
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,
                        toPath));
            }
        }
    };

    //main cache/map instance referenced by all calls below.
    private AudioCacheMap currentMap = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);

    /**
     * Package-private accessor for the capacity that this class passes to every AudioCacheMap it
     * constructs.
     */
    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    //hook this up to the in-memory map so we can identify changes.
    private StatusListener.StatusCallback mapStatusListener = new StatusListener.StatusCallback() {
        @Override
        public final void onStatusChange(String key, CacheItem.State state) {
            // Every status change stamps lastChangeTime. hasUnsavedChanges then stays true until a
            // save that started after this moment completes.
            lastChangeTime = System.currentTimeMillis();
            //broadcast by default, then call listener if available.
            Intent intent = new Intent();
            intent.setAction("com.garsaZa.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as the enum's name() string and the item as its key. Receivers of
            // this broadcast must map the name back with CacheItem.State.valueOf.
            intent.putExtra("com.garsaZa.extra.STATUS", state.name());
            intent.putExtra("com.garsaZa.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            // The local broadcast goes out first. The direct callback runs only when a listener
            // has been set.
            if(externalListener != null) {
                externalListener.onStatusChange(key, state);
            }
        }
    };



    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a notification must name a channel. This creates "audio_cache", the same id
        // that getNotificationBuilder uses. Creating an existing channel again is harmless under
        // the platform API.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance, hidden on the lock screen, and no badge, lights or vibration, so
            // download progress shows quietly.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        //if we don't yet have a map, attach an arbitrary-temporary/not-loaded map.
        if(currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            // Gives the service a map that is not yet tied to any file. selectFile later merges
            // its entries into the first file chosen.
            currentMap = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
        }
        // Attached here, not in the field initializer, because currentMap is initialized before
        // mapStatusListener in declaration order. At that point mapStatusListener is still null.
        currentMap.statusListener = mapStatusListener;

        //Downloader Receiver hookup
        if(downloaderReceiver == null) {
            // The filter also lists CATEGORY_DEFAULT. An intent carrying a category matches only
            // if the filter declares it, and the FileDownloader broadcasts this receiver handles
            // are expected to carry it.
            IntentFilter intentFilter = new IntentFilter("com.garsaZa.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garsaZa.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.garsaZa.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garsaZa.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garsaZa.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        //Saver Receiver hookup
        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garsaZa.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.garsaZa.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.garsaZa.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts in the idle state, so the equals() checks in startSaver and the saver
                // receiver compare against "" rather than null.
                savingFilename = "";
            }
        }

        //Loader Receiver hookup
        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garsaZa.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.garsaZa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.garsaZa.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.garsaZa.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same idle reset for loads, used by startLoader and the loader receiver.
                loadingFilename = "";
            }
        }

        //Updater Receiver hookup
        if(updaterReceiver == null) {
            // The updater reports when it has recorded a download into a cache file other than the
            // current one. AudioCacheUpdaterReceiver then settles the pending set and the counter
            // for that uri.
            IntentFilter intentFilter = new IntentFilter("com.garsaZa.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.garsaZa.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.garsaZa.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. Unknown actions, and SET_ITEM, fall through and do
        // nothing apart from returning START_NOT_STICKY.
        String action = intent.getAction();

        if (action.equals("com.garsaZa.AudioCache.action.START")) {
            //nothing to do, the service is running now.
        } else if(action.equals("com.garsaZa.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to currentFilename. If both are empty,
            // the name stays null or empty and startSaver ignores the request.
            String filename = intent.getStringExtra("com.garsaZa.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save runs only if hasUnsavedChanges. Without it the save
            // runs regardless. In both cases the target file can differ from currentFilename, but
            // the data is still currentMap.
            if(intent.getBooleanExtra("com.garsaZa.extra.ONLY_IF_CHANGED", false)) {
                if(hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else { //if here, simply save it.
                saveCache(filename);
            }
        } else if(action.equals("com.garsaZa.AudioCache.action.LOAD_CACHE")) {
            // Same filename fallback as SAVE_CACHE. startLoader ignores an empty name and a name
            // that is already loading.
            String filename = intent.getStringExtra("com.garsaZa.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if(action.equals("com.garsaZa.AudioCache.action.SET_ITEM")) {
            //not handled here.
        } else if(action.equals("com.garsaZa.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.garsaZa.extra.FROM_URI");
            // Missing boolean extras default to false, and a missing AUTOPLAY_INTENT reads as
            // null, which enqueueDownload accepts.
            boolean overwrite = intent.getBooleanExtra("com.garsaZa.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garsaZa.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garsaZa.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.garsaZa.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.garsaZa.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver these commands, so senders must repeat them.
        return START_NOT_STICKY;
    }

    /**
     * Every call must be balanced by one decrement in a receiver. Reaching zero is what calls
     * stopForeground. The notification id is the same one that progress updates notify under, so
     * they replace it.
     */
    private void startForegroundNotification(Notification notification) {
        // Increment the download count
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts the saver service for the current file, but only if the map has changed since the last save
     */
    private void saveIfChanged() {
        // Uses currentFilename and currentMap. If currentFilename is empty, startSaver does
        // nothing and the changes stay marked unsaved.
        if(hasUnsavedChanges()) {
            startSaver(currentFilename, currentMap);
        }
    }

    /**
     * Starts the saver service for the current map
     */
    private void saveCache(String filename) {
        // Always saves currentMap, even under a filename different from currentFilename. For
        // example, SAVE_CACHE with FILENAME "b" writes the current map as "b" and registers it
        // under that name.
        startSaver(filename, currentMap);
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // Needs a non-empty name, a map, and no running save for the same name. A save for a
        // different name can still start. savingFilename then points at the newer save, so the
        // older save's result broadcast is ignored.
        if(filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, so findMap(filename) returns this map for as
            // long as it stays registered.
            registerMap(filename, map);
            intent.putExtra("com.garsaZa.extra.FILENAME", filename);
            // Changes after this moment may miss the file, so they stay unsaved.
            intent.putExtra("com.garsaZa.extra.TIMESTAMP", System.currentTimeMillis());
            savingFilename = filename;
            // ContextCompat starts it as a foreground service on API 26 and later, and as a plain
            // service before. The started service is then expected to call startForeground soon.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(String filename) {
        // A repeat request for the name already loading is dropped. loadingFilename is cleared
        // when that load finishes, is cancelled, or fails, and a later request can then start a
        // new load.
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garsaZa.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Clears a queued request for this name so the saver receiver will not start a second
            // load of it.
            if(filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * A null map removes the entry, and a null or empty name does nothing. The registry is created
     * lazily on the first valid call.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if(map != null) {
                    cacheRegistry.put(filename, map);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or for an unknown name.
     */
    public static AudioCacheMap findMap(String filename) {
        AudioCacheMap map = null;
        if(filename != null && filename.length() > 0 && cacheRegistry != null) {
            map = cacheRegistry.get(filename);
        }
        return map;
    }

    /**
     * filename must be non-null, because length() is called on it directly. MERGE_AND_DELETE makes
     * the loader receiver fold that file's map into the current one and then delete the file.
     * loadingFilename is not set, so this load can run alongside a normal one.
     */
    public final void loadIfNotFound(String filename) {
        if(filename.length() > 0) {
            //if we KNOW the file is already missing (and recorded such) then don't bother loading it.
            boolean fileNotFound = false;
            if(filename.length() > 0) {
                // Uses the same preferences file, named after this class, that markNotFound writes
                // to.
                SharedPreferences sharedPreferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if(sharedPreferences != null) {
                    fileNotFound = sharedPreferences.getBoolean(NOT_FOUND_KEY_PREFIX  + filename, false);
                }
            }
            // Skipped when the file is recorded as missing, or when it is the current file, since
            // that one needs no merging into itself.
            if(!fileNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.garsaZa.extra.FILENAME", filename);
                intent.putExtra("com.garsaZa.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * If the name has no registered map, a fresh map is created, registered and loaded in the
     * background. If it has one, that map gets this service's listeners and, when merge is true,
     * takes in the current map's entries. Example: switching from "a" to a registered "b" with
     * merge true calls b.mergeFrom(mapOfA), then makes b current.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap map = findMap(filename);
        if(map == null) { //spawn new map
            currentMap = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
            currentMap.statusListener = mapStatusListener;
            registerMap(filename, currentMap);
            // When the loader later reports LOADED for this name, the receiver calls switchToFile
            // again. That call takes the registered branch and finds the map registered just
            // above, or whatever has replaced it under that name.
            startLoader(filename);
        } else { //use existing map
            map.removalListener = mapListener;
            map.statusListener = mapStatusListener;
            // Skips merging when the registered map already is the current one, which happens on
            // the LOADED call described above.
            if(merge && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        // Set in both branches after the map is chosen. FileDownloaderReceiver and the loader
        // receiver compare against it from then on.
        currentFilename = filename;
    }

    /**
     * Switches to the cache of the given file, saving the current cache first if there is one.
     * @param filename name of the cache file to select
     */
    public final void selectFile(String filename) {
        // filename must be non-null, since length() is called on it. An empty name is ignored.
        if(filename.length() > 0) {
            if(currentMap != null) { //if we have a map, then maybe save it before switching to a different one?
                if(filename.equals(currentFilename)) {
                    return; //because we have nothing to do
                }
                // A named current map is registered and saved, then replaced without merging,
                // because its entries belong to the old file. An unnamed map, such as the one
                // built in onCreate, is merged into the target instead, so entries made before any
                // file was selected are kept.
                if(currentFilename != null && currentFilename.length() > 0) {
                    //don't lose our extant map if we want to reuse it later, so just kick off a save.
                    registerMap(currentFilename, currentMap);
                    saveCache(currentFilename);
                } else {
                    switchToFile(filename, true);
                    return;
                }
            }
            // Reached after the save of the old file has been started. It is also reached if
            // currentMap is null.
            switchToFile(filename, false);
        }
    }

    /**
     * Compare cache update time vs cache save time to determine if we have unsaved changes
     * @return true if there were changes since we last saved
     */
    private boolean hasUnsavedChanges() {
        // A strict comparison. Example: a change at 5000 and a save started at 5000 give false,
        // while a change at 5001 gives true.
        return lastChangeTime > lastSaveTime; //even if they're all equal, we will say we don't need to save.
    }

    /**
     * Created on demand. The receivers set it back to null whenever it becomes empty, so every
     * reader must allow for null.
     */
    private void addPending(String fromUri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // A set ignores duplicates. Re-adding a uri on a DOWNLOADING broadcast therefore changes
        // nothing, while activeDownloads counts each enqueue separately.
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        // Null-safe for both the set and the uri. It returns false once the set has been reset to
        // null.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Starts a download if we have a connection and it is not already present (does not overwrite)
     *
     * @return true if the download was queued or the file is already cached.
     */
    public final boolean download(String fromUri) {
        // Downloads without overwriting and without autoplay. The result has the same meaning as
        // in enqueueDownload.
        return enqueueDownload(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id matches the one created in onCreate. Ongoing keeps the notification
            // from being swiped away, and only-alert-once keeps repeated progress updates silent.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts a download if we have a connection and it is not already present
     *
     * @return true if the download was queued, is already pending or the file is already cached.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A uri that is already pending returns true without queueing it again, so activeDownloads
        // is not raised a second time for it.
        if (isPending(fromUri)) {
            return true;
        }
        if(currentMap != null && fromUri != null && fromUri.length() > 0) {
            // The map's cached flag is checked against the disk. If the file still exists, the
            // item is marked READY and ALREADY_IN_CACHE is broadcast. If it is gone, execution
            // falls through and the file is downloaded again.
            if(!overwrite && currentMap.isCached(fromUri)) { //if not overwriting, then handle it locally by marking it ready and broadcasting its existence.
                String toPath = currentMap.getFilePath(fromUri);
                if(new File(toPath).exists()) {
                    currentMap.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // When offline, nothing is queued or counted and the method returns false.
            if(NetworkUtils.isOnline()) { //however if we are overwriting OR there's no file present, let's tell them to queue it and they'll tell us when it's done later.
                // Only a queued download goes to the foreground and counts toward activeDownloads,
                // since only its end lowers the count again.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Goes to the foreground and raises activeDownloads before the work is handed off,
                // so the matching decrement always has a count to lower.
                startForegroundNotification(notification);
                currentMap.setState(fromUri, CacheItem.State.QUEUED);

                //Delegate downloading activity as a background task, but store some data in our local cache first.
                new File(currentMap.getDirectory()).mkdirs();
                // The generated path is stored in the map first, and TO_PATH is then read back
                // through getFilePath. The downloader is given whatever location the map reports
                // for this uri.
                String filename = currentMap.createPath(fromUri);
                currentMap.setPath(fromUri, filename); //store the target path for the file.
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.garsaZa.extra.FROM_URI", fromUri);
                intent.putExtra("com.garsaZa.extra.TO_PATH", currentMap.getFilePath(fromUri));
                intent.putExtra("com.garsaZa.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.garsaZa.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now. If another file is
                // selected before the download ends, FileDownloaderReceiver sees the mismatch and
                // forwards the result to AudioCacheUpdater.
                intent.putExtra("com.garsaZa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.garsaZa.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra("com.garsaZa.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.garsaZa.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.garsaZa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Marked pending only after the download service has been started.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels a download which is in state QUEUED or DOWNLOADING
     *
     * @param fromUri unique ID of the file to be cancelled.
     */
    public final void cancelDownload(String fromUri) {
        // Acts only on items in QUEUED or DOWNLOADING. The request goes to FileDownloader as a
        // CANCEL action, and this method itself changes neither the state, the pending set nor the
        // counter.
        if(currentMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.State state = currentMap.getState(fromUri);
            if(state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.garsaZa.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.garsaZa.extra.FROM_URI", fromUri);
                intent.putExtra("com.garsaZa.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.garsaZa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Deletes the cached file of an item and resets its entry
     *
     * @param fromUri unique ID of the file to be deleted.
     * @return true if the item was cached
     */
    public final boolean deleteCache(String fromUri) {
        // All of these must hold, including NetworkUtils.isOnline(). Otherwise nothing changes and
        // false is returned.
        if(currentMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isOnline() && currentMap.isCached(fromUri)) {
            final String toPath = currentMap.getFilePath(fromUri);
            // An empty path still leads to a return of true, but nothing is deleted or reset.
            if(toPath != null && toPath.length() > 0) {
                if(new File(toPath).exists()) { // if file exists already, let's try deleting it in the background (asynchronously), and reporting back ASAP.
                    // FileDeleteTask deletes in the background, and the callback runs afterwards.
                    // It reads currentMap when it runs, not when the deletion was requested.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            // On success the cached flag is cleared and the state is reset to
                            // READY before DELETED is broadcast. On failure only an ERROR with the
                            // path is broadcast, and the entry stays as it was.
                            if (success) { // file is gone, so clear the entry and report the deletion
                                currentMap.setFlag(fromUri, false);
                                currentMap.setState(fromUri, CacheItem.State.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    deleteTask.execute(toPath);
                } else {
                    //even if there's no file, we want to reset our flag(s).
                    currentMap.setFlag(fromUri, false);
                    // The file is already gone, so the entry is reset right away and no DELETED
                    // broadcast is sent.
                    currentMap.setState(fromUri, CacheItem.State.READY);
                }
            }
            // Means only that the item was cached. The asynchronous deletion may still fail after
            // this returns.
            return true;
        }
        return false;
    }

    /**
     * Utility method for retrieving the folder of the current cache.
     *
     * @return folder of the current cache, "" if there is no map
     */
    public final String getCurrentPath() {
        // In this class currentMap becomes null only in onDestroy. The null branches here and in
        // the accessors below cover calls from a bound client after the service is destroyed.
        if(currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(String uri) {
        if(currentMap != null) {
            return currentMap.get(uri);
        }
        // Returns CacheItem.empty() rather than null, so callers do not need a null check.
        return CacheItem.empty();
    }

    /**
     * Checks state of an href
     *
     * @param uri href value (may or may not point to an actual file)
     * @return true if the map reports the item as ready
     */
    public final boolean isReady(String uri) {
        if(currentMap != null) {
            return currentMap.isReady(uri);
        }
        return false;
    }

    /**
     * Checks state of an href
     *
     * @param uri href value (may or may not point to an actual file)
     * @return true if already cached in the DB
     */
    public final boolean isCached(String uri) {
        if(currentMap != null) {
            return currentMap.isCached(uri);
        }
        return false;
    }

    /**
     * Updates state of a cache item
     * @param key unique identifier (usually href)
     * @param value true if cached
     */
    public final void setFlag(String key, boolean value) {
        // Like the setters below, this does nothing when there is no map, and the caller gets no
        // signal of that.
        if(currentMap != null) {
            currentMap.setFlag(key, value);
        }
    }

    /**
     * Updates size of a cache item
     * @param key unique identifier (usually href)
     * @param value size of file
     */
    public final void setSize(String key, int value) {
        if(currentMap != null) {
            currentMap.setSize(key, value);
        }
    }

    /**
     * Updates state of a cache item
     * @param key unique identifier (usually href)
     * @param value state enum
     */
    public final void setState(String key, CacheItem.State value) {
        if(currentMap != null) {
            currentMap.setState(key, value);
        }
    }

    /**
     * Updates size and state of a cache item at once
     *
     * @param key unique identifier (usually href)
     * @param size size of file
     * @param state state enum
     */
    public final void setSizeAndState(String key, int size, CacheItem.State state) {
        // Sets size and state in one call on the map rather than through two separate calls.
        if(currentMap != null) {
            currentMap.setSizeAndState(key, size, state);
        }
    }

    /**
     * Retrieves the path of the cached file
     * @param key unique identifier (usually href)
     * @return the path of the file, "" if there is no map.
     */
    public final String getFilePath(String key) {
        if(currentMap != null) {
            return currentMap.getFilePath(key);
        }
        return "";
    }

    /**
     * Retrieves filename only
     * @param key unique identifier (usually href)
     * @return the currently defined filename, "" if there is no map.
     */
    public final String getFileName(String key) {
        if(currentMap != null) {
            return currentMap.getFileName(key);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result arrives mid-teardown.
        // savingFilename is cleared here, before saveIfChanged below, so a running save of the
        // current file does not block the final one. That final save's result will not be
        // received.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The map is saved while currentMap is still set. Afterwards its listeners are detached,
        // because a map kept in the static registry would otherwise call back into a destroyed
        // service.
        saveIfChanged();
        if(currentMap != null) {
            currentMap.statusListener = null;
            currentMap.removalListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new LocalBinder that wraps this instance.
        return new LocalBinder<>(this);
    }

    /**
     * Under the Service API, returning true makes the system call onRebind when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // unbinding is NOT destruction
        return true;
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        // Sent when a download finishes, whether it was handled for the current file or reported
        // back by the updater.
        intent.setAction("com.garsaZa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsaZa.extra.FROM_URI", fromUri);
        intent.putExtra("com.garsaZa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        // Sent instead of DOWNLOADED when enqueueDownload finds the file already on disk, so no
        // download service runs.
        intent.setAction("com.garsaZa.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsaZa.extra.FROM_URI", fromUri);
        intent.putExtra("com.garsaZa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garsaZa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsaZa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        // Used for cancelled saves and cancelled loads alike. Listeners can tell them apart only
        // by the filename.
        intent.setAction("com.garsaZa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsaZa.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garsaZa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsaZa.extra.FROM_URI", fromUri);
        intent.putExtra("com.garsaZa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty and there is no message, so listeners cannot tell which item or file
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garsaZa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsaZa.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        // Uses the same action as broadcastError, but carries the item's uri and a message.
        intent.setAction("com.garsaZa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsaZa.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.garsaZa.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Settles downloads that AudioCacheUpdater recorded into a cache file other than the current
     * one. KEY holds the uri and PATH the file path, both set when FileDownloaderReceiver forwards
     * the result.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.garsaZa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garsaZa.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.garsaZa.extra.PATH");
                    // Autoplay fires before the bookkeeping. A cancelled PendingIntent throws
                    // CanceledException, which is swallowed.
                    if (intent.getBooleanExtra("com.garsaZa.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garsaZa.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone, nothing to play
                            }
                        }
                    }
                    // A uri that is still pending here was not settled by FileDownloaderReceiver,
                    // so its count is lowered now. If it is no longer pending, only DOWNLOADED is
                    // re-sent, and the counter is not lowered twice for the same download.
                    if(isPending(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // The counter is clamped at 0. On reaching 0 the map is saved if changed
                        // and the notification is removed. Example: two queued downloads give 2.
                        // The first finish gives 1 and the service stays in the foreground. The
                        // second gives 0, which saves and calls stopForeground(true).
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if("com.garsaZa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancellation only releases the pending entry and the count. No AudioCache
                // broadcast is sent for it here.
                String fromUri = intent.getStringExtra("com.garsaZa.extra.KEY");
                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if("com.garsaZa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An updater error releases the entry and the count in the same way, also without
                // an error broadcast.
                String fromUri = intent.getStringExtra("com.garsaZa.extra.KEY");
                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress and results. Each action is tested in its own if block, and
     * an intent has a single action, so at most one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.garsaZa.extra.AUDIO_CACHE_FILENAME");
            // False when the download was tagged with another cache file, or with none. The blocks
            // below then act only if the current map reports the uri as ready.
            boolean activeAudioFile = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.garsaZa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garsaZa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Assumes currentMap is non-null, which holds until onDestroy, and onDestroy
                    // unregisters this receiver first.
                    if(activeAudioFile || currentMap.isReady(fromUri)) {
                        String toPath = intent.getStringExtra("com.garsaZa.extra.TO_PATH");
                        currentMap.setState(fromUri, CacheItem.State.DOWNLOADING);
                        // Re-adding a uri that is already pending is a no-op. It does not raise
                        // activeDownloads.
                        addPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.garsaZa.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.garsaZa.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.garsaZa.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.garsaZa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garsaZa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(activeAudioFile || currentMap.isReady(fromUri)) {
                        String toPath = intent.getStringExtra("com.garsaZa.extra.TO_PATH");
                        // Sets the cached flag before the DOWNLOADED state, so anything that
                        // reacts to the state change already sees the item as cached.
                        currentMap.setFlag(fromUri, true);
                        currentMap.setState(fromUri, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.garsaZa.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garsaZa.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone, nothing to play
                                }
                            }
                        }
                        // Computed before the removal below, because once the uri is removed
                        // isPending would return false.
                        boolean wasPending = activeAudioFile || isPending(fromUri);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if(wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even if the block above has already handled the result through the
                    // isReady path. In that case the uri is no longer pending by the time the
                    // updater reports back, so it is not counted down twice.
                    if(!activeAudioFile) {
                        //the download belongs to another cache file, so let the updater record it there.
                        String toPath = intent.getStringExtra("com.garsaZa.extra.TO_PATH");
                        // All three values must be non-empty. Otherwise the result is dropped for
                        // the other file.
                        if(audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.garsaZa.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) { //<- forward on the info in the last-known downloader message
                                // All of the downloader's extras are copied first. The three puts
                                // below come afterwards, so their values replace any copied extras
                                // with the same keys.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.garsaZa.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.garsaZa.extra.KEY", fromUri);
                            updateIntent.putExtra("com.garsaZa.extra.PATH", toPath);
                            // The updater is started as a foreground service. Its reply comes back
                            // to AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.garsaZa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garsaZa.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(activeAudioFile || currentMap.isReady(fromUri)) {
                        long bytesRead = intent.getLongExtra("com.garsaZa.extra.PROGRESS_BYTES", 0);
                        long totalSize = intent.getLongExtra("com.garsaZa.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.garsaZa.extra.TO_PATH");
                        String name = "";
                        if(toPath != null) {
                            // The name shown is the text after the last '/', or after the last '\'
                            // if there is no '/'. Example: "/data/cache/song.mp3" gives
                            // "song.mp3", and a path with no separator is shown whole.
                            int index = toPath.lastIndexOf('/');
                            if(index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            if(index >= 0) {
                                name = toPath.substring(index + 1);
                            } else {
                                name = toPath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalSize, (int) bytesRead, false)
                                .build();
                        // Uses the same id as the foreground notification, so this replaces it in
                        // place rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.garsaZa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garsaZa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(activeAudioFile || currentMap.isReady(fromUri)) {
                        // The state is set whenever the item passes the check above. The count is
                        // lowered only for the active file or a pending uri.
                        currentMap.setState(fromUri, CacheItem.State.CANCELLED);
                        if (activeAudioFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if("com.garsaZa.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garsaZa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(activeAudioFile || currentMap.isReady(fromUri)) {
                        currentMap.setState(fromUri, CacheItem.State.ERROR);
                        String errorMessage = intent.getStringExtra("com.garsaZa.extra.ERROR_MESSAGE");
                        // Forwards the downloader's message when there is one. Otherwise it sends
                        // the generic error with an empty FILE extra.
                        if(errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.garsaZa.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.garsaZa.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.garsaZa.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Same release and clamp as for completion and cancellation. An error
                        // still ends the download's hold on the foreground.
                        if (activeAudioFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the name in savingFilename. Results from a save that a later save
     * has replaced are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garsaZa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.garsaZa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save's start time, as captured in startSaver. A missing extra gives 0,
                    // which leaves any recorded change counted as unsaved.
                    lastSaveTime = intent.getLongExtra("com.garsaZa.extra.TIMESTAMP", 0);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.garsaZa.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.garsaZa.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // A load that waited for this save starts now. The same hand-off follows a
                    // cancelled or failed save.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.garsaZa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garsaZa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is not updated on cancellation, so hasUnsavedChanges stays true
                    // and a later saveIfChanged will try again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if("com.garsaZa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garsaZa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // As with cancellation, lastSaveTime is left alone, and the error goes out
                    // with an empty FILE extra.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both normal loads, which apply only to the current file, and merge loads started by
     * loadIfNotFound, which fold another file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garsaZa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garsaZa.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.garsaZa.extra.MERGE_AND_DELETE", false)) {
                        boolean successfullyMerged = false;
                        // A merge happens only for a file other than the current one, and only if
                        // a map for it is registered when the loader reports back.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap loadedMap = findMap(filename);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.removalListener = mapListener;
                                    loadedMap.statusListener = mapStatusListener;
                                    if(loadedMap != currentMap && currentMap != null) {
                                        // The current map's entries go into the loaded map, and
                                        // the loaded map becomes current. It is then registered
                                        // under currentFilename, so the current name now maps to
                                        // the combined data.
                                        loadedMap.mergeFrom(currentMap);
                                    }
                                    currentMap = loadedMap;
                                    registerMap(currentFilename, currentMap);
                                }
                                //the merged file is no longer needed, so delete it.
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory.
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(success -> {
                                        // nothing to do once the old file is gone
                                    });
                                    // Deleted in the background. The callback ignores the result,
                                    // so a failed deletion is not reported.
                                    deleteTask.execute(filePath);
                                }
                                // Recorded as missing so that loadIfNotFound does not load it
                                // again. The registry entry for the old name is then dropped.
                                markNotFound(AudioCacheService.this, filename);
                                if(filename.length() > 0) {
                                    if(cacheRegistry != null) {
                                        cacheRegistry.remove(filename);
                                    }
                                }
                                successfullyMerged = true;
                            }
                        }
                        if(successfullyMerged) {
                            // Marks the merged data as changed, so the next saveIfChanged writes
                            // it under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load counts only if its file is still the selected one. A load
                        // result for any other name is dropped.
                        if (filename.equals(currentFilename)) {
                            // Merge is true, so an unnamed or different current map is merged into
                            // the registered one. When they are the same map, nothing is merged.
                            switchToFile(filename, true);
                            if(filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if("com.garsaZa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garsaZa.extra.FILENAME");
                // Only the load in progress is reported. A cancellation for any other name is
                // ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if("com.garsaZa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.garsaZa.extra.FILENAME");
                // In merge mode the loader's MERGE_AND_DELETE flag wins over the filename check,
                // and nothing is broadcast.
                if(intent.getBooleanExtra("com.garsaZa.extra.MERGE_AND_DELETE", false)) {
                    //a background merge only needs to remember that the file is missing.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) { //if we tried to load something, and we found nothing...
                    broadcastError();
                    loadingFilename = "";
                }
            } else if("com.garsaZa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garsaZa.extra.FILENAME");
                // Errors from merge loads are ignored entirely, so they leave loadingFilename
                // untouched.
                if(!intent.getBooleanExtra("com.garsaZa.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Static and given a Context, so the loader receiver can call it with AudioCacheService.this.
     * apply() writes the preference asynchronously. This class only sets these keys to true and
     * never clears them.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if(sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor != null) {
                    editor.putBoolean(NOT_FOUND_KEY_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }
}

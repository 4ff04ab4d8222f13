package com.garsaZa;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by URI, oldest first. Every state change goes to
 * statusListener. Past its capacity the oldest entry is dropped, its file deleted and
 * removalListener told. The service's thread and the saver's, loader's and updater's worker
 * threads share a map, so every access holds its lock; the listeners are called outside of it,
 * but for removalListener.
 */
public class AudioCacheMap {
    /** Marks a service that has no map yet. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface RemovalListener {
        void onRemoved(String fromUri, String toPath, boolean successfullyDeleted);
    }

    public StatusListener.StatusCallback statusListener;
    public RemovalListener removalListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, RemovalListener removalListener) {
        this.removalListener = removalListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > capacity) {
                    // Removed here rather than by returning true, so the listener sees the map
                    // without it.
                    remove(eldest.getKey());
                    File file = new File(eldest.getValue().path);
                    boolean deleted = !file.exists() || file.delete();
                    RemovalListener listener = AudioCacheMap.this.removalListener;
                    if (listener != null) {
                        listener.onRemoved(eldest.getKey(), eldest.getValue().path, deleted);
                    }
                }
                return false;
            }
        };
    }

    /** The entry of a key, added as an empty one if there is none. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void statusChanged(String key, CacheItem.State state) {
        StatusListener.StatusCallback listener = statusListener;
        if (listener != null) {
            listener.onStatusChange(key, state);
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** True if the map holds the key and its download is neither queued, running nor ended. */
    public synchronized boolean isReady(String key) {
        CacheItem item = items.get(key);
        return item != null && item.state == CacheItem.State.READY;
    }

    /** The entry of a key, or an empty one that is not in the map. */
    public synchronized CacheItem get(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.State getState(String key) {
        return get(key).state;
    }

    public void setState(String key, CacheItem.State state) {
        synchronized (this) {
            item(key).state = state;
        }
        statusChanged(key, state);
    }

    public void setSizeAndState(String key, int size, CacheItem.State state) {
        synchronized (this) {
            CacheItem item = item(key);
            item.size = size;
            item.state = state;
        }
        statusChanged(key, state);
    }

    public synchronized void setFlag(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /** The path of a key's file, "" if it has none. */
    public String getFilePath(String key) {
        return get(key).path;
    }

    /** The name of a key's file, without its folder; "" if it has none. */
    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /** The folder of the cached files: the app's folder on the external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.garsaZa/files/AudioCache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() for the file of a URI: the name the URL suggests, after the URI's
     * hash, since URLs without a file name all suggest the same one.
     */
    public String createPath(String fromUri) {
        String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Adds the other map's entries that this one lacks, and those cached there but not here, and
     * tells statusListener each state they bring.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        Map<String, CacheItem> added = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (!mine.cached && entry.getValue().cached)) {
                    items.put(entry.getKey(), entry.getValue());
                    added.put(entry.getKey(), entry.getValue());
                }
            }
        }
        for (Map.Entry<String, CacheItem> entry : added.entrySet()) {
            statusChanged(entry.getKey(), entry.getValue().state);
        }
    }

    /** Writes the entries to a file, as a serialized map. */
    synchronized void save(File file) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new LinkedHashMap<>(items));
        }
    }

    /**
     * Adds the entries written by save to a file; a missing file throws FileNotFoundException,
     * another content an IOException or a ClassNotFoundException or ClassCastException.
     */
    @SuppressWarnings("unchecked")
    synchronized void load(File file) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            items.putAll((Map<String, CacheItem>) in.readObject());
        }
    }
}

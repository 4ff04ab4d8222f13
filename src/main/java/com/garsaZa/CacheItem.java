package com.garsaZa;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the path of the file a URI is cached in, its size, its download
 * state and whether the file is in the cache.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum State {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public int size;
    public State state = State.READY;
    public boolean cached;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

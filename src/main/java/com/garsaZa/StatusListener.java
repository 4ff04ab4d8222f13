/*
 * Declares a callback told the new state for a key.
 */
package com.garsaZa;

public interface StatusListener {
    interface StatusCallback {
        void onStatusChange(String key, CacheItem.State state);
    }
}

package com.garsaZa;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * Records a finished download in a cache file other than the current one: the entry KEY gets
 * PATH, is flagged cached and set DOWNLOADED in the map registered under AUDIO_CACHE_FILENAME, or
 * else in that file's content, and the file is saved. Broadcasts SAVED, or ERROR when it fails;
 * both carry the request's extras: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garsaZa.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garsaZa.extra.KEY");
        String action = "com.garsaZa.AudioCacheUpdater.broadcast.SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                if (file.exists()) {
                    map.load(file);
                }
            }
            map.setPath(key, intent.getStringExtra("com.garsaZa.extra.PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            map.save(file);
        } catch (Exception e) {
            e.printStackTrace();
            action = "com.garsaZa.AudioCacheUpdater.broadcast.ERROR";
        }
        AudioCacheSaver.broadcast(this, action, intent);
    }
}

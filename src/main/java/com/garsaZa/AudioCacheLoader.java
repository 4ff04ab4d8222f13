package com.garsaZa;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the app's private file named FILENAME into a new map, registers it with
 * AudioCacheService.registerMap and broadcasts LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it can't be read. Each carries the request's extras, FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garsaZa.extra.FILENAME");
        String action = "com.garsaZa.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            map.load(getFileStreamPath(filename));
            AudioCacheService.registerMap(filename, map);
        } catch (FileNotFoundException e) {
            action = "com.garsaZa.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            action = "com.garsaZa.AudioCacheLoader.broadcast.ERROR";
        }
        AudioCacheSaver.broadcast(this, action, intent);
    }
}

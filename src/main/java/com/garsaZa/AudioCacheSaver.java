package com.garsaZa;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME with AudioCacheService.registerMap to the app's
 * private file of that name, then broadcasts SAVED, or ERROR when there is no such map or the
 * file can't be written; both with the request's extras, FILENAME among them.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground for every start.
     * The notification goes to the channel AudioCacheService creates.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /** Broadcasts the result of a request, with the request's extras. */
    static void broadcast(Context context, String action, Intent request) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(result);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Ids of its own for the saver and the updater, apart from the downloads' notification.
        startForeground(this, 1);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garsaZa.extra.FILENAME");
        String action = "com.garsaZa.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.findMap(filename);
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                action = "com.garsaZa.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        broadcast(this, action, intent);
    }
}

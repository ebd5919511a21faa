/*
 * Holds the helpers that the cache file services share and saves one cache map per intent. For
 * each intent on its worker thread it shows the foreground notification, saves the map registered
 * under EXTRA_FILENAME and broadcasts the result action with the filename. Only then does it
 * remove the notification. A missing map and a failed write both produce the ERROR action.
 */
package com.bravorio.lagumegizoffln;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.bravorio.lagumegizoffln.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, the cache file services show a notification on the
     * "audio_cache" channel while they work.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
        // Every caller passes the same notification id, so the cache services show a single
        // notification slot.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    static void broadcast(Service service, String action, Intent extras) {
        Intent intent = new Intent(action);
        // A receiver's IntentFilter must list the DEFAULT category to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the given intent are copied. The updater passes its request intent, so its
        // extras come back to receivers.
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays the result unless save returns normally.
        String result = "com.bravorio.lagumegizoffln.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "com.bravorio.lagumegizoffln.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(this, result, new Intent().putExtra(EXTRA_FILENAME, filename));
        // Passing true also removes the notification.
        stopForeground(true);
    }
}

/*
 * Handles only the SET_DOWNLOADED action; any other action just shows and removes the foreground
 * notification. It sets the key's path, saved flag and DOWNLOADED status in the map for the named
 * cache file, then writes that map to the file. It broadcasts SAVED with the request's extras, or
 * ERROR with only the key when reading or writing fails.
 */
package com.bravorio.lagumegizoffln;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download as saved in a cache file other than the current one, and writes that
 * file.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.bravorio.lagumegizoffln.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.bravorio.lagumegizoffln.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.bravorio.lagumegizoffln.extra.KEY";
    private static final String EXTRA_PATH = "com.bravorio.lagumegizoffln.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            try {
                // The registered map of that file, else the file, else a new map
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // A map loaded here is not registered with the service. It only lives long enough
                // to be written back.
                if (map == null) {
                    // A file with more entries than the capacity loses its eldest entries on load,
                    // and their files are deleted.
                    map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
                    try {
                        map.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // a new cache file
                    }
                }
                map.setPath(key, intent.getStringExtra(EXTRA_PATH));
                map.setSaved(key, true);
                // Only a changed status reaches the map's statusListener. A map built just above
                // has none, so only a registered map can notify anyone.
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(this, filename);
                // Passing the request intent makes the SAVED broadcast carry the filename, key and
                // path extras.
                AudioCacheSaver.broadcast(this, "com.bravorio.lagumegizoffln.AudioCacheUpdater.broadcast.SAVED", intent);
            } catch (IOException e) {
                e.printStackTrace();
                AudioCacheSaver.broadcast(this, "com.bravorio.lagumegizoffln.AudioCacheUpdater.broadcast.ERROR", new Intent().putExtra(EXTRA_KEY, key));
            }
        }
        // Runs for every intent, including failures and other actions, so the notification never
        // outlives the work.
        stopForeground(true);
    }
}

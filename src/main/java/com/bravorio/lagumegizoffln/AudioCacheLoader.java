/*
 * Handles each intent on the IntentService worker thread. It loads the private cache file named by
 * EXTRA_FILENAME into a fresh map and registers the map only after a successful load. It then
 * sends a local broadcast whose action reports the outcome: LOADED, FILE_NOT_FOUND, or ERROR for
 * other read or parse failures.
 */
package com.bravorio.lagumegizoffln;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new audio cache map and registers the map
 * under that name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_MERGE_AND_DELETE = "com.bravorio.lagumegizoffln.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "com.bravorio.lagumegizoffln.AudioCacheLoader.broadcast.LOADED";
        // The capacity comes from the service. If the file holds more entries than that, the
        // eldest ones fall out while loading, and their files on disk are deleted with no listener
        // told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
        try {
            map.load(this, filename);
            AudioCacheService.registerCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "com.bravorio.lagumegizoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.bravorio.lagumegizoffln.AudioCacheLoader.broadcast.ERROR";
        }
        // The MERGE_AND_DELETE flag is echoed from the request, defaulting to false, so receivers
        // can act on it.
        Intent extras = new Intent().putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        AudioCacheSaver.broadcast(this, result, extras);
    }
}

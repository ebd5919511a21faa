/*
 * Declares, per source URI, what a bound client can do with the audio cache: start or queue a
 * download, delete a file, look up an entry's item, path, file name and cached or downloaded
 * state, set its status, progress and saved flag, and register a StatusListener for status
 * changes.
 */
package com.bravorio.lagumegizoffln;

import android.app.PendingIntent;

/**
 * What a client bound to the audio cache can do with it.
 */
public interface AudioCacheController {
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheStatus status);
    }

    boolean download(String fromUri);

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * Unlike the other members, delete takes a file name rather than the source URI.
     */
    boolean delete(String filename);

    CacheItem getItem(String fromUri);

    boolean isCached(String fromUri);

    boolean isDownloaded(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String getCacheDirectory();

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressWithStatus(String fromUri, int progress, CacheItem.CacheStatus status);

    void setItemSaved(String fromUri, boolean saved);

    void setStatusListener(StatusListener listener);
}

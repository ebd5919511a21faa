package com.bravorio.lagumegizoffln;

/**
 * One entry of the audio cache: where the file is, whether it is saved on disk, its status and its
 * download progress.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path;
    public boolean saved;
    public CacheStatus status;
    public int progress;

    public CacheItem(String path, boolean saved, CacheStatus status, int progress) {
        this.path = path;
        this.saved = saved;
        this.status = status;
        this.progress = progress;
    }

    public static CacheItem empty() {
        return new CacheItem("", false, CacheStatus.READY, 0);
    }
}

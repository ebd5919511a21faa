/*
 * Keeps an in-memory map of audio items, keyed by source URI, for the active cache file, and runs
 * the work around it through other services. Those services are a downloader, a loader, a saver
 * and an updater, each started with an intent. Their local broadcasts come back to four inner
 * receivers, which update the map and rebroadcast results under AudioCache actions. A static
 * registry, keyed by cache filename, lets those services and this one reach a map by name. While
 * downloads run, a foreground notification shows progress. When the last download ends, a changed
 * map is saved. A load asked for during a save waits until the saver reports back.
 */
package com.bravorio.lagumegizoffln;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Keeps track of the status of every file downloaded to the audio cache.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Static registry shared across the process, keyed by cache filename. It is created lazily by
     * registerCacheMap as a ConcurrentHashMap. startSaving registers the map before it starts the
     * saver and passes only the filename, so the map can be found under that key through
     * getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Counts the calls to showForegroundNotification. Each download that finishes, is cancelled or
     * fails, and that belongs to the current file or is pending, takes one off. When the count
     * reaches zero it is clamped there, the cache is saved if dirty and the service leaves the
     * foreground.
     */
    private int activeDownloads = 0;
    /**
     * Stamped by internalStatusListener on every status change, and after a load or merge. isDirty
     * compares it with lastSaveTime.
     */
    private long lastChangeTime = 0;
    /**
     * Set by AudioCacheSaverReceiver to saveStartTime, not to the moment the save was
     * acknowledged.
     */
    private long lastSaveTime = 0;
    // When the running save started. A change after it is not in the saved file.
    private long saveStartTime = 0;
    /**
     * URIs handed to the downloader whose outcome has not been seen yet. The set goes back to null
     * when its last entry is removed, so read it through isPendingDownload. enqueueDownload
     * returns true at once for a URI already in it.
     */
    private Set<String> pendingDownloads = null;
    /**
     * Name of the save in progress, or empty or null when none runs. It blocks a second save of
     * the same name and defers startLoading.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Fixed capacity, 1024, given to every AudioCacheMap this service creates.
     */
    static int getCapacity() {
        return 1024;
    }
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the load in progress. A repeated startLoading for the same name is ignored until the
     * loader reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for it.
     */
    private String loadingFilename;
    /**
     * Cache file whose map is active, set by activateCache. It is the default name for SAVE_CACHE
     * and LOAD_CACHE. Each download is tagged with it so downloader broadcasts can be matched to
     * this map.
     */
    String currentFilename = "";
    /**
     * A load held back because a save was running. Each saver outcome that matches savingFilename
     * starts it.
     */
    private String pendingLoadFilename = "";
    /**
     * Attached to every map this service activates. A successful eviction delete is announced as
     * DELETED. A failed one becomes an ERROR broadcast carrying the formatted message with the
     * file path.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public final void onEvicted(String fromUri, String toPath, boolean deleted) {
            if (deleted)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Initial map. onCreate replaces it when it is null or AudioCacheMap.EMPTY, then attaches
     * internalStatusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getCapacity(), evictionListener);
    /**
     * Each call adds one to activeDownloads and calls startForeground with the same notification
     * id, so repeated calls update one notification instead of adding more.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * A null or empty key is ignored, and a null map removes the key. For example,
     * registerCacheMap("a", null) drops the map stored under "a".
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        if ((key == null) || (key.length() <= 0))
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMaps == null)
            return;
        if (map != null)
            cacheMaps.put(key, map);
        else
            cacheMaps.remove(key);
    }
    /**
     * Records that a cache file was not found, under the key "notfound_" plus the filename, in the
     * private preferences named AudioCacheService. apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename == null) || (filename.length() <= 0))
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null)
            return;
        prefsEditor.putBoolean("notfound_" + filename, true);
        prefsEditor.apply();
    }
    /**
     * A save of the name already being saved is ignored. A different name replaces savingFilename,
     * so only the newest save's outcome is acknowledged. saveStartTime is taken before the saver
     * starts, so any change after this moment keeps the cache dirty. The saver is started as a
     * foreground service.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if ((filename == null) || (filename.length() <= 0) || (map == null))
            return;
        if (filename.equals(savingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCacheMap(filename, map);
        intent.putExtra("com.bravorio.lagumegizoffln.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }
    /**
     * Returns null for an empty key, or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String key) {
        return ((key == null) || (key.length() <= 0)) ? null : ((cacheMaps == null) ? null : cacheMaps.get(key));
    }
    /**
     * Saves only when the cache is dirty, under currentFilename. An empty currentFilename makes
     * startSaving return without saving.
     */
    private void saveIfChanged() {
        if (!isDirty())
            return;
        startSaving(currentFilename, cacheMap);
    }
    private boolean isDirty() {
        // A status change stamps lastChangeTime and a confirmed save stamps lastSaveTime with the
        // time that save started. For example, a change at 1000 ms and a save started at 900 ms
        // make the cache dirty.
        return (lastChangeTime > lastSaveTime);
    }
    /**
     * The builder is created once and reused. Later callers change only its content text and
     * progress. It uses the "audio_cache" channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * The set is created on first use and ignores a URI that is already present.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(fromUri);
    }
    /**
     * Saves unconditionally, unlike saveIfChanged. It is used by SAVE_CACHE when ONLY_IF_CHANGED
     * is false or the map is dirty.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }
    /**
     * This and the other item setters do nothing while cacheMap is null, which is the case after
     * onDestroy.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }
    public final void setItemProgressWithStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress, status);
    }
    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }
    /**
     * Sent in-process only, through localBroadcastManager, which onCreate sets.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bravorio.lagumegizoffln.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravorio.lagumegizoffln.extra.FROM_URI", fromUri);
        intent.putExtra("com.bravorio.lagumegizoffln.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * If no map is registered under the filename, a fresh empty map is made active and registered,
     * and a load from disk starts. Otherwise the registered map gets this service's listeners.
     * When overwrite is set and it is a different object, the current map's entries are merged
     * into it before it becomes active. LOAD_CACHE passes false and a matching LOADED passes true.
     */
    final void activateCache(String filename, boolean overwrite) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(getCapacity(), evictionListener);
            cacheMap.statusListener = internalStatusListener;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            startLoading(filename);
        } else {
            map.evictionListener = evictionListener;
            map.statusListener = internalStatusListener;
            if (overwrite && (cacheMap != null) && (map != cacheMap))
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        currentFilename = filename;
    }
    /**
     * Returns true when the URI is already pending, or already cached with its file on disk.
     * Returns false with no map, an empty URI or no connection. Otherwise it marks the item
     * QUEUED, picks a path and starts FileDownloader. The download is tagged with currentFilename
     * so the result can be routed back.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri))
            return true;
        if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0))
            return false;
        // A URI the map knows but whose file is gone from disk falls through and is downloaded
        // again.
        if (!overwrite && cacheMap.exists(fromUri)) {
            String savePath = cacheMap.getPath(fromUri);
            if (new File(savePath).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, savePath);
                return true;
            }
        }
        if (!ConnectivityChecker.isConnected())
            return false;
        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        // The cache directory is created if missing. The result of mkdirs is not checked.
        File file = new File(cacheMap.getDirectory());
        file.mkdirs();
        // The generated path is stored in the map first and then read back for the TO_PATH extra.
        String filename = cacheMap.generatePath(fromUri);
        cacheMap.setPath(fromUri, filename);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.bravorio.lagumegizoffln.extra.FROM_URI", fromUri);
        intent.putExtra("com.bravorio.lagumegizoffln.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.bravorio.lagumegizoffln.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.bravorio.lagumegizoffln.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.bravorio.lagumegizoffln.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.bravorio.lagumegizoffln.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.bravorio.lagumegizoffln.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.bravorio.lagumegizoffln.extra.OVERWRITE", false);
        // A response typed text/html is listed to the downloader as unacceptable.
        ArrayList<String> mediaTypes = new ArrayList<String>();
        mediaTypes.add("text/html");
        intent.putStringArrayListExtra("com.bravorio.lagumegizoffln.extra.UNACCEPTABLE_MIME_TYPES", mediaTypes);
        // The notification is shown only here, where the download starts, so the returns above
        // leave activeDownloads as it was.
        Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);
        startService(intent);
        // The URI is marked pending only after the downloader service is started.
        addPendingDownload(fromUri);
        return true;
    }
    /**
     * Returns an empty string when there is no active map.
     */
    public final String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }
    /**
     * Ignored for an empty name, or when that name is already loading. The loader reports back
     * through AudioCacheLoaderReceiver, which clears loadingFilename.
     */
    final void startLoading(String filename) {
        if ((filename == null) || (filename.length() <= 0))
            return;
        if (filename.equals(loadingFilename))
            return;
        // A load asked for while a save runs is deferred until the saver reports back.
        if ((savingFilename != null) && (savingFilename.length() > 0)) {
            pendingLoadFilename = filename;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.bravorio.lagumegizoffln.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // A deferred load that is now started is no longer pending.
        if (filename.equals(pendingLoadFilename))
            pendingLoadFilename = "";
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bravorio.lagumegizoffln.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravorio.lagumegizoffln.extra.FROM_URI", fromUri);
        intent.putExtra("com.bravorio.lagumegizoffln.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    public final void setItemSaved(String fromUri, boolean saved) {
        if (cacheMap != null)
            cacheMap.setSaved(fromUri, saved);
    }
    /**
     * Carries an empty FILE extra and no message. It is used for failed loads and saves, and for
     * download errors without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bravorio.lagumegizoffln.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravorio.lagumegizoffln.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.bravorio.lagumegizoffln.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravorio.lagumegizoffln.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.bravorio.lagumegizoffln.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * False when the set is null or the URI is null.
     */
    final boolean isPendingDownload(String fromUri) {
        return ((pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri));
    }
    /**
     * Shorthand for a download with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }
    /**
     * Returns false with no map, an empty key, no connection, or a key the map does not hold. It
     * returns true otherwise, before any asynchronous delete has finished. If the stored path is
     * empty, nothing changes yet true is returned.
     */
    public final boolean delete(final String filename) {
        if ((cacheMap == null) || (filename == null) || (filename.length() <= 0) || !ConnectivityChecker.isConnected() || !cacheMap.exists(filename))
            return false;
        final String path = cacheMap.getPath(filename);
        if ((path != null) && (path.length() > 0))
            if (new File(path).exists()) {
                // The delete runs in a FileDeleteTask. Its listener later clears the saved flag
                // and resets the status to READY, or reports the failure with the path.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                    @Override
                    public final void onDeleted(boolean deleted) {
                        if (deleted) {
                            cacheMap.setSaved(filename, false);
                            cacheMap.setStatus(filename, CacheItem.CacheStatus.READY);
                            broadcastDeleted(filename, path);
                        }
                        else {
                            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            }
            else {
                // The file is already gone, so the entry is reset at once, with no broadcast.
                cacheMap.setSaved(filename, false);
                cacheMap.setStatus(filename, CacheItem.CacheStatus.READY);
            }
        return true;
    }
    /**
     * With no active map, an empty CacheItem is returned instead of null.
     */
    public final CacheItem getItem(String fromUri) {
        return (cacheMap != null) ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }
    public final boolean isCached(String fromUri) {
        // isCached asks the map whether it contains the URI, while isDownloaded asks whether it
        // exists there. These are two separate map queries.
        return (cacheMap != null) && cacheMap.contains(fromUri);
    }
    public final boolean isDownloaded(String fromUri) {
        return (cacheMap != null) && cacheMap.exists(fromUri);
    }
    public final String getFilePath(String fromUri) {
        return (cacheMap != null) ? cacheMap.getPath(fromUri) : "";
    }
    public final String getFileName(String fromUri) {
        return (cacheMap != null) ? cacheMap.getFileName(fromUri) : "";
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bravorio.lagumegizoffln.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravorio.lagumegizoffln.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bravorio.lagumegizoffln.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravorio.lagumegizoffln.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bravorio.lagumegizoffln.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravorio.lagumegizoffln.extra.FROM_URI", fromUri);
        intent.putExtra("com.bravorio.lagumegizoffln.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * One external listener at a time. Setting null removes it.
     */
    private AudioCacheController.StatusListener statusListener;
    public final void setStatusListener(AudioCacheController.StatusListener listener) {
        statusListener = listener;
    }
    /**
     * Attached to the active map. Each change marks the cache dirty by stamping lastChangeTime. It
     * is relayed as STATUS_CHANGE with the enum name, for example READY, and then passed to the
     * external listener.
     */
    private AudioCacheController.StatusListener internalStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            String statusMessage = status.name();
            Intent intent = new Intent();
            intent.setAction("com.bravorio.lagumegizoffln.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bravorio.lagumegizoffln.extra.STATUS", statusMessage);
            intent.putExtra("com.bravorio.lagumegizoffln.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(filename, status);
        }
    };
    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands clients this service as an AudioCacheController, wrapped in a
        // ServiceBinder.
        return new ServiceBinder<AudioCacheController>(this);
    }
    /**
     * Set in onCreate, so every broadcast stays inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Handles downloader broadcasts. Apart from DOWNLOADED, each one is acted on only when its
     * cache filename equals currentFilename or the active map contains the URI. DOWNLOADED also
     * hands a download for another file to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String receiveFile = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.AUDIO_CACHE_FILENAME");
            // False when the downloader sent no cache filename.
            boolean isCurrentFile = ((receiveFile != null) && receiveFile.equals(currentFilename));
            if ("com.bravorio.lagumegizoffln.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.FROM_URI");
                if ((url == null) || (url.length() <= 0))
                    return;
                if (!isCurrentFile && !cacheMap.contains(url))
                    return;
                String savePath = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.TO_PATH");
                cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                // This makes a download the receiver had not marked pending count as pending, so
                // its final broadcast takes the finishing path.
                addPendingDownload(url);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.bravorio.lagumegizoffln.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.bravorio.lagumegizoffln.extra.FROM_URI", url);
                downloadingIntent.putExtra("com.bravorio.lagumegizoffln.extra.TO_PATH", savePath);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("com.bravorio.lagumegizoffln.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    boolean finished = false;
                    if (isCurrentFile || cacheMap.contains(url)) {
                        String savePath = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.TO_PATH");
                        // The status change marks the cache dirty, so the save after the last
                        // download includes this item.
                        cacheMap.setSaved(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.bravorio.lagumegizoffln.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravorio.lagumegizoffln.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and autoplay is then
                                    // skipped.
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Computed before the URI leaves pendingDownloads. Afterwards
                        // isPendingDownload would be false. For example, with activeDownloads at
                        // 2, the first finish leaves 1 and the second reaches 0, saves and removes
                        // the notification.
                        finished = (isCurrentFile || isPendingDownload(url));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(url, savePath);
                        if (finished) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentFile) {
                        // The download belongs to another cache file, so that file is updated separately
                        String savePath = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.TO_PATH");
                        // Runs only with a non-empty cache filename, URI and path. It copies every
                        // downloader extra, autoplay included, and adds KEY and PATH, which
                        // AudioCacheUpdaterReceiver later reads from the updater's reply.
                        if ((receiveFile != null) && (receiveFile.length() > 0) && (url != null) && (url.length() > 0) && (savePath != null) && (savePath.length() > 0)) {
                            Intent updaterIntent = new Intent("com.bravorio.lagumegizoffln.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.bravorio.lagumegizoffln.extra.AUDIO_CACHE_FILENAME", receiveFile);
                            updaterIntent.putExtra("com.bravorio.lagumegizoffln.extra.KEY", url);
                            updaterIntent.putExtra("com.bravorio.lagumegizoffln.extra.PATH", savePath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            // Updates the foreground notification with the file's name and byte progress. Missing
            // byte extras default to 0.
            if ("com.bravorio.lagumegizoffln.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (!isCurrentFile && !cacheMap.contains(url))
                        return;
                    long downloadedBytes = intent.getLongExtra("com.bravorio.lagumegizoffln.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.bravorio.lagumegizoffln.extra.TOTAL_BYTES", 0);
                    String filename = "";
                    String fullPath = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.TO_PATH");
                    if (fullPath != null) {
                        filename = fullPath;
                        // The name is taken after the last '/', or the last '\\' if there is no
                        // '/'. For example, "/x/a.mp3" gives "a.mp3". A path with neither
                        // separator is shown whole.
                        int k = filename.lastIndexOf('/');
                        if (k < 0)
                            k = filename.lastIndexOf('\\');
                        filename = ((k >= 0) ? filename.substring(k + 1) : filename);
                    }
                    Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)totalBytes, (int)downloadedBytes, false).build();
                    // Notifying with the foreground id replaces the notification shown by
                    // startForeground.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // The item is marked CANCELLED. Only a current-file or pending download takes one off
            // activeDownloads.
            if ("com.bravorio.lagumegizoffln.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (!isCurrentFile && !cacheMap.contains(url))
                        return;
                    cacheMap.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrentFile || isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // The item is marked ERROR and the error is rebroadcast. The counting then follows the
            // same rule as cancellation.
            if ("com.bravorio.lagumegizoffln.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (!isCurrentFile && !cacheMap.contains(url))
                        return;
                    cacheMap.setStatus(url, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.ERROR_MESSAGE");
                    // The relayed ERROR broadcast carries the message and the URI. When the
                    // message is empty, the plain broadcastError form is sent instead.
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                        broadcastErrorMessage(url, errorMessage);
                    else
                        broadcastError();
                    if (isCurrentFile || isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }
    /**
     * Handles saver outcomes. Only an outcome for savingFilename is acted on, which clears it and
     * starts any deferred load. A cancelled or failed save leaves lastSaveTime unchanged, so the
     * cache stays dirty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravorio.lagumegizoffln.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.FILENAME");
                // Only the file currently being saved is acknowledged. lastSaveTime is the time the
                // save started, so a change made while it ran keeps the cache dirty.
                if ((filename != null) && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.bravorio.lagumegizoffln.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.bravorio.lagumegizoffln.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared before startLoading below. Otherwise the deferred load would be
                    // deferred again.
                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        startLoading(pendingLoadFilename);
                        // Cleared after the call, whatever startLoading did.
                        pendingLoadFilename = "";
                    }
                }
                return;
            }
            if ("com.bravorio.lagumegizoffln.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
                return;
            }
            if ("com.bravorio.lagumegizoffln.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
                return;
            }
        }
    }
    /**
     * Handles loader outcomes. A plain LOADED activates the loaded map. LOADED with
     * MERGE_AND_DELETE folds another cache file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravorio.lagumegizoffln.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean merged = false;
                String filename = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.FILENAME");
                if ((filename == null) || (filename.length() <= 0))
                    return;
                if (!intent.getBooleanExtra("com.bravorio.lagumegizoffln.extra.MERGE_AND_DELETE", false)) {
                    // A load result counts only if it is still the current file. Results for a
                    // file that is no longer current are dropped, but still end its loading.
                    if (filename.equals(currentFilename)) {
                        // overwrite is true, so entries gathered in the placeholder map while
                        // loading are merged into a different loaded map.
                        activateCache(filename, true);
                        if (filename.equals(pendingLoadFilename))
                            pendingLoadFilename = "";
                        // A load marks the cache dirty, so the next saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename))
                        loadingFilename = "";
                } else if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {
                    // For example, with current file "b" and merged file "a", the map registered
                    // under "a" absorbs b's entries. It becomes active under "b", and "a" is
                    // deleted, marked not found and unregistered.
                    AudioCacheMap migrateCache = getCacheMap(filename);
                    if (migrateCache != null) {
                        migrateCache.evictionListener = evictionListener;
                        migrateCache.statusListener = internalStatusListener;
                        if ((migrateCache != cacheMap) && (cacheMap != null))
                            migrateCache.mergeFrom(cacheMap);
                        cacheMap = migrateCache;
                        AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                        // getFileStreamPath resolves the name inside the app's private files
                        // directory.
                        File dbFile = getFileStreamPath(filename);
                        String dbPath = dbFile.getAbsolutePath();
                        if (dbFile.exists()) {
                            // The outcome of deleting the merged file is ignored
                            FileDeleteTask delete = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                @Override
                                public final void onDeleted(boolean deleted) {
                                }
                            });
                            delete.execute(dbPath);
                        }
                        markNotFound(AudioCacheService.this, filename);
                        if (cacheMaps != null)
                            cacheMaps.remove(filename);
                        merged = true;
                    }
                }
                // Only a merge that found a registered map announces LOADED here. The plain path
                // announces it above.
                if (merged) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                }
                return;
            }
            // A cancel is reported only for the load in progress.
            if ("com.bravorio.lagumegizoffln.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            // During a merge, a missing file is only recorded as not found. For a normal load, the
            // empty map made by activateCache stays active and an error is broadcast.
            if ("com.bravorio.lagumegizoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.FILENAME");
                if (intent.getBooleanExtra("com.bravorio.lagumegizoffln.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            // Loader errors during a merge are ignored.
            if ("com.bravorio.lagumegizoffln.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.FILENAME");
                if (!intent.getBooleanExtra("com.bravorio.lagumegizoffln.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
        }
    }
    /**
     * Handles updater results for downloads that belong to another cache file. The active map is
     * not changed. The download's pending entry and the counter are settled, as in
     * FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravorio.lagumegizoffln.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    boolean finished = false;
                    String savePath = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.PATH");
                    if (intent.getBooleanExtra("com.bravorio.lagumegizoffln.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravorio.lagumegizoffln.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    finished = isPendingDownload(url);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Rebroadcast as DOWNLOADED, so clients learn of it whichever cache file holds
                    // it.
                    broadcastDownloaded(url, savePath);
                    if (finished) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.bravorio.lagumegizoffln.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    if (isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.bravorio.lagumegizoffln.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    if (isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything broadcasts or registers receivers below.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later, the "audio_cache" channel must exist before startForeground uses
        // the builder's notifications. It is low importance, with no badge, lights or vibration,
        // and is hidden on the lock screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
            cacheMap = new AudioCacheMap(getCapacity(), evictionListener);
        // The status listener is attached here because the field initializer cannot refer to
        // internalStatusListener, which is declared later.
        cacheMap.statusListener = internalStatusListener;
        // Each receiver is registered once, guarded by its field. Registering the saver and loader
        // receivers also clears any stale saving or loading name.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravorio.lagumegizoffln.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bravorio.lagumegizoffln.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bravorio.lagumegizoffln.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bravorio.lagumegizoffln.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bravorio.lagumegizoffln.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravorio.lagumegizoffln.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bravorio.lagumegizoffln.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bravorio.lagumegizoffln.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravorio.lagumegizoffln.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bravorio.lagumegizoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bravorio.lagumegizoffln.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bravorio.lagumegizoffln.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravorio.lagumegizoffln.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bravorio.lagumegizoffln.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bravorio.lagumegizoffln.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    /**
     * Receivers are unregistered first. savingFilename is cleared before the final saveIfChanged,
     * so that save is not blocked as a duplicate. Its outcome is not observed here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Listeners are detached because a map kept in the static registry can outlive the
        // service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        // Adds nothing to the default handling.
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM only start the service.
        // START_NOT_STICKY means the system does not restart it after a kill.
        String action = intent.getAction();
        if (action.equals("com.bravorio.lagumegizoffln.AudioCache.action.START")) {
        } else if (action.equals("com.bravorio.lagumegizoffln.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.FILENAME");
            // With no FILENAME extra, the current file is saved. With ONLY_IF_CHANGED set, the
            // save runs only when isDirty holds.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("com.bravorio.lagumegizoffln.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty())
                saveCache(filename);
        } else if (action.equals("com.bravorio.lagumegizoffln.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
                filename = currentFilename;
            // With no filename at all, the current map stays as it is.
            if ((filename != null) && (filename.length() > 0))
                activateCache(filename, false);
        } else if (action.equals("com.bravorio.lagumegizoffln.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.bravorio.lagumegizoffln.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bravorio.lagumegizoffln.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bravorio.lagumegizoffln.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravorio.lagumegizoffln.extra.AUTOPLAY_INTENT");
            // Routed through the same checks as a bound client's call, so a duplicate, offline or
            // empty request is dropped there.
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.bravorio.lagumegizoffln.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.bravorio.lagumegizoffln.extra.FROM_URI");
            // The FROM_URI extra is used as the map key for deletion.
            delete(fromUri);
        }
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent intent) {
        // Adds nothing to the default handling.
        super.onTaskRemoved(intent);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when new clients bind later.
        return true;
    }
}

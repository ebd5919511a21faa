/*
 * Exercises the audio cache service under Robolectric against a local HTTP server that serves a
 * short MP3 body or answers 404 for paths under /missing. Commands reach the service through
 * direct onStartCommand calls, and the worker services it starts are only recorded by Robolectric,
 * so each test runs them explicitly, one by one and in start order, through runNext and
 * runStarted. A local broadcast receiver collects every cache broadcast into a list that last and
 * statuses search. Each test starts with a fresh service and server, and tearDown destroys both
 * and resets connectivity and the per-file cache registrations.
 */
package com.bravorio.lagumegizoffln;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.bravorio.lagumegizoffln.";
    private static final byte[] BODY = "ID3 audio bytes".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so the URL below reads the actual port back
        // from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/missing")) {
                // A length of -1 sends the 404 with no body, which failedDownloadIsReported
                // expects to surface in the error message.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR", "LOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        // Sent without EXTRA_NO_CONNECTIVITY, unlike the broadcast in noDownloadWithoutConnection,
        // and idled so the main looper delivers it before the next test begins.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        for (String name : new String[]{"x.cache", "a.cache", "b.cache", "missing.cache"})
            AudioCacheService.registerCacheMap(name, null);
    }

    private void startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, String extra, String value) {
        send(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value));
    }

    private void send(Intent intent) {
        // Calling onStartCommand directly bypasses Robolectric's service start, then idling the
        // main looper delivers any broadcasts the command posted.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /** Runs the next recorded started service with its intent, as Android would; returns its name. */
    private String runNext() throws Exception {
        // Takes the oldest recorded startService intent off the queue, or null once every recorded
        // start has been run.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null)
            return null;
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        // Runs the full create, handle and destroy cycle that Android would give an IntentService,
        // so any services it starts in turn are queued for the next call.
        Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
        idle();
        return type.getSimpleName();
    }

    private List<String> runStarted() throws Exception {
        List<String> ran = new ArrayList<>();
        // Loops until the queue is empty, so chains of services started by other services are all
        // run and listed in order.
        for (String name; (name = runNext()) != null; )
            ran.add(name);
        return ran;
    }

    private Intent last(String action) {
        // Keeps overwriting the match, so the most recent broadcast of that action wins, and null
        // means none was sent.
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action))
                found = intent;
        return found;
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("STATUS_CHANGE"))
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
        return statuses;
    }

    private Intent downloadIntent() {
        // The autoplay PendingIntent fires a test.AUTOPLAY broadcast, which autoplayed looks for
        // in the application's sent broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
    }

    private String download() throws Exception {
        send(downloadIntent());
        runStarted();
        return service.getFilePath(url);
    }

    private boolean autoplayed() {
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("test.AUTOPLAY".equals(intent.getAction()))
                return true;
        return false;
    }

    @Test
    public void downloadSavesTheFileAndTellsBoundClients() throws Exception {
        // The binder is cast to ServiceBinder of AudioCacheController, so a failing cast here
        // means onBind returns some other binder type.
        AudioCacheController cache = ((ServiceBinder<AudioCacheController>) service.onBind(new Intent())).getService();
        List<CacheItem.CacheStatus> heard = new ArrayList<>();
        cache.setStatusListener((uri, status) -> heard.add(status));

        send(downloadIntent());
        // Checked right after the command and before the downloader runs, so the foreground
        // notification must start when the download is queued.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // Only FileDownloader runs here, while downloadAgainWithoutOverwriteKeepsTheFile, which
        // loads a.cache first, also expects AudioCacheSaver after its download.
        assertEquals(Arrays.asList("FileDownloader"), runStarted());

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(Arrays.asList(CacheItem.CacheStatus.QUEUED, CacheItem.CacheStatus.DOWNLOADING, CacheItem.CacheStatus.DOWNLOADED), heard);
        String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        // The downloaded file must land directly in the cache directory and hold exactly the bytes
        // the server sent.
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(autoplayed());
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).getNotificationShouldRemoved());

        assertTrue(cache.isCached(url) && cache.isDownloaded(url));
        assertEquals(path, cache.getFilePath(url));
        assertEquals(new File(path).getName(), cache.getFileName(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(url).status);
        assertFalse(cache.isCached(url + "?other"));
    }

    @Test
    public void downloadAgainWithoutOverwriteKeepsTheFile() throws Exception {
        send("LOAD_CACHE", "FILENAME", "a.cache");
        runStarted();
        String path = download();
        broadcasts.clear();
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(Arrays.asList("READY"), statuses());
        // An empty list shows that an already cached URI starts no FileDownloader when no
        // overwrite extra is given.
        assertEquals(Arrays.asList(), runStarted());
        // that answer started no download, so the next one still ends the notification and saves
        url = url.replace("song", "other");
        send(downloadIntent());
        assertEquals(Arrays.asList("FileDownloader", "AudioCacheSaver"), runStarted());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadKeepsAFileAlreadyThere() throws Exception {
        File other = new File(service.getCacheDirectory(), "song.mp3");
        other.getParentFile().mkdirs();
        // A one-byte file already named song.mp3 forces the download to choose another path, and
        // both files must keep their own contents.
        Files.write(other.toPath(), new byte[]{1});
        String path = download();
        assertFalse(path.equals(other.getAbsolutePath()));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(other.toPath()));
    }

    @Test
    public void failedDownloadIsReported() throws Exception {
        url = url.replace("song", "missing");
        download();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses());
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(url, last("ERROR").getStringExtra(P + "extra.FILE"));
        // A failed download must leave neither a downloaded flag nor a file at the path the
        // service reports for the URI.
        assertFalse(service.isDownloaded(url) || new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void noDownloadWithoutConnection() throws Exception {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle();
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(Arrays.asList(), runStarted());
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheEntry() throws Exception {
        // Any AsyncTask work then runs inline on the calling thread, so the file is already gone
        // when send returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String path = download();
        // An unknown URI produces no DELETED broadcast and does not create an entry.
        send("DELETE", "FROM_URI", url + "?unknown");
        assertFalse(service.isCached(url + "?unknown"));
        assertNull(last("DELETED"));

        send("DELETE", "FROM_URI", url);
        assertFalse(new File(path).exists());
        assertEquals(url, last("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(service.isDownloaded(url));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(url).status);
    }

    @Test
    public void evictionPastCapacityDeletesTheOldestFile() throws Exception {
        String path = download();
        // With a capacity of N, these N new entries plus the downloaded one make N plus 1 entries,
        // one past capacity, so the oldest entry, the download, is evicted and its file deleted.
        for (int i = 0; i < AudioCacheService.getCapacity(); i++)
            service.setItemStatus(url + "?" + i, CacheItem.CacheStatus.READY);
        idle();
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists() || service.isCached(url));
    }

    @Test
    public void saveAndLoadTheCacheFile() throws Exception {
        String path = download();
        // with no file name and none current, the entries stay
        send("LOAD_CACHE", "FILENAME", "");
        assertTrue(service.isDownloaded(url));
        Intent saveIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "x.cache").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        send(saveIfChanged);
        // a change while the save runs is saved by the next save if changed
        Thread.sleep(5);
        service.setItemStatus(url + "?later", CacheItem.CacheStatus.QUEUED);
        assertEquals(Arrays.asList("AudioCacheSaver"), runStarted());
        // The second only-if-changed save still runs because of that change, and the third finds
        // nothing new and starts no service.
        send(saveIfChanged);
        assertEquals(Arrays.asList("AudioCacheSaver"), runStarted());
        send(saveIfChanged);
        assertEquals(Arrays.asList(), runStarted());

        send("SAVE_CACHE", "FILENAME", "x.cache");
        // a load asked for while the save runs waits for it
        send("LOAD_CACHE", "FILENAME", "missing.cache");
        // Only the saver is recorded as started, so the load request is held back until the save
        // finishes and is started afterwards.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        assertEquals("AudioCacheSaver", runNext());
        assertEquals("x.cache", last("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("x.cache").exists());
        assertEquals("AudioCacheLoader", runNext());
        // Loading a missing cache file reports ERROR with an empty FILE extra rather than the file
        // name.
        assertEquals("", last("ERROR").getStringExtra(P + "extra.FILE"));

        controller.destroy();
        // The registration for x.cache is cleared before the new service starts, so the following
        // load must read the entry from the saved file.
        AudioCacheService.registerCacheMap("x.cache", null);
        startService();
        send("LOAD_CACHE", "FILENAME", "x.cache");
        assertEquals(Arrays.asList("AudioCacheLoader"), runStarted());
        assertEquals("x.cache", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isDownloaded(url));
        assertEquals(path, service.getFilePath(url));
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenThere() throws Exception {
        send("LOAD_CACHE", "FILENAME", "a.cache");
        runStarted();
        send(downloadIntent());
        // The switch to b.cache is requested before the queued download has run.
        send("LOAD_CACHE", "FILENAME", "b.cache");
        // The expected order is the download, then the load of b.cache, then an update and save
        // that carry the result to a.cache.
        assertEquals(Arrays.asList("FileDownloader", "AudioCacheLoader", "AudioCacheUpdater", "AudioCacheSaver"), runStarted());
        assertFalse(service.isCached(url));
        // A separate map with room for 10 entries reads a.cache from storage, checking what was
        // written rather than the service's current map.
        AudioCacheMap written = new AudioCacheMap(10, null);
        written.load(app, "a.cache");
        assertTrue(written.exists(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, written.getItem(url).status);
        assertTrue(new File(written.getPath(url)).exists());
        assertTrue(autoplayed());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}

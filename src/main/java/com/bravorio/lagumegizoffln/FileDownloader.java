/*
 * An IntentService that downloads one URI per queued request into a file or directory and reports
 * each stage as a local broadcast. onHandleIntent reads the request extras and calls downloadFile,
 * which holds a Wi-Fi lock, sends DOWNLOADING and hands the transfer to Downloader.download with a
 * ProgressBroadcaster that sends PROGRESS. Cancel intents are matched in onStartCommand on the
 * main thread against the fromUri and timestamp fields of the current request, and they set
 * volatile flags that the worker thread reads. Each broadcast copies the request's extras, so
 * receivers can tell which request it concerns.
 */
package com.bravorio.lagumegizoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.bravorio.lagumegizoffln.FileDownloader.action.CANCEL";
    public static final String BROADCAST_ACTION_CANCELLED = "com.bravorio.lagumegizoffln.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.bravorio.lagumegizoffln.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.bravorio.lagumegizoffln.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_ERROR = "com.bravorio.lagumegizoffln.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_ACTION_PROGESS = "com.bravorio.lagumegizoffln.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_ACCEPT_HEADER = "com.bravorio.lagumegizoffln.extra.ACCEPT_HEADER";
    private static final String EXTRA_ERROR_MESSAGE = "com.bravorio.lagumegizoffln.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.bravorio.lagumegizoffln.extra.FROM_URI";
    private static final String EXTRA_OVERWRITE = "com.bravorio.lagumegizoffln.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.bravorio.lagumegizoffln.extra.PROGRESS_BYTES";
    private static final String EXTRA_TIMESTAMP = "com.bravorio.lagumegizoffln.extra.TIMESTAMP";
    private static final String EXTRA_TOTAL_BYTES = "com.bravorio.lagumegizoffln.extra.TOTAL_BYTES";
    public static final String EXTRA_TO_PATH = "com.bravorio.lagumegizoffln.extra.TO_PATH";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bravorio.lagumegizoffln.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Set in onCreate, and every broadcast goes through it, so the broadcasts reach only receivers
     * registered in this app.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy write it on the main thread while
     * onHandleIntent reads it on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Overwritten at the start of each onHandleIntent so that onStartCommand can check a cancel's
     * URI against the download in progress.
     */
    private volatile String fromUri;
    /**
     * Replaced for each download, and the cancel paths set its own flag so the running transfer
     * learns of the cancel.
     */
    ProgressBroadcaster progressReporter;
    /**
     * The running request's timestamp, or 0 if it had none; a nonzero value lets onStartCommand
     * ignore cancels stamped earlier.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Request extras are copied first and EXTRA_FROM_URI is written after them, so the passed URI
     * wins over any value the request carried.
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_ACTION_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            cancelledIntent.putExtras(requestIntent.getExtras());
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        this.broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Same layout as the cancelled broadcast, with the message added under EXTRA_ERROR_MESSAGE.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction(BROADCAST_ACTION_ERROR);
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            downloadIntent.putExtras(requestIntent.getExtras());
        }
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        this.broadcastManager.sendBroadcast(downloadIntent);
    }

    /**
     * Returns the target file when it already exists and overwrite is false, or when
     * Downloader.download returns; returns null when either argument is null or an IOException
     * occurs. A directory target gets a file name guessed from the URI, and if none can be guessed
     * the IllegalArgumentException is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            if (toFile.isDirectory()) {
                // determine filename and create File
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, fileName);
            }

            // if file already exists and overwrite is false, return
            if (!overwrite && toFile.exists()) {
                return toFile;
            }

            // create wifi lock
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Keeps Wi-Fi active for the transfer; the finally block releases it on every path out
            // of the try.
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                // acquire lock
                if (wifiLock != null) {
                    // Without reference counting, a single release undoes the acquire.
                    wifiLock.setReferenceCounted(false);
                    // If acquire throws UnsupportedOperationException, the error is logged and the
                    // download goes on without the lock.
                    try {
                        wifiLock.acquire();
                    } catch (java.lang.UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String toFilePath = toFile.getAbsolutePath();

                // broadcast downloading
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    downloadingIntent.putExtras(requestIntent.getExtras());
                }
                downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadingIntent.putExtra(EXTRA_TO_PATH, toFilePath);
                this.broadcastManager.sendBroadcast(downloadingIntent);

                // Each download gets a fresh listener whose cancel flag starts clear, built on a
                // copy of the request intent.
                progressReporter = new ProgressBroadcaster(fromUri, new Intent(requestIntent));

                // Blocks until the transfer ends, and the listener's onProgress hands its cancel
                // flag back to Downloader on each call.
                Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);

                return toFile;

            } catch (IOException e) {
                // handle download error
                e.printStackTrace();
                // The IOException message becomes the ERROR broadcast's text, and null is
                // returned, so onHandleIntent sends no DOWNLOADED.
                broadcastError(fromUri, e.getMessage(), requestIntent);
            } finally {
                // release wifi lock
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is delivered, which every broadcast helper relies on.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active listener, so an ongoing transfer sees the cancel
        // on its next progress callback.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand. It is no download request.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Stored in fields rather than locals so onStartCommand, on another thread, can compare
        // incoming cancels against them.
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the request does not set it.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A request missing either the URI or the target path only produces an ERROR broadcast
        // with the invalid-parameters message.
        if (this.fromUri != null && toPath != null) {
            File downloadedFile = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before the result, so a cancelled download that still
            // returned a file reports CANCELLED rather than DOWNLOADED.
            if (this.cancelled) {
                broadcastCancelled(this.fromUri, intent);
            } else if (downloadedFile != null) {
                // broadcast the downloaded notification
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra(EXTRA_FROM_URI, this.fromUri);
                downloadedIntent.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
                this.broadcastManager.sendBroadcast(downloadedIntent);
            }
        } else {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean messageTimestampOK = true;
                // A cancel counts as stale only when both stamps are nonzero and the cancel's is
                // smaller; for example, a cancel stamped 100 against a download stamped 200 is
                // ignored, while a cancel stamped 0 always passes.
                if (!(timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp)) {
                    messageTimestampOK = false;
                }
				// A cancel without a URI stops whatever is running; otherwise the URI must be
				// non-empty, equal the current fromUri and pass the timestamp check.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(this.fromUri) && messageTimestampOK)) {
                    this.cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    // Asks the service to stop, which leads to onDestroy setting the flags again.
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is still passed on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener that turns Downloader callbacks into PROGRESS broadcasts and reports cancellation
     * back; cancelled is volatile because the main thread sets it while the worker reads it.
     */
    final class ProgressBroadcaster implements Downloader.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;

        ProgressBroadcaster(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never under 2097152 bytes (2 MiB): a 100000000-byte
            // total gives 5000000, while a 10000000-byte total or a total of 0 gives 2097152.
            return Math.max((int) (this.totalBytes * 0.05d), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent, and the returned flag tells
            // Downloader the download was cancelled.
            if (!this.cancelled) {
                // broadcast the progress
                Intent progressIntent = new Intent();
                progressIntent.setAction(BROADCAST_ACTION_PROGESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.requestIntent != null) {
                    progressIntent.putExtras(this.requestIntent.getExtras());
                }
                progressIntent.putExtra(EXTRA_FROM_URI, this.fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                // Whatever setTotalBytes last stored, or 0 if it was never called.
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}

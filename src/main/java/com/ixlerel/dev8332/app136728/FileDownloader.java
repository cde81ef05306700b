/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage through local broadcasts: downloading, progress, downloaded, error and cancelled. Each
 * broadcast carries the request's extras plus its URL. onStartCommand runs on the main thread
 * before an intent is queued, so a cancel intent can set the shared volatile cancelled flags while
 * onHandleIntent is still inside downloadFile. The fields fromUri and fromTimestamp record the
 * active request, so a cancel can be matched against it. downloadFile resolves the target file,
 * holds a wifi lock and hands the transfer to Downloader with a DownloadListener that sends
 * progress broadcasts and returns the cancel flag. onCreate must run first, because every
 * broadcast goes through broadcastManager, which is only set there.
 */
package com.ixlerel.dev8332.app136728;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Broadcast actions. Receivers tell the stages apart by action, and each broadcast also
     * carries EXTRA_FROM_URL.
     */
    public static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev8332.app136728.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.ixlerel.dev8332.app136728.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev8332.app136728.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev8332.app136728.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.ixlerel.dev8332.app136728.FileDownloader.broadcast.CANCELLED";
    /**
     * Extra keys. A request must supply EXTRA_FROM_URL and EXTRA_TO_PATH or it fails with an error
     * broadcast. EXTRA_TIMESTAMP lets a cancel intent skip a newer request.
     */
    public static final String EXTRA_FROM_URL = "com.ixlerel.dev8332.app136728.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixlerel.dev8332.app136728.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev8332.app136728.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev8332.app136728.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.ixlerel.dev8332.app136728.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev8332.app136728.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev8332.app136728.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev8332.app136728.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.ixlerel.dev8332.app136728.extra.TIMESTAMP";

    /**
     * Action for intents that cancel the running download instead of queueing a new one.
     */
    private static final String ACTION_CANCEL = "com.ixlerel.dev8332.app136728.FileDownloader.action.CANCEL";

    /**
     * Written by the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand. They are volatile so a cancel compares against the request actually running.
     */
    private volatile String fromUri;
    private volatile long fromTimestamp;
    /**
     * Set on the main thread by a cancel or by onDestroy, and checked by the worker once
     * downloadFile returns.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the current download. Setting its own cancelled flag makes reportProgress return
     * true to Downloader during the transfer.
     */
    volatile DownloadListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service marks the running download cancelled, so the listener reports
        // cancellation on its next progress call.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle intent that gets executed prior to the actual intent, i.e., while the service is still running the previous intent
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URL);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // Verify timestamp supplied by the current intent (note: it's fine if timestamps are not supplied)
                boolean isCurrent = true;
                // A cancel that is older than the running request is ignored. For example, a
                // cancel stamped 100 against a request stamped 200 leaves isCurrent false. A zero
                // on either side skips the check.
                if (timestamp != 0 && fromTimestamp != 0 && timestamp < fromTimestamp) {
                    isCurrent = false;
                }

                // Cancel if the request is current
                if (uri == null || uri.length() > 0 && uri.equals(fromUri) && isCurrent) {
                    // Cancel!
                    cancelled = true;
                    // Reached when the cancel carries no URI, which cancels unconditionally
                    // because && binds before ||. It is also reached when the cancel's non-empty
                    // URI equals fromUri and isCurrent holds.
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    // Send cancelled broadcast
                    sendCancelled(fromUri, intent);

                    // Stop the service
                    stopSelf();
                }
            }
        }

        // The cancel intent is still passed on, so its start id is stopped in turn; onHandleIntent
        // skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Stored in fields before downloading so onStartCommand can match later cancel intents
        // against this request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URL);
        fromTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true. When it is false and the file exists, downloadFile returns
        // the existing file and a DOWNLOADED broadcast follows without any transfer.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Download
        File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancelled?
        if (cancelled) {
            // Cancellation takes precedence over any result, so a cancelled request never gets a
            // DOWNLOADED broadcast.
            sendCancelled(fromUri, intent);
            return;
        }

        // Send downloaded result
        if (result != null) {
            String fromUri = this.fromUri;
            String absolutePath = result.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            // These are put after the copied extras, so they replace the request's own values.
            // EXTRA_TO_PATH becomes the resolved absolute file path, which differs from the
            // request when a directory was given.
            broadcastIntent.putExtra(EXTRA_FROM_URL, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, absolutePath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Returns the target file on success or when an existing file is kept, and null for null
     * arguments or an IOException. For example, a directory toPath "/sdcard/dl" with a URL ending
     * "/a.pdf" resolves to "/sdcard/dl/a.pdf".
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent original) {
        File result = null;
        if (fromUri == null || toPath == null) {
            return result;
        }

        // Check filename
        File out = new File(toPath);
        if (out.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // This is not an IOException, so the catch below does not handle it and it
                // propagates out of onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            out = new File(out, filename);
        }
        // Returns before the wifi lock and before any DOWNLOADING or ERROR broadcast.
        if (!overwrite && out.exists()) {
            return out;
        }

        // Keep the wifi radio awake during the download
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // With reference counting off, the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged, and the download proceeds without the lock.
                    e.printStackTrace();
                }
            }

            // Send started broadcast
            String absolutePath = out.getAbsolutePath();
            // DOWNLOADING is sent before the transfer starts, carrying the resolved path.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (original != null) {
                broadcastIntent.putExtras(original.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URL, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, absolutePath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Download
            progressListener = new DownloadListener(fromUri, new Intent(original));
            Downloader.download(fromUri, out, acceptHeader, unacceptableMimeTypes, progressListener);
            result = out;
        } catch (IOException e) {
            e.printStackTrace();
            // On I/O failure an ERROR broadcast carries the exception message. result stays null,
            // so onHandleIntent sends no DOWNLOADED.
            sendError(fromUri, e.getMessage(), original);
        } finally {
            // isHeld guards the release because acquire may have failed or been skipped.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return result;
    }

    private void sendCancelled(String fromUri, Intent original) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null) {
            // The extras are copied from the intent itself, then EXTRA_FROM_URL is overwritten
            // with the given URI.
            broadcastIntent.putExtras(original);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URL, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendError(String fromUri, String message, Intent original) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null) {
            broadcastIntent.putExtras(original);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URL, fromUri);
        // The message is either a string resource for bad parameters or an IOException message.
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Callback Downloader invokes during a transfer. It keeps the total size reported through
     * setTotalBytes for both buffer sizing and progress broadcasts.
     */
    final class DownloadListener implements Downloader.ProgressCallback {

        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;
        volatile boolean cancelled;

        DownloadListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.requestIntent = intent;
        }

        /**
         * For example, a 100 MB total gives 5,242,880 bytes. A 10 MB total gives 524,288 bytes,
         * which is below the 2,097,152 floor, so 2 MB is used. So is 2 MB before setTotalBytes is
         * called, while totalBytes is 0.
         */
        @Override
        public final int getBufferSize() {
            // Use 5% of the total bytes as the buffer size, or a minimum buffer of 2MB
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Returning true tells Downloader the request was cancelled. No progress broadcast is sent
         * once the flag is set.
         */
        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }

            return cancelled;
        }
    }

    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent original) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null) {
            // The request extras come from the copy made for the listener, so progress broadcasts
            // carry the same keys as the original request.
            broadcastIntent.putExtras(original.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URL, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}

/*
 * Runs queued download requests one at a time on an IntentService worker thread and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR through in-process local broadcasts that
 * carry the request's extras. Cancel requests are checked in onStartCommand on the main thread
 * before queuing, so they take effect while a download runs. The volatile fromUri, timestamp and
 * cancelled fields, and the current ProgressReporter, are the state the two threads share.
 */
package com.garsaZa;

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
     * fromUri and timestamp are written per request on the worker thread and read on the main
     * thread to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by an accepted cancel or onDestroy; after downloadFile returns, onHandleIntent uses it
     * to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Kept so the main thread can set the running reporter's flag, which onProgress then returns
     * to UrlDownloader.
     */
    volatile ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressReporter!=null)
            progressReporter.cancelled=true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.garsaZa.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.garsaZa.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.garsaZa.extra.TIMESTAMP", 0);
                // Ignore cancel requests that are older than the current download
                boolean ok = (cancelTimestamp==0 || timestamp==0 || cancelTimestamp >= timestamp);
                // A null URI cancels the current download and an empty one cancels nothing.
                // Otherwise the URI must match and the timestamp check must pass: a current
                // timestamp of 200 against a cancel timestamp of 150 gives ok false, and 0 on
                // either side skips the comparison.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && ok)) {
                    cancelled = true;
                    if (progressReporter!=null)
                        progressReporter.cancelled=true;
                    sendCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are queued too; onHandleIntent drops them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; here it would only be reported as an ERROR.
        if ("com.garsaZa.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra("com.garsaZa.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.garsaZa.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.garsaZa.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.garsaZa.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.garsaZa.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra("com.garsaZa.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A null file means an IOException was already reported as ERROR, so nothing more is
            // sent.
            if (cancelled)
                sendCancelled(fromUri, intent);
            else if (file != null)
                sendComplete(fromUri, file.getAbsolutePath(), intent);
        } else {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the downloaded file, or with overwrite false the existing file (untouched, yet later
     * announced as DOWNLOADED), or null after an IOException.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        File file = null;

        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // A directory target gets a file name guessed from the URL; a null guess throws
            // IllegalArgumentException, which the IOException handler does not catch.
            if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, fileName);
            }

            if (!overwrite && toFile.exists())
                return toFile;

            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference-counted, so a single release frees the lock; a failed acquire
                    // is only logged and the download goes on.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                {
                    Intent intent = new Intent();
                    intent.setAction("com.garsaZa.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // TO_PATH is overwritten with the resolved absolute path, so listeners see the
                    // real file name when a directory was given.
                    if (requestIntent != null)
                        intent.putExtras(requestIntent.getExtras());
                    intent.putExtra("com.garsaZa.extra.FROM_URI", fromUri);
                    intent.putExtra("com.garsaZa.extra.TO_PATH", toFile.getAbsolutePath());
                    localBroadcastManager.sendBroadcast(intent);
                }
                // The reporter is published before the download starts, so a cancel arriving
                // mid-download can reach it.
                progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));

                UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);
                file = toFile;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), requestIntent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        return file;
    }

    /**
     * Receives UrlDownloader's callbacks and turns byte counts into PROGRESS broadcasts.
     */
    final class ProgressReporter implements UrlDownloader.DownloadCallback {
        private String url;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
                // This is 5% of the total with a 2 MiB floor. For 100,000,000 bytes that gives
                // 5,000,000; for 10,000,000 it gives 500,000, so 2,097,152 is used. Before
                // setTotalBytes, the total is 0 and the floor applies.
                return Math.max((int)(totalBytes * 0.05), 2*1024*1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Once cancelled is set, no more PROGRESS broadcasts go out.
         */
        @Override
        public final boolean onProgress(long currentBytes) {
            if (!cancelled) {
                sendProgress(url, currentBytes, totalBytes, intent);
            }
            return cancelled;
        }
    }

    /**
     * Each send method copies the request's extras first and then writes its own keys, so those
     * keys override same-named request values.
     */
    private void sendComplete(String url, String path, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.garsaZa.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.garsaZa.extra.FROM_URI", url);
        intent.putExtra("com.garsaZa.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendProgress(String url, long currentBytes, long totalBytes, Intent requestIntent) {

        Intent intent = new Intent();
        intent.setAction("com.garsaZa.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.garsaZa.extra.FROM_URI", url);
        intent.putExtra("com.garsaZa.extra.PROGRESS_BYTES", currentBytes);
        intent.putExtra("com.garsaZa.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when onStartCommand accepts a cancel, and again if onHandleIntent finds the flag set
     * after downloadFile returns.
     */
    private void sendCancelled(String url, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.garsaZa.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent);
        intent.putExtra("com.garsaZa.extra.FROM_URI", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendError(String url, String message, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.garsaZa.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent);
        intent.putExtra("com.garsaZa.extra.FROM_URI", url);
        intent.putExtra("com.garsaZa.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

}

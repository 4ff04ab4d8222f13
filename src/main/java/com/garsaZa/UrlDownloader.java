/*
 * Downloads an HTTP response body into a file. It rejects non-2xx statuses and listed MIME types,
 * tells the callback the content length, streams the body in 64 KiB reads, and reports progress
 * roughly every chunk-size bytes; the callback may stop the transfer at any report.
 */
package com.garsaZa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file. The body goes to a ".part" file first, which replaces the target
 * only once the whole body is in, so a failed or stopped download leaves the target as it was.
 */
public class UrlDownloader {

    public interface DownloadCallback {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        // Returns true to stop the download.
        boolean onProgress(long currentBytes);
    }

    public static void download(String url, File to, String accept, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        File part = new File(to.getPath() + ".part");
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " for " + url);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped before the lookup, e.g. "Audio/MPEG; charset=x"
                // becomes "audio/mpeg", so the collection must hold lower-case bare types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + " for " + url);
            }
            // getContentLengthLong gives -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLengthLong());
            long chunkSize = callback.getChunkSize();
            long bytes = 0;
            long reported = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Reports once at least chunkSize bytes have arrived since the last report;
                    // with chunkSize 100000 and full 65536-byte reads, the first report comes at
                    // 131072 bytes.
                    if (bytes - reported >= chunkSize) {
                        reported = bytes;
                        stopped = callback.onProgress(bytes);
                    }
                }
                // Reports the remaining tail so the last call sees the full byte count.
                if (!stopped && bytes > reported)
                    stopped = callback.onProgress(bytes);
            }
            if (!stopped && !part.renameTo(to))
                throw new IOException("Unable to move " + part + " to " + to);
        } finally {
            // After a successful rename the .part file no longer exists; otherwise this removes
            // whatever was written.
            part.delete();
            connection.disconnect();
        }
    }
}

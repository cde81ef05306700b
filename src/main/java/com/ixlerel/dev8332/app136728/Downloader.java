/*
 * Opens an HTTP connection, following redirects by hand, and rejects unwanted content types. It
 * then streams the body into a .part file beside the target, reporting progress through the
 * callback, and renames the file into place only when it is whole and not cancelled. The
 * callback's buffer size is read after every chunk, so it sets how often progress is reported. Its
 * reportProgress answer doubles as the cancel signal. The finally block always removes the part
 * file and disconnects.
 */
package com.ixlerel.dev8332.app136728;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL to a file over HTTP, reporting progress. */
public final class Downloader {

    private static final int MAX_REDIRECTS = 5;

    /** Told the size, then the bytes so far; its answer true cancels the download. */
    public interface ProgressCallback {
        /** How many bytes pass between two progress reports. */
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        boolean reportProgress(long progressBytes);
    }

    /**
     * Writes the URL's content to the file. It is written beside it first and moved in place
     * once whole, so a cancelled or failed download leaves no file. A content type among the
     * unacceptable ones, or an HTTP error, throws IOException.
     */
    public static void download(String url, File out, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = open(url, acceptHeader);
        File part = new File(out.getPath() + ".part");
        try {
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                for (String unacceptable : unacceptableMimeTypes) {
                    // This is a prefix match, so "text/html; charset=utf-8" is caught by an entry
                    // "text/html"; only the content type is lowered, so entries must be given in
                    // lower case to match.
                    if (type.toLowerCase().startsWith(unacceptable)) {
                        throw new IOException("Unacceptable content type " + type + " at " + url);
                    }
                }
            }
            long total = connection.getContentLengthLong();
            // A missing length comes back as -1 and is reported as 0.
            callback.setTotalBytes(Math.max(total, 0));
            long done = 0;
            long reported = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream file = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    file.write(buffer, 0, n);
                    done += n;
                    // With a buffer size of 65536, a report comes after 64 KiB or more have been
                    // read since the last one, not after every 8192-byte chunk.
                    if (done - reported >= callback.getBufferSize()) {
                        reported = done;
                        cancelled = callback.reportProgress(done);
                    }
                }
            }
            // One last report with the full count lets the callback see the end and still cancel
            // before the file is moved in.
            if (cancelled || callback.reportProgress(done)) {
                return;
            }
            if (!part.renameTo(out)) {
                throw new IOException("Cannot write " + out);
            }
        } finally {
            // After a successful rename the part file is gone, so this delete matters only on
            // cancel or failure.
            part.delete();
            connection.disconnect();
        }
    }

    /** Connects, following redirects, also from http to https. */
    private static HttpURLConnection open(String url, String acceptHeader) throws IOException {
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // A 3xx is followed while fewer than five redirects have been taken, with Location
            // resolved against the current URL so relative targets work; past the limit, a further
            // 3xx is returned as the connection.
            if (code >= 300 && code < 400 && redirects < MAX_REDIRECTS) {
                url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
                connection.disconnect();
            } else if (code >= 400) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            } else {
                return connection;
            }
        }
    }
}

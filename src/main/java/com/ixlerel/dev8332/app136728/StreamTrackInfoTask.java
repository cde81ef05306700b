/*
 * Fetches the status page in the background, parses its comma-separated body into a StreamStatus
 * and hands that to the listener on the main thread. On any failure it records a code in errorCode
 * and returns null. onPostExecute then reports the code through onError before giving the listener
 * the empty status.
 */
package com.ixlerel.dev8332.app136728;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, /7.html on the stream's server: "current
 * listeners, status, peak, maximum, unique listeners, bitrate, song title".
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

    /** The page's status, or the failure: -1 a page that is not a status page, -3 no page, -2 no answer. */
    public interface ItemLoadListener {
        void onLoaded(StreamStatus result);

        /** Listeners that keep no record of failing pages ignore it. */
        default void onError(String url, int code) {
        }
    }

    private final ItemLoadListener listener;
    private String url;
    private int errorCode;

    public StreamTrackInfoTask(ItemLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        // Kept so that onError can report which stream failed.
        url = uris[0];
        try {
            URL statusPage = new URL(new URL(url), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // SHOUTcast servers answer 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // A cancelled read stops early; AsyncTask then calls onCancelled instead of
                    // onPostExecute, so the partial page reaches no listener.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        page.write(buffer, 0, n);
                    }
                }
                return parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -2;
            return null;
        }
    }

    private StreamStatus parse(String page) {
        // Tags are stripped and at most seven fields are split off, so commas in the song title
        // stay: "<body>3,1,9,50,5,128,Band - Song, Live</body>" gives the title "Band - Song,
        // Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            StreamStatus result = new StreamStatus();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            errorCode = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            listener.onError(url, errorCode);
            listener.onLoaded(StreamStatus.empty());
        } else {
            listener.onLoaded((StreamStatus) result);
        }
    }
}

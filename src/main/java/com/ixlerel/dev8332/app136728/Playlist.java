/*
 * Holds an ordered list of AudioItems with a current index, and moves that index as playback
 * advances according to the repeat, shuffle and advance modes. A PlaylistExpander gathers the
 * metadata and tracks, reading any RSS feed named in the arrays, and build() copies them into a
 * Playlist. PlaylistLoader writes a Playlist as JSON to the app's private files and rebuilds one
 * from it through an expander. Both helpers keep a volatile state that another thread may set to
 * cancelled. Their finishing steps never overwrite a cancellation.
 */
package com.ixlerel.dev8332.app136728;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracks of one screen, the current one among them, and how playback moves through them.
 * Built by a PlaylistExpander; saved and loaded as JSON by a PlaylistLoader.
 */
public class Playlist {

    /**
     * These enums are saved to JSON by name and read back with valueOf, so renaming a constant
     * makes earlier saved files fail to load.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /** Why playback moves on: by itself at a track's end, or because the user asked. */
    public enum AdvanceType {AUTOMATIC, MANUAL}

    /** The class name of the screen the playlist belongs to. */
    public final String id;
    public final String title;
    /** The asset folder of the tracks, or null. */
    public final String folder;
    public final String author;
    public final String description;
    public final String imageUrl;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /** MANUAL playlists do not go on to the next track by themselves. */
    public final AdvanceType advanceType;
    /**
     * PlaylistLoader neither saves nor restores this field, so a loaded playlist always starts
     * Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Reordered in place by shuffle; build and the loader each pass in a list of their own.
     */
    private final List<AudioItem> items;
    /**
     * setCurrentIndex stores any value unchecked, so readers guard with isValidIndex.
     */
    private int currentIndex = -1;

    /**
     * The expander's fields are copied once, so later changes to the expander do not reach the
     * playlist.
     */
    private Playlist(PlaylistExpander from, List<AudioItem> items) {
        id = from.id;
        title = from.title;
        folder = from.folder;
        author = from.author;
        description = from.description;
        imageUrl = from.imageUrl;
        repeatMode = from.repeatMode;
        shuffleMode = from.shuffleMode;
        advanceType = from.advanceType;
        this.items = items;
    }

    /**
     * Whether the arrays name a network source. Such a playlist can change, so it is expanded by
     * its manager and kept in a file; one of the app's own files only is built in place.
     */
    public static boolean isExpandable(Context context, int typesArrayResId, int filesArrayResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayResId);
        String[] files = resources.getStringArray(filesArrayResId);
        // The loop walks only as far as the shorter array, and the first remote pair answers true.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A throwaway item with empty title and description is built only to ask isRemote.
            if (new AudioItem(files[i], "", "", AudioItem.Type.parse(types[i], files[i])).isRemote()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** Null when no track stands at the index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * There is no range check, so an index outside 0..size()-1 throws, unlike getItem.
     */
    public String getUri(int index) {
        return items.get(index).uri;
    }

    /** -1 when no track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is excluded so that having no selection never counts as a match.
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // The current item is found again with List.indexOf after the reorder; for example, a
        // current track at 0 may end up at 3.
        currentIndex = current == null ? -1 : items.indexOf(current);
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // Lists of different lengths differ without comparing any items.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Items are compared position by position, so the same tracks in another order do not
            // match.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A version of the same playlist: it has the same id. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even the playlist itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks. */
    public boolean isEqualTo(Object other) {
        // Both the id and the track order must match, so a feed reloaded with one new episode is
        // the same playlist but not equal.
        return other instanceof Playlist && isSameAs((Playlist) other) && hasSameOrder((Playlist) other);
    }

    /** The index of the item itself, else of the first item with its uri; -1 when absent. */
    public int indexOf(AudioItem item) {
        int index = items.indexOf(item);
        // When the exact object is absent, a different item with the same uri, such as one rebuilt
        // from JSON, is still found; a null item returns -1.
        return index != -1 || item == null ? index : indexOfUri(item.uri);
    }

    /**
     * This is a linear search, and with duplicate uris the first one wins.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track after the current one. At a track's end (AUTOMATIC) the repeat mode
     * decides: ONE_TRACK stays, ALL_TRACKS wraps around, OFF stops at the last track; a MANUAL
     * playlist does not move by itself. The user (MANUAL) always moves on, wrapping around.
     * Returns whether there is a track to play.
     */
    public boolean next(AdvanceType why) {
        if (items.isEmpty()) {
            return false;
        }
        if (why == AdvanceType.AUTOMATIC) {
            if (advanceType == AdvanceType.MANUAL) {
                return false;
            }
            // ONE_TRACK returns true without moving, so the same track replays; with no valid
            // current track it goes on to pick the next.
            if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
                return true;
            }
            // With 5 tracks and current 4, OFF returns false and leaves the index at 4, while
            // ALL_TRACKS falls through and wraps to 0.
            if (currentIndex >= items.size() - 1 && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
        }
        // From -1 this gives 0, so the first advance starts at the first track; a user skip from
        // the last track wraps to 0 whatever the repeat mode.
        currentIndex = (currentIndex + 1) % items.size();
        return true;
    }

    /** Moves to the track before the current one, from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Both -1 and 0 go to the last track (with 5 tracks, 0 becomes 4), and the repeat mode is
        // not consulted.
        currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        return true;
    }

    /**
     * Saves a playlist to a JSON file in the app's files and loads it back. One loader does one
     * of the two; its state may be set to CANCELLED from another thread while it runs.
     */
    public static class PlaylistLoader {

        /**
         * A loader is PENDING until load or save starts; once CANCELLED is set, finish never
         * changes it.
         */
        public enum LoadState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * The field is public so another thread can set CANCELLED, and volatile so the running
         * thread sees it at its next check.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * Needed by save, and set only by the one-argument constructor.
         */
        private Playlist playlist;
        /**
         * The parsed file kept by load; getPlaylist builds from it on demand, so it can be called
         * more than once.
         */
        private JSONObject loaded;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before starting reads nothing and stays CANCELLED.
            if (!start()) {
                return;
            }
            // Only JSONException is caught here; an IOException, including FileNotFoundException,
            // reaches the caller with the state still RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel ends the read loop; whatever the parse below then does, finish keeps
                // CANCELLED and getPlaylist returns null.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                // The bytes are decoded as UTF-8, matching how save writes them, and a missing
                // timestamp throws JSONException and marks the load FAILED.
                loaded = new JSONObject(bytes.toString("UTF-8"));
                timestamp = loaded.getLong("timestamp");
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
            }
        }

        /** The playlist that was loaded, or null. */
        public Playlist getPlaylist(Context context) {
            // Null also comes after a failed or cancelled load, so callers need check only for
            // null.
            if (loaded == null || hasFailed() || isCancelled()) {
                return null;
            }
            try {
                // id and the three mode names are required; the text fields are optional and come
                // back null when absent, because save's putOpt leaves null texts out.
                PlaylistExpander expander = new PlaylistExpander(loaded.getString("id"), loaded.optString("title", null));
                expander.folder = loaded.optString("folder", null);
                expander.author = loaded.optString("author", null);
                expander.description = loaded.optString("description", null);
                expander.imageUrl = loaded.optString("imageUrl", null);
                expander.repeatMode = RepeatMode.valueOf(loaded.getString("repeatMode"));
                expander.shuffleMode = ShuffleMode.valueOf(loaded.getString("shuffleMode"));
                expander.advanceType = AdvanceType.valueOf(loaded.getString("advanceType"));
                JSONArray array = loaded.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    items.add(AudioItem.fromJson(array.getJSONObject(i)));
                }
                Playlist result = new Playlist(expander, items);
                // The saved index is restored as it is, even -1, without checking it against the
                // item count.
                result.currentIndex = loaded.getInt("currentIndex");
                return result;
            } catch (JSONException e) {
                // A malformed entry marks the loader FAILED, so later calls return null at once.
                state = LoadState.FAILED;
                return null;
            }
        }

        /** Writes the playlist with the time of saving, unless cancelled first. */
        public void save(Context context, String filename) throws IOException {
            // A save cancelled before it starts writes nothing.
            if (!start()) {
                return;
            }
            String text;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(item.toJson());
                }
                // The timestamp is the moment of saving, which load reads back; currentIndex and
                // the modes are saved so a reload resumes in place.
                text = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
                        .putOpt("title", playlist.title).putOpt("folder", playlist.folder)
                        .putOpt("author", playlist.author).putOpt("description", playlist.description)
                        .putOpt("imageUrl", playlist.imageUrl).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("advanceType", playlist.advanceType.name())
                        .put("currentIndex", playlist.currentIndex).put("items", array).toString();
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            }
            // Checked again after the text is built, so a cancel during serialisation writes
            // nothing; once writing starts, it runs to the end.
            if (isCancelled()) {
                return;
            }
            // MODE_PRIVATE replaces any earlier file of the same name rather than appending to it.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            // finish leaves CANCELLED in place, so a save cancelled during the write still reads
            // as cancelled although the file was written.
            finish(LoadState.DONE);
        }

        /**
         * Any state other than CANCELLED, including DONE or FAILED from an earlier call, goes back
         * to RUNNING, so a loader can run again.
         */
        private synchronized boolean start() {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        /**
         * CANCELLED is never replaced, so a cancel wins over the outcome even when no check inside
         * the work noticed it.
         */
        private synchronized void finish(LoadState end) {
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist: a screen sets the id, folder and modes, then adds the tracks of its
     * resource arrays; a manager expands the arrays, reading each feed they name into its
     * episodes. cancel() may be called from another thread while expand() runs.
     */
    public static class PlaylistExpander {

        /**
         * Kept private; outside callers see it only through the is methods, while build reads
         * FAILED directly.
         */
        private enum ExpandState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        public String id;
        public String title;
        public String folder;
        public String author;
        public String description;
        public String imageUrl;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public AdvanceType advanceType = AdvanceType.AUTOMATIC;

        /**
         * Appended to by fromResources, expand and readFeed in call order; build hands out a copy,
         * so later adds do not change built playlists.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Set by cancel from another thread; volatile so the loops in expand and readFeed see it
         * at their next check.
         */
        private volatile ExpandState state = ExpandState.PENDING;

        public PlaylistExpander(Context context) {
        }

        /**
         * isSameAs compares the id, so two expansions of one screen need the same id to count as
         * the same playlist.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the four parallel arrays, as they are. */
        public PlaylistExpander fromResources(Context context, int filesArrayResId, int titlesArrayResId,
                                              int descriptionsArrayResId, int typesArrayResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayResId);
            String[] titles = resources.getStringArray(titlesArrayResId);
            String[] descriptions = resources.getStringArray(descriptionsArrayResId);
            String[] types = resources.getStringArray(typesArrayResId);
            // The loop is bounded by the files array, so the other three arrays must be at least
            // as long; feeds are not read here and stay single items.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i], files[i])));
            }
            return this;
        }

        /** Adds the tracks of the arrays; a feed among them adds its episodes instead. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The check and the switch to RUNNING happen under the lock that cancel takes, so a
            // cancel cannot fall between them and be overwritten.
            synchronized (this) {
                if (state == ExpandState.CANCELLED) {
                    return this;
                }
                state = ExpandState.RUNNING;
            }
            // Cancellation is checked before each entry, and items added so far stay in the list.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.parse(types[i], files[i]);
                // An expandable entry is read as a feed, and its own title and description are not
                // used.
                if (type.isExpandable()) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // Only RUNNING becomes FAILED, so an earlier cancel is kept; the first
                        // failed feed stops the loop, and later entries are skipped.
                        synchronized (this) {
                            if (state == ExpandState.RUNNING) {
                                state = ExpandState.FAILED;
                            }
                        }
                        break;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // DONE is set only from RUNNING, leaving FAILED and CANCELLED as they are.
            synchronized (this) {
                if (state == ExpandState.RUNNING) {
                    state = ExpandState.DONE;
                }
            }
            return this;
        }

        /** The playlist, or null when a feed could not be read. */
        public Playlist build() {
            // A cancelled expander still builds, with the tracks added before the cancel; calling
            // build without expand gives the fromResources tracks.
            return state == ExpandState.FAILED ? null : new Playlist(this, new ArrayList<>(items));
        }

        /** Adds the episodes of an RSS feed, and takes the feed's author, description and image. */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            // Unlike Downloader, this keeps the connection's default redirect handling and sends
            // no Accept header.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed names keep their prefix, so tags are matched as
                // literal strings such as itunes:author.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect it from the stream.
                parser.setInput(in, null);
                Map<String, String> fields = new HashMap<>();
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                     event = parser.next()) {
                    // The name is read before any next() below, so it names the tag this event
                    // belongs to.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        inItem = true;
                        fields.clear();
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(name)) {
                        // Only the url attribute is kept, stored under the key "enclosure" among
                        // the item's fields.
                        fields.put("enclosure", parser.getAttributeValue(null, "url"));
                    } else if (event == XmlPullParser.START_TAG && "itunes:image".equals(name) && !inItem) {
                        // Outside items, the itunes:image href sets the feed image, and a later
                        // channel-level url element may replace it.
                        imageUrl = parser.getAttributeValue(null, "href");
                    } else if (event == XmlPullParser.START_TAG) {
                        // Moves one event ahead to take the trimmed text; when the next event is
                        // not text, as for an empty element, the value is "".
                        String text = parser.next() == XmlPullParser.TEXT ? parser.getText().trim() : "";
                        if (inItem) {
                            // Inside an item every element is stored by its prefixed name, and a
                            // later element of the same name replaces the earlier one.
                            fields.put(name, text);
                        } else if ("description".equals(name)) {
                            description = text;
                        } else if ("itunes:author".equals(name)) {
                            author = text;
                        } else if ("url".equals(name)) {
                            // Any url element outside an item, such as the one in an RSS image,
                            // sets the feed image.
                            imageUrl = text;
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        // An item without an enclosure URL is dropped, since there is nothing to
                        // play.
                        if (fields.get("enclosure") != null) {
                            // Missing fields become "" through value, the feed title or "" goes
                            // with each episode, and the duration text becomes seconds.
                            items.add(new AudioItem(fields.get("enclosure"), value(fields, "title"),
                                    value(fields, "description"), AudioItem.Type.REMOTE, value(fields, "itunes:author"),
                                    title == null ? "" : title, value(fields, "pubDate"), value(fields, "pubDate"),
                                    seconds(value(fields, "itunes:duration"))));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Turns an absent field into "", so these AudioItem arguments are never null.
         */
        private static String value(Map<String, String> fields, String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }

        /** Seconds from an itunes:duration of "s", "m:ss" or "h:mm:ss"; 0 when there is none. */
        private static int seconds(String duration) {
            int seconds = 0;
            try {
                // Each part multiplies the running total by 60 before adding, so "1:02:03" gives
                // (1*60+2)*60+3 = 3723 and "90" gives 90.
                for (String part : duration.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // Any non-numeric part, including the "" of a missing duration, gives 0 rather
                // than a partial sum.
                return 0;
            }
            return seconds;
        }

        /**
         * Takes the same lock as expand's state changes, so a cancel is never overwritten by
         * RUNNING, DONE or FAILED.
         */
        public synchronized void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpandState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpandState.RUNNING;
        }
    }
}

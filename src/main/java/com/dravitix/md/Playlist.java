/*
 * Keeps the AudioItem tracks, the index of the current one and a separate int permutation. next
 * and previous walk that permutation in shuffle mode and the plain list order otherwise. The
 * current index never depends on the permutation, so redrawing it leaves the playing track where
 * it is. PlaylistBuilder collects tracks from string arrays and copies its fields into a new
 * Playlist. PlaylistLoader writes a Playlist's fields and tracks to a JSON file in private app
 * storage and rebuilds a Playlist from such a file, but it keeps neither the current track nor the
 * shuffle order.
 */
package com.dravitix.md;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks, with its current track and its shuffle and repeat modes. In shuffle
 * mode the tracks keep their places and only the order they are played in is shuffled.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: the user asked for it, or the current track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * isSamePlaylist compares this; a null id never matches anything.
     */
    public String id;
    public String name;
    /** The asset folder that asset tracks' paths are relative to. */
    public String folder;
    public PlaylistSource source;
    /**
     * Read by PlaylistAdapter to choose the pause or play mark for the current row.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public String description;
    public String author;
    public String version;
    public String artwork;
    public String genre;
    public String category;
    public String metadata;
    public String extras;
    public String options;
    public String properties;
    public String settings;

    /**
     * order is sized from this list once, in the constructor, so the list must keep its size for
     * this object's life or order and items would disagree.
     */
    private final List<AudioItem> items;
    /** The play order in shuffle mode: a permutation of the item indices. */
    private int[] order;
    /**
     * Either -1, meaning no current track, or a valid index; setCurrentIndex keeps it that way.
     */
    private int currentIndex = -1;

    /**
     * Starts from the identity order 0, 1, 2 and so on, so shuffle mode follows the list order
     * until shuffle() is called.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when one of the tracks changes over time (a remote track or a live stream), so the
     * list is expanded by the playlist manager and saved rather than built straight from the
     * arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(trackTypesRes);
        // Only rows present in both arrays are checked, so extra types or files beyond the shorter
        // array are ignored.
        int count = Math.min(types.length, r.getStringArray(trackFilesRes).length);
        for (int i = 0; i < count; i++) {
            // An unknown type name makes trackType throw IllegalArgumentException out of this
            // method.
            if (trackType(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Called before a playlist is handed to the service; there is nothing to check yet. */
    public static void checkState() {
    }

    static AudioItem.TrackType trackType(String type) {
        // Trimming and upper-casing with Locale.US makes " asset " read as ASSET whatever the
        // device language; a name that matches no constant throws IllegalArgumentException.
        return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null for -1 or any out-of-range index, so getCurrentItem is null while there is
        // no current track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track to -1 rather than throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check means no position is current while nothing is current, even if -1 were
        // passed in.
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri skips the loop and gives -1.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track after the current one in play order and returns its index, or -1 at the
     * end of a list that does not repeat. A track that ends while repeating one track is played
     * again.
     */
    public int next(AdvanceReason reason) {
        // An empty list has no track to move to, whatever the modes.
        if (items.isEmpty()) {
            return -1;
        }
        // With no current track, the first step of the play order is chosen, whatever the reason
        // or repeat mode.
        if (currentIndex == -1) {
            currentIndex = trackAt(0);
            return currentIndex;
        }
        // Repeating one track only holds when the track ended; a manual next still moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED) {
            return currentIndex;
        }
        // In shuffle mode with order [2,0,3,1] and current track 0, playPosition is 1, so step 2
        // and order[2] = 3 is next.
        int step = playPosition() + 1;
        if (step >= order.length) {
            // Past the last step, an ended track with repeat off returns -1 and leaves
            // currentIndex on the last track. A manual next, or any repeat mode, wraps to step 0.
            // With 4 tracks in sequence and current 3, step 4 ≥ 4, so TRACK_ENDED with OFF gives
            // -1 and MANUAL gives 0.
            if (repeatMode == RepeatMode.OFF && reason == AdvanceReason.TRACK_ENDED) {
                return -1;
            }
            step = 0;
        }
        currentIndex = trackAt(step);
        return currentIndex;
    }

    /** Moves to the track before the current one in play order, wrapping round to the last. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With no current track, the first step is chosen. Otherwise it takes the step before the
        // current one, and -1 wraps to the last step: with order [2,0,3,1] and current 2, position
        // 0 becomes -1, then order[3] = 1.
        int step = currentIndex == -1 ? 0 : playPosition() - 1;
        currentIndex = trackAt(step < 0 ? order.length - 1 : step);
        return currentIndex;
    }

    /** The track at a step of the play order: the list order unless shuffling. */
    private int trackAt(int step) {
        // In sequential mode the step is the list index itself, whatever order holds.
        return shuffleMode == ShuffleMode.SEQUENTIAL ? step : order[step];
    }

    /**
     * Finds where the current track sits in the play order. In shuffle mode this is a linear
     * search of order, and -1 when it is absent, which next turns into step 0.
     */
    private int playPosition() {
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            return currentIndex;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /** Draws a new play order for shuffle mode. */
    public void shuffle() {
        // Collections.shuffle uses its own default source of randomness, so each call draws a new
        // permutation of 0 to size-1.
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        // currentIndex is not touched, so the playing track carries on and next continues from
        // wherever that track now sits in the new order.
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /** The same playlist, perhaps another copy of it: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** This very object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The other playlist holds the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // order is compared in sequential mode too, where it still holds any permutation drawn
        // earlier, so two equal lists can differ here.
        if (other == null || other.size() != size() || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared position by position with AudioItem.isSameAs.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Builds a playlist from a screen's resource arrays, or from string arrays in a manager. */
    public static class PlaylistBuilder {
        /**
         * PENDING until the first addTracks, RUNNING while tracks are added, DONE after build, and
         * CANCELLED once cancel is called.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        /** The asset folder; it becomes the playlist's folder. */
        public String path;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String version;
        public String artwork;
        public String genre;
        public String category;
        public String metadata;
        public String extras;
        public String options;
        public String properties;
        public String settings;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel from another thread is seen by the addTracks loop on its next
         * check.
         */
        private volatile State state = State.PENDING;

        /**
         * Nothing is kept from the context; id and name stay null until set.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Each array is read in full; titles, descriptions and types may be shorter than files.
         */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int trackTypes) {
            Resources r = context.getResources();
            return addTracks(r.getStringArray(files), r.getStringArray(titles), r.getStringArray(descriptions), r.getStringArray(trackTypes));
        }

        /** Adds one track per file; stops early when cancelled. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING; a cancelled or finished builder keeps
            // its state.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Cancellation is checked before each track, so tracks already added stay in the list.
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                // The type array must cover every file: a missing entry becomes "" and trackType
                // throws on it.
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), trackType(at(trackTypes, i))));
            }
            return this;
        }

        private static String at(String[] values, int i) {
            // A missing title or description becomes "".
            return i < values.length ? values[i] : "";
        }

        public Playlist build() {
            // Building after cancel still returns a playlist with the tracks added so far, and the
            // state stays CANCELLED.
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            // The list is copied, so later addTracks calls do not change a playlist that is
            // already built.
            Playlist pl = new Playlist(new ArrayList<>(items));
            pl.id = id;
            pl.name = name;
            pl.folder = path;
            pl.source = source;
            pl.shuffleMode = shuffleMode;
            pl.repeatMode = repeatMode;
            pl.description = description;
            pl.author = author;
            pl.version = version;
            pl.artwork = artwork;
            pl.genre = genre;
            pl.category = category;
            pl.metadata = metadata;
            pl.extras = extras;
            pl.options = options;
            pl.properties = properties;
            pl.settings = settings;
            return pl;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /** Reads and writes a playlist file, as JSON, in the app's private files. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a cancel set from another thread is seen by the read loop and by save's
         * check.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in epoch milliseconds. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            // getFileStreamPath resolves the name inside the app's files folder; a missing file
            // raises FileNotFoundException out of this method.
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reading stops at end of stream or as soon as the state is set to CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load returns quietly with json unset and the state still CANCELLED.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                // A missing or non-numeric timestamp throws JSONException here, so the load ends
                // FAILED.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Needs a finished load first. A null json raises NullPointerException, and it becomes an
         * IOException like a missing key or an unknown enum name.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // optString with a null fallback gives null for absent keys; "type" is
                    // required and goes through trackType.
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), trackType(t.getString("type")));
                    item.album = t.optString("album", null);
                    item.artist = t.optString("artist", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                // The rebuilt playlist has no current track and the identity play order, since
                // neither is saved.
                Playlist pl = new Playlist(items);
                pl.id = json.optString("id", null);
                pl.name = json.optString("name", null);
                pl.folder = json.optString("folder", null);
                // source is optional and stays null when absent, which is how save leaves a null
                // source.
                pl.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                // shuffleMode and repeatMode are required; a missing key or unknown name ends in
                // IOException.
                pl.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                pl.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                pl.description = json.optString("description", null);
                pl.author = json.optString("author", null);
                pl.version = json.optString("version", null);
                pl.artwork = json.optString("artwork", null);
                pl.genre = json.optString("genre", null);
                pl.category = json.optString("category", null);
                pl.metadata = json.optString("metadata", null);
                pl.extras = json.optString("extras", null);
                pl.options = json.optString("options", null);
                pl.properties = json.optString("properties", null);
                pl.settings = json.optString("settings", null);
                return pl;
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Assumes the loader was built with a playlist; pl is dereferenced directly.
            state = LoaderState.SAVING;
            try {
                Playlist pl = playlist;
                JSONObject out = new JSONObject();
                // This is the value load reads back into timestamp.
                out.put("timestamp", System.currentTimeMillis());
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file and optString reads them back as null.
                out.put("id", pl.id);
                out.put("name", pl.name);
                out.put("folder", pl.folder);
                out.put("source", pl.source != null ? pl.source.name() : null);
                out.put("shuffleMode", pl.shuffleMode.name());
                out.put("repeatMode", pl.repeatMode.name());
                out.put("description", pl.description).put("author", pl.author).put("version", pl.version)
                    .put("artwork", pl.artwork).put("genre", pl.genre).put("category", pl.category)
                    .put("metadata", pl.metadata).put("extras", pl.extras).put("options", pl.options)
                    .put("properties", pl.properties).put("settings", pl.settings);
                JSONArray tracks = new JSONArray();
                // pl.items is the outer class's private list, reachable from this nested class.
                for (AudioItem item : pl.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.streamInfo.name())
                        .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                out.put("tracks", tracks);
                // Checked after the JSON is built but before the file is opened, so a cancelled
                // save leaves any existing file as it was.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                // FileOutputStream truncates the file and rewrites it whole; a write error
                // propagates as IOException.
                try (FileOutputStream file = new FileOutputStream(context.getFileStreamPath(filename))) {
                    file.write(out.toString().getBytes("UTF-8"));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            // Covers both directions of file work, loading and saving.
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }
    }
}

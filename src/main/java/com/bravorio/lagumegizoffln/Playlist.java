package com.bravorio.lagumegizoffln;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. It is made by a {@link PlaylistExpander} or from a
 * {@link PlaylistStore} that loaded it.
 */
public class Playlist {

    final String playlistId;
    final String ownerName;
    final String sourceName;
    final String title;
    final String description;
    final String trackType;
    final List<Track> tracks;

    /**
     * Creates the playlist that the specified store loaded.
     *
     * @param store the store that loaded the playlist
     * @param context the context
     */
    Playlist(final PlaylistStore store, final Context context) {
        this(store.playlistId, store.ownerName, store.sourceName, store.title, store.description, store.trackType, store.tracks);
    }

    private Playlist(final String playlistId, final String ownerName, final String sourceName, final String title, final String description, final String trackType, final List<Track> tracks) {
        this.playlistId = playlistId;
        this.ownerName = ownerName;
        this.sourceName = sourceName;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * A track: a file, a title, a description and a track type.
     */
    static class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(final String file, final String title, final String description, final String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * The normalized form of a playlist, kept as JSON in a private app file.
     */
    static class PlaylistStore {

        enum StoreState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile because the playlist manager cancels from the main thread while the store works
         * on the worker thread.
         */
        volatile StoreState state = StoreState.PENDING;
        // When the playlist was saved, in milliseconds since the epoch
        long timestamp;
        private String playlistId;
        private String ownerName;
        private String sourceName;
        private String title;
        private String description;
        private String trackType;
        private final List<Track> tracks = new ArrayList<>();

        /**
         * Creates a store for loading a playlist.
         */
        PlaylistStore() {
        }

        /**
         * Creates a store for saving the specified playlist.
         *
         * @param playlist the playlist to save
         */
        PlaylistStore(final Playlist playlist) {
            playlistId = playlist.playlistId;
            ownerName = playlist.ownerName;
            sourceName = playlist.sourceName;
            title = playlist.title;
            description = playlist.description;
            trackType = playlist.trackType;
            tracks.addAll(playlist.tracks);
        }

        /**
         * Returns whether the load was stopped before it completed.
         *
         * @return {@code true} if the load was cancelled
         */
        boolean hasError() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Loads the playlist from the specified private file. If the file holds no valid playlist,
         * the state becomes FAILED and nothing is thrown.
         *
         * @param context the context
         * @param filename the name of the file
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if the file could not be read
         */
        void load(final Context context, final String filename) throws IOException {
            if (state == StoreState.CANCELLED) {
                return;
            }
            state = StoreState.RUNNING;
            final StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                final char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            }
            try {
                final JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                playlistId = getString(json, "playlistId");
                ownerName = getString(json, "ownerName");
                sourceName = getString(json, "sourceName");
                title = getString(json, "title");
                description = getString(json, "description");
                trackType = getString(json, "trackType");
                final JSONArray array = json.getJSONArray("tracks");
                tracks.clear();
                for (int i = 0; i < array.length(); i++) {
                    if (state == StoreState.CANCELLED) {
                        return;
                    }
                    final JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(getString(track, "file"), getString(track, "title"), getString(track, "description"), getString(track, "trackType")));
                }
            } catch (final JSONException e) {
                state = StoreState.FAILED;
                return;
            }
            if (state != StoreState.CANCELLED) {
                state = StoreState.DONE;
            }
        }

        /**
         * Saves the playlist to the specified private file, with the current time as its
         * timestamp.
         *
         * @param context the context
         * @param filename the name of the file
         * @throws IOException if the file could not be written
         */
        void save(final Context context, final String filename) throws IOException {
            state = StoreState.RUNNING;
            timestamp = System.currentTimeMillis();
            final String text;
            try {
                final JSONArray array = new JSONArray();
                for (final Track track : tracks) {
                    array.put(new JSONObject()
                            .put("file", orNull(track.file))
                            .put("title", orNull(track.title))
                            .put("description", orNull(track.description))
                            .put("trackType", orNull(track.trackType)));
                }
                text = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("playlistId", orNull(playlistId))
                        .put("ownerName", orNull(ownerName))
                        .put("sourceName", orNull(sourceName))
                        .put("title", orNull(title))
                        .put("description", orNull(description))
                        .put("trackType", orNull(trackType))
                        .put("tracks", array)
                        .toString();
            } catch (final JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                writer.write(text);
            }
            state = StoreState.DONE;
        }

        // null is kept as JSON null, because put removes a key whose value is null
        private static Object orNull(final String value) {
            return value == null ? JSONObject.NULL : value;
        }

        private static String getString(final JSONObject json, final String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist from its metadata and the tracks added to it.
     */
    static class PlaylistExpander {

        enum ExpandState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Volatile because the playlist manager cancels from the main thread while the expander
         * works on the worker thread.
         */
        volatile ExpandState state = ExpandState.PENDING;
        // Kept apart from state, so that a state change cannot undo a cancel
        private volatile boolean cancelled;
        private final String playlistId;
        private final String ownerName;
        String sourceName;
        String title;
        String description;
        String trackType;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(final String playlistId, final String ownerName) {
            this.playlistId = playlistId;
            this.ownerName = ownerName;
        }

        void cancel() {
            cancelled = true;
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Adds a track for each file, unless cancelled. A shorter array gives empty values.
         *
         * @return this expander
         */
        PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            setState(ExpandState.RUNNING);
            for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                tracks.add(new Track(files[i], item(titles, i), item(descriptions, i), item(trackTypes, i)));
            }
            return this;
        }

        /**
         * Returns the playlist.
         *
         * @return the playlist
         */
        Playlist build() {
            setState(ExpandState.DONE);
            return new Playlist(playlistId, ownerName, sourceName, title, description, trackType, tracks);
        }

        private void setState(final ExpandState newState) {
            state = newState;
            if (cancelled) {
                state = ExpandState.CANCELLED;
            }
        }

        private static String item(final String[] array, final int index) {
            return array != null && index < array.length && array[index] != null ? array[index] : "";
        }
    }
}

package com.miletia.cricketssounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A playlist and its tracks. */
public class Playlist {

    final String id;
    final String source;
    String title;
    String category;
    String description;
    String artwork;
    final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String source) {
        this.id = id;
        this.source = source;
    }

    /** Makes the playlist from a file that was read. */
    Playlist(PlaylistFile file, Context context) {
        this(file.content.optString("id"), file.content.optString("source"));
        title = file.content.optString("title");
        category = file.content.optString("category");
        description = file.content.optString("description");
        artwork = file.content.optString("artwork");
        JSONArray array = file.content.optJSONArray("tracks");
        for (int i = 0; i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("trackType")));
        }
    }

    static class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /** A playlist file of the app, read or written as JSON with the time it was written. */
    static class PlaylistFile {
        enum FileState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        volatile FileState state = FileState.PENDING;
        long timestampMillis;
        private Playlist playlist;
        private JSONObject content;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** Reads the file; a cancel stops the read, and content that is not a playlist ends FAILED. */
        void read(Context context, String filename) throws IOException {
            if (state == FileState.PENDING) state = FileState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    text.append(line).append('\n');
                }
            }
            if (isCancelled()) return;
            try {
                content = new JSONObject(text.toString());
                timestampMillis = content.getLong("timestampMillis");
                content.getJSONArray("tracks");
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
            }
        }

        void write(Context context, String filename) throws IOException {
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                timestampMillis = System.currentTimeMillis();
                content = new JSONObject().put("id", playlist.id).put("source", playlist.source)
                        .put("title", playlist.title).put("category", playlist.category)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("tracks", array).put("timestampMillis", timestampMillis);
                out.write(content.toString().getBytes(StandardCharsets.UTF_8));
                state = FileState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /** Builds a playlist from string arrays of files, titles, descriptions and track types. */
    static class PlaylistBuilder {
        enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpandState state = ExpandState.PENDING;
        String title;
        String category;
        String description;
        String artwork;
        private final Playlist playlist;

        PlaylistBuilder(String id, String source) {
            playlist = new Playlist(id, source);
        }

        /** Adds one track per file; the other arrays give each track's title, description and type. */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == ExpandState.PENDING) state = ExpandState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /** The playlist, or null once cancelled. */
        Playlist build() {
            if (isCancelled()) return null;
            playlist.title = title;
            playlist.category = category;
            playlist.description = description;
            playlist.artwork = artwork;
            state = ExpandState.DONE;
            return playlist;
        }
    }
}

/*
 * Holds an ordered list of AudioItems with a current index (-1 when there is none) and moves
 * through it according to the repeat mode. PlaylistExpander builds a Playlist from index-matched
 * resource arrays, fetching M3U or PLS files over HTTP for tracks of type PLAYLIST.
 * PlaylistFileStore writes a playlist to and reads it from one JSON object in private app storage.
 * Both helpers track their progress with StoreState, and a CANCELLED set during the work is never
 * overwritten by the final state.
 */
package com.jaldelio.abuchaarikhwan;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current position, its shuffle and repeat modes, and the
 * activity that owns it.
 */
public class Playlist {

    public enum PlaylistMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlaylistSource {AUTOMATIC}

    /**
     * MANUAL is a press of next; TRACK_ENDED is the player reaching the end of a track.
     */
    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    public String id = "";
    public String name = "";
    /** Asset sub-folder of the asset tracks; empty for the assets' root. */
    public String folder = "";
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /**
     * Setting this does not reorder the items; only shuffle() does.
     */
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String activityClassName = "";
    /**
     * toJson does not write this, so a loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex only accepts valid indexes, so it can only return
     * to -1 through a builder or load.
     */
    private int currentIndex = -1;

    /**
     * True when one of the track types is a playlist, whose tracks are only known once its
     * file has been fetched and expanded.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // The loop stops at the shorter array. Example: with 3 types and 2 files, the third type
        // is not checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromString(types[i]) == TrackType.PLAYLIST) return true;
        }
        return false;
    }

    /**
     * Called before playlists are compared; the comparisons need no preparation.
     */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index is ignored and the old position is kept.
        if (isValidIndex(index)) currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOfItem(AudioItem item) {
        // Matching follows AudioItem's equals, and the first match wins.
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact, case-sensitive comparison; the first matching position is returned.
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /**
     * Moves to the next track. A track that ended is played again under ONE_TRACK; past the last
     * track the list starts over only under ALL_TRACKS. Returns false when there is no next track.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // The index is kept and true is returned so the same track replays; a MANUAL press under
        // ONE_TRACK still advances.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) return true;
        // Example with 3 items at index 2: ALL_TRACKS wraps to 0, and OFF returns false with the
        // index left at 2. From -1 the list moves to 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track; before the first it goes to the last only under ALL_TRACKS.
     */
    public void moveToPrevious() {
        if (items.isEmpty()) return;
        // From index 0 or -1: ALL_TRACKS goes to the last track, and any other mode stays at or
        // moves to 0.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    /**
     * Puts the tracks in a random order; the current track stays current.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // The current item is found again after shuffling so the index follows it; with no current
        // item the index is left as it was.
        if (current != null) currentIndex = items.indexOf(current);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only the ids are compared, not the tracks.
        return other != null && id.equals(other.id);
    }

    public boolean isSameOrder(Playlist other) {
        // The lengths must match, then each position must hold the same track by isSameTrack.
        if (other == null || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) return false;
        }
        return true;
    }

    /**
     * Builds a playlist from the four index-matched track arrays; a track of type playlist is
     * fetched and each stream it names becomes a live track.
     */
    public static class PlaylistExpander {
        public String id = "";
        public String name = "";
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName = "";

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, so a cancel() from another thread is seen by the expand loop before its next
         * track.
         */
        private volatile PlaylistFileStore.StoreState state = PlaylistFileStore.StoreState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander loadTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return expand(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING; an expander already cancelled runs no iteration.
            if (state == PlaylistFileStore.StoreState.PENDING) state = PlaylistFileStore.StoreState.RUNNING;
            // titles, descriptions and types must each be at least as long as files, or the
            // indexing throws.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                TrackType type = TrackType.fromString(types[i]);
                if (type != TrackType.PLAYLIST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    // Each stream URL becomes a LIVE item with the playlist entry's title and
                    // description. Example: a file naming two streams adds two items.
                    for (String stream : fetchStreams(files[i])) {
                        items.add(new AudioItem(stream, titles[i], descriptions[i], TrackType.LIVE));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Expansion stops and build() returns null; the items added so far stay in the
                    // expander.
                    state = PlaylistFileStore.StoreState.FAILED;
                    return this;
                }
            }
            // A cancel during the loop leaves CANCELLED, and build() then still returns the tracks
            // gathered so far.
            if (state == PlaylistFileStore.StoreState.RUNNING) state = PlaylistFileStore.StoreState.DONE;
            return this;
        }

        /**
         * The stream URLs of an M3U file (its non-comment lines) or a PLS file (its FileN=
         * entries).
         */
        private static List<String> fetchStreams(String playlistUrl) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
            List<String> streams = new ArrayList<String>();
            try {
                // A non-200 status becomes an IOException, which expand treats as a failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistUrl);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.matches("(?i)file\\d+=.*")) line = line.substring(line.indexOf('=') + 1).trim();
                    if (line.startsWith("http://") || line.startsWith("https://")) streams.add(line);
                }
            } finally {
                connection.disconnect();
            }
            return streams;
        }

        /**
         * The playlist, or null when a playlist file could not be fetched.
         */
        public Playlist build() {
            // Only FAILED gives null; PENDING, RUNNING and CANCELLED expanders still build.
            if (state == PlaylistFileStore.StoreState.FAILED) return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.source = source;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.items.addAll(items);
            // The new playlist starts at the first track, or at -1 when it is empty.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistFileStore.StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileStore.StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFileStore.StoreState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistFileStore.StoreState.CANCELLED;
        }
    }

    /**
     * Reads or writes a playlist as JSON in the app's private files, with the time it was saved.
     */
    public static class PlaylistFileStore {
        public enum StoreState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Public and volatile so another thread can cancel a load or save in progress.
         */
        public volatile StoreState state = StoreState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Cancellation is checked after each line is read. On cancel the method returns with the
         * previous playlist and timestamp kept and the state left CANCELLED.
         */
        public void load(Context context, String file) throws IOException {
            begin();
            try {
                InputStream in = context.openFileInput(file);
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    // Lines are joined without newlines; toJson writes everything on one line, so
                    // its output parses back unchanged.
                    for (String line; (line = reader.readLine()) != null && !isCancelled(); ) text.append(line);
                } finally {
                    in.close();
                }
                if (isCancelled()) return;
                JSONObject json = new JSONObject(text.toString());
                // A missing key raises JSONException, which marks the store FAILED and is rethrown
                // as an IOException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish(StoreState.DONE);
            } catch (JSONException e) {
                finish(StoreState.FAILED);
                throw new IOException("not a playlist file: " + file, e);
            } catch (IOException e) {
                finish(StoreState.FAILED);
                throw e;
            }
        }

        public void save(Context context, String file) throws IOException {
            begin();
            try {
                // The timestamp is updated before the write, so it changes even when the write
                // fails.
                timestamp = System.currentTimeMillis();
                byte[] data = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                finish(StoreState.DONE);
            } catch (JSONException e) {
                finish(StoreState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(StoreState.FAILED);
                throw e;
            }
        }

        public Playlist toPlaylist(Context context) {
            // Null for a store made with no playlist until a load succeeds.
            return playlist;
        }

        private void begin() {
            // Only PENDING moves to RUNNING; a reused store keeps its last state until finish.
            if (state == StoreState.PENDING) state = StoreState.RUNNING;
        }

        /** A cancel that came in meanwhile stands. */
        private void finish(StoreState end) {
            if (state != StoreState.CANCELLED) state = end;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.toString()));
            }
            return new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                    .put("name", playlist.name).put("folder", playlist.folder)
                    .put("source", playlist.source.name()).put("playlistMode", playlist.playlistMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("activityClassName", playlist.activityClassName)
                    .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.getString("id");
            playlist.name = json.getString("name");
            playlist.folder = json.getString("folder");
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.activityClassName = json.getString("activityClassName");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                playlist.items.add(new AudioItem(track.getString("uri"), track.getString("title"),
                        track.getString("description"), TrackType.fromString(track.getString("type"))));
            }
            // Restored as saved, so a playlist saved with no current track comes back at -1.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }
}

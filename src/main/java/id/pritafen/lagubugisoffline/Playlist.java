package id.pritafen.lagubugisoffline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of {@link AudioItem}s with a current track, a shuffle order and a repeat mode.
 * Built by {@link PlaylistExpander}, stored as a JSON file by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** How the playlist is expanded: AUTOMATIC, by the playlist manager from resource arrays. */
    public enum Type {AUTOMATIC}

    /** MANUAL: the user asked for the next track; AUTOMATIC: the track ended, so repeat decides. */
    public enum Advance {MANUAL, AUTOMATIC}

    /** The playlist's own id, such as "Audio445135/playlist_0". */
    public String playlistId;
    /** Class name of the activity that owns the playlist. */
    public String id;
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String info;
    /** Asset folder of the asset tracks; "" is the assets root. */
    public String folder = "";
    public Type type = Type.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;
    /** Item indexes in shuffled play order, or null until the first shuffle. */
    private int[] order;

    public int getCount() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the item at the index, or null when the index is not valid.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return the uri of the item at the index, or null when the index is not valid.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return the index of the current track, or -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes the track at the index current; an index that is not valid leaves no current track.
     */
    public void setCurrentIndex(int index) {
        // Any index out of range, negative included, gives no current track: 5 on a three-item
        // list leaves -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // isCurrent(-1) is false when there is no current track.
        return currentIndex != -1 && index == currentIndex;
    }

    /**
     * @return the index of the first item that is the same track, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches with AudioItem.isSameAs. A track listed twice gives its first index.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of the first item with the uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals takes null on either side, so a null uri finds the first item with
            // a null uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return true when the other playlist has the same playlist id.
     */
    public boolean isSameAs(Playlist other) {
        // Compares ids only; two playlists with null ids count as the same.
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    /**
     * @return true when the other object is the same playlist holding the same tracks in the
     * same order.
     */
    public boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // The count check comes first, so the loop below never runs past the other list.
        if (!isSameAs(playlist) || playlist.getCount() != getCount()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true when both playlists would shuffle their tracks in the same order.
     */
    public boolean sharesOrderWith(Playlist other) {
        // Two playlists that were never shuffled (order null) compare equal; their tracks are not
        // compared.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        if (currentIndex != -1) {
            // The current track is moved to the front so play goes on from it: current 2 with
            // shuffled [4,2,0,1,3] gives [2,4,0,1,3].
            Collections.swap(indexes, 0, indexes.indexOf(currentIndex));
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track in play order. With AUTOMATIC advance and ONE_TRACK repeat the
     * current track stays; after the last track only ALL_TRACKS starts again from the first.
     *
     * @return the new current index, or -1 at the end, where the current index is left as it was.
     */
    public int next(Advance advance) {
        // Returned before positionOf and indexAt, so an empty list never reaches them.
        if (items.isEmpty()) {
            return -1;
        }
        // Only a track that ended repeats; a MANUAL next moves on even with ONE_TRACK.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        // No current track starts at the first place in play order. Example: order [2,4,0,1,3]
        // with current 4 at place 1 gives place 2, index 0.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
        // Past the last place only ALL_TRACKS wraps to place 0; otherwise -1 and the current track
        // stays.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order; before the first track only ALL_TRACKS goes on
     * from the last.
     *
     * @return the new current index, or -1 at the start, where the current index is left as it was.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With no current track, previous also starts at the first place, not the last.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Wraps to the last place in play order, which is the last index only when not
            // shuffled.
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * The first call in SHUFFLE mode without an order makes one, starting at the current track.
     */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (order == null) {
            shuffle();
        }
        return true;
    }

    /**
     * Maps a track index to its place in play order; unshuffled they are equal. An index not found
     * in order is returned as it is.
     */
    private int positionOf(int index) {
        if (isShuffled()) {
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
        }
        return index;
    }

    /**
     * The inverse of positionOf: a place in play order to a track index.
     */
    private int indexAt(int position) {
        return isShuffled() ? order[position] : position;
    }

    /**
     * @return true when a track of the resource arrays is an M3U playlist, which has to be
     * expanded by a playlist manager.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, so extra entries in either are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // One playlist track is enough to need expanding.
            if (AudioItem.Type.fromTypeName(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before playlists are compared; playlists share no state, so there is nothing to check.
     */
    public static void checkConsistency() {
    }

    /**
     * Builds a {@link Playlist} from track arrays, replacing M3U playlist tracks by their entries
     * when expanding.
     */
    public static class PlaylistExpander {

        /**
         * Compared with the end of the lowercased url path, which holds no query, so
         * "/a/Song.MP3?x=1" counts as audio.
         */
        private static final String[] AUDIO_FILE_EXTENSIONS = {
                ".mp3", ".ogg", ".oga", ".wav", ".m4a", ".aac", ".flac", ".opus", ".wma", ".mid", ".amr"};

        /** Becomes the playlist's {@link Playlist#playlistId}. */
        public String name;
        public Type type = Type.AUTOMATIC;
        /** Becomes the playlist's owner {@link Playlist#id}. */
        public String id;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String artist;
        public String album;
        public String genre;
        public String info;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean expanding;
        private volatile boolean building;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String title) {
            this.name = playlistId;
            this.title = title;
        }

        /**
         * Adds the tracks of the four resource arrays as they are.
         */
        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileNames = resources.getStringArray(files);
            String[] trackTitles = resources.getStringArray(titles);
            String[] trackDescriptions = resources.getStringArray(descriptions);
            String[] trackTypes = resources.getStringArray(types);
            // All four arrays are read at the same index; each must be at least as long as files
            // or this throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < fileNames.length; i++) {
                items.add(new AudioItem(fileNames[i], trackTitles[i], trackDescriptions[i],
                        AudioItem.Type.fromTypeName(trackTypes[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, each M3U playlist track replaced by the entries of the M3U file it
         * points to. An M3U file that cannot be read adds nothing. Stops between tracks once
         * cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Reset in finally, so expanding is false again even when a track throws.
            expanding = true;
            try {
                // Cancel is checked before each track; tracks already added stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.fromTypeName(types[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        try {
                            // The entries go in at the track's place, so list order is kept.
                            readM3u(files[i], titles[i], descriptions[i]);
                        } catch (IOException e) {
                            // A failed M3U is skipped so the other tracks still load.
                            e.printStackTrace();
                        }
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } finally {
                expanding = false;
            }
            return this;
        }

        /**
         * Adds the entries of a remote M3U file. An entry takes the title of its #EXTINF line, or
         * the M3U track's own title; it is a remote file when its path ends in an audio file
         * extension, otherwise a live stream.
         */
        private void readM3u(String location, String m3uTitle, String description) throws IOException {
            URL url = new URL(location);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String entryTitle = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    // "#EXTINF:123,Artist - Title" gives "Artist - Title" as the next entry's
                    // title.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // With no comma there is no title, and the M3U track's own title is used.
                        entryTitle = comma != -1 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative lines resolve against the M3U file's url, so "b.mp3" points
                        // next to the M3U file.
                        URL entry = new URL(url, line);
                        items.add(new AudioItem(entry.toString(),
                                !TextUtils.isEmpty(entryTitle) ? entryTitle : m3uTitle, description,
                                isAudioFile(entry.getPath()) ? AudioItem.Type.REMOTE : AudioItem.Type.LIVE));
                        // A title belongs to one entry only.
                        entryTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static boolean isAudioFile(String path) {
            // Locale.US so the result does not depend on the device locale, where lowercasing "I"
            // can give another letter.
            String lowerPath = path.toLowerCase(Locale.US);
            for (String extension : AUDIO_FILE_EXTENSIONS) {
                if (lowerPath.endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }

        public boolean isExpanding() {
            return expanding;
        }

        public boolean isBuilding() {
            return building;
        }

        /**
         * Stops a running expansion before its next track or M3U entry.
         */
        public void cancel() {
            // Never cleared, so this expander stays cancelled.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * The built playlist gets its own list holding the same item objects; it starts with no
         * current track and no shuffle order.
         */
        public Playlist build() {
            building = true;
            try {
                Playlist playlist = new Playlist();
                playlist.playlistId = name;
                playlist.id = id;
                playlist.title = title;
                playlist.type = type;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.artist = artist;
                playlist.album = album;
                playlist.genre = genre;
                playlist.info = info;
                playlist.items.addAll(items);
                return playlist;
            } finally {
                building = false;
            }
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files directory. The file
     * keeps the time it was saved.
     */
    public static class PlaylistLoader {

        public enum AbortMode {NONE, CANCEL}

        /** Set to CANCEL from another thread to stop a running load. */
        public volatile AbortMode abortMode = AbortMode.NONE;
        /** When the loaded playlist was saved. */
        public long loadedAtMillis;

        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean parsing;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistLoader() {
        }

        /**
         * @param playlist the playlist to save.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the file; once aborted it stops with no playlist and is cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when the file cannot be read or is not a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // Cleared first so that a failed or aborted load leaves no playlist from an earlier
            // load.
            playlist = null;
            loading = true;
            try {
                StringBuilder text = new StringBuilder();
                try (Reader reader = new InputStreamReader(
                        new FileInputStream(new File(context.getFilesDir(), filename)), StandardCharsets.UTF_8)) {
                    char[] buffer = new char[4096];
                    int count;
                    // Abort is checked between reads of up to 4096 chars; text already read is
                    // dropped.
                    while (abortMode != AbortMode.CANCEL && (count = reader.read(buffer)) != -1) {
                        text.append(buffer, 0, count);
                    }
                }
                loading = false;
                parsing = true;
                if (abortMode != AbortMode.CANCEL) {
                    JSONObject json = new JSONObject(text.toString());
                    // A missing timestamp fails the load as not a playlist.
                    long savedAtMillis = json.getLong("timestamp");
                    Playlist loaded = fromJson(json);
                    // Checked again, since an abort during fromJson may leave items out; such a
                    // playlist is not kept.
                    if (abortMode != AbortMode.CANCEL) {
                        loadedAtMillis = savedAtMillis;
                        playlist = loaded;
                    }
                }
                cancelled = abortMode == AbortMode.CANCEL;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException(e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                loading = false;
                parsing = false;
            }
        }

        /**
         * @return the loaded playlist, or null when nothing was loaded.
         */
        public Playlist read(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist to the file with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            String text;
            try {
                // Built before the file is opened, so a JSON failure leaves the old file as it
                // was.
                text = toJson(playlist, System.currentTimeMillis()).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                writer.write(text);
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isParsing() {
            return parsing;
        }

        private static JSONObject toJson(Playlist playlist, long timestampMillis) throws JSONException {
            JSONObject json = new JSONObject();
            // Read back as loadedAtMillis.
            json.put("timestamp", timestampMillis);
            // put with a null value leaves the key out, and optString reads a missing key back as
            // null, so null fields come back as null.
            json.put("playlistId", playlist.playlistId);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("artist", playlist.artist);
            json.put("album", playlist.album);
            json.put("genre", playlist.genre);
            json.put("info", playlist.info);
            json.put("folder", playlist.folder);
            json.put("type", playlist.type.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // currentIndex and order are saved so the place in the shuffle carries over a reload.
            json.put("currentIndex", playlist.currentIndex);
            if (playlist.order != null) {
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                json.put("order", order);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("type", item.type.name());
                itemJson.put("author", item.author);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        /**
         * Stops between items once aborted.
         */
        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.playlistId = optString(json, "playlistId");
            playlist.id = optString(json, "id");
            playlist.title = optString(json, "title");
            playlist.artist = optString(json, "artist");
            playlist.album = optString(json, "album");
            playlist.genre = optString(json, "genre");
            playlist.info = optString(json, "info");
            playlist.folder = optString(json, "folder");
            // valueOf throws IllegalArgumentException on an unknown name, which load reports as an
            // IOException.
            playlist.type = Type.valueOf(json.getString("type"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            // Stops between items once aborted; load then drops the playlist.
            for (int i = 0; i < items.length() && abortMode != AbortMode.CANCEL; i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem item = new AudioItem(optString(itemJson, "uri"), optString(itemJson, "title"),
                        optString(itemJson, "description"), AudioItem.Type.valueOf(itemJson.getString("type")));
                item.author = optString(itemJson, "author");
                item.artist = optString(itemJson, "artist");
                item.album = optString(itemJson, "album");
                item.year = optString(itemJson, "year");
                playlist.items.add(item);
            }
            // Absent means never shuffled, and the first SHUFFLE step makes an order.
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                playlist.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    playlist.order[i] = order.getInt(i);
                }
            }
            // Required; a missing currentIndex fails the load.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }

        /**
         * @return the string, or null when the key is missing or null.
         */
        private static String optString(JSONObject json, String key) throws JSONException {
            // getString would turn a JSON null into the text "null"; isNull is true for a missing
            // key and for null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}

/*
 * Holds an ordered list of audio items with a current index, and moves that index forward or back
 * according to the shuffle and repeat modes. PlaylistBuilder collects the items, either straight
 * from resource arrays or, on a worker thread, by fetching and parsing the M3U or PLS lists named
 * by playlist entries; build() then copies its fields into a new Playlist with the first item
 * current. In SHUFFLE mode navigation walks the order array of item indexes, and falls back to
 * item order whenever that array's length no longer matches the item count. PlaylistLoader writes
 * a Playlist as JSON to app-private storage and reads it back; its state field is public and
 * volatile, so setting it to CANCELLED from another thread stops a load between reads.
 */
package com.belletix.musikrelaksasioffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen with its current track, play order and shuffle/repeat modes.
 * Items keep the order of the arrays; in SHUFFLE mode {@link #next} follows a separate play order.
 */
public class Playlist {

    /**
     * SHUFFLE takes effect only while order has one entry per item; see isShuffled.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK keeps next and previous on a valid current item, ALL_TRACKS wraps at both ends,
     * and OFF stops at the ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * isSamePlaylist compares on this alone; a null id never matches, not even against the same
     * object.
     */
    public String id;
    public String key;
    public String title;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String description, category, artwork, author, options, fileName, metadata, info, extras;
    public String[] types;

    /**
     * Kept in the order the builder or loader added them; getItem, indexOf and currentIndex use
     * these positions, never shuffled ones.
     */
    private final List<AudioItem> items = new ArrayList<>();
    // item indexes in shuffled play order; used only in SHUFFLE mode
    private int[] order = new int[0];
    /**
     * -1 means no current item. setCurrentIndex does no range check, so readers go through
     * isValidIndex or getItem, which returns null for an index out of range.
     */
    private int currentIndex = -1;

    /**
     * True as soon as any entry of the paired type and file arrays parses as PLAYLIST, which tells
     * callers that building needs network work; the loop runs to the types array's length.
     */
    public static boolean isExpandable(Context c, int typesArrayRes, int filesArrayRes) {
        Resources res = c.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.Type.parse(types[i], files[i]) == AudioItem.Type.PLAYLIST)
                return true;
        }
        return false;
    }

    // Called by the screens before they compare a service playlist; nothing needs preparing.
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /**
     * Compares ids only, so two playlists with equal ids but different items count as the same.
     */
    public boolean isSamePlaylist(Playlist o) {
        return (o != null) && (id != null) && id.equals(o.id);
    }

    public boolean matches(Object o) {
        return this == o;
    }

    /**
     * o must not be null. Two unshuffled lists both give an empty play order and pass the first
     * check, while a shuffled and an unshuffled one fail it; items are then compared position by
     * position with AudioItem.areSame.
     */
    public boolean hasSameOrder(Playlist o) {
        if (size() != o.size() || !Arrays.equals(playOrder(), o.playOrder()))
            return false;
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(getItem(i), o.getItem(i)))
                return false;
        }
        return true;
    }

    // A new random play order that starts with the current item.
    public void shuffle() {
        // Collects every index except the current one; when currentIndex is -1 that is all of
        // them.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            if (i != currentIndex)
                rest.add(i);
        }
        Collections.shuffle(rest);
        // The current item goes back in front only when valid, so position() finds it at 0 and
        // next() moves on to the second entry. Example: items 0..3 with current 2 may give rest
        // [3,0,1], then [2,3,0,1].
        if (isValidIndex(currentIndex))
            rest.add(0, currentIndex);
        // order ends up with exactly size() entries, which is what isShuffled checks.
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = rest.get(i);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public boolean isValidIndex(int i) {
        return (i >= 0) && (i < size());
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return (item != null) ? item.uri : null;
    }

    /**
     * First item whose matches() accepts a, or -1.
     */
    public int indexOf(AudioItem a) {
        for (int i = 0; i < size(); i++) {
            if (items.get(i).matches(a))
                return i;
        }
        return -1;
    }

    /**
     * Exact string comparison with each item's uri; a null uri returns -1.
     */
    public int indexOfUrl(String uri) {
        for (int i = 0; i < size(); i++) {
            if ((uri != null) && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    // ONE_TRACK stays on the current item, OFF stays at the first item, ALL_TRACKS wraps to the last.
    public void previous() {
        // With ONE_TRACK but no valid current item the index moves as it does with OFF.
        if ((size() == 0) || ((repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)))
            return;
        // Steps back in play order, not item order. Example: order [2,3,0,1] with current item 3
        // is position 1, so pos is 0 and item 2 becomes current.
        int pos = position() - 1;
        // With no current item position() is -1 and pos -2, which also lands on the last entry
        // (ALL_TRACKS) or the first (otherwise).
        if (pos < 0)
            pos = (repeatMode == RepeatMode.ALL_TRACKS) ? size() - 1 : 0;
        currentIndex = itemAt(pos);
    }

    // Returns false at the end of the list with repeat OFF (the current index is left as it is).
    public boolean next(AdvanceReason reason) {
        if (size() == 0)
            return false;
        // A valid current item under ONE_TRACK counts as a successful advance without moving.
        if ((repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
            return true;
        // With no current item position() is -1, so pos is 0 and the first entry in play order is
        // chosen.
        int pos = position() + 1;
        // Example: size 3 at position 2 gives pos 3; OFF and ONE_TRACK return false, ALL_TRACKS
        // wraps to position 0.
        if (pos >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            pos = 0;
        }
        currentIndex = itemAt(pos);
        return true;
    }

    /**
     * The length check makes a stale or empty order fall back to item order instead of reading
     * past its end; a loaded playlist whose saved order is shorter than its items plays
     * sequentially.
     */
    private boolean isShuffled() {
        return (shuffleMode == ShuffleMode.SHUFFLE) && (order.length == size());
    }

    /**
     * An empty array for unshuffled lists, so hasSameOrder compares only real shuffled orders.
     */
    private int[] playOrder() {
        return isShuffled() ? order : new int[0];
    }

    /**
     * Maps the current item index to its place in play order; -1 when that index is not in it.
     */
    private int position() {
        if (!isShuffled())
            return currentIndex;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex)
                return i;
        }
        return -1;
    }

    /**
     * Inverse of position(); pos must lie in 0..size()-1.
     */
    private int itemAt(int pos) {
        return isShuffled() ? order[pos] : pos;
    }

    /**
     * Builds a playlist from the four parallel track arrays; {@link #addTracks} also fetches the
     * M3U/PLS lists of "playlist" entries (worker thread only).
     */
    public static class PlaylistBuilder {

        /**
         * Matches lines such as File1=... or Title1=... in any case; group 2 is the number that
         * pairs a file with its title.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

        public String key;
        public String playlistId;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String folder, description, category, artwork, author, options, fileName, metadata, info, extras;
        public String[] types;

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The volatile flags are polled by other threads while addTracks runs on a worker; failed
         * is set by addTracks and read by build.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        /**
         * title is final and only the other constructor sets it, so playlists built this way have
         * a null title.
         */
        public PlaylistBuilder(Context c) {
            title = null;
        }

        public PlaylistBuilder(String id, String title) {
            playlistId = id;
            this.title = title;
        }

        /**
         * Needs no network: every entry, PLAYLIST ones included, becomes a single AudioItem; the
         * four arrays are paired by index up to the files array's length.
         */
        public PlaylistBuilder fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = c.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] trackTypes = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(trackTypes[i], files[i])));
            return this;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started is set first so isPending turns false even for empty arrays; running is
            // cleared in finally, so it drops even when a parse throws.
            started = true;
            running = true;
            try {
                // Cancellation is checked before each entry; items already added stay, and build()
                // then returns null.
                for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.parse(types[i], files[i]);
                    if (type != AudioItem.Type.PLAYLIST) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                        continue;
                    }
                    // One list that cannot be fetched ends the whole run, and failed makes build
                    // return null rather than a partial playlist.
                    try {
                        addListEntries(files[i], titles[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                        break;
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        // Fetches an M3U or PLS list and adds its entries: files by their audio extension, else streams.
        private void addListEntries(String url, String listTitle, String listDescription) throws IOException {
            List<String> lines = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 15-second connect and read timeouts keep the worker from waiting forever on a silent
            // server; a timeout is an IOException and so fails the build.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 fails the fetch.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Blank lines are dropped and the rest trimmed, so the header check and the
                    // prefix tests below see no surrounding whitespace.
                    if (line.trim().length() > 0)
                        lines.add(line.trim());
                }
            } finally {
                connection.disconnect();
            }
            // A first line of [playlist] marks PLS; anything else is read as M3U, and an empty
            // response adds nothing.
            if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
                // The TreeMaps order entries by number, so File2 follows File1 whatever order the
                // lines came in; a repeated number keeps its last value.
                Map<Integer, String> files = new TreeMap<>();
                Map<Integer, String> titles = new TreeMap<>();
                for (String line : lines) {
                    Matcher m = PLS_LINE.matcher(line);
                    if (m.matches())
                        ("file".equalsIgnoreCase(m.group(1)) ? files : titles).put(Integer.valueOf(m.group(2)), m.group(3).trim());
                }
                // Titles with no matching File entry are ignored; files with no title take the
                // list's own title.
                for (Map.Entry<Integer, String> e : files.entrySet()) {
                    String entryTitle = titles.get(e.getKey());
                    addListEntry(url, e.getValue(), (entryTitle != null) ? entryTitle : listTitle, listDescription);
                }
            } else {
                String entryTitle = null;
                for (String line : lines) {
                    // The title is the text after the first comma, so "#EXTINF:-1,Evening Rain"
                    // gives "Evening Rain"; it applies only to the next URL line, and other #
                    // lines are skipped.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (!line.startsWith("#")) {
                        addListEntry(url, line, (entryTitle != null) ? entryTitle : listTitle, listDescription);
                        // Reset so a title never carries over to a later entry that has no #EXTINF
                        // of its own.
                        entryTitle = null;
                    }
                }
            }
        }

        private void addListEntry(String listUrl, String entry, String entryTitle, String entryDescription) throws IOException {
            // Relative entries resolve against the list's address, so song.mp3 in a list at
            // /lists/a.m3u becomes /lists/song.mp3 on the same host.
            String uri = new URL(new URL(listUrl), entry).toString();
            String path = new URL(uri).getPath().toLowerCase();
            // Only the path is tested, so a query string does not matter; a path without one of
            // these extensions, such as a server mount point, becomes a stream.
            boolean file = path.matches(".*\\.(mp3|ogg|oga|opus|m4a|aac|wav|flac)");
            items.add(new AudioItem(uri, entryTitle, entryDescription, file ? AudioItem.Type.FILE : AudioItem.Type.STREAM));
        }

        // null when cancelled or when a list could not be fetched
        public Playlist build() {
            if (cancelled || failed)
                return null;
            // The builder's fields, the types array included, are assigned by reference.
            Playlist p = new Playlist();
            p.id = playlistId;
            p.key = key;
            p.title = title;
            p.folder = folder;
            p.description = description;
            p.category = category;
            p.artwork = artwork;
            p.author = author;
            p.options = options;
            p.fileName = fileName;
            p.metadata = metadata;
            p.info = info;
            p.extras = extras;
            p.types = types;
            // A null mode keeps the Playlist default, SEQUENTIAL or OFF.
            if (shuffleMode != null)
                p.shuffleMode = shuffleMode;
            if (repeatMode != null)
                p.repeatMode = repeatMode;
            p.items.addAll(items);
            // The first item starts as current; shuffling after this keeps it first in the play
            // order.
            p.currentIndex = items.isEmpty() ? -1 : 0;
            if (p.shuffleMode == ShuffleMode.SHUFFLE)
                p.shuffle();
            return p;
        }

        /**
         * True only before addTracks has begun and while not cancelled; fromResources does not set
         * started.
         */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Only sets the flag: a running addTracks stops before its next entry, after any fetch in
         * progress returns.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files; the timestamp is the file's
     * modification time.
     */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can watch progress or set CANCELLED to stop a
         * load.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * File modification time in milliseconds from the last successful load or save; failed and
         * cancelled loads leave it unchanged.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /**
         * Reads the whole file into memory in 8 KB chunks, stopping early once state turns
         * CANCELLED; a missing file throws from openFileInput after state has become LOADING.
         */
        public void load(Context c, String filename) throws IOException {
            state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = c.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); (n != -1) && !isCancelled(); n = in.read(buffer))
                    bytes.write(buffer, 0, n);
            } finally {
                in.close();
            }
            // A cancelled load keeps the previous playlist and the CANCELLED state.
            if (isCancelled())
                return;
            try {
                // Malformed JSON, a missing required key or an unknown enum name all end in FAILED
                // instead of an exception, and the previous playlist stays.
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                timestamp = c.getFileStreamPath(filename).lastModified();
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Null until a load succeeds, unless a playlist was passed to the constructor.
         */
        public Playlist getPlaylist(Context c) {
            return playlist;
        }

        // A save is short and always completes, so a file is never left half written.
        public void save(Context c, String filename) throws IOException {
            state = LoaderState.SAVING;
            byte[] bytes;
            try {
                // The JSON is built in full before the file is opened, so an error here, rethrown
                // as IOException, leaves the existing file as it was.
                bytes = toJson(playlist).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            timestamp = c.getFileStreamPath(filename).lastModified();
            state = LoaderState.DONE;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /**
         * putOpt leaves out null values, and fromJson's optString with a null default reads an
         * absent key back as null.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.putOpt("id", p.id);
            json.putOpt("key", p.key);
            json.putOpt("title", p.title);
            json.putOpt("folder", p.folder);
            json.putOpt("description", p.description);
            json.putOpt("category", p.category);
            json.putOpt("artwork", p.artwork);
            json.putOpt("author", p.author);
            json.putOpt("options", p.options);
            json.putOpt("fileName", p.fileName);
            json.putOpt("metadata", p.metadata);
            json.putOpt("info", p.info);
            json.putOpt("extras", p.extras);
            if (p.types != null)
                json.put("types", new JSONArray(Arrays.asList(p.types)));
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            // currentIndex and order are written as they are, so a restored playlist resumes the
            // same track in the same shuffled sequence.
            json.put("currentIndex", p.currentIndex);
            JSONArray order = new JSONArray();
            for (int i : p.order)
                order.put(i);
            json.put("order", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.putOpt("uri", item.uri);
                o.putOpt("title", item.title);
                o.putOpt("description", item.description);
                o.putOpt("album", item.album);
                o.putOpt("artist", item.artist);
                o.putOpt("year", item.year);
                // A null type is left out, and fromJson's has check then restores it as null.
                o.putOpt("type", (item.type != null) ? item.type.name() : null);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        /**
         * shuffleMode, repeatMode, items, order and currentIndex are required; every other key may
         * be absent.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.key = json.optString("key", null);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            p.description = json.optString("description", null);
            p.category = json.optString("category", null);
            p.artwork = json.optString("artwork", null);
            p.author = json.optString("author", null);
            p.options = json.optString("options", null);
            p.fileName = json.optString("fileName", null);
            p.metadata = json.optString("metadata", null);
            p.info = json.optString("info", null);
            p.extras = json.optString("extras", null);
            JSONArray types = json.optJSONArray("types");
            if (types != null) {
                p.types = new String[types.length()];
                for (int i = 0; i < types.length(); i++)
                    p.types[i] = types.getString(i);
            }
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), o.has("type") ? AudioItem.Type.valueOf(o.getString("type")) : null);
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            JSONArray order = json.getJSONArray("order");
            p.order = new int[order.length()];
            for (int i = 0; i < p.order.length; i++)
                p.order[i] = order.getInt(i);
            // Not checked against the item count; getItem returns null for an index out of range.
            p.currentIndex = json.getInt("currentIndex");
            return p;
        }
    }
}

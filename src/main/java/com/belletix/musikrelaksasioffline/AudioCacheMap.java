package com.belletix.musikrelaksasioffline;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries keyed by URL. Thread-safe: the screens' cache tasks reach it through
 * AudioCacheService from worker threads, and the saver, loader and updater services from theirs.
 * AudioCacheSaver and AudioCacheUpdater write it to a file in getFilesDir(), AudioCacheLoader reads
 * it back.
 */
public class AudioCacheMap {

    public interface CacheMapListener {
        void onDelete(String url, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheSyncHandle.StatusListener statusListener;
    public CacheMapListener listener;

    /**
     * LinkedHashMap keeps insertion order, so writeTo saves entries in the order they were first
     * added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(CacheMapListener listener) {
        this.listener = listener;
    }

    // Other's entries replace entries of this map with the same URL.
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under other's lock and added under this one; the two locks are never
        // held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (CacheItem item : other.items.values())
                copies.put(item.url, copy(item));
        }
        synchronized (this) {
            // Copies keep the maps from sharing CacheItem objects, so later changes to one do not
            // show in the other.
            items.putAll(copies);
        }
    }

    public synchronized void setProgress(String url, int progress) {
        // The setters create an entry for an unknown URL rather than ignoring it.
        itemFor(url).progress = progress;
    }

    // The listener is told outside the lock, so it may call back into the map.
    public void setStatus(String url, CacheItem.CacheState status) {
        synchronized (this) {
            itemFor(url).state = status;
        }
        // Read once into a local, so a concurrent change cannot null it between the check and the
        // call.
        CacheSyncHandle.StatusListener l = statusListener;
        if (l != null) l.onStatusChanged(url, status);
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        itemFor(url).cached = downloaded;
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    // "" when the URL has no path.
    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        // Empty string instead of null, matching how writeTo stores a missing path.
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public synchronized void setPath(String url, String path) {
        itemFor(url).fileName = path;
    }

    // The map has no Context, so the directory is fixed under external storage.
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.belletix.musikrelaksasioffline/cache/audio").getPath();
    }

    // A path in getDirectory() named after the URL's last path segment, numbered when that name
    // is taken by a file or by another entry.
    public synchronized String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.replace(".", "").length() == 0) name = "audio";
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // isPathUsed catches names reserved by entries whose file does not exist yet.
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++)
            file = new File(getDirectory(), base + "-" + i + extension);
        return file.getPath();
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    // A copy, so the caller reads it without the lock.
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    // File format: entry count, then per entry the URL, the path ("" for none), the cached flag,
    // the state name and the progress.
    synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // The count comes first so readFrom knows how many entries follow.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.url);
            // writeUTF throws on null, so a missing path is written as "" and reads back as ""
            // rather than null.
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeBoolean(item.cached);
            // State is stored by name: reordering the enum keeps old files readable, renaming a
            // constant does not.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    // Throws IllegalArgumentException for an unknown state name.
    void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Entries go into a local map first, so a stream that fails midway leaves this map
        // unchanged.
        Map<String, CacheItem> read = new LinkedHashMap<>();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(in.readUTF());
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            read.put(item.url, item);
        }
        synchronized (this) {
            // Read entries replace existing ones with the same URL; other entries stay.
            items.putAll(read);
        }
    }

    /**
     * Callers must hold this map's lock.
     */
    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    /**
     * Callers must hold the lock; the scan is linear in the number of entries.
     */
    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values())
            if (path.equals(item.fileName)) return true;
        return false;
    }

    /**
     * Field-by-field; a new CacheItem field is lost in merges and getItem unless added here.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem c = new CacheItem(item.url);
        c.fileName = item.fileName;
        c.cached = item.cached;
        c.state = item.state;
        c.progress = item.progress;
        return c;
    }
}

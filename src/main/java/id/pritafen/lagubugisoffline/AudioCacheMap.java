package id.pritafen.lagubugisoffline;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An audio cache: its items by uri, oldest first. Past maxSize items the oldest is dropped and
 * its cached file deleted. Methods are synchronized, as the loader, saver, updater and the
 * screens' sync tasks use a cache from their own threads.
 *
 * The cache file (in the app's files directory) is written with DataOutputStream: the item count
 * (int), then for each item, oldest first: uri (UTF), cached (boolean), status name (UTF), local
 * path (UTF), progress (int), resume position in ms (int).
 */
public class AudioCacheMap {

    /**
     * Told when the cache deletes the file of an item it dropped.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    // Stands for no cache at all; it is never filled.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheStatusListener statusListener;
    public DeleteListener deleteListener;

    private final int maxSize;

    /**
     * Insertion order: the eldest is the first added, and reading or updating an item never moves
     * it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put, including those of load and mergeFrom. With maxSize 3, adding a
            // fourth item drops the first. At most one item goes per put.
            if (size() <= maxSize)
                return false;
            // Only cached items own a file. The delete runs in a task, so the entry is gone before
            // its file is.
            if (eldest.getValue().cached)
                deleteFile(eldest.getKey(), eldest.getValue().localPath);
            return true;
        }
    };

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        // statusListener starts null and is set separately.
        this.deleteListener = deleteListener;
    }

    /**
     * The item for key, added when absent.
     */
    private CacheItem item(String key) {
        // Called only under the instance lock. Adding an item may drop the oldest one.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static void setPath(CacheItem item, String path) {
        item.localPath = path;
        item.fileName = new File(path).getName();
    }

    private void deleteFile(String key, String path) {
        // The listener is read when the delete ends, not when it starts, and read once so a change
        // to null in between cannot throw.
        new FileDeleteTask(result -> {
            DeleteListener listener = deleteListener;
            if (listener != null)
                listener.onDeleted(key, path, result);
        }).execute(path);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The item itself, or an empty one (not added) when absent.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Changes made to the empty item are not stored.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The full path of the item's file, "" when none.
     */
    public synchronized String getLocalPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.localPath : "";
    }

    /**
     * The name of the item's file inside the cache directory, "" when none.
     */
    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /**
     * The directory that holds the cached files.
     */
    public String getCachePath() {
        // Not synchronized: it reads no item state.
        return ConnectivityUtils.getCacheDir().getPath();
    }

    /**
     * A fresh path in the cache directory for a download of uri, keeping the extension of the
     * uri's last path segment.
     */
    public String newLocalPath(String uri) {
        // The last segment is null for a uri without a path; the file then gets no extension.
        String name = Uri.parse(uri).getLastPathSegment();
        // Only the last dot counts: "a.b.mp3" keeps ".mp3", and "song" keeps nothing.
        int dot = (name != null) ? name.lastIndexOf('.') : -1;
        String extension = (dot >= 0) ? name.substring(dot) : "";
        // The random name keeps two downloads of the same uri from sharing a file.
        return new File(getCachePath(), UUID.randomUUID() + extension).getPath();
    }

    public synchronized void setLocalPath(String key, String path) {
        setPath(item(key), path);
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setResumePosition(String key, int ms) {
        item(key).resumePosition = ms;
    }

    /**
     * Sets the status and tells the status listener.
     */
    public void setStatus(String key, CacheItem.Status status) {
        // The listener is called outside the lock, so it can call back into this cache and does
        // not block other threads.
        synchronized (this) {
            item(key).status = status;
        }
        notifyStatus(key, status);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        // Read once, so a change to null between the test and the call cannot throw.
        AudioCacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /**
     * Adds the other cache's items that this one lacks; items of both keep this one's.
     */
    public void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> others;
        // Copied under the other's lock, then inserted under this one. The two locks are never
        // held together, so two caches merging into each other cannot deadlock.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                if (!items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads the items saved in the app file filename into this cache.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IllegalArgumentException when a status name is unknown
     */
    synchronized void load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(context.openFileInput(filename)))) {
            // Items are added to those already present, and a key in the file replaces the current
            // item. A truncated file throws EOFException, keeping the items read so far.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.cached = in.readBoolean();
                // An unknown name throws IllegalArgumentException. The items read before it stay.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                setPath(item, in.readUTF());
                item.progress = in.readInt();
                item.resumePosition = in.readInt();
                items.put(key, item);
            }
        }
    }

    /**
     * Writes the items to the app file filename, replacing it.
     */
    synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Field order must match load exactly.
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                // Status and path must be non-null, as writeUTF throws NullPointerException on
                // null. It also throws on a string longer than 65535 encoded bytes.
                out.writeUTF(item.status.name());
                out.writeUTF(item.localPath);
                out.writeInt(item.progress);
                out.writeInt(item.resumePosition);
            }
        }
    }

}

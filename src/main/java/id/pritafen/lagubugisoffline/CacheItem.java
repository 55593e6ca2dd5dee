package id.pritafen.lagubugisoffline;

/**
 * One entry of an audio cache: its status, whether its file is downloaded, and where that file is.
 */
public class CacheItem {

    /**
     * The states of an item, from download to playback.
     */
    public enum Status {
        /**
         * These are ordinals in declaration order, so code that stores or compares ordinals
         * depends on this order.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    // True once the file at localPath holds the downloaded audio.
    public boolean cached;
    /**
     * Stays NONE until the cache's owner sets it.
     */
    public Status status = Status.NONE;
    // Name of the cached file inside the cache directory, "" when there is none.
    public String fileName = "";
    // Full path of the cached file, "" when there is none.
    public String localPath = "";
    // Download progress as last set by the cache's owner.
    public int progress;
    // Playback position to resume from, in milliseconds.
    public int resumePosition;

    /**
     * A new item with no file and no status.
     */
    public static CacheItem empty() {
        // A fresh object on each call, so changes made by one caller never reach another caller's
        // item.
        return new CacheItem();
    }

}

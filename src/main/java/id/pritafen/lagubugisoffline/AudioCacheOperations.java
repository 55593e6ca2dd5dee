/*
 * Declares the operations bound clients call on the audio cache service: choosing the active cache
 * file, merging one into it, queueing, running and cancelling downloads of a uri, deleting an
 * item, and reading or setting an item's path, name, progress, status, flag and resume position by
 * key.
 */
package id.pritafen.lagubugisoffline;

import android.app.PendingIntent;

/**
 * The cache operations that AudioCacheService offers its bound clients.
 */
public interface AudioCacheOperations {

    void setActiveFile(String filename);

    void requestMergeAndDelete(String filename);

    boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String uri);

    void cancelDownload(String uri);

    boolean deleteCache(String key);

    CacheItem getCacheItem(String key);

    boolean containsItem(String filename);

    boolean hasCachedFile(String key);

    String getCachePath();

    String getCachedPath(String key);

    String getItemName(String key);

    void setItemProgress(String key, int progress);

    void setItemProgressState(String key, int progress, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    void setItemState(String key, CacheItem.Status status);

    void setResumePosition(String uri, int ms);

}

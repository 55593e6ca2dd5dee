package id.pritafen.lagubugisoffline;

/**
 * Told when the status of an item in an audio cache is set.
 */
public interface AudioCacheStatusListener {

    void onStatusChanged(String key, CacheItem.Status status);

}

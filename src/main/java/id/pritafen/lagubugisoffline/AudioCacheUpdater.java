package id.pritafen.lagubugisoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles SET_DOWNLOADED: records a finished download (KEY cached at PATH, status DOWNLOADED) in
 * the cache file AUDIO_CACHE_FILENAME, through its registered cache when there is one, and saves
 * the file. Started as a foreground service; replies SAVED or ERROR on the local broadcaster,
 * carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    // Its own notification id, apart from the cache service's and the saver's.
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Each start came through startForegroundService, so the service goes to the foreground at
     * once, before the queue runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the saver's notification and channel under its own id.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.KEY");
        String path = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.PATH");
        String action = "id.pritafen.lagubugisoffline.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // Without a registered cache, a temporary one is read, updated, saved and then
            // dropped. It is not registered.
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultMaxCacheSize(), null);
                try {
                    // Only a missing file is passed over. Any other read error gives ERROR, and
                    // nothing is saved.
                    cacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet: the download starts a new one.
                }
            }
            cacheMap.setLocalPath(key, path);
            cacheMap.setCached(key, true);
            // The status is set last, so a status listener reading the item already finds its path
            // and cached flag.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole cache is written, including its other items.
            cacheMap.save(this, filename);
            action = "id.pritafen.lagubugisoffline.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | IllegalArgumentException e) {
            // Reported as ERROR below.
        }
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }

}

package id.pritafen.lagubugisoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache registered under FILENAME to that file. Started as a foreground service; replies
 * SAVED or ERROR on the local broadcaster, carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    // Its own notification id, apart from the cache service's download notification.
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Each start came through startForegroundService, so the service goes to the foreground at
     * once, before the queue runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After startForegroundService the service must call startForeground soon. onStartCommand
        // runs on the main thread, apart from the queue, so a start waiting behind a long save
        // still does it in time.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification shown while a cache file is written, by this service and the updater.
     */
    static Notification buildNotification(Context context) {
        // On Android 8 and later the "audio_cache" channel must already exist for this to show.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.FILENAME");
        // Stays ERROR when no cache is registered under the name; nothing is written then.
        String action = "id.pritafen.lagubugisoffline.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                action = "id.pritafen.lagubugisoffline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // Reported as ERROR below.
            }
        }
        // The echoed FILENAME lets a receiver match the reply to its request.
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // true also removes the notification.
        stopForeground(true);
    }

}

package id.pritafen.lagubugisoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME into the cache registered under that name, registering the loaded
 * cache when none is. Replies LOADED, FILE_NOT_FOUND or ERROR on the local broadcaster, carrying
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.FILENAME");
        String action;
        // The file is read into a fresh cache, so a failed read leaves any registered cache
        // untouched.
        AudioCacheMap loaded = new AudioCacheMap(AudioCacheService.getDefaultMaxCacheSize(), null);
        try {
            loaded.load(this, filename);
            // A registered cache keeps its own items and gains the file's other items.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // With no registered cache, the loaded one becomes it. Otherwise its entries win over
            // the file's.
            if (cacheMap == null)
                AudioCacheService.registerCacheMap(filename, loaded);
            else
                cacheMap.mergeFrom(loaded);
            action = "id.pritafen.lagubugisoffline.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "id.pritafen.lagubugisoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            action = "id.pritafen.lagubugisoffline.AudioCacheLoader.broadcast.ERROR";
        }
        // putExtras copies every request extra, so the reply carries FILENAME and MERGE_AND_DELETE
        // back.
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

}

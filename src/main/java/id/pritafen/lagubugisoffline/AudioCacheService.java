package id.pritafen.lagubugisoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service for loading, caching, saving, and downloading cached audio content.
 */
public class AudioCacheService extends Service implements AudioCacheOperations {

    // Default maximum size of the cache.
    static final int DEFAULT_MAX_CACHE_SIZE = 1024;

    // Various status flags for a cached audio file and its corresponding item.
    private String activeFileName = "";
    /**
     * Name of a cache file to load once the save in progress finishes; the saver receiver starts
     * it on SAVED, CANCELLED or ERROR, and startLoader clears it when it loads that name itself.
     */
    private String pendingFileName = "";
    /**
     * Name of the file being saved, or "" when idle. startSaver skips a second save of the same
     * name while it is set, and only saver broadcasts carrying this name are acted on.
     */
    private String savingFileName;
    /**
     * Name of the file being loaded, or "" when idle. startLoader skips the same name while it is
     * set, and loader CANCELLED, ERROR and FILE_NOT_FOUND broadcasts only count when they carry
     * this name.
     */
    private String loadingFileName;

    // The number of active file downloads.
    private int activeDownloads;

    // Keep track of the last known change and save operation.
    private long lastChangeTime;
    /**
     * A save is due only when lastChangeTime is later than this; both are wall-clock milliseconds.
     * It is the start of the last save that reported SAVED, as a change made while that save ran
     * may not be in it.
     */
    private long lastSaveTime;
    // When the save in progress was started.
    private long saveStartTime;

    // Keep track of any current downloads.
    private Set<String> pendingDownloads;

    /**
     * Installed on every cache this service makes current, so deletions the cache starts itself
     * are reported as DELETED, or as ERROR with the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = (key, path, result) -> {
        if (result) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key,
                    getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created at field initialisation, before onCreate, so the status listener is only attached in
     * onCreate; changes made earlier broadcast nothing.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_MAX_CACHE_SIZE, deleteListener);

    // The notification manager and broadcast manager (for internal communications).
    private NotificationManager notificationManager;
    /**
     * Package-private so code outside this class in the package can send through the same local
     * broadcaster; it stays null until onCreate.
     */
    LocalBroadcastManager localBroadcast;

    // The notification displayed to the user while the service is running in the foreground.
    private NotificationCompat.Builder notificationBuilder;

    // Listener and local listener for status change notifications from the audio caches:
    private AudioCacheStatusListener externalListener;
    /**
     * Every status change stamps lastChangeTime, so any change makes hasUnsavedChanges true until
     * the next SAVED broadcast for the file being saved.
     */
    private AudioCacheStatusListener statusListener = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("id.pritafen.lagubugisoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagubugisoffline.extra.STATUS", status.name());
        intent.putExtra("id.pritafen.lagubugisoffline.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);
        if (externalListener != null) {
            externalListener.onStatusChanged(key, status);
        }
    };

    // Broadcast receivers
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Each receiver is created and registered once in onCreate, and unregistered and nulled in
     * onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // The caches by filename.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The static registry below is shared by every service instance and by the loader, saver and
     * updater services, which find their cache through getCacheMap.
     */
    static int getDefaultMaxCacheSize() {
        return DEFAULT_MAX_CACHE_SIZE;
    }

    /**
     * Add the Notification to the context and set foreground.
     */
    private void startForegroundNotification(Notification notification) {
        // Every call counts one more outstanding download; the receivers count down and leave the
        // foreground once the count reaches zero. A second request for the same pending URI
        // returns before it gets here, so it is not counted twice.
        activeDownloads++;
        // Repeated calls reuse the same notification id, so the single notification is replaced
        // and never stacked.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Register an audio cache for a filename.  This does not cause the
     * audio cache to be created/loaded or saved from the cache service,
     * it just allows an AudioCacheMap object to be accessed
     * via AudioCacheService.getCacheMap().
     *
     * @param   filename         The filename to register the cache for
     * @param   audioCacheMap    The audio cache to register
     */
    public static void registerCacheMap(String filename, AudioCacheMap audioCacheMap) {
        // Validate the parameters.
        if ((filename == null) || (filename.length() <= 0))
            return;
        // Create the registry on first use.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        // Cannot be true after the line above; the registry is only ever created, never set back
        // to null.
        if (cacheMaps == null)
            return;
        // Store the cache, or remove it if none was given.
        if (audioCacheMap != null) {
            // Replaces any cache already stored under this name.
            cacheMaps.put(filename, audioCacheMap);
        } else {
            // Passing null unregisters the name, which is how a filename is dropped from the
            // registry.
            cacheMaps.remove(filename);
        }
    }

    /**
     * Get a reference to the AudioCacheMap object specified by the given filename, or
     * null if not registered. This is useful if you need direct access to the cache.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Validate the filename.
        if ((filename == null) || (filename.length() <= 0))
            return null;
        // No caches have been registered yet.
        if (cacheMaps == null)
            return null;
        // Get the cache for the specified file.
        return cacheMaps.get(filename);
    }

    /**
     * Remember that a filename is not found.
     *
     * @param   context  An application context.
     * @param   filename The filename.
     */
    private static void markNotFound(Context context, String filename) {
        // Validate the parameters.
        if ((filename == null) || (filename.length() <= 0))
            return;
        // Get the shared preferences.
        SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        // The "notfound_" flag set below is never cleared here, so a name marked once stays
        // skipped by requestMergeAndDelete until the preferences are cleared.
        if (sharedPref == null)
            return;
        // Store the "not found" flag for this filename.
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            // apply() writes in the background; a read straight after in this process already sees
            // the new value.
            editor.apply();
        }
    }

    /**
     * Returns false for a null or empty name, so such names are never treated as not found.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean ret = false;
        // Validate the parameters.
        if ((filename == null) || (filename.length() <= 0))
            return ret;
        // Get the shared preferences.
        SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (sharedPref != null)
            ret = sharedPref.getBoolean("notfound_" + filename, false);
        return ret;
    }

    /**
     * The binder is made fresh per bind and holds a reference back to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }

    /**
     * Initialize the service.
     **/
    @Override
    public void onCreate() {
        // onCreate may run again after the service is destroyed; each receiver is only registered
        // while its field is null, so one instance never registers twice.
        super.onCreate();
        ConnectivityUtils.init(this);
        // Remember the notification and broadcast managers.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create the notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26; on older versions the channel id given to the
            // builder is ignored.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", name, importance);
            // Low importance with no badge, lights or vibration keeps the ongoing download
            // notification silent; a channel's settings are fixed once it is created, so changes
            // here do not reach devices that already have it.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Initialize the default download cache.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY))
            currentCache = new AudioCacheMap(DEFAULT_MAX_CACHE_SIZE, deleteListener);
        // Attach the listener even to a cache built before onCreate, so its status changes are
        // broadcast and stamped from now on.
        currentCache.statusListener = statusListener;

        // Initialize the file downloader broadcast receiver.
        if (fileDownloaderReceiver == null) {
            // The downloader reports on the local broadcaster, so only broadcasts from this
            // process reach this receiver.
            IntentFilter filter = new IntentFilter("id.pritafen.lagubugisoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("id.pritafen.lagubugisoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("id.pritafen.lagubugisoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("id.pritafen.lagubugisoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("id.pritafen.lagubugisoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            // A freshly made object is never null; the test always passes.
            if (fileDownloaderReceiver != null)
                localBroadcast.registerReceiver(fileDownloaderReceiver, filter);
        }

        // Initialize the saver broadcast receiver.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("id.pritafen.lagubugisoffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("id.pritafen.lagubugisoffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("id.pritafen.lagubugisoffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, saverFilter);
                // Saving starts idle, so the first startSaver call is never skipped.
                savingFileName = "";
            }
        }

        // Initialize the loader broadcast receiver.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("id.pritafen.lagubugisoffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("id.pritafen.lagubugisoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("id.pritafen.lagubugisoffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("id.pritafen.lagubugisoffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
                // Loading starts idle, so the first startLoader call is never skipped.
                loadingFileName = "";
            }
        }

        // Initialize the updater broadcast receiver.
        if (updaterReceiver == null) {
            // The updater reports its own SAVED action, separate from the saver's, once it has
            // recorded a download in a cache that was not active.
            IntentFilter updaterFilter = new IntentFilter("id.pritafen.lagubugisoffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("id.pritafen.lagubugisoffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("id.pritafen.lagubugisoffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Clean up the service.
     **/
    @Override
    public void onDestroy() {
        // Clean up broadcast receivers.
        if (fileDownloaderReceiver != null) {
            // Receivers are unregistered before the final save so a late broadcast cannot change
            // state while the service shuts down.
            localBroadcast.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Any unfinished save is forgotten; its later broadcast can no longer reach this
            // instance.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save any outstanding changes before exiting.
        saveIfChanged();
        // Clean up the caches.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // Drop listeners first, so work still running on the old cache cannot call back into this
        // dead service.
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Called by the system when it is low on memory.
     **/
    @Override
    public void onLowMemory() {
        // Nothing is released on low memory; caches stay in the static registry.
        super.onLowMemory();
    }

    /**
     * intent is dereferenced straight away, so a redelivered or system restart with a null intent
     * would throw; START_NOT_STICKY below stops the system from restarting with one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing action would throw on equals; every start must carry one of the actions below.
        String action = intent.getAction();
        if (action.equals("id.pritafen.lagubugisoffline.AudioCache.action.START")) {
            // Nothing else to do; starting the service is enough.
        } else if (action.equals("id.pritafen.lagubugisoffline.AudioCache.action.SAVE_CACHE")) {
            // Get the name of the file to save.
            String name = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.FILENAME");
            // Save the cache to the specified file.
            if ((name == null) || (name.length() == 0)) {
                // With no FILENAME extra, save the active cache file instead. If that is empty
                // too, name stays empty and saveCache does nothing.
                if ((activeFileName != null) && (activeFileName.length() > 0))
                    name = activeFileName;
            }
            // If only saving changes, check for a change before saving.
            if (!intent.getBooleanExtra("id.pritafen.lagubugisoffline.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                // This saves currentCache under name even when name differs from the active file.
                saveCache(name);
            }
        } else if (action.equals("id.pritafen.lagubugisoffline.AudioCache.action.LOAD_CACHE")) {
            // Get the name of the file to load.
            String name = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.FILENAME");
            // Load the audio cache for the specified file.
            if ((name == null) || (name.length() == 0)) {
                if ((activeFileName != null) && (activeFileName.length() > 0))
                    name = activeFileName;
            }

            // Goes through startLoader, so a load already running for the same name is not started
            // again.
            startLoader(name);
        } else if (action.equals("id.pritafen.lagubugisoffline.AudioCache.action.SET_ITEM")) {
            // Not handled here.
        } else if (action.equals("id.pritafen.lagubugisoffline.AudioCache.action.DOWNLOAD")) {
            // Get the parameters passed in to the intent.
            String uri = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.FROM_URI");
            // The AUTOPLAY_INTENT extra, when present, is sent once the download lands in a cache.
            boolean overwrite = intent.getBooleanExtra("id.pritafen.lagubugisoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("id.pritafen.lagubugisoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("id.pritafen.lagubugisoffline.extra.AUTOPLAY_INTENT");
            // Download the specified file to the current cache directory.
            enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("id.pritafen.lagubugisoffline.AudioCache.action.DELETE")) {
            // Get the parameters passed in to the intent.
            String uri = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.FROM_URI");
            // Delete the file with this key from the current cache directory.
            deleteCache(uri);
        }

        // Do not restart the service if it is killed.
        return START_NOT_STICKY;
    }

    /**
     * No cleanup on task removal; the service lives on until it stops itself or is destroyed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks for onRebind when clients bind again.
        return true;
    }

    // ====================================================
    // Implementation of the AudioCacheOperations interface
    // ====================================================

    public final void setActiveFile(String filename) {
        // filename must not be null. An empty name does nothing. Switching to the name already
        // active does nothing.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(activeFileName))
                    return;
                // With no active file yet, the first switch merges the current unnamed cache into
                // the target so its items are kept.
                if ((activeFileName == null) || (activeFileName.length() <= 0)) {
                    switchActiveFile(filename, true);
                    return;
                }
                // Later switches save the outgoing cache under its own name first, then switch
                // without merging.
                saveActiveCache();
            }
            // With currentCache null this switches without saving or merging.
            switchActiveFile(filename, false);
        }
    }

    /**
     * Asks the loader to load filename and merge it, then delete it; the result arrives as LOADED
     * with MERGE_AND_DELETE. Names marked not found and the active file are skipped.
     */
    public final void requestMergeAndDelete(String filename) {
        // Switch to the new filename.
        if ((filename.length() > 0) && !isMarkedNotFound(this, filename) &&
                !filename.equals(activeFileName)) {
            // Load the new cache.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("id.pritafen.lagubugisoffline.extra.FILENAME", filename);
            intent.putExtra("id.pritafen.lagubugisoffline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Returns true when the item is already cached on disk, when a download was started, or when
     * one is already pending. Returns false with no network, no cache or an empty uri.
     */
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean ret = false;
        // A pending URI returns before the counter rises, so duplicate requests never inflate
        // activeDownloads.
        if (isPendingDownload(uri))
            return true;
        // Make sure that the item is in the cache.
        if ((currentCache != null) && (uri != null) && (uri.length() > 0)) {
            // Check to see if the item is already in the cache.
            if (!overwrite && currentCache.isCached(uri)) {
                // Being marked cached is not enough; the file must still exist on disk. A missing
                // file falls through to a fresh download.
                String toPath = currentCache.getLocalPath(uri);
                if ((new File(toPath)).exists()) {
                    // Setting READY stamps lastChangeTime through the status listener.
                    currentCache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, toPath);
                    ret = true;
                }
            }
            // If it is not in the cache, start a download.
            if (!ret) {
                // With no network nothing is queued and false is returned.
                if (ConnectivityUtils.isNetworkAvailable()) {
                    // Set the foreground notification; only a download sent to the downloader
                    // counts, as only its reply counts back down.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    startForegroundNotification(notification);
                    // Make sure the cache folder exists.
                    currentCache.setStatus(uri, CacheItem.Status.QUEUED);
                    // mkdirs returns false when the folder already exists; the result is ignored
                    // on purpose, and a real failure shows up as a downloader error.
                    File cachePath = new File(currentCache.getCachePath());
                    cachePath.mkdirs();
                    // A new local path is reserved and stored before the downloader starts, so the
                    // TO_PATH it is given matches the cache entry.
                    String tempPath = currentCache.newLocalPath(uri);
                    currentCache.setLocalPath(uri, tempPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("id.pritafen.lagubugisoffline.extra.FROM_URI", uri);
                    intent.putExtra("id.pritafen.lagubugisoffline.extra.TO_PATH", currentCache.getLocalPath(uri));
                    intent.putExtra("id.pritafen.lagubugisoffline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("id.pritafen.lagubugisoffline.extra.AUTOPLAY", autoplay);
                    // The active file name goes with the request, so the receiver can tell whether
                    // the reply belongs to the cache that is active then.
                    intent.putExtra("id.pritafen.lagubugisoffline.extra.AUDIO_CACHE_FILENAME", activeFileName);
                    intent.putExtra("id.pritafen.lagubugisoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("id.pritafen.lagubugisoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // Overwrite is always sent as false; the overwrite flag only decides whether
                    // an existing cached copy is reused above.
                    intent.putExtra("id.pritafen.lagubugisoffline.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    // An HTML reply is rejected as a download, for example a server error page
                    // instead of audio.
                    intent.putStringArrayListExtra("id.pritafen.lagubugisoffline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(intent);
                    // The URI is marked pending only after the request is sent; a DOWNLOADING
                    // broadcast adds it again harmlessly, since the set ignores duplicates.
                    addPendingDownload(uri);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; the outcome arrives later as a
     * CANCELLED broadcast from the downloader.
     */
    public final void cancelDownload(String uri) {
        if (currentCache == null)
            return;
        // Validate the URI.
        if ((uri == null) || (uri.length() <= 0))
            return;
        // Get the status of the current download for this file.
        CacheItem.Status status = currentCache.getStatus(uri);
        if ((status == CacheItem.Status.QUEUED) ||
                (status == CacheItem.Status.DOWNLOADING)) {
            // The action, a null data URI and the component go to one constructor, so the
            // downloader receives a CANCEL action directly.
            Intent cancel = new Intent(
                    "id.pritafen.lagubugisoffline.FileDownloader.action.CANCEL",
                    null, getApplicationContext(),
                    FileDownloader.class);
            cancel.putExtra("id.pritafen.lagubugisoffline.extra.FROM_URI", uri);
            cancel.putExtra("id.pritafen.lagubugisoffline.extra.TIMESTAMP",
                    System.currentTimeMillis());
            cancel.putExtra("id.pritafen.lagubugisoffline.extra.AUDIO_CACHE_FILENAME", activeFileName);
            startService(cancel);
        }
    }

    /**
     * Returns true once deletion is started or the entry is cleared; the file delete itself runs
     * asynchronously and reports through the callback.
     */
    public final boolean deleteCache(String key) {
        // Make sure the current cache is open.
        if (currentCache == null)
            return false;
        if ((key == null) || (key.length() <= 0))
            return false;
        if (!currentCache.isCached(key))
            return false;
        // If the file exists, delete it.
        String path = currentCache.getLocalPath(key);
        // A cached entry with no path stays cached, yet true is still returned.
        if ((path != null) && (path.length() > 0)) {
            File fd = new File(path);
            if (fd.exists()) {
                // The callback runs after the delete finishes, so it marks the cache the delete
                // was asked of, even if another is current then.
                AudioCacheMap cache = currentCache;
                FileDeleteTask delTask = new FileDeleteTask(
                        result -> {
                            // On success the entry is unmarked and set READY, which counts as a
                            // change to be saved.
                            if (result) {
                                // Mark the item as no longer cached.
                                cache.setCached(key, false);
                                // Set the cached state.
                                cache.setStatus(key,
                                        CacheItem.Status.READY);
                                // Broadcast that the file was deleted.
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key,
                                        getString(R.string.unable_to_delete_file,
                                                path));
                            }});
                // Execution is asynchronous; the caller sees true before the file is actually
                // gone.
                delTask.execute(path);
            } else {
                // Mark the item as no longer cached.
                currentCache.setCached(key, false);
                // Set the cached state.
                currentCache.setStatus(key,
                        CacheItem.Status.READY);
            }
        }
        // Also reached when the path is empty and nothing was changed.
        return true;
    }

    /**
     * Gives an empty item instead of null when no cache is open.
     */
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null)
            return currentCache.getItem(key);
        return CacheItem.empty();
    }

    /**
     * Each getter below gives false or "" when no cache is open instead of null.
     */
    public final boolean containsItem(String filename) {
        boolean ret = false;
        if (currentCache != null)
            ret = currentCache.contains(filename);
        return ret;
    }

    public final boolean hasCachedFile(String key) {
        boolean ret = false;
        if (currentCache != null)
            ret = currentCache.isCached(key);
        return ret;
    }

    /**
     * Returns "" when no cache is open.
     */
    public final String getCachePath() {
        String ret = "";
        if (currentCache != null)
            ret = currentCache.getCachePath();
        return ret;
    }

    /**
     * Returns "" when no cache is open.
     */
    public final String getCachedPath(String key) {
        String ret = "";
        if (currentCache != null)
            ret = currentCache.getLocalPath(key);
        return ret;
    }

    /**
     * Returns "" when no cache is open.
     */
    public final String getItemName(String key) {
        String ret = "";
        if (currentCache != null)
            ret = currentCache.getName(key);
        return ret;
    }

    /**
     * Setters do nothing when no cache is open.
     */
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null)
            currentCache.setProgress(key, progress);
    }

    /**
     * Sets progress and status in a single cache call.
     */
    public final void setItemProgressState(String key, int progress, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setProgressAndStatus(key, progress, status);
    }

    /**
     * Updates only the cached flag on the item.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null)
            currentCache.setCached(key, flag);
    }

    /**
     * Through the status listener this also broadcasts and stamps lastChangeTime.
     */
    public final void setItemState(String key, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setStatus(key, status);
    }

    /**
     * Keeps the position to resume playback from in the item; it is saved with the cache.
     */
    public final void setResumePosition(String uri, int ms) {
        if (currentCache != null)
            currentCache.setResumePosition(uri, ms);
    }

    // ====================================================================
    // Methods that broadcast messages
    // ====================================================================

    final void broadcastDownloaded(String uri, String pathname) {
        // Sent when a download is recorded in a cache, from a downloader or an updater reply.
        Intent intent = new Intent();
        intent.setAction("id.pritafen.lagubugisoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagubugisoffline.extra.FROM_URI", uri);
        intent.putExtra("id.pritafen.lagubugisoffline.extra.TO_PATH", pathname);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent when enqueueDownload finds the file already on disk, so listeners get a path without
     * any download.
     */
    private void broadcastAlreadyInCache(String uri, String pathname) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.lagubugisoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagubugisoffline.extra.FROM_URI", uri);
        intent.putExtra("id.pritafen.lagubugisoffline.extra.TO_PATH", pathname);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent from both the cache's own delete listener and deleteCache's callback.
     */
    final void broadcastDeleted(String uri, String pathname) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.lagubugisoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagubugisoffline.extra.FROM_URI", uri);
        intent.putExtra("id.pritafen.lagubugisoffline.extra.TO_PATH", pathname);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Error with an empty FILE and no message, for failures that have no specific text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.lagubugisoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagubugisoffline.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * ERROR_MESSAGE holds the text and FILE the key or path it concerns.
     */
    final void broadcastErrorMessage(String filename, String msg) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.lagubugisoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagubugisoffline.extra.ERROR_MESSAGE", msg);
        intent.putExtra("id.pritafen.lagubugisoffline.extra.FILE", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent for both plain loads and merge-and-delete loads.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.lagubugisoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagubugisoffline.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.lagubugisoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagubugisoffline.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    // ====================================================================
    // Private methods that may be helpful in responding to user actions
    // ====================================================================

    /**
     * Change to a new cache file. If no cache is registered for the file,
     * a blank cache is created and registered, and an AudioCacheLoader
     * is started to load the file into it.
     */
    private void switchActiveFile(String filename, boolean merge) {
        // An already registered cache is reused, so its items survive the switch without
        // reloading.
        AudioCacheMap cacheMap = getCacheMap(filename);
        // An unknown name gets an empty cache now, filled when the loader's LOADED broadcast
        // arrives.
        if (cacheMap == null) {
            // Cache for filename does not exist; create a blank cache, with the current cache's
            // items when merging.
            cacheMap = new AudioCacheMap(DEFAULT_MAX_CACHE_SIZE, deleteListener);
            if (merge && (currentCache != null))
                cacheMap.mergeFrom(currentCache);
            currentCache = cacheMap;
            currentCache.statusListener = statusListener;
            // Registered before the loader starts so the loader can find this cache through
            // getCacheMap.
            registerCacheMap(filename, currentCache);
            startLoader(filename);
        } else {
            // Update the delete listener and status listener.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            // Merge from the current cache into the new cache,
            // reference the new cache as the current cache.
            if (merge && (currentCache != null)) {
                // Merging a cache into itself is skipped.
                if (cacheMap != currentCache) {
                    cacheMap.mergeFrom(currentCache);
                }
            }
            // Without merge the previous cache is simply replaced; if it was saved first, nothing
            // is lost.
            currentCache = cacheMap;
        }
        // The active name changes only after the cache is in place, so the receivers see a
        // matching pair.
        activeFileName = filename;
    }

    /**
     * Register the current cache under the active filename and start saving it.
     */
    private void saveActiveCache() {
        // Registered under the outgoing name first so the saver, which looks the cache up by name,
        // saves this cache.
        registerCacheMap(activeFileName, currentCache);
        saveCache(activeFileName);
    }

    /**
     * Start the saving the current cache.
     *
     * @param   filename The name of the file
     */
    private void saveCache(String filename) {
        // Does nothing for a null or empty name, or when the same name is already being saved.
        startSaver(filename, currentCache);
    }

    /**
     * Get the builder for the cache service notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so each progress update only changes text and progress on the
        // same builder.
        if (notificationBuilder == null)
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Save pending data if a change has occurred since the last save.
     */
    private void saveIfChanged() {
        // Leaves lastSaveTime alone; it only moves forward when the saver reports SAVED for the
        // file being saved.
        if (hasUnsavedChanges()) {
            startSaver(activeFileName, currentCache);
        }
    }

    /**
     * Initialize a new Saver service, using the specified audio cache.
     *
     * @param   filename    The name of the file
     * @param   cache       The audio cache to use for the save
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        // If the filename is not valid, or if a save is already in progress, return with no action.
        if ((filename == null) || (filename.length() <= 0) || (cache == null) ||
                filename.equals(savingFileName))
            return;
        // Register the cache map so that the saver can find it.
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registered before the saver starts so it finds this cache under the name it is given.
        registerCacheMap(filename, cache);
        intent.putExtra("id.pritafen.lagubugisoffline.extra.FILENAME", filename);
        // Marked busy before the start call, so a repeated request for the same name is skipped
        // until a saver broadcast clears it.
        savingFileName = filename;
        saveStartTime = System.currentTimeMillis();
        // The saver is started as a foreground service; from API 26 it must then post its own
        // foreground notification promptly.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Start a new Loader service for the specified file.
     */
    final void startLoader(String filename) {
        // A second request for the name already loading is skipped until a loader broadcast clears
        // loadingFileName.
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("id.pritafen.lagubugisoffline.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            // A load started here also satisfies a load that was waiting for the save to finish.
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Check for unsaved changes to the data.
     *
     * @return TRUE if an unsaved change exists, FALSE otherwise.
     */
    private boolean hasUnsavedChanges() {
        // True only after a change that is later than the last confirmed save; both start at zero,
        // so a new service has nothing to save until something changes.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Register a pending download for a specified file.  A pending
     * download has been sent to a file downloader, but the download
     * has not completed (broadcast DOWNLOADED, CANCELLED or ERROR)
     * or the download has not yet been seen.
     */
    private void addPendingDownload(String uri) {
        // The set is made on demand and reset to null once it empties, so null means nothing is
        // pending.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Test whether a file download for a specified URI is pending.  A pending
     * download has been sent to a file downloader, but the download
     * has not completed (broadcast DOWNLOADED, CANCELLED or ERROR)
     * or the download has not yet been seen.
     */
    final boolean isPendingDownload(String uri) {
        // A null uri is never pending.
        return ((pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri));
    }

    /**
     * The broadcast receiver for AudioCacheUpdater broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The updater reports on a download that finished while a different cache file was
            // active.
            String action = intent.getAction();

            // Check for a response from the AudioCacheUpdater.
            if ("id.pritafen.lagubugisoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Get the parameters passed to the AudioCacheUpdater.
                String key = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.KEY");
                // Every branch requires KEY; without it the broadcast is ignored.
                if ((key == null) || (key.length() <= 0))
                    return;
                String path = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.PATH");
                // Autoplay, if configured in the intent.
                boolean autoplay = intent.getBooleanExtra("id.pritafen.lagubugisoffline.extra.AUTOPLAY", false);
                // Get the PendingIntent that starts autoplay.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("id.pritafen.lagubugisoffline.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            // A cancelled PendingIntent is ignored; the download still counts as
                            // complete.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // Only downloads this instance counted reduce the counter; others are just
                // announced.
                if (isPendingDownload(key)) {
                    // Reset the pending download state.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Broadcast that the file download completed.
                    broadcastDownloaded(key, path);
                    // Decrement the download count and check for
                    // completion of all outstanding downloads.
                    activeDownloads--;
                    // Counting stops at zero so extra replies cannot push it negative; the last
                    // finished download saves changes and drops the notification.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save any outstanding changes.
                        saveIfChanged();
                        // Remove the notification.
                        stopForeground(true);
                    }
                } else {
                    // Broadcast that the file download completed.
                    broadcastDownloaded(key, path);
                }
            } else if ("id.pritafen.lagubugisoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Get the parameters passed to the AudioCacheUpdater.
                String key = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.KEY");
                // Without a KEY the broadcast is ignored.
                if ((key == null) || (key.length() <= 0))
                    return;
                // A cancelled update only releases the pending slot and the counter; no status is
                // changed.
                if (isPendingDownload(key)) {
                    // Reset the pending download state.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Decrement the download count and check for
                    // completion of all outstanding downloads.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save any outstanding changes.
                        saveIfChanged();
                        // Remove the notification.
                        stopForeground(true);
                    }
                }
            } else if ("id.pritafen.lagubugisoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Get the parameters passed to the AudioCacheUpdater.
                String key = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.KEY");
                // Without a KEY the broadcast is ignored.
                if ((key == null) || (key.length() <= 0))
                    return;
                // A failed update is handled like a cancelled one: release the slot and the
                // counter, change no status.
                if (isPendingDownload(key)) {
                    // Reset the pending download state.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Decrement the download count and check for
                    // completion of all outstanding downloads.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save any outstanding changes.
                        saveIfChanged();
                        // Remove the notification.
                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * The broadcast receiver for FileDownloader activity.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // FileDownloader broadcasts are shared; filename tells which cache file the request
            // was made for.
            String action = intent.getAction();
            // Check whether the broadcast belongs to the active cache file.
            String filename = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.AUDIO_CACHE_FILENAME");
            // True when the download was asked for while the cache now active was also active
            // then.
            boolean foundInCurrent = ((filename != null) && filename.equals(activeFileName));

            // Check for a file downloader starting a download.
            if ("id.pritafen.lagubugisoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Get the parameters passed to the FileDownloader for this cached file.
                String key = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.FROM_URI");
                // An empty key is skipped; unlike the other branches this one does not return, so
                // nothing else runs for it anyway.
                if ((key != null) && (key.length() > 0)) {
                    // currentCache is dereferenced without a null check; after onDestroy the
                    // receiver is already unregistered, so no broadcast arrives then.
                    if (foundInCurrent || currentCache.contains(key)) {
                        String path = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.TO_PATH");
                        // Put the item in the cache in the downloading state, so that other requests
                        // will be limited to checking the download status rather than issuing a new
                        // download request.
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Note that a download is actually started in this context.
                        addPendingDownload(key);
                        // Broadcast that the download started.
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("id.pritafen.lagubugisoffline.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("id.pritafen.lagubugisoffline.extra.FROM_URI", key);
                        downloadingIntent.putExtra("id.pritafen.lagubugisoffline.extra.TO_PATH", path);
                        localBroadcast.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // Check for a file downloader response.
            if ("id.pritafen.lagubugisoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Get the parameters passed to the FileDownloader for this pending cached file.
                String key = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.FROM_URI");
                // Without a key nothing can be matched; the broadcast is ignored.
                if ((key == null) || (key.length() <= 0))
                    return;
                // Mark the item as cached only if the broadcast belongs to the active
                // cache file or the item is in the current cache.
                if (foundInCurrent || currentCache.contains(key)) {
                    String path = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.TO_PATH");
                    // Mark the item as cached.
                    currentCache.setCached(key, true);
                    // Notify UI that the state may have changed, but the file hasn't been saved.
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                    // Autoplay, if configured in the intent.
                    boolean autoplay = intent.getBooleanExtra("id.pritafen.lagubugisoffline.extra.AUTOPLAY", false);
                    // Get the PendingIntent that starts autoplay.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("id.pritafen.lagubugisoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as complete.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only decrement the download count if the request came from this context.
                    boolean instanceDownload = foundInCurrent || isPendingDownload(key);
                    // Reset the pending download state.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Broadcast that the file download completed.
                    broadcastDownloaded(key, path);
                    // An active-file match counts down even if the URI was not pending, which can
                    // only happen when the counter was raised by enqueueDownload for this file.
                    if (instanceDownload) {
                        // Decrement the download count and check for
                        // completion of all outstanding downloads.
                        activeDownloads--;
                        // Clamped at zero; when the last download ends, outstanding changes are
                        // saved and the notification removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save any outstanding changes.
                            saveIfChanged();
                            // Remove the notification.
                            stopForeground(true);
                        }
                    }
                }
                // Runs even when the key was also found in the current cache by contains, so one
                // download can be recorded both here and by the updater.
                if (!foundInCurrent) {
                    // Add the item to the cache of the file it was downloaded for.
                    String path = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.TO_PATH");
                    // The updater needs the owning cache file, the key and the path; any one
                    // missing means the download is not recorded anywhere.
                    if ((filename != null) && !filename.isEmpty() &&
                            (key != null) && !key.isEmpty() &&
                            (path != null) && !path.isEmpty()) {
                        // Run an updater service to update the audio cache.
                        Intent serviceIntent = new Intent(
                                "id.pritafen.lagubugisoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        // intent is never null inside onReceive; this test always passes.
                        if (intent != null)
                            serviceIntent.putExtras(intent.getExtras());
                        serviceIntent.putExtra("id.pritafen.lagubugisoffline.extra.AUDIO_CACHE_FILENAME", filename);
                        serviceIntent.putExtra("id.pritafen.lagubugisoffline.extra.KEY", key);
                        serviceIntent.putExtra("id.pritafen.lagubugisoffline.extra.PATH", path);
                        // Started as a foreground service; its SAVED, CANCELLED or ERROR reply is
                        // handled by the updater receiver.
                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }
            }

            else if ("id.pritafen.lagubugisoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Get the parameters passed to the FileDownloader for this pending cached file.
                String key = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.FROM_URI");
                // Without a key the broadcast is ignored.
                if (key == null || key.length() <= 0)
                    return;
                // Update the progress notification only for downloads that belong to this cache.
                if (foundInCurrent || currentCache.contains(key)) {
                    // Missing byte counts default to 0, giving an empty bar.
                    long progressBytes = intent.getLongExtra("id.pritafen.lagubugisoffline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("id.pritafen.lagubugisoffline.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.TO_PATH");
                    // Extract the filename from the pathname.
                    String msg = "";
                    if (path != null) {
                        msg = path;
                        // Only the last path segment is shown: "/data/cache/a.mp3" shows "a.mp3".
                        // A forward slash is looked for first, a backslash only when there is
                        // none.
                        int nPos = msg.lastIndexOf('/');
                        if (nPos < 0) nPos = msg.lastIndexOf('\\');
                        if (nPos >= 0) msg = msg.substring(nPos + 1);
                    }
                    // Byte counts are cast to int; sizes over about 2 GiB overflow and show a
                    // wrong bar. A total of 0 with indeterminate false shows an empty bar.
                    Notification notification = getNotificationBuilder().setContentText(msg)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // The foreground id is reused, so this updates the notification
                    // startForeground posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            else if ("id.pritafen.lagubugisoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Get the parameters passed to the FileDownloader for this pending cached file.
                String key = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.FROM_URI");
                // Without a key the broadcast is ignored.
                if ((key == null) || (key.length() <= 0))
                    return;
                // Mark the item as cancelled only if the broadcast belongs to the active
                // cache file or the item is in the current cache.
                if (foundInCurrent || currentCache.contains(key)) {
                    // The status changes even when this instance did not ask for the download.
                    currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                }
                // Only decrement the download counter if the request came from this context; it
                // may have been made while another cache file was active.
                boolean instanceDownload = foundInCurrent || isPendingDownload(key);
                // Unlike DOWNLOADED, the pending set is only cleared for downloads this
                // instance counted.
                if (instanceDownload) {
                    // Reset the pending download state.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Decrement the download count and check for
                    // completion of all outstanding downloads.
                    activeDownloads--;
                    // Clamped at zero; the last finished download saves changes and removes
                    // the notification.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save any outstanding changes.
                        saveIfChanged();
                        // Remove the notification.
                        stopForeground(true);
                    }
                }
            }

            else if ("id.pritafen.lagubugisoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get the parameters passed to the FileDownloader for this pending cached file.
                String key = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.FROM_URI");
                // Without a key the broadcast is ignored.
                if ((key == null) || (key.length() <= 0))
                    return;
                // Mark the item as failed only if the broadcast belongs to the active
                // cache file or the item is in the current cache.
                if (foundInCurrent || currentCache.contains(key)) {
                    // The status becomes ERROR even when this instance did not ask for the
                    // download.
                    currentCache.setStatus(key, CacheItem.Status.ERROR);
                    String msg = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.ERROR_MESSAGE");
                    if ((msg != null) && (msg.length() > 0))
                        broadcastErrorMessage(key, msg);
                    else
                        broadcastError();
                }
                // Only decrement the download counter if the request came from this context; it
                // may have been made while another cache file was active.
                boolean instanceDownload = foundInCurrent || isPendingDownload(key);
                // The pending slot and counter are only released for downloads this instance
                // counted.
                if (instanceDownload) {
                    // Reset the pending download state.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Decrement the download count and check for
                    // completion of all outstanding downloads.
                    activeDownloads--;
                    // Clamped at zero; the last finished download saves changes and removes
                    // the notification.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save any outstanding changes.
                        saveIfChanged();
                        // Remove the notification.
                        stopForeground(true);
                    }
                }
            }

        }

    }

    /**
     * The broadcast receiver for AudioCacheSaver broadcasts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only replies for the name in savingFileName are acted on; replies for other names
            // are ignored.
            String action = intent.getAction();

            // Check for a notification from the AudioCacheSaver.
            if ("id.pritafen.lagubugisoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Get the completed AudioCache filename, and broadcast it to the activity.
                String filename = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.FILENAME");
                // A null filename is ignored.
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        // The save covers the changes made before it started; later ones stay
                        // unsaved.
                        lastSaveTime = saveStartTime;
                        Intent broadcast = new Intent();
                        broadcast.setAction("id.pritafen.lagubugisoffline.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("id.pritafen.lagubugisoffline.extra.FILENAME", filename);
                        localBroadcast.sendBroadcast(broadcast);
                        // Reset the status of the saving state.
                        savingFileName = "";
                        // If a different filename is set during the saving process, start to load it
                        // right away.
                        if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                            // A load that waited on the save starts as soon as the save ends,
                            // however it ends.
                            startLoader(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }

            // Check for a cancellation notice from the AudioCacheSaver.
            else if ("id.pritafen.lagubugisoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Get the canceled AudioCache filename, and broadcast it to the activity.
                String filename = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.FILENAME");
                // A cancellation counts only for the save in progress.
                if ((filename != null) && filename.equals(savingFileName)) {
                    // Broadcast that saving was cancelled.
                    broadcastCancelled(filename);
                    // Reset the status of the saving state.
                    savingFileName = "";
                    // If a different filename is set during the saving process, start to load it
                    // right away.
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        // The waiting load still starts after a cancelled save.
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            // Check for an error notification from the AudioCacheSaver.
            else if ("id.pritafen.lagubugisoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Get the AudioCache filename that resulted in an error, and broadcast it.
                String filename = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.FILENAME");
                // An error counts only for the save in progress; lastSaveTime stays, so the
                // changes remain unsaved.
                if ((filename != null) && filename.equals(savingFileName)) {
                    // Broadcast that a saving error occurred.
                    broadcastError();
                    // Reset the status of the saving state.
                    savingFileName = "";
                    // If a different filename is set during the saving process, start to load it
                    // right away.
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        // The waiting load still starts after a failed save.
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

        }

    }

    /**
     * The broadcast receiver for AudioCacheLoader broadcasts.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A loader reply is either a plain load or a merge-and-delete, told apart by the
            // MERGE_AND_DELETE extra.
            String action = intent.getAction();

            // Check for a notification from the AudioCacheLoader.
            if ("id.pritafen.lagubugisoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Get the completed AudioCache filename, and broadcast it to the activity.
                String filename = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.FILENAME");
                // An empty name is ignored for both kinds.
                if ((filename != null) && (filename.length() > 0)) {
                    // Determine if this was a load or a merge/delete operation.
                    boolean merged = intent.getBooleanExtra("id.pritafen.lagubugisoffline.extra.MERGE_AND_DELETE", false);
                    if (merged) {
                        boolean completed = false;
                        // The length test repeats the one above; a merge of the active file into
                        // itself is refused.
                        if ((filename.length() > 0) &&  !filename.equals(activeFileName)) {
                            // Get the AudioCacheMap object that was loaded for this filename.
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                            // Merge the current cache into the loaded cache.
                            if (cacheMap != null) {
                                // Update the delete listener and status listener.
                                if (cacheMap != null) {
                                    // The loaded cache takes this service's listeners before it
                                    // becomes current.
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener = statusListener;
                                    // The cache in use is merged into the loaded one, which then
                                    // replaces it.
                                    if ((cacheMap != currentCache) && (currentCache != null))
                                        cacheMap.mergeFrom(currentCache);
                                    // The loaded cache now stands for the active file; its own
                                    // name is dropped from the registry below.
                                    currentCache = cacheMap;
                                    // Register the merged cache under the active filename.
                                    registerCacheMap(activeFileName, currentCache);
                                }
                                // Get the pathname of the cache map file, and delete it.
                                File cacheFile = getFileStreamPath(filename);
                                // The name is looked up in app-private file storage, so this
                                // deletes the loaded cache's saved file.
                                String path = cacheFile.getAbsolutePath();
                                // Deletion runs asynchronously and its callback does nothing, so
                                // the result is never reported.
                                if (cacheFile.exists())
                                    new FileDeleteTask(new AudioCacheDeleteCallback(
                                            AudioCacheService.this, path))
                                            .execute(path);
                                // Mark the saved filename as no longer found.
                                markNotFound(AudioCacheService.this, filename);
                                // Update the other structures.
                                if ((filename != null) && (filename.length() > 0) &&
                                        (cacheMaps != null))
                                    cacheMaps.remove(filename);
                                // currentCache was just set to a non-null map, so completed is
                                // always true here.
                                if (currentCache != null)
                                    completed = true;
                            }
                        }
                        // Stamping a change makes the merged cache save on the next saveIfChanged.
                        if (completed) {
                            // Update the change state so that the new cache will be saved
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast that the load completed.
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Check to see if it was the current cache that was loaded.
                        if (filename.equals(activeFileName)) {
                            // Switch to the loaded cache, merging the current one into it.
                            switchActiveFile(filename, true);
                            // If a different filename is set during the loading process, clear the
                            // pending status for that saved filename, since it is now the current state.
                            if (filename.equals(pendingFileName)) {
                                // The loaded file is now current, so no load is waiting for it.
                                pendingFileName = "";
                            }
                            // Update the change state so that this new cache will be saved if changes are
                            // made before the current cache is replaced with another file's contents.
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast that the load completed.
                            broadcastLoaded(filename);
                            // Reset the status of the loading state.
                            loadingFileName = "";
                        }
                    }
                }
            }

            // Check for a cancellation notice from the AudioCacheLoader.
            else if ("id.pritafen.lagubugisoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Get the canceled AudioCache filename, and broadcast it to anyone listening.
                String filename = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.FILENAME");
                // A cancellation counts only for the load in progress.
                if ((filename != null) && filename.equals(loadingFileName)) {
                    // Broadcast that loading was cancelled.
                    broadcastCancelled(filename);
                    // Reset the status of the loading state.
                    loadingFileName = "";
                }
            }

            // Check for a "file not found" notification from the AudioCacheLoader.
            else if ("id.pritafen.lagubugisoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Get the AudioCache filename that was not found, and broadcast it.
                String filename = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.FILENAME");
                // Determine if this was a load or a merge/delete operation.
                boolean merged = intent.getBooleanExtra("id.pritafen.lagubugisoffline.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered so requestMergeAndDelete does not ask for
                // it again; a null name is ignored by markNotFound.
                if (merged) {
                    // Mark the saved filename as not found.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // For a plain load, a missing file is reported as an error only for the load
                    // in progress.
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        // Broadcast that loading error occurred.
                        broadcastError();
                        // Reset the status of the loading state.
                        loadingFileName = "";
                    }
                }
            }

            // Check for an error notification from the AudioCacheLoader.
            else if ("id.pritafen.lagubugisoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Get the AudioCache filename that resulted in an error, and broadcast it.
                String filename = intent.getStringExtra(
                        "id.pritafen.lagubugisoffline.extra.FILENAME");
                // Determine if this was a load or a merge/delete operation.
                boolean merged = intent.getBooleanExtra("id.pritafen.lagubugisoffline.extra.MERGE_AND_DELETE", false);
                // Merge errors are dropped silently and the loading state is left alone.
                if (!merged && (filename != null) && filename.equals(loadingFileName)) {
                    // Broadcast that loading error occurred.
                    broadcastError();
                    // Reset the status of the loading state.
                    loadingFileName = "";
                }
            }

        }

    }

}

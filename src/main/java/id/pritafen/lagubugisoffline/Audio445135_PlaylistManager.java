package id.pritafen.lagubugisoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist requests.
 * Progress is reported through local broadcasts and a status stored in Shared Preferences.
 * <ul>
 * <li>LOAD a {@link Playlist} from local storage.</li>
 * <li>EXPAND a {@link Playlist} with data taken from string array resources.</li>
 * <li>SAVE a {@link Playlist} from memory to local file storage.</li>
 * <li>CANCEL loading or expanding.</li>
 * </ul>
 */
public class Audio445135_PlaylistManager extends IntentService {

    /**
     * Also the Shared Preferences file name and the start of every action name, so changing it
     * hides any status already stored and breaks intents built with the old names.
     */
    private final static String PREFIX = "id.pritafen.lagubugisoffline.Audio445135.PlaylistManager";

    /**
     * Static, so a playlist loaded by one service instance is still visible to later instances and
     * to callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read these while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Once set by a cancel request it is never cleared, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Default, empty, constructor.
     */
    public Audio445135_PlaylistManager() {
        super("Audio445135_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio445135_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age tells loadPlaylist to accept data of any age; with no such extra,
        // onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a playlist from the given file.
     *
     * @param filename the file to load the playlist from.
     * @param maxAgeMillis allowable age of the loaded data; zero or less accepts any age.
     * @return the Playlist, or null if it was stale, cancelled or could not be loaded; the outcome
     * is also recorded as the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load() runs, so a slow load does not make the data look
                // older than it is.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // When the load was cancelled null is returned and the caller reports it; a load
                // that failed is ERROR_LOADING.
                if (!(loader.isCancelled() || loader.isFailed())) {
                    // Example: with a max age of 86400000 and data loaded 90000000 ms ago, the age
                    // is over the limit and the result is STALE. A negative age means a timestamp
                    // in the future, which also counts as stale.
                    long ageMillis = nowMillis - loader.loadedAtMillis;
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService is told only about playlists that were actually read; stale
                        // or failed loads are not passed on.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public static final String ACTION_LOAD_PLAYLIST = PREFIX + ".action.LOAD";

    /**
     * Read the stored PlaylistManager status.
     *
     * @param context a Context such as a Service or Activity to access Shared Preferences.
     * @return the stored status, or UNKNOWN if none is stored.
     *
     * @see #setStatus(PlaylistManagerStatus)
     * @see #storeStatus(String, PlaylistManagerStatus)
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STORED_STATUS)) {
            String statusName = prefs.getString(STORED_STATUS, PlaylistManagerStatus.UNKNOWN.name());
            // valueOf throws if the stored name is no longer an enum constant, so renaming a
            // status breaks reading an old stored value.
            status = PlaylistManagerStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getPrefix() {
        return PREFIX + ".";
    }

    /**
     * Sets the current playlist static instance.
     *
     * @see #currentPlaylist
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio445135_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public static final String ACTION_SAVE_PLAYLIST = PREFIX + ".action.SAVE";

    /**
     * Saves a playlist to a file.
     *
     * Sets the status SAVING, then SAVED and broadcasts the saved file on success.
     * If the arguments are invalid or writing fails, the status ERROR_SAVING is stored
     * and an error is broadcast.
     *
     * @param playlist the Playlist to be written.
     * @param filename a path of a filename that is accessible on the local filesystem.
     * @see #onHandleIntent(Intent)
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Reuses the loader field, so a cancel that arrives during a save sets the abort mode
            // on the saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            // A null or empty filename, or a null playlist, goes to the else branch instead and is
            // reported as ERROR_SAVING.
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistManagerStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistManagerStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private static final String STORED_STATUS = "STATUS";

    /**
     * Sets the PlaylistManager status and stores it in Shared Preferences.
     *
     * @param status to save to the member variable and to Shared Preferences
     * @see #storeStatus(String, PlaylistManagerStatus)
     * @see #readStatus(android.content.ContextWrapper)
     * @see #STORED_STATUS
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        storeStatus(STORED_STATUS, status);
    }

    public static final String ACTION_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";

    /**
     * Broadcasts an intent to let listeners know the playlist was saved.
     *
     * @param filename the name of the playlist file that was saved
     * @see #savePlaylist(Playlist, String)
     * @see #ACTION_PLAYLIST_SAVED
     */
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Stores the status name in Shared Preferences.
     *
     * @param key the preference key
     * @param value the status to store
     */
    private void storeStatus(String key, PlaylistManagerStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // status once setStatus returns.
                editor.commit();
            }
        }
    }

    public static final String ACTION_PLAYLIST_ERROR = PREFIX + ".broadcast.ERROR";

    /**
     * Send a broadcast to indicate a saving, loading, or expanding error occurred.
     *
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so setStatus must be called before this for the broadcast to
        // carry the current error.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }


    /**
     * Gets the static instance of the current Playlist if one has been loaded.
     *
     * @return the current Playlist, or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Tries to read the current PlaylistManager status from Shared Preferences.
     *
     * @return FALSE if the status is anything other than PlaylistManagerStatus.EXPANDING.
     * @see #readStatus(android.content.ContextWrapper)
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Tries to read the current PlaylistManager status from Shared Preferences.
     *
     * @return FALSE if the status is anything other than PlaylistManagerStatus.LOADING
     * or PlaylistManagerStatus.EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {

        PlaylistManagerStatus status = readStatus(context);
        // EXPANDING counts as loading too, and isSaving below treats it the same way.
        return (status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Tries to read the current PlaylistManager status from Shared Preferences.
     *
     * @return FALSE if the status is anything other than PlaylistManagerStatus.SAVING
     * or PlaylistManagerStatus.EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {

        PlaylistManagerStatus status = readStatus(context);
        return (status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING);
    }

    public static final String EXTRA_MAX_AGE_MILLISECS = "id.pritafen.lagubugisoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels loading or expanding that is still in progress.
     */
    @Override
    public void onDestroy() {
        // A save that has started is left to finish; only loads and expansions are cancelled when
        // the service is destroyed.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isParsing()) {
                    loader.abortMode = Playlist.PlaylistLoader.AbortMode.CANCEL;
                }
            }
        }

        if (expander != null) {
            if (expander.isExpanding() || expander.isBuilding()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions. Sets the {@link #status} field and
     * broadcasts the outcome of each action.
     *
     * @param intent the Intent sent to start the PlaylistManager.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, data older than one day (86400000 ms) is treated as stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // The cancel check comes first, so a playlist that finished loading is still
                    // thrown away if a cancel arrived in the meantime.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static current playlist is replaced only when a load succeeds,
                            // never on failure or cancellation.
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcaster.sendBroadcast(broadcast);
                        }

                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }

                } else {

                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;

                // Expansion takes its metadata from the playlist that is loaded now; if none is
                // loaded, the result is ERROR_EXPANDING.
                final Playlist aggregateMetaTags = currentPlaylist;
                int filesResId = 0;
                int playlistTitlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                if (aggregateMetaTags != null) {
                    playlistId = aggregateMetaTags.playlistId;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, which is not equal to "", so saving is still
                    // requested; savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, aggregateMetaTags.playlistId);

                    } else if (aggregateMetaTags != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(aggregateMetaTags.playlistId, aggregateMetaTags.title);
                            if (expander != null) {
                                // A resource ID left at the default of 0 makes getStringArray
                                // throw Resources.NotFoundException, which is not caught here.
                                String[] files = resources.getStringArray(filesResId);
                                String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
                                String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.artist = aggregateMetaTags.artist;
                                expander.album = aggregateMetaTags.album;
                                expander.genre = aggregateMetaTags.genre;
                                expander.info = aggregateMetaTags.info;
                                expander.id = aggregateMetaTags.id;
                                playlist = expander.expand(files, playlistTitles, playlistDescriptions, trackTypes).build();
                            }
                        }
                    }

                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService gets the metadata playlist that was used as input, not the
                        // expanded result.
                        AudioService.onPlaylistExpanded(aggregateMetaTags);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the static current one before any
                            // save, so a later SAVE action writes the expanded version.
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else if (!cancelled) {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again on valid input, or ERROR_SAVING on invalid input.
                setStatus(PlaylistManagerStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    public static final String EXTRA_FILENAME = "id.pritafen.lagubugisoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "id.pritafen.lagubugisoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "id.pritafen.lagubugisoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "id.pritafen.lagubugisoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "id.pritafen.lagubugisoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "id.pritafen.lagubugisoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "id.pritafen.lagubugisoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "id.pritafen.lagubugisoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_EXPAND_PLAYLIST = PREFIX + ".action.EXPAND";
    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_CANCEL_PLAYLIST_MANAGER = PREFIX + ".action.CANCEL";

    /**
     * Handles cancel requests as soon as they arrive, before the work queue reaches them.
     *
     * @param intent
     * @param flags
     * @param startId
     * @return the result of the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so it can stop work that is
        // in progress on the worker thread; the cancel intent still goes on the queue afterwards
        // and does nothing there.
        if (intent != null && ACTION_CANCEL_PLAYLIST_MANAGER.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.abortMode = Playlist.PlaylistLoader.AbortMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy once the current work has returned; any later intents
            // already in the queue are dropped.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Shows one fixed audio playlist in a list, with player controls that drive a separately running
 * AudioService and cache actions that go to AudioCacheService. onStart binds both services and
 * registers local broadcast receivers, and onStop undoes all of it. While bound, the activity
 * learns of state, position and title changes from broadcasts rather than by polling, apart from a
 * one-second progress runnable. The playlist comes from one of two places: it is built straight
 * from resource arrays, or it is loaded and expanded by Audio445135_PlaylistManager and handed
 * back through a static field and a broadcast. The playlist field, the audioService reference and
 * the autoplay flags are shared by the connection callbacks, the receivers and the menu handlers.
 * Context-menu actions cover track info, share, cache and playback, and ringtone actions that
 * first pass the write-settings and storage permission checks.
 */
package id.pritafen.lagubugisoffline;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons. refreshPlaylistView also passes it to
 * PlaylistAdapter as both the row-click listener and the context-menu listener.
 */
public class Audio445135 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemListener,
               PlaylistAdapter.ContextMenuListener {
    /**
     * Sentinel for autoPlayTrack; any value of zero or more is a track index to start once the
     * playlist and the service are both available.
     */
    static final int AUTOPLAY_NONE = -1;
    /**
     * These values are used three ways: as context-menu group ids, as permission request codes,
     * and as the value held in pendingRequestCode. They are not RingtoneManager types; switches
     * elsewhere map each one to its type.
     */
    private static final int ACTION_RING = 1;
    private static final int ACTION_NOTIFY = 2;
    private static final int ACTION_ALARM = 3;
    private static final int SHARE_TRACK = 4;
    /**
     * Group id for the track-info entry; onContextItemSelected checks it before every other group.
     */
    private static final int TRACK_INFO = 6;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to carry on
     * with the ringtone action that was waiting.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // Track Info dialog
    private static final int TRACK_INFO_DIALOG = 2;
    // Get Track Info dialog.
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    private static boolean loggingEnabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable queries it with the "material"
     * key.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    // The bus for receiving events from AudioServices.
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Each receiver is non-null only between its registration in onStart and its removal in
     * onStop, so null doubles as "not registered".
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created each time the cache service connects and cancelled in onStop, so a sync never
     * outlives a visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    // Track Info dialog (2) param values
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description, saved across recreation and restored with a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Get Track Info dialog (3) param values
    AudioItem pendingTrackInfoItem;
    /**
     * The loader now fetching track info; non-null while a lookup is in flight, and cleared by
     * showTrackInfo, by cancelling the progress dialog and by onDestroy.
     */
    ProgressUpdater trackInfoTask;
    /**
     * URI of the last live stream whose lookup reported an error; hasNewHtml compares against it
     * so the same stream is not queried again, and it is carried through the saved instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources must be expanded by the playlist manager service; onCreate,
     * onRestart and onStop use it to choose between service-driven loading and a playlist built in
     * place.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; cleared by whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem exists; onCreateOptionsMenu replays it
     * through startRefreshing.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh entry in the options menu; true only for expandable playlists.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * The playlist on screen. onServiceConnected can swap it for the service's own instance when
     * both describe the same playlist, so that both sides then share the current index.
     */
    private Playlist playlist;
    private AudioCacheOperations cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the theme has not been looked up yet; onCreate resolves it once, and the share
     * fallbacks use it to get the app name.
     */
    int themeId = -1;
    /**
     * Together with pendingPosition, this holds a ringtone action across the asynchronous
     * permission prompts; -1 in either field means nothing is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;

    // Display a short message to the user.
    private Toast toast = null;

    /**
     * The starting tints are replaced by applyThemeColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls again with the toolbar's alternate tint.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;
    private int toolbarColor;
    private String statusText;

    // playback service
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested is true from the
     * bindService call until onStop unbinds, which stops a second bind while the first connection
     * is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds bindService's return value, so it is true while there is a binding for onStop to undo,
     * even before the connection callback runs.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * These flags decide which context-menu entries are added and whether the matching selections
     * act; each one is assigned only here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or AUTOPLAY_NONE.
     */
    private int autoPlayTrack = AUTOPLAY_NONE;
    /**
     * Playback service connection. It syncs this playlist with the service's playlist, runs any
     * autoplay that is waiting, and redraws the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the binder's reference; the steps below check it for
            // null.
            audioService = (AudioService) ((AudioBinder) service).reference.get();
            serviceBound = true;
            // Redraws the controls before the playlist sync, so the seek bar and buttons match the
            // service's current state at once.
            refreshPlayerUi();
            // onStop unregisters the broadcast receivers, so a pause that happened while the
            // activity was stopped was never received; restarting the blinker here makes up for
            // that lost Paused event.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // There are three outcomes. If the service already holds a non-empty playlist that is
            // the same as this one, the activity adopts the service's instance. If the service has
            // none or an empty one, the service receives this playlist. If the service holds a
            // different non-empty playlist, it is left alone.
            if (playlist != null && audioService != null) {
                Playlist currPl = audioService.getPlaylist();
                if (currPl != null && currPl.getCount() != 0) {
                    if (playlist.isSameAs(currPl)) {
                        playlist = currPl;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        // The adapter is pointed at the adopted instance so its rows show the
                        // service's current index and player state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currPl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the launching intent wins over the generic autoplay of
                // track 0; both flags are cleared so the play runs only once. As in
                // refreshPlaylistView, it plays only when the service is stopped, or paused on
                // another playlist.
                boolean mayAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // Example: the activity is launched with AutoPlayTrack 4 while the service is
                // paused on another playlist. mayAutoPlay is true, so track 4 plays, and both
                // flags are cleared so refreshPlaylistView does not play it again.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = AUTOPLAY_NONE;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators read the saved preferences first, so they show the persisted modes
            // whichever playlist the service holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Handles blinking the playing message.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                // The flag starts false, so the first tick hides the time and the next one shows
                // it again.
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Cache service connection. It sets up the service's cache files and then starts one
     * CacheSyncTask pass over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((AudioBinder) service).reference.get();
            cacheBound = true;

            // Both cache-file calls run before the sync task starts, because the task reads
            // audioCacheService state straight away on its background thread.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio445135_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the activity's playlist, services and views through this field, so
            // it has to be set before execute.
            cacheSyncTask.activity = Audio445135.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // Used by UI to periodically update the progress bar.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int timeElapsed = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report; the text then reads
                    // "0:00" and the seek bar gets that raw value.
                    if (timeElapsed != -1) {
                        seekBar.setProgress(timeElapsed);
                        setCurrentTimeText(TimeFormatter.formatTime(timeElapsed));
                    } else {
                        seekBar.setProgress(timeElapsed);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text "title (author, artist, album)" from whichever parts are non-empty,
     * adds the URI when the item allows URL sharing, and wraps the result in the listening_to
     * string. Example: title "Song", no author, artist "A", album "B" gives "Song (A, B)"; with a
     * shareable URI u it becomes "Song (A, B) u".
     */
    private String describeTrack(AudioItem audioItem) {
        String base = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String author = audioItem.author;
                String artist = audioItem.artist;
                String album = audioItem.album;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                // The parentheses are added only when at least one of author, artist or album is
                // present; a bare title is left as it is.
                if (hasAuthor || hasArtist || hasAlbum) {
                    String base2 = title + " (";
                    if (hasAuthor) {
                        base2 = base2 + author;
                        if (hasArtist) {
                            base2 = base2 + ", " + artist;
                        }
                        if (hasAlbum) {
                            base2 = base2 + ", " + album;
                        }
                    } else if (!hasArtist) {
                        if (hasAlbum) {
                            base2 = base2 + album;
                        }
                    } else {
                        base2 = base2 + artist;
                        if (hasAlbum) {
                            base2 = base2 + ", " + album;
                        }
                    }
                    title = base2 + ")";
                }
                if (audioItem.isUrlShareable()) {
                    // title is non-empty here, so one space always separates it from the URI.
                    base = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    base = title;
                }
            } else {
                // With no title, the URI stands in for the description; if the URI is empty too,
                // base stays the empty string.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    base = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, base);
    }

    /**
     * The phone type is PHONE_TYPE_NONE on devices without a voice radio; those devices are
     * offered no ringtone entry and cannot set a ringtone.
     */
    private final boolean hasCellularService() {
        TelephonyManager telManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        // Without telephony information the device is treated as a phone.
        return telManager == null
               || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only M and later have
     * to ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * An invalid position yields the "could not get selected item" message.
     */
    private void startRingtoneService(int position, int ringtoneType) {
        // Checks run in this order: storage mounted, playlist present, valid item, not a live
        // stream, then device able to take calls unless the type is not a ringtone. Example: on a
        // device without telephony, a notification sound is handed to SetRingtoneService, but a
        // ringtone only shows the Wi-Fi message.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ?
                                    playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasCellularService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The item, its playlist folder and the ringtone type go to
                            // SetRingtoneService as extras; its outcome comes back as RINGTONE_SET
                            // or ERROR broadcasts to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("id.pritafen.lagubugisoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("id.pritafen.lagubugisoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("id.pritafen.lagubugisoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; only ringtone, notification and alarm are
     * accepted, and any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * Runs the ringtone action at once if storage permission is held. Otherwise it asks, showing a
     * rationale first when the platform suggests one. The code and position are stored first
     * because onRequestPermissionsResult receives only the request code.
     */
    private void requestWriteStorage(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // If we haven't been granted permission yet, request it.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog sends the platform request only on OK; Cancel or dismissal
            // clears both pending values, so a later permission result finds nothing to run.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio445135.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    });
            } else {
                // No rationale is needed, so the system prompt appears directly and its answer
                // arrives in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            /* We already have permission, call the processing logic
             * directly.*/
            switch (requestCode) {
            case ACTION_RING:
                startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case ACTION_NOTIFY:
                startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ACTION_ALARM:
                // Alarm sounds use ringtone type 4.
                startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            // The action has already run, so the pending values are cleared here, just as
            // onRequestPermissionsResult clears them.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the user to open the system write-settings screen for this package. onActivityResult
     * then hands the stored action on to requestWriteStorage, so a ringtone action can pass two
     * gates in turn.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:id.pritafen.lagubugisoffline"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            });
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
     * through. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("id.pritafen.lagubugisoffline.Audio445135.PlaylistManager.action.LOAD", null,
                          this, Audio445135_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.FILENAME",
                            "Audio445135_playlist.json");
        intent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445135_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent activities, taken from a resource array for the base class's
        // navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts only to the write-settings screen. When the permission is now held, the stored
        // action moves on to the storage check; when it is not, the action is dropped. The result
        // code is not used, so only canWriteSettings decides.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestWriteStorage(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes here are the ACTION_ values set by requestWriteStorage. An empty
        // grantResults array, as when the prompt is interrupted, runs nothing.
        switch (requestCode) {
        case ACTION_RING:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRingtoneService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case ACTION_NOTIFY:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRingtoneService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ACTION_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRingtoneService(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared after every result, including codes passed to the superclass, so a stale
        // position cannot be reused.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * statusText keeps the last title so it can be saved with the instance state. The view is
     * looked up lazily because onStop and playTrack set trackTitleView to null.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        // Looked up on first use, since this can run before the controls are bound to a field.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been looked up; otherwise it stops the blinker and
        // makes sure the text is left visible.
        if (blinker != null && currentTimeView != null) {
            blinker.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the primary tint. SEQUENTIAL resets the
     * drawable and applies the secondary tint. Any other mode gets the reset drawable and the
     * secondary tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int newColor;
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                newColor = secondaryTint;
                break;
            case SHUFFLE:
                newColor = primaryTint;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * persists the mode and shows the toast when one is given. Shuffling reorders the playlists at
     * once, not only at the next track.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist asPlaylist = null;
        if (audioService != null) {
            asPlaylist = audioService.getPlaylist();
        }
        if (asPlaylist != null) {
            asPlaylist.shuffleMode = mode;
            // When the service's playlist shares its order with the local one, the shuffle above
            // has already reordered it, so it is shuffled again only when it does not share that
            // order.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !asPlaylist.sharesOrderWith(playlist))) {
                asPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name; loadSavedShuffleMode parses it with valueOf, so renaming a
                // constant would make a stored value throw.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF is shown with the plain repeat icon and the secondary tint; ONE_TRACK with the
     * repeat-one icon and the primary tint; ALL_TRACKS with the plain icon and the primary tint.
     * Any other mode gets the plain icon and the secondary tint, then returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int newColor;
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                newColor = secondaryTint;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                newColor = primaryTint;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeAttributes.getColor(
                        this, R.attr.colorPrimary));
                newColor = primaryTint;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the repeat mode goes to the service through its own setter and to the local
     * playlist field; it is then shown and persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One click listener serves both buttons, so callers tell OK from Cancel by the which
     * argument; a dismissal without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private boolean isPlayingCurrentPlaylist() {
        // False until the playback service is connected and a playlist exists; after that, true
        // only when the service holds this same playlist.
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when something plays and the playing playlist is this one;
        // in every other case the play button shows.
        boolean isPlayingPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static current playlist, which has to be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("id.pritafen.lagubugisoffline.Audio445135.PlaylistManager.action.SAVE", null,
            this, Audio445135_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.FILENAME",
                        "Audio445135_playlist.json");
        Audio445135_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only with a connected cache service, a non-empty name and a file of that name under the
     * cache path; CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(), fileName).exists();
    }

    private boolean hasNewHtml(String uri) {
        // True for a non-null URI other than the last one that failed; null is never new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the in-flight task state at once, then on the handler's thread removes the progress
     * dialog, fills the track-info fields and shows TRACK_INFO_DIALOG, whose contents
     * onPrepareDialog fills in. Loader callbacks and the asset error path all end here.
     */
    private void showTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String shoutcast = "";
                    // The comparison with TrackMetadata.empty() is by reference, so only that
                    // shared instance counts as "no metadata".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a title, it follows the track title after a
                        // blank line.
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator
                            + lineSeparator + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Builds the stream section one line per figure: status, current and
                        // unique listeners, peak, maximum and bitrate. A non-zero online value
                        // selects the online text.
                        shoutcast = getString(metadata.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                        + lineSeparator + getString(
                                R.string.metadata_current_listeners, metadata.currentListeners,
                                                metadata.uniqueListeners)
                        + lineSeparator + getString(
                                R.string.metadata_peak_listeners, metadata.peakListeners)
                        + lineSeparator + getString(
                                R.string.metadata_max_listeners, metadata.maxListeners)
                        + lineSeparator + getString(
                                R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Only title, stream details and description are filled here; the other three
                    // sections are blanked so onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Reuses one Toast, so a quick run of messages replaces the text shown instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A newColor of -1 means the primary tint comes from the icon colour of the toolbar theme, if
     * there is one. The secondary tint is then derived from the primary through the same theme, or
     * equals the primary when no toolbar theme exists. Buttons, title and times get the primary
     * tint; the shuffle and repeat indicators get the secondary.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int toolbarTheme = ThemeAttributes.getStyleResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryTint = ThemeAttributes.getIconColor(ThemeAttributes.createThemedContext(this, toolbarTheme));
            }
        } else {
            primaryTint = newColor;
        }
        secondaryTint = primaryTint;
        int toolbarTheme = ThemeAttributes.getStyleResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeAttributes.getSecondaryIconColor(
                    ThemeAttributes.createThemedContext(this, toolbarTheme), primaryTint);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A fixed preferences file name, separate from the per-activity file that getPreferences
        // gives for the list position.
        return getSharedPreferences("id.pritafen.lagubugisoffline.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // Defaults to OFF when nothing is stored; a stored name that no longer matches an enum
            // constant makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString(
               "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return playlistMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadSavedRepeatMode returns null only when no preferences object is available; only then
        // do the local playlist, the service and finally OFF act as fallbacks.
        Playlist.RepeatMode savedRepeatMode = loadSavedRepeatMode();
        if (savedRepeatMode == null) {
            if (playlist != null) {
                savedRepeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    savedRepeatMode = audioService.getRepeatMode();
                } else {
                    savedRepeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return savedRepeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: saved preference, then the local playlist, then the
        // service, then SEQUENTIAL.
        Playlist.ShuffleMode savedPlaylistMode = loadSavedShuffleMode();
        if (savedPlaylistMode == null) {
            if (playlist != null) {
                savedPlaylistMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    savedPlaylistMode = audioService.getShuffleMode();
                } else {
                    savedPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return savedPlaylistMode;
    }

    private void restoreListPosition() {
        // Reads the index written by saveListPosition, defaulting to the top of the list.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int itemPos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemPos);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible; 0 is stored instead. Example: if the list is
            // scrolled so that row 7 is the first complete row, 7 is stored and
            // restoreListPosition scrolls back to it.
            int itemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = itemPos == -1 ? 0 : itemPos;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current index are stored alongside the list index whenever
                    // a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same container used in onCreate.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: inflate the controls, wire the buttons, set up the list, restore saved
        // state, read the launch intent, choose how the playlist is obtained, then apply theme
        // colours to the now-existing views.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio445135_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place instead of giving it the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton view = findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        /* Set up RecyclerView for virtual scrolling. Adapter will be
         * configured on playlist load. */
        recyclerView = findViewById(R.id.recycler);
        // The list keeps a fixed size; the adapter is attached by refreshPlaylistView once a
        // playlist exists.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }

        boolean restoringTrackInfo;
        // A lookup that was pending at save time counts as restoring track info too, so the
        // playlist load below does not use the day-long maximum age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", AUTOPLAY_NONE);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from the launcher sets autoPlayPending to true; a recreation, or a
        // launch whose intent has fromNotification set, leaves it false so playback is not
        // restarted.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is idle, an expandable playlist is requested from it and a plain one
        // is built in place from resources. While a load is already running, the activity only
        // restores its flags and shows the spinner if an expansion is under way, then waits for
        // the broadcast.
        if (!Audio445135_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio445135_track_types, R.array.Audio445135_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A one-day maximum age normally, and 0 when the track-info dialog is being
                // restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The name, type and id match those expandPlaylist gives its placeholder playlist.
                builder.name = "Audio445135/playlist_0";
                builder = builder.fromResources(this, R.array.Audio445135_track_files, R.array.Audio445135_track_titles,
                    R.array.Audio445135_track_descriptions, R.array.Audio445135_track_types);
                builder.type = Playlist.Type.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio445135_track_types, R.array.Audio445135_track_files);
                // On recreation these flags come from the saved state instead, so they are
                // recomputed only on a fresh start.
                refreshNeeded = playlistExpandable;
            }
            if (Audio445135_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this,
                    findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded once at creation.
            rotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case GETTING_TRACK_INFO_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the running loader and drops the
                    // pending item, so no later callback shows the track info.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            return progressDialog;
        case TRACK_INFO_DIALOG:
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // The inflated view is kept so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            this.trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Both OK and cancel clear the flag, so a later recreation does not bring the
                    // dialog back.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Each section has a heading, a divider line and a text view. All three show when its
            // field is non-empty and are hidden with GONE otherwise, so empty sections take no
            // space.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title is shown as the track_has_no_title string, so the
                    // title area is never blank.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView textView3 = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView2 = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoYear);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView3 = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(trackInfoShoutcast);
                        textView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView2 = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoDescription);
                        textView2.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the dialog has laid out its
                        // new text; scrolling straight away would be measured against the old
                        // content.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Preparing the progress dialog is what starts the lookup. Live streams are queried by
            // URI, unless that URI last failed, in which case empty metadata is shown at once.
            // Assets are read through an asset file descriptor, and every other item through its
            // URI.
            AudioItem pendItem = this.pendingTrackInfoItem;
            if (pendItem != null) {
                if (pendItem.type.isLive()) {
                    if (hasNewHtml(pendItem.uri)) {
                        this.pendingTrackInfoItem = pendItem;
                        ProgressUpdater.Callback streamCallback = new ProgressUpdater.Callback() {
                            @Override
                            public void onProgress(int progress) {
                            }

                            @Override
                            public void onError(String message) {
                                // Remember the failing address so it is not queried again.
                                lastBadHtml = pendItem.uri;
                                showTrackInfo(pendItem, TrackMetadata.empty());
                            }

                            @Override
                            public void onResult(Object result) {
                                // A result that is not TrackMetadata is treated like no metadata.
                                showTrackInfo(pendItem, result instanceof TrackMetadata
                                        ? (TrackMetadata) result : TrackMetadata.empty());
                            }
                        };
                        StreamTrackInfoLoader streamLoader = new StreamTrackInfoLoader(streamCallback);
                        trackInfoTask = streamLoader;
                        streamLoader.execute(new String[] { pendItem.uri });
                    } else {
                        TrackMetadata metadata = TrackMetadata.empty();
                        showTrackInfo(pendItem, metadata);
                    }
                } else {
                    this.pendingTrackInfoItem = pendItem;
                    ProgressUpdater.Callback fileCallback = new ProgressUpdater.Callback() {
                        @Override
                        public void onProgress(int progress) {
                        }

                        @Override
                        public void onError(String message) {
                            showTrackInfo(pendItem, TrackMetadata.empty());
                        }

                        @Override
                        public void onResult(Object result) {
                            showTrackInfo(pendItem, result instanceof TrackMetadata
                                    ? (TrackMetadata) result : TrackMetadata.empty());
                        }
                    };
                    if (pendItem.isAsset()) {
                        AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(fileCallback);
                        trackInfoTask = assetLoader;
                        try {
                            String uri = pendItem.uri;
                            String folder = playlist.folder;
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException exception) {
                            // If the asset cannot be opened, the task state is cleared and the
                            // dialog falls back to empty metadata on the handler's thread.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(pendItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        UrlTrackInfoLoader urlLoader = new UrlTrackInfoLoader(fileCallback);
                        trackInfoTask = urlLoader;
                        urlLoader.execute(new String[] {pendItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play gives this playlist to the service and starts its play action at the playlist's
            // current index, falling back to 0 with no playlist. It does nothing until the service
            // is connected.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null,
                        Audio445135.this, this.audioService.getClass());
                    intent.putExtra("id.pritafen.lagubugisoffline.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("id.pritafen.lagubugisoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (viewId == R.id.pause) {
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getPauseAction(), null,
                            Audio445135.this, this.audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (viewId == R.id.stop) {
                        if (this.audioService != null) {
                            Intent intent = new Intent(this.audioService.getStopAction(), null,
                                Audio445135.this, this.audioService.getClass());
                            startService(intent);
                        }
                    } else {
                        if (viewId == R.id.prev) {
                            // Previous and next go through the service only when this playlist is
                            // the one it holds; otherwise they only move the local cursor and
                            // redraw the rows, with no playback.
                            if (isPlayingCurrentPlaylist()) {
                                Intent intent = new Intent(this.audioService.getPreviousAction(), null,
                                    Audio445135.this, this.audioService.getClass());
                                startService(intent);
                            } else {
                                if (this.playlist != null) {
                                    this.playlist.previous();
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(Audio445135.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (viewId == R.id.next) {
                                if (isPlayingCurrentPlaylist()) {
                                    Intent intent = new Intent(this.audioService.getNextAction(), null,
                                        Audio445135.this, this.audioService.getClass());
                                    startService(intent);
                                } else {
                                    if (this.playlist != null) {
                                        this.playlist.next(Playlist.Advance.MANUAL);
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(Audio445135.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if (viewId == R.id.indicator_shuffle) {
                                    // A tap toggles between SEQUENTIAL and SHUFFLE according to
                                    // the saved mode, and shows a toast for the new state.
                                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (viewId == R.id.indicator_repeat) {
                                        Playlist.RepeatMode repeatMode = getRepeatMode();
                                        // Each tap moves one step around OFF, ONE_TRACK,
                                        // ALL_TRACKS and back to OFF.
                                        switch (repeatMode) {
                                        case OFF:
                                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                            break;
                                        case ONE_TRACK:
                                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                            break;
                                        case ALL_TRACKS:
                                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        // The share entry is always pinned to the toolbar when sharing is on, and removed when it
        // is off.
        if (shareOptionEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for expandable playlists; a spinner requested before the
        // menu was built is started now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the saved modes each time the
        // menu is about to show.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int shuffleModeItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuSubItem = subMenu.findItem(shuffleModeItem);
                if (shuffleMenuSubItem != null) {
                    shuffleMenuSubItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is preselected, so a mode without an entry of its own would still check
                // "off".
                int repeatModeSubItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    repeatModeSubItem = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatModeSubItem = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatModeSubItem = R.id.repeat_mode_all;
                    break;
                }
                MenuItem subItem = repeatSubMenu.findItem(repeatModeSubItem);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.goto_current_track) {
            // Jumps to the service's current track only while this playlist is loaded in the
            // service and not stopped; otherwise it reports that there is no current track.
            if (isPlayingCurrentPlaylist() && audioService.getState() != AudioService.State.Stopped) {
                layoutManager.scrollToPosition(playlist.indexOf(audioService.getCurrentItem()));
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.refresh) {
            // The list position is saved first so that restoreListPosition can return to it once
            // the expanded playlist is shown.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.shuffle_mode_on) {
            // The shuffle entries also let the superclass handle the item, while the repeat
            // entries below consume it.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            return super.onOptionsItemSelected(menuItem);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            return super.onOptionsItemSelected(menuItem);
        } else if (itemId == R.id.repeat_mode_off) {
            // With no playlist the repeat entries change nothing and fall through to the
            // superclass.
            if (playlist == null) {
                return super.onOptionsItemSelected(menuItem);
            }
            setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist == null) {
                return super.onOptionsItemSelected(menuItem);
            }
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist == null) {
                return super.onOptionsItemSelected(menuItem);
            }
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else if (itemId == R.id.share) {
            String infoText = "";
            // Sharing prefers the service's now-playing text plus the shareable URI. Without
            // loaded media it describes the local current track. With nothing at all it uses the
            // app name.
            if (audioService != null && audioService.isMediaLoaded()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    infoText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isUrlShareable()) {
                    if (infoText.length() > 0) {
                        infoText = infoText + " ";
                    }
                    infoText = infoText + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                infoText = describeTrack(playlist.getCurrentItem());
            }
            if (infoText.length() == 0) {
                infoText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, infoText);
            startActivity(intent);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    Audio445135.this, audioService.getClass());
                startService(intent);
            }
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onContextMenu(ContextMenu contextMenu, int position) {
        // The menu item id is set to the row position and the group id to the action;
        // onContextItemSelected reads them back in that way. Invalid positions get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that can take calls; notification and
            // alarm depend only on their flags.
            if (ringtoneEnabled && hasCellularService()) {
                contextMenu.add(ACTION_RING, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(ACTION_NOTIFY, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(ACTION_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The position comes from the item id set in onContextMenu; -1 falls through to the
        // superclass.
        int position = menuItem.getItemId();
        if (position != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != TRACK_INFO) {
                switch (groupId) {
                case ACTION_RING:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked before storage, so the action can pass
                        // through both requests in turn.
                        if (canWriteSettings()) {
                            requestWriteStorage(ACTION_RING, position);
                        } else {
                            requestWriteSettings(ACTION_RING, position);
                        }
                    }
                    break;
                case ACTION_NOTIFY:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(ACTION_NOTIFY, position);
                        } else {
                            requestWriteSettings(ACTION_NOTIFY, position);
                        }
                    }
                    break;
                case ACTION_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(ACTION_ALARM, position);
                        } else {
                            requestWriteSettings(ACTION_ALARM, position);
                        }
                    }
                    break;
                case SHARE_TRACK:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            // The share text comes from describeTrack for the chosen row, not for
                            // the track that is playing.
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String infoText = describeTrack(audioItem);
                                if (infoText.length() == 0) {
                                    infoText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, infoText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                    case 11:
                        // Download the track and play it once the download is done.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                                // Each PendingIntent gets a new request code from
                                // RequestCodeGenerator, so earlier download requests with
                                // otherwise equal intents are not reused. The play intent carries
                                // the playlist id, the manager prefix, the title and a load
                                // intent, so that it can be sent after the download finishes.
                                int requestCode = RequestCodeGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("id.pritafen.lagubugisoffline.audio.action.PLAY",
                                    null, this, AudioService.class);
                                playIntent.putExtra("id.pritafen.lagubugisoffline.extra.TRACK_INDEX", position);
                                playIntent.putExtra("id.pritafen.lagubugisoffline.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("id.pritafen.lagubugisoffline.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                                }
                                playIntent.putExtra("id.pritafen.lagubugisoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio445135_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("id.pritafen.lagubugisoffline.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio445135_PlaylistManager.createLoadIntent(this,
                                    "Audio445135_playlist.json");
                                playIntent.putExtra("id.pritafen.lagubugisoffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (playPendingIntent != null) {
                                    // With the cache service bound, the download is queued
                                    // directly; otherwise the same URI and autoplay intent are
                                    // delivered by starting the service.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.enqueueDownload(audioItem.uri, false, true,
                                            playPendingIntent);
                                    } else {
                                        Intent intent = new Intent("id.pritafen.lagubugisoffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("id.pritafen.lagubugisoffline.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("id.pritafen.lagubugisoffline.extra.AUTOPLAY", true);
                                        intent.putExtra("id.pritafen.lagubugisoffline.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        // Download the track.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            // Only remote, non-live items can be downloaded; anything else is
                            // ignored without a message.
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                                if (this.audioCacheService == null) {
                                    Intent intent = new Intent("id.pritafen.lagubugisoffline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("id.pritafen.lagubugisoffline.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("id.pritafen.lagubugisoffline.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    // The bound service is called directly; without a binding, the
                                    // service is started with an equivalent intent.
                                    this.audioCacheService.download(audioItem.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancel the download of the track.
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    // Both groups simply play the chosen row.
                    case 14:
                    case 15:
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause the track if it is the one playing.
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                            // Acts only when the row is the current track of the playlist the
                            // service holds; the service's error count and auto-resume are reset
                            // before the pause.
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                Audio445135.this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        // Stop the track if it is the one playing.
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                Audio445135.this, audioService.getClass()));
                        }
                        break;
                    case 18:
                        // Rewind the track to its start.
                        if (audioService != null && this.playlist != null) {
                            boolean rewound = false;
                            // When the row is playing now, the service seeks to zero and the
                            // stored resume point is also reset. For any other row, only the
                            // cache's resume position is reset, which needs the cache service.
                            if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                                audioService.errorCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setResumePosition(this.playlist.getUri(position), 0);
                                }
                                rewound = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setResumePosition(this.playlist.getUri(position), 0);
                                rewound = true;
                            }
                            if (rewound) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Delete the cached copy of the track.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                if (this.audioCacheService == null) {
                                    Intent intent = new Intent("id.pritafen.lagubugisoffline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("id.pritafen.lagubugisoffline.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else {
                                    this.audioCacheService.deleteCache(audioItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                    }
                    break;
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            // Any known group is consumed, even when its checks made it do nothing.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A later restart of an expandable playlist asks the manager what it last did. An EXPANDED
        // status leads to a fresh expansion, and SAVED leads to a reload with a one-day maximum
        // age.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistManagerStatus status = Audio445135_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change keeps the instance; onPause clears it again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise the last stored value is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindService does not deliver the START action as a start command; only the binding sees
        // this intent. bindRequested stops a second bind while the first is still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("id.pritafen.lagubugisoffline.audio.action.START", null,
                Audio445135.this, AudioService.class);
            startIntent.putExtra("id.pritafen.lagubugisoffline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bind result is kept, so a failed bind is retried on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // All receivers go through LocalBroadcastManager, so only broadcasts sent inside this
        // process arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.lagubugisoffline.broadcast.STATE_CHANGED");
            filter.addAction("id.pritafen.lagubugisoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.pritafen.lagubugisoffline.broadcast.POSITION_CHANGED");
            filter.addAction("id.pritafen.lagubugisoffline.broadcast.TRACK_CHANGED");
            filter.addAction("id.pritafen.lagubugisoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.lagubugisoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.pritafen.lagubugisoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "id.pritafen.lagubugisoffline.Audio445135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.pritafen.lagubugisoffline.Audio445135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.pritafen.lagubugisoffline.Audio445135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.pritafen.lagubugisoffline.Audio445135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.pritafen.lagubugisoffline.Audio445135.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * With this playlist playing, it sets the seek range, time texts and title from the service,
     * starts the progress runnable while playing, and installs a seek listener. Otherwise it
     * resets every control to the idle state and redraws the rows.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isMediaLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when none has been set or it still shows
                    // no_track, so text set by a broadcast such as an error stays in place.
                    if (this.trackTitleView == null || this.statusText == null
                        || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    int currPosMsec = audioService.getCurrentPosition();
                    String currentTime;
                    if (currPosMsec != -1) {
                        seekBar.setProgress(currPosMsec);
                        currentTime = TimeFormatter.formatTime(currPosMsec);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int mediaDurationMsec = audioService.getDuration();
                    // A duration of -1 shows as "0:00".
                    setTotalTimeText(mediaDurationMsec != -1 ? TimeFormatter.formatTime(mediaDurationMsec) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only when it plays this playlist,
                        // but the elapsed-time text follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position even if the process is killed later.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is written back unless the manager is already saving it.
        if (this.playlistExpandable) {
            if (!Audio445135_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled before the cache service is unbound, since the task reads
        // that service.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding here pairs with the bind in onStart, connected yet or not; bindRequested is
        // reset so the next start binds again.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next use looks these views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        // A lookup still in flight is cancelled, so no callback reaches a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String whatAction = intent.getAction();
            if ("id.pritafen.lagubugisoffline.SetRingtoneService.RINGTONE_SET".equals(whatAction)) {
            } else if ("id.pritafen.lagubugisoffline.SetRingtoneService.ERROR".equals(whatAction)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: it installs a loaded or expanded playlist,
     * falls back to expansion when nothing was loaded, and stops the spinner when expansion ends
     * or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String whatAction = intent.getAction();
            if ("id.pritafen.lagubugisoffline.Audio445135.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(whatAction)) {
                // sync is worked out against the old playlist before it is replaced. Example: if
                // the service holds no playlist, or one that is the same as the old one, sync is
                // true and the service gets the new instance; if it holds another playlist, it is
                // left alone.
                boolean sync = audioService != null
                               && (audioService.getPlaylist() == null
                                   || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio445135_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // A playlist from the manager carries its own modes, so the saved preferences
                    // are applied over them.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlayerUi();
                    // As in onServiceConnected, blinking is restarted for a pause that the
                    // activity did not see.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("id.pritafen.lagubugisoffline.Audio445135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                           .equals(whatAction)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("id.pritafen.lagubugisoffline.Audio445135.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                           .equals(whatAction)) {
                boolean sync = audioService != null
                               && (audioService.getPlaylist() == null
                                   || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio445135_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshing();
            } else if ("id.pritafen.lagubugisoffline.Audio445135.PlaylistManager.broadcast.PLAYLIST_SAVED"
                           .equals(whatAction)) {

            } else if ("id.pritafen.lagubugisoffline.Audio445135.PlaylistManager.broadcast.ERROR"
                           .equals(whatAction)) {
                String statusString = intent.getStringExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expansion error has an effect here; it stops the spinner so the
                    // refresh entry can be used again.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshing();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the playback service's broadcasts into changes to the controls, the title and the list
     * rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String whatAction = intent.getAction();
            // Ignore events while another playlist is playing.
            if (!Audio445135.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("id.pritafen.lagubugisoffline.broadcast.STATE_CHANGED".equals(whatAction)) {
                String stateString = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.STATE");
                intent.getIntExtra("id.pritafen.lagubugisoffline.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stateString)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    // Preparing shows the pause button straight away and resets progress to zero
                    // before playback actually starts.
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // seekBar may not have been looked up yet, so it is found here before being
                    // reset.
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // When stopped, the title is blanked unless it already shows the no_track
                    // text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                case Playing:
                    // Playing runs a full refresh, which also restarts the one-second progress
                    // runnable.
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }
                // The rows are redrawn after every state change so each one shows the current play
                // state.
                RecyclerView.Adapter adapter = Audio445135.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("id.pritafen.lagubugisoffline.broadcast.POSITION_CHANGED".equals(whatAction)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("id.pritafen.lagubugisoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                }
            } else if ("id.pritafen.lagubugisoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(whatAction)) {
                String statusBarString = intent.getStringExtra(
                             "id.pritafen.lagubugisoffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, a non-empty text is replaced by a
                // blank unless the title already reads no_track. Example: text "Song" arriving
                // while stopped, with title "Song", shows "".
                if (statusBarString == null || statusBarString.length() == 0) {
                    statusBarString = getString(R.string.no_track);
                } else {
                    AudioService.State status = null;
                    if (audioService != null) {
                        status = audioService.getState();
                    }
                    if (status == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            statusBarString = "";
                        }
                    }
                }
                setTrackTitleText(statusBarString);
            } else if ("id.pritafen.lagubugisoffline.broadcast.TRACK_CHANGED".equals(whatAction)) {
            } else if ("id.pritafen.lagubugisoffline.broadcast.ERROR".equals(whatAction)) {
                String errMessage = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.ERROR_MESSAGE");
                if (errMessage != null) {
                    setTrackTitleText(errMessage);
                }
            }
        }
    }

    // Hands the playlist to the player, keeping the track that is playing current.
    void attachPlaylist(Playlist playlist) {
        // Nothing happens until the service is connected. If the service has no playlist, it
        // simply receives this one.
        if (this.audioService != null && playlist != null) {
            Playlist currPl = this.audioService.getPlaylist();
            if (currPl != null) {
                Playlist.checkConsistency();
                // When the service's playlist differs from the current field and is not the same
                // playlist, the method returns without handing anything over, so another playlist
                // that is playing keeps playing.
                if (!currPl.isEqualTo(this.playlist)) {
                    if (!currPl.isSameAs(playlist)) {
                        return;
                    }
                    int index = currPl.getCurrentIndex();
                    // The service's current index is kept only when its playlist's item at that
                    // index is the item playing. Otherwise the playing item is looked up in the
                    // new playlist, first as an item and then by URI. Example: if the playing item
                    // is now at index 5, index becomes 5; if it cannot be found, the index is not
                    // set.
                    if (index == -1 || !AudioItem.areSame(currPl.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied into the new playlist before the handover, so the
                // rows can show it.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.errorCount = 0;
        }
    }

    private void expandPlaylist() {
        // A placeholder with the same name, type, id and saved modes is placed in the manager
        // before the request. The intent carries the four resource array ids and asks for the
        // expanded result to be saved. The outcome arrives as PLAYLIST_EXPANDED or an ERROR
        // broadcast.
        Intent intent = new Intent(
                "id.pritafen.lagubugisoffline.Audio445135.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio445135_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio445135/playlist_0";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio445135_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio445135_track_files);
        intent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio445135_track_titles);
        intent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio445135_track_descriptions);
        intent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio445135_track_types);
        intent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.FILENAME",
                        "Audio445135_playlist.json");
        intent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and only given the new playlist after that,
        // which keeps the RecyclerView's adapter instance stable.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio445135.this, Audio445135.this,
                Audio445135.this, playlist, R.layout.audio_list_row_audio445135));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Autoplay needs both the playlist and the service. Whichever of this method or
        // onServiceConnected first sees both runs it, and the cleared flags stop the other from
        // running it again.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean currActive = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !currActive) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = AUTOPLAY_NONE;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean currActive = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !currActive) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private void startRefreshing() {
        // Without the menu item the request is only remembered, and onCreateOptionsMenu starts the
        // spinner once the item exists.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshAnimating = false;
    }

    @Override
    protected void onToolbarSwatchReady(int defaultTint, int alternateTint) {
        // -1 means the toolbar swatch had no default colour, so the controls' background is left
        // unchanged.
        if (defaultTint != -1) {
            toolbarColor = defaultTint;
            LinearLayout playerControls =
                findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        // The alternate tint may be -1, in which case applyThemeColors falls back to the toolbar
        // theme's icon colour.
        applyThemeColors(alternateTint);
    }

    private void playTrack(int position) {
        if (this.playlist != null) {
            // The local cursor moves even when the item cannot be fetched or the service is not
            // connected.
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            // The service receives this playlist and a play action for the chosen index; its error
            // count and auto-resume are reset first.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null,
               Audio445135.this, this.audioService.getClass());
            intent.putExtra("id.pritafen.lagubugisoffline.extra.TRACK_INDEX", position);
            startService(intent);
            this.trackTitleView = null;
            // If the service is not connected yet, it is bound with the play intent and
            // bindRequested is set so that onStop unbinds it; otherwise the controls are redrawn
            // straight away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    // Brings the cache state of each playlist item in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; every read in doInBackground goes through this
         * reference.
         */
        Audio445135 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReady = ConnectivityUtils.canReadCache();
                boolean downloadAllowed = ConnectivityUtils.canDownload();
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item replaces the
                    // player's current item in the comparisons below.
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.getCount();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag is cleared when storage is unreadable or the file
                                // is gone. A DOWNLOADED item without the flag is either flagged,
                                // when its file is present, or reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.Status cacheState = cacheItem.status;
                                // Queued remote, non-live tracks are downloaded only when
                                // ConnectivityUtils allows downloads.
                                if (downloadAllowed && cacheState == CacheItem.Status.QUEUED) {
                                    if (trackItem.isRemote() && !trackItem.type.isLive()) {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING)
                                        && (!isPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's cache state follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when
                            // stopped.
                            if (isPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int n = activity.playlist.getCount();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Each continue skips an item already in agreement: flagged with
                                // its file present, or in any state other than DOWNLOADED. Every
                                // other item that reaches the end of the block is changed and sets
                                // updated.
                                if (cacheItem.cached) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the rows can be redrawn here; a cancelled
            // task or a pass that changed nothing leaves them alone.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

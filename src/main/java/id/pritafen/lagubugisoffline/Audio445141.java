/*
 * Runs a music player screen that lists a playlist in a RecyclerView and drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads and cache status. onCreate
 * either builds the playlist straight from resource arrays or asks Audio445141_PlaylistManager to
 * load or expand it. The manager answers through local broadcasts that swap in its shared
 * playlist. onStart binds both services and registers three local receivers, and onStop
 * unregisters and unbinds them. Button clicks and menu choices become intents started on the audio
 * service, while the service's broadcasts keep the seek bar, time labels, title and play/pause
 * buttons in step; context menu groups also run a permission chain for setting ringtones and a
 * two-dialog flow for track info.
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
 * Acts as its own click, item and context-menu listener: onCreate registers it on each control
 * button, and refreshList passes it three times to the PlaylistAdapter it creates.
 */
public class Audio445141 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabledFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
     * for the "material" key.
     */
    private static AndromoActivity.ParentResolver navigationHelper = new AndromoActivity.ParentResolver();

    /**
     * Set only when onToolbarSwatchReady receives a sampled color other than -1, and then painted
     * onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last put in the title view by setTrackTitleText. It survives recreation
     * through onSaveInstanceState and is compared with the no_track string to decide whether the
     * title may be replaced.
     */
    private String statusText;
    /**
     * Read from the binder in serviceConnection and set to null in onDestroy. Nearly every control
     * path checks it for null because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService for the cache service succeeds in onStart, and cleared by onStop or a
     * disconnect; it guards both binding and unbinding so each happens once per start.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started on each cache service connection and cancelled in onStop, so a stopped screen never
     * gets a list redraw from it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position, so both do nothing with it before that dialog has been built.
     */
    private View trackInfoView;
    // Saved track info dialog state
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. It is saved across recreation so a restored screen
     * knows a fetch was cut off, and cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running loader task for dialog 3, kept so cancelling the progress dialog or destroying
     * the activity can cancel it.
     */
    ProgressUpdater trackInfoLoader;
    /**
     * URL compared with a live item's URI before a stream info fetch; when they are equal the
     * fetch is skipped and the dialog opens with empty metadata. Declared volatile so a write from
     * another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding; it turns on
     * the refresh action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshList first sees both a service and a playlist may start track 0
     * and then clears it.
     */
    private boolean autoPlayTrackOnServiceBound;
    private boolean pausedForRetain;
    // UI elements
    protected RecyclerView recyclerView;
    /**
     * Shared by restoreListPosition, saveListState and the go-to-current-track action, which all
     * work in adapter positions.
     */
    protected LinearLayoutManager layoutManager;
    // Action refresh spinner state
    private MenuItem refreshMenuItem;
    /**
     * True when the spinner should run but the refresh menu item did not exist yet;
     * onCreateOptionsMenu starts the spinner once it finds the item.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean refreshAvailable;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onCreate uses it to ask the playlist manager for a zero max age.
     */
    boolean showingTrackInfo;
    // Current playlist
    private Playlist playlist;
    private AudioCacheOperations cacheStatusTracker;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate asks AppTheme for the id, and the share paths pass it
     * when building the fallback text.
     */
    int themeId = -1;
    // Pending ringtone request (used to obtain permissions)
    private int pendingPermissionRequest = -1;
    /**
     * pendingPermissionRequest holds menu group 1, 2 or 3 of a ringtone request that waits for a
     * permission result, or -1 when none waits, and doubles as the runtime permission request
     * code. This index is its partner, and both are reset to -1 together after the request is
     * handled, refused or cancelled.
     */
    private int pendingRingtoneIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart, so a changed preference takes effect when the
     * screen comes back.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so a new message replaces the text of the old toast instead of queueing
     * another one.
     */
    private Toast toast = null;
    /**
     * Initial tint for the controls; applyThemeColors replaces it, but it stays if no toolbar
     * theme resource resolves.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called. onStart checks both so a bind still in flight is not
     * repeated, and onStop unbinds on the request flag alone.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These menu switches all start as true and gate both the building of the context and options
     * menus and the handling of their selections.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Phase of the paused-time blink: the blinker shows the current time when this is true, hides
     * it when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted through it, such as the
     * dialog switch in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when absent; it is cleared after its
     * single play attempt in onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it refreshes the controls, restarts the paused-time blink, reconciles playlists
     * so the service and the screen share one instance, and runs any pending auto-play last, after
     * the service holds the right playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's reference is read with get(), and the checks below allow the result to
            // be null.
            audioService = (AudioService) ((AudioBinder) binder).reference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (timeBlinker != null)
                    timeBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    // When the service already has a non-empty playlist that is the same as ours,
                    // the service's instance is adopted so the list shows its current index and
                    // order; an unrelated non-empty service playlist is left as it is.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopt the playlist already held by the service
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // A missing or empty service playlist is replaced by ours, so the auto-play
                    // below has tracks to play.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // A track index from the intent wins over the plain auto-start flag. Both are
                // cleared after use so the play request happens only once. As in
                // refreshPlaylistView, it plays only when stopped, or paused on a different playlist.
                boolean mayPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayTrackOnServiceBound = false;
                } else if (autoPlayTrackOnServiceBound) {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayTrackOnServiceBound = false;
                }
            }

            // The indicators are refreshed last because getShuffleMode and getRepeatMode can fall
            // back to the service, which is only known from this point.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared audio_cache.dat file, asks it to merge in and delete
     * this screen's own cache file, and then starts a CacheSyncTask to bring cache states in line
     * with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((AudioBinder) binder).reference.get();
            cacheServiceBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio445141_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it must be set
            // before execute().
            cacheSyncTask.activity = Audio445141.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStatusTracker = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility: starting from blinkVisible false, the first tick hides
            // the label, the second shows it, and so on. stopTimeBlink resets the timer and forces
            // the label visible again.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so polling ends by
     * itself on pause or stop. updatePlaybackUi posts it again, including when a Playing broadcast
     * arrives.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position, so the label shows 0:00 in that case.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        /* Check the user's preferred player */
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind service if not already bound
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;

            // The START action with player type 0 serves here as the bind intent. BIND_AUTO_CREATE
            // creates the service if needed, and serviceConnection receives it.
            Intent intent = new Intent("id.pritafen.lagubugisoffline.audio.action.START", null, this, AudioService.class);

            intent.putExtra("id.pritafen.lagubugisoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService returns false when binding fails, which leaves the flag false so the next
        // onStart tries again.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register broadcast receiver
        if (audioServiceReceiver == null) {
            // Each receiver is registered on the LocalBroadcastManager made in onCreate, and only
            // when its field is null, so repeated starts without a stop do not register twice;
            // onStop unregisters each one and nulls its field.
            IntentFilter filter = new IntentFilter("id.pritafen.lagubugisoffline.broadcast.STATE_CHANGED");
            filter.addAction("id.pritafen.lagubugisoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.pritafen.lagubugisoffline.broadcast.POSITION_CHANGED");
            filter.addAction("id.pritafen.lagubugisoffline.broadcast.TRACK_CHANGED");
            filter.addAction("id.pritafen.lagubugisoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register setRingtoneReceiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.lagubugisoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.pritafen.lagubugisoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register PlaylistManagerReceiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the player controls
        updatePlaybackUi();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;

        playTrack(position);

        getBroadcastEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isParentReachable() {
        return Audio445141.navigationHelper.isReachable(this, "material");
    }

    @Override
    public void onContextMenu(ContextMenu menu, final int trackIndex) {
        // Each entry uses its group id as the action code (6 track info, 1 ringtone, 2
        // notification, 3 alarm, 4 share) and the track index as its item id, which
        // onContextItemSelected reads back to know which track was chosen.
        if (playlist == null) {
            return;
        }

        // An invalid index produces no entries, so no selection from this menu can carry a bad
        // index.
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        // The track info entry is offered only when the item exists; otherwise a generic header is
        // used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(
                    6, trackIndex, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            // The ringtone entry needs a phone radio, so devices where hasCellularService is false
            // only get the notification and alarm entries.
            if (hasCellularService())
                menu.add(
                        1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(
                    2,
                    trackIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(
                    3,
                    trackIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(
                    4,
                    trackIndex, 0,
                    R.string.audio_context_menu_share);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445141_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Request 50 returns from the system write-settings screen opened by
            // requestWriteSettingsPermission. The pending ringtone request resumes only if writing
            // is now allowed and both pending values are set; a refusal clears them.
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) &&
                            (pendingRingtoneIndex != -1)) {
                        handleRingtoneRequest(
                                pendingPermissionRequest, pendingRingtoneIndex);
                    }
                } else {
                    // Reset pending request information
                    pendingPermissionRequest = -1;
                    pendingRingtoneIndex = -1;
                }
        }

        // Called after the local handling so the base class still sees every result, including
        // code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static String getBroadcastEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        // Play hands this playlist to the service with a zeroed error count before starting, so
        // pressing play takes over playback from any other playlist.
        if (id == R.id.play) {
            // Handle "play" button
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());

                // Track 0 when there is no playlist; otherwise the playlist's current index, which
                // prev and next move while the service is on another playlist.
                int trackIndex = 0;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();

                intent.putExtra("id.pritafen.lagubugisoffline.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("id.pritafen.lagubugisoffline.extra.PLAYER_TYPE", 0);

                startService(intent);

                // Use audio event for analytics
                getBroadcastEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Handle "pause" button
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            // Handle "stop" button
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Handle "previous" button
            if (isPlayingThisPlaylist()) {
                // When the service is on this playlist the move is sent to it. Otherwise only the
                // local current index moves and the list redraws to show the new choice, ready for
                // the next play.
                Intent intent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                // Player is idle, so just update current track index
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Handle "next" button
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                // Player is idle, so just update current track index
                playlist.next(Playlist.Advance.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Handle shuffle indicator
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so a tap always toggles
                // between the two, with a toast naming the new state.
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Handle repeat indicator
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is forced onto the action bar with its icon;
        // otherwise it is removed from the inflated menu.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Add "refresh" menu item if desired
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);

        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads an ad into the content ad holder, as onCreate does.
        LinearLayout adHolder = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adHolder);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info loader so its result does not reach a destroyed activity, and
        // drops the pending item so it is not saved again.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackItem = null;

        audioService = null;        // let activity go with bound service

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            // Scrolls to the service's current item only when the service is on this playlist and
            // not stopped; indexOf finds that item's position in our list.
            if (isPlayingThisPlaylist() && audioService.getState() != AudioService.State.Stopped)
                layoutManager.scrollToPosition(playlist.indexOf(audioService.getCurrentItem()));
            else
                Toast.makeText(
                        this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

        } else if (id == R.id.refresh) {
            // Handle "refresh"
            saveListState();
            // The scroll position was saved just before, so refreshList can scroll back to it when
            // the expanded playlist arrives; the manager rebuilds the playlist and the spinner
            // starts.
            startPlaylistExpand();

            // Use "refresh" event for analytics
            getBroadcastEventName();
            getActivityTitleForAnalytics();
            handled = true;

        } else if (id == R.id.shuffle_mode_off ||
                id == R.id.shuffle_mode_on) {
            // Handle shuffle mode; left unhandled so the superclass also sees it
            setShuffleMode(
                    (id == R.id.shuffle_mode_on ?
                            Playlist.ShuffleMode.SHUFFLE :
                            Playlist.ShuffleMode.SEQUENTIAL),
                    null);

        } else if (id == R.id.repeat_mode_off ||
                id == R.id.repeat_mode_single ||
                id == R.id.repeat_mode_all) {
            // Handle repeat mode
            if (playlist != null) {
                // Ignored, and passed on to the superclass, when no playlist is loaded yet.
                // Otherwise the chosen item maps straight to its mode, with OFF as the fallback.
                Playlist.RepeatMode repeatMode =
                        (id == R.id.repeat_mode_single ?
                                Playlist.RepeatMode.ONE_TRACK :
                                (id == R.id.repeat_mode_all ?
                                        Playlist.RepeatMode.ALL_TRACKS :
                                        Playlist.RepeatMode.OFF));
                setRepeatMode(repeatMode, null);
                handled = true;
            }

        } else if (id == R.id.share) {
            // Handle the share button
            String text = "";
            // With media loaded, the text is the listening_to message built from the service's
            // now-playing text, followed by a space and the item's URI when it may be shared.
            // Without loaded media it is built from the playlist's current item, and with neither
            // it names the app.
            if (audioService != null &&
                    audioService.isMediaLoaded()) {
                String track = audioService.getNowPlayingText();
                // A blank track or the no_track placeholder adds no listening text, so the URI may
                // end up as the only content.
                if ((track != null) && (track.length() > 0) &&
                        !(track.equals(getString(R.string.no_track)))) {
                    text = getString(R.string.listening_to, track);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && audioItem.isUrlShareable()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            } else if ((playlist != null) &&
                    playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }

            // Empty text means neither source gave anything, so the app name fills the
            // listening_to message.
            if (text.length() == 0)
                text = getString(
                        R.string.listening_to,
                        AppTheme.getAppName(this, themeId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;

        } else if (id == R.id.stop) {
            // Handle the "stop" button
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
            handled = true;
        }


        // Anything not marked handled, including the shuffle items, reaches the base class.
        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list state
        saveListState();
        pausedForRetain = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 shows the fetched info. Each optional field hides its heading, divider and text
        // together when empty, so no heading ever appears without a value.
        if (id == 2) {
            if (showingTrackInfo) {
                // Without the inflated view there is nothing to fill; the view exists only after
                // onCreateDialog has built dialog 2.
                if (trackInfoView == null) {
                    return;
                }

                TextView tv;
                View heading;
                if (trackInfoView != null) {
                    tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A blank title shows the track_has_no_title text instead of an empty
                        // line.
                        String text =
                                ((trackInfoTitle != null) &&
                                        (trackInfoTitle.length() > 0) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                        tv.setText(text);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) &&
                            trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) &&
                            trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) &&
                            trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) &&
                            trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) &&
                            trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            // The saved scroll is posted so it runs after the new text is laid
                            // out; scrolling before layout could be limited by the old content
                            // height.
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is the progress dialog. Preparing it starts the loader that suits the
            // pending item, and that loader's callback later leads to showTrackInfo.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams use the stream loader unless their URI equals lastBadHtml, in which
                // case the info dialog opens at once with empty metadata.
                if (item.type.isLive()) {
                    if (isLastBadHtmlDifferent(item.uri)) {
                        pendingTrackItem = item;

                        Audio445141TrackInfoListener callback =
                                new Audio445141TrackInfoListener(this, item);
                        StreamTrackInfoLoader loader =
                                new StreamTrackInfoLoader(callback);
                        trackInfoLoader = loader;

                        String url = item.uri;
                        loader.execute(url);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    TrackInfoCallback callback =
                            new Audio445141TrackInfoCallback(this, item);

                    // Asset tracks are opened from the app's assets, with the playlist folder
                    // prefixed when non-empty: folder music and URI a.mp3 give music/a.mp3.
                    if (item.isAsset()) {
                        AssetTrackInfoLoader loader =
                                new AssetTrackInfoLoader(callback);
                        trackInfoLoader = loader;

                        AssetFileDescriptor afd = null;
                        try {
                            String path = item.uri;

                            String folder = playlist.folder;
                            if (folder != null && !("".equals(folder))) {
                                path = folder + "/" + path;
                            }

                            afd = getAssets().openFd(path);

                            loader.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // If the asset cannot be opened, the loader and pending item are
                            // cleared and an Audio445141ResetRunnable for the item is posted to
                            // the handler.
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            if (handler != null)
                                handler.post(
                                        new Audio445141ResetRunnable(this, item));

                        }
                    } else {
                        // Any other non-live item is fetched by the URL loader from its URI.
                        UrlTrackInfoLoader loader =
                                new UrlTrackInfoLoader(callback);
                        trackInfoLoader = loader;
                        loader.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, an Audio445141ErrorRunnable is posted to the handler
                // instead of starting a loader.
                if (handler != null)
                    handler.post(new Audio445141ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode sub-menu item
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the sub-menu item that matches the current mode each time the menu opens, so the
        // radio state follows changes made with the indicator buttons.
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem item = submenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Set the repeat mode sub-menu item
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem item;

                // OFF keeps this default id; only the other two modes change it.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        boolean permissionGranted = false;

        int type = 0;
        // Request codes 1, 2 and 3 are the ringtone request types that handleRingtoneRequest
        // passes as request codes. Each maps to its RingtoneManager type and counts as granted
        // only if the first result is PERMISSION_GRANTED. Other codes go to the base class and
        // leave type at 0.
        switch (requestCode) {
            case 1:
                type = RingtoneManager.TYPE_RINGTONE;
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                }

                break;

            case 2:
                type = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                }

                break;

            case 3:
                type = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                }

                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        // type stays 0 for codes this class does not own, so no ringtone is set for them.
        if ((type != 0) && permissionGranted) {
            setAsRingtone(pendingRingtoneIndex, type);
        }

        // Reset pending request information
        pendingPermissionRequest = -1;
        pendingRingtoneIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked. A manager left in the EXPANDED state triggers a
        // new expand, and a SAVED state reloads the saved playlist with a one-day max age.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistManagerStatus status = Audio445141_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        pausedForRetain = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save "get track info" state
        AudioItem item = pendingTrackItem;
        // A pending item tells onCreate that a fetch was cut off, and onCreate then asks for the
        // playlist with zero max age.
        if (item != null)
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save "showing track info" state
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save track info state
        if (showingTrackInfo && (trackInfoView != null)) {
            // The scroll position is read from the dialog only while it shows; otherwise none is
            // saved and onCreate falls back to 0.
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // These keys must match the ones onCreate reads back.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save action refresh spinner state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if required
        if (playlistExpandable) {
            // The save is skipped when the manager reports a save already running, so saves do not
            // overlap.
            if (!Audio445141_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        // Cancelling here keeps a background sync from redrawing the list of a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service if a bind was requested, connected yet or not
        if (serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregister broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister setRingtoneReceiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlistManagerReceiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Reset references to player controls
        trackTitleView = null;
        // Views are found again by their setters after a restart. The seek bar is nulled so a
        // pending seekBarUpdater run finds no bar and stops rescheduling itself.
        seekBar = null;

        // Stops any spinner and clears the pending start flag.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int sampledColor, int defaultColor) {
        // -1 means no color was sampled, so the controls keep their background, but the theme
        // colors are still applied with the default color.
        if (sampledColor != -1) {
            toolbarColor = sampledColor;

            LinearLayout musicControls =
                    findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        // Apply theme colors
        applyThemeColors(defaultColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onStart, which registers all three receivers on this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio445141_activity_title);

        // Inflate the music player UI
        ImageButton button;

        // The controls stub is inflated in place. NO_ID leaves the inflated root with the id from
        // its own layout, so later lookups of music_controls find the inflated bar; if inflation
        // returns nothing the stub is hidden.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(LinearLayout.NO_ID);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need a listener.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Get a reference to the recyclerview
        recyclerView = findViewById(R.id.recycler);

        // Use a linear layout manager
        recyclerView.setHasFixedSize(true);
        // A fixed-size list with a vertical linear layout manager, which the list-position helpers
        // rely on for their adapter positions.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppTheme.getThemeId(this);

        // True when saved state shows that a track info fetch was in progress.
        boolean gettingTrack = false;

        // Restore saved state
        if (savedInstanceState != null) {
            // Restore "showing track info" state
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            // Restore the "last bad html" record
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore the "get track info called" state and pending item
            AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackItem = item;
            // A restored pending item means an info fetch was interrupted by recreation.
            gettingTrack = (item != null);

            // Restore saved track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get status text
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown again at once, before the service connects.
            if (statusText != null)
                setTrackTitleText(statusText);

            // Restore action refresh spinner state
            refreshAnimating =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get any state from the passed intent
        Intent intent = getIntent();
        // A launch from a notification, like any restore from saved state, leaves playback alone;
        // only a fresh launch sets autoPlayTrackOnServiceBound. An AutoPlayTrack extra of -1 means
        // no specific track was requested.
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack =
                    intent.getIntExtra(
                            "AutoPlayTrack",
                            -1);

            fromNotification =
                    intent.getBooleanExtra(
                            "fromNotification",
                            false);
        }

        // If not resuming from before, set the flag for auto-start
        autoPlayTrackOnServiceBound =
                (savedInstanceState == null && !fromNotification);

        // Build the playlist if necessary
        if (!Audio445141_PlaylistManager.isLoading(this)) {
            // Determine whether the list is expandable depending on the
            // audio item types
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio445141_track_types,
                            R.array.Audio445141_track_files);
            // For expandable lists the refresh action is offered and the manager is asked for the
            // saved playlist; its broadcast delivers the result.
            if (playlistExpandable) {
                refreshAvailable = true;

                // A playlist up to a day old is normally accepted, but when info was showing or
                // being fetched the manager receives 0 as the max age.
                long maxAgeMillis =
                        (showingTrackInfo || gettingTrack ? 0L : DateUtils.DAY_IN_MILLIS);
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // Non-expandable track lists are built directly from the four resource arrays,
                // with the saved shuffle and repeat modes and the class name as id, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio445141/playlist_1";
                Playlist.PlaylistExpander tracks =
                        expander.fromResources(this,
                                R.array.Audio445141_track_files,
                                R.array.Audio445141_track_titles,
                                R.array.Audio445141_track_descriptions,
                                R.array.Audio445141_track_types);
                tracks.type = Playlist.Type.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();

                refreshList();
            }
        } else {
            // The playlist manager is still loading the playlist
            if (savedInstanceState == null) {
                // Without saved state the flags are recomputed; with saved state the restored
                // values are kept, and the running load will deliver the playlist.
                refreshAvailable = playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio445141_track_types,
                                R.array.Audio445141_track_files);
            }

            // A running expand keeps its spinner, which waits as pending if the menu is not built
            // yet.
            if (Audio445141_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into the content holder once the layout exists.
        LinearLayout adHolder = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adHolder);

        // Remember the baseline screen rotation
        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields. Both ways of closing it clear
            // showingTrackInfo, so saved state no longer reports it as showing.
            case 2:
                // Create the dialog
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            // Dialog 3 is an indeterminate progress dialog shown while a loader runs.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling cancels the loader and removes the dialog, so the next showDialog(3)
                // builds a fresh one and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;

                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onContextMenu; -1 marks items that are not tied to
        // a track, and those go to the base class.
        int trackIndex = item.getItemId();

        Intent intent = null;
        boolean trackEvent = false;

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // handled stays true for every group in the switch even when a guard inside skips the
        // action; only unknown groups reach the base class.
        boolean handled = true;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Showing dialog 3 makes onPrepareDialog fetch info for pendingTrackItem.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }

                break;

            // Groups 1 to 3 each become a ringtone request of the same number. Without permission
            // to write system settings the user is first sent to the system screen, and
            // onActivityResult resumes the request.
            case 1:
                // Set as ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(
                                1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(
                                1, trackIndex);
                    }
                }

                break;

            case 2:
                // Set as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(
                                2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(
                                2, trackIndex);
                    }
                }

                break;

            case 3:
                // Set as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(
                                3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(
                                3, trackIndex);
                    }
                }

                break;

            // Shares the chosen row's text rather than the playing track, with the app name as
            // fallback; a missing item or playlist shows a toast instead.
            case 4:
                // Share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                                text = getString(
                                        R.string.listening_to,
                                        AppTheme.getAppName(this, themeId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }

                break;

            // Groups 14 to 19 and 11 to 13 are not added by onContextMenu in this class.
            // They are handled here when other menus supply them.
            case 14:
            case 15:
                playTrack(trackIndex);
                trackEvent = true;

                break;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; otherwise no intent is built and nothing starts.
            case 16:
                // Pause the current track
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrent(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);

                    intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                }

                break;

            case 17:
                // Stop the current track
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrent(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);

                    intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                }

                break;

            // For the current track the service also seeks to 0. For any other track only the
            // cache service's stored resume position is zeroed, and the list redraws if either
            // happened.
            case 18:
                // Reset the saved play position
                if (audioService != null && playlist != null) {
                    boolean doUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setResumePosition(playlist.getUri(trackIndex), 0);

                        doUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setResumePosition(playlist.getUri(trackIndex), 0);

                        doUpdate = true;
                    }

                    if (doUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // With the cache service bound, the cache entry is deleted directly; otherwise a
            // DELETE intent is started on the cache service, which also starts it if needed.
            case 19:
                // Remove cache item for track at trackIndex
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent =
                                    new Intent(
                                            "id.pritafen.lagubugisoffline.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("id.pritafen.lagubugisoffline.extra.FROM_URI", audioItem.uri);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }

                break;

            // Only remote, non-live items can be downloaded. When the cache service is not bound,
            // a DOWNLOAD intent with AUTOPLAY false is started instead.
            case 12:
                // Download the track at trackIndex
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() &&
                            !audioItem.type.isLive()) {
                        if (audioCacheService == null) {
                            intent =
                                    new Intent(
                                            "id.pritafen.lagubugisoffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra(
                                    "id.pritafen.lagubugisoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra(
                                    "id.pritafen.lagubugisoffline.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }

                break;

            case 13:
                // Cancel the download of the track at trackIndex
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }

                break;

            // Builds a PLAY intent for the track carrying the playlist id, the manager prefix, the
            // title and a playlist load intent. It is wrapped in an immutable PendingIntent and
            // passed with the download request as its autoplay intent.
            case 11:
                // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() &&
                            !audioItem.type.isLive()) {
                        // Distinct request codes keep each PendingIntent separate: intents that
                        // differ only in extras, such as PLAY intents for different tracks, would
                        // otherwise reuse one PendingIntent and its first extras.
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent pendingActionIntent = null;

                        Playlist playlist = this.playlist;
                        String itemTitle = audioItem.title;

                        Intent playIntent = new Intent(
                                "id.pritafen.lagubugisoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("id.pritafen.lagubugisoffline.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("id.pritafen.lagubugisoffline.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            playIntent.putExtra("id.pritafen.lagubugisoffline.extra.PLAYLIST_ID", playlist.id);

                        playIntent.putExtra(
                                "id.pritafen.lagubugisoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio445141_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty())
                            playIntent.putExtra("id.pritafen.lagubugisoffline.extra.TITLE", itemTitle);

                        // Get the playlist load Intent as a PendingIntent
                        Intent loadIntent =
                                Audio445141_PlaylistManager.createLoadIntent(
                                        this, "Audio445141_playlist.json");

                        playIntent.putExtra(
                                "id.pritafen.lagubugisoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        // Create a pending intent for the action (play)
                        pendingActionIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        // A null PendingIntent ends the action with a toast, and no download is
                        // requested.
                        if (pendingActionIntent == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }

                        if (audioCacheService == null) {
                            intent =
                                    new Intent(
                                            "id.pritafen.lagubugisoffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("id.pritafen.lagubugisoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("id.pritafen.lagubugisoffline.extra.AUTOPLAY", true);
                            intent.putExtra(
                                    "id.pritafen.lagubugisoffline.extra.AUTOPLAY_INTENT",
                                    pendingActionIntent);
                        } else {
                            audioCacheService.enqueueDownload(
                                    audioItem.uri, false, true, pendingActionIntent);
                        }
                        trackEvent = true;
                    }
                }

                break;

            default:
                // Defer to AndromoActivity
                return super.onContextItemSelected(item);
        }

        // Every branch that built an intent instead of calling the cache service directly has it
        // started here, once.
        if (intent != null)
            startService(intent);

        if (trackEvent) {
            getBroadcastEventName();
            getActivityTitleForAnalytics();
        }

        return handled;
    }

    // Private methods

    private String buildNowPlayingText(AudioItem item) {
        // Builds the title with bracketed details in the order artist, album, year, skipping
        // blanks: title Song with artist A and album B gives Song (A, B), and a title alone gives
        // Song. A shareable URI follows after a space, a missing title falls back to the URI, and
        // the result is always wrapped in listening_to, even when empty.
        String trackInfo = "";

        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist =
                        ((artist != null) && (artist.length() > 0));
                boolean haveAlbum =
                        ((album != null) && (album.length() > 0));
                boolean haveYear =
                        ((year != null) && (year.length() > 0));
                if (haveArtist || haveAlbum || haveYear) {
                    String info = itemTitle + " (";
                    if (haveArtist) {
                        info += artist;
                        if (haveAlbum) {
                            info += ", " + album;
                        }
                        if (haveYear) {
                            info += ", " + year;
                        }
                    } else if (haveAlbum) {
                        info += album;
                        if (haveYear) {
                            info += ", " + year;
                        }
                    } else if (haveYear) {
                        info += year;
                    }
                    info += ")";

                    itemTitle = info;
                }

                if (item.isUrlShareable()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }

                trackInfo = itemTitle;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackInfo = item.uri;
                }
            }
        }

        return (getString(R.string.listening_to, trackInfo));
    }

    /**
     * A null URL counts as not different, so a live item without a URI opens the dialog with empty
     * metadata.
     */
    private boolean isLastBadHtmlDifferent(String url) {
        boolean different = ((url != null) && !(url.equals(lastBadHtml)));
        return (different);
    }

    private void handleRingtoneRequest(int type, int trackIndex) {
        // Save the request and track index in case we need to get
        // permission (the WRITE_SETTINGS request will return to
        // onActivityResult(), whereas the WRITE_EXTERNAL_STORAGE
        // request will return to onRequestPermissionsResult())
        pendingPermissionRequest = type;
        pendingRingtoneIndex = trackIndex;

        // With storage permission already granted the request runs now and the pending values are
        // cleared. Otherwise the type is used as the permission request code, so
        // onRequestPermissionsResult can map it back to a RingtoneManager type.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(
                            trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(
                            trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset pending request information
            pendingPermissionRequest = -1;
            pendingRingtoneIndex = -1;
        } else {
            // Explain why the app needs to save files, then
            // request permission to do so
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale is due, a confirm dialog explains first. OK
                // requests the permission with pendingPermissionRequest, which equals type here,
                // and Cancel or back clears the pending request.
                String explanation =
                        getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        explanation,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio445141.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    default:
                                        // Reset pending request information
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneIndex = -1;

                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, simply request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Results come back through PlaylistManagerReceiver, where PLAYLIST_LOADED adopts the shared
     * playlist and PLAYLIST_NOT_LOADED starts an expand.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        // Ask the playlist manager to load the saved playlist
        Intent intent =
                new Intent(
                        "id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio445141_PlaylistManager.class);

        intent.putExtra(
                "id.pritafen.lagubugisoffline.PlaylistManager.extra.FILENAME",
                "Audio445141_playlist.json");

        intent.putExtra(
                "id.pritafen.lagubugisoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    private void showTrackInfo(
            final AudioItem item, final TrackMetadata metadata) {
        // Clears the fetch state at once, then posts the dialog switch to the handler so the
        // dialogs change on the UI thread whichever thread delivered the metadata.
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Dismiss the "progress" dialog and display the track info dialog
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Null or the shared empty metadata gives the plain item title and no stream
                    // lines.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";

                    } else {
                        String endline = System.getProperty("line.separator");
                        String trackTitle = metadata.getStreamTitle();
                        // A non-empty stream title is added after a blank line: item title Radio
                        // with stream title Song gives Radio, an empty line, then Song.
                        trackInfoTitle = (trackTitle.length() > 0 ? item.title + endline + endline + trackTitle : item.title);

                        int stringId;
                        // Any non-zero online value counts as online.
                        if (metadata.online != 0)
                            stringId = R.string.metadata_status_online;
                        else
                            stringId = R.string.metadata_status_offline;
                        // Each stream line ends with the platform line separator except the last
                        // one, the bitrate.
                        trackInfoShoutcast = getString(stringId) + endline;

                        trackInfoShoutcast += getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + endline;

                        trackInfoShoutcast += getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners) + endline;

                        trackInfoShoutcast += getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners) + endline;

                        trackInfoShoutcast += getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate);
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those rows; the
                    // description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isLastBadHtmlDifferent(item.uri);
                }
            });
        }
    }

    // Static entry points for the Audio445141 helper classes.
    static void showTrackInfo(Audio445141 owner, AudioItem item, TrackMetadata metadata) {
        // Gives helper classes that hold an owner reference access to the private instance method.
        owner.showTrackInfo(item, metadata);
    }

    static void refreshList(Audio445141 owner) {
        owner.refreshList();
    }

    static void resetTrackInfo(Audio445141 owner) {
        // Clears the same fetch fields that showTrackInfo clears, without showing a dialog.
        owner.trackInfoLoader = null;
        owner.pendingTrackItem = null;
    }

    static void updateTrackInfoViews(Audio445141 owner) {
        // Only resets the stored scroll, so the next info dialog opens at the top.
        owner.trackInfoScrollY = 0;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL uses the secondary tint and SHUFFLE the accent tint on the same shuffle icon,
        // so the mode shows only through color.
        ImageButton iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The screen's playlist is reshuffled on every switch to SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioPlaylist =
                (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // The service's playlist is shuffled separately only when it does not already share
            // its order with ours, or when we have no playlist, so a shared order is not shuffled
            // twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !audioPlaylist.sharesOrderWith(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Saved under PLAYLIST_MODE; getShuffleMode reads this back and prefers it over the
        // playlist's own mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the very next getShuffleMode already sees the
                // new value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the repeat icon with the secondary tint, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the repeat icon, both with the accent tint; the SRC_IN filter set after the
        // switch gives the final tint.
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service is told through setRepeatMode while the local playlist field is set
        // directly. The mode is then saved under REPEAT_MODE, which getRepeatMode prefers from
        // then on.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void showConfirmDialog(
            String explanation,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {

        // OK and Cancel share one click listener, which tells them apart by button id; the cancel
        // listener covers dismissal with back or an outside touch.
        new AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playback of another playlist counts as not playing, so this screen offers play, which
        // would take over with its own playlist.
        playing = (playing && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or with a null or empty name; otherwise checks for
        // the file inside the service's cache path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(), fileName).exists();
    }

    private void requestWriteSettingsPermission(int type, int trackIndex) {
        String explanation =
                getString(R.string.write_settings_permission_request);

        // Stored before the dialog so onActivityResult can resume the request. OK opens the system
        // write-settings screen for this package with request code 50, and any other button or a
        // cancel clears the pending values.
        pendingPermissionRequest = type;
        pendingRingtoneIndex = trackIndex;

        showConfirmDialog(
                explanation,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch the settings screen
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri =
                                        Uri.parse(
                                                "package:id.pritafen.lagubugisoffline");
                                intent.setData(uri);
                                startActivityForResult(
                                        intent, 50);

                                break;

                            default:
                                // Reset pending request information
                                pendingPermissionRequest = -1;
                                pendingRingtoneIndex = -1;

                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
    }

    private void relinkPlaylist(Playlist newPlaylist) {
        // Moves the service onto a new instance of the same playlist while keeping its position.
        // If the service's playlist is equal to the screen's, no index is changed; if it is a
        // different playlist, the method returns without touching the service. With no service
        // playlist the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkConsistency();
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist))
                        return;

                    // Relink with the new playlist instance
                    int trackIndex = audioPlaylist.getCurrentIndex();

                    // Try to find the current playing track's audio item in the playlist
                    if (trackIndex == -1
                            || !(AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                        // Used when the service's index is -1 or no longer points at the playing
                        // item: for example, with index 2 but another item playing, the playing
                        // item is found in the new list by indexOf first and indexOfUri second. A
                        // result of -1 leaves the new index unchanged.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // Transfer the audio player's playing/paused state
                newPlaylist.playerState = audioService.getState();
            }

            // Update the audio service with playlist reference
            audioService.setPlaylist(newPlaylist);
            // Zeroed together with the playlist handover, as on every other path that gives the
            // service a playlist.
            audioService.errorCount = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int sampledColor) {
        // -1 means the accent comes from the icon color of the toolbar theme, if that theme
        // attribute resolves.
        if (sampledColor == -1) {
            int resid =
                    ThemeAttributes.getStyleResource(this, R.attr.toolbar_theme);
            if (resid != 0) {
                sampledColor =
                        ThemeAttributes.getIconColor(
                                ThemeAttributes.createThemedContext(this, resid));

                accentColor = sampledColor;
            }
        } else {
            accentColor = sampledColor;
        }
        // The secondary tint starts equal to the accent and is replaced by the theme's secondary
        // icon color when that theme resolves. Main controls and time labels take the accent,
        // while shuffle and repeat take the secondary tint, which the indicator updates reuse.
        secondaryColor = accentColor;

        int resid =
                ThemeAttributes.getStyleResource(this, R.attr.toolbar_theme);
        if (resid != 0) {
            secondaryColor =
                    ThemeAttributes.getSecondaryIconColor(
                            ThemeAttributes.createThemedContext(this, resid), accentColor);
        }

        ImageView iv;

        iv = findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView tv = findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(accentColor);

        tv = findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);

        iv = findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        iv = findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        tv = findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);
    }

    /**
     * Type is 1 (ringtone), 2 (notification) or 4 (alarm). Checks run in order: storage mounted,
     * playlist present, item valid, not a live stream, ringtone only when hasCellularService. Each
     * failure shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                else
                    item = null;

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder (the same folder
                    // onPrepareDialog prefixes to asset paths) and the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("id.pritafen.lagubugisoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("id.pritafen.lagubugisoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("id.pritafen.lagubugisoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(totalTimeText);
    }

    private void playTrack(int trackIndex) {
        // The local current index is set first so the list shows the choice even when no service
        // is known yet. Playback starts only when the adapter has an item at that index and the
        // service is known.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("id.pritafen.lagubugisoffline.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the view makes updatePlaybackUi treat the title as stale and show the
            // service's now-playing text.
            trackTitleView = null;

            // When the connection is gone, the play intent is also used to bind, and
            // onServiceConnected refreshes the controls, so the return skips doing it here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(currentTimeText);
    }

    private String getRingtoneTypeName(int type) {
        int stringId;
        // Maps RingtoneManager types to display names; any type other than ringtone, notification
        // or alarm throws IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    stringId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    stringId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            stringId = R.string.alarm_sound;
        }
        return getString(stringId);
    }

    private void setTrackTitleText(String statusText) {
        // Keep track of the current status
        this.statusText = statusText;

        // statusText is recorded even when the view is missing, so it can still be saved and
        // restored.
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    private void startPlaylistExpand() {
        // Hands the manager, through setSharedPlaylist, a playlist built with the same name, type,
        // modes and id as the non-expandable path but with no resource arrays, along with the four
        // resource ids. The manager is asked to save after expanding, and the spinner runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        Intent intent = new Intent(
                "id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio445141_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio445141/playlist_1";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio445141_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio445141_track_files);
        intent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio445141_track_titles);
        intent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio445141_track_descriptions);
        intent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio445141_track_types);
        intent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.FILENAME", "Audio445141_playlist.json");
        intent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void refreshList() {
        // Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
        // saved row.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio445141));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // With both a playlist and a service, pending auto-play runs once. For example,
            // AutoPlayTrack 3 plays track 3 if the service is stopped or paused on another
            // playlist, and is dropped otherwise; without a track index, track 0 is used only
            // while autoPlayTrackOnServiceBound is set.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!autoPlayTrackOnServiceBound)
                    return;

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayTrackOnServiceBound = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Private preferences under a fixed name holding PLAYLIST_MODE and REPEAT_MODE; the list
        // position lives separately in the activity's own preferences.
        SharedPreferences prefs = getSharedPreferences(
                "id.pritafen.lagubugisoffline.AudioActivity", Context.MODE_PRIVATE);
        return (prefs);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Because getSavedRepeatMode defaults to OFF, the saved or default value is used whenever
        // preferences exist; the playlist, service and OFF fallbacks apply only when getPrefs
        // returns null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return (repeatMode);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (shuffleMode);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();

        String repeatModeString;
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatModeString =
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name;
            // the same holds for the shuffle mode below.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        return (repeatMode);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();

        String shuffleModeString;
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleModeString =
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        return (shuffleMode);
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads the row that saveListState wrote, or 0 the first time.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1, as when no row is fully visible, is stored as 0. The playlist's player state
            // name and current index are saved alongside it.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service's playlist is the same as ours; most controls use it to
        // decide between steering the service and changing the local playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so the result there is
        // always true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having service; only PHONE_TYPE_NONE counts as no
        // phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        boolean pending;
        // Replaces the refresh item with a ProgressBar. If the menu is not built yet,
        // refreshAnimating stays true so onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            pending = false;
        } else {
            // Start once the menu item is available
            pending = true;
        }
        refreshAnimating = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        refreshAnimating = false;
    }

    private void updatePlaybackUi() {
        // Looks the seek bar up again on every call. With the service on this playlist it enables
        // the bar, fills title, time and duration once media is loaded, starts the one-second poll
        // when playing and installs the seek listener; otherwise it resets every control to idle
        // and redraws the list.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isMediaLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is missing or still shows no_track, so a
                    // more specific text such as an error message stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 instead of formatting a negative time.
                    setTotalTimeText(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time label follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Nothing to control for this playlist, so the bar is disabled and every label goes
            // back to its idle value.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.action.SAVE", null, this,
                Audio445141_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.FILENAME", "Audio445141_playlist.json");
        // The playlist travels through setSharedPlaylist rather than in the intent, so it must be
        // set before startService.
        Audio445141_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void stopTimeBlink() {
        // Does nothing if the time view was never looked up.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once per cache service connection to bring cache entries in line with files on disk and
     * with playback, returning true when any entry changed so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Set by the connection callback before execute; every read in the background goes through
         * it.
         */
        Audio445141 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean done = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // These two ConnectivityUtils checks decide whether cached files may be used and
                // whether queued downloads may start.
                boolean cacheEnable = ConnectivityUtils.canReadCache();
                boolean downloadEnable = ConnectivityUtils.canDownload();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no row matches as current.
                    AudioItem audioItem =
                            (playingThisPlaylist ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty());

                    int size = activity.playlist.getCount();
                    int i;

                    for (i = 0; (i < size && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrentAudioItem =
                                    item.isSameAs(audioItem);

                            // Eliminate caching when not allowed or inappropriate
                            if (activity.audioCacheService.containsItem(uri)) {
                                // A cached flag is cleared when caching is disabled or the file is
                                // gone; a DOWNLOADED entry is marked cached if its file exists and
                                // reset to NONE otherwise.
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheEnable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        done = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Verify the cached file exists
                                    if (cacheEnable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                    done = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // QUEUED remote, non-live items are passed to download again when
                                // downloads are allowed; PLAYING or STREAMING entries for items
                                // that are not the current one become STOPPED.
                                if (downloadEnable && status == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri);  // enqueue for download
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentAudioItem)) {
                                    // Stop cache items that are no longer playing
                                    activity.audioCacheService.setItemState(uri, CacheItem.Status.STOPPED);
                                    done = true;
                                }
                            }

                            // The current item of this playlist gets STREAMING, PLAYING or PAUSED
                            // from the service state; a stopped service leaves its entry
                            // unchanged.
                            if (playingThisPlaylist && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.PLAYING);

                                    done = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.Status.PAUSED);
                                    done = true;
                                }
                            }
                        }
                    }
                } else {
                    // Verify cached files still exist, updating status if not found
                    int size = activity.playlist.getCount();
                    int i;
                    // Without a service only the file checks run; continue skips entries that need
                    // no change, so done stays false for them.
                    for (i = 0; (i < size && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (cacheEnable && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnable && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemState(url, CacheItem.Status.NONE);
                                } else continue;
                                done = true;
                            }
                        }
                    }
                }
            }

            return (done);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task or a false result leaves the list alone.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // Trigger the list view to update
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only handle broadcasts while this playlist is playing
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("id.pritafen.lagubugisoffline.broadcast.STATE_CHANGED".equals(action)) {
                // Handle "state changed" broadcast
                String stateString =
                        intent.getStringExtra("id.pritafen.lagubugisoffline.extra.STATE");
                intent.getIntExtra("id.pritafen.lagubugisoffline.extra.PLAYER_TYPE", 0);

                // The STATE extra must be an AudioService.State name, since valueOf throws for
                // anything else.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // updatePlaybackUi restarts the one-second seek poll, and the blink stops so
                    // the time stays visible.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        break;

                    // Pause shows at once and the time resets to 0:00 while the track loads.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // The current time starts blinking to mark the pause.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;

                    // The seek bar may have been nulled by onStop, so it is looked up again before
                    // being reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // The title is blanked unless it already reads no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;
                }

                // Rows are redrawn on every state change so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("id.pritafen.lagubugisoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek status
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int position =
                            intent.getIntExtra("id.pritafen.lagubugisoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("id.pritafen.lagubugisoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the now-playing text
                String nowPlayingText =
                        intent.getStringExtra("id.pritafen.lagubugisoffline.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text that arrives while stopped blanks
                // the title instead, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if ("id.pritafen.lagubugisoffline.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title as it was.
                String errorMessage =
                        intent.getStringExtra("id.pritafen.lagubugisoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"id.pritafen.lagubugisoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "id.pritafen.lagubugisoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // playlist; a service with no playlist also counts as playing this one.
                boolean playingThisPlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));

                // The modes are read before the swap and copied onto the loaded playlist, so the
                // saved preferences win over whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Audio445141_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Relinking comes before refreshList so the service's position is set on the
                    // new instance before rows and auto-play read it.
                    relinkPlaylist(playlist);

                    // Display the new playlist
                    refreshList();

                    // Setup the shuffle and repeat mode indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist just loaded
                    savePlaylist();

                    // Hands the service the loaded instance when it was on the old one, so both
                    // keep holding the same object.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();

                    // A paused service restarts the blink, as onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (timeBlinker != null)
                            timeBlinker.start();
                    }
                }
            } else if ("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist from scratch
                startPlaylistExpand();
            } else if ("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without saving or refreshing the controls,
                // and the spinner is stopped whether or not a playlist arrived.
                boolean playingThisPlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Audio445141_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    relinkPlaylist(playlist);

                    // Display the new playlist
                    refreshList();

                    // Setup the shuffle and repeat mode indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Stop the action refresh spinner if active
                stopRefreshAnimation();
            } else if ("id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistManagerStatus name; only ERROR_EXPANDING
                // acts, by stopping the spinner.
                String status =
                        intent.getStringExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistManagerStatus managerStatus =
                            PlaylistManagerStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_EXPANDING:
                            // Turn off any action refresh spinner
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}

package id.pritafen.lagubugisoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind it to read its state and start
 * it with the play, pause, stop, next and previous actions; it reports through local broadcasts
 * and shows a notification while playing or paused.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared or onError.
     */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "id.pritafen.lagubugisoffline.audio.action.PLAY";
    private static final String ACTION_PAUSE = "id.pritafen.lagubugisoffline.audio.action.PAUSE";
    private static final String ACTION_STOP = "id.pritafen.lagubugisoffline.audio.action.STOP";
    private static final String ACTION_NEXT = "id.pritafen.lagubugisoffline.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "id.pritafen.lagubugisoffline.audio.action.PREVIOUS";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the playlist managers' static calls.
    private static volatile AudioService instance;

    /**
     * Raised by each fail(); nothing in this class lowers it.
     */
    public int errorCount;

    /**
     * Main looper, so posted work runs on the thread that handles start commands and the player's
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private boolean streaming;
    // Resuming after an interruption is not rebuilt, so the flag is only kept.
    private boolean autoResume;

    // A PLAY for a playlist the service does not hold waits here until its manager has loaded it.
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is set.
     */
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist from Android 8. Creating one with an existing id keeps that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set once the channel exists. Worker threads read it through the static callbacks, hence
        // volatile.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so static calls made from now on no longer reach this service.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }

    /**
     * START only starts the service; the other actions drive the player.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown actions, START among them, change nothing and only keep the service started.
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE acts only while Playing. It is ignored while Preparing.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            // At either end of the playlist (-1) the current track goes on.
            if (playlist != null) {
                // MANUAL here and AUTOMATIC in onCompletion let the playlist tell a skip from the
                // end of a track.
                int index = ACTION_NEXT.equals(action)
                        ? playlist.next(Playlist.Advance.MANUAL) : playlist.previous();
                if (index != -1) {
                    play(index);
                }
            }
        }
        // The system does not restart the service after killing it, so playback ends with the
        // process.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the current playlist, 0 when the index is not in it, and resumes it
     * when it is the paused track. A PLAYLIST_ID the service does not hold is loaded first
     * through the PLAYLIST_LOAD_INTENT.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra("id.pritafen.lagubugisoffline.extra.TRACK_INDEX", 0);
        String playlistId = intent.getStringExtra("id.pritafen.lagubugisoffline.extra.PLAYLIST_ID");
        // A new PLAY drops any earlier waiting one, even one for another playlist.
        pendingPlaylistId = null;
        // A null PLAYLIST_ID means the playlist already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(
                    "id.pritafen.lagubugisoffline.extra.PLAYLIST_LOAD_INTENT");
            // With no load intent the PLAY is dropped.
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            // Returns even after sending. Playback then starts in onPlaylistLoaded with the stored
            // index.
            return;
        }
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // A PLAY for the track already playing restarts it from the start. Only Paused resumes.
        if (state == State.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
        } else {
            play(index);
        }
    }

    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        // With no item nothing changes, and any current player keeps going.
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made, so at most one exists.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Sent before preparing, so receivers see the new track while it is Preparing.
        broadcast(new Intent("id.pritafen.lagubugisoffline.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("id.pritafen.lagubugisoffline.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("id.pritafen.lagubugisoffline.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(
                        playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed here.
                fd.close();
            } else {
                // Only REMOTE items are looked up in the cache. LIVE and PLAYLIST items always
                // stream.
                String localPath = item.isRemote() ? getCachedPath(item.uri) : null;
                if (localPath != null) {
                    player.setDataSource(localPath);
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
        } catch (IOException e) {
            fail();
            return;
        }
        setState(State.Preparing);
        // Returns at once. onPrepared starts playback, and onError reports a failure.
        player.prepareAsync();
    }

    /**
     * The local copy of a remote track in the app-wide cache, or null when it has none.
     */
    static String getCachedPath(String uri) {
        // Always the app-wide cache file. It is null until a cache is registered under that name.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getLocalPath(uri);
            // A cached entry whose file is gone is streamed instead.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Stopped, the service has no current track: screens show their "no track" text.
     */
    private void stop() {
        releasePlayer();
        // Cleared before the broadcast, so the text sent is "".
        currentItem = null;
        setState(State.Stopped);
        broadcast(new Intent("id.pritafen.lagubugisoffline.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("id.pritafen.lagubugisoffline.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    /**
     * The error comes after the Stopped state, which blanks the screens' title, so they show it.
     */
    private void fail() {
        errorCount++;
        // Built before the release. currentItem is kept, so the failed track stays current.
        String message = "Unable to play " + getNowPlayingText();
        releasePlayer();
        setState(State.Stopped);
        broadcast(new Intent("id.pritafen.lagubugisoffline.broadcast.ERROR")
                .putExtra("id.pritafen.lagubugisoffline.extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Cleared, so isMediaLoaded turns false and a second release does nothing.
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    /**
     * The playlist picks the next track by its repeat and shuffle modes; -1 ends playback.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int index = playlist != null ? playlist.next(Playlist.Advance.AUTOMATIC) : -1;
        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // true marks the error as handled, so the player does not also call onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent("id.pritafen.lagubugisoffline.broadcast.STATE_CHANGED")
                .putExtra("id.pritafen.lagubugisoffline.extra.STATE", newState.name())
                .putExtra("id.pritafen.lagubugisoffline.extra.PLAYER_TYPE", 0));
        if (newState == State.Playing || newState == State.Paused) {
            // Each Playing or Paused change reposts the notification with the current text. Paused
            // makes it not ongoing, so it can be dismissed. Preparing leaves it as it is.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == State.Stopped) {
            stopForeground(true);
        }
    }

    /**
     * The notification shows what is playing and opens the playlist's screen.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(state == State.Playing)
                .setShowWhen(false);
        if (playlist != null) {
            // The playlist id is used as the class name of the screen to open.
            Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent whose extras
            // each build replaces.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Called by a playlist manager's worker thread once it has loaded a playlist; the service
     * takes it when a PLAY was waiting for it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posted to the main thread, so pendingPlaylistId and the player are touched only
            // there.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A load for another playlist, or one arriving after a newer PLAY cleared the
                    // id, is ignored.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        // The stored index is used as given.
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager's worker thread once expansion replaced the given playlist; a
     * stopped service lets its copy go, so a screen hands it the expanded one.
     */
    static void onPlaylistExpanded(final Playlist replaced) {
        final AudioService service = instance;
        if (service != null && replaced != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playing or paused service keeps its copy until it stops.
                    if (service.state == State.Stopped && replaced.isSameAs(service.playlist)) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The player is left alone. The playlist's copy of the state is set only at the next state
        // change.
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True when the track is read from the network rather than the APK or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * True once the player has prepared its track, until it is stopped.
     */
    public boolean isMediaLoaded() {
        // False while Preparing, so position, duration and seeking stay unused until the track is
        // prepared.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    /**
     * The current track's title, its uri when it has none, "" when there is no track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the uri.
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        return isMediaLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isMediaLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isMediaLoaded()) {
            player.seekTo(ms);
            // Carries the requested position, which may differ from the one the player reaches.
            broadcast(new Intent("id.pritafen.lagubugisoffline.broadcast.POSITION_CHANGED")
                    .putExtra("id.pritafen.lagubugisoffline.extra.SEEK_POSITION", ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}

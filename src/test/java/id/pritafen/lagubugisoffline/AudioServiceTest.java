/*
 * Drives AudioService through the start intents a screen sends, each carrying an action and a
 * TRACK_INDEX extra, after handing it a playlist of asset tracks built with
 * Playlist.PlaylistExpander. playlist() installs the tracks, send() starts the service and settles
 * the harness, and elapse() moves the main looper's clock forward so playback position can grow.
 * The tests check state, current item, position and index stepping, that a failed asset ends in an
 * ERROR broadcast after the stop, and that the foreground notification opens the activity named by
 * the playlist id.
 */
package id.pritafen.lagubugisoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService driven by the intents the screens send it, with a playlist the screens hand it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final ServiceHarness services = new ServiceHarness();
    /**
     * The service instance comes from the same harness whose app receives the start intents, so
     * assertions read the instance that handled them.
     */
    private final AudioService service = services.get(AudioService.class);

    private void playlist(String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("test/playlist", null);
        // The playlist id is the class name that the notification test later expects as the
        // component of the opened activity.
        builder.id = Audio445135.class.getName();
        // Files double as titles; the descriptions array holds only nulls, one per track.
        service.setPlaylist(builder.expand(files, files, new String[files.length], types).build());
    }

    private void send(String action, int trackIndex) {
        services.app.startService(new Intent(action, null, services.app, AudioService.class)
                .putExtra("id.pritafen.lagubugisoffline.extra.TRACK_INDEX", trackIndex));
        services.settle();
    }

    private void elapse(long millis) {
        // Position only grows through this clock: 1000 ms played before the pause gives 1000 on
        // resume, while the second 1000 ms spent paused adds nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        services.settle();
    }

    @Test
    public void playsPausesResumesAndSteps() {
        playlist("lagu_bugis_01.wav", "lagu_bugis_02.wav", "lagu_bugis_03.wav");
        // Index 1 picks the second of the three files.
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("lagu_bugis_02.wav", service.getCurrentItem().uri);

        elapse(1000);
        send(service.getPauseAction(), 0);
        assertEquals(AudioService.State.Paused, service.getState());
        elapse(1000);
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(1000, service.getCurrentPosition());

        send(service.getNextAction(), 0);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // Stepping past the last of three tracks leaves the index at 2.
        send(service.getNextAction(), 0);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        send(service.getPreviousAction(), 0);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("lagu_bugis_02.wav", service.getCurrentItem().uri);
        // Stepping back restarts the track from position 0, not from the 1000 ms reached earlier.
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void missingAssetIsReportedAfterTheStop() {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter("id.pritafen.lagubugisoffline.broadcast.ERROR");
        // Listening to state changes too lets the test check ordering: the ERROR has to be the
        // last broadcast, after the one for the stop.
        filter.addAction("id.pritafen.lagubugisoffline.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(services.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        playlist("missing.wav");
        send(service.getPlayAction(), 0);

        assertEquals(AudioService.State.Stopped, service.getState());
        Intent last = received.get(received.size() - 1);
        assertEquals("id.pritafen.lagubugisoffline.broadcast.ERROR", last.getAction());
        assertEquals("Unable to play missing.wav",
                last.getStringExtra("id.pritafen.lagubugisoffline.extra.ERROR_MESSAGE"));
    }

    @Test
    public void notificationOpensTheOwningScreen() throws Exception {
        playlist("lagu_bugis_01.wav");
        send(service.getPlayAction(), 0);
        // The content intent of the last notification the service posted while in the foreground.
        PendingIntent content = shadowOf(service).getLastForegroundNotification().contentIntent;
        content.send();

        Intent opened = shadowOf(services.app).getNextStartedActivity();
        assertEquals(Audio445135.class.getName(), opened.getComponent().getClassName());
        // The opened activity is marked as coming from the notification.
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }
}

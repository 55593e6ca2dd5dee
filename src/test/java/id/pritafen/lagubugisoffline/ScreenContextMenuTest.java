/*
 * Tests of the long-press menu on playlist rows, run once per screen class from
 * ScreenTestBase.screens, with the screen opened by the base class before each test. Each test
 * long-presses a row through longPress, choose or chooseGroup, then checks the outcome through
 * Robolectric shadows, the ServiceHarness services and the test server. A local receiver
 * registered in @Before counts RINGTONE_SET broadcasts in ringtonesSet, so tests can tell how many
 * sounds were really set. assertSoundSet reads the default sound back from RingtoneManager and the
 * media store and compares its bytes with the track's asset.
 */
package id.pritafen.lagubugisoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The context menu of a playlist row on both screens: its items, sharing a track, setting it as
 * ringtone, notification or alarm sound, and the playback and cache groups 11-19.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenContextMenuTest extends ScreenTestBase {

    /**
     * Number of RINGTONE_SET broadcasts received; each test runs on a new instance, so it starts
     * at 0.
     */
    private int ringtonesSet;

    /**
     * The runner passes in each screen class from ScreenTestBase.screens in turn.
     */
    public ScreenContextMenuTest(Class<? extends Activity> screen) {
        super(screen);
    }

    @Before
    public void listen() {
        // Reports external storage as mounted for every test, so choosing a sound gets past any
        // storage-state check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter("id.pritafen.lagubugisoffline.SetRingtoneService.RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered on the screen's local broadcast manager, so only local
        // broadcasts with this action are counted.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ringtonesSet++;
            }
        }, filter);
    }

    @Test
    public void longPressOffersTrackActionsRingtoneOnlyWithPhoneService() {
        // Long-presses row 1; the plain menu holds only these five items, and the numbered groups
        // 11-19 are reached through chooseGroup.
        ContextMenu menu = longPress(1);
        assertEquals(activity.getString(R.string.audio_context_menu_track_info) + ", "
                + activity.getString(R.string.audio_context_menu_ringtone) + ", "
                + activity.getString(R.string.audio_context_menu_notification_sound) + ", "
                + activity.getString(R.string.audio_context_menu_alarm_sound) + ", "
                + activity.getString(R.string.audio_context_menu_share), titles(menu));
        // The header is the row's track title, which differs between the two screens: "Lagu Bugis
        // 02" on Audio445135 and "Lagu Bugis 05" on the other.
        assertEquals("Lagu Bugis 0" + (screen == Audio445135.class ? 2 : 5),
                ((ContextMenuBuilder) menu).getHeaderTitle());

        // With no phone radio, the next long-press must leave out the ringtone item, while the
        // other items stay.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(titles(longPress(1)).contains(activity.getString(R.string.audio_context_menu_ringtone)));
    }

    @Test
    public void shareSendsTheTrackText() {
        choose(2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text formats listening_to with row 2's title.
        assertEquals(activity.getString(R.string.listening_to, "Lagu Bugis 0" + (screen == Audio445135.class ? 3 : 6)),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsTheTrackAsRingtoneAndAlarmSoundButNotALiveStream() throws Exception {
        // The type picks the folder and flag; the notification sound is set in the test below.
        allowWriteSettings(true);
        shadowOf(services.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, R.string.audio_context_menu_ringtone);
        choose(1, R.string.audio_context_menu_alarm_sound);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                Environment.DIRECTORY_RINGTONES);
        assertSoundSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                Environment.DIRECTORY_ALARMS);

        // Replaces the rows with a single live stream, so row 0 is now that stream.
        loadPlaylist("http://127.0.0.1:1/stream", "Radio", "live");
        choose(0, R.string.audio_context_menu_alarm_sound);
        // A live stream is refused with a toast that names the sound type.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Two broadcasts: the ringtone and the alarm sound; the refused live stream added none.
        assertEquals(2, ringtonesSet);
    }

    @Test
    public void asksForWriteSettingsThenStorageThenSetsTheSound() throws Exception {
        // Denying write settings makes choosing a sound open a confirmation dialog first.
        allowWriteSettings(false);
        choose(1, R.string.audio_context_menu_notification_sound);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settles so the settings screen has been started before it is looked for.
        services.settle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The grant is switched on before the result comes back, as the user would grant it on the
        // settings screen.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        services.settle();
        // Once write settings is allowed, storage permission is asked for next.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The sound is not set yet, while storage permission is still pending.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        // Grants the permission in the shadow before delivering the result, so the screen's own
        // check also sees it granted.
        shadowOf(services.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        services.settle();
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS);
        // One broadcast, sent only after both grants.
        assertEquals(1, ringtonesSet);
    }

    @Test
    public void playsPausesRewindsAndStopsTheChosenTrack() {
        AudioService player = services.get(AudioService.class);
        // Group 14 on row 2 plays that row's track.
        chooseGroup(2, 14);
        assertEquals("Lagu Bugis 0" + (screen == Audio445135.class ? 3 : 6), player.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, player.getState());

        // Lets one second of playback pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        AudioCacheService cache = services.get(AudioCacheService.class);
        // Stores a resume point of 1000 ms, so the rewind below must clear it.
        cache.setResumePosition(player.getCurrentItem().uri, 1000);
        long rewoundAt = SystemClock.uptimeMillis();
        // Group 18 rewinds the track to its start.
        chooseGroup(2, 18);
        // Played from 0 again since the rewind (the screen's redraw moves the clock on).
        assertEquals(SystemClock.uptimeMillis() - rewoundAt, player.getCurrentPosition());
        assertEquals(0, cache.getCacheItem(player.getCurrentItem().uri).resumePosition);

        // Groups 16, 15 and 17 pause, resume and stop it in turn.
        chooseGroup(2, 16);
        assertEquals(AudioService.State.Paused, player.getState());
        chooseGroup(2, 15);
        assertEquals(AudioService.State.Playing, player.getState());
        chooseGroup(2, 17);
        assertEquals(AudioService.State.Stopped, player.getState());
    }

    @Test
    public void downloadsDeletesAndCancelsARemoteTrack() throws Exception {
        // The server answers with a body of 20000 bytes, so a complete download has exactly that
        // length.
        String uri = server.serve("/song.mp3", 200, "audio/mpeg", "0".repeat(20000)) + "/song.mp3";
        loadPlaylist(uri, "Song", "remote");
        AudioCacheService cache = services.get(AudioCacheService.class);

        // Group 12 downloads the track into the cache.
        chooseGroup(0, 12);
        File copy = new File(cache.getCachedPath(uri));
        assertTrue(cache.hasCachedFile(uri));
        assertEquals(20000, copy.length());

        // Deleting the cached copy needs no network.
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        // Group 19 deletes the cached copy; it must work offline and remove the file itself.
        chooseGroup(0, 19);
        assertFalse(cache.hasCachedFile(uri));
        assertFalse(copy.exists());
        shadowOf(manager).setActiveNetworkInfo(connected);

        // While the downloader is busy the next download waits in its queue, to be cancelled there.
        Looper downloader = ReflectionHelpers.getField(services.get(FileDownloader.class), "mServiceLooper");
        shadowOf(downloader).pause();
        ContextMenu menu = longPress(0);
        // Calls onContextItemSelected directly instead of using chooseGroup, so nothing settles
        // between the download (12) and the cancel (13) and both land in the paused queue.
        activity.onContextItemSelected(menu.add(12, 0, 0, "download"));
        activity.onContextItemSelected(menu.add(13, 0, 0, "cancel"));
        services.settle();
        shadowOf(downloader).unPause();
        assertFalse(cache.hasCachedFile(uri));
        // Only the earlier download reached the server; the cancelled one never sent a request.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void downloadsThenPlaysARemoteTrackAlsoWhenThePlayerLostItsPlaylist() throws Exception {
        // Both track URIs below are built on this one served base address.
        String base = server.serve("/", 200, "audio/mpeg", "0".repeat(20000));
        loadPlaylist(base + "/a.mp3", "Song A", "remote", base + "/b.mp3", "Song B", "remote");
        AudioService player = services.get(AudioService.class);
        AudioCacheService cache = services.get(AudioCacheService.class);

        // Group 11 downloads row 0 and then plays it.
        chooseGroup(0, 11);
        assertTrue(new File(cache.getCachedPath(base + "/a.mp3")).exists());
        assertEquals("Song A", player.getCurrentItem().title);
        // Playback comes from the cached file, not a stream.
        assertFalse(player.isStreaming());

        // Drops the player's playlist, so the next group 11 must first hand the player a playlist
        // again.
        player.setPlaylist(null);
        chooseGroup(1, 11);
        assertTrue(new File(cache.getCachedPath(base + "/b.mp3")).exists());
        assertEquals("Song B", player.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, player.getState());
        assertNotNull(player.getPlaylist());
    }

    /** The user's write-settings grant, an app op (Settings.System.canWrite reads it). */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The sound of that type is now the long-pressed track, copied whole into the media store folder. */
    private void assertSoundSet(int type, String column, String folder) throws Exception {
        // The default sound of that type must point to a media store entry.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        assertNotNull(sound);
        // Reads the entry's title, its type flag column and the relative folder it was stored in.
        try (Cursor entry = activity.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.TITLE,
                column, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals("Lagu Bugis 0" + (screen == Audio445135.class ? 2 : 5), entry.getString(0));
            // The flag column for the chosen type is 1.
            assertEquals(1, entry.getInt(1));
            assertEquals(folder, entry.getString(2));
        }
        // The asset behind row 1 on each screen, matching the title checked above.
        String asset = screen == Audio445135.class ? "lagu_bugis_02.wav" : "lagu_bugis_05.wav";
        try (InputStream copy = activity.getContentResolver().openInputStream(sound);
             InputStream track = activity.getAssets().open(asset)) {
            // Compares every byte, so a partial copy fails.
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
        }
    }

    /**
     * Joins the item titles with ", ", so the whole menu can be compared with one expected string.
     */
    private static String titles(ContextMenu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return String.join(", ", titles);
    }
}

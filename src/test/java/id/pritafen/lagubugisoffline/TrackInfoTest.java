/*
 * Each test runs once for each screen class given to the parameterized runner and uses the
 * activity, services, server and menu helpers inherited from ScreenTestBase. A test opens the
 * track info through the screen's context menu, lets services.settle run the loader's AsyncTask,
 * and then reads the dialog's views by id through shown, which requires the latest dialog to be
 * showing and the view to be visible. Tag metadata comes from ShadowMediaMetadataRetriever, keyed
 * by DataSource, and stream status comes from the TestServer rule.
 */
package id.pritafen.lagubugisoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info dialog of both screens, for an asset track and for a live stream whose server
 * answers or fails, and cancelling it while it loads.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest extends ScreenTestBase {

    public TrackInfoTest(Class<? extends Activity> screen) {
        super(screen);
    }

    @Test
    public void showsAnAssetTracksTitleDescriptionAndTags() throws Exception {
        // A descriptor's data source is told by its offset in the APK, as the loader opens its own.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // The long-pressed item at position 1 is expected to be track 02 on Audio445135 and track
        // 05 on the other screen, as the title asserts below show.
        String asset = screen == Audio445135.class ? "lagu_bugis_02.wav" : "lagu_bugis_05.wav";
        // openFd gives the asset's offset and length inside the APK; with the transform above, the
        // DataSource built here equals the one the loader builds from its own descriptor, so the
        // metadata added here reaches it.
        try (AssetFileDescriptor afd = activity.getAssets().openFd(asset)) {
            DataSource track = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        // The first context menu item opens the track info, which shows a ProgressDialog until the
        // loader finishes.
        activity.onContextItemSelected(longPress(1).getItem(0));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());

        // Settling runs the loader's task and its result callback on the main looper.
        services.settle();
        // The progress dialog is removed (Robolectric's removeDialog forgets it without hiding it).
        assertEquals(null, shadowOf(activity).getDialogById(3));
        String number = screen == Audio445135.class ? "2" : "5";
        assertEquals("Lagu Bugis 0" + number, shown(R.id.title_text));
        assertEquals("Sample track " + (screen == Audio445135.class ? "two" : "five"), shown(R.id.description_text));
        // Only Audio445141 is expected to show the artist, album and year.
        if (screen == Audio445141.class) {
            assertEquals("Artist", shown(R.id.artist_text));
            assertEquals("Album", shown(R.id.album_text));
            assertEquals("1999", shown(R.id.year_text));
        }
    }

    @Test
    public void showsALiveStreamsListenersStatusAndBitrate() throws Exception {
        // Of the seven comma-separated fields, the asserts expect the first (12) and fifth (9) in
        // the listeners text, the sixth (128) as the bitrate and the last as the song after the
        // title.
        String base = server.serve("/7.html", 200, "text/html", "<html><body>12,1,30,100,9,128,Song A</body></html>");
        // The stream url shares the server's base, so the status page at /7.html is requested from
        // that same host.
        loadPlaylist(base + "/stream", "Radio", "live");
        choose(0, R.string.audio_context_menu_track_info);
        // Title and song are separated by two line separators of the platform running the test.
        String newline = System.getProperty("line.separator");
        assertEquals("Radio" + newline + newline + "Song A", shown(R.id.title_text));
        String shoutcast = shown(R.id.shoutcast_text);
        assertTrue(shoutcast, shoutcast.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(shoutcast, shoutcast.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(shoutcast, shoutcast.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void showsAFailingStreamsTitleAloneAndDoesNotAskItAgain() throws Exception {
        // A 500 answer makes the dialog show the title alone and hide the status view.
        String base = server.serve("/7.html", 500, "text/html", "down");
        loadPlaylist(base + "/stream", "Radio", "live");
        choose(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio", shown(R.id.title_text));
        assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());

        ShadowDialog.getLatestDialog().dismiss();
        // Reopening must reuse the first failed result: the single recorded request proves the
        // page was not asked for again.
        choose(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio", shown(R.id.title_text));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, server.requests.size());
    }

    @Test
    public void cancellingTheProgressStopsTheLoader() {
        activity.onContextItemSelected(longPress(1).getItem(0));
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling dismisses the progress dialog; settling then lets the cancelled task end.
        progress.cancel();
        services.settle();
        assertFalse(progress.isShowing());
        // getShownDialogs lists every dialog shown during the test, so a count of one means no
        // info dialog followed the cancelled progress.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    private View dialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    /** The text of a view of the track info dialog, which must be shown. */
    private String shown(int id) {
        View view = dialogView(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return ((TextView) view).getText().toString();
    }
}

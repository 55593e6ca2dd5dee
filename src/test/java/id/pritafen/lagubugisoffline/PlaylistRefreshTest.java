package id.pritafen.lagubugisoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A screen whose track arrays hold an M3U track: on open it loads (nothing saved yet), expands
 * through its playlist manager with the refresh item spinning, and shows the M3U's entries;
 * "refresh" expands it again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowArrayResources.class)
public class PlaylistRefreshTest extends ScreenTestBase {
    /**
     * Read on the server's thread when a request arrives and appended on the test thread before
     * the refresh.
     */
    private volatile String m3u = "#EXTINF:-1,Radio Bugis\nradio\n";
    private final List<String> seen = new ArrayList<>();

    public PlaylistRefreshTest(Class<? extends Activity> screen) {
        super(screen);
        opensItself = true;
    }

    @After
    public void resetArrays() {
        ShadowArrayResources.clear();
    }

    @Test
    public void expandablePlaylistIsExpandedOnOpenAndOnRefresh() {
        String base = server.handle("/bugis.m3u", exchange -> TestServer.reply(exchange, 200, "audio/x-mpegurl", m3u));
        ShadowArrayResources.setTracks(screen.getSimpleName(), new String[] {base + "/bugis.m3u"},
                new String[] {"Bugis list"}, new String[] {"Songs"}, new String[] {"m3u"});
        // Registered before the screen's receiver, so it sees the refresh item as each broadcast arrives.
        String prefix = "id.pritafen.lagubugisoffline." + screen.getSimpleName() + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // An array lets the receiver see the menu, which is only created after registration.
        Menu[] menu = new Menu[1];
        LocalBroadcastManager.getInstance(services.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only valid once menu[0] is set; broadcasts are delivered during settle, after
                // that.
                MenuItem refresh = menu[0].findItem(R.id.refresh);
                String action = intent.getAction();
                // The status extra's key holds no screen name.
                String status = intent.getStringExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.STATUS");
                seen.add(action.substring(action.lastIndexOf('.') + 1)
                        + (refresh.getActionView() instanceof ProgressBar ? " spinning" : " still")
                        + (status != null ? " " + status : ""));
            }
        }, filter);

        // Built, not opened: the menu must exist before the screen's intents are delivered.
        activity = Robolectric.buildActivity(screen).setup().get();
        // The action bar's part: the screen fills its options menu once it shows.
        menu[0] = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu[0]);
        services.settle();
        MenuItem refresh = menu[0].findItem(R.id.refresh);
        // The spinner starts only after NOT_LOADED and is still shown when EXPANDED arrives,
        // before the screen's receiver removes it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED still NOT_FOUND", "PLAYLIST_EXPANDED spinning"), seen);
        assertNull(refresh.getActionView());
        assertEquals(List.of("Radio Bugis"), rowTexts(R.id.row_title));

        // The refresh must fetch the list again to pick up this second entry.
        m3u += "#EXTINF:-1,Radio Makassar\nmakassar\n";
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        services.settle();
        assertNull(refresh.getActionView());
        assertEquals(List.of("Radio Bugis", "Radio Makassar"), rowTexts(R.id.row_title));

        // Opened again, the screen loads the playlist saved after expanding.
        open(false);
        assertEquals(List.of("Radio Bugis", "Radio Makassar"), rowTexts(R.id.row_title));
        // One request on the first open and one on refresh; reopening reads the saved file.
        assertEquals(2, server.requests.size());
    }
}

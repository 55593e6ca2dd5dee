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
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A screen whose track arrays hold an M3U track: on open it loads (nothing saved yet), expands
 * through its playlist manager with the refresh item spinning, and shows the M3U's entries;
 * "refresh" expands it again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowArrayResources.class)
public class PlaylistRefreshTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio445135.class}, {Audio445141.class}});
    }

    private final Class<? extends Activity> screen;
    private HttpServer server;
    private volatile String m3u = "#EXTINF:-1,Radio Bugis\nradio\n";
    private final List<String> seen = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();

    public PlaylistRefreshTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void rowTitles(View view, List<String> titles) {
        if (view.getId() == R.id.row_title) {
            titles.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            rowTitles(((ViewGroup) view).getChildAt(i), titles);
        }
    }

    private static List<String> rows(Activity activity) {
        List<String> titles = new ArrayList<>();
        rowTitles(activity.findViewById(R.id.recycler), titles);
        return titles;
    }

    @Test
    public void expandablePlaylistIsExpandedOnOpenAndOnRefresh() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bugis.m3u", exchange -> {
            requests.incrementAndGet();
            byte[] body = m3u.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ShadowArrayResources.setTracks(screen.getSimpleName(),
                new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/bugis.m3u"},
                new String[] {"Bugis list"}, new String[] {"Songs"}, new String[] {"m3u"});
        ServiceHarness services = new ServiceHarness();
        // Registered before the screen's receiver, so it sees the refresh item as each broadcast arrives.
        String prefix = "id.pritafen.lagubugisoffline." + screen.getSimpleName() + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Menu[] menu = new Menu[1];
        LocalBroadcastManager.getInstance(services.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MenuItem refresh = menu[0].findItem(R.id.refresh);
                String action = intent.getAction();
                String status = intent.getStringExtra("id.pritafen.lagubugisoffline.PlaylistManager.extra.STATUS");
                seen.add(action.substring(action.lastIndexOf('.') + 1)
                        + (refresh.getActionView() instanceof ProgressBar ? " spinning" : " still")
                        + (status != null ? " " + status : ""));
            }
        }, filter);

        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // The action bar's part: the screen fills its options menu once it shows.
        menu[0] = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu[0]);
        services.settle();
        MenuItem refresh = menu[0].findItem(R.id.refresh);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED still NOT_FOUND", "PLAYLIST_EXPANDED spinning"), seen);
        assertNull(refresh.getActionView());
        assertEquals(List.of("Radio Bugis"), rows(activity));

        m3u += "#EXTINF:-1,Radio Makassar\nmakassar\n";
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        services.settle();
        assertNull(refresh.getActionView());
        assertEquals(List.of("Radio Bugis", "Radio Makassar"), rows(activity));

        // Opened again, the screen loads the playlist saved after expanding.
        Activity again = Robolectric.buildActivity(screen).setup().get();
        services.settle();
        assertEquals(List.of("Radio Bugis", "Radio Makassar"), rows(again));
        assertEquals(2, requests.get());
    }
}

package id.pritafen.lagubugisoffline;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Launches each player screen with its services, long-presses its rows and picks context items;
 * serves a test HTTP server's paths; hands a screen a playlist as its playlist manager does.
 */
abstract class ScreenTestBase {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio445135.class}, {Audio445141.class}});
    }

    final Class<? extends Activity> screen;
    ServiceHarness services;
    Activity activity;
    HttpServer server;
    /** The paths the server was asked for, in order. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    ScreenTestBase(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void launch() {
        services = new ServiceHarness();
        activity = Robolectric.buildActivity(screen).setup().get();
        services.settle();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The context menu that a long press on the row opens. */
    ContextMenu longPress(int position) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows.getChildAt(position).createContextMenu(menu);
        return menu;
    }

    /** Long-presses the row and picks the item with that title. */
    void choose(int position, int titleId) {
        ContextMenu menu = longPress(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) {
                select(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("No item " + activity.getString(titleId));
    }

    /** Picks an item of the group for the row, as a menu that adds that group would. */
    void chooseGroup(int position, int groupId) {
        select(longPress(position).add(groupId, position, 0, "group " + groupId));
    }

    private void select(MenuItem item) {
        activity.onContextItemSelected(item);
        services.settle();
    }

    /** Starts the server with one path that answers with the status, content type and body. */
    String serve(String path, int status, String type, byte[] body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    String serve(String path, int status, String body) throws IOException {
        return serve(path, status, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Hands the screen a playlist of these tracks (uri, title and type each) the way its playlist
     * manager does after a load: as the manager's playlist, announced by PLAYLIST_LOADED.
     */
    void loadPlaylist(String... tracks) {
        int count = tracks.length / 3;
        String[] uris = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            uris[i] = tracks[3 * i];
            titles[i] = tracks[3 * i + 1];
            types[i] = tracks[3 * i + 2];
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                screen.getSimpleName() + "/playlist", "Test");
        expander.id = screen.getName();
        Playlist playlist = expander.expand(uris, titles, titles, types).build();
        if (screen == Audio445135.class) {
            Audio445135_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio445141_PlaylistManager.setSharedPlaylist(playlist);
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("id.pritafen.lagubugisoffline."
                + screen.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        services.settle();
    }
}

package id.pritafen.lagubugisoffline;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Opens each player screen with its services, finds its rows, long-presses them and picks context
 * items; has a test HTTP server; hands a screen a playlist as its playlist manager does.
 */
abstract class ScreenTestBase {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Every test runs once per screen. {0} puts the class in the test's name.
        return Arrays.asList(new Object[][] {{Audio445135.class}, {Audio445141.class}});
    }

    @Rule
    public final TestServer server = new TestServer();
    final Class<? extends Activity> screen;
    final ServiceHarness services = new ServiceHarness();
    Activity activity;
    /** Set by a test class whose tests open the screen themselves. */
    boolean opensItself;

    ScreenTestBase(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void launch() {
        // @Before runs after the subclass constructor, which is where opensItself is set.
        if (!opensItself) {
            open(false);
        }
    }

    /** Opens the screen as the launcher does, or from the playback notification. */
    void open(boolean fromNotification) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(services.app, screen).putExtra("fromNotification", fromNotification);
        // setup() takes the screen through create, start and resume. settle then runs the work the
        // services queued.
        activity = Robolectric.buildActivity(screen, intent).setup().get();
        services.settle();
    }

    private ViewGroup rows() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    ViewGroup row(int position) {
        return (ViewGroup) rows().getChildAt(position);
    }

    /** The text of the view with that id in each row, in order. */
    List<String> rowTexts(int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows().getChildCount(); i++) {
            texts.add(((TextView) row(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The context menu that a long press on the row opens. */
    ContextMenu longPress(int position) {
        // The row's own listener fills the menu, as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Long-presses the row and picks the item with that title. */
    void choose(int position, int titleId) {
        ContextMenu menu = longPress(position);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by their shown title. A row without that item fails the test.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) {
                select(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("No item " + activity.getString(titleId));
    }

    /** Picks an item of the group for the row, as a menu that adds that group would. */
    void chooseGroup(int position, int groupId) {
        // The item id is the row position. The title is only a label.
        select(longPress(position).add(groupId, position, 0, "group " + groupId));
    }

    private void select(MenuItem item) {
        activity.onContextItemSelected(item);
        services.settle();
    }

    /**
     * Hands the screen a playlist of these tracks (uri, title and type each) the way its playlist
     * manager does after a load: as the manager's playlist, announced by PLAYLIST_LOADED.
     */
    void loadPlaylist(String... tracks) {
        // Arguments come in threes: uri, title, type. Six arguments make 2 tracks, and a trailing
        // partial group is dropped.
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
        // Titles double as descriptions.
        Playlist playlist = expander.expand(uris, titles, titles, types).build();
        // Audio445135's manager keeps a current playlist, Audio445141's a shared one.
        if (screen == Audio445135.class) {
            Audio445135_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio445141_PlaylistManager.setSharedPlaylist(playlist);
        }
        // The action is built from the screen name, e.g.
        // "id.pritafen.lagubugisoffline.Audio445135.PlaylistManager.broadcast.PLAYLIST_LOADED",
        // and carries the DEFAULT category.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("id.pritafen.lagubugisoffline."
                + screen.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        services.settle();
    }
}

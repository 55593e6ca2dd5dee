/*
 * Runs each screen's playlist manager, a service class named screen + "_PlaylistManager", through
 * the intents its screen sends and compares what it broadcasts. Its static methods are reached by
 * reflection: the playlist it holds through get/set plus the parameter's name, its status through
 * readStatus, and its busy flags and load intent builder by name. Each test starts with that
 * static playlist cleared and a receiver that records broadcasts as "ACTION status" or "ACTION
 * playlistId"; send() returns one batch of those strings. Array contents for EXPAND come from
 * ShadowArrayResources, cleared after each test.
 */
package id.pritafen.lagubugisoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each playlist manager, sent the intents its screen sends: LOAD, EXPAND (then SAVE), SAVE and
 * CANCEL, with the status kept in preferences and the outcome broadcast.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowArrayResources.class)
public class PlaylistManagerTest {
    /**
     * Extra names share one prefix for both managers, while action prefixes carry the screen's
     * name.
     */
    private static final String EXTRA = "id.pritafen.lagubugisoffline.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long ONE_DAY = 86400000L;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row is a screen's simple name and the suffix of its manager's playlist accessors,
        // giving for example getCurrentPlaylist and setCurrentPlaylist.
        return Arrays.asList(new Object[][] {
                {"Audio445135", "CurrentPlaylist"}, {"Audio445141", "SharedPlaylist"}});
    }

    @Rule
    public final TestServer server = new TestServer();
    private final String screen;
    /** The manager's static that holds the playlist: get/set + this name. */
    private final String playlistStatic;
    private final String file;
    private final String prefix;
    private final ServiceHarness services = new ServiceHarness();
    private final List<String> events = new ArrayList<>();
    private Class<?> manager;

    public PlaylistManagerTest(String screen, String playlistStatic) {
        this.screen = screen;
        this.playlistStatic = playlistStatic;
        this.file = screen + "_playlist.json";
        // For example "id.pritafen.lagubugisoffline.Audio445141.PlaylistManager.", followed by
        // "action." or "broadcast.".
        this.prefix = "id.pritafen.lagubugisoffline." + screen + ".PlaylistManager.";
    }

    @Before
    public void listen() throws Exception {
        manager = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
        // Clears the static so a playlist left by an earlier test cannot be saved or compared.
        call("set" + playlistStatic, (Object) null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(services.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(EXTRA + "STATUS");
                String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                // Keeps the action's last dotted segment plus the status if present, else the
                // playlist id, e.g. "PLAYLIST_NOT_LOADED STALE".
                events.add(action.substring(action.lastIndexOf('.') + 1)
                        + (status != null ? " " + status : id != null ? " " + id : ""));
            }
        }, filter);
    }

    @After
    public void resetArrays() {
        ShadowArrayResources.clear();
    }

    private Object call(String method, Object... args) throws Exception {
        for (Method m : manager.getDeclaredMethods()) {
            // Matches by name and argument count only; parameter types are not checked, and the
            // first match from getDeclaredMethods wins.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // A null receiver is passed because every method called here is static;
                // setAccessible opens private ones.
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private PlaylistManagerStatus status() throws Exception {
        return (PlaylistManagerStatus) call("readStatus", (ContextWrapper) services.app);
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, services.app, manager);
    }

    /** Sends the intents as the screen does and returns what the manager broadcast. */
    private List<String> send(Intent... intents) {
        // Clearing first keeps each batch to its own broadcasts, and returning a copy keeps later
        // clears from changing it.
        events.clear();
        for (Intent intent : intents) {
            services.app.startService(intent);
        }
        services.settle();
        return new ArrayList<>(events);
    }

    private Intent load(long maxAgeMillis) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /** The blank playlist a screen hands the manager before EXPAND (see expandPlaylist). */
    private Intent expand() throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(services.app);
        builder.name = screen + "/playlist";
        builder.id = "id.pritafen.lagubugisoffline." + screen;
        call("set" + playlistStatic, builder.build());
        Intent intent = intent("EXPAND").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Builds the array resource name, e.g. TRACK_TYPES becomes screen + "_track_types" and
            // FILES becomes screen + "_track_files"; each array's id goes in as an extra.
            String name = screen + "_track_" + array.toLowerCase().replace("track_", "");
            intent.putExtra(EXTRA + array + "_RES_ID",
                    services.app.getResources().getIdentifier(name, "array", services.app.getPackageName()));
        }
        return intent;
    }

    @Test
    public void loadAcceptsASavedPlaylistUpToItsMaxAge() throws Exception {
        String[] files = {"a.wav", "b.wav", "c.wav", "d.wav", "e.wav"};
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(screen + "/playlist", "Songs");
        builder.id = "id.pritafen.lagubugisoffline." + screen;
        Playlist saved = builder.expand(files, files, files, types).build();
        saved.artist = "Bugis";
        // The year, artist, repeat and shuffle modes, current index and shuffled order are all set
        // so that each one has to survive the save and load.
        saved.getItem(3).year = "1987";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.setCurrentIndex(3);
        saved.shuffle();
        call("set" + playlistStatic, saved);
        // The timestamps before and after the save bound the timestamp written to the file.
        long before = System.currentTimeMillis();
        assertEquals(List.of("PLAYLIST_SAVED"), send(intent("SAVE").putExtra(EXTRA + "FILENAME", file)));
        long after = System.currentTimeMillis();
        assertEquals(PlaylistManagerStatus.SAVED, status());

        // With the static cleared, the next LOAD has to rebuild the playlist from the file.
        call("set" + playlistStatic, (Object) null);
        assertEquals(List.of("PLAYLIST_LOADED " + saved.playlistId), send(load(ONE_DAY)));
        assertEquals(PlaylistManagerStatus.FRESH, status());
        Playlist loaded = (Playlist) call("get" + playlistStatic);
        assertNotSame(saved, loaded);
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(Arrays.asList(saved.id, "Songs", "Bugis", "1987", 3, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.ShuffleMode.SHUFFLE), Arrays.asList(loaded.id, loaded.title, loaded.artist,
                loaded.getItem(3).year, loaded.getCurrentIndex(), loaded.repeatMode, loaded.shuffleMode));
        // The loaded copy also keeps the saved shuffle order.
        assertTrue(loaded.sharesOrderWith(saved));

        // Saved at the time of saving; two days later the file is stale for a one-day max age, and
        // fine for any age.
        File saveFile = new File(services.app.getFilesDir(), file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saveFile.toPath()), StandardCharsets.UTF_8));
        long savedAt = json.getLong("timestamp");
        assertTrue(savedAt >= before && savedAt <= after);
        // The timestamp is set two days back, twice ONE_DAY, so a one-day limit rejects the file.
        json.put("timestamp", System.currentTimeMillis() - 2 * ONE_DAY);
        Files.write(saveFile.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), send(load(ONE_DAY)));
        // The intent from createLoadIntent, given only the file name, accepts the same stale file.
        assertEquals(List.of("PLAYLIST_LOADED " + saved.playlistId),
                send((Intent) call("createLoadIntent", services.app, file)));

        assertTrue(saveFile.delete());
        // Once the file is deleted, LOAD reports NOT_FOUND and the status stays there.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), send(load(ONE_DAY)));
        assertEquals(PlaylistManagerStatus.NOT_FOUND, status());
    }

    @Test
    public void expandFromResourceArraysThenSave() throws Exception {
        // The handler records the manager's status and three flags while the M3U is being fetched,
        // which is mid-expand; a thread-safe list holds them because the handler may run off the
        // test thread, and exceptions are stored so they fail the assertion instead of being lost.
        List<Object> whileExpanding = new CopyOnWriteArrayList<>();
        String base = server.handle("/list.m3u", exchange -> {
            try {
                whileExpanding.addAll(Arrays.asList(status(), call("isExpanding", services.app),
                        call("isLoading", services.app), call("isSaving", services.app)));
            } catch (Exception e) {
                whileExpanding.add(e);
            }
            TestServer.reply(exchange, 200, "audio/x-mpegurl", "#EXTINF:-1,Radio Bugis\nradio\n");
        });
        // Two tracks: a local asset and an M3U served by the test server.
        ShadowArrayResources.setTracks(screen, new String[] {"a.wav", base + "/list.m3u"},
                new String[] {"A", "Bugis list"}, new String[] {"", ""}, new String[] {"asset", "m3u"});

        // The expand result is broadcast under the playlist's name, and the save follows because
        // SAVE_AFTER_EXPANDING is set.
        assertEquals(List.of("PLAYLIST_EXPANDED " + screen + "/playlist", "PLAYLIST_SAVED"), send(expand()));
        // While expanding, the status is EXPANDING and isExpanding, isLoading and isSaving all
        // report true.
        assertEquals(Arrays.asList(PlaylistManagerStatus.EXPANDING, true, true, true), whileExpanding);
        assertEquals(PlaylistManagerStatus.SAVED, status());
        Playlist expanded = (Playlist) call("get" + playlistStatic);
        assertEquals(Arrays.asList("A", "Radio Bugis", "id.pritafen.lagubugisoffline." + screen),
                Arrays.asList(expanded.getItem(0).title, expanded.getItem(1).title, expanded.id));
        // The single M3U entry replaces the M3U track, so two items remain.
        assertEquals(2, expanded.getCount());

        // Loading the saved file back gives a playlist equal to the expanded one.
        send(load(ONE_DAY));
        assertTrue(((Playlist) call("get" + playlistStatic)).isEqualTo(expanded));
    }

    @Test
    public void cancelMakesTheFollowingLoadAndExpandReportCancelled() throws Exception {
        // CANCEL sent before LOAD makes that load, even with a zero max age, end with only the
        // cancellation error.
        assertEquals(List.of("ERROR CANCELLED_LOADING"), send(intent("CANCEL"), load(0)));
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());
        // With no expander yet the manager goes on to report ERROR_EXPANDING too, which stops a
        // screen's spinner (the screens act on no CANCELLED_* status).
        List<String> expanding = send(expand());
        assertEquals("ERROR CANCELLED_EXPANDING", expanding.get(0));
        // No PLAYLIST_ broadcast is sent and nothing is saved after the cancelled expand.
        assertFalse(expanding.toString().contains("PLAYLIST_"));
        assertFalse(new File(services.app.getFilesDir(), file).exists());
    }

    @Test
    public void errorsAreBroadcastWithTheirStatus() throws Exception {
        // LOAD with no file name and EXPAND with no array ids fail; SAVE fails because the static
        // playlist was cleared.
        assertEquals(List.of("ERROR ERROR_LOADING"), send(intent("LOAD")));
        assertEquals(List.of("ERROR ERROR_EXPANDING"), send(intent("EXPAND")));
        assertEquals(List.of("ERROR ERROR_SAVING"), send(intent("SAVE").putExtra(EXTRA + "FILENAME", file)));
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, status());
        try (OutputStream out = services.app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes(StandardCharsets.UTF_8));
        }
        // A file whose content is not a saved playlist gives NOT_LOADED with ERROR_LOADING rather
        // than an ERROR broadcast.
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(load(ONE_DAY)));
    }
}

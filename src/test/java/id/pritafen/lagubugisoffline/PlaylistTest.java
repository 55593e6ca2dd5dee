/*
 * Robolectric tests of Playlist and AudioItem: stepping through tracks under each repeat and
 * shuffle mode, identity against content equality, a cancelled load, expanding an m3u track
 * fetched from the TestServer rule, cancelling that expansion mid-request, and an AudioItem parcel
 * round trip. Most tests build their playlist with songs, which runs a PlaylistExpander over
 * generated asset tracks. The m3u tests serve the list from the local server instead. One of them
 * also installs track arrays through ShadowArrayResources, which the @After method clears again.
 */
package id.pritafen.lagubugisoffline;

import static id.pritafen.lagubugisoffline.Playlist.Advance.AUTOMATIC;
import static id.pritafen.lagubugisoffline.Playlist.Advance.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The playlist rules that playing, the playlist managers and the refresh path rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArrayResources.class)
public class PlaylistTest {
    /**
     * Per-test HTTP server; serve and handle return the base address that the m3u tests build
     * their track URIs on.
     */
    @Rule
    public final TestServer server = new TestServer();
    /**
     * Application context that the loader saves to and reads from, and that isExpandable reads
     * resource arrays through.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void resetArrays() {
        // ShadowArrayResources keeps the arrays set by setTracks until clear is called, so
        // clearing after each test stops one test's tracks from showing up in the next.
        ShadowArrayResources.clear();
    }

    /** A playlist of asset tracks "Song 0".."Song n-1", as a screen builds it. */
    private static Playlist songs(int count) {
        // Parallel arrays of equal length: entry i of files, titles and types together describe
        // track i, for example "song2.wav", "Song 2", "asset".
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "song" + i + ".wav";
            titles[i] = "Song " + i;
            types[i] = "asset";
        }
        // The playlist id here is what isSameAs compares, as samePlaylistAndEqualContents shows by
        // changing it.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("Audio445135/playlist_0", "Songs");
        // The screen tests compare this id with the screen's class name to tell whose playlist the
        // service holds.
        builder.id = Audio445135.class.getName();
        // Titles are passed again as descriptions, so every track's description equals its title.
        return builder.expand(files, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist playlist = songs(3);
        // A fresh playlist hands out the first track, 0, on a manual next.
        assertEquals(0, playlist.next(MANUAL));
        // OFF: both ends stop and the current track stays
        playlist.setCurrentIndex(2);
        // Under the default OFF mode, next from the last index 2 of three gives -1, meaning there
        // is nothing to play.
        assertEquals(-1, playlist.next(AUTOMATIC));
        // A refused next leaves the current index where it was.
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertEquals(-1, playlist.previous());
        // ONE_TRACK: a track that ends plays again, the user still moves on
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Current is 0 from the step above, so the track that ended, 0, comes back.
        assertEquals(0, playlist.next(AUTOMATIC));
        // Only an automatic advance repeats; a manual next from 0 still goes on to 1.
        assertEquals(1, playlist.next(MANUAL));
        // ALL_TRACKS: both ends wrap
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // From the last index 2, next wraps to 0 and makes it current.
        assertEquals(0, playlist.next(AUTOMATIC));
        // So previous from 0 wraps back to the last index, 2.
        assertEquals(2, playlist.previous());
    }

    @Test
    public void shuffleOrderPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = songs(12);
        // The track that is current when shuffle runs must come first in the shuffled order.
        playlist.setCurrentIndex(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // -1 here shows that track 7 heads the order, with nothing before it.
        assertEquals(-1, playlist.previous());
        List<Integer> played = new ArrayList<>(List.of(7));
        // Walks the shuffled order with manual next until -1, which repeat OFF gives after the
        // last entry.
        for (int index = playlist.next(MANUAL); index != -1; index = playlist.next(MANUAL)) {
            played.add(index);
        }
        // Twelve plays with twelve distinct indices means each track came exactly once, track 7
        // included.
        assertEquals(12, played.size());
        assertEquals(12, new HashSet<>(played).size());
        // After the loop the last played track is current, so previous returns the one before it,
        // played.get(10).
        assertEquals((int) played.get(10), playlist.previous());
        // A fresh sequential playlist no longer shares its order with the shuffled one.
        assertFalse(songs(12).sharesOrderWith(playlist));
    }

    @Test
    public void samePlaylistAndEqualContents() {
        Playlist playlist = songs(3);
        Playlist copy = songs(3);
        // isSameAs follows the playlist identity, while isEqualTo also compares the items, so a
        // changed title breaks only equality.
        assertTrue(playlist.isSameAs(copy));
        assertTrue(playlist.isEqualTo(copy));
        copy.getItem(1).title = "Other song";
        assertTrue(playlist.isSameAs(copy));
        assertFalse(playlist.isEqualTo(copy));
        // A playlist with a different track count is not equal either.
        assertFalse(playlist.isEqualTo(songs(2)));
        Playlist other = songs(3);
        // Changing only the playlist id is enough to make both checks fail.
        other.playlistId = "Audio445141/playlist_1";
        assertFalse(playlist.isSameAs(other));
        assertFalse(playlist.isEqualTo(other));
    }

    @Test
    public void cancelledLoadGivesNothing() throws IOException {
        // Saves a two-track playlist first, so the load below has a real file and its outcome
        // comes from the abort mode alone.
        new Playlist.PlaylistLoader(songs(2)).save(context, "saved.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // CANCEL makes the load end as cancelled rather than failed, and then read hands back no
        // playlist.
        loader.abortMode = Playlist.PlaylistLoader.AbortMode.CANCEL;
        loader.load(context, "saved.json");
        assertTrue(loader.isCancelled());
        assertFalse(loader.isFailed());
        assertNull(loader.read(context));
    }

    @Test
    public void expansionReplacesAnM3uTrackByItsEntries() {
        // Lines of the list: an #EXTINF title before a relative path, a live entry with length -1,
        // a blank line, and a "../" path with no #EXTINF before it.
        String base = server.serve("/lists/bugis.m3u", 200, "audio/x-mpegurl", "#EXTM3U\n"
                + "#EXTINF:215,Ana Bugis - Indo Logo\n"
                + "songs/indo_logo.mp3\n"
                + "#EXTINF:-1,Radio Bugis\n"
                + "http://127.0.0.1:1/stream\n"
                + "\n"
                + "../more/Alosi.OGG\n");
        String m3u = base + "/lists/bugis.m3u";
        String[] files = {"song0.wav", m3u};
        String[] titles = {"Song 0", "Bugis list"};
        String[] descriptions = {"Asset", "From the list"};
        String[] types = {"asset", "m3u"};
        // Installs the same tracks as the Audio445135 resource arrays, so isExpandable, reading
        // them by resource id, sees the m3u type.
        ShadowArrayResources.setTracks("Audio445135", files, titles, descriptions, types);
        assertTrue(Playlist.isExpandable(context, R.array.Audio445135_track_types, R.array.Audio445135_track_files));

        Playlist playlist = new Playlist.PlaylistExpander("Audio445135/playlist_0", "Songs")
                .expand(files, titles, descriptions, types).build();
        // Relative paths resolve against the list's own folder: "songs/indo_logo.mp3" under
        // /lists/ gives /lists/songs/indo_logo.mp3, and "../more/Alosi.OGG" gives /more/Alosi.OGG.
        // An entry without #EXTINF keeps the m3u track's title, and every entry takes the m3u
        // track's description.
        List<String> expected = Arrays.asList(
                "ASSET song0.wav Song 0 Asset",
                "REMOTE " + base + "/lists/songs/indo_logo.mp3 Ana Bugis - Indo Logo From the list",
                "LIVE http://127.0.0.1:1/stream Radio Bugis From the list",
                "REMOTE " + base + "/more/Alosi.OGG Bugis list From the list");
        List<String> items = new ArrayList<>();
        for (int i = 0; i < playlist.getCount(); i++) {
            AudioItem item = playlist.getItem(i);
            items.add(item.type + " " + item.uri + " " + item.title + " " + item.description);
        }
        assertEquals(expected, items);
    }

    @Test
    public void cancelDuringExpansionStopsIt() {
        // The handler is registered before the expander exists, so the lambda reaches it through
        // this reference, filled in just below.
        AtomicReference<Playlist.PlaylistExpander> expander = new AtomicReference<>();
        // The handler cancels the expander while the expansion is still waiting for the server's
        // answer.
        String m3u = server.handle("/bugis.m3u", exchange -> {
            // Cancelled while the app waits for the answer.
            expander.get().cancel();
            TestServer.reply(exchange, 200, "audio/x-mpegurl", "a.mp3\nb.mp3\n");
        }) + "/bugis.m3u";
        expander.set(new Playlist.PlaylistExpander("Audio445135/playlist_0", "Songs"));
        // Descriptions are a null-filled array of three, matching the three tracks.
        Playlist playlist = expander.get().expand(new String[] {"song0.wav", m3u, "song1.wav"},
                new String[] {"Song 0", "List", "Song 1"}, new String[3],
                new String[] {"asset", "m3u", "asset"}).build();
        assertTrue(expander.get().isCancelled());
        // Only song0.wav, which comes before the m3u track, survives; the list's entries and the
        // song1.wav after it are dropped.
        assertEquals(1, playlist.getCount());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://example.com/a.mp3", "Song", "About", AudioItem.Type.REMOTE);
        item.author = "Author";
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts from the first written value rather than after the
        // last.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameAs(item));
        // isSameAs does not prove the other fields came through, so each of them is compared here.
        assertEquals(Arrays.asList("About", "Author", "Artist", "Album", "2001"),
                Arrays.asList(copy.description, copy.author, copy.artist, copy.album, copy.year));
    }
}

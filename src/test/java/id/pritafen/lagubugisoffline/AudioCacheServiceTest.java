/*
 * Drives AudioCacheService under Robolectric as the screens do, against a local HTTP server that
 * answers every path with 3000 zero bytes typed as audio or HTML. setUp registers one receiver
 * that collects every AudioCache broadcast and FileDownloader progress into received, and makes
 * SHARED the active cache file. Tests start the service with action intents or call its methods,
 * settle the harness, then check cache state, files on disk and broadcasts. The cache maps live in
 * a static registry keyed by file name, so tearDown unregisters every name the tests use.
 */
package id.pritafen.lagubugisoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService as the screens drive it: bound, with the shared cache file active, or started
 * with its actions; tracks come from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra names are built from this prefix as plain strings, so a renamed constant in
     * the service shows up here as a failing match.
     */
    private static final String PREFIX = "id.pritafen.lagubugisoffline.";
    private static final String SHARED = "audio_cache.dat";
    /**
     * A second cache file, written by the test as if a screen had left it, to be merged into
     * SHARED.
     */
    private static final String SCREEN_FILE = "Audio445135_cache.dat";
    /**
     * 3000 zero bytes, sent by the handler in two parts: 1000, then 2000.
     */
    private static final byte[] SONG = new byte[3000];

    @Rule
    public final TestServer server = new TestServer();
    /**
     * Opens once the server has flushed the first 1000 bytes of a /slow request, so the test knows
     * a download is under way.
     */
    private final CountDownLatch slowSent = new CountDownLatch(1);
    /**
     * Holds a /slow response after its first part until the test or tearDown counts it down.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Every matching local broadcast, in arrival order.
     */
    private final List<Intent> received = new ArrayList<>();
    private String base;
    private ServiceHarness services;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // "/x.mp3" is audio, "/x.html" an HTML page; "/slow..." waits after its first part.
        base = server.handle("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            try (OutputStream out = exchange.getResponseBody()) {
                // Content length 3000 is declared before the body, which is where the TOTAL_BYTES
                // of the progress broadcast comes from.
                exchange.sendResponseHeaders(200, SONG.length);
                out.write(SONG, 0, 1000);
                out.flush();
                if (path.startsWith("/slow")) {
                    slowSent.countDown();
                    slowRelease.await();
                }
                out.write(SONG, 1000, SONG.length - 1000);
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        services = new ServiceHarness();
        cache = services.get(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "STATUS_CHANGE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
        // A broadcast carrying CATEGORY_DEFAULT matches only if the filter lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(services.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // As a screen does once bound.
        cache.setActiveFile(SHARED);
        services.settle();
    }

    @After
    public void tearDown() {
        // Frees a server thread still blocked in a /slow response when a test ended before
        // releasing it.
        slowRelease.countDown();
        for (String name : new String[] {SHARED, SCREEN_FILE, "other.dat"}) {
            // A null map clears the name from the static registry, so the next test does not start
            // with this test's cache.
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    private String url(String name) {
        return base + "/" + name;
    }

    private void download(String uri) {
        services.app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, services.app,
                AudioCacheService.class).putExtra(PREFIX + "extra.FROM_URI", uri));
        services.settle();
    }

    /** The STATUS extras of the AudioCache broadcasts of action about uri (FROM_URI, or FILE for a status). */
    private List<String> received(String action, String uri) {
        List<String> found = new ArrayList<>();
        for (Intent intent : received) {
            // A broadcast counts when its action matches and the uri is in either FROM_URI or
            // FILE.
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)
                    && (uri.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI"))
                    || uri.equals(intent.getStringExtra(PREFIX + "extra.FILE")))) {
                found.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
            }
        }
        return found;
    }

    @Test
    public void downloadReportsItsStatusesAndProgressAndIsNotRepeated() {
        String uri = url("song.mp3");
        download(uri);
        // The three status changes must come in this order for one download.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("STATUS_CHANGE", uri));
        assertEquals(1, received("DOWNLOADING", uri).size());
        // The first FileDownloader progress broadcast reports the full declared length.
        Intent progress = received.stream().filter(i -> i.getAction().endsWith("PROGRESS")).findFirst().orElseThrow();
        assertEquals(SONG.length, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));

        // A second request for the same uri is answered from the cache: one ALREADY_IN_CACHE,
        // still one server request, and the foreground notification is gone.
        download(uri);
        assertEquals(1, received("ALREADY_IN_CACHE", uri).size());
        assertEquals(1, server.requests.size());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = url("slow.mp3");
        // Without settling, the downloader's start intent stays queued, so the test can deliver it
        // and the later cancel by hand with start ids 100 and 101.
        cache.download(uri);
        // The download runs on the downloader's thread while the server holds back the rest.
        FileDownloader downloader = services.get(FileDownloader.class);
        downloader.onStartCommand(shadowOf(services.app).getNextStartedService(), 0, 100);
        // Waits up to 20 s until the first 1000 bytes are out, so the cancel lands mid-download.
        assertTrue(slowSent.await(20, TimeUnit.SECONDS));
        cache.cancelDownload(uri);
        // The cancel reaches the downloader as its own start command while the first is still
        // running.
        downloader.onStartCommand(shadowOf(services.app).getNextStartedService(), 0, 101);
        // The last 2000 bytes are sent only after the cancel has been delivered.
        slowRelease.countDown();
        services.settle();

        // A cancelled download leaves no cached entry and no partial file at its path.
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(uri).status);
        assertFalse(cache.hasCachedFile(uri));
        assertFalse(new File(cache.getCachedPath(uri)).exists());
    }

    @Test
    public void downloadRefusedWithoutNetworkOrForHtmlReply() {
        ConnectivityManager manager = services.app.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        // With the active network disconnected, download returns false at once: no request, no
        // foreground notification.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(cache.download(url("song.mp3")));
        services.settle();
        assertEquals(0, server.requests.size());
        assertNull(shadowOf(cache).getLastForegroundNotification());

        shadowOf(manager).setActiveNetworkInfo(connected);
        String page = url("page.html");
        // An HTML reply is accepted as a download but ends in ERROR, with no file kept.
        assertTrue(cache.download(page));
        services.settle();
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
        assertFalse(cache.hasCachedFile(page));
        assertFalse(new File(cache.getCachedPath(page)).exists());
    }

    @Test
    public void cacheSurvivesRestartWithScreenFileMergedIn() throws IOException {
        // A cache file left by the screen: one track cached.
        String old = url("old.mp3");
        AudioCacheMap screenCache = new AudioCacheMap(AudioCacheService.DEFAULT_MAX_CACHE_SIZE, null);
        // Records old.mp3 as cached at a path in the cache folder; no file is written there, the
        // entry alone is merged.
        screenCache.setLocalPath(old, new File(cache.getCachePath(), "old.mp3").getPath());
        screenCache.setCached(old, true);
        screenCache.save(services.app, SCREEN_FILE);
        // After merging, the screen's file is deleted.
        cache.requestMergeAndDelete(SCREEN_FILE);
        services.settle();
        assertFalse(services.app.getFileStreamPath(SCREEN_FILE).exists());

        String uri = url("song.mp3");
        cache.download(uri);
        services.settle();
        // The resume position must reach SHARED on disk through SAVE_CACHE to survive the restart.
        cache.setResumePosition(uri, 1234);
        services.app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, services.app,
                AudioCacheService.class));
        services.settle();
        String path = cache.getCachedPath(uri);

        // A restart: the service goes, the registry is empty, a new service is bound.
        cache.onDestroy();
        services.settle();
        // With the registry cleared, the restarted service has to read SHARED from disk.
        AudioCacheService.registerCacheMap(SHARED, null);
        // Built directly with Robolectric, outside the harness, as a fresh instance.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        // A download asked for before a screen binds is kept when the cache file becomes active.
        String early = url("early.mp3");
        // Asked for before any cache file is active; the assert below shows it is still downloaded
        // once SHARED becomes active.
        restarted.download(early);
        restarted.setActiveFile(SHARED);
        services.settle();
        assertTrue(restarted.hasCachedFile(early));
        // The merged screen file is not asked for again.
        restarted.requestMergeAndDelete(SCREEN_FILE);
        // Nothing was queued for the merge request.
        assertNull(shadowOf(services.app).peekNextStartedService());

        // Cached flag, local path and resume position all come back from the saved file.
        CacheItem item = restarted.getCacheItem(uri);
        assertTrue(item.cached);
        assertEquals(path, item.localPath);
        assertEquals(1234, item.resumePosition);
        assertTrue(restarted.hasCachedFile(old));
    }

    @Test
    public void downloadForFileNoLongerActiveIsRecordedInThatFile() throws IOException {
        String uri = url("song.mp3");
        cache.download(uri);
        String page = url("page.html");
        cache.download(page);
        // The screen switches to another cache file before the downloads end.
        cache.setActiveFile("other.dat");
        services.settle();
        // The failed one is no longer pending, and no download is left to show.
        assertFalse(cache.isPendingDownload(page));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The new active file does not know the track, yet DOWNLOADED was broadcast once.
        assertFalse(cache.hasCachedFile(uri));
        assertEquals(1, received("DOWNLOADED", uri).size());
        // Reading SHARED from disk shows the finished download was recorded in the file it was
        // begun for, with its file present.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.DEFAULT_MAX_CACHE_SIZE, null);
        saved.load(services.app, SHARED);
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        assertTrue(new File(saved.getLocalPath(uri)).exists());
    }

    @Test
    public void changeMadeWhileSavingIsSavedLater() throws IOException {
        String uri = url("song.mp3");
        // READY is the state the saver writes; ERROR, set after the write, must still end up on
        // disk.
        cache.setItemState(uri, CacheItem.Status.READY);
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 1);
        // 10 ms on, the saver writes the file, then the status changes before its SAVED reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        AudioCacheSaver saver = services.get(AudioCacheSaver.class);
        saver.onStartCommand(shadowOf(services.app).getNextStartedService(), 0, 100);
        // IntentService keeps its looper in the private mServiceLooper; idling it runs the queued
        // save now, before the state changes.
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        cache.setItemState(uri, CacheItem.Status.ERROR);
        services.settle();

        // The later ERROR must be written when the service is destroyed, as the load below checks.
        cache.onDestroy();
        services.settle();
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.DEFAULT_MAX_CACHE_SIZE, null);
        saved.load(services.app, SHARED);
        assertEquals(CacheItem.Status.ERROR, saved.getStatus(uri));
    }

    @Test
    public void fullCacheDropsOldestTrackAndDeletesItsFile() {
        // A cache map with a limit of 1, made active, so the cache cannot keep both tracks.
        AudioCacheService.registerCacheMap("other.dat", new AudioCacheMap(1, null));
        cache.setActiveFile("other.dat");
        String first = url("first.mp3");
        cache.download(first);
        services.settle();
        String firstPath = cache.getCachedPath(first);
        String second = url("second.mp3");
        cache.download(second);
        services.settle();

        // The older track is dropped from the map, its file deleted and one DELETED broadcast
        // sent, while the newer one stays cached.
        assertFalse(cache.containsItem(first));
        assertFalse(new File(firstPath).exists());
        assertEquals(1, received("DELETED", first).size());
        assertTrue(cache.hasCachedFile(second));
    }
}

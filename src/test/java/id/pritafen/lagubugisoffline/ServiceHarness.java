package id.pritafen.lagubugisoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Plays the system's part for the app's services under Robolectric, which only records
 * startService and bindService: each service is created once, bindService gets the service's
 * real binder, recorded started-service intents are delivered to their service, and AsyncTasks
 * run when the harness settles. Media sources report a fixed length, as a device would.
 */
final class ServiceHarness {
    /**
     * Every media source reports this length in milliseconds; the 0 passed to MediaInfo is its
     * preparation delay, so a prepare finishes at once.
     */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Held by identity, so only the very intent object Robolectric recorded counts as delivered;
     * an equal but new intent is still delivered.
     */
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * FilterComparison compares action, data, type, component and categories, not extras.
     */
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    private int startId;

    ServiceHarness() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTasks queue here and run only when settle calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // get creates the service here, so its binder is ready before any screen binds.
        bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        for (String action : new String[] {"START", "PLAY"}) {
            bindable(new Intent("id.pritafen.lagubugisoffline.audio.action." + action, null, app,
                    AudioService.class), AudioService.class);
        }
    }

    private void bindable(Intent intent, Class<? extends Service> type) {
        binds.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                get(type).onBind(intent));
    }

    /** The one instance of a service, created on first use. */
    <T extends Service> T get(Class<T> type) {
        // Binding and starting both go through this, so they reach the same instance.
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    /** Delivers started-service intents, runs AsyncTasks and loopers until nothing is left. */
    void settle() {
        boolean busy = true;
        while (busy) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // Tasks post to loopers and loopers start tasks, so the loop goes round until a pass
            // neither runs a task nor leaves the main looper busy.
            busy = executor.runAll() > 0 || !shadowOf(Looper.getMainLooper()).isIdle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
        }
    }

    /**
     * Robolectric records bind intents among the started ones too: an intent without an action
     * equal to one a service is bound with, or one already delivered (a screen binds with the
     * intent it has just started), is a bind.
     */
    private void deliver(Intent intent) {
        // The add runs first, so a skipped bind intent is still recorded and is skipped again if
        // seen later.
        if (!delivered.add(intent) || intent.getAction() == null && binds.contains(new Intent.FilterComparison(intent))) {
            return;
        }
        try {
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            get(type).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            // A recorded start names a component of this app, so a missing class fails the test.
            throw new AssertionError(e);
        }
    }
}

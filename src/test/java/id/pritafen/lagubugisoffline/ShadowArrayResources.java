package id.pritafen.lagubugisoffline;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * A screen's four track arrays with other items, as another build of res/values/arrays.xml would
 * give them: an M3U track can only name the test's own server, whose port is known at run time.
 * Every other resource, and the code that reads the arrays, stays real.
 */
@Implements(Resources.class)
public class ShadowArrayResources extends ShadowResources {
    /**
     * Keyed by resource id. Static because the shadow is made per Resources object; it is emptied
     * only by clear.
     */
    private static final Map<Integer, String[]> ARRAYS = new HashMap<>();

    @RealObject
    private Resources resources;

    /** Gives the screen's track arrays (files, titles, descriptions, types) these items. */
    static void setTracks(String screen, String[] files, String[] titles, String[] descriptions, String[] types) {
        String[][] items = {files, titles, descriptions, types};
        String[] names = {"files", "titles", "descriptions", "types"};
        Resources real = RuntimeEnvironment.getApplication().getResources();
        for (int i = 0; i < names.length; i++) {
            // An unknown array name gives id 0, which no real resource has, so those items are
            // never read.
            ARRAYS.put(real.getIdentifier(screen + "_track_" + names[i], "array",
                    RuntimeEnvironment.getApplication().getPackageName()), items[i]);
        }
    }

    /** Gives every array its own items again (Robolectric resets no static state of a test's own shadows). */
    static void clear() {
        ARRAYS.clear();
    }

    @Implementation
    protected String[] getStringArray(int id) {
        String[] items = ARRAYS.get(id);
        // A copy, so a caller's changes never reach the stored items. @Direct calls the real
        // method, not this shadow again.
        return items != null ? items.clone() : reflector(ResourcesReflector.class, resources).getStringArray(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }
}

/*
 * Stand-in for the app's ad service, which is not rebuilt: it shows no ads and leaves the ad
 * layout empty (no views, no network), so the screens run without it.
 */
package id.pritafen.lagubugisoffline;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /**
     * Would load an ad into the layout; leaves it empty.
     */
    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would load a fresh ad; there is none to refresh.
     */
    static void refresh() {
    }
}

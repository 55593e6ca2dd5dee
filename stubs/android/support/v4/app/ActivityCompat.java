/*
 * Stand-in for the Android support library's ActivityCompat (not served by any reachable
 * registry): runtime permission requests, which exist from API 23 on. Before API 23 an app holds
 * its permissions from the install, so it never gets here.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public final class ActivityCompat {

    private ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Asks the user; the answer reaches the activity's onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Below API 23 this does nothing; the library reports results instead.
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}

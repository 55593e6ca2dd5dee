/*
 * Stand-in for the Android support library's ContextCompat (not served by any reachable
 * registry): the two context calls the app makes, on every API level.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

public final class ContextCompat {

    private ContextCompat() {
    }

    /**
     * Whether this process holds the permission: PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Starts the service as a foreground service from API 26 on, as a plain service before.
     */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}

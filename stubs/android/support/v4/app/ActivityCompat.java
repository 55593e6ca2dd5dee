/*
 * Stand-in for the Android support library's ActivityCompat (not served by any reachable
 * registry): runtime permission requests, which exist from API 23 on.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

public final class ActivityCompat {

    /**
     * Receives the results of requestPermissions before API 23 (AppCompatActivity implements it).
     */
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    private ActivityCompat() {
    }

    /**
     * Before API 23 there is nothing to explain: permissions come with the install.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }

    /**
     * Asks the user from API 23 on; before, the permissions' install-time state is reported to the
     * activity later on the main thread.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions,
            final int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        } else if (activity instanceof OnRequestPermissionsResultCallback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int[] grantResults = new int[permissions.length];
                    for (int i = 0; i < permissions.length; i++) {
                        grantResults[i] = activity.checkPermission(permissions[i],
                                Process.myPid(), Process.myUid());
                    }
                    ((OnRequestPermissionsResultCallback) activity).onRequestPermissionsResult(
                            requestCode, permissions, grantResults);
                }
            });
        }
    }
}

package id.pritafen.lagubugisoffline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's theme and name.
 */
public class AppTheme {

    /** The theme resource id of an activity, or else of the application. */
    static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // Not a declared activity: the application's theme applies.
            }
        }
        return context.getApplicationInfo().theme;
    }

    /** The app's label; every theme of this app uses the same one. */
    static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

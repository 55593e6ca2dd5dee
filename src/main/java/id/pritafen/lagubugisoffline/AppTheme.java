package id.pritafen.lagubugisoffline;

import android.content.Context;

/**
 * The app's theme and name.
 */
public class AppTheme {

    /** The theme resource id of the application, which its screens use. */
    static int getThemeId(Context context) {
        // 0 when the application declares no theme.
        return context.getApplicationInfo().theme;
    }

    /** The app's label; every theme of this app uses the same one. */
    static String getAppName(Context context, int themeId) {
        // The label is resolved on each call, so it follows the current locale.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

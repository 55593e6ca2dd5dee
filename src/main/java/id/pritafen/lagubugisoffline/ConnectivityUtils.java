package id.pritafen.lagubugisoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether the audio cache can be read and downloads made. It holds the application context,
 * given once by AudioCacheService.onCreate, so its callers need none.
 */
final class ConnectivityUtils {

    /**
     * Null until init has run, so every other method needs init first.
     */
    private static Context appContext;

    private ConnectivityUtils() {
    }

    static void init(Context context) {
        // The application context lives as long as the process, so keeping it in a static field
        // holds no activity alive.
        appContext = context.getApplicationContext();
    }

    /**
     * True when the active network is connected.
     */
    static boolean isNetworkAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /**
     * True when the cache directory exists or can be made.
     */
    static boolean canReadCache() {
        File dir = getCacheDir();
        // False when the path is a file or the directory cannot be made; mkdirs also makes missing
        // parents.
        return dir.isDirectory() || dir.mkdirs();
    }

    static boolean canDownload() {
        return isNetworkAvailable();
    }

    /**
     * The app-private directory that holds the downloaded audio files.
     */
    static File getCacheDir() {
        // Inside the app cache, where the system may delete files when storage runs low.
        return new File(appContext.getCacheDir(), "audio");
    }

}

/*
 * Stand-in for the Android support library's AppCompatActivity (not served by any reachable
 * registry): a plain Activity that hands on an object kept across configuration changes.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /**
     * The object to keep across a configuration change; none by default.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainNonConfigurationInstance() {
        // Unlike the library, the object is handed on unwrapped.
        return onRetainCustomNonConfigurationInstance();
    }
}

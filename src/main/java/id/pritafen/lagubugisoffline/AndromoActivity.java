package id.pritafen.lagubugisoffline;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's content view, shows the Up button when a parent
 * screen can be reached, hands the toolbar colour to the screen once its views exist and asks it to
 * load its ad once after the first start.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Set on the first onResume and never cleared, so later resumes post nothing.
     */
    private boolean delayedAdLoadPosted;

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Class names of the screens that may be this screen's parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /**
     * Called once the screen's views exist, with the toolbar colour (-1 when the theme has none)
     * and a tint for the controls (-1 lets the screen take it from the toolbar theme).
     */
    protected abstract void onToolbarSwatchReady(int defaultTint, int alternateTint);

    /** Called once, shortly after the screen first starts. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Up shows only when a parent is reachable; onOptionsItemSelected tests the same
            // condition, so the button and its handling agree.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate, so the screen's views exist. The control tint is
        // always -1 here.
        onToolbarSwatchReady(ThemeAttributes.getColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            // Posting runs onDelayedAdLoad after onResume has returned, not inside it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    /**
     * Called by a screen at the end of its onCreateOptionsMenu(Menu); the flag is not used by this
     * app's screens.
     *
     * @return true, so the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean flag) {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen instead of starting a parent, so whatever screen lies below it
        // in the task comes back. With no reachable parent the item goes to the framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether one of a screen's parent screens exists in the app. */
    static class ParentResolver {
        boolean isReachable(Activity activity, String style) {
            // The activity must be an AndromoActivity; any other type throws ClassCastException.
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // The first name that loads gives true; an empty array gives false.
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not in this app: try the next one.
                }
            }
            return false;
        }
    }
}

/*
 * Stand-in for the Android support library's obfuscated menu item helper "g" (not served by any
 * reachable registry): shows and hides a progress spinner in place of a menu item.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

public final class g {

    private g() {
    }

    /**
     * Shows an indeterminate progress spinner as the item's action view. MenuItem exposes no
     * context, so the item first inflates a framework layout with its menu's context, which the
     * spinner then takes.
     */
    public static void b(MenuItem item) {
        item.setActionView(android.R.layout.simple_list_item_1);
        item.setActionView(new ProgressBar(item.getActionView().getContext()));
    }

    /**
     * Removes the spinner, so the item shows its icon again.
     */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}

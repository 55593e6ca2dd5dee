package id.pritafen.lagubugisoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
public class ThemeAttributes {

    /** The colour of a theme attribute, -1 when the theme does not set it. */
    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // The -1 fallback equals opaque white (0xFFFFFFFF), so a theme colour of white cannot be
        // told from an unset one.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /** The resource id a theme attribute points to, 0 when none. */
    static int getStyleResource(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    static Context createThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The colour of controls drawn on the toolbar: the themed primary text colour. */
    static int getIconColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour of controls that are off: the primary colour dimmed to the theme's disabled
     * alpha.
     */
    static int getSecondaryIconColor(Context themed, int primary) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // 0.5 when the theme does not set disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only the alpha byte is scaled. >>> keeps it unsigned. 0xFF202020 at 0.5 gives
        // round(127.5) = 128, so 0x80202020.
        return (primary & 0x00ffffff) | (Math.round((primary >>> 24) * alpha) << 24);
    }
}

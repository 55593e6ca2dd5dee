/*
 * Builds the service harness before any screen exists, so the screen's binds resolve to real
 * services, then resolves the launcher activity through the package manager, sets it up and
 * settles the harness so that started services and AsyncTasks finish before anything is read. The
 * view tree is printed depth first, the options menu is filled by calling the activity's own menu
 * callbacks, and the decor view is drawn into a bitmap that is saved as a PNG.
 */
package id.pritafen.lagubugisoffline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (run by StartMain, not by the test suite): launches the
 * launcher screen named by -Dscreen (Audio445135 by default) as the launcher would, prints its
 * views, texts and options menu, and writes a screenshot to target/screenshot-SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // The constructor registers the bindable service intents, so it has to run before the
        // activity binds in onCreate.
        ServiceHarness services = new ServiceHarness();
        String screen = System.getProperty("screen", "Audio445135");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(services.app.getPackageName());
        // Only the activity whose class name ends in "." plus the screen name is taken, so
        // Audio445135 matches a class named Audio445135 but not one named XAudio445135; if several
        // match, the last one wins.
        for (ResolveInfo info : services.app.getPackageManager().queryIntentActivities(launch, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        // setClassName is called only on a match, so a null component means that no launcher
        // activity has this name.
        if (launch.getComponent() == null) {
            throw new IllegalArgumentException("No launcher screen " + screen);
        }
        Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and visible, so the decor view
        // has been laid out by the time it is printed and drawn.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Settling after setup lets services started in onCreate handle their intents and lets
        // loaders post their results before the texts are read.
        services.settle();

        System.out.println("Screen: " + screen + "  title: " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
        // The PopupMenu serves only to obtain an empty Menu; create and then prepare are called in
        // the same order the framework uses.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        System.out.println("Options menu:");
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  " + menu.getItem(i).getTitle() + (menu.getItem(i).hasSubMenu() ? " >" : ""));
        }

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String file = "target/screenshot-" + screen + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    private static void print(View view, String indent) {
        // A GONE view is skipped along with its whole subtree, while INVISIBLE views are still
        // printed.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            // Each level adds two spaces, so a FrameLayout holding a TextView with id title and
            // text Hi prints "FrameLayout" and then "  TextView #title "Hi"".
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

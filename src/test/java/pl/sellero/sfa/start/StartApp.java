/*
 * Boots the app under Robolectric as a device would start it and reports what the first screen
 * shows. It grants two permissions and resolves the launcher activity from the package manager's
 * launch intent. It builds that activity through setup and visible, prints the shown texts, and
 * renders the decor view into a 720 by 1280 PNG.
 */
package pl.sellero.sfa.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: Robolectric as the host. It creates the Application, starts the manifest's
 * MAIN/LAUNCHER activity, prints the texts the screen shows and writes a PNG of it. Not one of the tests
 * (surefire runs *Test classes); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // Granted before the activity is built, so permission checks made while it is created
        // already see them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launch component is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        System.out.println("Launcher activity: " + launcher.getName() + " - " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Exact specs force 720 by 1280 whatever the window reports. The same size is used for the
        // layout and the bitmap, so the drawing fills the picture.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path can be set with -Dstart.png. The parent folder is created first because
        // FileOutputStream does not create directories.
        File png = new File(System.getProperty("start.png", "target/app-start.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png);
    }

    /**
     * Walks the view tree depth first. ViewGroups are always entered, but isShown drops a TextView
     * when it or any ancestor is not visible. A shown TextView with empty text and no hint prints
     * nothing.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0 || hint != null) {
                System.out.println("  [" + view.getClass().getSimpleName() + "] " + text + (hint != null ? " (" + hint + ")" : ""));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

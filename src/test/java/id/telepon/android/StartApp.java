/*
 * Walks the app from its launcher activity through at most three screens and follows the explicit
 * activity each screen asked to start. For each screen, start builds the activity, show prints it
 * and saves the picture, and printTexts walks the view tree. The local API server runs for the
 * whole walk and is stopped in finally.
 */
package id.telepon.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import server.ApiServer;

/**
 * Starts the app in its host, Robolectric (README: mvn -q test -Dtest=StartApp): the API server
 * stand-in, then the manifest's launcher activity, and any screen it opens at once. For each screen
 * it prints the title, the visible texts and the open dialogs, and writes a screenshot to
 * target/screen-N.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Host services are set up before any activity exists, since activities may bind to them
        // while starting.
        TestHost.prepare();
        ApiServer server = TestHost.startServer();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
            // Uses the first launcher match; if the manifest declares no launcher activity, get(0)
            // throws.
            Intent intent = new Intent(launch).setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
            // The walk ends after three screens or when no explicit activity was requested, so a
            // screen that keeps opening another cannot loop forever.
            for (int screen = 1; intent != null && screen <= 3; screen++) {
                Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                // Ten rounds of idling the main looper with 50 ms real sleeps, about half a second
                // in all, let callbacks posted from other threads land before the snapshot.
                for (int i = 0; i < 10; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
                show(activity, new File("target/screen-" + screen + ".png"));
                // Only the first activity this screen started is followed.
                intent = shadowOf(activity).getNextStartedActivity();
                // An intent without a component names no Activity class that could be built, so it
                // is printed and the walk ends.
                if (intent != null && intent.getComponent() == null) {
                    System.out.println("It also asks to open: " + intent);
                    intent = null;
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void show(Activity activity, File png) throws Exception {
        System.out.println("=== " + activity.getClass().getName() + ": \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        printTexts(root, "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("  [dialog]");
                printTexts(dialog.getWindow().getDecorView(), "    ");
            }
        }
        // Width and height are kept at least 1, because a root that has not been laid out reports
        // 0 and createBitmap rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view, String indent) {
        // A hidden view is skipped along with its whole subtree; children print depth first, in
        // child order, at the same indent.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}

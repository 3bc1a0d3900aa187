/*
 * Runs the app once under Robolectric, outside the test suite. main hands the single start method
 * to JUnitCore, because the Robolectric runner is what builds the Application and main looper that
 * start relies on. start brings up StandIns, builds the manifest's launcher activity, lets the
 * main looper run for a while, prints the visible texts and draws the window into a PNG.
 */
package com.zenmelor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric (the host) from the manifest's launcher activity, with the stand-in
 * servers of stubs/ up, prints the texts of the first screen and saves a screenshot to target/start-screen.png.
 * Not a test: it asserts nothing. Run it with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The exit code is 0 when start passed and 1 otherwise; each failure's stack trace goes to
     * stderr first.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(StartApp.class, "start"));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // StandIns is started before any activity exists, as in AppTestCase.resetApp.
        StandIns.start(RuntimeEnvironment.getApplication());
        // The launch intent names the manifest's MAIN/LAUNCHER activity; if none is declared,
        // getComponent below throws and the run fails.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        // Twenty rounds of idle plus 50 ms of sleep give answers from other threads about a second
        // to be posted and run. There is no condition as in AppTestCase.waitFor, and activities
        // the launcher starts are not built, so the screen reported is the launcher activity after
        // that time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        // Nothing lays the window out for drawing, so it is measured and laid out at exactly
        // 1080×1920, the bitmap's size, to give the views bounds to paint.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Under GraphicsMode NATIVE, draw rasterizes real pixels into this ARGB_8888 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if target/ does
        // not exist.
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Same walk as AppTestCase.collect, but printing: an invisible view skips its whole subtree,
     * and empty texts are left out.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}

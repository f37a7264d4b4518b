/*
 * Runs MainActivity in a Robolectric host with native graphics on a 360×640dp xhdpi screen, so
 * drawing yields real pixels. It then saves a screenshot. The main looper's clock and real time
 * advance together in 100ms steps.
 */
package sam.gpstester;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in its host, Robolectric: mvn -q test -Dtest=LaunchApp [-Dseconds=N].
 * Keeps MainActivity running for the given seconds, then writes its window to target/screen.png.
 * Surefire's default patterns skip it, so the tests don't run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Without -Dseconds it runs for 1 second.
        long seconds = Long.getLong("seconds", 1);
        // Each step moves the looper 100ms ahead and sleeps 100ms, so N seconds take N × 10 steps
        // and the looper clock keeps pace with the wall clock.
        for (long i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        View decor = controller.get().getWindow().getDecorView();
        // The decor view already has its size from the layout pass in setup().
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under mvn.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Going through destroy runs onDestroy, which stops gps and destroys the banner.
        controller.pause().stop().destroy();
    }
}

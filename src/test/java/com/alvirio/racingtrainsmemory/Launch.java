/*
 * Renders the started app's screen to an image instead of asserting on it. The activity runs
 * through its start-up lifecycle under native graphics, the simulated clock moves forward, and the
 * decor view is painted into a bitmap.
 */
package com.alvirio.racingtrainsmemory;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part: starts MainActivity as the launcher would, lets the 1 s intro run and draws
 * the window to target/screen.png. Run it with mvn test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric's paused main looper runs posted and delayed tasks only when its clock is
        // advanced, so without this the picture would show the views as they stand right after
        // set-up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File png = new File("target/screen.png");
        // FileOutputStream fails if target/ does not exist under the working directory; PNG is
        // lossless, so the quality of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}

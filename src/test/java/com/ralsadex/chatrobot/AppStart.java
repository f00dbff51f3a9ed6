package com.ralsadex.chatrobot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would: `mvn -B test -Dtest=AppStart`. Builds the launcher WelcomeActivity, lets the
 * looper and the splash's timer run, follows each activity the app starts, then prints the activity in front with
 * its visible texts and writes a PNG of its screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.prepare();
        Activity front = AppHost.launch(WelcomeActivity.class);
        while (AppHost.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 8000)) {
            front = AppHost.follow();
        }
        AppHost.runUntil(() -> false, 1500);
        View decor = front.getWindow().getDecorView();
        System.out.println("Activity in front: " + front.getClass().getName());
        System.out.println("Visible texts: " + AppHost.visibleTexts(decor));

        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, front.getClass().getSimpleName() + ".png");
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getPath());
    }
}

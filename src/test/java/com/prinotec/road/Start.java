package com.prinotec.road;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.FileOutputStream;

/**
 * The program's start here (run: mvn test -Dtest=Start): starts the stand-in servers, launches
 * the app as Android would, prints the screen it settles on and writes it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void start() throws Exception {
        Activity activity = run.launch();
        View root = activity.getWindow().getDecorView();
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Texts: " + AppRun.texts(root));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
    }
}

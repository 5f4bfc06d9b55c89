/*
 * Launches the app, waits for the grid to show three titles and prints them. It then draws the
 * whole window into a bitmap and writes it as a PNG.
 */
package com.moe.songs1;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: launches it, prints the titles on the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Activity activity = host.launch();
        assertTrue(host.until(() -> AppHost.titles(activity).size() == 3));
        System.out.println("On the screen: " + AppHost.titles(activity));
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout, and native graphics mode lets the
        // canvas draw real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect; the output path is relative
            // to the working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

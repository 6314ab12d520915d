package com.solritia.locator_gprs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import server.LocatorServer;

/**
 * The start: runs the replacement server on 127.0.0.1:18080 and the launcher activity the manifest
 * names, as the host would, then prints the texts on the screen and saves it as target/start.png.
 * Run it with: mvn -B test -Dtest=AppStart (the plain test run leaves it out).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        LocatorServer server = Host.server();
        try {
            Host.phone();
            Activity screen = Host.launch();
            View root = screen.getWindow().getDecorView();
            System.out.println("Screen " + screen.getClass().getSimpleName() + ": " + Host.texts(root));
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            LocatorScreensTest.layout(root);
            root.draw(new android.graphics.Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }
}

package com.obrerix.hicamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obrerix.hicamera.camera.CameraPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone's launcher does, lets the splash pass, prints the screen it lands on
 * and saves a PNG of it. Not a test (surefire skips the name); run it with -Dtest=AppStart and
 * -Dstart.png=&lt;file&gt; (default target/start.png), -Dstart.login=guest or account (with
 * -Dstart.user, -Dstart.pwd) for a stored login, and the app's own settings (hicamera.server ...).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String login = System.getProperty("start.login", "");
        CameraPrefs prefs = CameraPrefs.getInstance(RuntimeEnvironment.getApplication());
        if (login.equals("guest")) {
            prefs.setLoginType(0);
        } else if (login.equals("account")) {
            Jobs.storeLogin(System.getProperty("start.user", ""), System.getProperty("start.pwd", ""));
        }
        Activity landed = Jobs.land().get();
        Jobs.pass(500); // answers from the server or the cameras

        View root = landed.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Landed on " + landed.getClass().getName());
        System.out.println("Screenshot " + png);
    }
}

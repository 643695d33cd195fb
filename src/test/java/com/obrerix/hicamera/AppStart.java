package com.obrerix.hicamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.obrerix.hicamera.camera.CameraPrefs;
import com.obrerix.hicamera.service.CameraStartService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    /** Opens the manifest's launcher activity, lets 2 s pass and opens the activity it starts. */
    static Activity land() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // bindService reaches the manifest's service, as on a phone
        Intent bind = new Intent(app, CameraStartService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(CameraStartService.class, bind).create().get().onBind(bind));
        Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (int ms = 0; ms < 2000; ms += 100) { // the clock and the splash's threads move together
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return open(shadowOf(splash).getNextStartedActivity());
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        String login = System.getProperty("start.login", "");
        CameraPrefs prefs = CameraPrefs.getInstance(RuntimeEnvironment.getApplication());
        if (login.equals("guest")) {
            prefs.setLoginType(0);
        } else if (login.equals("account")) {
            prefs.setUserName(System.getProperty("start.user", ""));
            prefs.setPassword(System.getProperty("start.pwd", ""));
            prefs.setLoginType(1);
        }
        Activity landed = land();
        Thread.sleep(500); // answers from the server or the cameras
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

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

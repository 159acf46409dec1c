/*
 * Runs the app's start screen on Robolectric as a program. main passes the run time in seconds
 * through a system property, runs the Host test with JUnit, and exits with 0 on success and 1
 * otherwise. Host sets up the phone as ParkDroidCase does, creates the service and starts the
 * screen. It then runs the main looper for that time while passing service starts to
 * onStartCommand, and writes the drawn window as a PNG.
 */
package com.pridalia.parkdroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the launcher activity, ParkSceneActivity, on Robolectric standing in for the
 * phone, for the number of seconds given, then draws its window into target/park-scene.png.
 * Start the sensor-unit stand-in (stubs/SensorUnit.java) first.
 */
public class Start {

    public static void main(String[] args) {
        // Without an argument the run lasts 20 s; an argument that is not a number makes parseLong
        // throw inside Host.
        System.setProperty("start.seconds", args.length > 0 ? args[0] : "20");
        Result result = new JUnitCore().run(Host.class);
        // Failures are only collected in the Result, so their traces are printed here.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void run() throws Exception {
            Phone.joinWifi(Phone.UNIT_SSID);
            Phone.grantLocation();
            Phone.register(Phone.UNIT_SSID);
            ServiceController<BackgroundWifiService> service = Phone.service();
            ParkSceneActivity activity = Robolectric.buildActivity(ParkSceneActivity.class).setup().get();
            // Seconds are turned into milliseconds, and the looper clock keeps pace with the wall
            // clock meanwhile.
            Phone.run(Long.parseLong(System.getProperty("start.seconds")) * 1000, service);

            View window = activity.getWindow().getDecorView();
            // The bitmap takes the size of the laid-out window.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            // The path is relative to the working directory, and writing fails if the target
            // folder does not exist.
            File png = new File("target/park-scene.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("park scene drawn to " + png.getAbsolutePath());
        }
    }
}

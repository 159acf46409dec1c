package com.pridalia.parkdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone as a user has set it up: Wi-Fi joined to the registered sensor unit's network,
 * location granted, the service at hand for whoever binds it. Screens opened through open() are
 * paused and closed after each test, which also stops their sound threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ParkDroidCase {

    protected ServiceController<BackgroundWifiService> serviceController;
    protected BackgroundWifiService service;
    protected SharedPreferences prefs;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUpPhone() {
        Phone.joinWifi(Phone.UNIT_SSID);
        Phone.grantLocation();
        Phone.register(Phone.UNIT_SSID);
        prefs = PreferenceManager.getDefaultSharedPreferences(Phone.app());
        // the service keeps its link state in static fields, which outlive a test
        BackgroundWifiService.socketConnectedState = false;
        serviceController = Phone.service();
        service = serviceController.get();
        service.setCallbacks(null);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
    }

    protected <T extends Activity> T open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Runs the main looper in real time until the condition holds, ten seconds at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            Thread.sleep(20);
            idle(20);
        }
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

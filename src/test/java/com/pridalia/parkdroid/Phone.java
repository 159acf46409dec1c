package com.pridalia.parkdroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

/**
 * What Android and the phone do around the app, for the start and the tests: Wi-Fi joined to the
 * sensor unit's network, location granted, the service created and its binder handed to whoever
 * binds it, the main looper run.
 */
final class Phone {

    static final String UNIT_SSID = "ParkSensor";

    private Phone() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Wi-Fi on and joined to the named network; Android reports its name in quotes. */
    static void joinWifi(String ssid) {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The phone has GPS, and the user allows the app to use the location. */
    static void grantLocation() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The module registration, as the connection screen stores it. */
    static void register(String ssid) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("SSID_module", ssid).apply();
    }

    /**
     * Creates BackgroundWifiService, as Android does on the first start or bind, and hands its
     * binder to every screen that binds it.
     */
    static ServiceController<BackgroundWifiService> service() {
        ServiceController<BackgroundWifiService> controller =
                Robolectric.buildService(BackgroundWifiService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BackgroundWifiService.class),
                controller.get().onBind(null));
        return controller;
    }

    /**
     * Runs the main looper for the given real time, its clock kept with the wall clock, and hands
     * each start of the service to it, as Android calls onStartCommand.
     */
    static void run(long millis, ServiceController<BackgroundWifiService> service) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Intent started;
            while ((started = shadowOf(app()).getNextStartedService()) != null) {
                if (BackgroundWifiService.class.getName().equals(started.getComponent().getClassName())) {
                    service.withIntent(started).startCommand(0, 0);
                }
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}

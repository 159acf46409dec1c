/*
 * Robolectric tests for the background service that links to the sensor unit. Some use a real
 * socket listening on port 50000, while others push bytes straight into the service's handler with
 * Frames.receive. They cover frame parsing (split reads, bad checksums, unknown types), when the
 * park scene is opened or closed automatically, and the GPS speed guard that drops the link and
 * Wi-Fi. They also cover the boot receiver and a destroyed service.
 */
package com.pridalia.parkdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 2 (module link), 5 (auto open and close), 6 (speed guard) and 11 (boot), and the frame
 * rules. The unit is a socket of the test's own on port 50000, reached as sensor-unit.example
 * through stubs/hosts.
 */
public class BackgroundWifiServiceTest extends ParkDroidCase {

    /** What the service hands to a bound screen. */
    private final List<String> received = new ArrayList<>();

    /**
     * Marks a park screen as bound and registers callbacks that log each delivered frame as
     * type:[values], cut to the given length, and each exit call, into received.
     */
    private void recordFrames() {
        prefs.edit().putBoolean("PARK_ACTIVITY_Bound", true).apply();
        service.setCallbacks(new ServiceCallbacks() {
            public void TakeDataFromModule(int type, int length, Integer[] data) {
                received.add(type + ":" + Arrays.toString(Arrays.copyOf(data, length)));
            }
            public void SendDataToModule(int type, int length, Integer[] data) {
            }
            public void exit() {
                received.add("exit");
            }
        });
    }

    /**
     * Takes the next queued activity start off the shadow application and returns its class name,
     * or null when none is queued; each call consumes one entry.
     */
    private static String nextStartedActivity() {
        Intent started = shadowOf(Phone.app()).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    /** The service's own link; one left over from an earlier test is closed. */
    private Socket linkOf(ServerSocket unit) throws IOException {
        // Accepts connections until one comes from the local port of the service's current socket;
        // accept throws once the server timeout passes, which fails the test if the service never
        // connects.
        while (true) {
            Socket link = unit.accept();
            Socket ours = ReflectionHelpers.getField(service, "socket");
            if (ours != null && ours.getLocalPort() == link.getPort()) return link;
            link.close();
        }
    }

    /** The first search finds the unit; its first frame makes the link count as up. */
    private Socket linkUp(ServerSocket unit) throws Exception {
        unit.setSoTimeout(10000);
        // Lets the service's first search run before the test blocks in accept.
        idle(1000);
        Socket link = linkOf(unit);
        // A valid type 79 frame is sent, and the wait returns once the service marks the link
        // connected.
        link.getOutputStream().write(Frames.frame(79, 0, 0, 30, 84));
        waitFor(() -> BackgroundWifiService.socketConnectedState);
        return link;
    }

    private static Location fix(float metresPerSecond) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setSpeed(metresPerSecond);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void linkConnectsFramesTheStreamAndSearchesAgainAfterADisconnect() throws Exception {
        try (ServerSocket unit = new ServerSocket(50000)) {
            unit.setSoTimeout(10000);
            ParkSceneActivity activity = open(ParkSceneActivity.class);
            // The scene's drawing view is the first child of its root layout; cidloP holds its
            // four distances.
            CustomDrawableView view = (CustomDrawableView)
                    ((ViewGroup) activity.findViewById(R.id.park_scene_activity)).getChildAt(0);
            idle(1000);
            try (Socket link = linkOf(unit)) {
                OutputStream out = link.getOutputStream();
                byte[] good = Frames.frame(74, 40, 50, 60, 70);
                byte[] bad = Frames.frame(74, 10, 10, 10, 10);
                // good is 9 bytes (5 framing bytes plus 4 values); bad gets its checksum raised by
                // one, and only the first 6 bytes of good are sent, so no complete valid distance
                // frame has arrived yet.
                bad[bad.length - 1]++;
                out.write(Frames.join(bad, Frames.frame(77, 10, 10), Arrays.copyOf(good, 6)));
                out.flush();
                waitFor(() -> BackgroundWifiService.socketConnectedState);
                // All four distances still read 388, what Tools.decodeDist returns for 253, so
                // neither the bad frame, the type 77 frame nor the half frame changed them.
                assertArrayEquals(new int[]{388, 388, 388, 388}, view.cidloP);
                // The remaining 3 bytes complete the frame that was left pending from the previous
                // read.
                out.write(Arrays.copyOfRange(good, 6, good.length));
                out.flush();
                waitFor(() -> view.cidloP[0] == 40);
                assertArrayEquals(new int[]{40, 50, 60, 70}, view.cidloP);
            }
            // Closing link at the end of the try makes the service see the disconnect; one more
            // successful accept after idle(2000) proves it searched again.
            waitFor(() -> !BackgroundWifiService.socketConnectedState);
            idle(2000);
            linkOf(unit).close();
        }
    }

    @Test
    public void framesSplitAcrossReadsArriveWhole() {
        recordFrames();
        // Split after 3 bytes, inside the header, so the parser must carry the partial frame over
        // to the next read.
        byte[] frame = Frames.frame(72, 4, 120, 60, 35, 35, 5);
        Frames.receive(service, Arrays.copyOf(frame, 3), Arrays.copyOfRange(frame, 3, frame.length));
        assertEquals(Arrays.asList("72:[4, 120, 60, 35, 35, 5]"), received);
    }

    @Test
    public void framesWithABadChecksumOrAnUnknownTypeAreDropped() {
        recordFrames();
        // Three frames in one read: one with its checksum lowered by one, a type 80 frame with a
        // valid checksum, and a type 79 frame; only the last reaches the callbacks.
        byte[] bad = Frames.frame(90, 100, 100);
        bad[bad.length - 1]--;
        Frames.receive(service, Frames.join(bad, Frames.frame(80, 1, 2), Frames.frame(79, 0, 0, 40, 84)));
        assertEquals(Arrays.asList("79:[0, 0, 40, 84]"), received);
    }

    @Test
    public void sceneOpensWhenTheRearIsActiveAndClosesWhenAllIsInactive() {
        // Rear active with no scene open, so the service starts ParkSceneActivity.
        Frames.receive(service, Frames.frame(92, 0, 1, 0, 84));
        assertEquals(ParkSceneActivity.class.getName(), nextStartedActivity());

        ParkSceneActivity activity = open(ParkSceneActivity.class);
        // A repeated active frame keeps the scene open; an all-inactive frame then finishes it.
        Frames.receive(service, Frames.frame(92, 0, 1, 0, 84));
        assertFalse(activity.isFinishing());
        Frames.receive(service, Frames.frame(92, 0, 0, 0, 84));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void frontOpensTheSceneOnlyWhenItSeesSomething() {
        // Front active but all four distances 253 starts nothing; once one sensor reports 120 the
        // scene opens.
        Frames.receive(service, Frames.frame(76, 0, 1, 0, 84), Frames.frame(74, 253, 253, 253, 253));
        assertNull(nextStartedActivity());
        Frames.receive(service, Frames.frame(74, 253, 120, 253, 253));
        assertEquals(ParkSceneActivity.class.getName(), nextStartedActivity());
    }

    @Test
    public void nothingOpensAfterAUserExitWithAMenuOpenOrWithoutTheService() {
        String[] holdBacks = {"PARK_ACTIVITY_User_Exit", "MENU_ACTIVITY_ON", "Service_On_Boot"};
        boolean[] values = {true, true, false};
        for (int i = 0; i < holdBacks.length; i++) {
            // Each pass clears preferences, sets one hold-back and then creates a new service, so
            // the value is present from creation; the key name labels a failing assert.
            prefs.edit().clear().putBoolean(holdBacks[i], values[i]).apply();
            BackgroundWifiService fresh = Robolectric.buildService(BackgroundWifiService.class).create().get();
            Frames.receive(fresh, Frames.frame(92, 0, 1, 0, 84));
            assertNull(holdBacks[i], nextStartedActivity());
        }
    }

    @Test
    public void aSceneTheUserOpenedIsNotClosed() {
        ParkSceneActivity activity = open(ParkSceneActivity.class);
        // No automatic start comes first here, so the scene counts as opened by the user and the
        // inactive frame leaves it open, unlike the test above.
        Frames.receive(service, Frames.frame(92, 0, 1, 0, 84), Frames.frame(92, 0, 0, 0, 84));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void speedGuardDropsTheLinkAndWifiAndGivesThemBackWhenSlow() throws Exception {
        WifiManager wifi = (WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE);
        LocationManager location = (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
        NotificationManager notifications = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        try (ServerSocket unit = new ServerSocket(50000)) {
            DiagnosticsActivity screen = open(DiagnosticsActivity.class);
            try (Socket link = linkUp(unit)) {
                // 12.5 m/s is 45 km/h, the figure the diagnostics screen shows, and is fast enough
                // to set GPS_DISABLED_WIFI.
                shadowOf(location).simulateLocation(fix(12.5f));
                idle(0);
                assertEquals("45", ((TextView) screen.findViewById(R.id.gps_speed_number)).getText().toString());
                assertTrue(prefs.getBoolean("GPS_DISABLED_WIFI", false));
                link.getOutputStream().write(Frames.frame(79, 0, 0, 30, 84));
                // Once the service drops the link, Wi-Fi must be off and notification 100 must
                // carry the GPS title.
                waitFor(() -> !BackgroundWifiService.socketConnectedState);
                assertFalse(wifi.isWifiEnabled());
                assertEquals(screen.getString(R.string.notification_title_GPS),
                        shadowOf(shadowOf(notifications).getNotification(100)).getContentTitle().toString());
            }
        }
        // updates come every 3 s at most
        idle(3000);
        // 5 m/s is 18 km/h, slow enough for the service to turn Wi-Fi back on and clear the flag.
        shadowOf(location).simulateLocation(fix(5f));
        idle(0);
        assertTrue(wifi.isWifiEnabled());
        assertFalse(prefs.getBoolean("GPS_DISABLED_WIFI", true));
    }

    @Test
    public void slowOrWithoutAFixTheLinkStays() throws Exception {
        LocationManager location = (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
        try (ServerSocket unit = new ServerSocket(50000)) {
            try (Socket link = linkUp(unit)) {
                // 11 m/s is 39.6 km/h and does not trip the guard; after the 3 s gap, a location
                // with its speed removed also leaves the link up.
                shadowOf(location).simulateLocation(fix(11f));
                idle(3000);
                Location noSpeed = fix(0);
                noSpeed.removeSpeed();
                shadowOf(location).simulateLocation(noSpeed);
                idle(0);
                assertFalse(prefs.getBoolean("GPS_DISABLED_WIFI", false));
                assertTrue(BackgroundWifiService.socketConnectedState);
            }
        }
    }

    @Test
    public void bootStartsTheServiceWhenAsked() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = Phone.app().getPackageManager().queryBroadcastReceivers(boot, 0);
        // The first boot receiver must be OnBootServiceLauncher; the loop drains services started
        // earlier so each later getNextStartedService sees only the receiver's start.
        assertEquals(OnBootServiceLauncher.class.getName(), receivers.get(0).activityInfo.name);
        while (shadowOf(Phone.app()).getNextStartedService() != null) ;
        int sdk = Build.VERSION.SDK_INT;
        try {
            // SDK_INT is pinned to 25, below API 26, for the next two calls and restored in
            // finally so later tests see the real level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
            new OnBootServiceLauncher().onReceive(Phone.app(), boot);
            assertEquals(BackgroundWifiService.class.getName(),
                    shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());

            // With Service_On_Boot false the receiver starts nothing.
            prefs.edit().putBoolean("Service_On_Boot", false).apply();
            new OnBootServiceLauncher().onReceive(Phone.app(), boot);
            assertNull(shadowOf(Phone.app()).getNextStartedService());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // At the restored level a true setting starts the service again.
        prefs.edit().putBoolean("Service_On_Boot", true).apply();
        new OnBootServiceLauncher().onReceive(Phone.app(), boot);
        assertEquals(BackgroundWifiService.class.getName(),
                shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aDestroyedServiceStartsNoNewSearch() throws Exception {
        try (ServerSocket unit = new ServerSocket(50000)) {
            try (Socket link = linkUp(unit)) {
                // The network thread object is taken before destroy; the real sleep and the 3 s
                // idle give any pending search time to run, and the identity check proves none
                // replaced it.
                Object thread = ReflectionHelpers.getField(service, "mNetworkThread");
                serviceController.destroy();
                Thread.sleep(200);
                idle(3000);
                assertTrue(thread == ReflectionHelpers.getField(service, "mNetworkThread"));
            }
        }
    }
}

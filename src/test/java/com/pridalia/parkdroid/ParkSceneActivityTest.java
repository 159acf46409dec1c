/*
 * Drives the park scene screen through Robolectric on the phone that ParkDroidCase sets up.
 * Preferences are written before open(), frames are pushed through the bound service with
 * Frames.receive, and results are read from the scene view's fields, the buttons' drawables,
 * stored preferences, dialogs, toasts and started intents. Private members of CustomDrawableView
 * are reached with ReflectionHelpers. A reading of 388 is what Tools.decodeDist gives for code
 * 253, and it marks a slot with no distance. idle() advances the main looper to run posted tasks
 * and timers.
 */
package com.pridalia.parkdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 (start), 3 (live display) and 12 (menu), and the park scene's own rules. */
public class ParkSceneActivityTest extends ParkDroidCase {

    /**
     * The scene view is the first child of the root layout, so another view placed ahead of it
     * would change what this returns.
     */
    private static CustomDrawableView drawing(ParkSceneActivity activity) {
        return (CustomDrawableView) ((ViewGroup) activity.findViewById(R.id.park_scene_activity)).getChildAt(0);
    }

    /**
     * Returns the resource id that the ImageView's current drawable was created from, which tells
     * which icon a button shows.
     */
    private static int imageOf(ParkSceneActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads a private String field of the scene view, such as the distance texts that are filled
     * in during drawing.
     */
    private static String text(CustomDrawableView view, String field) {
        return ReflectionHelpers.getField(view, field);
    }

    /**
     * The shadow keeps the title set on the dialog; String.valueOf turns a missing title into
     * "null", which then fails the comparison.
     */
    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void startDrawsTheChosenCarAndBindsTheService() {
        // Car type 4 with a trailer. Because greyscale is off, the stored base colour becomes the
        // multiplier of the car paint's colour filter.
        prefs.edit().putInt("Car_Type", 4).putBoolean("Trailer", true)
                .putBoolean("Greyscale_Car_Color", false).putInt("Car_Color_Base", 0xFFFF0000).apply();

        ParkSceneActivity activity = open(ParkSceneActivity.class);

        CustomDrawableView view = drawing(activity);
        Bitmap car = ReflectionHelpers.getField(view, "mCar");
        // The trailer bitmap is kept in the same field that holds the bicycle rack.
        Bitmap accessory = ReflectionHelpers.getField(view, "mBicycleRack");
        assertEquals(R.drawable.sport_fordgt_car, shadowOf(car).getCreatedFromResId());
        assertEquals(R.drawable.trailer, shadowOf(accessory).getCreatedFromResId());
        Paint carPaint = ReflectionHelpers.getField(view, "paint_car");
        assertEquals(0xFFFF0000, ((LightingColorFilter) carPaint.getColorFilter()).getColorMultiply());
        // Opening the screen starts the service and binds it. The bind is answered with the binder
        // that Phone.service() registered.
        assertEquals(BackgroundWifiService.class.getName(),
                shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
        assertTrue(prefs.getBoolean("PARK_ACTIVITY_Bound", false));
        // No alert appears, because ParkDroidCase left Wi-Fi, location and registration all in
        // order.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // the bound service hands frames to this screen
        Frames.receive(service, Frames.frame(74, 40, 50, 60, 70));
        // A frame of type 74 fills the front readings, which sets the scene's front-data flag.
        assertTrue(drawing(activity).mamePredniData);
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void aShortScreenWithoutAttachmentStillDrawsTheScene() {
        // On a 320 by 470 dp screen with no trailer or rack chosen, the accessory image is a
        // bitmap one pixel wide rather than missing.
        Bitmap accessory = ReflectionHelpers.getField(drawing(open(ParkSceneActivity.class)), "output_bicycle_rack");
        assertEquals(1, accessory.getWidth());
    }

    @Test
    public void noRegisteredModuleLeadsToTheConnectionScreen() {
        // An empty stored SSID counts as no registered module.
        prefs.edit().putString("SSID_module", "").apply();
        ParkSceneActivity activity = open(ParkSceneActivity.class);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.registration_alert), title(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // idle(0) runs the tasks the click posted to the main looper without moving its clock.
        idle(0);
        assertEquals(ConnectionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wifiOffIsTurnedOnFromTheDialog() {
        WifiManager wifi = (WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off after setup, so the screen offers to turn it on.
        wifi.setWifiEnabled(false);
        ParkSceneActivity activity = open(ParkSceneActivity.class);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.wifi_alert), title(dialog));
        // The positive button switches Wi-Fi back on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void locationOffAndMissingPermissionAreAskedFor() {
        LocationManager location = (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off and the permission still granted, the screen shows the
        // location alert.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ParkSceneActivity activity = open(ParkSceneActivity.class);
        assertEquals(activity.getString(R.string.location_alert), title(ShadowAlertDialog.getLatestAlertDialog()));

        // With both location permissions denied, a second screen asks for them. It requests only
        // coarse location, with request code 100.
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowActivity.PermissionsRequest request = shadowOf(open(ParkSceneActivity.class)).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
    }

    @Test
    public void framesDriveTheSceneUntilTheyStop() {
        ParkSceneActivity activity = open(ParkSceneActivity.class);

        // A front configuration (4 sensors, central range 120, corner range 60) comes first, then
        // a rear configuration of 2 sensors, then front and rear readings. Code 253 in the front
        // readings decodes to 388.
        Frames.receive(service,
                Frames.frame(72, 4, 120, 60, 35, 35, 5),
                Frames.frame(88, 2, 180, 80, 35, 35, 255),
                Frames.frame(74, 95, 105, 110, 253),
                Frames.frame(90, 30, 150),
                Frames.frame(76, 0, 1, 0, 84));
        CustomDrawableView view = drawing(activity);
        assertArrayEquals(new int[]{95, 105, 110, 388}, view.cidloP);
        // The two rear readings fill the middle slots, and the outer slots stay 388.
        assertArrayEquals(new int[]{388, 30, 150, 388}, view.cidloZ);
        // This is the central front range from the first frame.
        assertEquals(120, view.dosP[1]);
        assertEquals(2, view.pocetZadnich);
        assertEquals(2, prefs.getInt("Sensor_Count_Rear", 4));
        // While frames arrive, the Wi-Fi button shows the connected icon.
        assertEquals(R.drawable.ic_wifi_on_white_48dp, imageOf(activity, R.id.imageButton3));

        // Drawing runs the evaluation that fills the distance texts. The front corner reading 95
        // is beyond the corner range of 60 and is ignored, so the nearest front distance is 105
        // cm, shown as 1,05. The rear reading of 30 gives the stop text.
        view.draw(new android.graphics.Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));
        assertEquals("1,05", text(view, "frontTextDistance"));
        assertEquals(activity.getString(R.string.STOP_parking), text(view, "rearTextDistance"));

        // With no further frames, the icon turns to the plain Wi-Fi image within 2 s. After 3.4 s
        // in all, the data flags are cleared and the readings reset to 388.
        idle(2000);
        assertEquals(R.drawable.ic_wifi_white_48dp, imageOf(activity, R.id.imageButton3));
        idle(1400);
        assertFalse(view.mamePredniData);
        assertFalse(view.mameZadniData);
        assertArrayEquals(new int[]{388, 388, 388, 388}, view.cidloP);
    }

    @Test
    public void aRepeatedConfigurationIsNoChangeAfterResume() {
        // The activity reads count 2 and ranges 100 and 50 from the preferences when it resumes.
        prefs.edit().putInt("Sensor_Count_Front", 2).putInt("Range_Front_Central", 100)
                .putInt("Range_Front_Corner", 50).apply();
        ParkSceneActivity activity = open(ParkSceneActivity.class);
        // The range is changed behind the activity's back, so the test can see whether a frame
        // writes the ranges again.
        prefs.edit().putInt("Range_Front_Central", 1).apply();

        // a real change would store the ranges again
        Frames.receive(service, Frames.frame(72, 2, 100, 50, 35, 35, 5));
        // This frame repeats what was read at resume, so nothing is stored and the 1 stays.
        assertEquals(1, prefs.getInt("Range_Front_Central", 0));
        Frames.receive(service, Frames.frame(72, 3, 100, 50, 35, 35, 5));
        // A count of 3 is a change, so the count and both ranges are stored, which brings back
        // 100.
        assertEquals(100, prefs.getInt("Range_Front_Central", 0));
        assertEquals(3, prefs.getInt("Sensor_Count_Front", 0));
    }

    @Test
    public void mirrorSwapsTheReadingsOfTwoThreeAndFourSensors() {
        // With mirroring on, the readings are placed in the other order across the slots.
        prefs.edit().putBoolean("Mirror_Sensors", true).apply();
        CustomDrawableView view = drawing(open(ParkSceneActivity.class));

        Frames.receive(service, Frames.frame(74, 40, 50, 60, 70));
        // Four readings come out reversed.
        assertArrayEquals(new int[]{70, 60, 50, 40}, view.cidloP);
        Frames.receive(service, Frames.frame(74, 40, 50, 60));
        // Three readings 40, 50, 60 give 60, 50, 50, 40.
        assertArrayEquals(new int[]{60, 50, 50, 40}, view.cidloP);
        Frames.receive(service, Frames.frame(74, 40, 50));
        // Two front readings land in the outer slots, swapped, and the middle slots stay 388.
        assertArrayEquals(new int[]{50, 388, 388, 40}, view.cidloP);
        Frames.receive(service, Frames.frame(90, 40, 50));
        // Two rear readings land in the middle slots, swapped.
        assertArrayEquals(new int[]{388, 50, 40, 388}, view.cidloZ);
    }

    @Test
    public void distanceTextShowsMetresStopOrNothing() {
        CustomDrawableView view = drawing(open(ParkSceneActivity.class));
        String stop = view.getResources().getString(R.string.STOP_parking);

        // The readings are set directly and hodnoceni is called by reflection, so the texts are
        // checked without drawing.
        view.cidloP = new int[]{388, 105, 388, 388};
        view.cidloZ = new int[]{388, 388, 30, 388};
        ReflectionHelpers.callInstanceMethod(view, "hodnoceni");
        // 105 cm in front is shown in metres as 1,05, and 30 cm at the rear gives the stop text.
        assertEquals("1,05", text(view, "frontTextDistance"));
        assertEquals(stop, text(view, "rearTextDistance"));

        // beyond a sensor's reach counts as nothing seen
        view.cidloP = new int[]{70, 388, 388, 388};
        view.cidloZ = new int[]{388, 388, 388, 388};
        ReflectionHelpers.callInstanceMethod(view, "hodnoceni");
        // With no reading left to show, both texts are empty strings.
        assertEquals("", text(view, "frontTextDistance"));
        assertEquals("", text(view, "rearTextDistance"));
    }

    @Test
    public void volumeButtonTogglesAndStoresTheSound() {
        ParkSceneActivity activity = open(ParkSceneActivity.class);

        // The first click turns the sound off: the preference, the icon and a toast all change.
        activity.findViewById(R.id.imageButton).performClick();
        assertFalse(prefs.getBoolean("Flag_Volume", true));
        assertEquals(R.drawable.ic_volume_off_white_48dp, imageOf(activity, R.id.imageButton));
        assertEquals(activity.getString(R.string.toast_volumeoff), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.imageButton).performClick();
        assertTrue(prefs.getBoolean("Flag_Volume", false));
        assertEquals(R.drawable.ic_volume_up_white_48dp, imageOf(activity, R.id.imageButton));
    }

    @Test
    public void menuDimsComesBackOnATapAndExitMarksAUserExit() {
        ParkSceneActivity activity = open(ParkSceneActivity.class);
        ViewGroup menu = activity.findViewById(R.id.TableLayout);

        // After 2.5 s without a touch the menu is dimmed to 0.3, and a tap on the scene brings it
        // back to 0.8.
        idle(2500);
        assertEquals(0.3f, menu.getAlpha(), 0.001f);
        activity.findViewById(R.id.park_scene_activity).performClick();
        assertEquals(0.8f, menu.getAlpha(), 0.001f);

        // A rear frame gives the screen data, so the exit button stores a user exit before
        // finishing. Without data, as in the next test, it finishes without that flag.
        Frames.receive(service, Frames.frame(90, 100, 120, 130, 140));
        activity.findViewById(R.id.imageButton4).performClick();
        assertTrue(prefs.getBoolean("PARK_ACTIVITY_User_Exit", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitWithoutDataIsNoUserExit() {
        ParkSceneActivity activity = open(ParkSceneActivity.class);
        activity.findViewById(R.id.imageButton4).performClick();
        assertFalse(prefs.getBoolean("PARK_ACTIVITY_User_Exit", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsAndCarButtonsOpenTheSettingsScreen() {
        ParkSceneActivity activity = open(ParkSceneActivity.class);
        // Both the settings button and the car image lead to the appearance screen.
        activity.findViewById(R.id.imageButton2).performClick();
        assertEquals(AppearanceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The scene view is still in place after the settings screen was started.
        assertNotNull(drawing(activity));
        // getNextStartedActivity takes the earlier intent off the queue, so the next check sees
        // the car image's own start.
        activity.findViewById(R.id.imageView2).performClick();
        assertEquals(AppearanceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

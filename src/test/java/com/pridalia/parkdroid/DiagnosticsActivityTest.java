/*
 * Robolectric tests for the diagnostics screen, fed with sensor-unit frames through
 * Frames.receive. They check per-sensor range, stop, distance and status texts, the bars' colour
 * zones and layout by sensor count, and vehicle speed, voltage and reverse status. They also check
 * that readings clear once frames stop and that bars are stretched only in portrait.
 */
package com.pridalia.parkdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 9: the diagnostics screen, with its zone colours, bar layout, speed rule and timeouts. */
public class DiagnosticsActivityTest extends ParkDroidCase {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ProgressBar bar(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Resolves a colour resource to the ARGB int that a bar's tint is compared with.
     */
    private static int color(Activity activity, int id) {
        return activity.getResources().getColor(id);
    }

    @Test
    public void showsEachSensorAndClearsWhenFramesStop() {
        DiagnosticsActivity activity = open(DiagnosticsActivity.class);
        // A type 72 frame gives the front setup, first value 4 sensors; the type 74 frame then
        // gives the four distances, which land on s0, s1, s3 and s4.
        Frames.receive(service,
                Frames.frame(72, 4, 120, 60, 35, 40, 5),
                Frames.frame(74, 50, 253, 100, 255));

        assertEquals("60", text(activity, R.id.s0_range));
        assertEquals("120", text(activity, R.id.s1_range));
        assertEquals("40", text(activity, R.id.s0_stop));
        assertEquals("50", text(activity, R.id.s0_measured));
        // 253 shows as -, yet s1 still counts as OK; 255 marks s4 as an error.
        assertEquals("-", text(activity, R.id.s1_measured));
        assertEquals("100", text(activity, R.id.s3_measured));
        assertEquals(activity.getString(R.string.ok), text(activity, R.id.s1_status));
        assertEquals(activity.getString(R.string.error), text(activity, R.id.s4_status));
        // The bar's maximum is the 120 range and its progress the distance 50.
        assertEquals(50, bar(activity, R.id.s0_pb).getProgress());
        assertEquals(120, bar(activity, R.id.s0_pb).getMax());
        // zone: (120 - 35) / 3 + 35 = 63
        assertEquals(color(activity, R.color.oranzova), bar(activity, R.id.s0_pb).getProgressTintList().getDefaultColor());
        // s3 at 100 lies above the 63 boundary, so its bar is R.color.zelena.
        assertEquals(color(activity, R.color.zelena), bar(activity, R.id.s3_pb).getProgressTintList().getDefaultColor());

        // 3.3 s without frames clears the readings: text -, status off, progress 0.
        idle(3300);
        assertEquals("-", text(activity, R.id.s0_measured));
        assertEquals(activity.getString(R.string.off), text(activity, R.id.s0_status));
        assertEquals(0, bar(activity, R.id.s0_pb).getProgress());
    }

    @Test
    public void barColourFollowsTheZone() {
        DiagnosticsActivity activity = open(DiagnosticsActivity.class);
        // With the other arguments 35 and 70: 71 gives R.color.zelena, exactly 70 gives
        // R.color.oranzova and 35 gives R.color.cervena, so the upper boundary belongs to the
        // middle zone.
        assertEquals(color(activity, R.color.zelena), activity.setprogresscolor(71, 35, 70).getDefaultColor());
        assertEquals(color(activity, R.color.oranzova), activity.setprogresscolor(70, 35, 70).getDefaultColor());
        assertEquals(color(activity, R.color.cervena), activity.setprogresscolor(35, 35, 70).getDefaultColor());
    }

    @Test
    public void barsAreLaidOutBySensorCount() {
        DiagnosticsActivity activity = open(DiagnosticsActivity.class);
        // Front (type 72) and rear (type 88) both report 2 sensors: the front then shows its
        // corner layouts and the rear its central ones, and the front central placeholder gets
        // weight 0.05.
        Frames.receive(service, Frames.frame(72, 2, 120, 60, 35, 35, 5), Frames.frame(88, 2, 180, 80, 35, 35, 255));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_left_corner_sensor_front).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_left_central_sensor_front).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_left_corner_sensor_rear).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_left_central_sensor_rear).getVisibility());
        assertEquals(0.05f, ((LinearLayout.LayoutParams) activity.findViewById(
                R.id.placeholder_left_central_sensor_front).getLayoutParams()).weight, 0.001f);
        // The front count is saved to SensorCountFront.
        assertEquals(2, prefs.getInt("SensorCountFront", 0));

        // With 3 front sensors the centre bar appears and the right central one stays hidden.
        Frames.receive(service, Frames.frame(72, 3, 120, 60, 35, 35, 5));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_central_sensor_front).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_right_central_sensor_front).getVisibility());
    }

    @Test
    public void speedShowsTheHigherOfBumperAndMainAndVoltage() {
        DiagnosticsActivity activity = open(DiagnosticsActivity.class);
        // Bumper speed 30 from type 76, then main speed 25 from type 79: the screen keeps 30, the
        // higher of the two latest values.
        Frames.receive(service, Frames.frame(76, 0, 1, 30, 0));
        assertEquals("30", text(activity, R.id.vehicle_speed_number));
        Frames.receive(service, Frames.frame(79, 0, 0, 25, 84));
        assertEquals("30", text(activity, R.id.vehicle_speed_number));
        // The expected text is built with DecimalFormat in the default locale so the decimal
        // separator matches.
        assertEquals(new java.text.DecimalFormat("0.00").format(12.6) + "V", text(activity, R.id.voltage_number));
        Frames.receive(service, Frames.frame(79, 0, 0, 31, 84));
        assertEquals("31", text(activity, R.id.vehicle_speed_number));
        // A lower bumper value does not lower the 31 already shown.
        Frames.receive(service, Frames.frame(76, 0, 1, 20, 0));
        assertEquals("31", text(activity, R.id.vehicle_speed_number));

        // A rear-active type 92 frame shows reverse as engaged; after 3.3 s both speed and reverse
        // go back to -.
        Frames.receive(service, Frames.frame(92, 0, 1, 0, 84));
        assertEquals(activity.getString(R.string.engaged), text(activity, R.id.reverse_status));
        idle(3300);
        assertEquals("-", text(activity, R.id.vehicle_speed_number));
        assertEquals("-", text(activity, R.id.reverse_status));
    }

    @Test
    public void barsAreStretchedInPortraitOnlyAndStayInTheirSlots() {
        DiagnosticsActivity activity = open(DiagnosticsActivity.class);
        Frames.receive(service, Frames.frame(72, 4, 120, 60, 35, 35, 5), Frames.frame(74, 200, 100, 50, 10));
        // Runs queued work before the bar geometry is read.
        idle(0);
        for (int id : new int[] {R.id.s0_pb, R.id.s1_pb, R.id.s3_pb, R.id.s4_pb}) {
            ProgressBar bar = bar(activity, id);
            assertEquals(1.8f, bar.getScaleX(), 0.001f);
            // Each bar's drawn span is its width times scaleX, centred on its layout centre; it
            // must be non-empty and fit inside the parent.
            float centre = bar.getLeft() + bar.getWidth() / 2f;
            float half = bar.getWidth() * bar.getScaleX() / 2;
            assertTrue(half > 0 && centre - half >= 0);
            assertTrue(centre + half <= ((View) bar.getParent()).getWidth());
        }
        // A distance of 10 is below the stop of 35, which is already red, so s4 is
        // R.color.cervena.
        assertEquals(color(activity, R.color.cervena), bar(activity, R.id.s4_pb).getProgressTintList().getDefaultColor());
        assertEquals(1.8f, bar(activity, R.id.s14_pb).getScaleX(), 0.001f);

        // Switching to landscape and notifying the activity sets both checked bars, including
        // s14_pb, back to scale 1.
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(1.0f, bar(activity, R.id.s0_pb).getScaleX(), 0.001f);
        assertEquals(1.0f, bar(activity, R.id.s14_pb).getScaleX(), 0.001f);
    }
}

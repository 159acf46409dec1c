/*
 * Robolectric tests that drive the appearance screen's checkboxes, spinner, car list, colour
 * picker, brightness bar and accessory buttons, and check the shared preferences each control
 * writes. They also check that the colour button follows the greyscale toggle and that a park
 * scene opened later reads the GPS choice.
 */
package com.pridalia.parkdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 8: the settings screen stores each choice, and the park scene reads them. */
public class AppearanceActivityTest extends ParkDroidCase {

    /**
     * Throws ClassCastException if the view's background is not a plain ColorDrawable.
     */
    private static int background(AppearanceActivity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void everyChoiceIsStored() {
        AppearanceActivity activity = open(AppearanceActivity.class);

        // Each box is clicked once, and each getBoolean below is given the opposite of the
        // expected value as fallback, so a key that was never written fails its assert.
        for (int box : new int[]{R.id.checkBox_onBoot, R.id.checkBox_lockPortrait, R.id.checkBox_use_GPS,
                R.id.checkBox_vibrations, R.id.checkBox_mirror}) {
            activity.findViewById(box).performClick();
        }
        assertFalse(prefs.getBoolean("Service_On_Boot", true));
        assertFalse(prefs.getBoolean("Lock_Portrait", true));
        assertFalse(prefs.getBoolean("Use_GPS", true));
        assertFalse(prefs.getBoolean("Use_Vibrations", true));
        assertTrue(prefs.getBoolean("Mirror_Sensors", false));

        ((Spinner) activity.findViewById(R.id.search_interval_spinner)).setSelection(3);
        // The spinner reports its selection through the main looper, so the queue is run before
        // the preference is read.
        idle(0);
        assertEquals(3, prefs.getInt("Search_Interval", 0));

        ListView cars = activity.findViewById(android.R.id.list);
        // Clicking position 6 stores it as Car_Type and marks only that Car as selected.
        shadowOf(cars).performItemClick(6);
        assertEquals(6, prefs.getInt("Car_Type", 0));
        assertTrue(((Car) cars.getAdapter().getItem(6)).isSelected());
        assertFalse(((Car) cars.getAdapter().getItem(0)).isSelected());
        View row = cars.getAdapter().getView(6, null, cars);
        assertTrue(((RadioButton) row.findViewById(R.id.radioButton)).isChecked());
        assertEquals(Color.LTGRAY, ((ColorDrawable) row.findViewById(R.id.listlayout).getBackground()).getColor());
        // Passing row 6's view back in for position 0 checks that getView resets the radio button
        // of a reused row.
        assertFalse(((RadioButton) cars.getAdapter().getView(0, row, cars).findViewById(R.id.radioButton)).isChecked());

        activity.findViewById(R.id.button_change_color).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPickerDialog);
        // The first child of the dialog content is the swatch grid; row 1, swatch 0 is entry 4 of
        // the dialog's list, i.e. COLORS[3], after the initial colour at entry 0.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        int picked = ((ColorDrawable) ((ViewGroup) swatches.getChildAt(1)).getChildAt(0).getBackground()).getColor();
        ((ViewGroup) swatches.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(picked, prefs.getInt("Car_Color_Base", 0));
        assertFalse(prefs.getBoolean("Greyscale_Car_Color", true));
        assertFalse(picker.isShowing());

        ((SeekBar) activity.findViewById(R.id.seekBar_brightness)).setProgress(80);
        assertEquals(80, prefs.getInt("Car_Color_Brightness", 0));

        activity.findViewById(R.id.button_trailer_accessory).performClick();
        assertTrue(prefs.getBoolean("Trailer", false));
        assertFalse(prefs.getBoolean("Bicycle_Rack", true));
        // Choosing the trailer also clears the bicycle rack and gives the trailer button a
        // different background from the none button.
        assertEquals(0xFF888888, background(activity, R.id.button_trailer_accessory));
        assertEquals(0xFFCCCCCC, background(activity, R.id.button_none_accessory));

        activity.findViewById(R.id.ib_help_mirror).performClick();
        assertEquals(activity.getString(R.string.help_mirror),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // This button closes the screen.
        activity.findViewById(R.id.imageButton6).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void greyscaleHidesThePickedColourWithoutForgettingIt() {
        // Written before the screen opens, and the colour button shows the stored colour straight
        // after open.
        prefs.edit().putBoolean("Greyscale_Car_Color", false).putInt("Car_Color_Base", 0xFF2196F3).apply();
        AppearanceActivity activity = open(AppearanceActivity.class);
        assertEquals(0xFF2196F3, background(activity, R.id.button_change_color));

        // Toggling greyscale on and off shows that the stored base colour survives while grey is
        // shown.
        activity.findViewById(R.id.checkBox_greyscale).performClick();
        assertEquals(0xFFCCCCCC, background(activity, R.id.button_change_color));
        activity.findViewById(R.id.checkBox_greyscale).performClick();
        assertEquals(0xFF2196F3, background(activity, R.id.button_change_color));
    }

    @Test
    public void theParkSceneReadsTheGpsSetting() {
        AppearanceActivity activity = open(AppearanceActivity.class);
        activity.findViewById(R.id.checkBox_use_GPS).performClick();
        // Use_GPS starts true, so one click turns it off, and a park scene opened afterwards has
        // Flag_GPS_speed false.
        assertFalse(open(ParkSceneActivity.class).Flag_GPS_speed);
    }
}

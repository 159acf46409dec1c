/*
 * Runs the appearance and behaviour settings screen and keeps each control in step with the
 * default shared preferences. onCreate reads the stored values into the check boxes, seek bar,
 * spinner, accessory buttons and car-type list; the anonymous listener fields then write each
 * change straight back with apply(). The car tint is held as a base color (mColor) and a
 * brightness (mColorBrightness), which getWholeCarColor combines into mWholeColor. That result is
 * repainted on the color button and the car image whenever the base, the greyscale box or the
 * brightness changes. Lifecycle callbacks toggle a MENU_ACTIVITY_ON flag, and onStop stops the
 * background wifi service when Service_On_Boot is off.
 */
package com.pridalia.parkdroid;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.pridalia.parkdroid.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ListActivity so that setListAdapter and the android.R.id.list view from the layout show
 * the car-type list.
 */
public class AppearanceActivity extends ListActivity {

    /**
     * Builder and dialog are replaced on every help-button click; only the most recently shown
     * help dialog is referenced here.
     */
    private AlertDialog.Builder alertDialogBuilder;
    private AlertDialog alertDialog;
    private Intent serviceIntent;
    private SharedPreferences settings;
    /**
     * Car-type choices are rebuilt in every onCreate, and a car's position in this list is the
     * value stored as Car_Type. The field is static, so all instances of this activity share it.
     */
    private static List<Car> list;
    public ArrayAdapter<Car> adapter;

    /**
     * Base color before brightness is applied: the fixed grey 0xFFCCCCCC while greyscale is on,
     * otherwise the stored Car_Color_Base.
     */
    private int mColor;
    /**
     * Displayed tint. Every assignment comes from getWholeCarColor(mColor, mColorBrightness), so
     * it must be recomputed whenever either input changes.
     */
    private int mWholeColor;
    /**
     * Seek bar progress, mirrored from Car_Color_Brightness; the value 50 leaves the base color
     * unchanged.
     */
    private int mColorBrightness;
    /**
     * Five spinner labels, filled from string resources in onCreate. Spinner position i is stored
     * as Search_Interval, so the order of these entries defines what each stored index means.
     */
    private static String[] spin_choices = {"",  "",  "", "",  ""};

    //************* ON CREATE ********************************************************************//
    //********************************************************************************************//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appearance_menu);
        Log.e("Appearance Activity onStart");
        // The labels must be loaded before the ArrayAdapter further down is built on this array,
        // because the spinner reads its entries from it.
        spin_choices[0] = getResources().getString(R.string.unit_search_interval_value1);
        spin_choices[1] = getResources().getString(R.string.unit_search_interval_value2);
        spin_choices[2] = getResources().getString(R.string.unit_search_interval_value3);
        spin_choices[3] = getResources().getString(R.string.unit_search_interval_value4);
        spin_choices[4] = getResources().getString(R.string.unit_search_interval_value5);

        // Default shared preferences are the single store for every setting on this screen; the
        // handlers write back through this same object.
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        //intent for the background wifi service
        serviceIntent = new Intent("backgroundServiceIntent");
        // setClassName makes the intent explicit, pointing at BackgroundWifiService in this
        // package; onStop uses it to stop that service.
        serviceIntent.setClassName(this.getPackageName(), BackgroundWifiService.class.getName());

        // Brightness defaults to 50, the neutral point of getWholeCarColor. The base is read from
        // Car_Color_Base only when greyscale is off, so a picked color is kept even while
        // greyscale hides it.
        mColorBrightness = settings.getInt("Car_Color_Brightness", 50);
        //default car base color is grey
        if ( settings.getBoolean("Greyscale_Car_Color", true)) {
            mColor = 0xFFCCCCCC;
        } else {
            mColor = settings.getInt("Car_Color_Base", 0xFFCCCCCC);
        }
        // Computed before any view is painted, because the button, the image and the seek bar
        // below all use mWholeColor.
        mWholeColor = getWholeCarColor(mColor, mColorBrightness);

        // imageButton6 closes the screen through finish() in clickHandler.
        ImageButton imgbutIgnore = (ImageButton) findViewById(R.id.imageButton6);
        imgbutIgnore.setOnClickListener(clickHandler);

        //Assign help icons to their correct clickHandlers
        ImageButton ibHelpLaunchOnStart = (ImageButton) findViewById(R.id.ib_help_launch_onstart);
        // Every help icon goes to clickHandler, which opens an AlertDialog with that topic's title
        // and text.
        ibHelpLaunchOnStart.setOnClickListener(clickHandler);
        ImageButton ibHelpAllowLandscape = (ImageButton) findViewById(R.id.ib_help_allow_landscape);
        ibHelpAllowLandscape.setOnClickListener(clickHandler);
        ImageButton ibHelpUseGPS = (ImageButton) findViewById(R.id.ib_help_use_GPS);
        ibHelpUseGPS.setOnClickListener(clickHandler);
        ImageButton ibHelpUseVibrations = (ImageButton) findViewById(R.id.ib_help_vibrations);
        ibHelpUseVibrations.setOnClickListener(clickHandler);
        ImageButton ibHelpMirror = (ImageButton) findViewById(R.id.ib_help_mirror);
        ibHelpMirror.setOnClickListener(clickHandler);
        ImageButton ibHelpSearchInterval = (ImageButton) findViewById(R.id.ib_help_search_interva);
        ibHelpSearchInterval.setOnClickListener(clickHandler);
        ImageButton ibHelpCarColor = (ImageButton) findViewById(R.id.ib_help_color);
        ibHelpCarColor.setOnClickListener(clickHandler);
        ImageButton ibHelpCarType = (ImageButton) findViewById(R.id.ib_help_car_type);
        ibHelpCarType.setOnClickListener(clickHandler);
        ImageButton ibHelpAccessory = (ImageButton) findViewById(R.id.ib_help_attached_accessory);
        ibHelpAccessory.setOnClickListener(clickHandler);

        //If Service_On_Boot preference is true the user wants this service to run on boot
        CheckBox onBootbox = (CheckBox) findViewById(R.id.checkBox_onBoot);
        // Each listener is attached before setChecked. If a restored value differs from the
        // layout's initial state, checkHandler fires and writes the same value back; for the
        // greyscale box it also recomputes and repaints the tint.
        onBootbox.setOnCheckedChangeListener(checkHandler);
        onBootbox.setChecked(settings.getBoolean("Service_On_Boot", true));

        //Let the user decide if the gui is restricted to portrait mode
        CheckBox lockPortraitbox = (CheckBox) findViewById(R.id.checkBox_lockPortrait);
        lockPortraitbox.setOnCheckedChangeListener(checkHandler);
        lockPortraitbox.setChecked(settings.getBoolean("Lock_Portrait", true));

        //Use_GPS preference, only selectable when the device has GPS
        CheckBox gpsBox = (CheckBox) findViewById(R.id.checkBox_use_GPS);
        // The GPS box can only be toggled when the package manager reports a GPS location feature.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            gpsBox.setOnCheckedChangeListener(checkHandler);
            gpsBox.setChecked(settings.getBoolean("Use_GPS", true));
        } else {
            // Without GPS no listener is attached, so forcing the box off here leaves any stored
            // Use_GPS value unchanged.
            gpsBox.setChecked(false);
            gpsBox.setClickable(false);
            gpsBox.setTextColor(0xFF888888); //grey
        }

        //Use_Vibrations preference
        CheckBox vibBox = (CheckBox) findViewById(R.id.checkBox_vibrations);
        vibBox.setOnCheckedChangeListener(checkHandler);
        vibBox.setChecked(settings.getBoolean("Use_Vibrations", true));

        //Mirror_Sensors preference
        CheckBox mirrorBox = (CheckBox) findViewById(R.id.checkBox_mirror);
        mirrorBox.setOnCheckedChangeListener(checkHandler);
        mirrorBox.setChecked(settings.getBoolean("Mirror_Sensors", false));

        //Set base color to grey
        CheckBox greyBox = (CheckBox) findViewById(R.id.checkBox_greyscale);
        greyBox.setOnCheckedChangeListener(checkHandler);
        greyBox.setChecked(settings.getBoolean("Greyscale_Car_Color", true));

        Button b = (Button) findViewById(R.id.button_change_color);
        b.setOnClickListener(clickHandler);
        // The button shows the final tint, with brightness applied, not the raw base color.
        b.setBackgroundColor(mWholeColor);

        ImageView iV = (ImageView)findViewById(R.id.imageView_car_base);
        // MULTIPLY blends the tint into the car image, so lighter parts of the image take on the
        // color and dark parts stay dark.
        iV.setColorFilter(mWholeColor, Mode.MULTIPLY);

        SeekBar s = (SeekBar) findViewById(R.id.seekBar_brightness);
        s.setOnSeekBarChangeListener(seekHandler);
        // If this value differs from the bar's current progress, setProgress fires
        // onProgressChanged. That stores the same brightness again and repaints.
        s.setProgress(mColorBrightness);

        Spinner spin = (Spinner) findViewById(R.id.search_interval_spinner);
        // The listener is attached before the adapter and the selection are set, so the spinner's
        // first reported selection also reaches selectHandler.
        spin.setOnItemSelectedListener(selectHandler);

        ImageButton imageButtonNone = (ImageButton) findViewById(R.id.button_none_accessory);
        imageButtonNone.setOnClickListener(clickHandler);

        ImageButton imageButtonBicycle = (ImageButton) findViewById(R.id.button_bicyclerack_accessory);
        imageButtonBicycle.setOnClickListener(clickHandler);

        ImageButton imageButtonTrailer = (ImageButton) findViewById(R.id.button_trailer_accessory);
        imageButtonTrailer.setOnClickListener(clickHandler);

        ImageButton imageButtonCaravan = (ImageButton) findViewById(R.id.button_caravan_accessory);
        imageButtonCaravan.setOnClickListener(clickHandler);

        // The accessory flags are checked in the order bicycle rack, trailer, caravan, so if more
        // than one were stored true, the first one wins. The chosen button is GRAY and the rest
        // LTGRAY.
        if( settings.getBoolean("Bicycle_Rack",false) ){
            imageButtonNone.setBackgroundColor(Color.LTGRAY);
            imageButtonBicycle.setBackgroundColor(Color.GRAY);
            imageButtonTrailer.setBackgroundColor(Color.LTGRAY);
            imageButtonCaravan.setBackgroundColor(Color.LTGRAY);
        } else if( settings.getBoolean("Trailer",false) ){
            imageButtonNone.setBackgroundColor(Color.LTGRAY);
            imageButtonBicycle.setBackgroundColor(Color.LTGRAY);
            imageButtonTrailer.setBackgroundColor(Color.GRAY);
            imageButtonCaravan.setBackgroundColor(Color.LTGRAY);
        } else if( settings.getBoolean("Caravan",false) ){
            imageButtonNone.setBackgroundColor(Color.LTGRAY);
            imageButtonBicycle.setBackgroundColor(Color.LTGRAY);
            imageButtonTrailer.setBackgroundColor(Color.LTGRAY);
            imageButtonCaravan.setBackgroundColor(Color.GRAY);
        } else {
            imageButtonNone.setBackgroundColor(Color.GRAY);
            imageButtonBicycle.setBackgroundColor(Color.LTGRAY);
            imageButtonTrailer.setBackgroundColor(Color.LTGRAY);
            imageButtonCaravan.setBackgroundColor(Color.LTGRAY);
        }

        // Spinner Drop down elements
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spin_choices);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spin.setAdapter(dataAdapter);
        // Restores the stored spinner position; it must stay within the five entries of
        // spin_choices.
        spin.setSelection(settings.getInt("Search_Interval",0));

        ListView lv = (ListView) findViewById(android.R.id.list);
        // List rows are kept from taking focus so that taps on a row go to listHandler as item
        // clicks.
        lv.setFocusable(false);
        lv.setItemsCanFocus(false);
        lv.setOnItemClickListener(listHandler);

        // Eleven entries with ids "1" to "11" sit at positions 0 to 10; the position, not the id,
        // is what gets stored.
        list = new ArrayList<Car>();
        list.add(new Car("1", "Mini Car", R.drawable.mini_fiat_thumbnail));
        list.add(new Car("2", "Mini Car", R.drawable.mini_up_thumbnail));
        list.add(new Car("3", "Hatchback", R.drawable.hatch_subxv_thumbnail));
        list.add(new Car("4", "Mid Size Sedan", R.drawable.midsize_a5_thumbnail));
        list.add(new Car("5", "Sport Car", R.drawable.sport_fordgt_thumbnail));
        list.add(new Car("6", "Sport Car", R.drawable.sport_audir8_thumbnail));
        list.add(new Car("7", "SUV", R.drawable.suv_q7_thumbnail));
        list.add(new Car("8", "Wagon", R.drawable.wagon_a6_thumbnail));
        list.add(new Car("9", "Pickup", R.drawable.pickup_mitsubishi_thumbnail));
        list.add(new Car("10", "Flatbed", R.drawable.flatbed_sprinter_thumbnail));
        list.add(new Car("11", "Van", R.drawable.van_sprinter_thumbnail));
        // Marks the car at the stored Car_Type position as selected. Position 0, the first entry,
        // is used when nothing is stored.
        list.get(settings.getInt("Car_Type",0)).setSelected(true);
        // The adapter wraps the same list object, so setSelected changes made in listHandler show
        // once notifyDataSetChanged is called.
        adapter = new MyCustomArrayAdapter(this, list );

        setListAdapter(adapter);

    }

    // Brightness 0..100 scales saturation down and value up around the midpoint 50
    private static int getWholeCarColor(int colorBase, int colorBrightness){

        // Holds hue, saturation and value for the base color, in that order.
        float[] hsvArray = new float[3];

        Color.colorToHSV(colorBase, hsvArray);
        // The factor is brightness / 50: 50 gives 1.0 (unchanged), 25 gives 0.5, and 100 gives
        // 2.0.
        double brightnessFactor = colorBrightness / 100.0 * 2.0;
        // Saturation scales by 2 − factor, so raising brightness also washes the color out. At 100
        // saturation becomes 0, and at 0 it doubles.
        hsvArray[1] *= (float) (2.0 - brightnessFactor);
        // Value scales by the factor. For the default grey (value 0.8), brightness 25 gives 0.4,
        // about 0xFF666666, and brightness 0 gives black.
        hsvArray[2] *= (float) brightnessFactor;

        // HSVToColor pins components above 1, so the grey at brightness 75 (value 1.2) comes out
        // white.
        return Color.HSVToColor(hsvArray);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("Appearance Activity onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e("Appearance Activity onReStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("Appearance Activity onResume");

        // MENU_ACTIVITY_ON is true from onResume until onStop, so it marks the time this screen is
        // showing.
        settings.edit().putBoolean("MENU_ACTIVITY_ON", true).apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Appearance Activity onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("Appearance Activity onStop");
        // The flag is cleared on stop, not on pause, so it stays true while a help or color dialog
        // covers the screen.
        settings.edit().putBoolean("MENU_ACTIVITY_ON", false).apply();

        //Stop the service unless the user wants it to run on boot
        if (!settings.getBoolean("Service_On_Boot", true) ) {
            // The service is stopped on leaving only when Service_On_Boot is off; otherwise it is
            // left running.
            Log.e("Diag onStop turn off wifiserv");
            stopService(serviceIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the adapter's items as the activity is destroyed; the next onCreate builds a new
        // list.
        adapter.clear();
        Log.e("Appearance Activity onDestroy");
    }

    //********************************* UI HANDLERS *********************************************//
    //********************************** HANDLERS ***********************************************//
    AdapterView.OnItemClickListener listHandler = new AdapterView.OnItemClickListener() {
        // Single selection: every car is cleared first, then only the tapped position is marked,
        // and that position is stored as Car_Type.
        public void onItemClick(AdapterView<?> parent, final View view,
                                int position, long id) {

            for (int i = 0; i < list.size(); ++i) {
                list.get(i).setSelected(false);
            }
            list.get(position).setSelected(true);
            // Redraws the rows so the old selection disappears and the new one shows.
            adapter.notifyDataSetChanged();
            Log.i("Checked Car index: " + position);
            // Re-reads the same default preferences the field already holds before storing the
            // position.
            settings = PreferenceManager.getDefaultSharedPreferences(AppearanceActivity.this);
            settings.edit().putInt("Car_Type", position).apply();

        }

    };
    //***********************************************************************************************
    // Performs an action when an item has been selected
    AdapterView.OnItemSelectedListener selectHandler = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            settings = PreferenceManager.getDefaultSharedPreferences(AppearanceActivity.this);
            // Stores the spinner position i itself rather than its label, so its meaning depends
            // on the order of spin_choices.
            settings.edit().putInt("Search_Interval", i).apply();
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {
            // Nothing is stored when the spinner reports no selection, so the previous
            // Search_Interval stays.
            return;
        }
    };
    //***********************************************************************************************
    CheckBox.OnCheckedChangeListener checkHandler = new CheckBox.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged( CompoundButton buttonView, boolean isChecked)
        {
            // Each check box id maps to exactly one boolean key; only the greyscale box also
            // changes the tint.
            switch(buttonView.getId()) {
                case R.id.checkBox_onBoot:
                    settings.edit().putBoolean("Service_On_Boot", isChecked).apply();
                    break;
                case R.id.checkBox_lockPortrait:
                    settings.edit().putBoolean("Lock_Portrait", isChecked).apply();
                    break;
                case R.id.checkBox_use_GPS:
                    settings.edit().putBoolean("Use_GPS", isChecked).apply();
                    break;
                case R.id.checkBox_vibrations:
                    settings.edit().putBoolean("Use_Vibrations", isChecked).apply();
                    break;
                case R.id.checkBox_mirror:
                    settings.edit().putBoolean("Mirror_Sensors", isChecked).apply();
                    break;
                case R.id.checkBox_greyscale:
                    if( isChecked ) {
                        // Greyscale replaces the base with grey but leaves Car_Color_Base stored,
                        // so unchecking the box brings back the last picked color.
                        mColor = 0xFFCCCCCC; //grey
                        mWholeColor = getWholeCarColor(mColor, mColorBrightness);
                    } else {
                        // Falls back to the same grey when no color has ever been picked.
                        mColor = settings.getInt("Car_Color_Base", 0xFFCCCCCC);
                        mWholeColor = getWholeCarColor(mColor, mColorBrightness);
                    }
                    Button b = (Button) findViewById(R.id.button_change_color);
                    b.setBackgroundColor(mWholeColor);

                    ImageView iV = (ImageView)findViewById(R.id.imageView_car_base);
                    iV.setColorFilter(mWholeColor, Mode.MULTIPLY);
                    // The flag is stored after the repaint; onCreate uses this flag to choose
                    // between grey and Car_Color_Base.
                    settings.edit().putBoolean("Greyscale_Car_Color", isChecked).apply();
                    break;
            }
        }
    };
    //***********************************************************************************************
    // Create an anonymous implementation of OnClickListener
    View.OnClickListener clickHandler = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch(v.getId())
            {
                case R.id.button_change_color:
                    // The picker starts from mColor, the base without brightness, and reports the
                    // chosen color through colorchanged.
                    new ColorPickerDialog(AppearanceActivity.this, colorchanged, mColor).show();
                    break;
                // closes the current window
                case R.id.imageButton6:
                    finish();
                    break;
                case R.id.ib_help_launch_onstart:
                    // Each help case builds a cancellable dialog with one neutral OK button. The
                    // button's listener is empty because AlertDialog dismisses itself when a
                    // button is clicked.
                    alertDialogBuilder = new AlertDialog.Builder(AppearanceActivity.this);
                    alertDialogBuilder.setTitle(R.string.help_background_running_service);
                    alertDialogBuilder
                            .setIcon(R.drawable.ic_help_outline_black_24dp)
                            .setMessage(R.string.help_background_running_service_text)
                            .setCancelable(true)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // this will automatically close the dialog
                                }
                            });
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    break;
                case R.id.ib_help_allow_landscape:
                    alertDialogBuilder = new AlertDialog.Builder(AppearanceActivity.this);
                    alertDialogBuilder.setTitle(R.string.help_show_in_portrait_mode);
                    alertDialogBuilder
                            .setIcon(R.drawable.ic_help_outline_black_24dp)
                            .setMessage(R.string.help_show_in_portrait_mode_text)
                            .setCancelable(true)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // this will automatically close the dialog
                                }
                            });
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    break;
                // Same help-dialog pattern as above; only the title and message resources differ.
                case R.id.ib_help_use_GPS:
                    alertDialogBuilder = new AlertDialog.Builder(AppearanceActivity.this);
                    alertDialogBuilder.setTitle(R.string.help_wifi_while_driving);
                    alertDialogBuilder
                            .setIcon(R.drawable.ic_help_outline_black_24dp)
                            .setMessage(R.string.help_wifi_while_driving_text)
                            .setCancelable(true)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // this will automatically close the dialog
                                }
                            });
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    break;
                case R.id.ib_help_vibrations:
                    alertDialogBuilder = new AlertDialog.Builder(AppearanceActivity.this);
                    alertDialogBuilder.setTitle(R.string.help_vibrations);
                    alertDialogBuilder
                            .setIcon(R.drawable.ic_help_outline_black_24dp)
                            .setMessage(R.string.help_vibrations_text)
                            .setCancelable(true)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // this will automatically close the dialog
                                }
                            });
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    break;
                case R.id.ib_help_mirror:
                    alertDialogBuilder = new AlertDialog.Builder(AppearanceActivity.this);
                    alertDialogBuilder.setTitle(R.string.help_mirror);
                    alertDialogBuilder
                            .setIcon(R.drawable.ic_help_outline_black_24dp)
                            .setMessage(R.string.help_mirror_text)
                            .setCancelable(true)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // this will automatically close the dialog
                                }
                            });
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    break;
                case R.id.ib_help_search_interva:
                    alertDialogBuilder = new AlertDialog.Builder(AppearanceActivity.this);
                    alertDialogBuilder.setTitle(R.string.help_searching_interval);
                    alertDialogBuilder
                            .setIcon(R.drawable.ic_help_outline_black_24dp)
                            .setMessage(R.string.help_searching_interval_text)
                            .setCancelable(true)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // this will automatically close the dialog
                                }
                            });
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    break;
                case R.id.ib_help_color:
                    alertDialogBuilder = new AlertDialog.Builder(AppearanceActivity.this);
                    alertDialogBuilder.setTitle(R.string.help_car_color);
                    alertDialogBuilder
                            .setIcon(R.drawable.ic_help_outline_black_24dp)
                            .setMessage(R.string.help_car_color_text)
                            .setCancelable(true)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // this will automatically close the dialog
                                }
                            });
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    break;
                // Same help-dialog pattern, here for the car-type list.
                case R.id.ib_help_car_type:
                    alertDialogBuilder = new AlertDialog.Builder(AppearanceActivity.this);
                    alertDialogBuilder.setTitle(R.string.help_car_type);
                    alertDialogBuilder
                            .setIcon(R.drawable.ic_help_outline_black_24dp)
                            .setMessage(R.string.help_car_type_text)
                            .setCancelable(true)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // this will automatically close the dialog
                                }
                            });
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    break;
                case R.id.ib_help_attached_accessory:
                    alertDialogBuilder = new AlertDialog.Builder(AppearanceActivity.this);
                    alertDialogBuilder.setTitle(R.string.help_accessory);
                    alertDialogBuilder
                            .setIcon(R.drawable.ic_help_outline_black_24dp)
                            .setMessage(R.string.help_accessory_text)
                            .setCancelable(true)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // this will automatically close the dialog
                                }
                            });
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    break;
                // The three accessory flags are kept mutually exclusive: every accessory button
                // writes all three, and this one turns them all off.
                case R.id.button_none_accessory:
                    settings.edit().putBoolean("Bicycle_Rack",false).apply();
                    settings.edit().putBoolean("Trailer",false).apply();
                    settings.edit().putBoolean("Caravan",false).apply();
                    // GRAY marks the chosen button and LTGRAY the others, the same scheme onCreate
                    // uses when it restores the choice.
                    findViewById(R.id.button_none_accessory).setBackgroundColor(Color.GRAY);
                    findViewById(R.id.button_bicyclerack_accessory).setBackgroundColor(Color.LTGRAY);
                    findViewById(R.id.button_trailer_accessory).setBackgroundColor(Color.LTGRAY);
                    findViewById(R.id.button_caravan_accessory).setBackgroundColor(Color.LTGRAY);
                    break;

                case R.id.button_bicyclerack_accessory:
                    // Bicycle rack only: the other two flags are written false so that onCreate's
                    // priority order finds just this one.
                    settings.edit().putBoolean("Bicycle_Rack",true).apply();
                    settings.edit().putBoolean("Trailer",false).apply();
                    settings.edit().putBoolean("Caravan",false).apply();
                    findViewById(R.id.button_none_accessory).setBackgroundColor(Color.LTGRAY);
                    findViewById(R.id.button_bicyclerack_accessory).setBackgroundColor(Color.GRAY);
                    findViewById(R.id.button_trailer_accessory).setBackgroundColor(Color.LTGRAY);
                    findViewById(R.id.button_caravan_accessory).setBackgroundColor(Color.LTGRAY);
                    break;

                case R.id.button_trailer_accessory:
                    settings.edit().putBoolean("Bicycle_Rack",false).apply();
                    // Trailer only: the other two flags are cleared in the same way.
                    settings.edit().putBoolean("Trailer",true).apply();
                    settings.edit().putBoolean("Caravan",false).apply();
                    findViewById(R.id.button_none_accessory).setBackgroundColor(Color.LTGRAY);
                    findViewById(R.id.button_bicyclerack_accessory).setBackgroundColor(Color.LTGRAY);
                    findViewById(R.id.button_trailer_accessory).setBackgroundColor(Color.GRAY);
                    findViewById(R.id.button_caravan_accessory).setBackgroundColor(Color.LTGRAY);
                    break;

                case R.id.button_caravan_accessory:
                    settings.edit().putBoolean("Bicycle_Rack",false).apply();
                    settings.edit().putBoolean("Trailer",false).apply();
                    // Caravan only: the last flag in onCreate's check order, so it is shown only
                    // when both of the others are false.
                    settings.edit().putBoolean("Caravan",true).apply();
                    findViewById(R.id.button_none_accessory).setBackgroundColor(Color.LTGRAY);
                    findViewById(R.id.button_bicyclerack_accessory).setBackgroundColor(Color.LTGRAY);
                    findViewById(R.id.button_trailer_accessory).setBackgroundColor(Color.LTGRAY);
                    findViewById(R.id.button_caravan_accessory).setBackgroundColor(Color.GRAY);
                    break;
            }
        }
    };
    //***********************************************************************************************
    SeekBar.OnSeekBarChangeListener seekHandler = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress is used directly as the brightness; onCreate restores it with setProgress.
            mColorBrightness = progress;
            // The base color stays unchanged, and only the derived tint is recomputed from it.
            mWholeColor = getWholeCarColor(mColor, mColorBrightness);
            Button b = (Button) findViewById(R.id.button_change_color);
            b.setBackgroundColor(mWholeColor);

            ImageView iV = (ImageView)findViewById(R.id.imageView_car_base);
            iV.setColorFilter(mWholeColor, Mode.MULTIPLY);
            // Stored on every change, including the call from setProgress during onCreate, so the
            // stored value always matches the bar.
            settings.edit().putInt("Car_Color_Brightness", mColorBrightness).apply();
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    //***********************************************************************************************
    ColorPickerDialog.OnColorChangedListener colorchanged = new ColorPickerDialog.OnColorChangedListener()
    {
        @Override
        public void colorChanged(int color)
        {
            // Unchecking the greyscale box first fires checkHandler if the box was checked, which
            // loads the old Car_Color_Base. The lines below then overwrite mColor with the picked
            // color, so the new color is the one that ends up shown and stored.
            CheckBox greyBox = (CheckBox) findViewById(R.id.checkBox_greyscale);
            greyBox.setChecked(false);
            mColor = color;
            mWholeColor = getWholeCarColor(mColor, mColorBrightness );

            Button b = (Button) findViewById(R.id.button_change_color);
            b.setBackgroundColor(mWholeColor);

            ImageView iV = (ImageView)findViewById(R.id.imageView_car_base);
            iV.setColorFilter(mWholeColor, Mode.MULTIPLY);
            // The base is stored without brightness; brightness is applied only when the tint is
            // computed for display.
            settings.edit().putInt("Car_Color_Base", mColor).apply();
            // This is written even when the box was already unchecked, because setChecked(false)
            // then fires no listener and would not store the flag.
            settings.edit().putBoolean("Greyscale_Car_Color", false).apply();
        }
    };
}

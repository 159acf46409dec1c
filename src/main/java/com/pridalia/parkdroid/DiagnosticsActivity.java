/*
 * Shows live parking-sensor diagnostics pushed by BackgroundWifiService. onResume starts and binds
 * the service, and onServiceConnected registers this activity for callbacks. After that, each
 * message arrives in TakeDataFromModule with a type code and is written straight into the
 * per-sensor text views and progress bars. Configuration messages also update the stop distances,
 * zone thresholds and sensor counts, which later data messages use to place and colour the bars.
 * Each kind of data restarts its own timeout on myHandler, and the timeout blanks the matching
 * readouts if messages stop. onPause unbinds and cancels everything queued on the handler.
 */
package com.pridalia.parkdroid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridalia.parkdroid.util.Log;
import com.pridalia.parkdroid.util.Tools;

import java.text.DecimalFormat;

public class DiagnosticsActivity extends Activity implements ServiceCallbacks {
    /**
     * Default shared preferences. Read for Use_GPS, Mirror_Sensors, the two sensor counts and
     * Service_On_Boot; written for MENU_ACTIVITY_ON, PARK_ACTIVITY_Bound and the sensor counts.
     * Every write uses apply(), so it is saved asynchronously and does not block the UI.
     */
    private SharedPreferences settings;
    /**
     * Built once in onCreate, then reused for startService, bindService and stopService, so all
     * three calls address the same component.
     */
    private Intent serviceIntent;
    /**
     * Non-null only from onServiceConnected until onServiceDisconnected or onPause. onResume binds
     * only while it is null, so a resume never binds twice over a live connection.
     */
    private BackgroundWifiService laserParkBackgroundService = null;
    // Set by bindService itself, so onPause also releases a bind not yet connected or lost.
    private boolean serviceBound = false;

    /**
     * Created in onCreate, so every runnable posted to it (btBlik and the four timeouts) runs on
     * that same thread. onPause and onStop discard everything queued on it.
     */
    private Handler myHandler;
    private ImageView wifiIcon;

    /**
     * Last voltage, computed as the raw byte times 0.15. For example, a raw 84 gives 12.6, which
     * precision shows as 12.60V.
     */
    private Float vehicleVoltage;
    /**
     * Last value from a type 256 message. The handler treats -100 as no signal and shows any other
     * value as it is.
     */
    private Integer gpsSpeed;
    private DecimalFormat precision;

    /**
     * Sensor counts currently laid out for the rear and front. Both start at 4 and are replaced by
     * setRearBars/setFrontBars. A configuration message rebuilds the columns only when its count
     * differs from these.
     */
    private int PocetZadnichSenzoru = 4;
    private int PocetPrednichSenzoru = 4;
    /**
     * Stop values from configuration messages. stopzs and stopps come from msgData[3] and colour
     * bars s11–s13 and s1–s3. stopzr and stoppr come from msgData[4] and colour s10, s14, s0 and
     * s4. Until the first configuration arrives, these defaults of 35 decide the colours.
     */
    private int stopzr = 35, stopzs = 35, stoppr = 35, stopps = 35;
    /**
     * Colour thresholds for each side's bars, used by setprogresscolor. Each configuration message
     * recomputes one of them; until then it stays at 70.
     */
    private double zonaZ = 70, zonaP = 70;

    // Referencni promenne na elementy a layouty
    RelativeLayout front_left_corner_placeholder, front_left_central_placeholder, front_central_placeholder, front_right_central_placeholder, front_right_corner_placeholder;
    /**
     * Sensor columns whose visibility setFrontBars/setRearBars switch, and the placeholder
     * containers whose LinearLayout weight they set. Each setting keeps a column and its
     * placeholder in step.
     */
    LinearLayout front_left_corner_s, front_left_central_s, front_central_s, front_right_central_s, front_right_corner_s;
    RelativeLayout rear_left_corner_placeholder, rear_left_central_placeholder, rear_central_placeholder, rear_right_central_placeholder, rear_right_corner_placeholder;
    LinearLayout rear_left_corner_s, rear_left_central_s, rear_central_s, rear_right_central_s, rear_right_corner_s;

    /**
     * Scratch holder shared by every placeholder change. Each use reads the params, sets a weight
     * and writes them back before the next use, so nothing carries over between placeholders.
     */
    LinearLayout.LayoutParams params;

    /**
     * Looks up every view once, resets all readouts to "-" or off and all bars to zero, then lays
     * out the columns from the saved sensor counts (4 when nothing is saved). It only prepares the
     * service intent; starting and binding wait for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostics);
        Log.e("DIAG onCreate()");
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        //Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // Cached for setprogresscolor, which runs once for each filled bar on every data message.
        resources = getResources();

        myHandler = new Handler();
        precision = new DecimalFormat("0.00");

        // vytvoreni intentu pro service
        serviceIntent = new Intent("backgroundServiceIntent");
        // The explicit class name makes the intent resolve to BackgroundWifiService whatever the
        // action string is.
        serviceIntent.setClassName(getPackageName(), BackgroundWifiService.class.getName());

        final ImageButton buttonBack = (ImageButton) findViewById(R.id.im_button_back);
        buttonBack.setOnClickListener(clickHandler);

        // reference na ikonku wifi
        wifiIcon = (ImageView) findViewById(R.id.wificommunication_icon);

        // inicializace textboxu s daty

        //prední senzory
        s0_range = (TextView) findViewById(R.id.s0_range);
        s0_range.setText("-");
        s1_range = (TextView) findViewById(R.id.s1_range);
        s1_range.setText("-");
        s2_range = (TextView) findViewById(R.id.s2_range);
        s2_range.setText("-");
        s3_range = (TextView) findViewById(R.id.s3_range);
        s3_range.setText("-");
        s4_range = (TextView) findViewById(R.id.s4_range);
        s4_range.setText("-");
        //zadni senzory
        s10_range = (TextView) findViewById(R.id.s10_range);
        s10_range.setText("-");
        s11_range = (TextView) findViewById(R.id.s11_range);
        s11_range.setText("-");
        s12_range = (TextView) findViewById(R.id.s12_range);
        s12_range.setText("-");
        s13_range = (TextView) findViewById(R.id.s13_range);
        s13_range.setText("-");
        s14_range = (TextView) findViewById(R.id.s14_range);
        s14_range.setText("-");
        //prední senzory
        s0_stop = (TextView) findViewById(R.id.s0_stop);
        s0_stop.setText("-");
        s1_stop = (TextView) findViewById(R.id.s1_stop);
        s1_stop.setText("-");
        s2_stop = (TextView) findViewById(R.id.s2_stop);
        s2_stop.setText("-");
        s3_stop = (TextView) findViewById(R.id.s3_stop);
        s3_stop.setText("-");
        s4_stop = (TextView) findViewById(R.id.s4_stop);
        s4_stop.setText("-");
        //zadni senzory
        s10_stop = (TextView) findViewById(R.id.s10_stop);
        s10_stop.setText("-");
        s11_stop = (TextView) findViewById(R.id.s11_stop);
        s11_stop.setText("-");
        s12_stop = (TextView) findViewById(R.id.s12_stop);
        s12_stop.setText("-");
        s13_stop = (TextView) findViewById(R.id.s13_stop);
        s13_stop.setText("-");
        s14_stop = (TextView) findViewById(R.id.s14_stop);
        s14_stop.setText("-");
        //prední senzory
        s0_measured = (TextView) findViewById(R.id.s0_measured);
        s0_measured.setText("-");
        s1_measured = (TextView) findViewById(R.id.s1_measured);
        s1_measured.setText("-");
        s2_measured = (TextView) findViewById(R.id.s2_measured);
        s2_measured.setText("-");
        s3_measured = (TextView) findViewById(R.id.s3_measured);
        s3_measured.setText("-");
        s4_measured = (TextView) findViewById(R.id.s4_measured);
        s4_measured.setText("-");
        //zadní senzory
        s10_measured = (TextView) findViewById(R.id.s10_measured);
        s10_measured.setText("-");
        s11_measured = (TextView) findViewById(R.id.s11_measured);
        s11_measured.setText("-");
        s12_measured = (TextView) findViewById(R.id.s12_measured);
        s12_measured.setText("-");
        s13_measured = (TextView) findViewById(R.id.s13_measured);
        s13_measured.setText("-");
        s14_measured = (TextView) findViewById(R.id.s14_measured);
        s14_measured.setText("-");
        //prední senzory
        s0_status = (TextView) findViewById(R.id.s0_status);
        s0_status.setText(R.string.off);
        s1_status = (TextView) findViewById(R.id.s1_status);
        s1_status.setText(R.string.off);
        s2_status = (TextView) findViewById(R.id.s2_status);
        s2_status.setText(R.string.off);
        s3_status = (TextView) findViewById(R.id.s3_status);
        s3_status.setText(R.string.off);
        s4_status = (TextView) findViewById(R.id.s4_status);
        s4_status.setText(R.string.off);
        //zadní senzory
        s10_status = (TextView) findViewById(R.id.s10_status);
        s10_status.setText(R.string.off);
        s11_status = (TextView) findViewById(R.id.s11_status);
        s11_status.setText(R.string.off);
        s12_status = (TextView) findViewById(R.id.s12_status);
        s12_status.setText(R.string.off);
        s13_status = (TextView) findViewById(R.id.s13_status);
        s13_status.setText(R.string.off);
        s14_status = (TextView) findViewById(R.id.s14_status);
        s14_status.setText(R.string.off);

        // inicializace progressbaru
        // přední senzory
        s0_progress = (ProgressBar) findViewById(R.id.s0_pb);
        s0_progress.setProgress(0);
        s0_progress.setSecondaryProgress(0);
        s1_progress = (ProgressBar) findViewById(R.id.s1_pb);
        s1_progress.setProgress(0);
        s1_progress.setSecondaryProgress(0);
        s2_progress = (ProgressBar) findViewById(R.id.s2_pb);
        s2_progress.setProgress(0);
        s2_progress.setSecondaryProgress(0);
        s3_progress = (ProgressBar) findViewById(R.id.s3_pb);
        s3_progress.setProgress(0);
        s3_progress.setSecondaryProgress(0);
        s4_progress = (ProgressBar) findViewById(R.id.s4_pb);
        s4_progress.setProgress(0);
        s4_progress.setSecondaryProgress(0);
        // zadní senzory
        s10_progress = (ProgressBar) findViewById(R.id.s10_pb);
        s10_progress.setProgress(0);
        s10_progress.setSecondaryProgress(0);
        s11_progress = (ProgressBar) findViewById(R.id.s11_pb);
        s11_progress.setProgress(0);
        s11_progress.setSecondaryProgress(0);
        s12_progress = (ProgressBar) findViewById(R.id.s12_pb);
        s12_progress.setProgress(0);
        s12_progress.setSecondaryProgress(0);
        s13_progress = (ProgressBar) findViewById(R.id.s13_pb);
        s13_progress.setProgress(0);
        s13_progress.setSecondaryProgress(0);
        s14_progress = (ProgressBar) findViewById(R.id.s14_pb);
        s14_progress.setProgress(0);
        s14_progress.setSecondaryProgress(0);

        // inicializace ostatních textboxu
        vehicle_speed = (TextView) findViewById(R.id.vehicle_speed_number);
        vehicle_speed.setText("-");
        reverse_status = (TextView) findViewById(R.id.reverse_status);
        reverse_status.setText("-");
        vehicle_voltage = (TextView) findViewById(R.id.voltage_number);
        vehicle_voltage.setText("-");

        // Starts as "-" when Use_GPS is on or missing, and as not-available otherwise. A type 256
        // message later overwrites it in either case.
        gps_speed = (TextView) findViewById(R.id.gps_speed_number);
        if (settings.getBoolean("Use_GPS", true))
            gps_speed.setText("-");        //Use GPS
        else
            gps_speed.setText(R.string.notavailable);    //Use No GPS


        // reference nastaveni viditelnosti senzoru
        // Přední senzory
        front_left_corner_s = (LinearLayout) findViewById(R.id.layout_left_corner_sensor_front);
        front_left_central_s = (LinearLayout) findViewById(R.id.layout_left_central_sensor_front);
        front_central_s = (LinearLayout) findViewById(R.id.layout_central_sensor_front);
        front_right_central_s = (LinearLayout) findViewById(R.id.layout_right_central_sensor_front);
        front_right_corner_s = (LinearLayout) findViewById(R.id.layout_right_corner_sensor_front);
        // Zadní senzory
        rear_left_corner_s = (LinearLayout) findViewById(R.id.layout_left_corner_sensor_rear);
        rear_left_central_s = (LinearLayout) findViewById(R.id.layout_left_central_sensor_rear);
        rear_central_s = (LinearLayout) findViewById(R.id.layout_central_sensor_rear);
        rear_right_central_s = (LinearLayout) findViewById(R.id.layout_right_central_sensor_rear);
        rear_right_corner_s = (LinearLayout) findViewById(R.id.layout_right_corner_sensor_rear);

        // reference nastaveni pozice senzoru
        // Přední senzory
        front_left_corner_placeholder = (RelativeLayout) findViewById(R.id.placeholder_left_corner_sensor_front);
        front_left_central_placeholder = (RelativeLayout) findViewById(R.id.placeholder_left_central_sensor_front);
        front_central_placeholder = (RelativeLayout) findViewById(R.id.placeholder_central_sensor_front);
        front_right_central_placeholder = (RelativeLayout) findViewById(R.id.placeholder_right_central_sensor_front);
        front_right_corner_placeholder = (RelativeLayout) findViewById(R.id.placeholder_right_corner_sensor_front);
        // Zadní senzory
        rear_left_corner_placeholder = (RelativeLayout) findViewById(R.id.placeholder_left_corner_sensor_rear);
        rear_left_central_placeholder = (RelativeLayout) findViewById(R.id.placeholder_left_central_sensor_rear);
        rear_central_placeholder = (RelativeLayout) findViewById(R.id.placeholder_central_sensor_rear);
        rear_right_central_placeholder = (RelativeLayout) findViewById(R.id.placeholder_right_central_sensor_rear);
        rear_right_corner_placeholder = (RelativeLayout) findViewById(R.id.placeholder_right_corner_sensor_rear);

        // Nastevni konfigurace senzoru pri nahrani view
        setFrontBars(settings.getInt("SensorCountFront", 4));
        setRearBars(settings.getInt("SensorCountRear", 4));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("DIAG onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e("DIAG onReStart");
    }

    /**
     * Runs on every return to the foreground. It marks the screen active in preferences, picks the
     * bar scale for the display's current shape, starts and binds the service, and resets the wifi
     * icon to idle.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("DIAG onResume");
        settings.edit().putBoolean("MENU_ACTIVITY_ON", true).apply();

        System.gc();
        Display display = getWindowManager().getDefaultDisplay();
        // A display whose width is not greater than its height counts as portrait and stretches
        // the bars 1.8 times; a square display also gets 1.8. Any other display gets 1.0.
        if (display.getWidth() <= display.getHeight()) {
            rescaleProgressbars(1.8f);
        } else {
            rescaleProgressbars(1.0f);
        }

        // The service is started as well as bound, so it keeps running after onPause unbinds.
        // onStop stops it again only when Service_On_Boot is false.
        startService(serviceIntent); // spustime service
        if (laserParkBackgroundService == null) { // Pokud service neni pripojena
            // The bindService result is kept even before the connection arrives.
            // onServiceConnected then registers this activity, and only after that do messages
            // reach TakeDataFromModule.
            serviceBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            settings.edit().putBoolean("PARK_ACTIVITY_Bound", true).apply();
        }

        // reset wifi ikonky
        wifiIcon.setImageResource(R.drawable.ic_wifi_white_48dp);
        // The idle icon is set directly above, so any pending btBlik would only repeat it.
        myHandler.removeCallbacks(btBlik);
    }

    /**
     * Decides whether the device's natural orientation is landscape: a landscape config at
     * rotation 0 or 180, or a portrait config at 90 or 270. It then scales the bars for the
     * current orientation, and both branches give portrait 1.8 and landscape 1.0. Example: a phone
     * with a portrait config at ROTATION_0 takes the else branch and gets 1.8.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //================Detekce per. od orientace
        Configuration config = getResources().getConfiguration();
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        if (((config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
            || ((config.orientation == Configuration.ORIENTATION_PORTRAIT)
                && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
            Log.e("DIAG onConfigurationChanged Natural position is Landscape");
            switch (rotation) {
                case Surface.ROTATION_0:
                    rescaleProgressbars(1.0f);
                    break;
                case Surface.ROTATION_90:
                    rescaleProgressbars(1.8f);
                    break;
                case Surface.ROTATION_180:
                    rescaleProgressbars(1.0f);
                    break;
                case Surface.ROTATION_270:
                    rescaleProgressbars(1.8f);
                    break;
                default:
                    break;
            }
        } else {
            Log.e("DIAG onConfigurationChanged Natural position is Portrait");
            switch (rotation) {
                case Surface.ROTATION_0:
                    rescaleProgressbars(1.8f);
                    Log.i("DIAG onConfigurationChanged to portrait");
                    break;
                case Surface.ROTATION_90:
                    rescaleProgressbars(1.0f);
                    Log.e("DIAG onConfigurationChanged to landscape");
                    break;
                case Surface.ROTATION_180:
                    rescaleProgressbars(1.8f);
                    Log.e("DIAG onConfigurationChanged to portrait upside");
                    break;
                case Surface.ROTATION_270:
                    rescaleProgressbars(1.0f);
                    Log.e("DIAG onConfigurationChanged to landscape");
                    break;
                default:
                    break;
            }
        }
        //============ Konec detekce per. od orientace
    }

    /**
     * Unbinds whenever a bind is recorded, then cancels every message on myHandler, including
     * btBlik and all pending timeouts. Readouts therefore keep their last values until messages
     * resume after the next onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.e("DIAG onPause");

        // Unbinding whenever bound, connected or not. Clearing the field lets onResume bind again.
        if (serviceBound) {
            unbindService(mConnection); // pokud je service bindovana tak ji odbindujem
            serviceBound = false;
            laserParkBackgroundService = null;
            settings.edit().putBoolean("PARK_ACTIVITY_Bound", false).apply();
        }
        myHandler.removeCallbacksAndMessages(null);
        System.gc();
    }

    /**
     * Clears the MENU_ACTIVITY_ON flag that onResume set. The service is stopped only when
     * Service_On_Boot is stored as false; a missing key counts as true and leaves the service
     * running.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.e("DIAG onStop");
        myHandler.removeCallbacksAndMessages(null);
        settings.edit().putBoolean("MENU_ACTIVITY_ON", false).apply();

        if (!settings.getBoolean("Service_On_Boot", true)) {   // Pokud je service on boot na false tak se service vypina
            Log.e("Diag onStop turn off wifiserv");
            stopService(serviceIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("DIAG onDestroy");
    }

    @Override
    public void SendDataToModule(int type, int len, Integer[] msgData) {
    }

    /**
     * Handles one message from the service. Each if block below matches one type code and rewrites
     * views and shared state. A message of any other type only blinks the wifi icon. msgData must
     * be long enough for the highest index that type reads (index 4 for configurations), and each
     * element read is unboxed, so those elements must be non-null. Views are changed directly, so
     * the call must come on the thread that created them.
     */
    @Override
    public void TakeDataFromModule(int type, int len, Integer[] msgData) {
        Log.i("DIAG Takedatafrommodule() prijal data ze sluzby Typ: " + type + " Pocet: " + len);

        if (type == 88) // 0x58 zadni konfigurace
        {
            // Only a changed count rebuilds the rear columns and saves it. The comparison unboxes
            // msgData[0].
            if (msgData[0] != PocetZadnichSenzoru)
                setRearBars(msgData[0]);    //ulozi aktualni nastaveni
            // 0x58 zadni delsi senzory
            s10_progress.setMax(Tools.decodeDist(msgData[1]));
            s11_progress.setMax(Tools.decodeDist(msgData[1]));
            s12_progress.setMax(Tools.decodeDist(msgData[1]));
            s13_progress.setMax(Tools.decodeDist(msgData[1]));
            s14_progress.setMax(Tools.decodeDist(msgData[1]));
            s11_progress.setSecondaryProgress(Tools.decodeDist(msgData[1]));
            s12_progress.setSecondaryProgress(Tools.decodeDist(msgData[1]));
            s13_progress.setSecondaryProgress(Tools.decodeDist(msgData[1]));
            s11_range.setText(Tools.decodeDist(msgData[1]).toString());
            s12_range.setText(Tools.decodeDist(msgData[1]).toString());
            s13_range.setText(Tools.decodeDist(msgData[1]).toString());

            // 0x58 zadni kratke senzory
            s10_progress.setSecondaryProgress(Tools.decodeDist(msgData[2]));
            s14_progress.setSecondaryProgress(Tools.decodeDist(msgData[2]));
            s10_range.setText(Tools.decodeDist(msgData[2]).toString());
            s14_range.setText(Tools.decodeDist(msgData[2]).toString());

            // 0x58 zadni zastaveni + zonovace
            s11_stop.setText(Tools.decodeDist(msgData[3]).toString());
            s12_stop.setText(Tools.decodeDist(msgData[3]).toString());
            s13_stop.setText(Tools.decodeDist(msgData[3]).toString());
            stopzs = msgData[3];  //ulozi aktualni nastaveni senzoru aby se dalo pouzit pro vypocet jeho zony
            s10_stop.setText(Tools.decodeDist(msgData[4]).toString());
            s14_stop.setText(Tools.decodeDist(msgData[4]).toString());
            stopzr = msgData[4];  //ulozi aktualni nastaveni senzoru aby se dalo pouzit pro vypocet jeho zony
            // Example with decoded ranges 150 and 100 and stop values 40 and 30: (150 − 30) / 3 +
            // 30 = 70. Every operand is an int, so the division truncates before the result is
            // widened to double; a range of 151 also gives 70.
            zonaZ = (Math.max(Tools.decodeDist(msgData[1]), Tools.decodeDist(msgData[2])) - Math.min(stopzs, stopzr)) / 3 + Math.min(stopzs, stopzr);  //vypocet zony pro zadni senzory
            Log.i("DIAG Takedatafrommodule() ZADNI SETTING. Zona je: " + zonaZ);
        }

        if (type == 72) // 0x48 prední konfigurace
        {
            // Same check as the rear count, applied to the front columns and PocetPrednichSenzoru.
            if (msgData[0] != PocetPrednichSenzoru)
                setFrontBars(msgData[0]);    //ulozi aktualni nastaveni
            // 0x48 predni delsi senzory
            s0_progress.setMax(Tools.decodeDist(msgData[1]));
            s1_progress.setMax(Tools.decodeDist(msgData[1]));
            s2_progress.setMax(Tools.decodeDist(msgData[1]));
            s3_progress.setMax(Tools.decodeDist(msgData[1]));
            s4_progress.setMax(Tools.decodeDist(msgData[1]));
            s1_progress.setSecondaryProgress(Tools.decodeDist(msgData[1]));
            s2_progress.setSecondaryProgress(Tools.decodeDist(msgData[1]));
            s3_progress.setSecondaryProgress(Tools.decodeDist(msgData[1]));
            s1_range.setText(Tools.decodeDist(msgData[1]).toString());
            s2_range.setText(Tools.decodeDist(msgData[1]).toString());
            s3_range.setText(Tools.decodeDist(msgData[1]).toString());

            // 0x48 predni kratke senzory
            s0_progress.setSecondaryProgress(Tools.decodeDist(msgData[2]));
            s4_progress.setSecondaryProgress(Tools.decodeDist(msgData[2]));
            s0_range.setText(Tools.decodeDist(msgData[2]).toString());
            s4_range.setText(Tools.decodeDist(msgData[2]).toString());

            // 0x48 predni zastaveni + zonovace
            s1_stop.setText(Tools.decodeDist(msgData[3]).toString());
            s2_stop.setText(Tools.decodeDist(msgData[3]).toString());
            s3_stop.setText(Tools.decodeDist(msgData[3]).toString());
            stopps = msgData[3];  //ulozi aktualni nastaveni senzoru aby se dalo pouzit pro vypocet jeho zony
            s0_stop.setText(Tools.decodeDist(msgData[4]).toString());
            s4_stop.setText(Tools.decodeDist(msgData[4]).toString());
            stoppr = msgData[4];  //ulozi aktualni nastaveni senzoru aby se dalo pouzit pro vypocet jeho zony
            // Same formula as zonaZ, using stopps and stoppr. Example: ranges 120 and 90 with both
            // stops at 35 give (120 − 35) / 3 + 35 = 28 + 35 = 63.
            zonaP = (Math.max(Tools.decodeDist(msgData[1]), Tools.decodeDist(msgData[2])) - Math.min(stopps, stoppr)) / 3 + Math.min(stopps, stoppr);  //vypocet zony pro predni senzory
            Log.i("DIAG Takedatafrommodule() PREDNI SETTING. Zona je: " + zonaP);
        }

        // Rear readings arrive as one value per fitted sensor, and len decides which bars receive
        // them: 4 values fill s10, s11, s13 and s14; 3 fill s10, s12 and s14; 2 fill s11 and s13.
        // Any other length returns at once, which skips both the timeout restart and the icon
        // blink at the end of the method.
        if (type == 90) // 0x5A zadni senzory data
        {
            if (len == 4) //4 senzory
            {
                // Mirroring reverses the readings inside msgData itself, so the caller's array
                // changes too. With four values, [a, b, c, d] becomes [d, c, b, a].
                if (settings.getBoolean("Mirror_Sensors", false)) {  //pokud je mirror on tak se hodnoty ve field vymeni
                    int tmp = msgData[0];
                    msgData[0] = msgData[3];
                    msgData[3] = tmp;
                    tmp = msgData[1];
                    msgData[1] = msgData[2];
                    msgData[2] = tmp;
                }
                // A decoded 390 shows the error status. Any value of 388 or more blanks the
                // reading and empties the bar, so 388 and 389 show ok with no distance.
                if (Tools.decodeDist(msgData[0]) == 390) {
                    s10_status.setText(R.string.error);
                } else {
                    s10_status.setText(R.string.ok);
                }
                if (Tools.decodeDist(msgData[0]) >= 388) {
                    s10_measured.setText("-");
                    s10_progress.setProgress(0);
                } else {
                    s10_measured.setText(Tools.decodeDist(msgData[0]).toString());
                    s10_progress.setProgress(Tools.decodeDist(msgData[0]));
                }

                if (Tools.decodeDist(msgData[1]) == 390) {
                    s11_status.setText(R.string.error);
                } else {
                    s11_status.setText(R.string.ok);
                }
                if (Tools.decodeDist(msgData[1]) >= 388) {
                    s11_measured.setText("-");
                    s11_progress.setProgress(0);
                } else {
                    s11_measured.setText(Tools.decodeDist(msgData[1]).toString());
                    s11_progress.setProgress(Tools.decodeDist(msgData[1]));
                }
                if (Tools.decodeDist(msgData[2]) == 390) {
                    s13_status.setText(R.string.error);
                } else {
                    s13_status.setText(R.string.ok);
                }
                if (Tools.decodeDist(msgData[2]) >= 388) {
                    s13_measured.setText("-");
                    s13_progress.setProgress(0);
                } else {
                    s13_measured.setText(Tools.decodeDist(msgData[2]).toString());
                    s13_progress.setProgress(Tools.decodeDist(msgData[2]));
                }
                if (Tools.decodeDist(msgData[3]) == 390) {
                    s14_status.setText(R.string.error);
                } else {
                    s14_status.setText(R.string.ok);
                }
                if (Tools.decodeDist(msgData[3]) >= 388) {
                    s14_measured.setText("-");
                    s14_progress.setProgress(0);
                } else {
                    s14_measured.setText(Tools.decodeDist(msgData[3]).toString());
                    s14_progress.setProgress(Tools.decodeDist(msgData[3]));
                }

                // Tints need API 21. On older devices the bars keep their default colour. s10 and
                // s14 are compared with stopzr and the others with stopzs, all against zonaZ.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    s10_progress.setProgressTintList(setprogresscolor(Tools.decodeDist(msgData[0]), stopzr, zonaZ));
                    s11_progress.setProgressTintList(setprogresscolor(Tools.decodeDist(msgData[1]), stopzs, zonaZ));
                    s13_progress.setProgressTintList(setprogresscolor(Tools.decodeDist(msgData[2]), stopzs, zonaZ));
                    s14_progress.setProgressTintList(setprogresscolor(Tools.decodeDist(msgData[3]), stopzr, zonaZ));
                }
            } else if (len == 3) //3 senzory
            {
                // With three readings only the first and last swap; the middle one stays on s12.
                if (settings.getBoolean("Mirror_Sensors", false)) {  //pokud je mirror on tak se hodnoty ve field vymeni
                    int tmp = msgData[0];
                    msgData[0] = msgData[2];
                    msgData[2] = tmp;
                }
                if (Tools.decodeDist(msgData[0]) == 390) {
                    s10_status.setText(R.string.error);
                } else {
                    s10_status.setText(R.string.ok);
                }
                if (Tools.decodeDist(msgData[0]) >= 388) {
                    s10_measured.setText("-");
                    s10_progress.setProgress(0);
                } else {
                    s10_measured.setText(Tools.decodeDist(msgData[0]).toString());
                    s10_progress.setProgress(Tools.decodeDist(msgData[0]));
                }

                if (Tools.decodeDist(msgData[1]) == 390) {
                    s12_status.setText(R.string.error);
                } else {
                    s12_status.setText(R.string.ok);
                }
                if (Tools.decodeDist(msgData[1]) >= 388) {
                    s12_measured.setText("-");
                    s12_progress.setProgress(0);
                } else {
                    s12_measured.setText(Tools.decodeDist(msgData[1]).toString());
                    s12_progress.setProgress(Tools.decodeDist(msgData[1]));
                }

                if (Tools.decodeDist(msgData[2]) == 390) {
                    s14_status.setText(R.string.error);
                } else {
                    s14_status.setText(R.string.ok);
                }
                if (Tools.decodeDist(msgData[2]) >= 388) {
                    s14_measured.setText("-");
                    s14_progress.setProgress(0);
                } else {
                    s14_measured.setText(Tools.decodeDist(msgData[2]).toString());
                    s14_progress.setProgress(Tools.decodeDist(msgData[2]));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    s10_progress.setProgressTintList(setprogresscolor(Tools.decodeDist(msgData[0]), stopzr, zonaZ));
                    s12_progress.setProgressTintList(setprogresscolor(Tools.decodeDist(msgData[1]), stopzs, zonaZ));
                    s14_progress.setProgressTintList(setprogresscolor(Tools.decodeDist(msgData[2]), stopzr, zonaZ));
                }
            } else if (len == 2) //2 senzory
            {
                // Two readings simply trade places.
                if (settings.getBoolean("Mirror_Sensors", false)) {  //pokud je mirror on tak se hodnoty ve field vymeni
                    int tmp = msgData[0];
                    msgData[0] = msgData[1];
                    msgData[1] = tmp;
                }
                if (Tools.decodeDist(msgData[0]) == 390) {
                    s11_status.setText(R.string.error);
                } else {
                    s11_status.setText(R.string.ok);
                }
                if (Tools.decodeDist(msgData[0]) >= 388) {
                    s11_measured.setText("-");
                    s11_progress.setProgress(0);
                } else {
                    s11_measured.setText(Tools.decodeDist(msgData[0]).toString());
                    s11_progress.setProgress(Tools.decodeDist(msgData[0]));
                }

                if (Tools.decodeDist(msgData[1]) == 390) {
                    s13_status.setText(R.string.error);
                } else {
                    s13_status.setText(R.string.ok);
                }
                if (Tools.decodeDist(msgData[1]) >= 388) {
                    s13_measured.setText("-");
                    s13_progress.setProgress(0);
                } else {
                    s13_measured.setText(Tools.decodeDist(msgData[1]).toString());
                    s13_progress.setProgress(Tools.decodeDist(msgData[1]));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    s11_progress.setProgressTintList(setprogresscolor(Tools.decodeDist(msgData[0]), stopzs, zonaZ));
                    s13_progress.setProgressTintList(setprogresscolor(Tools.decodeDist(msgData[1]), stopzs, zonaZ));
                }
            } else {
                return;
            }
            Log.i("DIAG Takedatafrommodule() ZADNI DATA");
            // Cancelling before posting keeps at most one timeoutZadek pending. It fires only
            // after 3.3 s without an accepted rear reading, and each new reading pushes it back.
            // It also replaces a 100 ms timeout set by a rear status message.
            myHandler.removeCallbacks(timeoutZadek);
            myHandler.postDelayed(timeoutZadek, 3300);    //spusti 3.3sec timeout. Pokud do te doby nejsou data vratekuji hodnoty na 0 na displeji smartphonu
        }

        // Same handling as the rear data, but on the front bars. 4 values go to s0, s1, s3 and s4;
        // 3 go to s0, s2 and s4; 2 go to s0 and s4. s0 and s4 use stoppr, the rest use stopps, all
        // against zonaP.
        if (type == 74) // 0x4A prední senzory data
        {
            if (len == 4) //4 senzory
            {
                // Same in-place reversal as for the rear, so the caller's array is changed here as
                // well.
                if (settings.getBoolean("Mirror_Sensors", false)) {  //pokud je mirror on tak se hodnoty ve field vymeni
                    int tmp = msgData[0];
                    msgData[0] = msgData[3];
                    msgData[3] = tmp;
                    tmp = msgData[1];
                    msgData[1] = msgData[2];
                    msgData[2] = tmp;
                }
                if (Tools.decodeDist(msgData[0]) == 390) {
                    s0_status.setText(R.string.error);
                } else {
                    s0_status.setText(R.string.ok);
                }
                if (Tools.decodeDist(msgData[0]) >= 388) {
                    s0_measured.setText("-");
                    s0_progress.setProgress(0);
                } else {
                    s0_measured.setText(Tools.decodeDist(msgData[0]).toString());
                    s0_progress.setProgress(Tools.decodeDist(msgData[0]));
                }

                if (Tools.decodeDist(msgData[1]) == 390) {
                    s1_status.setText(R.string.error);
                } else {
                    s1_status.setText(R.string.ok);
                }
                if (Tools.decodeDist(msgData[1]) >= 388) {
                    s1_measured.setText("-");
                    s1_progress.setProgress(0);
                } else {
                    s1_measured.setText(Tools.decodeDist(msgData[1]).toString());
                    s1_progress.setProgress(Tools.decodeDist(msgData[1]));
                }

                if (Tools.decodeDist(msgData[2]) == 390) {
                    s3_status.setText(R.string.error);
                } else {
                    s3_status.setText(R.string.ok);
                }
                if (Tools.decodeDist(msgData[2]) >= 388) {
                    s3_measured.setText("-");
                    s3_progress.setProgress(0);
                } else {
                    s3_measured.setText(Tools.decodeDist(msgData[2]).toString());
                    s3_progress.setProgress(Tools.decodeDist(msgData[2]));
                }

                if (Tools.decodeDist(msgData[3]) == 390) {
                    s4_status.setText(R.string.error);
                } else {
                    s4_status.setText(R.string.ok);
                }
                if (Tools.decodeDist(msgData[3]) >= 388) {
                    s4_measured.setText("-");
                    s4_progress.setProgress(0);
                } else {
                    s4_measured.setText(Tools.decodeDist(msgData[3]).toString());
                    s4_progress.setProgress(Tools.decodeDist(msgData[3]));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    s0_progress.setProgressTintList(setprogresscolor(Tools.decodeDist(msgData[0]), stoppr, zonaP));
                    s1_progress.setProgressTintList(setprogresscolor(Tools.decodeDist(msgData[1]), stopps, zonaP));
                    s3_progress.setProgressTintList(setprogresscolor(Tools.decodeDist(msgData[2]), stopps, zonaP));
                    s4_progress.setProgressTintList(setprogresscolor(Tools.decodeDist(msgData[3]), stoppr, zonaP));
                }
            } else if (len == 3) //3 senzory
            {
                if (settings.getBoolean("Mirror_Sensors", false)) {  //pokud je mirror on tak se hodnoty ve field vymeni
                    int tmp = msgData[0];
                    msgData[0] = msgData[2];
                    msgData[2] = tmp;
                }
                if (Tools.decodeDist(msgData[0]) == 390) {
                    s0_status.setText(R.string.error);
                } else {
                    s0_status.setText(R.string.ok);
                }
                if (Tools.decodeDist(msgData[0]) >= 388) {
                    s0_measured.setText("-");
                    s0_progress.setProgress(0);
                } else {
                    s0_measured.setText(Tools.decodeDist(msgData[0]).toString());
                    s0_progress.setProgress(Tools.decodeDist(msgData[0]));
                }

                if (Tools.decodeDist(msgData[1]) == 390) {
                    s2_status.setText(R.string.error);
                } else {
                    s2_status.setText(R.string.ok);
                }
                if (Tools.decodeDist(msgData[1]) >= 388) {
                    s2_measured.setText("-");
                    s2_progress.setProgress(0);
                } else {
                    s2_measured.setText(Tools.decodeDist(msgData[1]).toString());
                    s2_progress.setProgress(Tools.decodeDist(msgData[1]));
                }

                if (Tools.decodeDist(msgData[2]) == 390) {
                    s4_status.setText(R.string.error);
                } else {
                    s4_status.setText(R.string.ok);
                }
                if (Tools.decodeDist(msgData[2]) >= 388) {
                    s4_measured.setText("-");
                    s4_progress.setProgress(0);
                } else {
                    s4_measured.setText(Tools.decodeDist(msgData[2]).toString());
                    s4_progress.setProgress(Tools.decodeDist(msgData[2]));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    s0_progress.setProgressTintList(setprogresscolor(Tools.decodeDist(msgData[0]), stoppr, zonaP));
                    s2_progress.setProgressTintList(setprogresscolor(Tools.decodeDist(msgData[1]), stopps, zonaP));
                    s4_progress.setProgressTintList(setprogresscolor(Tools.decodeDist(msgData[2]), stoppr, zonaP));
                }
            } else if (len == 2) //2 senzory
            {
                if (settings.getBoolean("Mirror_Sensors", false)) {  //pokud je mirror on tak se hodnoty ve field vymeni
                    int tmp = msgData[0];
                    msgData[0] = msgData[1];
                    msgData[1] = tmp;
                }
                if (Tools.decodeDist(msgData[0]) == 390) {
                    s0_status.setText(R.string.error);
                } else {
                    s0_status.setText(R.string.ok);
                }
                if (Tools.decodeDist(msgData[0]) >= 388) {
                    s0_measured.setText("-");
                    s0_progress.setProgress(0);
                } else {
                    s0_measured.setText(Tools.decodeDist(msgData[0]).toString());
                    s0_progress.setProgress(Tools.decodeDist(msgData[0]));
                }

                if (Tools.decodeDist(msgData[1]) == 390) {
                    s4_status.setText(R.string.error);
                } else {
                    s4_status.setText(R.string.ok);
                }
                if (Tools.decodeDist(msgData[1]) >= 388) {
                    s4_measured.setText("-");
                    s4_progress.setProgress(0);
                } else {
                    s4_measured.setText(Tools.decodeDist(msgData[1]).toString());
                    s4_progress.setProgress(Tools.decodeDist(msgData[1]));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    s0_progress.setProgressTintList(setprogresscolor(Tools.decodeDist(msgData[0]), stoppr, zonaP));
                    s4_progress.setProgressTintList(setprogresscolor(Tools.decodeDist(msgData[1]), stoppr, zonaP));
                }
            } else {
                return;
            }
            Log.i("DIAG Takedatafrommodule() PREDNI DATA");
            // Keeps a single pending timeoutPredek, which fires 3.3 s after the last accepted
            // front reading.
            myHandler.removeCallbacks(timeoutPredek);
            myHandler.postDelayed(timeoutPredek, 3300);    //spusti 3.3sec timeout. Pokud do te doby nejsou data vratekuji hodnoty na 0 na displeji smartphonu
        }

        // Front status message. It restarts its own 3.3 s timeout, which blanks speed and voltage.
        // When bit 0 of msgData[1] is clear, timeoutPredek is rescheduled to 100 ms so the front
        // bars blank almost at once, unless front data arrives first and moves it back to 3.3 s.
        // Lengths other than 6 and 4 only restart the timeout.
        if (type == 76) // 0x4C predni stav cara
        {
            myHandler.removeCallbacks(timeoutPredniData);
            myHandler.postDelayed(timeoutPredniData, 3300);  //spusti 3.3sec timeout. Pokud do te doby nejsou data vratekuji hodnoty na 0 na displeji smartphonu
            if (len == 6)
            {
                if (!Tools.testBit(0, msgData[1])) //pokud je vypnuty source (tedy bit je 0)
                {                            //vypne senzoriku
                    myHandler.removeCallbacks(timeoutPredek);
                    myHandler.postDelayed(timeoutPredek, 100);    //spusti 0.1sec timeout. Pokud do te doby nejsou data vratekuji hodnoty na 0 na displeji smartphonu
                }
                // In this length the speed is shown whenever it is below 255, without comparing it
                // to fromMainSpeed. msgData[3] × 0.15 gives the voltage, for example 80 → 12.00V.
                if (msgData[2] < 255) vehicle_speed.setText(Tools.decodeDist(msgData[2]).toString());
                vehicleVoltage = msgData[3] * 0.15f;
                vehicle_voltage.setText(precision.format(vehicleVoltage) + "V");
            } else if (len == 4)
            {
                if (!Tools.testBit(0, msgData[1])) //pokud je vypnuty source (tedy bit je 0)
                {                            //vypne senzoriku
                    myHandler.removeCallbacks(timeoutPredek);
                    myHandler.postDelayed(timeoutPredek, 100);    //spusti 0.1sec timeout. Pokud do te doby nejsou data vratekuji hodnoty na 0 na displeji smartphonu
                }

                // This branch and type 79 share fromBumperSpeed and fromMainSpeed. Each source
                // shows its speed only when it is at least the other's last value, so the larger
                // one stays on screen. Example: main reports 30, then bumper reports 20; 20 < 30,
                // so 30 remains. A value of 255 is neither shown nor stored.
                if ((msgData[2] < 255) && (msgData[2] >= fromMainSpeed)) //ignorace 255 datagramu
                {
                    vehicle_speed.setText(Tools.decodeDist(msgData[2]).toString());
                }
                // Stored even when not shown, so type 79 messages compare against it.
                if (msgData[2] < 255) fromBumperSpeed = msgData[2];
            }
            Log.i("DIAG Takedatafrommodule() PREDNI STAV");
        }

        // Rear status message. For lengths 6, 4 and 2, bit 0 of msgData[1] chooses the engaged or
        // not-engaged text, and a clear bit also reschedules timeoutZadek to 100 ms. Only length 6
        // carries a voltage. Any other length only restarts the 3.3 s reverse timeout.
        if (type == 92) // 0x5C zadni stav cara
        {
            myHandler.removeCallbacks(timeoutZadniData);
            myHandler.postDelayed(timeoutZadniData, 3300);  //spusti 3.3sec timeout. Pokud do te doby nejsou data vratekuji hodnoty na 0 na displeji smartphonu
            if (len == 6)
            {
                if (!Tools.testBit(0, msgData[1])) //pokud je vypnuty source (tedy bit je 0)
                {                   //vypne senzoriku
                    myHandler.removeCallbacks(timeoutZadek);
                    myHandler.postDelayed(timeoutZadek, 100);    //spusti 0.1sec timeout. Pokud do te doby nejsou data vratekuji hodnoty na 0 na displeji smartphonu
                    reverse_status.setText(R.string.notengaged);
                } else {
                    reverse_status.setText(R.string.engaged);
                }

                // Same conversion as the front status: raw msgData[3] × 0.15, shown with two
                // decimals.
                vehicleVoltage = msgData[3] * 0.15f;
                vehicle_voltage.setText(precision.format(vehicleVoltage) + "V");
            } else if (len == 4)
            {
                if (!Tools.testBit(0, msgData[1])) //pokud je vypnuty source (tedy bit je 0)
                {                   //vypne senzoriku
                    myHandler.removeCallbacks(timeoutZadek);
                    myHandler.postDelayed(timeoutZadek, 100);    //spusti 0.1sec timeout. Pokud do te doby nejsou data vratekuji hodnoty na 0 na displeji smartphonu
                    reverse_status.setText(R.string.notengaged);
                } else {
                    reverse_status.setText(R.string.engaged);
                }
            } else if (len == 2)
            {
                if (!Tools.testBit(0, msgData[1])) //pokud je vypnuty source (tedy bit je 0)
                {                   //vypne senzoriku
                    myHandler.removeCallbacks(timeoutZadek);
                    myHandler.postDelayed(timeoutZadek, 100);    //spusti 0.1sec timeout. Pokud do te doby nejsou data vratekuji hodnoty na 0 na displeji smartphonu
                    reverse_status.setText(R.string.notengaged);
                } else {
                    reverse_status.setText(R.string.engaged);
                }
            }
            Log.i("DIAG Takedatafrommodule() ZADNI STAV");
        }

        // Reads msgData[2] and msgData[3] without checking len, so the array needs at least four
        // elements. The voltage is updated every time; the speed only under the comparison
        // described for type 76.
        if (type == 79) // 0x4F rychlost a voltaz
        {
            if ((msgData[2] < 255) && (msgData[2] >= fromBumperSpeed)) //ignorace 255 datagramu
            {
                vehicle_speed.setText(Tools.decodeDist(msgData[2]).toString());
            }
            // Any value below 255 is kept, even when it is not shown, for the front status
            // comparison.
            if (msgData[2] < 255) fromMainSpeed = msgData[2];
            vehicleVoltage = msgData[3] * 0.15f;
            vehicle_voltage.setText(precision.format(vehicleVoltage) + "V");
        }

        if (type == 256) // 0x100 rychlost GPS
        {
            // msgData[0] is shown unchanged; the comparison with -100 unboxes gpsSpeed.
            gpsSpeed = msgData[0];
            if (gpsSpeed == -100)
                gps_speed.setText(R.string.nosignal);
            else
                gps_speed.setText(gpsSpeed.toString());
        }

        // animace wifi icon
        wifiIcon.setImageResource(R.drawable.ic_wifi_on_white_48dp);
        myHandler.removeCallbacks(btBlik);
        myHandler.postDelayed(btBlik, 150);
    }

    @Override
    public void exit() {
        Log.e("DIAG finish()");
    }

    // klikatko
    View.OnClickListener clickHandler = new View.OnClickListener() {
        // Attached only to the back button in onCreate. finish() leads to onPause and onStop,
        // which unbind and may stop the service.
        public void onClick(View v) {
            if (v.getId() == R.id.im_button_back) {
                finish();
            }
        }

    };
    // animace wifi icon
    Runnable btBlik = new Runnable() {
        // Restores the idle icon once no message has arrived for 150 ms.
        public void run() {
            wifiIcon.setImageResource(R.drawable.ic_wifi_white_48dp);
        }
    };
    // naplani disable senzorky po vyprseni timereru
    Runnable timeoutZadek = new Runnable() {
        // Returns every rear readout to its onCreate state, including the range and stop texts
        // that only configuration messages set. Those texts stay blank until the next rear
        // configuration. Bar maximums, stop values and zonaZ keep their last values.
        public void run() {
            Log.e("DIAG timeoutZadek() 3sec/nebo vyrazeni");
            s10_range.setText("-");
            s11_range.setText("-");
            s12_range.setText("-");
            s13_range.setText("-");
            s14_range.setText("-");
            s10_stop.setText("-");
            s11_stop.setText("-");
            s12_stop.setText("-");
            s13_stop.setText("-");
            s14_stop.setText("-");
            s10_measured.setText("-");
            s11_measured.setText("-");
            s12_measured.setText("-");
            s13_measured.setText("-");
            s14_measured.setText("-");
            s10_status.setText(R.string.off);
            s11_status.setText(R.string.off);
            s12_status.setText(R.string.off);
            s13_status.setText(R.string.off);
            s14_status.setText(R.string.off);
            s10_progress.setProgress(0);
            s10_progress.setSecondaryProgress(0);
            s11_progress.setProgress(0);
            s11_progress.setSecondaryProgress(0);
            s12_progress.setProgress(0);
            s12_progress.setSecondaryProgress(0);
            s13_progress.setProgress(0);
            s13_progress.setSecondaryProgress(0);
            s14_progress.setProgress(0);
            s14_progress.setSecondaryProgress(0);
        }
    };
    // naplani disable senzorky po vyprseni timereru
    Runnable timeoutPredek = new Runnable() {
        // Front counterpart of timeoutZadek, with the same effects. It runs after 3.3 s without
        // front data, or 100 ms after a front status with bit 0 clear.
        public void run() {
            Log.e("DIAG timeoutPredek() 3sec/nebo disable");
            s0_range.setText("-");
            s1_range.setText("-");
            s2_range.setText("-");
            s3_range.setText("-");
            s4_range.setText("-");
            s0_stop.setText("-");
            s1_stop.setText("-");
            s2_stop.setText("-");
            s3_stop.setText("-");
            s4_stop.setText("-");
            s0_measured.setText("-");
            s1_measured.setText("-");
            s2_measured.setText("-");
            s3_measured.setText("-");
            s4_measured.setText("-");
            s0_status.setText(R.string.off);
            s1_status.setText(R.string.off);
            s2_status.setText(R.string.off);
            s3_status.setText(R.string.off);
            s4_status.setText(R.string.off);
            s0_progress.setProgress(0);
            s0_progress.setSecondaryProgress(0);
            s1_progress.setProgress(0);
            s1_progress.setSecondaryProgress(0);
            s2_progress.setProgress(0);
            s2_progress.setSecondaryProgress(0);
            s3_progress.setProgress(0);
            s3_progress.setSecondaryProgress(0);
            s4_progress.setProgress(0);
            s4_progress.setSecondaryProgress(0);
        }
    };
    // naplani disable predni data po vyprseni timereru
    Runnable timeoutPredniData = new Runnable() {
        // Fires 3.3 s after the last type 76 message, even while type 79 messages are still
        // updating speed and voltage; the next type 79 then writes them again.
        public void run() {
            Log.e("DIAG timeoutPredniData() 3sec");
            vehicle_speed.setText("-");
            vehicle_voltage.setText("-");
        }
    };
    // naplani disable zadni data po vyprseni timereru
    Runnable timeoutZadniData = new Runnable() {
        // Blanks the reverse text 3.3 s after the last rear status message.
        public void run() {
            Log.e("DIAG timeoutZadnidata() 3sec");
            reverse_status.setText("-");
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        // The cast assumes the binder is BackgroundWifiService's own MyBinder. Registering the
        // callbacks here is what routes service messages into TakeDataFromModule.
        public void onServiceConnected(ComponentName name, IBinder service) {
            BackgroundWifiService.MyBinder binder = (BackgroundWifiService.MyBinder) service;
            laserParkBackgroundService = binder.getService();
            Log.i("DIAG serviceConnection connected");
            laserParkBackgroundService.setCallbacks(DiagnosticsActivity.this); // register DiagnosticsActivity with Service
        }

        // Cleared so the lost service is not used; onPause still releases the binding.
        public void onServiceDisconnected(ComponentName name) {
            laserParkBackgroundService = null;
            Log.i("DIAG serviceConnection disconnected");
        }
    };

    /**
     * Per-sensor widgets: indexes 0–4 are front and 10–14 are rear. Indexes 2 and 12 are filled
     * only by 3-value data. 1, 3, 11 and 13 are filled by 4-value data, and 11 and 13 also by
     * 2-value rear data.
     */
    ProgressBar s0_progress, s1_progress, s2_progress, s3_progress, s4_progress, s10_progress, s11_progress, s12_progress, s13_progress, s14_progress;
    TextView s0_status, s1_status, s2_status, s3_status, s4_status, s10_status, s11_status, s12_status, s13_status, s14_status;
    TextView s0_measured, s1_measured, s2_measured, s3_measured, s4_measured, s10_measured, s11_measured, s12_measured, s13_measured, s14_measured;
    TextView s0_stop, s1_stop, s2_stop, s3_stop, s4_stop, s10_stop, s11_stop, s12_stop, s13_stop, s14_stop;
    TextView s0_range, s1_range, s2_range, s3_range, s4_range, s10_range, s11_range, s12_range, s13_range, s14_range;
    TextView reverse_status, vehicle_speed, gps_speed, vehicle_voltage;

    /**
     * Last speed below 255 from each source, starting at 0. The type 76 and type 79 handlers
     * compare against each other's value.
     */
    private int fromBumperSpeed = 0, fromMainSpeed = 0;

    private Resources resources;

    /**
     * Stretches the drawing of all ten bars horizontally about each bar's centre. setScaleX does
     * not change their measured layout size, so neighbouring views keep their positions.
     */
    void rescaleProgressbars(float scaleX) {
        Log.e("DIAG rescaling progressbars to " + scaleX);
        s0_progress.setScaleX(scaleX);
        s1_progress.setScaleX(scaleX);
        s2_progress.setScaleX(scaleX);
        s3_progress.setScaleX(scaleX);
        s4_progress.setScaleX(scaleX);
        s10_progress.setScaleX(scaleX);
        s11_progress.setScaleX(scaleX);
        s12_progress.setScaleX(scaleX);
        s13_progress.setScaleX(scaleX);
        s14_progress.setScaleX(scaleX);
    }

    /**
     * Picks the bar tint from a decoded distance. Example with zona 70 and stop 35: distance 80
     * gives R.color.zelena, 50 gives R.color.oranzova, and 35 gives R.color.cervena, because both
     * comparisons are strict.
     */
    ColorStateList setprogresscolor(int distance, int stop, double zona) {
        if (distance > zona) {
            return resources.getColorStateList(R.color.zelena);
        } else if (distance > stop) {
            return resources.getColorStateList(R.color.oranzova);
        } else {
            return resources.getColorStateList(R.color.cervena);
        }
    }

    // dynamicke urceni viditelnosti senzoru na zaklade nastaveni
    private void setFrontBars(int numSensors) {
        // Shown columns get placeholder weight 0.22 and hidden ones 0.05, so hidden positions keep
        // a little space. 4 hides only front_central_s; 3 hides the two central-side columns. Any
        // other value, such as 2 or 0, shows only the two corner columns.
        if (numSensors == 4) {
            front_left_corner_s.setVisibility(View.VISIBLE);
            params = (LinearLayout.LayoutParams) front_left_corner_placeholder.getLayoutParams();
            params.weight = 0.22f;
            front_left_corner_placeholder.setLayoutParams(params);

            front_left_central_s.setVisibility(View.VISIBLE);
            params = (LinearLayout.LayoutParams) front_left_central_placeholder.getLayoutParams();
            params.weight = 0.22f;
            front_left_central_placeholder.setLayoutParams(params);

            front_central_s.setVisibility(View.GONE);
            params = (LinearLayout.LayoutParams) front_central_placeholder.getLayoutParams();
            params.weight = 0.05f;
            front_central_placeholder.setLayoutParams(params);

            front_right_central_s.setVisibility(View.VISIBLE);
            params = (LinearLayout.LayoutParams) front_right_central_placeholder.getLayoutParams();
            params.weight = 0.22f;
            front_right_central_placeholder.setLayoutParams(params);

            front_right_corner_s.setVisibility(View.VISIBLE);
            params = (LinearLayout.LayoutParams) front_right_corner_placeholder.getLayoutParams();
            params.weight = 0.22f;
            front_right_corner_placeholder.setLayoutParams(params);

        } else if (numSensors == 3) {
            front_left_corner_s.setVisibility(View.VISIBLE);
            params = (LinearLayout.LayoutParams) front_left_corner_placeholder.getLayoutParams();
            params.weight = 0.22f;
            front_left_corner_placeholder.setLayoutParams(params);

            front_left_central_s.setVisibility(View.GONE);
            params = (LinearLayout.LayoutParams) front_left_central_placeholder.getLayoutParams();
            params.weight = 0.05f;
            front_left_central_placeholder.setLayoutParams(params);

            front_central_s.setVisibility(View.VISIBLE);
            params = (LinearLayout.LayoutParams) front_central_placeholder.getLayoutParams();
            params.weight = 0.22f;
            front_central_placeholder.setLayoutParams(params);

            front_right_central_s.setVisibility(View.GONE);
            params = (LinearLayout.LayoutParams) front_right_central_placeholder.getLayoutParams();
            params.weight = 0.05f;
            front_right_central_placeholder.setLayoutParams(params);

            front_right_corner_s.setVisibility(View.VISIBLE);
            params = (LinearLayout.LayoutParams) front_right_corner_placeholder.getLayoutParams();
            params.weight = 0.22f;
            front_right_corner_placeholder.setLayoutParams(params);

        } else {
            front_left_corner_s.setVisibility(View.VISIBLE);
            params = (LinearLayout.LayoutParams) front_left_corner_placeholder.getLayoutParams();
            params.weight = 0.22f;
            front_left_corner_placeholder.setLayoutParams(params);

            front_left_central_s.setVisibility(View.GONE);
            params = (LinearLayout.LayoutParams) front_left_central_placeholder.getLayoutParams();
            params.weight = 0.05f;
            front_left_central_placeholder.setLayoutParams(params);

            front_central_s.setVisibility(View.GONE);
            params = (LinearLayout.LayoutParams) front_central_placeholder.getLayoutParams();
            params.weight = 0.05f;
            front_central_placeholder.setLayoutParams(params);

            front_right_central_s.setVisibility(View.GONE);
            params = (LinearLayout.LayoutParams) front_right_central_placeholder.getLayoutParams();
            params.weight = 0.05f;
            front_right_central_placeholder.setLayoutParams(params);

            front_right_corner_s.setVisibility(View.VISIBLE);
            params = (LinearLayout.LayoutParams) front_right_corner_placeholder.getLayoutParams();
            params.weight = 0.22f;
            front_right_corner_placeholder.setLayoutParams(params);
        }
        // Whatever count was passed is stored, even one that fell into the default branch. A later
        // configuration carrying the same value then leaves the layout as it is.
        PocetPrednichSenzoru = numSensors;
        settings.edit().putInt("SensorCountFront", numSensors).apply();
    }

    private void setRearBars(int numSensors) {
        // Same weights as setFrontBars. The default branch differs: it shows rear_left_central_s
        // and rear_right_central_s and hides both corners and the centre.
        if (numSensors == 4) {
            rear_left_corner_s.setVisibility(View.VISIBLE);
            params = (LinearLayout.LayoutParams) rear_left_corner_placeholder.getLayoutParams();
            params.weight = 0.22f;
            rear_left_corner_placeholder.setLayoutParams(params);

            rear_left_central_s.setVisibility(View.VISIBLE);
            params = (LinearLayout.LayoutParams) rear_left_central_placeholder.getLayoutParams();
            params.weight = 0.22f;
            rear_left_central_placeholder.setLayoutParams(params);

            rear_central_s.setVisibility(View.GONE);
            params = (LinearLayout.LayoutParams) rear_central_placeholder.getLayoutParams();
            params.weight = 0.05f;
            rear_central_placeholder.setLayoutParams(params);

            rear_right_central_s.setVisibility(View.VISIBLE);
            params = (LinearLayout.LayoutParams) rear_right_central_placeholder.getLayoutParams();
            params.weight = 0.22f;
            rear_right_central_placeholder.setLayoutParams(params);

            rear_right_corner_s.setVisibility(View.VISIBLE);
            params = (LinearLayout.LayoutParams) rear_right_corner_placeholder.getLayoutParams();
            params.weight = 0.22f;
            rear_right_corner_placeholder.setLayoutParams(params);

        } else if (numSensors == 3) {
            rear_left_corner_s.setVisibility(View.VISIBLE);
            params = (LinearLayout.LayoutParams) rear_left_corner_placeholder.getLayoutParams();
            params.weight = 0.22f;
            rear_left_corner_placeholder.setLayoutParams(params);

            rear_left_central_s.setVisibility(View.GONE);
            params = (LinearLayout.LayoutParams) rear_left_central_placeholder.getLayoutParams();
            params.weight = 0.05f;
            rear_left_central_placeholder.setLayoutParams(params);

            rear_central_s.setVisibility(View.VISIBLE);
            params = (LinearLayout.LayoutParams) rear_central_placeholder.getLayoutParams();
            params.weight = 0.22f;
            rear_central_placeholder.setLayoutParams(params);

            rear_right_central_s.setVisibility(View.GONE);
            params = (LinearLayout.LayoutParams) rear_right_central_placeholder.getLayoutParams();
            params.weight = 0.05f;
            rear_right_central_placeholder.setLayoutParams(params);

            rear_right_corner_s.setVisibility(View.VISIBLE);
            params = (LinearLayout.LayoutParams) rear_right_corner_placeholder.getLayoutParams();
            params.weight = 0.22f;
            rear_right_corner_placeholder.setLayoutParams(params);

        } else {
            rear_left_corner_s.setVisibility(View.GONE);
            params = (LinearLayout.LayoutParams) rear_left_corner_placeholder.getLayoutParams();
            params.weight = 0.05f;
            rear_left_corner_placeholder.setLayoutParams(params);

            rear_left_central_s.setVisibility(View.VISIBLE);
            params = (LinearLayout.LayoutParams) rear_left_central_placeholder.getLayoutParams();
            params.weight = 0.22f;
            rear_left_central_placeholder.setLayoutParams(params);

            rear_central_s.setVisibility(View.GONE);
            params = (LinearLayout.LayoutParams) rear_central_placeholder.getLayoutParams();
            params.weight = 0.05f;
            rear_central_placeholder.setLayoutParams(params);

            rear_right_central_s.setVisibility(View.VISIBLE);
            params = (LinearLayout.LayoutParams) rear_right_central_placeholder.getLayoutParams();
            params.weight = 0.22f;
            rear_right_central_placeholder.setLayoutParams(params);

            rear_right_corner_s.setVisibility(View.GONE);
            params = (LinearLayout.LayoutParams) rear_right_corner_placeholder.getLayoutParams();
            params.weight = 0.05f;
            rear_right_corner_placeholder.setLayoutParams(params);
        }
        // As for the front, the passed count is stored as is and saved to SensorCountRear, which
        // onCreate reads on the next launch.
        PocetZadnichSenzoru = numSensors;
        settings.edit().putInt("SensorCountRear", numSensors).apply();
    }
}
